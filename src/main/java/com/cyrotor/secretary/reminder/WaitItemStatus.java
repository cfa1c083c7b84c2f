package com.cyrotor.secretary.reminder;

/**
 * Tracking state of an item being waited on. A missing or unknown value is an
 * error rather than an implied default.
 */
public enum WaitItemStatus {
    WAITING,
    DUE_SOON,
    OVERDUE,
    RESOLVED,
    REPLIED,
    CANCELLED;

    public static WaitItemStatus require(String value, String field) {
        if (value == null || value.isBlank())
            throw new IllegalStateException(field + " is missing");
        try {
            // valueOf is case-sensitive and does not trim, so "waiting" is reported as invalid.
            return valueOf(value);
        } catch (IllegalArgumentException error) {
            throw new IllegalStateException(field + " is invalid: " + value, error);
        }
    }

    public boolean isClosed() {
        return this == RESOLVED || this == REPLIED || this == CANCELLED;
    }

    public boolean matchesFilter(String filter) {
        // A null filter is treated as empty and matches nothing, as does any unknown filter.
        // WAITING also includes DUE_SOON.
        return switch (filter == null ? "" : filter) {
            case "WAITING" -> this == WAITING || this == DUE_SOON;
            case "OVERDUE" -> this == OVERDUE;
            case "ENDED" -> isClosed();
            default -> false;
        };
    }
}
