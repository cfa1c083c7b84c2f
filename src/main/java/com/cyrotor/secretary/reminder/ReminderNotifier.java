/*
 * Posts the reminder notification for a locally stored schedule and builds the intents that its
 * tap and buttons launch. `show` checks that the schedule belongs to the logged-in account and is
 * still PENDING. It then builds the content intent with `detailIntent` and the notification with
 * `notification`, and posts it under `id.hashCode()`. Button PendingIntents use that hash offset
 * by 11, 12 and 13, so they stay distinct from each other and from the content intent.
 * `ReminderReceiver` cancels notifications with the same hash formula. `detailIntent` sends a
 * missing schedule to the home screen, a wait reminder to the wait detail, and anything else to
 * the schedule detail.
 */
package com.cyrotor.secretary.reminder;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.data.LocalSchedule;
import com.cyrotor.secretary.session.AccountZones;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.home.HomeActivity;
import com.cyrotor.secretary.ui.life.WaitDetailActivity;
import com.cyrotor.secretary.ui.today.ScheduleDetailActivity;
import com.cyrotor.secretary.widget.SecretaryWidgetProvider;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

final class ReminderNotifier {
    private static final String TAG = "ReminderNotifier";

    private ReminderNotifier() {}

    static void show(Context context, Intent source) {
        show(context, source, false);
    }

    /**
     * Returns without posting when nobody is logged in, the schedule is missing, it belongs to
     * another account, or its status is not PENDING.
     */
    static void show(Context context, Intent source, boolean forceSilent) {
        SessionStore session = new SessionStore(context);
        if (!session.isLoggedIn() || session.accountId().isBlank()) return;
        String id = source == null ? null : source.getStringExtra("id");
        LocalSchedule schedule = new LocalReminderStore(context).existing(id);
        if (schedule == null || !session.accountId().equals(schedule.accountId)
                || LocalScheduleStatus.require(schedule.status, "local schedule status") != LocalScheduleStatus.PENDING) return;
        String title = schedule.title;
        // A negative attempt is clamped to 0. Only attempt 0, the first delivery, refreshes the
        // widget.
        int attempt = source == null ? 0 : Math.max(0, source.getIntExtra("attempt", 0));
        Intent open = detailIntent(context, id, title, false);
        // The request code and notification id both use `id.hashCode()`, falling back to 1 for a
        // null id, matching how `ReminderReceiver` cancels.
        PendingIntent pending = PendingIntent.getActivity(
                context, id == null ? 1 : id.hashCode(), open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = notification(context, schedule, AccountZones.of(session), pending);
        // The notification goes silent when the caller forces it or quiet hours are in effect
        // right now.
        if (forceSilent || session.inQuietHours(Instant.now())) builder.setSilent(true);
        try {
            NotificationManagerCompat manager = NotificationManagerCompat.from(context);
            manager.notify(id == null ? 1 : id.hashCode(), builder.build());
            if (attempt == 0) SecretaryWidgetProvider.requestRefresh(context, true);
        } catch (SecurityException error) {
            Log.e(TAG, "通知权限不可用，提醒未显示", error);
        }
    }

    /**
     * Formats the schedule's start time, not its reminder time, in the account's zone. The month
     * and day are unpadded and the hour and minute are 24-hour two-digit.
     */
    static NotificationCompat.Builder notification(
            Context context, LocalSchedule schedule, ZoneId zone, PendingIntent pending
    ) {
        String id = schedule.id;
        String title = schedule.title;
        String body = DateTimeFormatter.ofPattern("M月d日 HH:mm", Locale.SIMPLIFIED_CHINESE).withZone(zone)
                .format(Instant.ofEpochMilli(schedule.startAtEpochMillis));
        // Uses the "schedule_reminders" channel. VISIBILITY_PRIVATE plus the generic public
        // version keeps the title and time off the lock screen. Because of setOnlyAlertOnce,
        // reposting under the same id updates the notification without alerting again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "schedule_reminders")
                .setSmallIcon(R.drawable.ic_nav_today).setContentTitle(title).setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(new NotificationCompat.Builder(context, "schedule_reminders")
                        .setSmallIcon(R.drawable.ic_nav_today)
                        .setContentTitle(context.getString(R.string.reminder_notify_title))
                        .setContentText(context.getString(R.string.reminder_locked_text))
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .build())
                .setAutoCancel(true).setDefaults(NotificationCompat.DEFAULT_ALL).setOnlyAlertOnce(true)
                .setContentIntent(pending);
        // The complete and snooze buttons appear only for non-wait reminders with a non-blank id.
        // They open the detail screen directly with the matching flag, using request codes hash+11
        // and hash+12.
        if (id != null && !id.isBlank() && !WaitReminderStore.isWaitReminder(schedule)) {
            builder.addAction(0, context.getString(R.string.complete_schedule),
                    detailAction(context, id, title, id.hashCode() + 11));
            builder.addAction(0, context.getString(R.string.snooze_ten),
                    detailSnoozeAction(context, id, title, id.hashCode() + 12));
        }
        // Dismiss is always added. It broadcasts to `ReminderReceiver` with the "dismiss" action;
        // a null id is sent as "" with request code 1+13 = 14.
        builder.addAction(0, context.getString(R.string.dismiss_reminder),
                action(context, id == null ? "" : id, "dismiss", (id == null ? 1 : id.hashCode()) + 13));
        return builder;
    }

    /**
     * Returns "" for a blank id, a missing schedule, or a schedule owned by a different account
     * than the session's.
     */
    static String titleOf(Context context, String id) {
        if (id == null || id.isBlank()) return "";
        SessionStore session = new SessionStore(context);
        LocalSchedule schedule = new LocalReminderStore(context).existing(id);
        return schedule == null || !session.accountId().equals(schedule.accountId) ? "" : schedule.title;
    }

    /**
     * FLAG_UPDATE_CURRENT overwrites the extras of any existing PendingIntent with the same
     * request code, so the latest id and action always win.
     */
    private static PendingIntent action(Context context, String id, String name, int requestCode) {
        Intent intent = new Intent(context, ReminderReceiver.class)
                .putExtra("id", id).putExtra("action", name);
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent detailAction(Context context, String id, String title, int requestCode) {
        return PendingIntent.getActivity(context, requestCode,
                detailIntent(context, id, title, true, false),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent detailSnoozeAction(Context context, String id, String title, int requestCode) {
        return PendingIntent.getActivity(context, requestCode,
                detailIntent(context, id, title, false, true),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static Intent detailIntent(Context context, String id, String title, boolean autoComplete) {
        return detailIntent(context, id, title, autoComplete, false);
    }

    /**
     * Uses the base schedule id from `LocalReminderStore.scheduleId` when it is non-blank,
     * otherwise the raw id. `localOnly` tells the detail screen that the schedule has not been
     * synced.
     */
    static Intent detailIntent(Context context, String id, String title, boolean autoComplete, boolean autoSnooze) {
        String scheduleId = LocalReminderStore.scheduleId(id);
        LocalSchedule existing = new LocalReminderStore(context).existing(id);
        if (existing == null) {
            return new Intent(context, HomeActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        if (WaitReminderStore.isWaitReminder(existing)) {
            String waitId = WaitReminderStore.waitId(existing.id);
            return new Intent(context, WaitDetailActivity.class)
                    .putExtra("id", waitId)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        return new Intent(context, ScheduleDetailActivity.class)
                .putExtra("id", scheduleId.isBlank() ? id : scheduleId)
                .putExtra("localOnly", !existing.synced)
                .putExtra("complete", autoComplete)
                .putExtra("snooze", autoSnooze)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
