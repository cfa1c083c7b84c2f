/*
 * Checks shouldRegister, which decides whether a reminder gets an alarm: only when its status is
 * PENDING and its trigger time is strictly after the third argument.
 */
package com.cyrotor.secretary.reminder;

import static com.cyrotor.secretary.reminder.LocalScheduleStatus.*;
import static com.cyrotor.secretary.reminder.ReminderAlarmPlan.shouldRegister;
import static org.junit.Assert.*;

import org.junit.Test;

public class ReminderAlarmPlanTest {
    @Test
    public void onlyPendingStrictlyFutureTimesRegister() {
        assertFalse(shouldRegister(CANCELLED, 0, 10));
        // A trigger equal to the reference time is not registered, while one a unit later is. A
        // cancelled reminder returns false even with time 0, but a pending one with time 0 throws,
        // and a null status throws as well.
        assertFalse(shouldRegister(PENDING, 10, 10));
        assertTrue(shouldRegister(PENDING, 11, 10));
        assertThrows(IllegalStateException.class, () -> shouldRegister(PENDING, 0, 10));
        assertThrows(IllegalStateException.class, () -> shouldRegister(null, 11, 10));
    }
}
