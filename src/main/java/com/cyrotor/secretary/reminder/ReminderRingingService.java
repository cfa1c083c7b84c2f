/*
 * Rings reminder occurrences, each keyed by its id plus its fire time, through a foreground
 * service with looping alarm audio and vibration. start() records the occurrence in the static
 * requested map and launches the service. onStartCommand re-checks that record, the logged-in
 * account, the ringing setting and quiet hours before adding the occurrence to active, scheduling
 * a retry and a three-minute timeout. The static stop methods remove entries from requested from
 * any thread and post remove() to the running instance's main-thread handler. remove() drops the
 * occurrence, may post the plain reminder notice from a worker thread, and stops the service once
 * active is empty.
 */
package com.cyrotor.secretary.reminder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.widget.RemoteViews;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.data.LocalSchedule;
import com.cyrotor.secretary.session.SessionStore;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Rings reminders owned by the local store for up to three minutes each, then
 * leaves their normal visible reminder notification and closes itself.
 */
public final class ReminderRingingService extends Service {
    static final String CHANNEL = "schedule_ringing";
    static final String SNOOZE = "snooze-ringing";
    static final String STOP = "stop-ringing";
    /**
     * Extra holding the occurrence's reminder time; together with the id it tells a rescheduled
     * reminder apart from the earlier occurrence of the same id.
     */
    static final String FIRE_AT = "ringFireAt";
    static final int NOTIFICATION = 71409;
    /**
     * 3 * 60 * 1000 = 180000 ms, used both as the ring timeout and as the delay of the next retry.
     */
    static final long RING_MILLIS = 3 * 60 * 1000L;
    private static final int GROUP_NOTIFICATION = 71410;
    /**
     * Reminder id to the fire time asked to ring; static so callers can stop ringing without a
     * service instance, and one id holds one fire time, so a newer start replaces an older one.
     */
    private static final ConcurrentHashMap<String, Long> requested =
            new ConcurrentHashMap<>();

    /**
     * Reads the channel back after creating it because the stored channel keeps any importance the
     * user lowered; only IMPORTANCE_HIGH or above counts as available. The channel's own sound is
     * null because audio comes from the MediaPlayer.
     */
    static boolean channelAvailable(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(CHANNEL,
                context.getString(R.string.reminder_ring_channel), NotificationManager.IMPORTANCE_HIGH);
        channel.setShowBadge(false);
        channel.setSound(null, null);
        manager.createNotificationChannel(channel);
        channel = manager.getNotificationChannel(CHANNEL);
        return channel.getImportance() >= NotificationManager.IMPORTANCE_HIGH;
    }

    static boolean start(Context context, LocalSchedule item, int attempt) {
        long at = item.reminderAtEpochMillis;
        // Recorded before the service starts so the isRequested check in onStartCommand passes; on
        // failure it is undone only if it still holds this fire time.
        requested.put(item.id, at);
        try {
            Intent intent = new Intent(context, ReminderRingingService.class)
                    .putExtra("id", item.id)
                    .putExtra("account", item.accountId)
                    .putExtra("title", item.title)
                    .putExtra("attempt", attempt)
                    .putExtra(FIRE_AT, at);
            context.startForegroundService(intent);
            return true;
        } catch (RuntimeException error) {
            requested.remove(item.id, at);
            Log.w("ReminderRinging", "Unable to start ringing", error);
            return false;
        }
    }

    /**
     * Returns false when this exact occurrence is not recorded, so only one stopper wins it; the
     * posted remove() leaves no notice. running is read once into a local because onDestroy may
     * clear it.
     */
    static boolean stop(String id, long at) {
        if (id == null || !requested.remove(id, at)) return false;
        ReminderRingingService service = running;
        if (service != null) service.handler.post(() -> service.remove(id, at, false));
        return true;
    }

    static boolean isRequested(String id, long at) {
        // An absent id gives null, which never equals a boxed long, so this is false.
        return Long.valueOf(at).equals(requested.get(id));
    }

    /**
     * Stops whatever fire time is recorded for the id, not one given by the caller.
     */
    static void stopOccurrence(String id) {
        if (id == null) return;
        Long at = requested.get(id);
        if (at != null) stop(id, at);
    }

    static void stopAll() {
        for (String id : requested.keySet()) stopOccurrence(id);
    }

    /**
     * Stops every ongoing alert and cancels the follow-up alerts of each one
     * that was stopped.
     */
    static void stopAllAndRetries(Context context) {
        // Copies the map so each entry's fire time is fixed; retries are finished only for entries
        // this call actually removed.
        Map<String, Long> snapshot = new LinkedHashMap<>(requested);
        for (Map.Entry<String, Long> entry : snapshot.entrySet())
            if (stop(entry.getKey(), entry.getValue()))
                AlarmScheduler.finishRetries(context, entry.getKey());
    }

    static void stopGroup(Context context, String id, long at) {
        // Acts only while the given occurrence is still ringing, and then stops every ringing
        // occurrence, not just this one.
        if (isRequested(id, at)) stopAllAndRetries(context);
    }

    /**
     * Volatile because it is set on the main thread but read by stop() on any thread.
     */
    private static volatile ReminderRingingService running;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Insertion order keeps the most recently started occurrence last; remove() picks it for the
     * remaining notification.
     */
    private final LinkedHashMap<String, Intent> active = new LinkedHashMap<>();
    private MediaPlayer player;
    private Vibrator vibrator;
    /**
     * stopSelf with this id does nothing if a newer start has arrived since.
     */
    private int latestStartId;
    /**
     * Polls once a second while anything is active; entering quiet hours stops every occurrence
     * and cancels its retries.
     */
    private final Runnable checkQuietHours = new Runnable() {
        @Override public void run() {
            boolean quiet = new SessionStore(ReminderRingingService.this)
                    .inQuietHours(Instant.now());
            if (quiet) stopAllAndRetries(ReminderRingingService.this);
            else if (!active.isEmpty()) handler.postDelayed(this, 1_000);
        }
    };

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        latestStartId = startId;
        running = this;
        String id = intent.getStringExtra("id");
        long at = intent.getLongExtra(FIRE_AT, 0);
        SessionStore session = new SessionStore(this);
        // A stale, logged-out or other-account start is dropped, but startForeground is still
        // called when nothing rings because a service launched by startForegroundService must
        // enter the foreground.
        if (id == null || !isRequested(id, at) || !session.isLoggedIn()
                || !session.accountId().equals(intent.getStringExtra("account"))) {
            if (active.isEmpty()) {
                startForeground(NOTIFICATION, notification(intent, false, false));
                stopSelf(startId);
            }
            return START_NOT_STICKY;
        }
        // Same lock the notice thread in remove() holds around the local store, so this recheck
        // and the add to active do not interleave with that work.
        synchronized (LocalReminderStore.class) {
            if (!isRequested(id, at)
                    || !ReminderRinging.enabled(this, session.accountId()) || session.inQuietHours(Instant.now())) {
                // Ringing off or quiet hours: the occurrence is forgotten and its follow-up alerts
                // cancelled.
                requested.remove(id, at);
                AlarmScheduler.finishRetries(this, id);
                if (active.isEmpty()) {
                    startForeground(NOTIFICATION, notification(intent, false, false));
                    stopSelf(startId);
                }
                return START_NOT_STICKY;
            }
            active.put(id, intent);
            NotificationManager manager = getSystemService(NotificationManager.class);
            // The group summary times out after 185000 ms, shortly after the last ring ends.
            manager.notify(GROUP_NOTIFICATION, notificationBuilder(
                    getString(R.string.reminder_ring_channel)).setGroupSummary(true)
                    .setTimeoutAfter(RING_MILLIS + 5_000).build());
            startForeground(NOTIFICATION, notification(intent, true, true));
        }
        try {
            // Audio and vibration are shared by all active occurrences, so only the first one
            // starts them.
            if (vibrator == null) startVibration();
            if (player == null) startAudio();
            int attempt = intent.getIntExtra("attempt", 0);
            // Each ring schedules the next attempt three minutes out; attempt 2 schedules attempt
            // 3, and attempt 3 schedules none.
            if (attempt < 3)
                AlarmScheduler.scheduleRetry(this, id, intent.getStringExtra("title"),
                        attempt + 1, Instant.now().plusMillis(RING_MILLIS), at);
            // Removing first keeps a single polling chain when several occurrences start.
            handler.removeCallbacks(checkQuietHours);
            handler.postDelayed(checkQuietHours, 1_000);
            // The timeout leaves the normal notice; remove() ignores it if this occurrence was
            // already stopped or replaced.
            handler.postDelayed(() -> remove(id, at, true), RING_MILLIS);
        } catch (RuntimeException error) {
            Log.w("ReminderRinging", "Unable to play alarm sound", error);
            // A playback failure ends this occurrence at once; remove() releases vibration if
            // nothing else rings.
            remove(id, at, true);
        }
        return START_NOT_STICKY;
    }

    private void startAudio() {
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        // Uses the user's default alarm tone first and falls back to the bundled sound;
        // MediaPlayer.create returns null when loading fails.
        Uri tone = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM);
        if (tone != null) {
            try {
                player = MediaPlayer.create(this, tone, null, attributes, AudioManager.AUDIO_SESSION_ID_GENERATE);
            } catch (RuntimeException unavailable) {
                Log.w("ReminderRinging", "Default alarm sound is unavailable", unavailable);
            }
        }
        if (player == null) {
            player = MediaPlayer.create(this, R.raw.reminder_alarm,
                    attributes, AudioManager.AUDIO_SESSION_ID_GENERATE);
        }
        if (player == null) throw new IllegalStateException("Cannot load alarm sound");
        // The partial wake lock keeps the CPU running while the sound loops.
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setLooping(true);
        player.setOnErrorListener((mp, what, extra) -> {
            // Copies the values because remove() edits active; returning true marks the error
            // handled.
            for (Intent reminder : new ArrayList<>(active.values()))
                remove(reminder.getStringExtra("id"), reminder.getLongExtra(FIRE_AT, 0), true);
            return true;
        });
        player.start();
    }

    private void startVibration() {
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            // Off 0, on 500, off 300, on 500, off 900 ms, repeated from index 0, so one cycle
            // lasts 2200 ms.
            VibrationEffect effect = VibrationEffect.createWaveform(
                    new long[]{0, 500, 300, 500, 900}, 0);
            vibrator.vibrate(effect, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM).build());
        }
    }

    /**
     * A pending timeout for an older fire time is ignored when the id now holds a newer
     * occurrence.
     */
    private void remove(String id, long at, boolean leaveNotice) {
        Intent alarm = active.get(id);
        if (alarm == null || alarm.getLongExtra(FIRE_AT, 0) != at) return;
        active.remove(id);
        // False when stop() already took the entry, so a user-stopped occurrence gets no notice.
        boolean stillCurrent = requested.remove(id, at);
        if (leaveNotice && stillCurrent) {
            // Reads the store off the main thread and shows the notice only if the item is still
            // pending at the same time; if ringing was turned off meanwhile, its retries are
            // cancelled too.
            new Thread(() -> {
                synchronized (LocalReminderStore.class) {
                    LocalSchedule item = new LocalReminderStore(this).existing(id);
                    if (item != null && item.reminderAtEpochMillis == at
                            && LocalScheduleStatus.PENDING.name().equals(item.status)) {
                        ReminderNotifier.show(this, alarm, true);
                        if (!ReminderRinging.enabled(this, item.accountId))
                            AlarmScheduler.finishRetries(this, id);
                    }
                }
            }, "astra-ringing-notice").start();
        }
        // Last occurrence gone: release output, clear the summary and foreground notification,
        // then stop.
        if (active.isEmpty()) {
            releaseOutput();
            getSystemService(NotificationManager.class).cancel(GROUP_NOTIFICATION);
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf(latestStartId);
        } else {
            // The reduce keeps the last value, which is the most recently added remaining
            // occurrence; it is shown without the full-screen intent.
            Intent next = active.values().stream().reduce(null, (a, b) -> b);
            getSystemService(NotificationManager.class).notify(NOTIFICATION,
                    notification(next, true, false));
        }
    }

    /**
     * Without actions it is a bare title-only notification, used to satisfy startForeground before
     * stopping. The data URI makes each occurrence's pending intents distinct, since all share
     * request code 0.
     */
    private Notification notification(Intent alarm, boolean actions, boolean fullScreen) {
        String title = alarm.getStringExtra("title");
        Notification.Builder builder = notificationBuilder(title)
                .setVisibility(Notification.VISIBILITY_PRIVATE);
        if (actions) {
            Intent opener = new Intent(this, ReminderRingingActivity.class)
                    .setData(occurrenceUri(alarm)).putExtras(alarm)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent fullScreenTap = PendingIntent.getActivity(this, 0, opener,
                    PendingIntent.FLAG_IMMUTABLE);
            Notification.Action stop = new Notification.Action.Builder(null,
                    getString(R.string.reminder_ring_banner_stop), action(alarm, STOP)).build();
            Notification.Action snooze = new Notification.Action.Builder(null,
                    getString(R.string.later), action(alarm, SNOOZE)).build();
            RemoteViews banner = new RemoteViews(getPackageName(),
                    R.layout.notification_ringing_banner);
            banner.setTextViewText(R.id.ringingBannerTitle, title);
            banner.setOnClickPendingIntent(R.id.ringingBannerStop, stop.actionIntent);
            banner.setOnClickPendingIntent(R.id.ringingBannerSnooze, snooze.actionIntent);
            builder.setContentIntent(fullScreenTap)
                    .setCustomBigContentView(banner)
                    .setCustomHeadsUpContentView(banner)
                    .setPublicVersion(notificationBuilder(getString(R.string.reminder_ring_channel))
                            .setContentIntent(fullScreenTap).addAction(stop).addAction(snooze)
                            .setVisibility(Notification.VISIBILITY_PUBLIC).build());
            if (fullScreen) builder.setFullScreenIntent(fullScreenTap, true);
        }
        return builder.build();
    }

    /**
     * GROUP_ALERT_CHILDREN keeps the summary from alerting, and setOnlyAlertOnce stops updates
     * from alerting again.
     */
    private Notification.Builder notificationBuilder(String title) {
        Notification.Builder builder = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_reminder_ringing).setContentTitle(title)
                .setShowWhen(false).setGroup(CHANNEL)
                .setGroupAlertBehavior(Notification.GROUP_ALERT_CHILDREN)
                .setCategory(Notification.CATEGORY_ALARM).setOngoing(true)
                .setOnlyAlertOnce(true);
        // Android 12 and later may defer foreground notifications; IMMEDIATE shows this one at
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        return builder;
    }

    private PendingIntent action(Intent alarm, String action) {
        return PendingIntent.getBroadcast(this, 0, actionIntent(this, alarm, action),
                PendingIntent.FLAG_IMMUTABLE);
    }

    static Intent actionIntent(Context context, Intent alarm, String action) {
        // Copies every extra of the alarm, so the receiver gets the id, fire time, account, title
        // and attempt.
        return new Intent(context, ReminderReceiver.class).setAction(action)
                .setData(occurrenceUri(alarm)).putExtras(alarm);
    }

    private static Uri occurrenceUri(Intent alarm) {
        // For id r1 at 5000 the part is "r1:5000", unique per occurrence.
        return Uri.fromParts("ring", alarm.getStringExtra("id") + ":"
                + alarm.getLongExtra(FIRE_AT, 0), null);
    }

    private void releasePlayer() {
        if (player == null) return;
        player.release();
        player = null;
    }

    private void releaseOutput() {
        // Also ends quiet-hours polling.
        handler.removeCallbacks(checkQuietHours);
        releasePlayer();
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    @Override public void onDestroy() {
        // Cleared only if no newer instance took its place.
        if (running == this) running = null;
        handler.removeCallbacksAndMessages(null);
        // Forgets occurrences that were still ringing, so isRequested and stop() no longer report
        // them.
        for (Intent alarm : active.values())
            requested.remove(alarm.getStringExtra("id"), alarm.getLongExtra(FIRE_AT, 0));
        releaseOutput();
        getSystemService(NotificationManager.class).cancel(GROUP_NOTIFICATION);
        super.onDestroy();
    }
}
