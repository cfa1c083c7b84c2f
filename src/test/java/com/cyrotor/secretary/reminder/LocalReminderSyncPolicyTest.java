/*
 * Checks LocalReminderSyncPolicy, which decides how offline changes to local schedule rows are
 * sent and how they meet the server's copy. A create is sent under the id NEW, and other
 * operations use the row id. Only an unsynced row carrying an operation blocks a remote overwrite.
 * A locally closed row stays closed only against a remote PENDING. A remote CANCELLED or COMPLETED
 * closes the row locally.
 */
package com.cyrotor.secretary.reminder;

import static com.cyrotor.secretary.reminder.LocalScheduleStatus.*;
import static org.junit.Assert.*;

import com.cyrotor.secretary.data.LocalSchedule;

import org.junit.Test;

/** Offline sync of local reminders: what is sent, and when a pending local write wins over the server. */
public class LocalReminderSyncPolicyTest {
    /**
     * Builds a row with fixed ids, title and times, varying only the stored status, the synced
     * flag and the pending operation.
     */
    private static LocalSchedule row(String status, boolean synced, String op) {
        return new LocalSchedule("s1", "a1", "t", 0, 0, status, synced, "", op);
    }

    @Test
    public void pendingWriteIsSentUnderItsOperation() {
        assertEquals("NEW", LocalReminderSyncPolicy.actId("CREATE", "s1"));
        assertEquals("s1", LocalReminderSyncPolicy.actId("CANCEL", "s1"));
        // CANCEL passes through unchanged, while NONE and DELETE both map to the empty operation.
        assertEquals("CANCEL", LocalReminderSyncPolicy.actOperation("CANCEL"));
        assertEquals("", LocalReminderSyncPolicy.actOperation("NONE"));
        assertEquals("", LocalReminderSyncPolicy.actOperation("DELETE"));
    }

    @Test
    public void onlyAnUnsyncedPendingWriteBlocksRemoteOverwrite() {
        assertTrue(LocalReminderSyncPolicy.blockRemoteOverwrite(row("PENDING", false, "SNOOZE")));
        // Once synced the write no longer blocks. A null operation means no pending write, and a
        // null row does not block either.
        assertFalse(LocalReminderSyncPolicy.blockRemoteOverwrite(row("PENDING", true, "SNOOZE")));
        assertFalse(LocalReminderSyncPolicy.blockRemoteOverwrite(row("PENDING", false, null)));
        assertFalse(LocalReminderSyncPolicy.blockRemoteOverwrite(null));
    }

    @Test
    public void localCloseWinsOnlyAgainstRemotePending() {
        // Both closed statuses win against a remote PENDING, but not against WAITING. A local
        // PENDING row with a snooze is not a close, so it does not win.
        assertTrue(LocalReminderSyncPolicy.keepLocalClosed(row("CANCELLED", false, "CANCEL"), PENDING));
        assertTrue(LocalReminderSyncPolicy.keepLocalClosed(row("COMPLETED", false, "COMPLETE"), PENDING));
        assertFalse(LocalReminderSyncPolicy.keepLocalClosed(row("CANCELLED", false, "CANCEL"), WAITING));
        assertFalse(LocalReminderSyncPolicy.keepLocalClosed(row("PENDING", false, "SNOOZE"), PENDING));
        // Not blocked: the stored status is not even read.
        assertFalse(LocalReminderSyncPolicy.keepLocalClosed(row("bad", true, "CANCEL"), PENDING));
        // Unsynced, so the row is blocked and its status is parsed; "bad" is not a status and
        // throws.
        assertThrows(IllegalStateException.class,
                () -> LocalReminderSyncPolicy.keepLocalClosed(row("bad", false, "CANCEL"), PENDING));
    }

    @Test
    public void remoteCloseClosesLocally() {
        assertTrue(LocalReminderSyncPolicy.remoteClosesLocally(CANCELLED));
        assertTrue(LocalReminderSyncPolicy.remoteClosesLocally(COMPLETED));
        assertFalse(LocalReminderSyncPolicy.remoteClosesLocally(PENDING));
        assertFalse(LocalReminderSyncPolicy.remoteClosesLocally(WAITING));
    }
}
