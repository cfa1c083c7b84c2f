/*
 * Encodes schedule ownership in a device event's custom app URI (scheme allsec, host calendar,
 * path /accountId/scheduleId, both ids UUIDs). From that URI it decides whether an event is pulled
 * back and which schedule owns it. sameValues() compares the synced fields of a local and a remote
 * version.
 */
package com.cyrotor.secretary.calendar;

import java.net.URI;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONObject;

/** Rules for two-way sync between schedules and device calendar events. */
public final class CalendarSyncPolicy {
    public static final List<String> MUTABLE_FIELDS =
            List.of("title", "detail", "location", "startAt", "dueAt");

    private CalendarSyncPolicy() {
    }

    public static String eventOrigin(String accountId, String scheduleId) {
        // Throws IllegalArgumentException for a non-UUID schedule id, just as accountOriginPrefix
        // does for the account id.
        UUID.fromString(scheduleId);
        return accountOriginPrefix(accountId) + scheduleId;
    }

    public static String accountOriginPrefix(String accountId) {
        UUID.fromString(accountId);
        return "allsec://calendar/" + accountId + "/";
    }

    public static boolean sameValues(JSONObject local, JSONObject remote) throws Exception {
        // Deletion overrides field checks: two deleted records match, and a deleted record never
        // matches a live one.
        if (local.optBoolean("deleted") || remote.optBoolean("deleted"))
            return local.optBoolean("deleted") == remote.optBoolean("deleted");
        for (String field : MUTABLE_FIELDS) {
            // Compare raw values, not optString(): a JSON null and the text
            // "null" would otherwise look the same.
            if (!Objects.equals(local.get(field), remote.get(field))) return false;
        }
        return true;
    }

    public static boolean shouldPullEvent(String customAppUri) {
        // Events carrying this app's origin are not pulled back.
        return origin(customAppUri) == null;
    }

    /**
     * Returns "" for an invalid origin or one that belongs to another account.
     */
    public static String ownedSchedule(String customAppUri, String accountId) {
        String[] origin = origin(customAppUri);
        return origin != null && origin[0].equals(accountId) ? origin[1] : "";
    }

    private static String[] origin(String customAppUri) {
        if (customAppUri == null || customAppUri.isBlank()) return null;
        try {
            URI uri = URI.create(customAppUri);
            // A valid path such as "/a/s" splits into "", a and s, hence the length check of 3.
            String[] segments = uri.getPath().split("/");
            if (!"allsec".equals(uri.getScheme()) || !"calendar".equals(uri.getHost()) || segments.length != 3
                    || uri.getQuery() != null || uri.getFragment() != null) return null;
            // Rebuilding the URI and requiring an exact match rejects non-UUID ids, which throw
            // into the catch, and extra forms such as a trailing slash, which split() lets
            // through.
            return eventOrigin(segments[1], segments[2]).equals(customAppUri)
                    ? new String[]{segments[1], segments[2]} : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
