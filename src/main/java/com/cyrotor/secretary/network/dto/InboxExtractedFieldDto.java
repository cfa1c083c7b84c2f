/*
 * Validates and decodes a JSON extraction payload into an unmodifiable list of fields.
 * decodePayload parses the text and requires an object holding only a "fields" array. It then
 * checks each element against fixed allowed keys, and per-field helpers check types and ranges.
 * Every failure, including parse errors from org.json, surfaces as IllegalStateException, so
 * callers handle one exception type. The start and confidence entries are validated but not kept
 * in the record.
 */
package com.cyrotor.secretary.network.dto;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One field decoded from an inbox extraction payload.
 */
public record InboxExtractedFieldDto(
        String key,
        String value,
        String quote,
        boolean needsConfirm
) {
    /**
     * Allowed top-level keys; any other key in the root object fails decoding.
     */
    private static final Set<String> ROOT_FIELDS = Set.of("fields");
    private static final Set<String> FIELD_FIELDS =
            Set.of("key", "value", "quote", "start", "confidence",
                    "needsConfirm");
    /**
     * Accepted values of the key entry, matched case-insensitively by decodePayload.
     */
    private static final Set<String> KEYS =
            Set.of("date", "time", "amount", "order", "raw");

    public static List<InboxExtractedFieldDto> decodePayload(String raw) {
        // Blank text fails here instead of reaching the JSON parser.
        if (raw == null || raw.isBlank()) {
            throw new IllegalStateException(
                    "inbox extraction payload is missing");
        }
        try {
            JSONObject root = new JSONObject(raw);
            rejectUnknown(root, ROOT_FIELDS, "inbox extraction");
            // optJSONArray gives null both when fields is absent and when it holds a non-array, so
            // both cases hit the missing check.
            JSONArray values = root.optJSONArray("fields");
            if (values == null) {
                throw new IllegalStateException(
                        "inbox extraction fields are missing");
            }
            ArrayList<InboxExtractedFieldDto> result =
                    new ArrayList<>(values.length());
            for (int index = 0; index < values.length(); index++) {
                // Elements that are not objects, such as a string or JSON null, come back as null
                // and are rejected with their index.
                JSONObject field = values.optJSONObject(index);
                if (field == null) {
                    throw new IllegalStateException(
                            "inbox extraction field is invalid at " + index);
                }
                rejectUnknown(
                        field, FIELD_FIELDS, "inbox extraction field");
                String key = requiredText(field, "key");
                // Only this check lowercases: a key of "Amount" passes and is stored as "Amount",
                // trimmed but with its case kept.
                if (!KEYS.contains(key.toLowerCase(Locale.ROOT))) {
                    throw new IllegalStateException(
                            "unknown inbox extraction field key");
                }
                String value = requiredText(field, "value");
                String quote = optionalText(field, "quote");
                // These two calls only validate and their values are dropped, yet a bad start or
                // confidence still fails the whole payload.
                optionalNonNegativeInteger(field, "start");
                optionalConfidence(field, "confidence");
                result.add(new InboxExtractedFieldDto(
                        key,
                        value,
                        quote,
                        optionalBoolean(field, "needsConfirm")));
            }
            // Returns an unmodifiable copy, so callers cannot alter the decoded list.
            return List.copyOf(result);
        } catch (JSONException error) {
            throw new IllegalStateException(
                    "inbox extraction payload is invalid", error);
        }
    }

    private static void rejectUnknown(
            JSONObject value,
            Set<String> allowed,
            String label) {
        Iterator<String> keys = value.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!allowed.contains(key)) {
                throw new IllegalStateException(
                        label + " contains unknown field: " + key);
            }
        }
    }

    private static String requiredText(JSONObject value, String key) {
        Object raw = value.opt(key);
        // A non-string such as 5, or a whitespace-only string, is rejected; valid text comes back
        // trimmed.
        if (raw instanceof String text && !text.trim().isEmpty()) {
            return text.trim();
        }
        throw new IllegalStateException(
                "inbox extraction has invalid " + key);
    }

    private static String optionalText(JSONObject value, String key) {
        // An absent key or JSON null yields an empty string rather than null.
        if (!value.has(key) || value.isNull(key)) {
            return "";
        }
        Object raw = value.opt(key);
        if (!(raw instanceof String text)) {
            throw new IllegalStateException(
                    "inbox extraction has invalid " + key);
        }
        return text.trim();
    }

    private static boolean optionalBoolean(JSONObject value, String key) {
        // Absent or JSON null means false; a string like "true" is rejected because only a real
        // Boolean passes.
        if (!value.has(key) || value.isNull(key)) {
            return false;
        }
        Object raw = value.opt(key);
        if (!(raw instanceof Boolean result)) {
            throw new IllegalStateException(
                    "inbox extraction has invalid " + key);
        }
        return result;
    }

    private static void optionalNonNegativeInteger(
            JSONObject value, String key) {
        if (!value.has(key) || value.isNull(key)) {
            return;
        }
        Object raw = value.opt(key);
        // Rejects non-numbers, negatives and fractions: 3 or 3.0 pass because rint leaves them
        // unchanged, while 2.5 and -1 fail.
        if (!(raw instanceof Number number)
                || number.doubleValue() < 0
                || number.doubleValue()
                != Math.rint(number.doubleValue())) {
            throw new IllegalStateException(
                    "inbox extraction has invalid " + key);
        }
    }

    private static void optionalConfidence(
            JSONObject value, String key) {
        if (!value.has(key) || value.isNull(key)) {
            return;
        }
        Object raw = value.opt(key);
        // Confidence must be a finite number in the closed range 0 to 1, so 0.85 and 1 pass while
        // 1.2 or NaN fail.
        if (!(raw instanceof Number number)
                || !Double.isFinite(number.doubleValue())
                || number.doubleValue() < 0
                || number.doubleValue() > 1) {
            throw new IllegalStateException(
                    "inbox extraction has invalid " + key);
        }
    }
}
