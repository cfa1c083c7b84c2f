/*
 * Keeps a per-account local table of schedule rows in step with the server and with the device's
 * alarms, notifications, calendar and widget. Each schedule has a root row, plus related rows
 * whose ids extend the schedule id. Server data comes in through syncAppliedSchedules,
 * syncFromRemote, applyReopened and dropMissingRemote, and all of it funnels through applyRemote,
 * upsert and upsertSchedule into persist. User actions such as snooze, reschedule, setReminder and
 * markFinished change rows directly and record a pending op with a mutation id. Mutations lock on
 * the class. Every path calls accountId(), which throws once the session's account differs from
 * the one captured at construction.
 */
package com.cyrotor.secretary.reminder;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import com.cyrotor.secretary.assistant.ActionReceiptDto;
import com.cyrotor.secretary.assistant.AssistantTurnDto;
import com.cyrotor.secretary.calendar.DeviceCalendar;
import com.cyrotor.secretary.data.LocalSchedule;
import com.cyrotor.secretary.data.ScheduleDao;
import com.cyrotor.secretary.data.SecretaryDatabase;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.dto.ScheduleDto;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.session.WorkbenchTips;
import com.cyrotor.secretary.shared.ReminderDeliveryPolicy;
import com.cyrotor.secretary.widget.SecretaryWidgetProvider;

import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public final class LocalReminderStore {
    /**
     * Thirty seconds. The same window serves two purposes: it bounds how long RECENTLY_CREATED
     * entries live, and it sets how late a just-created reminder may still be delivered in
     * resolvePastPending.
     */
    private static final long CREATED_DUE_NOW_WINDOW_MILLIS = 30_000;
    /**
     * Keys are "account:scheduleId" and values are the receipt time in epoch millis. The map is
     * static, so it is shared by every store instance. It is written in syncAppliedSchedules
     * outside the class lock, which is why a concurrent map is used.
     */
    private static final ConcurrentHashMap<String, Long> RECENTLY_CREATED = new ConcurrentHashMap<>();
    /**
     * Matches a 36-character UUID text in either letter case. It is used to recognise composite
     * `<uuid>-<uuid>` row ids.
     */
    private static final Pattern UUID_ID = Pattern.compile("(?i)^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$");
    private final Context context;
    private final SessionStore session;
    private final String account;
    private final Clock clock;

    /**
     * Uses the UTC system clock; the second constructor accepts any Clock so time can be fixed.
     */
    public LocalReminderStore(Context context) { this(context, Clock.systemUTC()); }
    public LocalReminderStore(Context context, Clock clock) {
        // The application context is kept so a long-lived store does not hold on to a
        // shorter-lived component.
        this.context = context.getApplicationContext();
        session = new SessionStore(this.context);
        // The account is read once here; accountId() later checks the session against this value.
        account = session.accountId();
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /**
     * Gathers schedule ids from APPLIED or UNDONE receipts and remembers newly created ones for
     * the due-now window. It then fetches and applies each schedule in insertion order. A failed
     * fetch does not stop the rest; only the last exception is rethrown, after every id has been
     * tried.
     */
    public void syncAppliedSchedules(AssistantTurnDto turn, ApiClient api) throws Exception {
        // Reminder lifecycle is fetched from the schedule record identified by the receipt ref.
        LinkedHashSet<String> scheduleIds = new LinkedHashSet<>();
        HashSet<String> createdScheduleIds = new HashSet<>();
        HashSet<String> timedScheduleIds = new HashSet<>();
        for (ActionReceiptDto receipt : turn.actionReceipts()) {
            // Receipts with any other status contribute nothing, not even an id to refresh.
            if (receipt.status() != ActionReceiptDto.Status.APPLIED && receipt.status() != ActionReceiptDto.Status.UNDONE) continue;
            boolean created = receipt.status() == ActionReceiptDto.Status.APPLIED
                    && "SCHEDULE_CREATED".equals(receipt.code());
            // && binds before ||, so timed means a created schedule or an applied
            // RECURRING_SCHEDULE_CREATED. An UNDONE receipt only adds to scheduleIds.
            boolean timed = created || receipt.status() == ActionReceiptDto.Status.APPLIED
                    && "RECURRING_SCHEDULE_CREATED".equals(receipt.code());
            for (ActionReceiptDto.ResultRef ref : receipt.resultRefs()) if ("SCHEDULE".equals(ref.type())) {
                scheduleIds.add(ref.id());
                if (created) createdScheduleIds.add(ref.id());
                if (timed) timedScheduleIds.add(ref.id());
            }
        }
        // Fails before anything is recorded if the account has already switched.
        String currentAccount = accountId();
        long receiptAt = Instant.now(clock).toEpochMilli();
        // Expired entries are dropped first so the map only holds recent creations.
        pruneRecentlyCreated(receiptAt);
        for (String id : createdScheduleIds) {
            // With a blank account nothing is remembered, and isRecentlyCreated would refuse such
            // a lookup anyway.
            if (!currentAccount.isBlank()) RECENTLY_CREATED.put(currentAccount + ":" + id, receiptAt);
        }
        Exception failure = null;
        for (String id : scheduleIds) {
            try {
                // The result is discarded; the call is there to throw if the account switched
                // mid-loop. The catch below stores that exception, so each later id fails the same
                // way and the account error is the one rethrown.
                accountId();
                ScheduleDto remote = api.schedule(id);
                // Checked before applyRemote so a mismatched response never writes a row under the
                // receipt's id.
                if (!id.equals(remote.id())) throw new IllegalStateException("schedule response id does not match receipt");
                // Taken after the network call, so "future" is judged against the time the data
                // arrived.
                Instant syncAt = Instant.now(clock);
                applyRemote(remote, false, createdScheduleIds.contains(id), syncAt);
                // The tip is marked only for timed creations with at least one PENDING reminder
                // strictly after syncAt. A reminder due exactly at syncAt does not count.
                if (timedScheduleIds.contains(id) && remote.reminders().stream().anyMatch(reminder -> reminder.status() == LocalReminderStatus.PENDING
                        && reminder.fireAt() != null && reminder.fireAt().isAfter(syncAt))) {
                    WorkbenchTips.markFutureReminderCreated(session);
                }
            } catch (Exception e) { failure = e; }
        }
        if (failure != null) throw failure;
    }

    /**
     * Age is measured as now minus receipt time. Example: at 40_000 an entry stamped 10_000 is
     * 30_000 old and is removed, while one stamped 10_001 stays.
     */
    private static void pruneRecentlyCreated(long nowMillis) {
        RECENTLY_CREATED.entrySet().removeIf(entry -> nowMillis - entry.getValue() >= CREATED_DUE_NOW_WINDOW_MILLIS);
    }

    /**
     * Returns true only for the current account's key within the window. Example: created at 5_000
     * and checked at 34_999 gives true; checked at 35_000, the entry is already pruned, so false.
     */
    private boolean isRecentlyCreated(String scheduleId, long nowMillis) {
        pruneRecentlyCreated(nowMillis);
        String currentAccount = accountId();
        if (currentAccount.isBlank() || scheduleId == null || scheduleId.isBlank()) return false;
        Long createdAt = RECENTLY_CREATED.get(currentAccount + ":" + scheduleId);
        return createdAt != null && nowMillis - createdAt < CREATED_DUE_NOW_WINDOW_MILLIS;
    }

    /**
     * Writes one root row whose reminder time equals its start, as PENDING with op NONE, so
     * persist arms an alarm at startAt. It returns false without writing for a null or blank id or
     * title, or a start at or below zero.
     */
    public boolean saveFollowup(String id, String title, long startAt, String source) {
        synchronized (LocalReminderStore.class) {
            if (id == null || id.isBlank() || title == null || title.isBlank() || startAt <= 0) return false;
            Instant now = Instant.now(clock);
            persist(new LocalSchedule(id, accountId(), title, startAt, startAt, LocalScheduleStatus.PENDING.name(), true, source, "NONE"), now);
            return true;
        }
    }

    /**
     * justCreated comes from RECENTLY_CREATED, so a sync arriving within 30 seconds of a creation
     * receipt can still deliver a reminder that is already due.
     */
    public void syncFromRemote(ScheduleDto item) throws Exception {
        Instant now = Instant.now(clock);
        applyRemote(item, false,
                item != null && isRecentlyCreated(item.id(), now.toEpochMilli()), now);
    }

    /**
     * reopen is true here, which skips keepLocalClosed and lets upsert overwrite a pending local
     * write.
     */
    public void applyReopened(ScheduleDto item) throws Exception {
        applyRemote(item, true, false, Instant.now(clock));
    }

    /**
     * The checks run in order: deferred remote status, remote closing status, locally closed row,
     * and finally upsert. A deferred status blocked by a pending local write falls through to the
     * later checks instead of returning.
     */
    private void applyRemote(ScheduleDto item, boolean reopen, boolean justCreated, Instant now)
            throws Exception {
        synchronized (LocalReminderStore.class) {
            if (item == null) throw new IllegalStateException("remote schedule response is missing");
            String id = item.id();
            LocalScheduleStatus status = item.status();
            LocalSchedule current = existing(id);
            // A deferred schedule is closed locally unless the local row still holds an unsynced
            // write.
            if (status.deferred() && !LocalReminderSyncPolicy.blockRemoteOverwrite(current)) {
                markFinished(id, status, true);
                return;
            }
            if (LocalReminderSyncPolicy.remoteClosesLocally(status)) {
                markFinished(id, status, true);
                return;
            }
            if (!reopen && LocalReminderSyncPolicy.keepLocalClosed(current, status)) {
                // A locally closed schedule is not re-armed by a remote row unless this is a reopen.
                return;
            }
            // A null source text is stored as an empty string.
            String source = item.sourceText() == null ? "" : item.sourceText();
            upsert(item, source, false, justCreated, reopen, now);
        }
    }

    /**
     * Cancels synced pending root rows of the current account whose start lies in the half-open
     * range [queryStartMillis, queryEndMillis) but whose id the server no longer lists. A null
     * list or a blank id throws before any row changes.
     */
    public void dropMissingRemote(Iterable<String> remotePendingIds,
            long queryStartMillis, long queryEndMillis) {
        synchronized (LocalReminderStore.class) {
            if (remotePendingIds == null) throw new IllegalArgumentException("remote pending ids are missing");
            // All ids are validated before the loop below, so a bad id leaves every row untouched.
            HashSet<String> remote = new HashSet<>();
            for (String id : remotePendingIds) {
                if (id == null || id.isBlank()) throw new IllegalArgumentException("remote pending id is invalid");
                remote.add(id);
            }
            String currentAccount = accountId();
            // With no signed-in account the call is a no-op rather than an error.
            if (currentAccount.isBlank()) return;
            for (LocalSchedule local : SecretaryDatabase.get(context).schedules().syncedPending(currentAccount)) {
                // Only root schedule ids (occurrence ids are longer) inside the queried range are pruned.
                if (local.id.length() > 36) continue;
                // Example: for the range 1_000 to 2_000, a row starting at 2_000 is kept and one
                // at 1_999 can be cancelled.
                if (local.startAtEpochMillis < queryStartMillis
                        || local.startAtEpochMillis >= queryEndMillis) continue;
                if (!remote.contains(local.id)) {
                    // serverOk is true, so the row ends synced with op NONE and its calendar entry
                    // is removed.
                    markFinished(local.id, LocalScheduleStatus.CANCELLED, true);
                }
            }
        }
    }

    /**
     * Maps a row id to its schedule id. "abc-3" and "abc-12" give "abc", while "abc-123" is
     * returned unchanged. A `<uuid>-<uuid>` id gives the left UUID, and null or blank gives "".
     * Any other id is returned as is.
     */
    public static String scheduleId(String reminderId) {
        if (reminderId == null || reminderId.isBlank()) return "";
        int index = reminderId.lastIndexOf('-');
        // Reminder IDs of the form `<schedule-id>-<index>`.
        if (index > 0 && reminderId.substring(index + 1).matches("\\d{1,2}")) {
            return reminderId.substring(0, index);
        }
        // Recurring reminder IDs are `<schedule-id>-<occurrence-id>`; reduce them
        // back to the owning schedule.
        if (reminderId.length() >= 73 && reminderId.charAt(36) == '-') {
            String left = reminderId.substring(0, 36);
            String right = reminderId.substring(37);
            if (UUID_ID.matcher(left).matches() && UUID_ID.matcher(right).matches()) return left;
        }
        return reminderId;
    }

    // Returns the occurrence part of a `<schedule-id>-<occurrence-id>` row id, or an
    // empty string when the id does not have that form.
    public static String occurrenceId(String reminderId) {
        // Example: "<uuid-a>-<uuid-b>" gives "<uuid-b>"; a 72-character id, or one without a dash
        // at index 36, gives "".
        if (reminderId == null || reminderId.length() < 73
                || reminderId.charAt(36) != '-') return "";
        String left = reminderId.substring(0, 36);
        String right = reminderId.substring(37);
        return UUID_ID.matcher(left).matches() && UUID_ID.matcher(right).matches() ? right : "";
    }

    /**
     * Treats the server as already up to date, so no pending op is recorded.
     */
    public boolean markFinished(String id, LocalScheduleStatus status) {
        return markFinished(id, status, true);
    }

    /**
     * Resolves the schedule's root row, falling back to the given id, and returns false unless a
     * row exists for the current account. It writes the status to the root, to the given row and
     * to every related row, and cancels their alarms and notifications. It then removes the
     * calendar entry if the server confirmed, and refreshes the widget.
     */
    public boolean markFinished(String id, LocalScheduleStatus status, boolean serverOk) {
        synchronized (LocalReminderStore.class) {
            if (id == null || id.isBlank() || status == null) return false;
            String scheduleId = scheduleId(id);
            if (scheduleId.isBlank()) return false;
            SecretaryDatabase db = SecretaryDatabase.get(context);
            LocalSchedule scheduleRow = db.schedules().find(scheduleId);
            if (scheduleRow == null) scheduleRow = db.schedules().find(id);
            if (!belongsToCurrent(scheduleRow)) return false;
            // A row never synced and still waiting on CREATE has nothing on the server to complete
            // or cancel, so it is written as synced with op NONE.
            boolean localNeverSynced = scheduleRow != null && !scheduleRow.synced
                    && "CREATE".equals(scheduleRow.pendingOp);
            boolean synced = serverOk || localNeverSynced;
            // Example: serverOk false on a synced row with COMPLETED gives op COMPLETE, synced
            // false and a fresh mutation id. Any other status gives op CANCEL.
            String op = synced ? "NONE" : status == LocalScheduleStatus.COMPLETED ? "COMPLETE" : "CANCEL";
            String mutationId = synced ? "" : UUID.randomUUID().toString();
            String currentAccount = accountId();
            db.schedules().updateStatusOp(scheduleId, status.name(), op, synced, mutationId);
            // When id is already the schedule id, this writes the same row a second time with the
            // same values.
            db.schedules().updateStatusOp(id, status.name(), op, synced, mutationId);
            if (!currentAccount.isBlank()) {
                for (LocalSchedule occurrence : db.schedules().findRelated(currentAccount, scheduleId, scheduleId + "-%")) {
                    db.schedules().updateStatusOp(occurrence.id, status.name(), op, synced, mutationId);
                    AlarmScheduler.cancel(context, occurrence.id);
                    // Notification ids are the row id's hashCode, the same convention used for the
                    // root below.
                    NotificationManagerCompat.from(context).cancel(occurrence.id.hashCode());
                }
            }
            AlarmScheduler.cancel(context, scheduleId);
            AlarmScheduler.cancel(context, id);
            NotificationManagerCompat.from(context).cancel(scheduleId.hashCode());
            NotificationManagerCompat.from(context).cancel(id.hashCode());
            // The device calendar entry is kept until the server has confirmed the change.
            if (serverOk) DeviceCalendar.remove(context, scheduleId);
            SecretaryWidgetProvider.requestRefresh(context, true);
            return true;
        }
    }

    /**
     * Re-arms a row, or its schedule's root if the row is missing, to fire after the delay, and
     * marks it PENDING and unsynced. It returns false if no row exists for the current account.
     */
    public boolean snooze(String id, long delayMs) {
        synchronized (LocalReminderStore.class) {
            Instant now = Instant.now(clock);
            String scheduleId = scheduleId(id);
            SecretaryDatabase db = SecretaryDatabase.get(context);
            LocalSchedule item = db.schedules().find(id);
            if (item == null) item = db.schedules().find(scheduleId);
            if (item == null || !belongsToCurrent(item)) return false;
            // The delay is floored at one minute. Example: now 0 with a 10_000 delay fires at
            // 60_000; a 90_000 delay fires at 90_000.
            long fireAt = now.toEpochMilli() + Math.max(60_000L, delayMs);
            item.reminderAtEpochMillis = fireAt;
            item.status = LocalScheduleStatus.PENDING.name();
            item.synced = false;
            // A local CREATE stays CREATE until it has been synced.
            if (!"CREATE".equals(item.pendingOp)) {
                item.pendingOp = "SNOOZE";
                item.pendingMutationId = UUID.randomUUID().toString();
            }
            persist(item, now);
            return true;
        }
    }

    /**
     * Moves the root and every related row to startAt, keeping each row's reminder offset. All
     * rows share one mutation id. A start at or before now, or a root not owned by the current
     * account, returns false with nothing written.
     */
    public boolean reschedule(String id, long startAt) {
        synchronized (LocalReminderStore.class) {
            Instant now = Instant.now(clock);
            String scheduleId = scheduleId(id);
            SecretaryDatabase db = SecretaryDatabase.get(context);
            LocalSchedule root = db.schedules().find(scheduleId);
            if (root == null) root = db.schedules().find(id);
            if (!belongsToCurrent(root) || startAt <= now.toEpochMilli()) return false;
            ArrayList<LocalSchedule> rows = new ArrayList<>();
            rows.add(root);
            rows.addAll(db.schedules().findRelated(accountId(), scheduleId, scheduleId + "-%"));
            String mutationId = UUID.randomUUID().toString();
            for (LocalSchedule row : rows) {
                // The offset must be read before startAtEpochMillis is overwritten. Example: start
                // 10:00 with reminder 09:45 gives an offset of -15 minutes, so a new start of
                // 14:00 gives a reminder at 13:45. A row with reminder 0 stays at 0.
                long lead = row.reminderAtEpochMillis > 0 ? row.reminderAtEpochMillis - row.startAtEpochMillis : 0;
                row.startAtEpochMillis = startAt;
                row.reminderAtEpochMillis = row.reminderAtEpochMillis > 0 ? startAt + lead : 0;
                row.status = LocalScheduleStatus.PENDING.name();
                row.synced = false;
                // A local CREATE stays CREATE until it has been synced.
                if (!"CREATE".equals(row.pendingOp)) {
                    row.pendingOp = "RESCHEDULE";
                    row.pendingMutationId = mutationId;
                }
                persist(row, now);
            }
            return true;
        }
    }

    /**
     * Sets an explicit reminder time on one row, or on the root as a fallback. It is recorded with
     * the same SNOOZE pending op that snooze uses.
     */
    public boolean setReminder(String id, long reminderAt) {
        synchronized (LocalReminderStore.class) {
            Instant now = Instant.now(clock);
            String scheduleId = scheduleId(id);
            SecretaryDatabase db = SecretaryDatabase.get(context);
            LocalSchedule item = db.schedules().find(id);
            if (item == null) item = db.schedules().find(scheduleId);
            // Example: with now at 0, a reminder at 60_000 is rejected and one at 60_001 is
            // accepted.
            if (!belongsToCurrent(item) || reminderAt <= now.toEpochMilli() + 60_000L) return false;
            item.reminderAtEpochMillis = reminderAt;
            item.status = LocalScheduleStatus.PENDING.name();
            item.synced = false;
            // A local CREATE stays CREATE until it has been synced.
            if (!"CREATE".equals(item.pendingOp)) {
                item.pendingOp = "SNOOZE";
                item.pendingMutationId = UUID.randomUUID().toString();
            }
            persist(item, now);
            return true;
        }
    }

    /**
     * True only for a current-account row whose pending op blocks a remote overwrite. A remote
     * sync would then leave the row alone unless it is a reopen.
     */
    public boolean hasPendingWrite(String id) {
        LocalSchedule item = existing(id);
        return belongsToCurrent(item) && LocalReminderSyncPolicy.blockRemoteOverwrite(item);
    }

    /**
     * Looks the id up directly, then as its schedule id. It does no account check, so callers must
     * check ownership themselves.
     */
    public LocalSchedule existing(String id) {
        if (id == null || id.isBlank()) return null;
        SecretaryDatabase db = SecretaryDatabase.get(context);
        LocalSchedule direct = db.schedules().find(id);
        return direct != null ? direct : db.schedules().find(scheduleId(id));
    }

    /**
     * Converts the DTO's reminders, with a null fire time becoming 0, and hands them to
     * upsertSchedule. The device calendar is pushed only when rows were written and the schedule
     * is PENDING.
     */
    private void upsert(
            ScheduleDto item, String rawText, boolean scheduleMissed, boolean justCreated,
            boolean overwritePendingWrite, Instant now) throws Exception {
        if (item == null) throw new IllegalStateException("schedule payload is missing");
        String scheduleId = item.id();
        String title = item.title();
        // startAt is required here; the other fields are validated inside upsertSchedule.
        if (item.startAt() == null) throw new IllegalStateException("schedule startAt is missing");
        long startAt = item.startAt().toEpochMilli();
        List<ScheduleDto.Reminder> rawParsed = item.reminders();
        List<LocalReminderRows.Reminder> parsed = new ArrayList<>();
        for (ScheduleDto.Reminder reminder : rawParsed) {
            parsed.add(new LocalReminderRows.Reminder(
                    reminder.id(), reminder.status(),
                    reminder.fireAt() == null ? 0L : reminder.fireAt().toEpochMilli()));
        }
        boolean localChanged = LocalReminderStore.this.upsertSchedule(
                scheduleId,
                title,
                startAt,
                item.status(),
                parsed,
                rawText,
                scheduleMissed,
                justCreated,
                overwritePendingWrite,
                now,
                item.deliveryKind(),
                item.allDay());
        if (!localChanged || item.status() != LocalScheduleStatus.PENDING) return;
        // Mirror the pending schedule into the device calendar.
        DeviceCalendar.push(context, item);
    }

    /**
     * Returns false without changes when the local row holds a pending write and
     * overwritePendingWrite is false. Otherwise it plans the reminder rows and saves each as
     * synced with op NONE. It cancels related rows not in the plan, then delivers due just-created
     * reminders. An empty plan stores only a root row with no reminder.
     */
    private boolean upsertSchedule(
            String scheduleId,
            String title,
            long startAt,
            LocalScheduleStatus scheduleStatus,
            List<LocalReminderRows.Reminder> parsed,
            String rawText,
            boolean scheduleMissed,
            boolean justCreated,
            boolean overwritePendingWrite,
            Instant now,
            ReminderDeliveryPolicy.Kind deliveryKind,
            boolean allDay) {
        synchronized (LocalReminderStore.class) {
            if (scheduleId == null || scheduleId.isBlank()) throw new IllegalStateException("schedule id is missing");
            if (title == null || title.isBlank()) throw new IllegalStateException("schedule title is missing");
            if (scheduleStatus == null) throw new IllegalStateException("schedule status is missing");
            if (parsed == null) throw new IllegalStateException("schedule reminders are missing");
            String currentAccount = accountId();
            if (currentAccount.isBlank()) throw new IllegalStateException("signed-in account is missing");
            LocalSchedule current = existing(scheduleId);
            if (!overwritePendingWrite && belongsToCurrent(current)
                    && LocalReminderSyncPolicy.blockRemoteOverwrite(current)) return false;

            // Cancel alarms and notifications of occurrences up to the latest acknowledged one.
            long acknowledged = parsed.stream()
                    .filter(r -> r.status() == LocalReminderStatus.ACKNOWLEDGED)
                    .mapToLong(LocalReminderRows.Reminder::fireAtEpochMillis)
                    .max().orElse(0);
            if (acknowledged > 0) {
                for (LocalSchedule accepted : SecretaryDatabase.get(context).schedules()
                        .findRelated(currentAccount, scheduleId, scheduleId + "-%")) {
                    if (accepted.reminderAtEpochMillis > 0
                            && accepted.reminderAtEpochMillis <= acknowledged) {
                        AlarmScheduler.cancel(context, accepted.id);
                        NotificationManagerCompat.from(context).cancel(accepted.id.hashCode());
                    }
                }
            }
            long nowMillis = now.toEpochMilli();
            // The first lambda says whether a timed occurrence that is still ringing or retrying
            // stays active. The second returns the fire time for a past pending reminder, or -1
            // from resolvePastPending.
            List<LocalReminderRows.Row> rows = LocalReminderRows.planResolved(
                    scheduleId, scheduleStatus, startAt, parsed, nowMillis,
                    scheduleMissed,
                    (id, fireAt) -> deliveryKind == ReminderDeliveryPolicy.Kind.TIMED
                            && keepActiveOccurrence(id, fireAt, now),
                    (id, fireAt) -> resolvePastPending(
                            id, fireAt, startAt, justCreated, deliveryKind, now));
            // Only a PENDING status writes anything here; persistPendingWithoutAlarm returns early
            // for other statuses, yet true is still returned.
            if (rows.isEmpty()) {
                persistPendingWithoutAlarm(scheduleId, title, startAt, rawText, scheduleStatus,
                        deliveryKind, allDay);
                return true;
            }
            HashSet<String> activeReminderIds = new HashSet<>();
            ArrayList<LocalSchedule> immediate = new ArrayList<>();
            for (LocalReminderRows.Row row : rows) {
                // Remote rows are saved as synced with op NONE, and persist clears their mutation
                // id.
                LocalSchedule item = new LocalSchedule(
                        row.id(), accountId(), title, row.startAtEpochMillis(),
                        row.fireAtEpochMillis(), row.status().name(), true, rawText, "NONE");
                item.deliveryKind = deliveryKind.name();
                item.allDay = allDay;
                persist(item, now);
                activeReminderIds.add(row.id());
                // A just-created reminder that is already due and has not played yet
                // is delivered right away.
                if (justCreated && row.fireAtEpochMillis() <= now.toEpochMilli()
                        && !ReminderRinging.isPlayed(
                                context, currentAccount, row.id(), row.fireAtEpochMillis())) {
                    immediate.add(item);
                }
            }
            // Occurrences that are no longer planned are cancelled.
            for (LocalSchedule legacy : SecretaryDatabase.get(context).schedules()
                    .findRelated(currentAccount, scheduleId, scheduleId + "-%")) {
                if (!activeReminderIds.contains(legacy.id)) {
                    SecretaryDatabase.get(context).schedules().updateStatus(
                            legacy.id, LocalScheduleStatus.CANCELLED.name());
                    AlarmScheduler.cancel(context, legacy.id);
                }
            }
            for (LocalSchedule item : immediate) {
                // Removing the entry makes a later sync within the window see justCreated as
                // false, so the reminder is not delivered twice.
                RECENTLY_CREATED.remove(currentAccount + ":" + scheduleId);
                ReminderReceiver.deliverNow(context, item);
            }
            return true;
        }
    }

    /**
     * Returns fireAt to keep a past reminder or -1 to drop it. A past reminder is kept if a timed
     * occurrence is still active, or if the schedule was just created, the reminder fell due under
     * 30 seconds ago, it sits under 30 seconds after the schedule start, and it has not played.
     */
    private long resolvePastPending(
            String reminderId, long fireAt, long scheduleStartAt, boolean justCreated,
            ReminderDeliveryPolicy.Kind deliveryKind, Instant now) {
        if (deliveryKind == ReminderDeliveryPolicy.Kind.TIMED
                && keepActiveOccurrence(reminderId, fireAt, now)) {
            return fireAt;
        }
        long nowMillis = now.toEpochMilli();
        // Example: start and fireAt at 12:00:00 with now at 12:00:10 gives fireAt; at 12:00:30 the
        // age reaches 30_000, so the result is -1.
        boolean createdDueNow = justCreated
                && nowMillis >= fireAt
                && nowMillis - fireAt < CREATED_DUE_NOW_WINDOW_MILLIS
                && fireAt - scheduleStartAt < CREATED_DUE_NOW_WINDOW_MILLIS
                && !ReminderRinging.isPlayed(context, accountId(), reminderId, fireAt);
        return createdDueNow ? fireAt : -1;
    }

    /**
     * True at once if the ringing service has a request for this occurrence. Otherwise the stored
     * row must belong to the current account, allow retries, be PENDING and still carry the same
     * fire time.
     */
    private boolean keepActiveOccurrence(String reminderId, long fireAt, Instant now) {
        if (ReminderRingingService.isRequested(reminderId, fireAt)) return true;
        LocalSchedule current = SecretaryDatabase.get(context).schedules().find(reminderId);
        if (!belongsToCurrent(current)
                || !ReminderRinging.retryAllowed(context, current, now)
                || !LocalScheduleStatus.PENDING.name().equals(current.status)
                || current.reminderAtEpochMillis != fireAt) return false;
        // && binds before ||: either retries are active, or the occurrence fired under three
        // minutes (180_000 ms) ago and ringing is enabled for the row's account.
        return AlarmScheduler.hasActiveRetries(context, reminderId)
                || now.toEpochMilli() - fireAt < 180_000L
                        && ReminderRinging.enabled(context, current.accountId);
    }

    /**
     * For a PENDING schedule with no planned reminder, it saves the root with reminder 0 and no
     * alarm. It then cancels every other related row. Any other status returns without writing.
     */
    private void persistPendingWithoutAlarm(
            String scheduleId,
            String title,
            long startAt,
            String rawText,
            LocalScheduleStatus scheduleStatus,
            ReminderDeliveryPolicy.Kind deliveryKind,
            boolean allDay) {
        if (scheduleStatus != LocalScheduleStatus.PENDING) return;
        if (scheduleId == null || scheduleId.isBlank()) throw new IllegalStateException("schedule id is missing");
        if (title == null || title.isBlank()) throw new IllegalStateException("schedule title is missing");
        LocalSchedule item = new LocalSchedule(
                scheduleId, accountId(), title, startAt, 0L, LocalScheduleStatus.PENDING.name(),
                true, rawText, "NONE");
        item.deliveryKind = deliveryKind.name();
        item.allDay = allDay;
        persistWithoutAlarm(item);
        AlarmScheduler.cancel(context, scheduleId);
        String currentAccount = accountId();
        if (currentAccount.isBlank()) return;
        for (LocalSchedule occurrence : SecretaryDatabase.get(context).schedules().findRelated(
                currentAccount, scheduleId, scheduleId + "-%")) {
            // The root can appear among the related rows; it is skipped so it stays PENDING.
            if (scheduleId.equals(occurrence.id)) continue;
            SecretaryDatabase.get(context).schedules().updateStatus(
                    occurrence.id, LocalScheduleStatus.CANCELLED.name());
            AlarmScheduler.cancel(context, occurrence.id);
        }
    }

    /**
     * Normalises and validates the row, stops a ringing occurrence whose timing or kind changed,
     * and drops retries for non-timed kinds. It then saves the row and arms its alarm. The save
     * comes before scheduling, so the alarm is set from the stored row's values.
     */
    private void persist(LocalSchedule item, Instant now) {
        if (item == null) throw new IllegalStateException("local schedule is missing");
        if (now == null) throw new IllegalArgumentException("local schedule time is required");
        // Fill in the current account; a blank account is never persisted.
        if (item.accountId == null || item.accountId.isBlank()) {
            item.accountId = accountId();
        }
        if (item.accountId.isBlank()) throw new IllegalStateException("signed-in account is missing");
        if (item.id == null || item.id.isBlank()) throw new IllegalStateException("local schedule id is missing");
        if (item.title == null || item.title.isBlank()) throw new IllegalStateException("local schedule title is missing");
        if (item.pendingOp == null || item.pendingOp.isBlank()) item.pendingOp = "NONE";
        // A synced row or a non-pending op never keeps a mutation id. An unsynced pending write
        // without one throws before anything is saved.
        if (item.synced || !LocalReminderSyncPolicy.isPendingWrite(item.pendingOp)) {
            item.pendingMutationId = "";
        } else if (item.pendingMutationId == null || item.pendingMutationId.isBlank()) {
            throw new IllegalStateException("pending schedule mutation ID is missing");
        }
        ScheduleDao dao = SecretaryDatabase.get(context).schedules();
        // Read before save so the comparison below sees the old reminder time and delivery kind.
        LocalSchedule previous = dao.find(item.id);
        // Stop a ringing occurrence whose reminder time or delivery kind changed.
        if (previous != null && (previous.reminderAtEpochMillis != item.reminderAtEpochMillis
                || !previous.deliveryKind.equals(item.deliveryKind))) {
            ReminderRingingService.stopOccurrence(item.id);
        }
        if (!ReminderDeliveryPolicy.Kind.TIMED.name().equals(item.deliveryKind)) {
            // Only timed reminders keep alarm retries.
            AlarmScheduler.finishRetries(context, item.id);
        }
        dao.save(item);
        AlarmScheduler.schedule(context, item, now);
    }

    /**
     * Same validation as persist, but the mutation id is always cleared. Nothing is done about
     * alarms, retries or ringing, so the caller handles alarm cancellation.
     */
    private void persistWithoutAlarm(LocalSchedule item) {
        if (item == null) throw new IllegalStateException("local schedule is missing");
        if (item.accountId == null || item.accountId.isBlank()) item.accountId = accountId();
        if (item.accountId.isBlank()) throw new IllegalStateException("signed-in account is missing");
        if (item.id == null || item.id.isBlank()) throw new IllegalStateException("local schedule id is missing");
        if (item.title == null || item.title.isBlank()) throw new IllegalStateException("local schedule title is missing");
        if (item.pendingOp == null || item.pendingOp.isBlank()) item.pendingOp = "NONE";
        item.pendingMutationId = "";
        SecretaryDatabase.get(context).schedules().save(item);
    }

    /**
     * False for a null row, a blank current account or another account's row. It can also throw
     * through accountId().
     */
    private boolean belongsToCurrent(LocalSchedule item) {
        String current = accountId();
        return item != null && !current.isBlank() && current.equals(item.accountId);
    }

    /**
     * Every operation that starts after the session switches accounts fails here instead of
     * writing rows under the old account.
     */
    private String accountId() {
        if (!account.equals(session.accountId())) {
            throw new IllegalStateException("reminder account changed during sync");
        }
        return account;
    }
}
