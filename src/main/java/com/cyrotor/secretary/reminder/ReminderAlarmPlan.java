/*
 * Decides which reminder fire times should become alarms: only for a pending schedule and pending
 * occurrences, and only when the time is strictly after now. fireAts applies shouldRegister to
 * each pending occurrence and returns the times that pass, in list order.
 */
package com.cyrotor.secretary.reminder;

import java.util.ArrayList;
import java.util.List;

public final class ReminderAlarmPlan {

    private ReminderAlarmPlan() {
    }

    /**
     * A non-pending status returns false before the fire time is checked, so a closed row with
     * zero fire time does not throw. Example: a fire time equal to now returns false.
     */
    public static boolean shouldRegister(LocalScheduleStatus status, long fireAtEpochMillis, long nowMillis) {
        if (status == null) {
            throw new IllegalStateException("schedule status is missing");
        }
        if (status != LocalScheduleStatus.PENDING) {
            return false;
        }
        if (fireAtEpochMillis <= 0) {
            throw new IllegalStateException("pending reminder fire time is invalid");
        }
        return fireAtEpochMillis > nowMillis;
    }

    public static List<Long> fireAts(
            LocalScheduleStatus scheduleStatus,
            long startAtEpochMillis,
            List<Occurrence> reminders,
            long nowMillis) {
        var fires = new ArrayList<Long>();
        if (scheduleStatus == null) {
            throw new IllegalStateException("schedule status is missing");
        }
        // A non-pending schedule returns empty before the start time and reminder list are
        // checked, unlike plan in LocalReminderRows, which validates those first.
        if (scheduleStatus != LocalScheduleStatus.PENDING) {
            return fires;
        }
        if (startAtEpochMillis <= 0) {
            throw new IllegalStateException("schedule start time is invalid");
        }
        if (reminders == null) {
            throw new IllegalStateException("schedule reminders are missing");
        }
        for (Occurrence reminder : reminders) {
            if (reminder == null) {
                throw new IllegalStateException("schedule reminder is invalid");
            }
            LocalReminderStatus reminderStatus = reminder.status();
            if (reminderStatus == null) {
                throw new IllegalStateException("reminder status is missing");
            }
            // Non-pending occurrences are skipped without checking their fire time, and duplicates
            // are not detected here.
            if (reminderStatus != LocalReminderStatus.PENDING) {
                continue;
            }
            if (reminder.fireAtEpochMillis() <= 0) {
                throw new IllegalStateException("pending reminder fire time is invalid");
            }
            if (shouldRegister(LocalScheduleStatus.PENDING, reminder.fireAtEpochMillis(), nowMillis)) {
                fires.add(reminder.fireAtEpochMillis());
            }
        }
        return fires;
    }

    public record Occurrence(LocalReminderStatus status, long fireAtEpochMillis) {
    }
}
