/*
 * Part of the app's server stand-in (see SecretaryBackend): everything it keeps, in memory for the
 * life of the process. Accounts and sign-in sessions, and per account one collection of records
 * (JSON objects with server-made ids and timestamps) for each kind of thing the app writes.
 */
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

final class Store {
    final Map<String, JSONObject> accountsByPhone = new HashMap<>();
    final Map<String, JSONObject> accountsById = new HashMap<>();
    /** Sign-in sessions by id; each holds its access and refresh token. */
    final Map<String, JSONObject> sessions = new LinkedHashMap<>();
    /** Number-verification tokens a test said stand for a phone number. */
    final Map<String, String> phoneTokens = new HashMap<>();
    /** Phone proofs handed out after a number was verified: token -> {phone, expiresAt}. */
    final Map<String, JSONObject> proofs = new HashMap<>();
    private final Map<String, Map<String, LinkedHashMap<String, JSONObject>>> data = new HashMap<>();
    private long sequence;

    /**
     * A UUID, the form the app reads ids in (it takes a trailing "-NN" for a reminder's index and
     * links device calendar events by UUID). Its first group counts up, so ids sort in the order
     * they were made; the rest is random, so ids differ from those of an earlier stand-in.
     */
    synchronized String id() {
        return String.format("%08x", ++sequence) + UUID.randomUUID().toString().substring(8);
    }

    synchronized LinkedHashMap<String, JSONObject> col(String user, String kind) {
        return data.computeIfAbsent(user, ignored -> new HashMap<>())
                .computeIfAbsent(kind, ignored -> new LinkedHashMap<>());
    }

    List<JSONObject> all(String user, String kind) {
        return new ArrayList<>(col(user, kind).values());
    }

    /** Stores a copy of the fields as a new record with an id and timestamps. */
    JSONObject create(String user, String kind, JSONObject fields) {
        JSONObject record = Http.copy(fields);
        String id = Http.str(record, "id");
        if (id == null || id.isBlank() || col(user, kind).containsKey(id)) id = id();
        String now = Http.now();
        Http.put(record, "id", id);
        Http.put(record, "owner", user);
        if (!record.has("createdAt")) Http.put(record, "createdAt", now);
        Http.put(record, "updatedAt", now);
        col(user, kind).put(id, record);
        return record;
    }

    JSONObject find(String user, String kind, String id) {
        return id == null ? null : col(user, kind).get(id);
    }

    JSONObject get(String user, String kind, String id) {
        JSONObject found = find(user, kind, id);
        if (found == null) throw new Http.Fail(404, "NOT_FOUND", "找不到这条记录");
        return found;
    }

    /** Merges the fields into the stored record; id and createdAt stay. */
    JSONObject update(String user, String kind, String id, JSONObject fields) {
        JSONObject record = get(user, kind, id);
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.equals("id") || key.equals("createdAt")) continue;
            Http.put(record, key, fields.opt(key));
        }
        Http.put(record, "updatedAt", Http.now());
        return record;
    }

    JSONObject remove(String user, String kind, String id) {
        return col(user, kind).remove(id);
    }

    /** The live session an access token belongs to, or null when it is unknown or expired. */
    synchronized JSONObject sessionByAccess(String token) {
        for (JSONObject session : sessions.values()) {
            if (token.equals(Http.str(session, "accessToken"))
                    && session.optLong("accessExpiresAt") > System.currentTimeMillis()) return session;
        }
        return null;
    }

    synchronized void markOrderPaid(String orderId) {
        for (Map<String, LinkedHashMap<String, JSONObject>> kinds : data.values()) {
            JSONObject order = kinds.getOrDefault("ORDER", new LinkedHashMap<>()).get(orderId);
            if (order == null) continue;
            String now = Http.now();
            Http.put(order, "status", "PAID");
            Http.put(order, "paidAt", now);
            Http.put(order, "updatedAt", now);
            return;
        }
        throw new IllegalArgumentException("no order " + orderId);
    }

    synchronized void verifyPhoneToken(String token, String phone) {
        phoneTokens.put(token, phone);
    }

    /** The published app release as the release check answers it, and its package; null while none is. */
    JSONObject release;
    byte[] releaseApk;

    /** Checksum, size and download path are computed from the package. */
    synchronized void publishRelease(int versionCode, String versionName, String notes, boolean mandatory, byte[] apk) {
        try {
            String sha256 = java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256").digest(apk));
            release = Http.obj("versionCode", versionCode, "versionName", versionName, "sha256", sha256,
                    "sizeBytes", apk.length, "notes", notes, "apkPath", "/api/v1/app/releases/" + versionCode + "/apk",
                    "mandatory", mandatory);
            releaseApk = apk.clone();
        } catch (java.security.NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }
}
