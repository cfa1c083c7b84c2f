/*
 * Decodes a message-draft JSON object into an immutable value and encodes it back, using the same
 * strict-key pattern as the other DTOs. decode rejects unknown keys, then reads required trimmed
 * ids, an optional purpose, a non-blank body and two ISO instants, throwing IllegalStateException
 * that names the field. encode writes the same six keys, with a null purpose written as JSON null.
 */
package com.cyrotor.secretary.network.dto;

import java.time.Instant;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class MessageDraftDto {
    /**
     * The only keys decode accepts; a missing purpose is allowed, while every other key must be
     * present.
     */
    private static final Set<String> FIELDS = Set.of("id", "party", "purpose", "body", "createdAt", "updatedAt");
    private final String id;
    private final String party;
    private final String purpose;
    private final String body;
    private final Instant createdAt;
    private final Instant updatedAt;

    private MessageDraftDto(
            String id,
            String party,
            String purpose,
            String body,
            Instant createdAt,
            Instant updatedAt) {
        this.id = id;
        this.party = party;
        this.purpose = purpose;
        this.body = body;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    public static MessageDraftDto decode(JSONObject value) {
        if (value == null) throw new IllegalStateException("message draft response is missing");
        for (Iterator<String> keys = value.keys(); keys.hasNext();) {
            String key = keys.next();
            // Any key outside FIELDS fails before the values are read.
            if (!FIELDS.contains(key)) throw new IllegalStateException("message draft contains an unknown field: " + key);
        }
        // The first invalid field in argument order is the one reported.
        return new MessageDraftDto(
                requiredText(value, "id"),
                requiredText(value, "party"),
                nullableText(value, "purpose"),
                bodyText(value),
                requiredInstant(value, "createdAt"),
                requiredInstant(value, "updatedAt"));
    }

    public JSONObject encode() {
        try {
            return new JSONObject()
                    .put("id", id)
                    .put("party", party)
                    .put("purpose", purpose == null ? JSONObject.NULL : purpose)
                    .put("body", body)
                    .put("createdAt", createdAt.toString())
                    .put("updatedAt", updatedAt.toString());
        } catch (JSONException error) {
            throw new IllegalStateException("could not encode message draft", error);
        }
    }

    /**
     * Returns trimmed text; blank, absent or non-string values fail.
     */
    private static String requiredText(JSONObject value, String field) {
        Object raw = value.opt(field);
        if (raw instanceof String text && !text.trim().isEmpty()) return text.trim();
        throw new IllegalStateException("invalid message draft " + field);
    }

    /**
     * Unlike requiredText, the body keeps its leading and trailing whitespace. isBlank also treats
     * Unicode spaces as blank, so a body of only such characters fails.
     */
    private static String bodyText(JSONObject value) {
        Object raw = value.opt("body");
        if (raw instanceof String text && !text.isBlank()) return text;
        throw new IllegalStateException("invalid message draft body");
    }

    /**
     * Absent or JSON null gives null. A string, even an empty one, is kept as is.
     */
    private static String nullableText(JSONObject value, String field) {
        if (!value.has(field) || value.isNull(field)) return null;
        Object raw = value.opt(field);
        if (raw instanceof String text) return text;
        throw new IllegalStateException("invalid message draft " + field);
    }

    /**
     * Wraps both the requiredText failure and a parse failure. Text must be an ISO-8601 UTC
     * instant ending in Z.
     */
    private static Instant requiredInstant(JSONObject value, String field) {
        try {
            return Instant.parse(requiredText(value, field));
        } catch (RuntimeException error) {
            throw new IllegalStateException("invalid message draft " + field, error);
        }
    }

    public String id() { return id; }
    public String party() { return party; }
    public String purpose() { return purpose; }
    public String body() { return body; }
    public Instant createdAt() { return createdAt; }
    public Instant updatedAt() { return updatedAt; }
}
