/*
 * Converts a matter risk alert between a JSON object and an immutable value, and rejects any key
 * outside a fixed set of seven. decode checks the keys, then requires all seven fields: text is
 * trimmed and non-blank, status is an exact enum name, ignoreCount is an exact int, and lastSeenAt
 * is an instant. decodeList decodes each array row and wraps a failure with its index. encode
 * writes the same seven keys, and level stays free text rather than an enum.
 */
package com.cyrotor.secretary.network.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Closed wire representation of a matter risk alert. */
public final class MatterRiskDto {
    /**
     * Any key outside this set makes decode fail; missing keys are caught by the field readers
     * instead.
     */
    private static final Set<String> FIELDS = Set.of("id", "matterId", "reason", "level",
            "status", "ignoreCount", "lastSeenAt");

    private final String id;
    private final String matterId;
    private final String reason;
    private final String level;
    private final Status status;
    private final int ignoreCount;
    private final Instant lastSeenAt;

    private MatterRiskDto(String id, String matterId, String reason, String level,
                          Status status, int ignoreCount, Instant lastSeenAt) {
        this.id = id;
        this.matterId = matterId;
        this.reason = reason;
        this.level = level;
        this.status = status;
        this.ignoreCount = ignoreCount;
        this.lastSeenAt = lastSeenAt;
    }

    /**
     * Unlike the inbox item, no field here may be null: a JSON null matterId fails as "invalid
     * risk matterId".
     */
    public static MatterRiskDto decode(JSONObject value) {
        if (value == null) throw new IllegalStateException("risk response is missing");
        Iterator<String> keys = value.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!FIELDS.contains(key)) {
                throw new IllegalStateException("risk response contains an unknown field: " + key);
            }
        }
        // Arguments are evaluated left to right, so the first failing field in this order is the
        // one reported.
        return new MatterRiskDto(
                requiredText(value, "id"),
                requiredText(value, "matterId"),
                requiredText(value, "reason"),
                requiredText(value, "level"),
                requiredEnum(requiredText(value, "status")),
                requiredInteger(value, "ignoreCount"),
                requiredInstant(value, "lastSeenAt")
        );
    }

    /**
     * Returns an unmodifiable list; an empty array gives an empty list.
     */
    public static List<MatterRiskDto> decodeList(JSONArray values) {
        if (values == null) throw new IllegalStateException("risk list response is missing");
        var result = new ArrayList<MatterRiskDto>(values.length());
        for (int index = 0; index < values.length(); index++) {
            JSONObject row = values.optJSONObject(index);
            // A non-object element, including JSON null, has no object to decode and fails with
            // its index.
            if (row == null) throw new IllegalStateException("risk list contains an invalid row at " + index);
            try {
                result.add(decode(row));
            } catch (RuntimeException error) {
                // The index goes in the message and the field error stays as the cause, e.g. "risk
                // list row is invalid at 0" caused by "invalid risk level".
                throw new IllegalStateException("risk list row is invalid at " + index, error);
            }
        }
        return List.copyOf(result);
    }

    /**
     * After decode every field is non-null, so no JSON-null mapping is needed. The trimmed text
     * and the instant string are valid input to decode again.
     */
    public JSONObject encode() {
        try {
            return new JSONObject()
                    .put("id", id)
                    .put("matterId", matterId)
                    .put("reason", reason)
                    .put("level", level)
                    .put("status", status.name())
                    .put("ignoreCount", ignoreCount)
                    .put("lastSeenAt", lastSeenAt.toString());
        } catch (JSONException error) {
            // Rethrown unchecked so that callers deal with one exception type.
            throw new IllegalStateException("could not encode risk response", error);
        }
    }

    private static String requiredText(JSONObject value, String field) {
        // opt gives null for a missing key, so a missing, null, non-string or blank value all fail
        // the same check.
        Object raw = value.opt(field);
        if (!(raw instanceof String text) || text.trim().isEmpty()) {
            throw new IllegalStateException("invalid risk " + field);
        }
        return text.trim();
    }

    /**
     * raw has already passed requiredText, so it is trimmed and non-blank; only an exact,
     * case-sensitive name matches.
     */
    private static Status requiredEnum(String raw) {
        try {
            return Status.valueOf(raw);
        } catch (RuntimeException error) {
            throw new IllegalStateException("unknown risk status", error);
        }
    }

    private static int requiredInteger(JSONObject value, String field) {
        Object raw = value.opt(field);
        if (!(raw instanceof Number number)) throw new IllegalStateException("invalid risk " + field);
        try {
            // Converted exactly through BigDecimal: 3 and 3.0 pass, while 3.5 and 2147483648 fail.
            // A negative count is accepted.
            return new BigDecimal(number.toString()).intValueExact();
        } catch (RuntimeException error) {
            throw new IllegalStateException("invalid risk " + field, error);
        }
    }

    private static Instant requiredInstant(JSONObject value, String field) {
        try {
            // Fails as "invalid risk lastSeenAt" both when the text is missing or blank and when
            // Instant.parse rejects it.
            return Instant.parse(requiredText(value, field));
        } catch (RuntimeException error) {
            throw new IllegalStateException("invalid risk " + field, error);
        }
    }

    public String id() { return id; }
    public String matterId() { return matterId; }
    public String reason() { return reason; }
    public String level() { return level; }
    public Status status() { return status; }
    public int ignoreCount() { return ignoreCount; }
    public Instant lastSeenAt() { return lastSeenAt; }

    /**
     * Decoding accepts only these three exact names.
     */
    public enum Status { OPEN, CLOSED, SNOOZED }
}
