/*
 * Runs a background sync for the signed-in account: it first pushes locally pending schedule
 * mutations to the server, then pulls device-calendar data, quiet-hour settings, remote schedules,
 * wait items and ledger sharing state into local stores. enqueue schedules it as unique one-shot
 * work that needs a network connection, and doWork runs the stages in a fixed order, each in its
 * own try block, so a failing stage marks the run for retry without stopping later stages. Between
 * stages doWork re-reads the session account and ends with success if it changed, so data fetched
 * for one account is not written under another. writeArgs builds the JSON arguments for each
 * pushed mutation.
 */
package com.cyrotor.secretary.network;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cyrotor.secretary.calendar.DeviceCalendar;
import com.cyrotor.secretary.data.LocalSchedule;
import com.cyrotor.secretary.data.SecretaryDatabase;
import com.cyrotor.secretary.network.dto.LedgerSharingDto;
import com.cyrotor.secretary.network.dto.ScheduleDto;
import com.cyrotor.secretary.network.dto.WaitItemDto;
import com.cyrotor.secretary.reminder.FollowUpNotificationWorker;
import com.cyrotor.secretary.reminder.LedgerInvitationNotifications;
import com.cyrotor.secretary.reminder.LocalReminderStore;
import com.cyrotor.secretary.reminder.LocalReminderSyncPolicy;
import com.cyrotor.secretary.reminder.LocalScheduleStatus;
import com.cyrotor.secretary.reminder.ReminderBootstrap;
import com.cyrotor.secretary.reminder.WaitReminderStore;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.widget.SecretaryWidgetProvider;

import java.time.Clock;
import java.time.Instant;
import java.util.Objects;

import org.json.JSONObject;

public class SyncWorker extends Worker {
    /**
     * Unique work name; with the KEEP policy, enqueueing while a run under this name is still
     * pending or running keeps that run and drops the new request.
     */
    private static final String UNIQUE_NOW = "schedule-sync-now";

    /**
     * Source of the current time; the three-argument constructor lets a caller supply a fixed
     * clock, while the two-argument one, which WorkManager's default factory calls, uses system
     * UTC.
     */
    private final Clock clock;

    public SyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        this(context, params, Clock.systemUTC());
    }

    public SyncWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params,
            @NonNull Clock clock) {
        super(context, params);
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /**
     * Requests the follow-up notification worker, then enqueues a single sync run that waits until
     * a network connection is available; WorkManager is obtained from the application context.
     */
    public static void enqueue(@NonNull Context context) {
        FollowUpNotificationWorker.request(context);
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniqueWork(
                UNIQUE_NOW,
                ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(SyncWorker.class).setConstraints(constraints).build());
    }

    @NonNull
    @Override
    public Result doWork() {
        // Read once so every push and pull stage in this run judges past and expired times against
        // the same instant.
        Instant now = Instant.now(clock);
        SessionStore session = new SessionStore(getApplicationContext());
        // Being signed out returns success rather than retry, so WorkManager does not reschedule a
        // run that has nothing to do.
        if (!session.isLoggedIn()) return Result.success();
        FollowUpNotificationWorker.request(getApplicationContext());
        String accountId = session.accountId();
        if (accountId.isBlank()) return Result.success();
        ApiClient api = session.api();
        // Cached alarms are suspended before local rows are rewritten; they are re-armed at the
        // end only if the remote schedule pull succeeded.
        ReminderBootstrap.suspendCachedAlarmsForSync(getApplicationContext());
        // Collects failures from every stage; the run returns retry if any stage set it and
        // success otherwise.
        boolean retry = false;
        boolean scheduleRemoteSynced = false;
        SecretaryDatabase database = SecretaryDatabase.get(getApplicationContext());
        database.schedules().deleteOrphans();
        // Each row from this snapshot is re-read by id below, because it may have been synced,
        // deleted or given a newer mutation since the list was taken.
        for (LocalSchedule unsynced : database.schedules().unsynced(accountId)) {
            if (!accountId.equals(session.accountId())) return Result.success();
            if (!accountId.equals(unsynced.accountId)) continue;
            LocalSchedule schedule = null;
            try {
                schedule = database.schedules().find(unsynced.id);
                if (schedule == null || !accountId.equals(schedule.accountId) || schedule.synced) continue;
                // A blank action means there is nothing to send; a blank for any operation other
                // than NONE leaves the row pending and asks for a retry.
                String action = LocalReminderSyncPolicy.actOperation(schedule.pendingOp);
                if (action.isBlank()) {
                    if (!"NONE".equals(schedule.pendingOp)) retry = true;
                    continue;
                }
                // A create that is no longer pending or already lies in the past is
                // expired locally instead of being sent.
                if ("CREATE".equals(schedule.pendingOp)) {
                    // The create is judged by its start time: it is expired when its status is no
                    // longer PENDING or it starts earlier than now minus the past tolerance.
                    java.time.Instant reminderTime = java.time.Instant.ofEpochMilli(schedule.startAtEpochMillis);
                    if (LocalScheduleStatus.require(schedule.status, "local schedule status")
                            != LocalScheduleStatus.PENDING
                            || reminderTime.isBefore(now.minus(
                            com.cyrotor.secretary.shared.ProductDefaults.SCHEDULE_PAST_TOLERANCE))) {
                        // Expire only against the exact mutation ID that was evaluated;
                        // otherwise leave the row retryable.
                        if (schedule.pendingMutationId == null || schedule.pendingMutationId.isBlank()
                                || database.schedules().expirePendingCreate(
                                schedule.id, schedule.pendingMutationId) != 1) {
                            retry = true;
                        }
                        continue;
                    }
                }
                // Captured before the call so that markSynced matches exactly the mutation whose
                // arguments were sent; writeArgs throws for a missing ID or incomplete payload,
                // which the catch turns into a retry.
                String requestId = schedule.pendingMutationId;
                if (requestId == null || requestId.isBlank()) {
                    retry = true;
                    continue;
                }
                api.commitAssistantActDto(
                        LocalReminderSyncPolicy.actType(),
                        LocalReminderSyncPolicy.actId(
                                schedule.pendingOp,
                                LocalReminderStore.scheduleId(schedule.id)),
                        action,
                        writeArgs(schedule, now));
                // Only the mutation that was sent is marked synced; a newer local
                // mutation stays pending.
                if (database.schedules().markSynced(schedule.id, requestId) != 1) {
                    // markSynced changed no row, so the row is re-read: if it is gone or still
                    // unsynced the run retries, and if another path already marked it synced
                    // nothing more is needed.
                    LocalSchedule latest = database.schedules().find(schedule.id);
                    if (latest == null || !latest.synced) {
                        retry = true;
                    }
                }
            } catch (Exception error) {
                // A create the server rejects as past is expired; any other failure is retried.
                if (pastRejected(error) && schedule != null
                        && "CREATE".equals(schedule.pendingOp)) {
                    // schedule is still null when find threw, so no expiry is tried then; the
                    // expiry matches the evaluated mutation ID, so a newer mutation makes it fail
                    // and the run retries.
                    if (database.schedules().expirePendingCreate(
                            schedule.id, schedule.pendingMutationId) != 1) retry = true;
                } else retry = true;
            }
        }
        if (!accountId.equals(session.accountId())) return Result.success();
        try {
            // A failed calendar pull only sets retry; the remaining stages still run.
            DeviceCalendar.pull(getApplicationContext(), api, now);
        } catch (Exception ignored) {
            retry = true;
        }
        try {
            // Quiet hours and quiet mode are saved under the account captured at the start; if the
            // hours request fails, the mode is not fetched in this run.
            var quiet = api.quietHours();
            session.saveQuietHours(accountId, quiet.start(), quiet.end());
            var quietMode = api.quietMode();
            session.saveQuietMode(accountId, quietMode.quiet(), quietMode.until());
        } catch (Exception ignored) {
            retry = true;
        }
        try {
            // Each remote schedule is merged into local storage, and the ids of those still
            // PENDING are collected for the drop step below.
            java.util.List<ScheduleDto> items = api.schedulesForSync();
            if (!accountId.equals(session.accountId())) return Result.success();
            LocalReminderStore localReminders = new LocalReminderStore(getApplicationContext(), clock);
            java.util.List<String> pendingIds = new java.util.ArrayList<>();
            for (ScheduleDto schedule : items) {
                if (!accountId.equals(session.accountId())) {
                    return Result.success();
                }
                localReminders.syncFromRemote(schedule);
                if (schedule.status()
                        == com.cyrotor.secretary.reminder.LocalScheduleStatus.PENDING) {
                    pendingIds.add(schedule.id());
                }
            }
            // Drop local rows that are missing from the remote pending set within the sync window.
            com.cyrotor.secretary.shared.SyncTimeWindows.Window window =
                    com.cyrotor.secretary.shared.SyncTimeWindows.schedules(now);
            localReminders.dropMissingRemote(
                    pendingIds,
                    window.from().toEpochMilli(),
                    window.to().toEpochMilli());
            // Set only after every item was merged and the drop finished, so a partial pull does
            // not trigger the alarm restore.
            scheduleRemoteSynced = true;
        } catch (Exception ignored) {
            retry = true;
        }
        if (!accountId.equals(session.accountId())) return Result.success();
        try {
            java.util.List<WaitItemDto> waits = api.waits();
            if (!accountId.equals(session.accountId())) return Result.success();
            // The waits are written only after the account check that follows the fetch, using the
            // run's fixed now.
            WaitReminderStore.syncAll(getApplicationContext(), waits, now);
        } catch (Exception ignored) {
            retry = true;
        }
        if (!accountId.equals(session.accountId())) return Result.success();
        try {
            java.util.List<LedgerSharingDto.Summary> items = api.ledgerShares();
            // Defaults to an empty list, so invitation notifications are synced even when the
            // settlement request fails; only a failure of ledgerShares or of the sync itself sets
            // retry.
            java.util.List<LedgerSharingDto.PendingSettlement> settlements = java.util.Collections.emptyList();
            try {
                settlements = api.pendingLedgerSettlements();
            } catch (Exception ignored) {
                // A settlement failure does not block invitation notifications.
            }
            LedgerInvitationNotifications.sync(
                    getApplicationContext(),
                    accountId,
                    items,
                    settlements);
        } catch (Exception ignored) {
            retry = true;
        }
        // Re-arm schedule alarms once the remote schedules were synced.
        if (scheduleRemoteSynced) {
            // Reads the clock again rather than reusing now, since the pull stages above may have
            // taken noticeable time.
            ReminderBootstrap.restoreScheduleAlarms(
                    getApplicationContext(), Instant.now(clock));
        }
        // Refresh the widget only if the same account is still signed in.
        if (session.isLoggedIn() && accountId.equals(session.accountId())) {
            SecretaryWidgetProvider.requestRefresh(getApplicationContext());
        }
        return retry ? Result.retry() : Result.success();
    }

    // Builds the action arguments for a pending local schedule mutation, bound to
    // its mutation ID as clientOpId.
    public static JSONObject writeArgs(LocalSchedule schedule, Instant now) throws Exception {
        // now must be non-null even when schedule is null; a null schedule yields a null result
        // rather than an exception.
        Objects.requireNonNull(now, "now");
        if (schedule == null) {
            return null;
        }
        // The ID is trimmed before use, so a whitespace-only mutation ID counts as missing and
        // throws.
        String clientOpId = schedule.pendingMutationId == null
                ? "" : schedule.pendingMutationId.trim();
        if (clientOpId.isBlank()) {
            throw new IllegalStateException("pending schedule mutation ID is missing");
        }
        JSONObject payload;
        if ("SNOOZE".equals(schedule.pendingOp)) {
            // Example: a reminder 150 s after now gives delay 150000, 150000 / 60000 = 2.5,
            // rounded up to 3 minutes; a reminder already past is clamped to 60000 ms, giving 1
            // minute.
            long delay = Math.max(60_000L, schedule.reminderAtEpochMillis - now.toEpochMilli());
            // Round the remaining delay up to whole minutes, at least one.
            payload = new JSONObject().put("delayMinutes", Math.max(1, (int) Math.ceil(delay / 60_000.0)));
            // Include the occurrence when one is known.
            String occurrenceId = LocalReminderStore.occurrenceId(schedule.id);
            if (occurrenceId != null && !occurrenceId.isBlank()) {
                payload.put("occurrenceId", occurrenceId);
            }
        } else if ("RESCHEDULE".equals(schedule.pendingOp)) {
            // Instant.toString gives an ISO-8601 UTC timestamp such as 2024-01-01T09:00:00Z.
            payload = new JSONObject().put("startAt",
                    Instant.ofEpochMilli(schedule.startAtEpochMillis).toString());
        } else if ("CREATE".equals(schedule.pendingOp)) {
            // A create needs the local title and the original source text; the
            // local marker is stripped from the title.
            if (schedule.title == null || schedule.title.isBlank() ||
                    schedule.sourceText == null || schedule.sourceText.isBlank()) {
                throw new IllegalStateException("local schedule create payload is incomplete");
            }
            String source = schedule.sourceText;
            // The same source text is sent as both content and sourceText.
            payload = new JSONObject()
                    .put("title", schedule.title.replace("（本地）", ""))
                    .put("content", source)
                    .put("sourceText", source)
                    .put("startAt",
                            Instant.ofEpochMilli(schedule.startAtEpochMillis).toString());
        } else if ("COMPLETE".equals(schedule.pendingOp) || "CANCEL".equals(schedule.pendingOp)) {
            // Complete and cancel carry no fields of their own; only the clientOpId added below.
            payload = new JSONObject();
        } else {
            throw new IllegalStateException("pending schedule operation is unsupported");
        }
        // clientOpId is added last, so every supported operation's payload carries it.
        return payload.put("clientOpId", clientOpId);
    }

    private static boolean pastRejected(Exception error) {
        // String.valueOf turns a null message into "null", so an exception without a message never
        // matches; the check is a plain substring match on the message text.
        return String.valueOf(error.getMessage()).contains("PAST_SCHEDULE");
    }

    /**
     * Returns the trimmed string under key; a null object, an absent key, a non-string value or a
     * blank string throws, with label naming the object in the message.
     */
    private static String requiredText(JSONObject value, String key, String label) {
        Object raw = value == null ? null : value.opt(key);
        if (raw instanceof String && !((String) raw).trim().isBlank()) {
            return ((String) raw).trim();
        }
        throw new IllegalStateException(label + " is missing " + key);
    }
}
