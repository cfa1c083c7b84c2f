/*
 * Reads a wait-history action from one JSON field and maps it by exact constant name onto Action.
 * A missing, non-string or empty value and an unknown name raise IllegalStateException with
 * different messages. The text is not trimmed, so " CREATED" fails.
 */
package com.cyrotor.secretary.network.dto;

import org.json.JSONObject;

/** Closed action vocabulary for wait-item history. */
public final class WaitHistoryActionDto {
    public enum Action {
        CREATED,
        POSTPONED,
        REMINDER_SET,
        REPLIED,
        RESOLVED,
        CANCELLED,
        RESTORED
    }

    private WaitHistoryActionDto() {
    }

    public static Action require(JSONObject value, String key, String label) {
        Object raw = value == null ? null : value.opt(key);
        if (raw instanceof String text && !text.isEmpty()) {
            try {
                return Action.valueOf(text);
            } catch (IllegalArgumentException error) {
                throw new IllegalStateException(label + " " + key + " is invalid: " + text, error);
            }
        }
        throw new IllegalStateException(label + " " + key + " is missing or invalid");
    }
}
