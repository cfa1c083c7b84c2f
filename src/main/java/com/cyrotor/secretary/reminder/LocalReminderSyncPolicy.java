/*
 * Decides how a local schedule with unsynced changes behaves during sync: whether it has a pending
 * write, how the write is labelled as an action, and whether remote data may overwrite or reopen
 * it. blockRemoteOverwrite is the gate that keepLocalClosed builds on.
 */
package com.cyrotor.secretary.reminder;

import com.cyrotor.secretary.data.LocalSchedule;

/** Pure offline-sync policy for local reminder schedules. */
public final class LocalReminderSyncPolicy {
    private LocalReminderSyncPolicy() {
    }

    public static boolean isPendingWrite(String pendingOp) {
        return LocalSchedule.hasPendingMutation(pendingOp);
    }

    public static String actType() {
        return "SCHEDULE";
    }

    public static String actId(String pendingOp, String scheduleId) {
        // "CREATE" maps to "NEW"; any other op gives the schedule id, or "" when it is null.
        return "CREATE".equals(pendingOp) ? "NEW" : scheduleId == null ? "" : scheduleId;
    }

    public static String actOperation(String pendingOp) {
        return isPendingWrite(pendingOp) ? pendingOp : "";
    }

    public static boolean blockRemoteOverwrite(LocalSchedule current) {
        return current != null && !current.synced && isPendingWrite(current.pendingOp);
    }

    /**
     * Local closure wins only for an unsynced pending write whose local status is CANCELLED or
     * COMPLETED while the remote copy says PENDING; an unreadable stored status throws.
     */
    public static boolean keepLocalClosed(LocalSchedule current, LocalScheduleStatus remoteStatus) {
        if (!blockRemoteOverwrite(current)) {
            return false;
        }
        LocalScheduleStatus local = LocalScheduleStatus.require(current.status, "local schedule status");
        return (local == LocalScheduleStatus.CANCELLED || local == LocalScheduleStatus.COMPLETED)
                && remoteStatus == LocalScheduleStatus.PENDING;
    }

    public static boolean remoteClosesLocally(LocalScheduleStatus remoteStatus) {
        return remoteStatus == LocalScheduleStatus.CANCELLED || remoteStatus == LocalScheduleStatus.COMPLETED;
    }
}
