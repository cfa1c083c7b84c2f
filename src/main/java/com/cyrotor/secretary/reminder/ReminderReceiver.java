/*
 * Handles reminder alarm broadcasts and the notification and ringing button broadcasts.
 * `onReceive` routes them in order: ringing stop and snooze by Intent action, then dismiss and
 * confirm buttons via the "action" extra, and finally alarm fires. Alarm fires run `fire` on a
 * background thread kept alive with `goAsync`. `fire` and the ringing snooze both lock on
 * `LocalReminderStore.class`, so their status checks and writes never interleave. `fire` drops
 * stale or rescheduled alarms and then either starts the ringing service or posts the ordinary
 * notification, clearing retries either way. `deliverNow` runs `fire` synchronously on the
 * caller's thread.
 */
package com.cyrotor.secretary.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.cyrotor.secretary.data.LocalSchedule;
import com.cyrotor.secretary.network.SyncWorker;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.widget.SecretaryWidgetProvider;

import java.time.Clock;
import java.time.Instant;

public class ReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The tapped button name travels in the "action" extra, separate from the Intent action
        // that ringing controls use.
        String tappedAction = intent == null ? "" : intent.getStringExtra("action");
        String id = intent == null ? null : intent.getStringExtra("id");
        String action = intent == null ? null : intent.getAction();
        if ("stop-ringing".equals(action) || "snooze-ringing".equals(action)) {
            handleRingingAction(context, intent, id, "snooze-ringing".equals(action));
            return;
        }
        ReminderTap tap = ReminderTap.of(tappedAction);
        if (tap == ReminderTap.DISMISS) {
            // Dismiss cancels by the same hash formula `ReminderNotifier` posts with, then ends
            // retries. No session check is made.
            NotificationManagerCompat.from(context).cancel(id == null || id.isBlank() ? 1 : id.hashCode());
            AlarmScheduler.finishRetries(context, id);
            return;
        }
        if (tap == ReminderTap.CONFIRM_COMPLETE && id != null) {
            openConfirm(context, id, true, false);
            return;
        }
        if (tap == ReminderTap.CONFIRM_SNOOZE && id != null) {
            openConfirm(context, id, false, true);
            return;
        }
        // Only alarm fires reach this point; they need a non-blank id and a logged-in account.
        if (id == null || id.isBlank()) return;
        SessionStore session = new SessionStore(context);
        if (!session.isLoggedIn() || session.accountId().isBlank()) return;
        // `goAsync` keeps the broadcast alive while the thread reads the database. `finish` sits
        // in finally, so it runs even if `fire` throws.
        PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                fire(context, intent, id);
            } finally {
                pending.finish();
            }
        }, "astra-reminder-fire").start();
    }

    /**
     * Builds the extras an alarm would carry, with attempt 0 and ringFireAt equal to the reminder
     * time, so the staleness checks in `fire` pass. It returns quietly when the schedule has no id
     * or no reminder time.
     */
    public static void deliverNow(Context context, LocalSchedule schedule) {
        if (context == null || schedule == null || schedule.id == null
                || schedule.id.isBlank() || schedule.reminderAtEpochMillis <= 0L) return;
        Context app = context.getApplicationContext();
        Intent intent = new Intent(app, ReminderReceiver.class)
                .putExtra("id", schedule.id)
                .putExtra("title", schedule.title)
                .putExtra("attempt", 0)
                .putExtra("ringFireAt", schedule.reminderAtEpochMillis);
        new ReminderReceiver().fire(app, intent, schedule.id);
    }

    private void fire(Context context, Intent intent, String id) {
        synchronized (LocalReminderStore.class) {
            LocalSchedule schedule = new LocalReminderStore(context).existing(id);
            // A missing or non-PENDING schedule means the alarm is stale, so its alarm and any
            // notification are removed.
            if (schedule == null || LocalScheduleStatus.require(schedule.status, "local schedule status")
                    != LocalScheduleStatus.PENDING) {
                AlarmScheduler.cancel(context, id);
                NotificationManagerCompat.from(context).cancel(id == null || id.isBlank() ? 1 : id.hashCode());
                return;
            }
            int attempt = intent == null ? 0 : intent.getIntExtra("attempt", 0);
            long expectedFireAt = intent == null ? 0L : intent.getLongExtra("ringFireAt", 0L);
            Instant now = Instant.now(Clock.systemUTC());
            // Skips when there is no reminder time or the reminder is still in the future. It also
            // skips a first alarm whose ringFireAt no longer matches the stored time (for example
            // 1000 carried against a stored 2000 after rescheduling) and a retry that is no longer
            // current.
            if (schedule.reminderAtEpochMillis <= 0L || schedule.reminderAtEpochMillis > now.toEpochMilli()
                    || (attempt == 0 && expectedFireAt != 0L && expectedFireAt != schedule.reminderAtEpochMillis)
                    || (attempt > 0 && !AlarmScheduler.isCurrentRetry(context, id, attempt, expectedFireAt))) return;
            SessionStore session = new SessionStore(context);
            if (!session.isLoggedIn() || !session.accountId().equals(schedule.accountId)) return;
            // When a retry is not allowed, retries end and only a silent notification is shown.
            if (attempt > 0 && !ReminderRinging.retryAllowed(context, schedule, now)) {
                AlarmScheduler.finishRetries(context, id);
                ReminderNotifier.show(context, intent, true);
                return;
            }
            // Claiming the schedule for this fire time makes a second delivery of the same fire
            // time return here.
            if (expectedFireAt > 0L && !ReminderRinging.claim(context, schedule, expectedFireAt)) return;
            // Ringing plays only within 3 minutes (180000 ms) of the expected time. An alarm
            // arriving 240000 ms late falls through to a silent notification.
            boolean playRinging = expectedFireAt <= 0L
                    || now.toEpochMilli() - expectedFireAt < 180_000L;
            if (expectedFireAt > 0L && playRinging && ReminderRinging.canStart(context, schedule)) {
                AlarmScheduler.finishRetries(context, id);
                // If the ringing service fails to start, control falls through to the
                // notification.
                if (ReminderRingingService.start(context, schedule, attempt)) {
                    SecretaryWidgetProvider.requestRefresh(context, true);
                    return;
                }
            }
            // Ringing did not start; the ordinary notification fallback still has to post.
            ReminderNotifier.show(context, intent, !playRinging || session.inQuietHours(now));
            AlarmScheduler.finishRetries(context, id);
        }
    }

    /**
     * The "account" extra must match the logged-in account. Stop ends the whole ringing group;
     * snooze proceeds only if this exact ringing was stopped.
     */
    private void handleRingingAction(Context context, Intent intent, String id, boolean snooze) {
        SessionStore session = new SessionStore(context);
        String account = intent.getStringExtra("account");
        if (!session.isLoggedIn() || !session.accountId().equals(account)) return;
        long expectedFireAt = intent.getLongExtra("ringFireAt", 0L);
        if (!snooze) {
            ReminderRingingService.stopGroup(context, id, expectedFireAt);
            return;
        }
        if (!ReminderRingingService.stop(id, expectedFireAt)) return;
        AlarmScheduler.finishRetries(context, id);
        PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                // Under the store lock, the session, account, PENDING status and unchanged
                // reminder time are all rechecked, so a reminder edited meanwhile is not snoozed.
                // A successful 300000 ms (5 minute) snooze triggers a sync and a change notice.
                synchronized (LocalReminderStore.class) {
                    if (!session.isLoggedIn() || !session.accountId().equals(account)) return;
                    LocalReminderStore store = new LocalReminderStore(context);
                    LocalSchedule current = store.existing(id);
                    if (current == null || !account.equals(current.accountId)
                            || !LocalScheduleStatus.PENDING.name().equals(current.status)
                            || current.reminderAtEpochMillis != expectedFireAt) return;
                    if (store.snooze(id, 300_000L)) {
                        SyncWorker.enqueue(context);
                        session.notifyBusinessChange();
                    }
                }
            } catch (RuntimeException error) {
                Log.e("ReminderReceiver", "unable to snooze ringing reminder", error);
            } finally {
                pending.finish();
            }
        }, "astra-ringing-snooze").start();
    }

    /**
     * Cancels notifications under both the reminder id hash and the base schedule id hash, since
     * the two ids can differ. NEW_TASK is needed because the activity is started from a receiver
     * context.
     */
    private void openConfirm(Context context, String id, boolean autoComplete, boolean autoSnooze) {
        String base = LocalReminderStore.scheduleId(id);
        NotificationManagerCompat notifications = NotificationManagerCompat.from(context);
        notifications.cancel(id.hashCode());
        if (!base.isBlank()) notifications.cancel(base.hashCode());
        AlarmScheduler.finishRetries(context, id);
        Intent intent = ReminderNotifier.detailIntent(
                context, id, ReminderNotifier.titleOf(context, id), autoComplete, autoSnooze);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
