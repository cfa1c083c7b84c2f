/*
 * Turns one JSON memory-fact object into an immutable value and turns it back into JSON, rejecting
 * anything outside a fixed schema. decode first checks each key against FIELDS, then checks that
 * confidence lies in range, then reads every field through typed helpers that throw
 * IllegalStateException naming the bad field. decodeList runs decode on each array element and
 * reports the failing index. encode writes the same keys that decode accepts, with nulls as JSON
 * null and dates as ISO text.
 */
package com.cyrotor.secretary.network.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MemoryFactDto {
    /**
     * The complete set of accepted keys. Any other key fails decode even when its value is null.
     * Missing keys are judged by each field's helper, so only sourceRef and validUntil may be left
     * out.
     */
    private static final Set<String> FIELDS = Set.of(
            "id",
            "personId",
            "content",
            "sourceType",
            "sourceRef",
            "confidence",
            "confirmed",
            "statusLabel",
            "validUntil",
            "createdAt");
    private final String id;
    private final String personId;
    private final String content;
    private final String sourceType;
    private final String sourceRef;
    private final BigDecimal confidence;
    private final boolean confirmed;
    private final String statusLabel;
    private final LocalDate validUntil;
    private final Instant createdAt;

    private MemoryFactDto(
            String id,
            String personId,
            String content,
            String sourceType,
            String sourceRef,
            BigDecimal confidence,
            boolean confirmed,
            String statusLabel,
            LocalDate validUntil,
            Instant createdAt) {
        this.id = id;
        this.personId = personId;
        this.content = content;
        this.sourceType = sourceType;
        this.sourceRef = sourceRef;
        this.confidence = confidence;
        this.confirmed = confirmed;
        this.statusLabel = statusLabel;
        this.validUntil = validUntil;
        this.createdAt = createdAt;
    }

    public static MemoryFactDto decode(JSONObject value) {
        if (value == null) throw new IllegalStateException("memory response is missing");
        // Unknown keys are checked before any value is parsed, so the error names the extra key
        // rather than a later field that happens to be malformed.
        for (Iterator<String> keys = value.keys(); keys.hasNext();) {
            String key = keys.next();
            if (!FIELDS.contains(key)) throw new IllegalStateException("memory response contains an unknown field: " + key);
        }
        // The range is inclusive and compareTo ignores scale. So 0, 0.75 and 1.00 pass, while -0.1
        // and 1.01 fail.
        BigDecimal confidence = decimal(value, "confidence");
        if (confidence.signum() < 0 || confidence.compareTo(BigDecimal.ONE) > 0) {
            throw new IllegalStateException("memory confidence is outside its supported range");
        }
        // Arguments are evaluated left to right, so when several fields are bad, the error names
        // the first one in this order.
        return new MemoryFactDto(
                requiredText(value, "id"),
                requiredText(value, "personId"),
                requiredText(value, "content"),
                requiredText(value, "sourceType"),
                nullableText(value, "sourceRef"),
                confidence,
                requiredBoolean(value, "confirmed"),
                requiredText(value, "statusLabel"),
                optionalDate(value, "validUntil"),
                requiredInstant(value, "createdAt"));
    }

    public static List<MemoryFactDto> decodeList(JSONArray values) {
        if (values == null) throw new IllegalStateException("memory list response is missing");
        List<MemoryFactDto> result = new ArrayList<>(values.length());
        for (int index = 0; index < values.length(); index++) {
            // optJSONObject yields null for any element that is not an object, such as a string or
            // JSON null, which is reported with its index.
            JSONObject row = values.optJSONObject(index);
            if (row == null) throw new IllegalStateException("memory list contains an invalid row at " + index);
            try {
                result.add(decode(row));
            } catch (RuntimeException error) {
                throw new IllegalStateException("memory list row is invalid at " + index, error);
            }
        }
        // Returns an unmodifiable list. An empty array gives an empty list.
        return List.copyOf(result);
    }

    public JSONObject encode() {
        try {
            return new JSONObject()
                    .put("id", id)
                    .put("personId", personId)
                    .put("content", content)
                    .put("sourceType", sourceType)
                    .put("sourceRef", nullable(sourceRef))
                    .put("confidence", confidence)
                    .put("confirmed", confirmed)
                    .put("statusLabel", statusLabel)
                    .put("validUntil", validUntil == null ? JSONObject.NULL : validUntil.toString())
                    .put("createdAt", createdAt.toString());
        } catch (JSONException error) {
            // Turns the checked JSONException into an unchecked one, so callers of encode need no
            // throws clause.
            throw new IllegalStateException("could not encode memory snapshot", error);
        }
    }

    /**
     * Accepts only a JSON string, so numbers are not turned into text. The result is the trimmed
     * value: "  abc " becomes "abc", while "   " or an absent key fails.
     */
    private static String requiredText(JSONObject value, String field) {
        Object raw = value.opt(field);
        if (raw instanceof String text && !text.trim().isEmpty()) return text.trim();
        throw new IllegalStateException("invalid memory " + field);
    }

    /**
     * An absent key or JSON null gives null. A string is returned untrimmed and may be empty. Any
     * other type fails.
     */
    private static String nullableText(JSONObject value, String field) {
        if (!value.has(field) || value.isNull(field)) return null;
        Object raw = value.opt(field);
        if (raw instanceof String text) return text;
        throw new IllegalStateException("invalid memory " + field);
    }

    /**
     * Accepts only a JSON boolean; the string "true" or the number 1 is rejected.
     */
    private static boolean requiredBoolean(JSONObject value, String field) {
        Object raw = value.opt(field);
        if (raw instanceof Boolean parsed) return parsed;
        throw new IllegalStateException("invalid memory " + field);
    }

    /**
     * Builds the BigDecimal from the number's text, so an Integer 1 becomes 1 and a Double 0.5
     * becomes 0.5. Text such as NaN or Infinity makes the BigDecimal constructor throw, and that
     * is rewrapped here.
     */
    private static BigDecimal decimal(JSONObject value, String field) {
        Object raw = value.opt(field);
        if (!(raw instanceof Number number)) throw new IllegalStateException("invalid memory " + field);
        try {
            return new BigDecimal(number.toString());
        } catch (NumberFormatException error) {
            throw new IllegalStateException("invalid memory " + field, error);
        }
    }

    /**
     * Because it goes through nullableText, an empty string is not treated as null; it reaches
     * LocalDate.parse and fails.
     */
    private static LocalDate optionalDate(JSONObject value, String field) {
        String raw = nullableText(value, field);
        if (raw == null) return null;
        try {
            return LocalDate.parse(raw);
        } catch (RuntimeException error) {
            throw new IllegalStateException("invalid memory " + field, error);
        }
    }

    /**
     * The text is trimmed first. Instant.parse then needs ISO-8601 UTC form ending in Z, so a bare
     * date or local time fails.
     */
    private static Instant requiredInstant(JSONObject value, String field) {
        String raw = requiredText(value, field);
        try {
            return Instant.parse(raw);
        } catch (RuntimeException error) {
            throw new IllegalStateException("invalid memory " + field, error);
        }
    }

    private static Object nullable(String value) {
        return value == null ? JSONObject.NULL : value;
    }

    /**
     * Plain getters. sourceRef and validUntil may be null; every other reference is non-null after
     * decode.
     */
    public String id() { return id; }
    public String personId() { return personId; }
    public String content() { return content; }
    public String sourceType() { return sourceType; }
    public String sourceRef() { return sourceRef; }
    public BigDecimal confidence() { return confidence; }
    public boolean confirmed() { return confirmed; }
    public String statusLabel() { return statusLabel; }
    public LocalDate validUntil() { return validUntil; }
    public Instant createdAt() { return createdAt; }
}
