/*
 * Moves notification channels to their current ids. The public migrate first deletes one channel
 * and a preferences file outright, then runs the map-driven migrate three times. For each old
 * channel that exists, it creates the target channel from the old one's settings, reposts the old
 * channel's active notifications onto the target, and deletes the old channel. The calls are split
 * because Map.of iteration order is unspecified: splitting makes follow_up_questions, then
 * follow_up_messages, then follow_up supply the settings for follow_up_attention, in that order of
 * preference. followUpImportance decides the importance of the two question-style targets.
 */
package com.cyrotor.secretary.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import java.util.Map;

public final class NotificationChannels {
    public static final String REMINDERS = "schedule_reminders";
    public static final String UPDATES = "app_update_status";

    private NotificationChannels() {}

    /** Removes a retired channel and its preferences, then moves older channels to their current ids. */
    public static void migrate(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.deleteNotificationChannel("pending_attention");
        context.deleteSharedPreferences("pending-attention");
        migrate(context, Map.of("follow_up_questions", "follow_up_attention"));
        migrate(context, Map.of("follow_up_messages", "follow_up_attention"));
        migrate(context, Map.of(
                "strong_reminders", REMINDERS,
                "follow_up", "follow_up_attention",
                "assistant_results", "assistant_replies",
                "screenshot-ledger", "screenshot-ledger-results",
                "app_updates", UPDATES));
    }

    /** Idempotently moves old channel settings and active alerts to their current channels. */
    static void migrate(Context context, Map<String, String> retired) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        for (Map.Entry<String, String> item : retired.entrySet()) {
            NotificationChannel old = manager.getNotificationChannel(item.getKey());
            // An absent old channel means nothing to move. This is what makes repeated runs
            // harmless.
            if (old == null) continue;
            // An existing target is left untouched. So only the first old channel seen for a
            // target defines its settings; later ones only have their alerts reposted and are then
            // deleted.
            if (manager.getNotificationChannel(item.getValue()) == null) {
                boolean question = item.getValue().equals("follow_up_attention")
                        || item.getValue().equals("screenshot-ledger-results");
                NotificationChannel current = new NotificationChannel(
                        item.getValue(), old.getName(),
                        question ? followUpImportance(old) : old.getImportance());
                current.setDescription(old.getDescription());
                current.setSound(old.getSound(), old.getAudioAttributes());
                current.setVibrationPattern(old.getVibrationPattern());
                current.enableVibration(old.shouldVibrate());
                // The follow-up target drops any copied sound and gets a fixed short vibration: no
                // delay, then 180 ms on.
                if (item.getValue().equals("follow_up_attention")) {
                    current.setSound(null, null);
                    current.setVibrationPattern(new long[] { 0, 180L });
                    current.enableVibration(true);
                }
                current.enableLights(old.shouldShowLights());
                current.setLightColor(old.getLightColor());
                current.setLockscreenVisibility(old.getLockscreenVisibility());
                // Badges are switched off on every migrated channel, whatever the old channel had.
                current.setShowBadge(false);
                manager.createNotificationChannel(current);
            }
            // Each alert is rebuilt on the new channel and posted with its old tag and id, so it
            // replaces the original in place. setOnlyAlertOnce keeps the replacement from sounding
            // or vibrating again.
            for (StatusBarNotification active : manager.getActiveNotifications()) {
                if (item.getKey().equals(active.getNotification().getChannelId())) {
                    Notification moved = Notification.Builder.recoverBuilder(context, active.getNotification())
                            .setChannelId(item.getValue())
                            .setOnlyAlertOnce(true)
                            .build();
                    manager.notify(active.getTag(), active.getId(), moved);
                }
            }
            // The old channel is deleted only after its alerts have been reposted under the new
            // id.
            manager.deleteNotificationChannel(item.getKey());
        }
    }

    /**
     * Raises importance to high only when the old channel sits at default and the user has not
     * chosen it. Before Android Q there is no way to tell, so default counts as untouched.
     * Examples: DEFAULT on API 28 gives HIGH; DEFAULT set by the user on API 30 stays DEFAULT; LOW
     * stays LOW.
     */
    static int followUpImportance(NotificationChannel old) {
        if (old.getImportance() == NotificationManager.IMPORTANCE_DEFAULT
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || !old.hasUserSetImportance())) {
            return NotificationManager.IMPORTANCE_HIGH;
        }
        return old.getImportance();
    }
}
