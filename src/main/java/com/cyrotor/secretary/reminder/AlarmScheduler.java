/*
 * Registers reminder alarms with AlarmManager and runs a short retry cycle for reminders that ring
 * again. schedule sets the first ring as attempt 0, choosing an alarm-clock, exact or inexact
 * alarm. scheduleRetry sets attempts 1 to 3, each five minutes after the time it is called, and
 * stores the attempt, fire time and title in the reminder-retries preferences. isCurrentRetry
 * compares a fired retry against that stored state, and restoreRetries reads it back to re-arm
 * alarms. Every alarm is a broadcast to ReminderReceiver with a request code derived from the id
 * and attempt, so cancel and cancelRetries rebuild the same PendingIntents to remove them.
 */
package com.cyrotor.secretary.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.cyrotor.secretary.data.LocalSchedule;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.shared.ReminderDeliveryPolicy;
import com.cyrotor.secretary.ui.home.HomeActivity;

import java.time.Instant;
import java.util.ArrayList;

public final class AlarmScheduler {
    /**
     * Each stored value is keyed by one of the prefixes below plus the reminder id, for example
     * "attempt:" followed by the id.
     */
    private static final String PREFS = "reminder-retries";
    private static final String ATTEMPT = "attempt:";
    private static final String FIRE_AT = "fireAt:";
    private static final String TITLE = "title:";
    static final int MAX_RETRY_ATTEMPTS = 3;
    /**
     * 5 × 60 × 1000 = 300,000 ms between retry rings.
     */
    static final long RETRY_INTERVAL_MILLIS = 5L * 60L * 1000L;
    private AlarmScheduler() {}

    public static void schedule(Context context, LocalSchedule item, Instant now) {
        // A missing clock is treated as a caller error and throws, while a missing item is
        // silently ignored.
        if (now == null) throw new IllegalArgumentException("alarm schedule time is required");
        if (item == null) return;
        LocalScheduleStatus status = LocalScheduleStatus.require(item.status, "local schedule status");
        if (!ReminderAlarmPlan.shouldRegister(status, item.reminderAtEpochMillis, now.toEpochMilli())) return;
        // Scheduling a fresh first ring clears any pending retries and their stored state for this
        // id.
        cancelRetries(context, item.id);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent fire = broadcast(context, item.id, item.title, 0, item.reminderAtEpochMillis);
        PendingIntent show = PendingIntent.getActivity(
                context, item.id.hashCode(), new Intent(context, HomeActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // TIMED reminders with ringing enabled for their account get an alarm clock. Other TIMED
        // reminders get an exact idle-allowed alarm. Everything else gets an inexact one. From
        // Android S on, the exact paths are taken only when canScheduleExactAlarms is true.
        if (ReminderDeliveryPolicy.Kind.TIMED.name().equals(item.deliveryKind)
                && ReminderRinging.enabled(context, item.accountId)
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms())) {
            alarms.setAlarmClock(new AlarmManager.AlarmClockInfo(item.reminderAtEpochMillis, show), fire);
        } else if (ReminderDeliveryPolicy.Kind.TIMED.name().equals(item.deliveryKind)
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms())) {
            alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, item.reminderAtEpochMillis, fire);
        } else alarms.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, item.reminderAtEpochMillis, fire);
    }

    public static void cancel(Context context, String id) {
        if (id == null || id.isBlank()) return;
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Android ignores extras when matching PendingIntents, so the empty title and zero time
        // still match the attempt-0 alarm that schedule set.
        alarms.cancel(broadcast(context, id, "", 0, 0));
        cancelRetries(context, id);
        ReminderRingingService.stopOccurrence(id);
    }

    static void scheduleRetry(Context context, String id, String title, int attempt,
                              Instant now, long originalFireAt) {
        if (now == null) {
            throw new IllegalArgumentException("alarm retry time is required");
        }
        // Attempt 0 belongs to the first ring, so only 1 to MAX_RETRY_ATTEMPTS is accepted;
        // anything else returns without changes.
        if (id == null || id.isBlank() || attempt < 1 || attempt > MAX_RETRY_ATTEMPTS) return;
        // Example: called at 10:00:00, the retry fires at 10:05:00.
        long retryFireAt = now.toEpochMilli() + RETRY_INTERVAL_MILLIS;
        SessionStore session = new SessionStore(context);
        // The retry cycle ends and all stored state is cleared if ringing is off for the session's
        // account, if the retry time falls in quiet hours, or if it lies outside the window
        // measured from the original fire time.
        if (!ReminderRinging.enabled(context, session.accountId())
                || session.inQuietHours(Instant.ofEpochMilli(retryFireAt))
                || !ReminderDeliveryPolicy.withinRetryWindow(
                originalFireAt, retryFireAt)) {
            cancelRetries(context, id);
            return;
        }
        // The stored fire time is the same value carried in the alarm's ringFireAt extra, which is
        // what isCurrentRetry compares.
        setAlarm(context, id, title, attempt, retryFireAt);
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt(ATTEMPT + id, attempt).putLong(FIRE_AT + id, retryFireAt)
                .putString(TITLE + id, title == null ? "" : title).apply();
    }

    static void finishRetries(Context context, String id) {
        cancelRetries(context, id);
    }

    static boolean hasActiveRetries(Context context, String id) {
        if (id == null || id.isBlank()) return false;
        int attempt = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt(ATTEMPT + id, 0);
        // A missing key reads as 0, so an id with no stored retry reports false.
        return attempt >= 1 && attempt <= MAX_RETRY_ATTEMPTS;
    }

    /** Returns whether this live broadcast is the currently persisted retry generation. */
    static boolean isCurrentRetry(Context context, String id, int attempt, long fireAt) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Both the attempt and the fire time must match. So a broadcast from an earlier attempt,
        // or one whose time restoreRetries has since rewritten, is rejected, as is any broadcast
        // once the state is cleared.
        return attempt >= 1 && attempt <= MAX_RETRY_ATTEMPTS
                && prefs.getInt(ATTEMPT + id, 0) == attempt
                && prefs.getLong(FIRE_AT + id, 0) == fireAt;
    }

    static void restoreRetries(Context context, Instant now) {
        if (now == null) {
            throw new IllegalArgumentException("alarm retry restore time is required");
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        ArrayList<String> ids = new ArrayList<>();
        // Ids come from the attempt keys only; the matching fireAt and title keys are read per id
        // below.
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(ATTEMPT)) ids.add(key.substring(ATTEMPT.length()));
        }
        LocalReminderStore rows = new LocalReminderStore(context);
        for (String id : ids) {
            LocalSchedule row = rows.existing(id);
            // State is dropped for reminders that no longer exist, that may not retry now, or that
            // are no longer PENDING.
            if (row == null || !ReminderRinging.retryAllowed(context, row, now)
                    || LocalScheduleStatus.require(row.status, "local schedule status")
                    != LocalScheduleStatus.PENDING) {
                cancelRetries(context, id);
                continue;
            }
            int attempt = prefs.getInt(ATTEMPT + id, 0);
            // An overdue retry is moved to five seconds from now, while a future one keeps its
            // stored time. Example: stored 10:05, now 10:20, so it fires at 10:20:05 and retries
            // are checked again for that time.
            long fireAt = Math.max(now.toEpochMilli() + 5000L, prefs.getLong(FIRE_AT + id, 0));
            if (!ReminderRinging.retryAllowed(context, row, Instant.ofEpochMilli(fireAt))) {
                cancelRetries(context, id);
                continue;
            }
            if (attempt < 1 || attempt > MAX_RETRY_ATTEMPTS) {
                cancelRetries(context, id);
                continue;
            }
            // Catch-up fires once when overdue; it never invents intermediate missed rings.
            prefs.edit().putLong(FIRE_AT + id, fireAt).apply();
            // The fire time rewritten above matches the ringFireAt extra set here, so
            // isCurrentRetry accepts this broadcast. The stored title is used when present,
            // otherwise the row's title.
            setAlarm(context, id, prefs.getString(TITLE + id, row.title), attempt, fireAt);
        }
    }

    /**
     * Retries use an alarm clock whenever exact alarms are permitted, whatever the reminder's
     * delivery kind; otherwise they use an inexact idle-allowed alarm.
     */
    private static void setAlarm(
            Context context, String id, String title, int attempt, long fireAt) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent fire = broadcast(context, id, title, attempt, fireAt);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms()) {
            PendingIntent show = PendingIntent.getActivity(
                    context, id.hashCode() * 31 + attempt, new Intent(context, HomeActivity.class),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            alarms.setAlarmClock(new AlarmManager.AlarmClockInfo(fireAt, show), fire);
        } else alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, fire);
    }

    private static void cancelRetries(Context context, String id) {
        if (id == null || id.isBlank()) return;
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The pending attempt is not known here, so all three possible retry intents are
        // cancelled, along with all three stored keys.
        for (int attempt = 1; attempt <= MAX_RETRY_ATTEMPTS; attempt++) {
            alarms.cancel(broadcast(context, id, "", attempt, 0));
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove(ATTEMPT + id).remove(FIRE_AT + id).remove(TITLE + id).apply();
    }

    private static PendingIntent broadcast(
            Context context, String id, String title, int attempt, long fireAt) {
        Intent intent = new Intent(context, ReminderReceiver.class)
                .putExtra("id", id).putExtra("title", title)
                .putExtra("attempt", attempt).putExtra("ringFireAt", fireAt);
        // Attempt 0 uses the id's hash; retries use hash × 31 + attempt. Example: hash 7 gives 7,
        // 218, 219 and 220. FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent
        // with the new title and time.
        return PendingIntent.getBroadcast(
                context, attempt == 0 ? id.hashCode() : id.hashCode() * 31 + attempt, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
