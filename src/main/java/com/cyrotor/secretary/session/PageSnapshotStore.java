package com.cyrotor.secretary.session;

import java.security.MessageDigest;
import java.time.Clock;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Persists page objects in the authenticated account's encrypted namespace. */
public final class PageSnapshotStore {
    private static final String PREFIX = "page-snapshot:v1:";
    private static final int MAX_ACCOUNT_SNAPSHOTS = 96;
    private static final int MAX_SNAPSHOT_BYTES = 1024 * 1024;
    private static final Object STORAGE_LOCK = new Object();

    private final SessionStore session;
    private final Clock clock;

    PageSnapshotStore(SessionStore session, Clock clock) {
        if (session == null) throw new IllegalArgumentException("session is required");
        if (clock == null) throw new IllegalArgumentException("snapshot clock is required");
        this.session = session;
        this.clock = clock;
    }

    public JSONObject readObject(String namespace, String id) {
        String raw = read(namespace, id);
        if (raw == null) return null;
        try {
            return new JSONObject(raw);
        } catch (JSONException err) {
            remove(namespace, id);
            throw new IllegalStateException("cached page snapshot is not a JSON object", err);
        }
    }

    public JSONArray readArray(String namespace, String id) {
        String raw = read(namespace, id);
        if (raw == null) return null;
        try {
            return new JSONArray(raw);
        } catch (JSONException err) {
            remove(namespace, id);
            throw new IllegalStateException("cached page snapshot is not a JSON array", err);
        }
    }

    public void writeObject(String namespace, String id, JSONObject value) {
        if (value == null) throw new IllegalArgumentException("snapshot object is required");
        write(namespace, id, value.toString());
    }

    public void writeArray(String namespace, String id, JSONArray value) {
        if (value == null) throw new IllegalArgumentException("snapshot array is required");
        write(namespace, id, value.toString());
    }

    public void remove(String namespace, String id) {
        String account = requireAccount();
        String accountPrefix = accountPrefix(account);
        String key = storageKey(account, namespace, id);
        synchronized (STORAGE_LOCK) {
            session.removeSecureValue(key);
            var index = readIndex(accountPrefix);
            index.remove(key.substring(accountPrefix.length()));
            writeIndex(accountPrefix, index);
        }
    }

    /**
     * Offers each cached object to the receiver, oldest first, and removes the
     * ones it accepts. The expected raw value keeps a record that changed in the
     * meantime from being removed.
     */
    public void moveObjects(Predicate<JSONObject> receiver) {
        String account = requireAccount();
        String accountPrefix = accountPrefix(account);
        List<Map.Entry<String, Long>> objects;
        synchronized (STORAGE_LOCK) {
            objects = readIndex(accountPrefix).entrySet().stream()
                .sorted(Map.Entry.comparingByValue())
                .toList();
        }
        for (var object : objects) {
            String key = accountPrefix + object.getKey();
            String raw = session.readSecureValue(key);
            if (raw.isBlank()) continue;
            Object value;
            try { value = new JSONTokener(raw).nextValue(); }
            catch (JSONException error) { continue; }
            if (!(value instanceof JSONObject item) || !receiver.test(item)) continue;
            synchronized (STORAGE_LOCK) {
                if (!raw.equals(session.readSecureValue(key))) continue;
                session.removeSecureValue(key);
                var index = readIndex(accountPrefix);
                index.remove(object.getKey());
                writeIndex(accountPrefix, index);
            }
        }
    }

    /**
     * Returns the non-secret scope shared by all encrypted snapshots for an account.
     */
    static String accountPrefix(String accountId) {
        String account = accountId == null ? null : accountId.trim();
        if (account == null || account.isBlank()) return "";
        return PREFIX + digest(account) + ":";
    }

    /**
     * Removes cached projections that mention any of the supplied stable IDs.
     * Empty or malformed records are discarded as well.
     */
    public void removeReferences(Collection<String> ownerIds) {
        if (ownerIds == null || ownerIds.isEmpty()) return;
        Set<String> purged = Set.copyOf(ownerIds);
        String accountPrefix = accountPrefix(requireAccount());
        synchronized (STORAGE_LOCK) {
            var index = readIndex(accountPrefix);
            var iterator = index.keySet().iterator();
            boolean changed = false;
            while (iterator.hasNext()) {
                String key = accountPrefix + iterator.next();
                String raw = session.readSecureValue(key);
                boolean discard = raw == null || raw.isBlank();
                if (!discard) {
                    try { discard = references(new JSONTokener(raw).nextValue(), purged); }
                    catch (JSONException ignored) { discard = true; }
                }
                if (discard) {
                    session.removeSecureValue(key);
                    iterator.remove();
                    changed = true;
                }
            }
            if (changed) writeIndex(accountPrefix, index);
        }
    }

    static boolean references(Object node, Set<String> purged) {
        if (node instanceof JSONObject object) {
            var keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = object.opt(key);
                if ((key.equals("id") || key.endsWith("Id")) && value instanceof String id && purged.contains(id)) {
                    return true;
                }
                if (key.endsWith("Ids") && value instanceof JSONArray ids) {
                    for (int index = 0; index < ids.length(); index++) {
                        if (purged.contains(ids.optString(index))) return true;
                    }
                }
                if (references(value, purged)) return true;
            }
        } else if (node instanceof JSONArray array) {
            for (int index = 0; index < array.length(); index++) {
                if (references(array.opt(index), purged)) return true;
            }
        }
        return false;
    }

    private String read(String namespace, String id) {
        String account = requireAccount();
        String raw = session.readSecureValue(storageKey(account, namespace, id));
        if (raw == null || raw.isBlank()) return null;
        try {
            if (outdatedSchedule(new JSONTokener(raw).nextValue())) {
                remove(namespace, id);
                return null;
            }
        } catch (JSONException ignored) {
            remove(namespace, id);
            return null;
        }
        if (raw.getBytes(java.nio.charset.StandardCharsets.UTF_8).length > MAX_SNAPSHOT_BYTES) {
            remove(namespace, id);
            throw new IllegalStateException("cached page snapshot exceeds the supported size");
        }
        return raw;
    }

    /**
     * Detects schedule projections that lack the delivery kind or the explicit
     * all-day marker.
     */
    static boolean outdatedSchedule(Object node) {
        if (node instanceof JSONObject object) {
            if (object.has("reminders") && object.has("startAt") && object.has("status") &&
                (!object.has("deliveryKind") || !object.has("allDay"))) return true;
            var keys = object.keys();
            while (keys.hasNext()) {
                if (outdatedSchedule(object.opt(keys.next()))) return true;
            }
        } else if (node instanceof JSONArray array) {
            for (int index = 0; index < array.length(); index++) {
                if (outdatedSchedule(array.opt(index))) return true;
            }
        }
        return false;
    }

    private void write(String namespace, String id, String raw) {
        String account = requireAccount();
        if (raw == null || raw.isBlank()) throw new IllegalArgumentException("snapshot content is required");
        if (raw.getBytes(java.nio.charset.StandardCharsets.UTF_8).length > MAX_SNAPSHOT_BYTES) {
            throw new IllegalArgumentException("page snapshot exceeds the supported size");
        }
        String accountPrefix = accountPrefix(account);
        String key = storageKey(account, namespace, id);
        synchronized (STORAGE_LOCK) {
            var index = readIndex(accountPrefix);
            session.writeSecureValue(key, raw);
            index.put(key.substring(accountPrefix.length()), clock.millis());
            while (index.size() > MAX_ACCOUNT_SNAPSHOTS) {
                String oldest = index.entrySet().stream()
                    .min(Map.Entry.comparingByValue())
                    .map(Map.Entry::getKey)
                    .orElseThrow(() -> new IllegalStateException("page snapshot index is inconsistent"));
                index.remove(oldest);
                session.removeSecureValue(accountPrefix + oldest);
            }
            writeIndex(accountPrefix, index);
        }
    }

    private java.util.LinkedHashMap<String, Long> readIndex(String accountPrefix) {
        String raw = session.readSecureValue(accountPrefix + "index");
        var index = new java.util.LinkedHashMap<String, Long>();
        if (raw == null || raw.isBlank()) return index;
        try {
            JSONArray values = new JSONArray(raw);
            for (int offset = 0; offset < values.length(); offset++) {
                JSONObject row = values.optJSONObject(offset);
                if (row == null) throw new JSONException("snapshot index row is invalid");
                String key = row.optString("key", "");
                Object updatedAt = row.opt("updatedAt");
                if (!key.matches("[0-9a-f]{64}") || !(updatedAt instanceof Number number) ||
                    number.longValue() < 0 || number.doubleValue() != number.longValue() ||
                    index.put(key, number.longValue()) != null) {
                    throw new JSONException("snapshot index entry is invalid");
                }
            }
            if (index.size() > MAX_ACCOUNT_SNAPSHOTS) {
                throw new JSONException("snapshot index exceeds the supported size");
            }
            return index;
        } catch (JSONException err) {
            android.util.Log.w("PageSnapshotStore", "Clearing invalid encrypted snapshot index", err);
            session.removeSecurePrefix(accountPrefix);
            return new java.util.LinkedHashMap<>();
        }
    }

    private void writeIndex(String accountPrefix, java.util.LinkedHashMap<String, Long> index) {
        if (index.isEmpty()) {
            session.removeSecureValue(accountPrefix + "index");
            return;
        }
        JSONArray values = new JSONArray();
        for (var entry : index.entrySet()) {
            try { values.put(new JSONObject().put("key", entry.getKey()).put("updatedAt", entry.getValue())); }
            catch (JSONException err) { throw new IllegalStateException("page snapshot index could not be serialized", err); }
        }
        session.writeSecureValue(accountPrefix + "index", values.toString());
    }

    private String requireAccount() {
        String account = session.accountId();
        if (account == null || account.isBlank()) {
            throw new IllegalStateException("page snapshot requires an authenticated account");
        }
        return account.trim();
    }

    private static String storageKey(String accountId, String namespace, String objectId) {
        if (accountId == null || accountId.isBlank()) {
            throw new IllegalArgumentException("snapshot account is required");
        }
        if (namespace == null || !namespace.matches("[a-z][a-z0-9_.-]{0,63}")) {
            throw new IllegalArgumentException("snapshot namespace is invalid");
        }
        if (objectId == null || objectId.isBlank() || objectId.length() > 256) {
            throw new IllegalArgumentException("snapshot object id is invalid");
        }
        // Identifiers are hashed so stored keys don't reveal the account,
        // namespace or object id.
        return accountPrefix(accountId) + digest(namespace + "\u0000" + objectId.trim());
    }

    private static String digest(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder(digest.length * 2);
            for (byte item : digest) result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return result.toString();
        } catch (Exception err) {
            throw new IllegalStateException("page snapshot key could not be created", err);
        }
    }
}
