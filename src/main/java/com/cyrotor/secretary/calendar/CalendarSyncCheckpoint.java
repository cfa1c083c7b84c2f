/*
 * Carries one calendar snapshot through sync. prepare() fingerprints the snapshot and either
 * reuses an unfinished checkpoint, starts a new one with a random request id and a copy of the
 * snapshot, or returns null when that content was already synced. acknowledge() marks a checkpoint
 * done and drops its snapshot, and encode() and decode() round-trip it as JSON so it survives
 * between runs.
 */
package com.cyrotor.secretary.calendar;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** A calendar snapshot paired with the request id used to sync it. */
public record CalendarSyncCheckpoint(
        String fingerprint, String requestId, boolean completed, JSONObject snapshot) {
    public CalendarSyncCheckpoint acknowledge() {
        return new CalendarSyncCheckpoint(fingerprint, requestId, true, null);
    }

    /**
     * Takes the fingerprint from the acknowledged content rather than the prepared one, so a later
     * prepare() with matching content returns null.
     */
    public CalendarSyncCheckpoint acknowledge(JSONObject acknowledged) throws Exception {
        return new CalendarSyncCheckpoint(fingerprint(acknowledged), requestId, true, null);
    }

    public String encode() throws Exception {
        return new JSONObject().put("fingerprint", fingerprint).put("requestId", requestId)
                .put("completed", completed)
                .put("snapshot", snapshot == null ? JSONObject.NULL : snapshot)
                .toString();
    }

    public static CalendarSyncCheckpoint decode(String encoded) throws Exception {
        // Null or blank input means no checkpoint; a missing field throws JSONException.
        if (encoded == null || encoded.isBlank()) return null;
        JSONObject value = new JSONObject(encoded);
        return new CalendarSyncCheckpoint(value.getString("fingerprint"), value.getString("requestId"),
                value.getBoolean("completed"),
                value.isNull("snapshot") ? null : value.getJSONObject("snapshot"));
    }

    /**
     * Only name, calendars and events count, and other top-level keys are ignored. The items in
     * each list are sorted by their canonical text, so reordering calendars or events keeps the
     * same fingerprint.
     */
    static String fingerprint(JSONObject snapshot) throws Exception {
        JSONObject canonical = new JSONObject();
        canonical.put("name", snapshot.getString("name"));
        for (String section : List.of("calendars", "events")) {
            JSONArray source = snapshot.getJSONArray(section);
            List<String> items = new ArrayList<>();
            for (int index = 0; index < source.length(); index++) items.add(canonical(source.get(index)));
            Collections.sort(items);
            canonical.put(section, new JSONArray(items));
        }
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(canonical(canonical).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters in
        // all.
        for (byte value : digest) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return hex.toString();
    }

    /**
     * Serializes JSON with object keys sorted at every depth and array order kept, so equal
     * content gives equal text; for example {"b":1,"a":"x"} becomes {"a":"x","b":1}.
     */
    private static String canonical(Object value) throws Exception {
        if (value instanceof JSONObject object) {
            List<String> keys = new ArrayList<>();
            object.keys().forEachRemaining(keys::add);
            Collections.sort(keys);
            List<String> entries = new ArrayList<>();
            for (String key : keys) {
                entries.add(JSONObject.quote(key) + ":" + canonical(object.get(key)));
            }
            return "{" + String.join(",", entries) + "}";
        }
        if (value instanceof JSONArray array) {
            List<String> items = new ArrayList<>();
            for (int index = 0; index < array.length(); index++) items.add(canonical(array.get(index)));
            return "[" + String.join(",", items) + "]";
        }
        if (value == null || value == JSONObject.NULL) return "null";
        if (value instanceof String) return JSONObject.quote((String) value);
        if (value instanceof Number || value instanceof Boolean) return value.toString();
        throw new IllegalArgumentException("unsupported calendar snapshot value");
    }

    public static CalendarSyncCheckpoint prepare(CalendarSyncCheckpoint existing, JSONObject snapshot)
            throws Exception {
        String fingerprint = fingerprint(snapshot);
        // An unfinished checkpoint is returned unchanged even if the snapshot now differs, so a
        // retry reuses its request id and stored snapshot.
        if (existing != null && !existing.completed()) return existing;
        if (existing == null || !existing.fingerprint().equals(fingerprint)) {
            // The snapshot is copied through its JSON text, so later edits to the caller's object
            // leave the stored copy as it was.
            return new CalendarSyncCheckpoint(fingerprint, UUID.randomUUID().toString(), false,
                    new JSONObject(snapshot.toString()));
        }
        // An unchanged snapshot that was already synced needs no new request.
        return existing.completed() ? null : existing;
    }
}
