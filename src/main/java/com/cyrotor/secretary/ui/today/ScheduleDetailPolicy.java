/*
 * Static rules that decide how the schedule detail card presents a schedule, keeping no state.
 * supportingText picks at most one line to show under the title, comparing detail and source text
 * against the title while ignoring punctuation, symbols and spaces.
 */
package com.cyrotor.secretary.ui.today;

import com.cyrotor.secretary.data.LocalSchedule;
import com.cyrotor.secretary.reminder.LocalScheduleStatus;

/** Presentation rules for the schedule fact card. */
public final class ScheduleDetailPolicy {

    private ScheduleDetailPolicy() {}

    /**
     * A schedule is local-only when the service payload says so, or when a local copy exists that
     * is unsynced with a pending CREATE.
     */
    public static boolean localOnly(boolean servicePayloadLocalOnly,
                                    LocalSchedule localCopy) {
        return servicePayloadLocalOnly
                || (localCopy != null && !localCopy.synced
                && "CREATE".equals(localCopy.pendingOp));
    }

    public static boolean showRestore(LocalScheduleStatus status) {
        return status == LocalScheduleStatus.COMPLETED
                || status == LocalScheduleStatus.CANCELLED;
    }

    public static boolean needsReminderReselect(boolean remoteFlag,
                                                int activeReminderCount) {
        // A zero or negative count of active reminders forces a reselect even when remoteFlag is
        // false.
        return remoteFlag || activeReminderCount <= 0;
    }

    /** Returns the only useful one-line supplement for the title. */
    public static String supportingText(String title, String sourceText, String detail) {
        // Source text starting with "recurrence:" is treated as empty. Detail is preferred over
        // source, and each is returned only when it adds something beyond the title.
        String source = sourceText != null && sourceText.startsWith("recurrence:")
                ? "" : sourceText;
        if (!redundant(title, detail)) return clean(detail);
        if (!redundant(title, source)) return clean(source);
        return "";
    }

    private static boolean redundant(String title, String text) {
        String normalizedTitle = compact(title);
        String normalizedText = compact(text);
        // Empty text never adds anything, while any text adds something to an empty title.
        if (normalizedText.isBlank()) return true;
        if (normalizedTitle.isBlank()) return false;
        if (normalizedTitle.equals(normalizedText)) return true;
        String shorter = normalizedTitle.length() <= normalizedText.length()
                ? normalizedTitle : normalizedText;
        String longer = normalizedTitle.length() <= normalizedText.length()
                ? normalizedText : normalizedTitle;
        // Near-duplicates count too. "Call mom" and "Call mom now" compact to lengths 7 and 10, a
        // difference of 3, so the text is redundant. With "today" the difference is 5 and the text
        // is kept.
        return longer.contains(shorter) && longer.length() - shorter.length() <= 4;
    }

    private static String compact(String value) {
        // Trims, then strips all punctuation, symbols and whitespace, so "Call, mom!" compacts to
        // "Callmom".
        return clean(value).replaceAll("[\\p{P}\\p{S}\\s]+", "");
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
