/*
 * Decodes a goal card from JSON into a record with id, title, optional description, status,
 * non-negative priority, optional source operation id and two required timestamps. decode checks
 * each field through the private helpers, which throw IllegalStateException. The compact
 * constructor then checks again and trims, throwing IllegalArgumentException only on direct
 * construction. The constructor does not check the timestamps, while decode always supplies parsed
 * values.
 */
package com.cyrotor.secretary.assistant;

import java.time.Instant;

import org.json.JSONObject;

public record AssistantGoalCardDto(
        String id,
        String title,
        String description,
        Status status,
        int priority,
        String sourceOperationId,
        Instant createdAt,
        Instant updatedAt
) {
    public AssistantGoalCardDto {
        // A priority of zero is allowed; only negative values fail here.
        if (id == null || id.isBlank() || title == null || title.isBlank() || status == null || priority < 0) {
            throw new IllegalArgumentException("assistant goal card is invalid");
        }
        id = id.trim();
        title = title.trim();
        description = clean(description);
        sourceOperationId = clean(sourceOperationId);
    }

    static AssistantGoalCardDto decode(JSONObject value) {
        // Status is parsed before id and title, so when several fields are bad the status error is
        // reported first.
        String rawStatus = requiredText(value, "status");
        Status status;
        try {
            status = Status.valueOf(rawStatus);
        } catch (IllegalArgumentException error) {
            throw new IllegalStateException("assistant goal status is invalid", error);
        }
        return new AssistantGoalCardDto(
                requiredText(value, "id"),
                requiredText(value, "title"),
                optionalText(value, "description"),
                status,
                requiredNonNegativeInt(value, "priority"),
                optionalText(value, "sourceOperationId"),
                instant(value, "createdAt"),
                instant(value, "updatedAt")
        );
    }

    public enum Status {
        ACTIVE,
        WAITING_USER,
        READY,
        WAITING_CONFIRMATION,
        EXECUTING,
        DONE,
        CANCELLED,
        ARCHIVED
    }

    /**
     * Both timestamps are required: a blank value fails in requiredText and unparsable text fails
     * here.
     */
    private static Instant instant(JSONObject value, String name) {
        String text = requiredText(value, name);
        try {
            return Instant.parse(text);
        } catch (RuntimeException error) {
            throw new IllegalStateException("assistant goal " + name + " is invalid", error);
        }
    }

    /**
     * An absent value gives null and a JSON null gives JSONObject.NULL; neither is a Number, so
     * both are rejected. 3.0 is accepted as 3, while 2.5 is rejected because 2.5 != 2. NaN and
     * infinities are rejected. 3e9 is rejected because its intValue saturates to 2147483647 and no
     * longer equals the double.
     */
    private static int requiredNonNegativeInt(JSONObject value, String name) {
        Object raw = value.opt(name);
        if (!(raw instanceof Number number)
                || !Double.isFinite(number.doubleValue())
                || number.doubleValue() != number.intValue()
                || number.intValue() < 0) {
            throw new IllegalStateException("assistant goal " + name + " is invalid");
        }
        return number.intValue();
    }

    private static String requiredText(JSONObject value, String name) {
        String text = optionalText(value, name);
        if (text.isBlank()) {
            throw new IllegalStateException("assistant goal " + name + " is missing");
        }
        return text;
    }

    /**
     * Absent and JSON-null fields both become "". A non-string value such as a number throws.
     */
    private static String optionalText(JSONObject value, String name) {
        if (!value.has(name) || value.isNull(name)) {
            return "";
        }
        Object raw = value.opt(name);
        if (!(raw instanceof String text)) {
            throw new IllegalStateException("assistant goal " + name + " is invalid");
        }
        return text.trim();
    }

    /**
     * Lets the constructor accept null optional texts, which are stored as "".
     */
    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
