/*
 * Checks how WaitReminderStore maps wait ids to local schedule ids and recognises wait reminders
 * among local schedule rows.
 */
package com.cyrotor.secretary.reminder;

import static com.cyrotor.secretary.reminder.WaitReminderStore.*;
import static org.junit.Assert.*;

import com.cyrotor.secretary.data.LocalSchedule;

import org.junit.Test;

public class WaitReminderStoreTest {
    @Test
    public void localIdsWrapTheTrimmedWaitIdAndUnwrapBack() {
        // localId trims the id and adds the "wait-reminder:" prefix. waitId removes it, and gives
        // empty text when the prefix is missing. A blank id throws IllegalArgumentException.
        assertEquals("wait-reminder:42", localId(" 42 "));
        assertEquals("42", waitId("wait-reminder:42"));
        assertEquals("", waitId("42"));
        assertThrows(IllegalArgumentException.class, () -> localId(" "));
    }

    @Test
    public void aWaitReminderNeedsTheWaitSourceAndAWaitId() {
        // The source must be "wait:" followed by the id. A bare id fails, and so does a blank id
        // in both fields.
        assertTrue(isWaitReminder(row("wait-reminder:42", "wait:42")));
        assertFalse(isWaitReminder(row("wait-reminder:42", "42")));
        assertFalse(isWaitReminder(row("wait-reminder: ", "wait:")));
    }

    /**
     * Fixes every field but the id and the source.
     */
    private static LocalSchedule row(String id, String source) {
        return new LocalSchedule(id, "acc", "t", 1, 1, "PENDING", true, source, "NONE");
    }
}
