package com.cyrotor.secretary.session;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.cyrotor.secretary.BuildConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Test-only support for screens that need a signed-in account and a server: the keystore
 * stand-in (Robolectric has no "AndroidKeyStore") so SecurePrefs can encrypt, a sign-in that writes
 * the session the way SessionStore.login leaves it, and a local HTTP server on the port the build's
 * API_BASE_URL names, answering by "METHOD path".
 */
public final class ScreenTestSupport implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    /** Each request as "METHOD path?query body". */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private ScreenTestSupport(HttpServer server) {
        this.server = server;
    }

    /** Installs the key store, signs in account and starts the server. */
    public static ScreenTestSupport start(Context context, String account) throws Exception {
        keystore.AndroidKeyStoreStandIn.install();
        SessionStore session = new SessionStore(context);
        context.getSharedPreferences("astra-settings", Context.MODE_PRIVATE).edit()
                .putString("accountId", account).putString("timezone", "Asia/Shanghai").commit();
        new SecurePrefs(context).putCommitted("token", "test-token");
        if (!session.isLoggedIn()) throw new IllegalStateException("test sign-in failed");
        URI base = URI.create(BuildConfig.API_BASE_URL);
        HttpServer server = bind(new InetSocketAddress(base.getHost(), base.getPort()));
        ScreenTestSupport support = new ScreenTestSupport(server);
        server.createContext("/", exchange -> {
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String path = exchange.getRequestURI().getPath();
            String key = exchange.getRequestMethod() + " " + path;
            support.requests.add(key + (exchange.getRequestURI().getQuery() == null ? ""
                    : "?" + exchange.getRequestURI().getQuery()) + " " + body);
            String answer = support.answers.get(key);
            int status = answer == null ? 404 : 200;
            byte[] bytes = (answer == null
                    ? "{\"code\":\"NOT_FOUND\",\"message\":\"not found\",\"retryable\":false}"
                    : answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return support;
    }

    /** The port is fixed by the build, so a run still holding it is waited for, up to 60 s. */
    private static HttpServer bind(InetSocketAddress address) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            try {
                return HttpServer.create(address, 0);
            } catch (java.net.BindException busy) {
                if (System.currentTimeMillis() > end) throw busy;
                Thread.sleep(200);
            }
        }
    }

    /** Answers requests to method and path (without query) with a JSON body. */
    public ScreenTestSupport answer(String method, String path, String json) {
        answers.put(method + " " + path, json);
        return this;
    }

    public boolean received(String prefix) {
        return requests.stream().anyMatch(request -> request.startsWith(prefix));
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached");
    }

    /** The first TextView under root whose text equals text, or null. */
    public static android.widget.TextView text(android.view.View root, String text) {
        if (root instanceof android.widget.TextView view && text.equals(view.getText().toString())) {
            return view;
        }
        if (root instanceof android.view.ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                android.widget.TextView found = text(group.getChildAt(index), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
