package com.cyrotor.secretary.reminder;

import java.time.Instant;
import java.util.List;

/** Minimal reminder state of a schedule item. */
public interface ScheduleReminderState {
    List<? extends Occurrence> reminders();
    boolean reminderTriggered();

    /**
     * One reminder occurrence of an item, identified by its fire time.
     */
    interface Occurrence {
        Instant fireAt();
        LocalReminderStatus status();
    }
}
