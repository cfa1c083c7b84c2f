package com.cyrotor.secretary.reminder;

/** States of one reminder occurrence of a schedule, with validation of wire values. */
public enum LocalReminderStatus {
    PENDING,
    DELIVERED,
    MISSED,
    ACKNOWLEDGED,
    CANCELLED;

    public static LocalReminderStatus require(String raw, String field) {
        if (raw == null || raw.isBlank()) {
            throw new IllegalStateException(field + " is missing");
        }
        try {
            // Exact, case-sensitive names only, as in LocalScheduleStatus.
            return valueOf(raw);
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException(field + " is invalid: " + raw, e);
        }
    }
}
