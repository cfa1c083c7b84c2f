/*
 * Reads one named field from a JSON record and converts it into a TEXT or LINK kind. Any failure
 * raises IllegalStateException naming the record and field.
 */
package com.cyrotor.secretary.ui.matter;

import org.json.JSONObject;

public final class InboxItemKindDto {
    private InboxItemKindDto() {
    }

    public enum Kind {
        TEXT,
        LINK
    }

    public static Kind require(JSONObject object, String fieldName, String recordName) {
        Object raw = object == null ? null : object.opt(fieldName);
        // A null object, an absent key (opt gives null) or a non-string value such as a number all
        // fail here.
        if (!(raw instanceof String)) {
            throw new IllegalStateException(recordName + " has missing or invalid " + fieldName);
        }
        String value = (String) raw;
        if (value.isEmpty()) {
            throw new IllegalStateException(recordName + " has missing or invalid " + fieldName);
        }
        try {
            // Exact, case-sensitive match: "text" is rejected as unknown.
            return Kind.valueOf(value);
        } catch (IllegalArgumentException error) {
            throw new IllegalStateException(recordName + " has unknown " + fieldName + ": " + value, error);
        }
    }
}
