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

/**
 * Serves each HTTP request through one handler: it splits the path and picks the matching
 * registered route with the most literal segments, with ties going to the route registered first.
 * Routes not registered as open first check the bearer token against stored sessions, and every
 * route's handler runs while holding the store's lock. A non-GET request on such a route that
 * carries an Idempotency-Key gets the answer stored for that key replayed, provided the path is
 * the same. Failures become JSON error bodies. The constructor registers the sign-in and account
 * routes defined here before those of the domain parts it creates.
 */
final class Api implements HttpHandler {
    static final Duration ACCESS_LIFE = Duration.ofHours(1);
    private final Store store;
    private final List<Http.Route> routes = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    final Acts acts;
    final Views views;
    final Tools tools;
    final Billing billing;
    final Essays essays;
    final Ledger ledger;

    Api(Store store) {
        this.store = store;
        acts = new Acts(store, this);
        views = new Views(store, this);
        tools = new Tools(store, this);
        billing = new Billing(store, this);
        essays = new Essays(store, this);
        ledger = new Ledger(store, this);
        auth();
        acts.routes();
        views.routes();
        tools.routes();
        billing.routes();
        essays.routes();
        ledger.routes();
    }

    void on(String method, String path, Http.Handler handler) {
        routes.add(new Http.Route(method, path.substring(1).split("/"), false, handler));
    }

    void open(String method, String path, Http.Handler handler) {
        routes.add(new Http.Route(method, path.substring(1).split("/"), true, handler));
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
                int best = -1;
                for (Http.Route candidate : routes) {
                    java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
                    if (!Http.matches(candidate, request.method, parts, params)) continue;
                    int literal = parts.length - params.size();
                    if (literal > best) {
                        best = literal;
                        route = candidate;
                        request.params.clear();
                        request.params.putAll(params);
                    }
                }
                if (route == null) throw new Http.Fail(404, "NOT_FOUND", "没有这个接口: " + request.method + " " + request.path);
                synchronized (store) {
                    if (!route.open()) authenticate(request);
                    String key = request.method.equals("GET") || route.open() ? "" : request.header("Idempotency-Key");
                    JSONObject seen = key.isEmpty() ? null : store.find(request.user, "IDEMPOTENCY", key);
                    if (seen != null && request.path.equals(Http.str(seen, "path"))) {
                        status = seen.optInt("status");
                        answer = seen.opt("answer") == JSONObject.NULL ? null : seen.opt("answer");
                    } else {
                        answer = route.handler().handle(request);
                        if (!key.isEmpty() && !(answer instanceof Http.Bytes)) {
                            store.col(request.user, "IDEMPOTENCY").put(key, Http.obj("id", key, "path", request.path,
                                    "status", status, "answer", answer));
                        }
                    }
                }
            } catch (Http.Fail fail) {
                status = fail.status;
                answer = Http.obj("code", fail.code, "message", fail.getMessage(),
                        "retryable", fail.status >= 500, "requestId", store.id(),
                        "fieldErrors", new JSONObject(fail.fields));
            } catch (Exception error) {
                error.printStackTrace();
                status = 500;
                answer = Http.obj("code", "INTERNAL_ERROR", "message", "服务暂时出错: " + error,
                        "retryable", true, "requestId", store.id());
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
        String zone = request.header("X-Timezone");
        if (!zone.isEmpty() && ZoneId.getAvailableZoneIds().contains(zone)) Http.put(account(request.user), "timezone", zone);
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
        open("POST", "/api/v1/auth/login", r -> {
            JSONObject account = store.accountsByPhone.get(phone(r.required("phone")));
            if (account == null || !hash(Http.str(account, "salt"), r.text("password")).equals(Http.str(account, "passwordHash"))) {
                throw new Http.Fail(401, "INVALID_CREDENTIALS", "手机号或密码不正确");
            }
            return signIn(account, r);
        });
        open("POST", "/api/v1/auth/login/proof", r -> {
            JSONObject account = store.accountsByPhone.get(proofPhone(r.required("proofToken"), false));
            if (account == null) throw new Http.Fail(404, "PHONE_NOT_REGISTERED", "这个手机号还没有注册");
            return signIn(account, r);
        });
        open("POST", "/api/v1/auth/register", r -> {
            String phone = proofPhone(r.required("proofToken"), true);
            if (store.accountsByPhone.containsKey(phone)) throw new Http.Fail(409, "PHONE_EXISTS", "这个手机号已经注册");
            String password = r.text("password");
            if (password == null || password.length() < 8) {
                throw new Http.Fail(400, "PASSWORD_TOO_SHORT", "密码至少 8 位").field("password", "至少 8 位");
            }
            String salt = token(8);
            JSONObject account = Http.obj("id", store.id(), "phone", phone,
                    "displayName", r.required("displayName"), "salt", salt, "passwordHash", hash(salt, password),
                    "timezone", ZoneId.getAvailableZoneIds().contains(r.header("X-Timezone")) ? r.header("X-Timezone") : "Asia/Shanghai",
                    "createdAt", Http.now(),
                    "invitedWith", Http.str(r.json(), "invitationCode", ""));
            store.accountsByPhone.put(phone, account);
            store.accountsById.put(Http.str(account, "id"), account);
            // Every account has its own person record, the "self" the Me tab shows.
            store.create(Http.str(account, "id"), "PERSON", Http.obj("name", Http.str(account, "displayName"), "self", true));
            String invitation = Http.str(account, "invitedWith", "");
            if (!invitation.isBlank()) {
                try {
                    billing.redeem(Http.str(account, "id"), invitation);
                } catch (Http.Fail unknownCode) {
                    // A code that matches no account leaves the new account without an inviter.
                }
            }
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
            throw new Http.Fail(401, "INVALID_REFRESH_TOKEN", "登录已失效，请重新登录");
        });
        open("GET", "/api/v1/auth/phone/config", r -> Http.obj("numberAuthEnabled", true,
                "numberAuthSdkInfo", "stand-in", "fusionTemplateId", "100001", "smsServerEnabled", false,
                "captchaEnabled", false, "captchaId", "", "captchaApiServers", new JSONArray()));
        open("GET", "/api/v1/auth/phone/fusion-token", r -> Http.obj("authToken", token(16),
                "schemeCode", "stand-in", "templateId", "100001"));
        open("POST", "/api/v1/auth/phone/number-proof", r -> {
            String phone = store.phoneTokens.remove(r.required("token"));
            if (phone == null) throw new Http.Fail(400, "PHONE_VERIFICATION_FAILED", "手机号验证未通过");
            // Where the app names the number it means, the carrier must have verified that number.
            String typed = r.text("phone");
            if (typed != null && !typed.isBlank() && !phone(typed).equals(phone)) {
                throw new Http.Fail(400, "PHONE_PROOF_INVALID", "验证的手机号与填写的手机号不一致");
            }
            return Http.obj("proofToken", proof(phone), "phoneMasked", phone.substring(0, 3) + "****" + phone.substring(7),
                    "registered", store.accountsByPhone.containsKey(phone));
        });
        on("POST", "/api/v1/auth/logout", r -> {
            store.sessions.remove(r.sessionId);
            return null;
        });
        on("GET", "/api/v1/account/devices", r -> {
            JSONArray devices = new JSONArray();
            for (JSONObject session : store.sessions.values()) {
                if (!r.user.equals(Http.str(session, "userId"))) continue;
                devices.put(Http.obj("id", Http.str(session, "id"), "name", Http.str(session, "deviceName", "设备"),
                        "ip", Http.str(session, "ip", ""), "location", "本机", "loginAt", Http.str(session, "loginAt"),
                        "lastSeenAt", Http.str(session, "lastSeenAt"), "current", Http.str(session, "id").equals(r.sessionId)));
            }
            return devices;
        });
        on("DELETE", "/api/v1/account/devices/{id}", r -> {
            JSONObject session = store.sessions.get(r.p("id"));
            if (session == null || !r.user.equals(Http.str(session, "userId"))) throw new Http.Fail(404, "NOT_FOUND", "设备不存在");
            store.sessions.remove(r.p("id"));
            return null;
        });
        on("GET", "/api/v1/account/login-alerts", r -> {
            JSONArray alerts = new JSONArray();
            for (JSONObject alert : store.all(r.user, "LOGIN_ALERT")) {
                if (r.sessionId.equals(Http.str(alert, "sessionId"))) continue;
                alerts.put(Http.obj("id", Http.str(alert, "id"), "deviceName", Http.str(alert, "deviceName"),
                        "ip", Http.str(alert, "ip"), "location", "本机", "previousLocation", "本机",
                        "loginAt", Http.str(alert, "createdAt")));
            }
            return alerts;
        });
        on("POST", "/api/v1/account/login-alerts/{id}/acknowledge", r -> {
            store.get(r.user, "LOGIN_ALERT", r.p("id"));
            store.remove(r.user, "LOGIN_ALERT", r.p("id"));
            return null;
        });
        on("GET", "/api/v1/account/preferences/quiet-hours", r -> {
            JSONObject prefs = preferences(r.user);
            String start = Http.str(prefs, "quietHoursStart", null), end = Http.str(prefs, "quietHoursEnd", null);
            return start == null || end == null ? Http.obj("start", null, "end", null) : Http.obj("start", start, "end", end);
        });
        on("GET", "/api/v1/account/preferences/quiet-mode", r -> quietMode(r.user));
        on("PUT", "/api/v1/account/preferences/quiet-mode", r -> {
            JSONObject prefs = preferences(r.user);
            Http.put(prefs, "quiet", r.json().optBoolean("quiet"));
            Http.put(prefs, "quietUntil", r.json().optBoolean("quiet") ? Http.str(r.json(), "until") : null);
            return quietMode(r.user);
        });
        on("GET", "/api/v1/account/preferences/reminder-time", r ->
                Http.obj("time", Http.str(preferences(r.user), "defaultReminderTime", "09:00")));
        on("GET", "/api/v1/account/preferences/morning-time", r ->
                Http.obj("time", Http.str(preferences(r.user), "morningDefaultTime", "08:00")));
        on("GET", "/api/v1/account/preferences/travel-time", r ->
                Http.obj("minutes", preferences(r.user).optInt("travelMinutes", 30)));
        open("GET", "/api/v1/app/releases/latest", r -> {
            if (store.release == null) throw new Http.Fail(404, "APP_RELEASE_UNAVAILABLE", "没有可用的新版本");
            return store.release;
        });
        open("GET", "/api/v1/app/releases/{code}/apk", r -> {
            if (store.release == null || !r.path.equals(Http.str(store.release, "apkPath"))) {
                throw new Http.Fail(404, "NOT_FOUND", "没有这个安装包");
            }
            return new Http.Bytes("application/vnd.android.package-archive", null, store.releaseApk);
        });
        on("GET", "/api/v1/account/phone", r -> Http.obj("phone", Http.str(account(r.user), "phone")));
        open("POST", "/api/v1/auth/password/reset", r -> {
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
                throw new Http.Fail(403, "ACCOUNT_PASSWORD_MISMATCH", "密码不正确");
            }
            String deleteAt = Instant.now().plus(Duration.ofDays(7)).truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString();
            Http.put(account, "deleteAt", deleteAt);
            return Http.obj("deleteAt", deleteAt);
        });
    }

    JSONObject preferences(String user) {
        JSONObject account = account(user);
        JSONObject prefs = account.optJSONObject("preferences");
        if (prefs == null) Http.put(account, "preferences", prefs = new JSONObject());
        return prefs;
    }

    /** Quiet mode as set; a quiet period that has ended reads as off. */
    JSONObject quietMode(String user) {
        JSONObject prefs = preferences(user);
        String until = Http.str(prefs, "quietUntil");
        boolean quiet = prefs.optBoolean("quiet") && (until == null || Instant.parse(until).isAfter(Instant.now()));
        return Http.obj("quiet", quiet, "until", quiet ? until : null);
    }

    private JSONObject signIn(JSONObject account, Http.Req r) {
        String device = Http.str(r.json(), "deviceId", r.header("X-Device-Id").isEmpty() ? "unknown" : r.header("X-Device-Id"));
        String now = Http.now();
        JSONObject session = Http.obj("id", store.id(), "userId", Http.str(account, "id"),
                "accessToken", token(24), "refreshToken", token(24),
                "accessExpiresAt", System.currentTimeMillis() + ACCESS_LIFE.toMillis(),
                "deviceId", device, "deviceName", Http.str(r.json(), "deviceName",
                        r.header("User-Agent").isEmpty() ? "设备 " + device : r.header("User-Agent")),
                "ip", r.ip(), "loginAt", now, "lastSeenAt", now);
        String user = Http.str(account, "id");
        boolean known = store.sessions.values().stream().anyMatch(other -> user.equals(Http.str(other, "userId"))
                && device.equals(Http.str(other, "deviceId")));
        boolean others = store.sessions.values().stream().anyMatch(other -> user.equals(Http.str(other, "userId")));
        if (others && !known) {
            store.create(user, "LOGIN_ALERT", Http.obj("sessionId", Http.str(session, "id"),
                    "deviceName", Http.str(session, "deviceName"), "ip", r.ip()));
        }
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
