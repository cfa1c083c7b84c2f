/*
 * Reads one string field of a JSON object as a SOLAR or LUNAR type, throwing IllegalStateException
 * instead of falling back to a default.
 */
package com.cyrotor.secretary.ui.people;

import org.json.JSONObject;

/** Strict calendar type parser. */
public final class CalendarTypeDto {
    public enum Type {SOLAR, LUNAR}

    private CalendarTypeDto() {}

    public static Type require(JSONObject value, String field, String context) {
        // A null object, an absent key and a non-string value all become null here and share the
        // missing-or-invalid error.
        String raw = value == null ? null : value.opt(field) instanceof String text ? text : null;
        if (raw == null || raw.isEmpty()) throw new IllegalStateException(context + " " + field
                + " is missing or invalid");
        try {
            return Type.valueOf(raw);
        } catch (IllegalArgumentException error) {
            throw new IllegalStateException(context + " " + field + " is invalid: " + raw, error);
        }
    }
}
