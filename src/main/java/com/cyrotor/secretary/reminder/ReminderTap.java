package com.cyrotor.secretary.reminder;

/**
 * What a tap on a reminder notification asks for, derived from its action.
 * Only {@link #FIRE} is the default when no known action is given.
 */
public enum ReminderTap {
    FIRE, DISMISS, CONFIRM_SNOOZE, CONFIRM_COMPLETE;

    public static final int SNOOZE_MINUTES = 10;

    /** Returns the server operation for the given choice; snooze takes precedence. */
    public static String prepareOperation(boolean complete, boolean snooze) {
        // Snooze wins when both are set. An empty string means no operation was chosen.
        if (snooze) return "SNOOZE";
        if (complete) return "COMPLETE";
        return "";
    }

    static ReminderTap of(String action) {
        if ("dismiss".equals(action)) return DISMISS;
        if ("complete".equals(action)) return CONFIRM_COMPLETE;
        if ("snooze".equals(action)) return CONFIRM_SNOOZE;
        // A null or unknown action falls back to FIRE.
        return FIRE;
    }
}
