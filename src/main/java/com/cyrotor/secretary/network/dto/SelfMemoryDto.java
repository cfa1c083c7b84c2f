/*
 * Parses and serializes one stored memory entry as JSON, singly or as a list. decode first rejects
 * a null object or any key outside FIELDS, then reads each component through a strict helper that
 * throws IllegalStateException on a wrong type or blank text. decodeList wraps those failures with
 * the row index. encode writes every key back, using JSONObject.NULL for the three optional
 * fields, so its output passes decode's key check and nullable readers.
 */
package com.cyrotor.secretary.network.dto;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public record SelfMemoryDto(
        String id, Kind kind, String title, String content, String scope, boolean confirmed,
        boolean enabled, String statusLabel, boolean temporary, Instant validTo,
        String sourceText, Instant lastUsedAt, Instant createdAt, Instant updatedAt) {
    /**
     * Must list exactly the keys encode writes; a key added to the record but not here makes
     * decode reject every object carrying it.
     */
    private static final Set<String> FIELDS = Set.of("id", "kind", "title", "content", "scope",
            "confirmed", "enabled", "statusLabel", "temporary", "validTo", "sourceText",
            "lastUsedAt", "createdAt", "updatedAt");

    /**
     * Matched by exact constant name, so the JSON text must be upper case, e.g. "FACT"; "fact"
     * fails.
     */
    public enum Kind { FACT, PREFERENCE, CONSTRAINT, HABIT, RULE, DELETED }

    public static SelfMemoryDto decode(JSONObject value) {
        requireKnownFields(value, FIELDS, "self memory");
        // Fields are read in argument order, so when several are bad the first one listed here
        // names the error. Required text comes back trimmed, so a title sent as "  Tea " decodes
        // as "Tea".
        return new SelfMemoryDto(
                requiredText(value, "id"),
                enumValue(Kind.class, requiredText(value, "kind")),
                requiredText(value, "title"),
                requiredText(value, "content"),
                requiredText(value, "scope"),
                requiredBoolean(value, "confirmed"),
                requiredBoolean(value, "enabled"),
                requiredText(value, "statusLabel"),
                requiredBoolean(value, "temporary"),
                nullableInstant(value, "validTo"),
                nullableText(value, "sourceText"),
                nullableInstant(value, "lastUsedAt"),
                requiredInstant(value, "createdAt"),
                requiredInstant(value, "updatedAt"));
    }

    public static List<SelfMemoryDto> decodeList(JSONArray values) {
        if (values == null) throw new IllegalStateException("self memory list is missing");
        List<SelfMemoryDto> result = new ArrayList<>(values.length());
        for (int index = 0; index < values.length(); index++) {
            // optJSONObject yields null for any entry that is not an object, such as JSON null or
            // a string, and that entry is reported with its index.
            JSONObject row = values.optJSONObject(index);
            if (row == null) {
                throw new IllegalStateException("self memory list contains an invalid row at " + index);
            }
            try {
                result.add(decode(row));
            } catch (RuntimeException error) {
                throw new IllegalStateException(
                        "self memory list contains an invalid row at " + index, error);
            }
        }
        return List.copyOf(result);
    }

    public JSONObject encode() throws Exception {
        return new JSONObject()
                .put("id", id)
                .put("kind", kind.name())
                .put("title", title)
                .put("content", content)
                .put("scope", scope)
                .put("confirmed", confirmed)
                .put("enabled", enabled)
                .put("statusLabel", statusLabel)
                .put("temporary", temporary)
                .put("validTo", validTo == null ? JSONObject.NULL : validTo.toString())
                .put("sourceText", sourceText == null ? JSONObject.NULL : sourceText)
                .put("lastUsedAt", lastUsedAt == null ? JSONObject.NULL : lastUsedAt.toString())
                .put("createdAt", createdAt.toString())
                .put("updatedAt", updatedAt.toString());
    }

    // Rejects any key outside the expected schema.
    private static void requireKnownFields(JSONObject value, Set<String> allowed, String label) {
        // Runs before any field is read, so an unknown key is reported even if required fields are
        // also missing.
        if (value == null) throw new IllegalStateException(label + " response is missing");
        for (Iterator<String> keys = value.keys(); keys.hasNext();) {
            String key = keys.next();
            if (!allowed.contains(key)) {
                throw new IllegalStateException(label + " contains an unknown field: " + key);
            }
        }
    }

    private static String requiredText(JSONObject value, String field) {
        Object raw = value.opt(field);
        // Rejects a missing key, a non-string such as a number, and whitespace-only text.
        if (!(raw instanceof String text) || text.trim().isEmpty()) {
            throw new IllegalStateException("self memory " + field + " is invalid");
        }
        return text.trim();
    }

    private static String nullableText(JSONObject value, String field) {
        // Missing and explicit null both map to null; unlike requiredText, the text is neither
        // trimmed nor required to be non-empty.
        if (!value.has(field) || value.isNull(field)) return null;
        Object raw = value.opt(field);
        if (!(raw instanceof String text)) {
            throw new IllegalStateException("self memory " + field + " is invalid");
        }
        return text;
    }

    private static boolean requiredBoolean(JSONObject value, String field) {
        Object raw = value.opt(field);
        // Only a JSON boolean passes; the string "true" or the number 1 is rejected.
        if (!(raw instanceof Boolean result)) {
            throw new IllegalStateException("self memory " + field + " is invalid");
        }
        return result;
    }

    private static Instant requiredInstant(JSONObject value, String field) {
        // Reuses requiredText's blank check and trimming, so surrounding spaces are tolerated.
        // Unparseable text becomes IllegalStateException with the parse error as cause.
        String raw = requiredText(value, field);
        try {
            return Instant.parse(raw);
        } catch (RuntimeException error) {
            throw new IllegalStateException("self memory " + field + " is invalid", error);
        }
    }

    private static Instant nullableInstant(JSONObject value, String field) {
        // A present non-null value must be a valid instant, so an empty string is an error rather
        // than null.
        if (!value.has(field) || value.isNull(field)) return null;
        return requiredInstant(value, field);
    }

    private static <T extends Enum<T>> T enumValue(Class<T> type, String text) {
        try { return Enum.valueOf(type, text); }
        catch (RuntimeException error) {
            throw new IllegalStateException("self memory kind is invalid", error);
        }
    }
}
