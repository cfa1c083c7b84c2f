/*
 * Converts a matter inbox item between a JSON object and an immutable value, and rejects any key
 * outside a fixed set of nine. decode checks every key first, then reads each field through the
 * requiredText, nullableText, requiredEnum and requiredInstant helpers, so every bad value
 * surfaces as an IllegalStateException. decodeList applies decode to each array row and wraps any
 * failure with the row index. encode writes the same nine keys, writing absent optional values as
 * JSON null; encodeList does this for each list element and rejects null elements.
 */
package com.cyrotor.secretary.network.dto;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Closed wire representation of a matter inbox item.
 */
public final class MatterInboxDto {
    /**
     * The closed key set. A payload with an extra key such as "priority" fails even when all nine
     * known fields are valid; missing keys are caught later by the field readers, not here.
     */
    private static final Set<String> FIELDS = Set.of("id", "matterId", "kind", "rawText",
            "extractJson", "status", "statusLabel", "duplicateOf", "createdAt");

    private final String id;
    private final String matterId;
    private final Kind kind;
    private final String rawText;
    private final String extractJson;
    private final Status status;
    private final String statusLabel;
    private final String duplicateOf;
    private final Instant createdAt;

    private MatterInboxDto(String id, String matterId, Kind kind, String rawText,
                           String extractJson, Status status, String statusLabel,
                           String duplicateOf, Instant createdAt) {
        this.id = id;
        this.matterId = matterId;
        this.kind = kind;
        this.rawText = rawText;
        this.extractJson = extractJson;
        this.status = status;
        this.statusLabel = statusLabel;
        this.duplicateOf = duplicateOf;
        this.createdAt = createdAt;
    }

    /**
     * Unknown keys are reported before any value is read. Required text fields come back trimmed,
     * while nullable text fields are kept exactly as sent.
     */
    public static MatterInboxDto decode(JSONObject value) {
        if (value == null) throw new IllegalStateException("inbox response is missing");
        Iterator<String> keys = value.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!FIELDS.contains(key)) {
                throw new IllegalStateException("inbox response contains an unknown field: " + key);
            }
        }
        // Arguments are evaluated left to right, so the first invalid field in this order is the
        // one reported. kind and status are trimmed and then matched against exact, case-sensitive
        // constant names, so " TEXT " passes and "text" fails.
        return new MatterInboxDto(
                requiredText(value, "id"),
                nullableText(value, "matterId"),
                requiredEnum(Kind.class, requiredText(value, "kind"), "kind"),
                requiredText(value, "rawText"),
                nullableText(value, "extractJson"),
                requiredEnum(Status.class, requiredText(value, "status"), "status"),
                requiredText(value, "statusLabel"),
                nullableText(value, "duplicateOf"),
                requiredInstant(value, "createdAt")
        );
    }

    /**
     * Returns an unmodifiable list; an empty array yields an empty list.
     */
    public static List<MatterInboxDto> decodeList(JSONArray values) {
        if (values == null) throw new IllegalStateException("inbox list response is missing");
        var result = new ArrayList<MatterInboxDto>(values.length());
        for (int index = 0; index < values.length(); index++) {
            JSONObject row = values.optJSONObject(index);
            // optJSONObject gives null for a non-object element, such as a string or JSON null, so
            // such a row is rejected with its index.
            if (row == null) throw new IllegalStateException("inbox list contains an invalid row at " + index);
            try {
                result.add(decode(row));
            } catch (RuntimeException error) {
                // The message carries the index and the cause keeps the field, e.g. "inbox list
                // row is invalid at 2" caused by "invalid inbox kind".
                throw new IllegalStateException("inbox list row is invalid at " + index, error);
            }
        }
        return List.copyOf(result);
    }

    public static JSONArray encodeList(List<MatterInboxDto> values) {
        // Bad caller input raises IllegalArgumentException, unlike decoding, which raises
        // IllegalStateException for a bad response.
        if (values == null) throw new IllegalArgumentException("inbox items are required");
        JSONArray result = new JSONArray();
        for (MatterInboxDto item : values) {
            if (item == null) throw new IllegalArgumentException("inbox items cannot contain null");
            result.put(item.encode());
        }
        return result;
    }

    /**
     * nullable() turns a Java null into JSONObject.NULL, so the optional keys stay present;
     * putting a plain null would leave the key out.
     */
    public JSONObject encode() {
        try {
            return new JSONObject()
                    .put("id", id)
                    .put("matterId", nullable(matterId))
                    .put("kind", kind.name())
                    .put("rawText", rawText)
                    .put("extractJson", nullable(extractJson))
                    .put("status", status.name())
                    .put("statusLabel", statusLabel)
                    .put("duplicateOf", nullable(duplicateOf))
                    .put("createdAt", createdAt.toString());
        } catch (JSONException error) {
            // Rethrown unchecked so that callers only ever see IllegalStateException from this
            // class.
            throw new IllegalStateException("could not encode inbox response", error);
        }
    }

    /**
     * Any valueOf failure, including a name with no matching constant, is reported as "unknown
     * inbox <field>".
     */
    private static <E extends Enum<E>> E requiredEnum(Class<E> type, String raw, String field) {
        try {
            return Enum.valueOf(type, raw);
        } catch (RuntimeException error) {
            throw new IllegalStateException("unknown inbox " + field, error);
        }
    }

    /**
     * opt gives null for a missing key, which fails the instanceof test. A missing, null,
     * non-string or blank value is therefore rejected the same way, and numbers are not coerced:
     * 42 fails.
     */
    private static String requiredText(JSONObject value, String field) {
        Object raw = value.opt(field);
        if (!(raw instanceof String text) || text.trim().isEmpty()) {
            throw new IllegalStateException("invalid inbox " + field);
        }
        return text.trim();
    }

    private static String nullableText(JSONObject value, String field) {
        // A missing key and an explicit JSON null both give null. An empty string passes through
        // as "" and is not trimmed.
        if (!value.has(field) || value.isNull(field)) return null;
        Object raw = value.opt(field);
        if (!(raw instanceof String text)) throw new IllegalStateException("invalid inbox " + field);
        return text;
    }

    /**
     * The text is trimmed first. Text without a time-zone designator, such as a plain local
     * date-time, fails Instant.parse.
     */
    private static Instant requiredInstant(JSONObject value, String field) {
        String raw = requiredText(value, field);
        try {
            return Instant.parse(raw);
        } catch (RuntimeException error) {
            throw new IllegalStateException("invalid inbox " + field, error);
        }
    }

    private static Object nullable(String value) {
        return value == null ? JSONObject.NULL : value;
    }

    public String id() { return id; }
    public String matterId() { return matterId; }
    public Kind kind() { return kind; }
    public String rawText() { return rawText; }
    public String extractJson() { return extractJson; }
    public Status status() { return status; }
    public String statusLabel() { return statusLabel; }
    public String duplicateOf() { return duplicateOf; }
    public Instant createdAt() { return createdAt; }

    /**
     * Decoding accepts only these exact names.
     */
    public enum Kind { TEXT, LINK }

    /**
     * Decoding accepts only these exact constant names; statusLabel is read separately as free
     * text.
     */
    public enum Status { NEW, DUPLICATE, EXTRACTED, EXTRACT_FAILED, ACCEPTED, DELETED }
}
