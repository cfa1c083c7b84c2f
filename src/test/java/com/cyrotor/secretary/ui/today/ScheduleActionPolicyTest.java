/*
 * Tests ScheduleActionPolicy's reminder helpers against small in-memory records that implement
 * ScheduleReminderState and its Occurrence. The clock is fixed at NOW, so reminders that are due
 * and not yet due differ by a few seconds.
 */
package com.cyrotor.secretary.ui.today;

import static org.junit.Assert.*;

import com.cyrotor.secretary.reminder.LocalReminderStatus;
import com.cyrotor.secretary.reminder.ScheduleReminderState;

import java.time.Instant;
import java.util.List;

import org.junit.Test;

public class ScheduleActionPolicyTest {
    /**
     * The record components supply the Occurrence accessors, so the test doubles need no method
     * bodies.
     */
    record R(Instant fireAt, LocalReminderStatus status) implements ScheduleReminderState.Occurrence {}
    record S(List<R> reminders, boolean reminderTriggered) implements ScheduleReminderState {}

    private static final Instant NOW = Instant.parse("2024-05-01T10:00:00Z");
    /**
     * P shortens PENDING, the status that most cases use.
     */
    private static final LocalReminderStatus P = LocalReminderStatus.PENDING;

    @Test
    public void duePendingReminderCountsAsFired() {
        // A pending reminder whose fire time equals now counts as fired even though the stored
        // flag is false, so the due check includes the boundary.
        assertTrue(ScheduleActionPolicy.reminderTriggered(new S(List.of(new R(NOW, P)), false), NOW));
        S waiting = new S(List.of(new R(NOW.plusSeconds(1), P)), true); // not yet due: the flag is ignored
        assertFalse(ScheduleActionPolicy.reminderTriggered(waiting, NOW));
        // nothing pending: the stored flag decides
        S delivered = new S(List.of(new R(NOW, LocalReminderStatus.DELIVERED)), true);
        assertTrue(ScheduleActionPolicy.reminderTriggered(delivered, NOW));
    }

    @Test
    public void firstReminderIsEarliestPending() {
        S item = new S(List.of(new R(NOW.plusSeconds(300), P),
                new R(NOW, LocalReminderStatus.CANCELLED), new R(NOW.plusSeconds(120), P)), false);
        // The cancelled reminder at NOW is earlier but is skipped. Of the two pending reminders,
        // the one at 120 seconds beats the one at 300 regardless of list order; an empty list
        // gives null.
        assertEquals(NOW.plusSeconds(120), ScheduleActionPolicy.firstReminderAt(item));
        assertNull(ScheduleActionPolicy.firstReminderAt(new S(List.of(), false)));
    }

    @Test
    public void pickerSeedNeedsMoreThanAMinuteLeft() {
        Instant later = NOW.plusSeconds(61);
        // At 61 seconds ahead, the picker is seeded with the reminder's own time.
        assertEquals(later, ScheduleActionPolicy.reminderPickerSeed(new S(List.of(new R(later, P)), false), NOW));
        S near = new S(List.of(new R(NOW.plusSeconds(60), P)), false);
        // At exactly 60 seconds the reminder is too close, so the seed falls back to one hour
        // after now, NOW plus 3600 seconds.
        assertEquals(NOW.plusSeconds(3600), ScheduleActionPolicy.reminderPickerSeed(near, NOW));
        // A null clock is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ScheduleActionPolicy.reminderPickerSeed(near, null));
    }
}
