package com.cyrotor.secretary.ui.life;

import org.json.JSONObject;

/** Closed wire representation of event memory status. */
public final class EventMemoryStatusDto {
    private EventMemoryStatusDto() {}

    public enum Status { CANDIDATE, PENDING, CONFIRMED, LATER, NEVER, DELETED }

    /** Read a required wire value without substituting a local default. */
    public static Status require(JSONObject object, String key, String owner) {
        Object raw = object == null ? null : object.opt(key);
        // Non-string values such as numbers or JSON null count as missing.
        String value = raw instanceof String ? (String) raw : "";
        if (value.isEmpty()) throw new IllegalStateException(owner + " " + key + " is missing or invalid");
        // The match is exact and case-sensitive. Unknown names fail instead of falling back to a
        // default.
        try { return Status.valueOf(value); }
        catch (IllegalArgumentException exception) {
            throw new IllegalStateException(owner + " " + key + " is invalid: " + value, exception);
        }
    }
}
