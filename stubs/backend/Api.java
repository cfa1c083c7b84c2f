/*
 * Part of the app's server stand-in (see SecretaryBackend): the HTTP handler. It reads the
 * request, checks the bearer token, finds the route and writes the answer (JSON, a file, or the
 * error body ApiErrorDto reads). Sign-in, sessions, devices and the account live here; the rest of
 * the routes are registered by the domain parts (Acts, Views, Tools, Billing).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Api implements HttpHandler {
    static final Duration ACCESS_LIFE = Duration.ofHours(1);
    private final Store store;
    private final List<Http.Route> routes = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    final Acts acts;
    final Views views;
    final Tools tools;
    final Billing billing;

    Api(Store store) {
        this.store = store;
        acts = new Acts(store, this);
        views = new Views(store, this);
        tools = new Tools(store, this);
        billing = new Billing(store, this);
        auth();
        acts.routes();
        views.routes();
        tools.routes();
        billing.routes();
    }

    void on(String method, String path, Http.Handler handler) {
        routes.add(new Http.Route(method, path.substring(1).split("/"), false, handler));
    }

    void open(String method, String path, Http.Handler handler) {
        routes.add(new Http.Route(method, path.substring(1).split("/"), true, handler));
    }

    /** List, read, create, change and delete for a kind kept as plain records. */
    void resource(String path, String kind) {
        on("GET", path, r -> array(r.user, kind));
        on("GET", path + "/{id}", r -> out(kind, store.get(r.user, kind, r.p("id"))));
        on("POST", path, r -> out(kind, store.create(r.user, kind, r.json())));
        on("PATCH", path + "/{id}", r -> out(kind, store.update(r.user, kind, r.p("id"), r.json())));
        on("PUT", path + "/{id}", r -> out(kind, store.update(r.user, kind, r.p("id"), r.json())));
        on("DELETE", path + "/{id}", r -> {
            store.get(r.user, kind, r.p("id"));
            store.remove(r.user, kind, r.p("id"));
            return null;
        });
    }

    /** A stored record in its answer shape; the domain parts add what is computed. */
    JSONObject out(String kind, JSONObject record) {
        return views.view(kind, record);
    }

    JSONArray array(String user, String kind) {
        JSONArray result = new JSONArray();
        for (JSONObject record : store.all(user, kind)) result.put(out(kind, record));
        return result;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Object answer;
            int status = 200;
            try {
                Http.Req request = new Http.Req(exchange);
                String[] parts = request.path.substring(1).split("/");
                Http.Route route = null;
                for (Http.Route candidate : routes) {
                    if (Http.matches(candidate, request.method, parts, request.params)) {
                        route = candidate;
                        break;
                    }
                }
                if (route == null) throw new Http.Fail(404, "NOT_FOUND", "没有这个接口: " + request.method + " " + request.path);
                synchronized (store) {
                    if (!route.open()) authenticate(request);
                    answer = route.handler().handle(request);
                }
                if (answer instanceof Http.Status explicit) {
                    status = explicit.code();
                    answer = explicit.body();
                }
            } catch (Http.Fail fail) {
                status = fail.status;
                answer = Http.obj("code", fail.code, "message", fail.getMessage(),
                        "retryable", fail.status >= 500, "requestId", store.id("request"),
                        "fieldErrors", new JSONObject(fail.fields));
            } catch (Exception error) {
                error.printStackTrace();
                status = 500;
                answer = Http.obj("code", "INTERNAL_ERROR", "message", "服务暂时出错: " + error,
                        "retryable", true, "requestId", store.id("request"));
            }
            write(exchange, status, answer);
        }
    }

    private static void write(HttpExchange exchange, int status, Object answer) throws IOException {
        if (answer == null) {
            exchange.sendResponseHeaders(status == 200 ? 204 : status, -1);
            return;
        }
        byte[] body;
        if (answer instanceof Http.Bytes file) {
            exchange.getResponseHeaders().set("Content-Type", file.type());
            if (file.name() != null) {
                exchange.getResponseHeaders().set("Content-Disposition",
                        "attachment; filename*=UTF-8''" + java.net.URLEncoder.encode(file.name(), StandardCharsets.UTF_8)
                                .replace("+", "%20"));
            }
            body = file.data();
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            body = answer.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void authenticate(Http.Req request) {
        String header = request.header("Authorization");
        String token = header.regionMatches(true, 0, "Bearer ", 0, 7) ? header.substring(7).trim() : "";
        JSONObject session = token.isEmpty() ? null : store.sessionByAccess(token);
        if (session == null) throw new Http.Fail(401, "AUTH_REQUIRED", "登录已过期，请重新登录");
        request.user = Http.str(session, "userId");
        request.sessionId = Http.str(session, "id");
        Http.put(session, "lastSeenAt", Http.now());
    }

    JSONObject account(String user) {
        JSONObject account = store.accountsById.get(user);
        if (account == null) throw new Http.Fail(401, "AUTH_REQUIRED", "账号不存在");
        return account;
    }

    ZoneId zone(String user) {
        try {
            return ZoneId.of(Http.str(account(user), "timezone", "Asia/Shanghai"));
        } catch (RuntimeException unknown) {
            return ZoneId.of("Asia/Shanghai");
        }
    }

    // ---- sign-in, sessions, devices, account ----

    private void auth() {
        open("POST", "/api/v1/auth/phone/login", r -> {
            JSONObject account = store.accountsByPhone.get(phone(r.required("phone")));
            if (account == null || !hash(Http.str(account, "salt"), r.text("password")).equals(Http.str(account, "passwordHash"))) {
                throw new Http.Fail(401, "INVALID_CREDENTIALS", "手机号或密码不正确");
            }
            return signIn(account, r);
        });
        open("POST", "/api/v1/auth/phone/proof-login", r -> {
            JSONObject account = store.accountsByPhone.get(proofPhone(r.required("proofToken"), false));
            if (account == null) throw new Http.Fail(404, "PHONE_NOT_REGISTERED", "这个手机号还没有注册");
            return signIn(account, r);
        });
        open("POST", "/api/v1/auth/phone/register", r -> {
            String phone = proofPhone(r.required("proofToken"), true);
            if (store.accountsByPhone.containsKey(phone)) throw new Http.Fail(409, "PHONE_EXISTS", "这个手机号已经注册");
            String password = r.text("password");
            if (password == null || password.length() < 8) {
                throw new Http.Fail(400, "PASSWORD_TOO_SHORT", "密码至少 8 位").field("password", "至少 8 位");
            }
            String salt = token(8);
            JSONObject account = Http.obj("id", store.id("user"), "phone", phone,
                    "displayName", r.required("displayName"), "salt", salt, "passwordHash", hash(salt, password),
                    "timezone", Http.str(r.json(), "timezone", "Asia/Shanghai"), "createdAt", Http.now(),
                    "inviteCode", Http.str(r.json(), "inviteCode", ""));
            store.accountsByPhone.put(phone, account);
            store.accountsById.put(Http.str(account, "id"), account);
            return signIn(account, r);
        });
        open("POST", "/api/v1/auth/refresh", r -> {
            String refresh = r.required("refreshToken");
            for (JSONObject session : store.sessions.values()) {
                if (refresh.equals(Http.str(session, "refreshToken"))) {
                    Http.put(session, "accessToken", token(24));
                    Http.put(session, "refreshToken", token(24));
                    Http.put(session, "accessExpiresAt", System.currentTimeMillis() + ACCESS_LIFE.toMillis());
                    Http.put(session, "lastSeenAt", Http.now());
                    return sessionAnswer(session);
                }
            }
            throw new Http.Fail(401, "REFRESH_TOKEN_INVALID", "登录已失效，请重新登录");
        });
        open("GET", "/api/v1/auth/phone/sdk-config", r -> Http.obj("numberAuthEnabled", true,
                "numberAuthSdkInfo", "", "fusionTemplateId", "", "smsServerEnabled", false,
                "captchaEnabled", false, "captchaId", "", "captchaApiServers", new JSONArray()));
        open("GET", "/api/v1/auth/phone/fusion-token", r -> Http.obj("authToken", token(16),
                "schemeCode", "", "templateId", ""));
        open("POST", "/api/v1/auth/phone/number-proof", r -> {
            String phone = store.phoneTokens.remove(r.required("token"));
            if (phone == null) throw new Http.Fail(400, "PHONE_VERIFICATION_FAILED", "手机号验证未通过");
            return Http.obj("proofToken", proof(phone), "phoneMasked", phone.substring(0, 3) + "****" + phone.substring(7),
                    "registered", store.accountsByPhone.containsKey(phone));
        });
        on("POST", "/api/v1/auth/logout", r -> {
            store.sessions.remove(r.sessionId);
            return null;
        });
        on("GET", "/api/v1/auth/devices", r -> {
            JSONArray devices = new JSONArray();
            for (JSONObject session : store.sessions.values()) {
                if (!r.user.equals(Http.str(session, "userId"))) continue;
                devices.put(Http.obj("id", Http.str(session, "id"), "name", Http.str(session, "deviceName", "设备"),
                        "ip", Http.str(session, "ip", ""), "location", "本机", "loginAt", Http.str(session, "loginAt"),
                        "lastSeenAt", Http.str(session, "lastSeenAt"), "current", Http.str(session, "id").equals(r.sessionId)));
            }
            return devices;
        });
        on("DELETE", "/api/v1/auth/devices/{id}", r -> {
            JSONObject session = store.sessions.get(r.p("id"));
            if (session == null || !r.user.equals(Http.str(session, "userId"))) throw new Http.Fail(404, "NOT_FOUND", "设备不存在");
            store.sessions.remove(r.p("id"));
            return null;
        });
        on("GET", "/api/v1/auth/login-alerts", r -> new JSONArray());
        on("POST", "/api/v1/auth/login-alerts/{id}/ack", r -> null);
        on("GET", "/api/v1/account/phone", r -> Http.obj("phone", Http.str(account(r.user), "phone")));
        open("POST", "/api/v1/auth/phone/password-reset", r -> {
            JSONObject account = store.accountsByPhone.get(proofPhone(r.required("proofToken"), true));
            if (account == null) throw new Http.Fail(404, "PHONE_NOT_REGISTERED", "这个手机号还没有注册");
            String password = r.required("password");
            if (password.length() < 8) throw new Http.Fail(400, "PASSWORD_TOO_SHORT", "密码至少 8 位");
            Http.put(account, "passwordHash", hash(Http.str(account, "salt"), password));
            store.sessions.values().removeIf(s -> Http.str(account, "id").equals(Http.str(s, "userId")));
            return null;
        });
        on("POST", "/api/v1/account/deletion", r -> {
            JSONObject account = account(r.user);
            if (!hash(Http.str(account, "salt"), r.text("password")).equals(Http.str(account, "passwordHash"))) {
                throw new Http.Fail(403, "INVALID_CREDENTIALS", "密码不正确");
            }
            String deleteAt = Instant.now().plus(Duration.ofDays(7)).truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString();
            Http.put(account, "deleteAt", deleteAt);
            return Http.obj("deleteAt", deleteAt);
        });
    }

    private JSONObject signIn(JSONObject account, Http.Req r) {
        String device = Http.str(r.json(), "deviceId", r.header("X-Device-Id"));
        String now = Http.now();
        JSONObject session = Http.obj("id", store.id("session"), "userId", Http.str(account, "id"),
                "accessToken", token(24), "refreshToken", token(24),
                "accessExpiresAt", System.currentTimeMillis() + ACCESS_LIFE.toMillis(),
                "deviceId", device, "deviceName", Http.str(r.json(), "deviceName",
                        r.header("User-Agent").isEmpty() ? "设备 " + device : r.header("User-Agent")),
                "ip", r.ip(), "loginAt", now, "lastSeenAt", now);
        store.sessions.put(Http.str(session, "id"), session);
        return sessionAnswer(session);
    }

    private JSONObject sessionAnswer(JSONObject session) {
        JSONObject account = store.accountsById.get(Http.str(session, "userId"));
        return Http.obj("accessToken", Http.str(session, "accessToken"), "refreshToken", Http.str(session, "refreshToken"),
                "expiresAt", Instant.ofEpochMilli(session.optLong("accessExpiresAt")).toString(),
                "userId", Http.str(account, "id"), "displayName", Http.str(account, "displayName", ""),
                "timezone", Http.str(account, "timezone", "Asia/Shanghai"));
    }

    private String proof(String phone) {
        String token = token(24);
        store.proofs.put(token, Http.obj("phone", phone, "expiresAt", System.currentTimeMillis() + 600_000));
        return token;
    }

    private String proofPhone(String token, boolean consume) {
        JSONObject proof = consume ? store.proofs.remove(token) : store.proofs.get(token);
        if (proof == null || proof.optLong("expiresAt") < System.currentTimeMillis()) {
            throw new Http.Fail(400, "PHONE_PROOF_INVALID", "手机号验证已失效，请重新验证");
        }
        return Http.str(proof, "phone");
    }

    static String phone(String raw) {
        String digits = raw.replace(" ", "").replace("-", "");
        return digits.startsWith("+86") ? digits.substring(3) : digits;
    }

    String token(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }

    static String hash(String salt, String password) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest((salt + ":" + (password == null ? "" : password)).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }
}
