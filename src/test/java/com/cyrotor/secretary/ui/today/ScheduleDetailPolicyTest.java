/*
 * Checks ScheduleDetailPolicy's static helpers case by case. They decide when an item counts as
 * local-only and when a restore action is offered. They also pick which supporting text the detail
 * shows for a given title, source and detail text. The row helper builds a LocalSchedule that
 * differs only in its synced flag and pending operation.
 */
package com.cyrotor.secretary.ui.today;

import static org.junit.Assert.*;

import com.cyrotor.secretary.data.LocalSchedule;
import com.cyrotor.secretary.reminder.LocalScheduleStatus;

import org.junit.Test;

public class ScheduleDetailPolicyTest {
    private static LocalSchedule row(boolean synced, String op) {
        // Every other field is fixed, so in these cases localOnly can depend only on synced and
        // op.
        return new LocalSchedule("s1", "a1", "Dentist", 0L, 0L, "PENDING", synced, "", op);
    }

    @Test
    public void localOnlyByPayloadOrUnsyncedCreate() {
        // A true payload flag is enough on its own; with false and no row, the item is not
        // local-only.
        assertTrue(ScheduleDetailPolicy.localOnly(true, null));
        assertFalse(ScheduleDetailPolicy.localOnly(false, null));
        // An unsynced create makes the item local-only; the same create once synced, or an
        // unsynced complete, does not.
        assertTrue(ScheduleDetailPolicy.localOnly(false, row(false, LocalSchedule.OP_CREATE)));
        assertFalse(ScheduleDetailPolicy.localOnly(false, row(true, LocalSchedule.OP_CREATE)));
        assertFalse(ScheduleDetailPolicy.localOnly(false, row(false, LocalSchedule.OP_COMPLETE)));
    }

    @Test
    public void restoreOnlyForClosedItems() {
        // Restore is offered for COMPLETED and CANCELLED but not for PENDING.
        assertTrue(ScheduleDetailPolicy.showRestore(LocalScheduleStatus.COMPLETED));
        assertTrue(ScheduleDetailPolicy.showRestore(LocalScheduleStatus.CANCELLED));
        assertFalse(ScheduleDetailPolicy.showRestore(LocalScheduleStatus.PENDING));
    }

    @Test
    public void detailWinsOverSourceTrimmed() {
        // The detail text wins over the source and is returned with its surrounding spaces
        // trimmed.
        assertEquals("Bring the X-ray", ScheduleDetailPolicy.supportingText(
                "Dentist", "said by voice", "  Bring the X-ray "));
    }

    @Test
    public void textRepeatingTitleGivesWayToSource() {
        // punctuation, spaces and up to four extra characters still repeat the title
        assertEquals("said by voice", ScheduleDetailPolicy.supportingText(
                "Dentist", " said by voice", "Dentist, 3pm!"));
        // more than four extra characters, or another case, is new text
        assertEquals("Dentist at noon", ScheduleDetailPolicy.supportingText(
                "Dentist", "x", "Dentist at noon"));
        // Differing only in case is enough to keep the detail text.
        assertEquals("dentist", ScheduleDetailPolicy.supportingText("Dentist", "", "dentist"));
        // A blank detail falls back to the source, and a source that repeats the title with a
        // period gives way too, leaving empty text.
        assertEquals("", ScheduleDetailPolicy.supportingText("Dentist", "Dentist.", " "));
    }

    @Test
    public void recurrenceSourceIsNeverShown() {
        // The source recurrence:weekly gives empty text even when there is no detail to fall back
        // on.
        assertEquals("", ScheduleDetailPolicy.supportingText("Dentist", "recurrence:weekly", ""));
    }
}
