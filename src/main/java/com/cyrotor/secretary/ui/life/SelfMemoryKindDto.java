/*
 * Turns one JSON field into a Kind constant by its exact, case-sensitive name, for callers that
 * must not accept guesses.
 */
package com.cyrotor.secretary.ui.life;

import org.json.JSONObject;

/** Parses exact self-memory kinds; missing or unknown values throw instead of falling back. */
public final class SelfMemoryKindDto {
    private SelfMemoryKindDto() {}

    /**
     * A null source, a non-string value or an empty string all report missing or invalid; a string
     * such as fact in lower case reports invalid and quotes the text.
     */
    public static Kind require(JSONObject source, String field, String context) {
        Object raw = source == null ? null : source.opt(field);
        if (raw instanceof String text && !text.isEmpty()) {
            try {
                return Kind.valueOf(text);
            } catch (IllegalArgumentException error) {
                throw new IllegalStateException(context + " " + field + " is invalid: " + text,
                        error);
            }
        }
        throw new IllegalStateException(context + " " + field + " is missing or invalid");
    }

    public enum Kind { FACT, PREFERENCE, CONSTRAINT, HABIT, RULE, DELETED }
}
