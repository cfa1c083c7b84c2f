/*
 * Stand-in for the app's server (the one ApiClient and RealtimeVoiceController talk to), which
 * can't be had here. A small working replacement on this machine's loopback: it keeps what the app
 * writes in memory for the life of the process and answers reads from it. Start it with
 * SecretaryBackend.start(port) (0 picks a free port) or main(port, default 18080).
 *
 * One listener takes every connection: a WebSocket upgrade for /api/v1/speech/realtime is served
 * by Speech; every other request is passed through unchanged to the JDK HttpServer behind it, on a
 * port of its own on 127.0.0.1, whose handler is Api.
 */
package backend;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SecretaryBackend {
    final Store store = new Store();
    private final ServerSocket front;
    private final HttpServer http;
    private final java.util.Set<Socket> open = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "secretary-backend");
        thread.setDaemon(true);
        return thread;
    });

    private SecretaryBackend(int port) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", new Api(store));
        http.setExecutor(pool);
        http.start();
        front = new ServerSocket(port, 50, loopback);
        pool.execute(this::accept);
    }

    public static SecretaryBackend start(int port) {
        try {
            return new SecretaryBackend(port);
        } catch (IOException error) {
            throw new IllegalStateException("backend stand-in could not start on port " + port, error);
        }
    }

    public int port() {
        return front.getLocalPort();
    }

    public void stop() {
        try {
            front.close();
        } catch (IOException ignored) {
        }
        http.stop(0);
        for (Socket socket : open) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        SecretaryBackend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("Secretary backend stand-in on http://127.0.0.1:" + backend.port());
        Thread.currentThread().join();
    }

    /** For tests only: marks a subscription order paid, as a payment provider's notice would. */
    public void markOrderPaid(String orderId) {
        store.markOrderPaid(orderId);
    }

    /**
     * For tests only: tells the stand-in which phone number a number-verification token stands
     * for, as the carrier's sign-in service would. Nothing reaches this over HTTP.
     */
    public void verifyPhoneToken(String token, String phone) {
        store.verifyPhoneToken(token, phone);
    }

    /**
     * For tests only: publishes an app release with its package, as the release upload would. The
     * release check then answers it and its package is served from the path it names.
     */
    public void publishRelease(int versionCode, String versionName, String notes, boolean mandatory, byte[] apk) {
        store.publishRelease(versionCode, versionName, notes, mandatory, apk);
    }

    private void accept() {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                try {
                    pool.execute(() -> serve(client));
                } catch (java.util.concurrent.RejectedExecutionException stopping) {
                    // Accepted as stop() ran: closed, so the caller is not left waiting for an answer.
                    client.close();
                    return;
                }
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        open.add(client);
        try (client) {
            InputStream in = client.getInputStream();
            byte[] head = head(in);
            if (head.length == 0) return;
            String text = new String(head, StandardCharsets.ISO_8859_1);
            if (text.toLowerCase().contains("\nupgrade: websocket")) {
                new Speech(store, client, text).run();
                return;
            }
            try (Socket inner = new Socket(InetAddress.getByName("127.0.0.1"), http.getAddress().getPort())) {
                OutputStream innerOut = inner.getOutputStream();
                innerOut.write(head);
                innerOut.flush();
                pool.execute(() -> pump(client, inner, in));
                pump(inner, client);
            }
        } catch (IOException ignored) {
        } finally {
            open.remove(client);
        }
    }

    /** Reads up to and including the blank line that ends the request head. */
    private static byte[] head(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int matched = 0;
        int b;
        while (matched < 4 && (b = in.read()) >= 0) {
            out.write(b);
            matched = b == (matched % 2 == 0 ? '\r' : '\n') ? matched + 1 : b == '\r' ? 1 : 0;
        }
        return out.toByteArray();
    }

    private static void pump(Socket from, Socket to) {
        try {
            pump(from, to, from.getInputStream());
        } catch (IOException ignored) {
        }
    }

    private static void pump(Socket from, Socket to, InputStream in) {
        byte[] buffer = new byte[16384];
        try {
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            try {
                to.shutdownOutput();
            } catch (IOException ignored) {
            }
        }
    }
}
