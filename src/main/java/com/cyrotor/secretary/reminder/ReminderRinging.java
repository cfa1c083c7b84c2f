/*
 * Keeps the per-account switch that lets reminders ring, and each reminder's last claimed playback
 * generation, in the private "reminder-ringing" preferences. Every read goes through prefs(),
 * which runs pending one-time key migrations first. set() checks the session and the device setup
 * steps, then schedules alarms for future reminders or stops ringing and retries. SetupStep lists
 * the permissions ringing needs in the order they are offered, with a check and a settings intent
 * for each. canStart() and retryAllowed() decide whether one schedule may ring now.
 */
package com.cyrotor.secretary.reminder;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.data.LocalSchedule;
import com.cyrotor.secretary.data.SecretaryDatabase;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.session.WorkbenchTips;
import com.cyrotor.secretary.shared.ReminderDeliveryPolicy;
import com.cyrotor.secretary.ui.settings.XiaomiPermissionSettings;
import com.cyrotor.secretary.widget.SecretaryWidgetProvider;

import java.time.Instant;
import java.util.EnumSet;

public final class ReminderRinging {
    public enum Result { SAVED, UNAVAILABLE, PERMISSION_REQUIRED }
    private static final String PREFS = "reminder-ringing";
    private static final String XIAOMI_GUIDE_OPENED = "xiaomi-ringing-guide-opened";
    private static final String GLOBAL_MODE_MIGRATED = "global-mode-migrated";
    private ReminderRinging() {}

    /**
     * Migrations run lazily on every access; the cheap checks here skip the synchronized methods
     * once each migration is done.
     */
    private static SharedPreferences prefs(Context context) {
        var prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!prefs.getBoolean(GLOBAL_MODE_MIGRATED, false)) migrateGlobalMode(prefs);
        if (prefs.contains("xiaomi-lockscreen-setup")) migrateXiaomiGuide(prefs);
        return prefs;
    }

    /**
     * The legacy key is re-checked under the lock so two callers cannot both convert it; a stored
     * false is just dropped, and only true becomes the guide-opened flag.
     */
    private static synchronized void migrateXiaomiGuide(SharedPreferences prefs) {
        if (!prefs.contains("xiaomi-lockscreen-setup")) return;
        var editor = prefs.edit().remove("xiaomi-lockscreen-setup");
        if (prefs.getBoolean("xiaomi-lockscreen-setup", false)) editor.putBoolean(XIAOMI_GUIDE_OPENED, true);
        editor.apply();
    }

    /**
     * Removes every key that contains ":schedule:", ":rule:" or ":series:" or ends with
     * ":revision", then writes the marker in the same edit, so a later call returns at the first
     * check.
     */
    private static synchronized void migrateGlobalMode(SharedPreferences prefs) {
        if (prefs.getBoolean(GLOBAL_MODE_MIGRATED, false)) return;
        var editor = prefs.edit();
        for (var key : prefs.getAll().keySet()) if (key.contains(":schedule:") || key.contains(":rule:") || key.contains(":series:") || key.endsWith(":revision")) editor.remove(key);
        editor.putBoolean(GLOBAL_MODE_MIGRATED, true).apply();
    }

    /**
     * A blank account is never enabled, and an account with no stored flag counts as disabled.
     */
    public static boolean enabled(Context context, String accountId) {
        return !accountId.isBlank() && prefs(context).getBoolean(accountId + ":enabled", false);
    }

    public static int switchIcon(boolean enabled) {
        return enabled ? R.drawable.ic_reminder_switch_on : R.drawable.ic_reminder_switch_off;
    }

    public static int description(boolean enabled) {
        return enabled ? R.string.reminder_ring_disable : R.string.reminder_ring_enable;
    }

    public static int confirmation(boolean enabled) {
        return enabled ? R.string.reminder_ring_enabled_notice : R.string.reminder_ring_disabled_notice;
    }

    /**
     * True while any SetupStep reports missing.
     */
    public static boolean requiresSetup(Context context) {
        return nextSetupStep(context) != null;
    }

    /**
     * The lock on LocalReminderStore.class is also taken by clear(). An account other than the
     * logged-in one gives UNAVAILABLE. Missing setup blocks only enabling, so ringing can always
     * be turned off. Enabling schedules every future reminder against one shared "now". Disabling
     * stops all ringing and ends retries for each schedule of the account. The widget refresh and
     * tip run outside the lock.
     */
    public static Result set(Context context, String accountId, boolean enabled) {
        synchronized (LocalReminderStore.class) {
            var session = new SessionStore(context);
            if (accountId == null || accountId.isBlank() || !session.isLoggedIn() || !accountId.equals(session.accountId())) return Result.UNAVAILABLE;
            if (enabled && requiresSetup(context)) return Result.PERMISSION_REQUIRED;
            prefs(context).edit().putBoolean(accountId + ":enabled", enabled).apply();
            if (enabled) {
                var now = Instant.now();
                SecretaryDatabase.get(context).schedules().futureReminders(accountId, now.toEpochMilli())
                        .forEach(reminder -> AlarmScheduler.schedule(context, reminder, now));
            } else {
                ReminderRingingService.stopAll();
                for (var item : SecretaryDatabase.get(context).schedules().allForAccount(accountId)) {
                    AlarmScheduler.finishRetries(context, item.id);
                }
            }
        }
        SecretaryWidgetProvider.refreshAppearance(context);
        WorkbenchTips.markRingingUsed(context, accountId);
        return Result.SAVED;
    }

    /**
     * Steps are checked in declaration order, so NOTIFICATIONS is reported before EXACT, and so on
     * down to XIAOMI.
     */
    static SetupStep nextSetupStep(Context context) {
        for (var step : SetupStep.values()) if (step.missing(context)) return step;
        return null;
    }

    static EnumSet<SetupStep> missingSetupSteps(Context context) {
        var missing = EnumSet.noneOf(SetupStep.class);
        for (var step : SetupStep.values()) if (step.missing(context)) missing.add(step);
        return missing;
    }

    static void recordXiaomiGuideOpened(Context context) {
        prefs(context).edit().putBoolean(XIAOMI_GUIDE_OPENED, true).apply();
    }

    /**
     * A reminder counts as played when its stored generation is at least the one asked about. With
     * 3 stored, generation 2 is played and 4 is not. A zero or negative generation, or a blank id,
     * never counts.
     */
    static boolean isPlayed(Context context, String accountId, String reminderId, long playbackGeneration) {
        return accountId != null && !accountId.isBlank() && reminderId != null && !reminderId.isBlank()
                && playbackGeneration > 0L && prefs(context).getLong(accountId + ":played:" + reminderId, 0L) >= playbackGeneration;
    }

    /**
     * Only a newer generation can be claimed. With nothing stored (0), claiming 1 writes 1 and
     * returns true. A second claim of 1 then returns false, so one playback starts only once.
     */
    static boolean claim(Context context, LocalSchedule schedule, long playbackGeneration) {
        var key = schedule.accountId + ":played:" + schedule.id;
        var prefs = prefs(context);
        if (prefs.getLong(key, 0L) >= playbackGeneration) return false;
        prefs.edit().putLong(key, playbackGeneration).apply();
        return true;
    }

    /**
     * The XIAOMI step is skipped in the loop because an opened guide satisfies it. Here only an
     * explicit DENIED blocks, so UNKNOWN access may ring even if the guide was never opened.
     */
    static boolean canStart(Context context, LocalSchedule schedule) {
        if (!retryAllowed(context, schedule, Instant.now())) return false;
        for (var step : SetupStep.values()) if (step != SetupStep.XIAOMI && step.missing(context)) return false;
        return XiaomiPermissionSettings.ringingAccess(context) != XiaomiPermissionSettings.RingingAccess.DENIED;
    }

    /**
     * Retries need all of these: a TIMED schedule that is not all-day, ringing enabled for its
     * account, no quiet hours at now, and now inside the delivery policy's retry window around the
     * reminder time.
     */
    static boolean retryAllowed(Context context, LocalSchedule schedule, Instant now) {
        return schedule != null && ReminderDeliveryPolicy.Kind.TIMED.name().equals(schedule.deliveryKind) && !schedule.allDay
                && enabled(context, schedule.accountId) && !new SessionStore(context).inQuietHours(now)
                && ReminderDeliveryPolicy.withinRetryWindow(schedule.reminderAtEpochMillis, now.toEpochMilli());
    }

    public static void stopForQuietHours(Context context) {
        ReminderRingingService.stopAllAndRetries(context);
    }

    /**
     * The prefix includes the colon, so clearing "a1" removes "a1:enabled" and "a1:played:…" but
     * leaves "a10:" keys alone.
     */
    public static void clear(Context context, String accountId) {
        synchronized (LocalReminderStore.class) {
            var prefs = prefs(context);
            var editor = prefs.edit();
            for (String key : prefs.getAll().keySet()) if (key.startsWith(accountId + ":")) editor.remove(key);
            editor.apply();
        }
    }

    /**
     * Each step carries a string resource with its instruction and a view id for its example;
     * CHANNEL has 0 instead of a view id.
     */
    enum SetupStep {
        NOTIFICATIONS(R.string.permission_hint_notifications, R.id.permissionNotifications),
        EXACT(R.string.permission_hint_exact, R.id.permissionExact),
        FULL_SCREEN(R.string.permission_hint_fullscreen, R.id.permissionFullscreen),
        CHANNEL(R.string.reminder_ring_guide_channel, 0),
        XIAOMI(R.string.reminder_ring_guide_xiaomi, R.id.ringingXiaomiPermissions);

        final int instruction;
        final int example;

        SetupStep(int instruction, int example) {
            this.instruction = instruction;
            this.example = example;
        }

        boolean missing(Context context) {
            return switch (this) {
                case NOTIFICATIONS -> !context.getSystemService(NotificationManager.class).areNotificationsEnabled();
                // Below API 31 this step is never missing; canScheduleExactAlarms is only
                // consulted from 31 on.
                case EXACT -> Build.VERSION.SDK_INT >= 31
                        && !context.getSystemService(AlarmManager.class).canScheduleExactAlarms();
                // Likewise, the full-screen check applies only from API 34.
                case FULL_SCREEN -> Build.VERSION.SDK_INT >= 34
                        && !context.getSystemService(NotificationManager.class).canUseFullScreenIntent();
                case CHANNEL -> !ReminderRingingService.channelAvailable(context);
                case XIAOMI -> switch (XiaomiPermissionSettings.ringingAccess(context)) {
                    case GRANTED -> false;
                    case DENIED -> true;
                    // UNKNOWN access counts as done once recordXiaomiGuideOpened has stored the
                    // flag.
                    case UNKNOWN -> !ReminderRinging.prefs(context).getBoolean(XIAOMI_GUIDE_OPENED, false);
                };
            };
        }

        /**
         * Builds the settings screen that fixes this step. NOTIFICATIONS and CHANNEL pass the
         * package as an extra; EXACT and FULL_SCREEN pass it as a package: URI.
         */
        Intent settings(Context context) {
            var packageName = context.getPackageName();
            var packageUri = Uri.fromParts("package", packageName, null);
            return switch (this) {
                case NOTIFICATIONS -> new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
                case EXACT -> new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, packageUri);
                case FULL_SCREEN -> new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, packageUri);
                case CHANNEL -> new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                        .putExtra(Settings.EXTRA_CHANNEL_ID, "schedule_ringing");
                case XIAOMI -> XiaomiPermissionSettings.otherPermissions(context);
            };
        }
    }
}
