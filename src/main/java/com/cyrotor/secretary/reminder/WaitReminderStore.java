/*
 * Mirrors server wait items into local schedule rows and alarms for the signed-in account. syncAll
 * runs the private syncOne on each wait, collecting their local ids, then sweeps the account's
 * rows and cancels any wait-sourced row whose id was absent from the batch. Each wait either
 * becomes a pending information-kind row at its reminder time with an alarm set, or is closed: its
 * alarm is cancelled and its row, if the account owns it, is marked cancelled. Row ids are
 * "wait-reminder:" plus the trimmed server id, while the source text is "wait:" plus the untrimmed
 * id.
 */
package com.cyrotor.secretary.reminder;

import android.content.Context;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.data.LocalSchedule;
import com.cyrotor.secretary.data.SecretaryDatabase;
import com.cyrotor.secretary.network.dto.WaitItemDto;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.shared.ReminderDeliveryPolicy;

import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class WaitReminderStore {
    /**
     * Prefix of the row id; waitId strips it to recover the server id.
     */
    private static final String ID_PREFIX = "wait-reminder:";
    /**
     * Prefix of the row's sourceText, which the stale sweep and isWaitReminder use to recognise
     * wait rows.
     */
    private static final String SOURCE_PREFIX = "wait:";

    private WaitReminderStore() {}

    public static void syncAll(Context context, List<WaitItemDto> waits, Instant now) throws Exception {
        if (context == null) throw new IllegalArgumentException("context is missing");
        if (waits == null) throw new IllegalStateException("waits response is missing");
        if (now == null) throw new IllegalArgumentException("wait reminder sync time is required");
        SessionStore session = new SessionStore(context);
        String account = session.accountId();
        if (!session.isLoggedIn() || account == null || account.isBlank()) {
            throw new IllegalStateException("signed-in account is missing");
        }
        // Local ids of every wait in this response; a wait-sourced row missing from this set is
        // treated as withdrawn by the server.
        Set<String> active = new HashSet<>();
        for (WaitItemDto wait : waits) {
            if (wait == null) throw new IllegalStateException("wait row is invalid");
            // localId throws on a blank id, which aborts the sync midway: waits earlier in the
            // list are already saved and the sweep below never runs.
            active.add(localId(wait.id()));
            syncOne(context, account, wait, now);
        }
        // The sweep runs only after every wait is synced, so rows just saved are in the active set
        // and are kept.
        for (LocalSchedule row : SecretaryDatabase.get(context).schedules().allForAccount(account)) {
            if (row.sourceText.startsWith(SOURCE_PREFIX) && !active.contains(row.id)) {
                AlarmScheduler.cancel(context, row.id);
                SecretaryDatabase.get(context).schedules().updateStatusOp(
                        row.id, LocalScheduleStatus.CANCELLED.name(), "NONE", true, "");
            }
        }
    }

    /**
     * Single-wait entry point with the same session check as syncAll but no stale sweep, so other
     * rows are left untouched.
     */
    public static void syncOne(Context context, WaitItemDto wait, Instant now) throws Exception {
        if (context == null) throw new IllegalArgumentException("context is missing");
        if (now == null) throw new IllegalArgumentException("wait reminder sync time is required");
        SessionStore session = new SessionStore(context);
        String account = session.accountId();
        if (!session.isLoggedIn() || account == null || account.isBlank()) {
            throw new IllegalStateException("signed-in account is missing");
        }
        syncOne(context, account, wait, now);
    }

    /**
     * Example: " 42 " gives "wait-reminder:42".
     */
    public static String localId(String waitId) {
        if (waitId == null || waitId.isBlank()) throw new IllegalArgumentException("wait id is missing");
        return ID_PREFIX + waitId.trim();
    }

    /**
     * Inverse of localId: "wait-reminder:42" gives "42", and any id without the prefix gives ""
     * instead of throwing.
     */
    public static String waitId(String localId) {
        if (localId == null || !localId.startsWith(ID_PREFIX)) return "";
        return localId.substring(ID_PREFIX.length()).trim();
    }

    /**
     * Both markers must hold: a source text starting with "wait:" and an id from which waitId
     * recovers a non-blank server id.
     */
    public static boolean isWaitReminder(LocalSchedule row) {
        return row != null && row.sourceText != null && row.sourceText.startsWith(SOURCE_PREFIX)
                && !waitId(row.id).isBlank();
    }

    private static void syncOne(Context context, String account, WaitItemDto wait, Instant now) throws Exception {
        if (wait == null) throw new IllegalStateException("wait row is missing");
        String id = wait.id();
        WaitItemStatus waitStatus = wait.status();
        String localId = localId(id);
        // Three cases close instead of schedule: a closed status, no reminder time, or a reminder
        // at or before now; a reminder equal to now counts as past.
        if (waitStatus.isClosed()) {
            close(context, account, localId);
            return;
        }
        Instant reminderInstant = wait.reminderAt();
        if (reminderInstant == null) {
            close(context, account, localId);
            return;
        }
        long reminderAt = reminderInstant.toEpochMilli();
        if (reminderAt <= now.toEpochMilli()) {
            close(context, account, localId);
            return;
        }
        String title = context.getString(R.string.wait_reminder_schedule_title, wait.party(), wait.content());
        // The formatted title is cut to its first 160 characters.
        if (title.length() > 160) title = title.substring(0, 160);
        // Start and end are both the reminder instant, and the row is rebuilt from scratch each
        // time, replacing whatever was stored under this id.
        LocalSchedule row = new LocalSchedule(localId, account, title, reminderAt, reminderAt,
                LocalScheduleStatus.PENDING.name(), true, SOURCE_PREFIX + id, "NONE");
        row.deliveryKind = ReminderDeliveryPolicy.Kind.INFORMATION.name();
        SecretaryDatabase.get(context).schedules().save(row);
        AlarmScheduler.schedule(context, row, now);
    }

    /**
     * The alarm is cancelled regardless of owner, but the row's status is changed only when it
     * belongs to this account.
     */
    private static void close(Context context, String account, String localId) {
        AlarmScheduler.cancel(context, localId);
        LocalSchedule row = SecretaryDatabase.get(context).schedules().find(localId);
        if (row != null && account.equals(row.accountId)) {
            SecretaryDatabase.get(context).schedules().updateStatusOp(
                    localId, LocalScheduleStatus.CANCELLED.name(), "NONE", true, "");
        }
    }
}
