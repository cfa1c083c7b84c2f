/*
 * Checks how LocalReminderRows.plan turns a schedule's reminders into rows. Each row holds a row
 * id, reminder id, schedule start, trigger time and status. The first kept reminder takes the
 * schedule id as its row id, and later ones take "schedule-reminder" ids. In these cases 10,000
 * acts as the current time. Delivered reminders are kept only when the optional predicate accepts
 * their row id and time. Invalid input throws before status is considered.
 * earliestPendingOccurrenceId picks the first pending reminder with the smallest time.
 */
package com.cyrotor.secretary.reminder;

import static com.cyrotor.secretary.reminder.LocalReminderStatus.*;
import static com.cyrotor.secretary.reminder.LocalReminderRows.*;
import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

public class LocalReminderRowsTest {
    static final LocalScheduleStatus P = LocalScheduleStatus.PENDING;

    /**
     * Fixes the schedule id "s", PENDING status, current time 10,000 and flag true, and uses no
     * keep predicate.
     */
    private static List<Row> rows(long start, Reminder... r) {
        return plan("s", P, start, List.of(r), 10_000, true);
    }

    @Test
    public void firstKeptTakesScheduleIdPastOnesBumpByIndex() {
        // a is future and keeps 50,000. b and c have passed, so each is moved to 15,000 plus 1,000
        // per list index: b at index 1 lands on 16,000 and c at index 2 on 17,000.
        assertEquals(List.of(new Row("s", "a", 1, 50_000, P), new Row("s-b", "b", 1, 16_000, P),
                new Row("s-c", "c", 1, 17_000, P)), rows(1, new Reminder("a", PENDING, 50_000),
                new Reminder("b", PENDING, 9_000), new Reminder("c", PENDING, 2_000)));
    }

    @Test
    public void futureStartWaitsForFirstPastOnly() {
        // The start, 20,000, is after now, so both past reminders collapse into one row at the
        // start time under the first reminder's id.
        assertEquals(List.of(new Row("s", "a", 20_000, 20_000, P)),
                rows(20_000, new Reminder("a", PENDING, 9_000), new Reminder("b", PENDING, 8_000)));
    }

    @Test
    public void deliveredReturnOnlyWhenCycleKept() {
        List<Reminder> r = List.of(new Reminder("a", DELIVERED, 9_000), new Reminder("b", DELIVERED, 9_000));
        // Kept delivered reminders keep their own 9,000 trigger rather than being moved. With no
        // predicate both are dropped.
        assertEquals(List.of(new Row("s", "a", 1, 9_000, P), new Row("s-b", "b", 1, 9_000, P)),
                plan("s", P, 1, r, 10_000, true, (id, at) -> true));
        assertEquals(List.of(), plan("s", P, 1, r, 10_000, true));
    }

    @Test
    public void firstKeptUnderItsRowIdStillPlansLaterReminders() {
        List<Reminder> r = List.of(new Reminder("b", DELIVERED, 9_000), new Reminder("c", PENDING, 50_000));
        // The predicate accepts b under its id "s-b", yet its row still takes "s" because it is
        // the first kept reminder, and c then follows as "s-c".
        assertEquals(List.of(new Row("s", "b", 1, 9_000, P), new Row("s-c", "c", 1, 50_000, P)),
                plan("s", P, 1, r, 10_000, true, (id, at) -> id.equals("s-b")));
    }

    @Test
    public void badInputThrowsEvenWhenNotPending() {
        // A CANCELLED status with no reminders still throws. Ids "a" and " a " collide once
        // trimmed, which also throws.
        assertThrows(IllegalStateException.class, () -> plan("s",
                LocalScheduleStatus.CANCELLED, 0, List.of(), 1, true));
        assertThrows(IllegalStateException.class, () -> rows(1,
                new Reminder("a", PENDING, 5), new Reminder(" a ", PENDING, 6)));
    }

    @Test
    public void earliestPendingWinsAndTiesKeepListOrder() {
        // b and c tie at 5, and b wins by coming first. The delivered a is ignored despite its
        // earlier time.
        assertEquals("b", earliestPendingOccurrenceId(List.of(new Reminder("a", DELIVERED, 1),
                new Reminder("b", PENDING, 5), new Reminder("c", PENDING, 5))));
    }
}
