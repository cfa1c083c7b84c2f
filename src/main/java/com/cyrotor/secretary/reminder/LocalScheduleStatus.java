/*
 * Lists the schedule states and parses stored strings into them, throwing IllegalStateException
 * instead of returning null.
 */
package com.cyrotor.secretary.reminder;

/** Schedule states, with validation of stored values. */
public enum LocalScheduleStatus {
    PENDING,
    WAITING,
    UNSCHEDULED,
    COMPLETED,
    CANCELLED,
    EXPIRED;

    /**
     * True only for WAITING and UNSCHEDULED.
     */
    public boolean deferred() {
        return this == WAITING || this == UNSCHEDULED;
    }

    public static LocalScheduleStatus require(String raw, String field) {
        if (raw == null || raw.isBlank()) {
            throw new IllegalStateException(field + " is missing");
        }
        try {
            // valueOf matches exactly, with no trimming or case folding, so "pending" or "
            // PENDING" is reported as invalid; the original exception is kept as the cause.
            return valueOf(raw);
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException(field + " is invalid: " + raw, e);
        }
    }

    /** Like require, but EXPIRED is rejected for remote values. */
    public static LocalScheduleStatus requireRemote(String raw, String field) {
        LocalScheduleStatus status = require(raw, field);
        if (status == EXPIRED) {
            throw new IllegalStateException(field + " is invalid: " + raw);
        }
        return status;
    }
}
