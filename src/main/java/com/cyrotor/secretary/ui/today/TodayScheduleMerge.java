/*
 * Static checks that decide which cached and local schedules appear on the Today list, based on
 * each local row's status, sync flag and pending operation. An unsynced cancel or complete hides
 * the cached row, and shouldDrop removes the matching service card.
 */
package com.cyrotor.secretary.ui.today;

import com.cyrotor.secretary.data.LocalSchedule;
import com.cyrotor.secretary.reminder.LocalReminderStore;
import com.cyrotor.secretary.reminder.LocalScheduleStatus;

import java.util.Set;

/** Keeps the locally authored Today list aligned with service state. */
public final class TodayScheduleMerge {

    private TodayScheduleMerge() {}

    public static boolean hideCachedSchedule(LocalSchedule local) {
        if (local == null) return false;
        LocalScheduleStatus status = LocalScheduleStatus.require(
                local.status, "local schedule status");
        // The row is hidden when its status reports deferred, or when an unsynced cancel or
        // complete is still pending.
        return status.deferred() || hasPendingClosure(local, status);
    }

    public static boolean hasPendingClosure(LocalSchedule local) {
        return local != null && hasPendingClosure(local,
                LocalScheduleStatus.require(local.status, "local schedule status"));
    }

    private static boolean hasPendingClosure(LocalSchedule local,
                                             LocalScheduleStatus status) {
        // A synced row never has a pending closure. Otherwise the status must match the pending
        // operation: CANCELLED with CANCEL, or COMPLETED with COMPLETE.
        if (local.synced) return false;
        return status == LocalScheduleStatus.CANCELLED
                && "CANCEL".equals(local.pendingOp)
                || status == LocalScheduleStatus.COMPLETED
                && "COMPLETE".equals(local.pendingOp);
    }

    public static boolean shouldDrop(String desiredService, String stableDeskId,
                                     Set<String> pendingClosureIds) {
        // Only SCHEDULE entries are dropped. The desk id is mapped through
        // LocalReminderStore.scheduleId before it is looked up in the pending set, and a null set
        // drops nothing.
        return "SCHEDULE".equals(desiredService) && pendingClosureIds != null
                && pendingClosureIds.contains(
                LocalReminderStore.scheduleId(stableDeskId));
    }

    /**
     * Shows an unsynced local row that is still pending and either awaits
     * creation on the service or has no pending operation.
     */
    public static boolean showUnsyncedLocalDraft(LocalSchedule local) {
        if (local == null || local.synced) return false;
        LocalScheduleStatus status = LocalScheduleStatus.require(
                local.status, "local schedule status");
        return status == LocalScheduleStatus.PENDING
                && ("CREATE".equals(local.pendingOp) || "NONE".equals(local.pendingOp));
    }
}
