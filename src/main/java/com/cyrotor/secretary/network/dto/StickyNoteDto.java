/*
 * Turns sticky-note JSON objects into immutable StickyNoteDto values and back. decode rejects any
 * key outside FIELDS, then reads each field through requiredText, nullableText or requiredInstant,
 * each of which throws IllegalStateException on bad input. decodeList runs decode on each array
 * element and names the index of a failing one. encode writes the same keys, so its output decodes
 * again to the same values.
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

public final class StickyNoteDto {
    /**
     * Closed key set: any other key makes decode fail even if its value is fine. Missing keys are
     * caught by the per-field readers instead.
     */
    private static final Set<String> FIELDS = Set.of(
            "id", "content", "title", "matterId", "folderId", "sourceText", "status", "statusLabel", "createdAt",
            "updatedAt"
    );

    private final String id;
    private final String content;
    private final String title;
    private final String matterId;
    private final String folderId;
    private final String sourceText;
    private final StickyNoteStatusDto status;
    private final String statusLabel;
    private final Instant createdAt;
    private final Instant updatedAt;

    /**
     * Reached only from decode. So id, content and statusLabel are trimmed non-empty text, status
     * and both timestamps are non-null, and title, matterId, folderId and sourceText may be null.
     */
    private StickyNoteDto(
            String id,
            String content,
            String title,
            String matterId,
            String folderId,
            String sourceText,
            StickyNoteStatusDto status,
            String statusLabel,
            Instant createdAt,
            Instant updatedAt
    ) {
        this.id = id;
        this.content = content;
        this.title = title;
        this.matterId = matterId;
        this.folderId = folderId;
        this.sourceText = sourceText;
        this.status = status;
        this.statusLabel = statusLabel;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    public static StickyNoteDto decode(JSONObject value) {
        if (value == null) {
            throw new IllegalStateException("note response is missing");
        }
        // Keys are checked before any field is read, so an unknown key is reported ahead of any
        // field error.
        for (Iterator<String> fields = value.keys(); fields.hasNext(); ) {
            String field = fields.next();
            if (!FIELDS.contains(field)) {
                throw new IllegalStateException("note response contains an unknown field: " + field);
            }
        }
        // The first failing field in argument order names the error. Status is trimmed before the
        // enum lookup, so " OPEN " resolves to OPEN.
        return new StickyNoteDto(
                requiredText(value, "id"),
                requiredText(value, "content"),
                nullableText(value, "title"),
                nullableText(value, "matterId"),
                nullableText(value, "folderId"),
                nullableText(value, "sourceText"),
                StickyNoteStatusDto.require(requiredText(value, "status")),
                requiredText(value, "statusLabel"),
                requiredInstant(value, "createdAt"),
                requiredInstant(value, "updatedAt")
        );
    }

    public static List<StickyNoteDto> decodeList(JSONArray values) {
        if (values == null) {
            throw new IllegalStateException("notes response is missing");
        }
        List<StickyNoteDto> decoded = new ArrayList<>(values.length());
        for (int index = 0; index < values.length(); index++) {
            // optJSONObject gives null both for a JSON null and for a non-object element such as a
            // number. Both fail here with no cause attached.
            JSONObject row = values.optJSONObject(index);
            if (row == null) {
                throw new IllegalStateException("notes response contains an invalid row at " + index);
            }
            try {
                decoded.add(decode(row));
            } catch (RuntimeException error) {
                throw new IllegalStateException("notes response contains an invalid row at " + index, error);
            }
        }
        // Unmodifiable; an empty array yields an empty list.
        return List.copyOf(decoded);
    }

    public static JSONArray encodeList(List<StickyNoteDto> notes) {
        if (notes == null) {
            throw new IllegalArgumentException("notes are required");
        }
        JSONArray values = new JSONArray();
        for (StickyNoteDto note : notes) {
            if (note == null) {
                throw new IllegalArgumentException("notes cannot contain null rows");
            }
            values.put(note.encode());
        }
        return values;
    }

    public JSONObject encode() {
        try {
            return new JSONObject()
                    .put("id", id)
                    .put("content", content)
                    .put("title", title == null ? JSONObject.NULL : title)
                    .put("matterId", matterId == null ? JSONObject.NULL : matterId)
                    .put("folderId", folderId == null ? JSONObject.NULL : folderId)
                    .put("sourceText", sourceText == null ? JSONObject.NULL : sourceText)
                    .put("status", status.name())
                    .put("statusLabel", statusLabel)
                    .put("createdAt", createdAt.toString())
                    .put("updatedAt", updatedAt.toString());
        } catch (JSONException error) {
            throw new IllegalStateException("could not encode note snapshot", error);
        }
    }

    /**
     * Accepts only a JSON string that has some non-whitespace, and returns it trimmed, so "  note
     * " becomes "note". A missing key, JSON null, number or "   " throws.
     */
    private static String requiredText(JSONObject value, String field) {
        Object raw = value.opt(field);
        if (raw instanceof String text && !text.trim().isEmpty()) {
            return text.trim();
        }
        throw new IllegalStateException("note field is missing or invalid: " + field);
    }

    /**
     * A missing key and JSON null both give null. Any present string, even an empty one, comes
     * back untrimmed. A number or other non-string throws.
     */
    private static String nullableText(JSONObject value, String field) {
        if (!value.has(field) || value.isNull(field)) {
            return null;
        }
        Object raw = value.opt(field);
        if (raw instanceof String text) {
            return text;
        }
        throw new IllegalStateException("note field is invalid: " + field);
    }

    /**
     * requiredText trims the text before Instant.parse, which reads the ISO-8601 text that
     * Instant.toString writes in encode. Missing and unparsable values both surface as an invalid
     * timestamp.
     */
    private static Instant requiredInstant(JSONObject value, String field) {
        try {
            return Instant.parse(requiredText(value, field));
        } catch (RuntimeException error) {
            throw new IllegalStateException("note timestamp is invalid: " + field, error);
        }
    }

    public String id() {
        return id;
    }

    public String content() {
        return content;
    }

    public String title() {
        return title;
    }

    public String matterId() {
        return matterId;
    }

    public String folderId() {
        return folderId;
    }

    public String sourceText() {
        return sourceText;
    }

    public StickyNoteStatusDto status() {
        return status;
    }

    public String statusLabel() {
        return statusLabel;
    }

    public Instant createdAt() {
        return createdAt;
    }

    public Instant updatedAt() {
        return updatedAt;
    }
}
