/*
 * Decodes and encodes a decision record using ChecklistDto's strict helpers. id, title, choice and
 * createdAt are required. reason, alternatives, matterId and nextAction may be absent or JSON null
 * and are then stored as null. Required text is trimmed, but the optional strings are kept exactly
 * as sent, so they may be blank. encode writes all eight keys, with null optional fields written
 * as JSON null.
 */
package com.cyrotor.secretary.network.dto;

import java.time.Instant;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class DecisionDto {
    /**
     * Keys outside this set make decode throw; the four optional fields may be left out.
     */
    private static final Set<String> FIELDS = Set.of(
            "id", "title", "choice", "reason", "alternatives",
            "matterId", "nextAction", "createdAt");

    private final String id;
    private final String title;
    private final String choice;
    private final String reason;
    private final String alternatives;
    private final String matterId;
    private final String nextAction;
    private final Instant createdAt;

    private DecisionDto(
            String id,
            String title,
            String choice,
            String reason,
            String alternatives,
            String matterId,
            String nextAction,
            Instant createdAt
    ) {
        this.id = id;
        this.title = title;
        this.choice = choice;
        this.reason = reason;
        this.alternatives = alternatives;
        this.matterId = matterId;
        this.nextAction = nextAction;
        this.createdAt = createdAt;
    }

    public static DecisionDto decode(JSONObject value) {
        // A null object fails here with "decision response is missing", before any field is read.
        ChecklistDto.requireFields(value, FIELDS, "decision");
        return new DecisionDto(
                ChecklistDto.requiredText(value, "id"),
                ChecklistDto.requiredText(value, "title"),
                ChecklistDto.requiredText(value, "choice"),
                ChecklistDto.nullableText(value, "reason"),
                ChecklistDto.nullableText(value, "alternatives"),
                ChecklistDto.nullableText(value, "matterId"),
                ChecklistDto.nullableText(value, "nextAction"),
                ChecklistDto.requiredInstant(value, "createdAt"));
    }

    /**
     * Null optional fields go through ChecklistDto.nullable, so each key is present as JSON null
     * and decode turns it back into null, giving equal field values.
     */
    public JSONObject encode() {
        try {
            return new JSONObject()
                    .put("id", id)
                    .put("title", title)
                    .put("choice", choice)
                    .put("reason", ChecklistDto.nullable(reason))
                    .put("alternatives", ChecklistDto.nullable(alternatives))
                    .put("matterId", ChecklistDto.nullable(matterId))
                    .put("nextAction", ChecklistDto.nullable(nextAction))
                    .put("createdAt", createdAt.toString());
        } catch (JSONException error) {
            throw new IllegalStateException("could not encode decision", error);
        }
    }

    public String id() { return id; }
    public String title() { return title; }
    public String choice() { return choice; }
    public String reason() { return reason; }
    public String alternatives() { return alternatives; }
    public String matterId() { return matterId; }
    public String nextAction() { return nextAction; }
    public Instant createdAt() { return createdAt; }
}
