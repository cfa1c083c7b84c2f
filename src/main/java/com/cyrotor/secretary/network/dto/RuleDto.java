/*
 * Turns a rule JSON object into an immutable value and writes rules back as JSON objects or an
 * array. decode rejects unknown keys inline rather than through ResponseFields and does no
 * separate presence check. A missing required key is caught only because its reader finds no valid
 * value, while enforcement and constraintSummary may be absent or null. decodeList and encodeList
 * apply decode and encode element by element; decodeList adds the row index to any decode failure.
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

public final class RuleDto {
    /**
     * Keys accepted in a rule object; only enforcement and constraintSummary are optional.
     */
    private static final Set<String> FIELDS = Set.of(
            "id", "title", "scope", "actionText", "priority", "enabled", "source",
            "updatedAt", "enforcement", "constraintSummary");

    private final String id;
    private final String title;
    private final String scope;
    private final String actionText;
    private final int priority;
    private final boolean enabled;
    private final String source;
    private final Instant updatedAt;
    private final String enforcement;
    private final String constraintSummary;

    private RuleDto(
            String id,
            String title,
            String scope,
            String actionText,
            int priority,
            boolean enabled,
            String source,
            Instant updatedAt,
            String enforcement,
            String constraintSummary) {
        this.id = id;
        this.title = title;
        this.scope = scope;
        this.actionText = actionText;
        this.priority = priority;
        this.enabled = enabled;
        this.source = source;
        this.updatedAt = updatedAt;
        this.enforcement = enforcement;
        this.constraintSummary = constraintSummary;
    }

    public static RuleDto decode(JSONObject value) {
        if (value == null) {
            throw new IllegalStateException("rule response is missing");
        }
        // Any key outside FIELDS fails the whole rule, so a response with an added field is
        // refused.
        Iterator<String> keys = value.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!FIELDS.contains(key)) {
                throw new IllegalStateException(
                        "rule response contains an unknown field: " + key);
            }
        }
        // Each required reader throws "invalid rule <field>" whether the key is missing, null, of
        // the wrong type or unparsable.
        return new RuleDto(
                requiredText(value, "id"),
                requiredText(value, "title"),
                requiredText(value, "scope"),
                requiredText(value, "actionText"),
                requiredInteger(value, "priority"),
                requiredBoolean(value, "enabled"),
                requiredText(value, "source"),
                requiredInstant(value, "updatedAt"),
                nullableText(value, "enforcement"),
                nullableText(value, "constraintSummary"));
    }

    public static List<RuleDto> decodeList(JSONArray values) {
        if (values == null) {
            throw new IllegalStateException("rule list response is missing");
        }
        List<RuleDto> result = new ArrayList<>(values.length());
        for (int index = 0; index < values.length(); index++) {
            // Non-object elements, including JSON null, come back as null from optJSONObject and
            // are rejected with their index.
            JSONObject row = values.optJSONObject(index);
            if (row == null) {
                throw new IllegalStateException(
                        "rule list contains an invalid row at " + index);
            }
            // The row error is wrapped with its zero-based index and kept as the cause.
            try {
                result.add(decode(row));
            } catch (RuntimeException error) {
                throw new IllegalStateException(
                        "rule list row is invalid at " + index, error);
            }
        }
        // The result is an unmodifiable copy; an empty array yields an empty list.
        return List.copyOf(result);
    }

    public static JSONArray encodeList(List<RuleDto> values) {
        // Bad caller input raises IllegalArgumentException here, while the decode paths use
        // IllegalStateException for bad response data.
        if (values == null) {
            throw new IllegalArgumentException("rules are required");
        }
        JSONArray result = new JSONArray();
        for (RuleDto item : values) {
            if (item == null) {
                throw new IllegalArgumentException("rules cannot contain null");
            }
            // An empty list gives an empty JSON array.
            result.put(item.encode());
        }
        return result;
    }

    public JSONObject encode() {
        try {
            return new JSONObject()
                    .put("id", id)
                    .put("title", title)
                    .put("scope", scope)
                    .put("actionText", actionText)
                    .put("priority", priority)
                    .put("enabled", enabled)
                    .put("source", source)
                    .put("updatedAt", updatedAt.toString())
                    .put("enforcement", nullable(enforcement))
                    .put("constraintSummary", nullable(constraintSummary));
        } catch (JSONException error) {
            throw new IllegalStateException("could not encode rule response", error);
        }
    }

    private static String requiredText(JSONObject value, String field) {
        Object raw = value.opt(field);
        if (!(raw instanceof String) || ((String) raw).trim().isEmpty()) {
            throw new IllegalStateException("invalid rule " + field);
        }
        // Required text is trimmed, but nullableText values are stored exactly as received.
        return ((String) raw).trim();
    }

    private static String nullableText(JSONObject value, String field) {
        if (!value.has(field) || value.isNull(field)) {
            return null;
        }
        Object raw = value.opt(field);
        if (!(raw instanceof String)) {
            throw new IllegalStateException("invalid rule " + field);
        }
        return (String) raw;
    }

    private static boolean requiredBoolean(JSONObject value, String field) {
        Object raw = value.opt(field);
        // Only JSON booleans pass; the string "true" or the number 1 is rejected.
        if (!(raw instanceof Boolean)) {
            throw new IllegalStateException("invalid rule " + field);
        }
        return (Boolean) raw;
    }

    private static int requiredInteger(JSONObject value, String field) {
        Object raw = value.opt(field);
        if (!(raw instanceof Number)) {
            throw new IllegalStateException("invalid rule " + field);
        }
        try {
            // Going through the number's text, intValueExact accepts 5 and 5.0 but rejects 5.5 and
            // 3000000000. No range limit applies, so negative priorities pass.
            return new BigDecimal(((Number) raw).toString()).intValueExact();
        } catch (RuntimeException error) {
            throw new IllegalStateException("invalid rule " + field, error);
        }
    }

    private static Instant requiredInstant(JSONObject value, String field) {
        try {
            // requiredText's failure is caught here too, so a missing value and an unparsable one
            // both become "invalid rule updatedAt".
            return Instant.parse(requiredText(value, field));
        } catch (RuntimeException error) {
            throw new IllegalStateException("invalid rule " + field, error);
        }
    }

    private static Object nullable(String value) {
        return value == null ? JSONObject.NULL : value;
    }

    public String id() { return id; }
    public String title() { return title; }
    public String scope() { return scope; }
    public String actionText() { return actionText; }
    public int priority() { return priority; }
    public boolean enabled() { return enabled; }
    public String source() { return source; }
    public Instant updatedAt() { return updatedAt; }
    public String enforcement() { return enforcement; }
    public String constraintSummary() { return constraintSummary; }
}
