/*
 * Bootstraps the app process: it keeps a static instance for looking up strings by name, tracks
 * the resumed activity and whether the app is in the foreground, creates the notification
 * channels, and starts syncs when a network comes up. Startup cleanup and WorkManager scheduling
 * run on a separate thread after onCreate returns. The static helpers copy and format return the
 * id itself until onCreate has set the instance, so they are usable but untranslated before that.
 */
package com.cyrotor.secretary;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.cyrotor.secretary.data.LedgerSyncWorker;
import com.cyrotor.secretary.data.ToolSyncWorker;
import com.cyrotor.secretary.network.ApiErrorMessages;
import com.cyrotor.secretary.network.SyncWorker;
import com.cyrotor.secretary.notification.NotificationChannels;
import com.cyrotor.secretary.reminder.FollowUpNotificationWorker;
import com.cyrotor.secretary.reminder.ReminderBootstrap;
import com.cyrotor.secretary.session.AppLock;
import com.cyrotor.secretary.session.RetiredBriefCleanup;
import com.cyrotor.secretary.session.ScreenshotLedgerResults;
import com.cyrotor.secretary.ui.settings.ThemeMode;
import com.cyrotor.secretary.update.AppUpdateCheckWorker;
import com.cyrotor.secretary.update.AppUpdatePrompt;
import com.cyrotor.secretary.widget.SecretaryWidgetProvider;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class SecretaryApp extends Application {
    /**
     * Set at the start of onCreate; null before it, which is why each static helper checks it
     * first.
     */
    private static volatile SecretaryApp instance;
    /**
     * Held weakly so a stale entry never keeps an activity alive; it is replaced rather than
     * cleared, and starts out empty.
     */
    private static volatile WeakReference<Activity> currentResumed = new WeakReference<>(null);
    /**
     * Caches name-to-resource-id lookups, including misses: getIdentifier returns 0 for an unknown
     * name, and that 0 is stored so the same name is not looked up again.
     */
    private final Map<String, Integer> stringIds = new ConcurrentHashMap<>();

    public static SecretaryApp instance() {
        return instance;
    }

    /**
     * An activity can still be referenced after it starts finishing, so those cases return null as
     * well.
     */
    public static Activity resumedActivity() {
        Activity activity = currentResumed.get();
        return activity != null && !activity.isFinishing() && !activity.isDestroyed() ? activity : null;
    }

    /**
     * Looks up a string resource by its name, so copy("channel_reminders") returns that string's
     * text; an unknown name comes back unchanged.
     */
    public static String copy(String id) {
        SecretaryApp app = instance;
        if (app == null) return id;
        int resource = app.stringIds.computeIfAbsent(id, key -> app.getResources().getIdentifier(key, "string", app.getPackageName()));
        return resource == 0 ? id : app.getString(resource);
    }

    /**
     * Uses the same cached lookup but passes args to getString as format arguments; for an unknown
     * name the id is returned with the args ignored.
     */
    public static String format(String id, Object... args) {
        SecretaryApp app = instance;
        if (app == null) return id;
        int resource = app.stringIds.computeIfAbsent(id, key -> app.getResources().getIdentifier(key, "string", app.getPackageName()));
        return resource == 0 ? id : app.getString(resource, args);
    }

    /**
     * Passes the instance along, which may still be null if this is called before onCreate.
     */
    public static String failureCopy(Throwable error) {
        return ApiErrorMessages.resolve(instance, error);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else so that the helpers and the callbacks below can use it
        // during the rest of startup.
        instance = this;
        ThemeMode.applySaved(this);
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            private int startedActivities;
            private boolean appInForeground;

            @Override public void onActivityCreated(Activity activity, Bundle bundle) {}
            @Override public void onActivityStarted(Activity activity) { startedActivities++; }
            // The first resume after a stretch in the background does the foreground work; later
            // resumes only re-check for updates on the login and password screens.
            @Override public void onActivityResumed(Activity activity) {
                currentResumed = new WeakReference<>(activity);
                if (!appInForeground) {
                    appInForeground = true;
                    FollowUpNotificationWorker.foreground(SecretaryApp.this, true);
                    AppUpdatePrompt.check(activity);
                    // The syncs wait 350 ms, and the lambda re-reads appInForeground, so they are
                    // skipped if the app went to the background within that window.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (!appInForeground) return;
                        LedgerSyncWorker.request(SecretaryApp.this, true);
                        ToolSyncWorker.request(SecretaryApp.this, true);
                        ToolSyncWorker.importHistory(SecretaryApp.this);
                    }, 350);
                } else if (activity instanceof com.cyrotor.secretary.ui.auth.LoginActivity || activity instanceof com.cyrotor.secretary.ui.auth.PasswordActivity) {
                    AppUpdatePrompt.check(activity);
                }
            }
            // Compares before clearing so that pausing an activity which is not the recorded one
            // leaves the current entry intact.
            @Override public void onActivityPaused(Activity activity) {
                if (currentResumed.get() == activity) currentResumed = new WeakReference<>(null);
            }
            @Override public void onActivityStopped(Activity activity) {
                // The guard keeps the count from going below zero if a stop arrives without a
                // matching start.
                if (startedActivities > 0) startedActivities--;
                // A rotation stops and recreates the activity; without the
                // isChangingConfigurations check, every rotation would count as leaving the app
                // and would lock it.
                if (startedActivities == 0 && !activity.isChangingConfigurations()) {
                    appInForeground = false;
                    FollowUpNotificationWorker.foreground(SecretaryApp.this, false);
                    AppLock.lock();
                }
            }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
            @Override public void onActivityDestroyed(Activity activity) {
                if (currentResumed.get() == activity) currentResumed = new WeakReference<>(null);
            }
        });
        // The migration runs before the channels are created below.
        NotificationChannels.migrate(this);
        ScreenshotLedgerResults.ensureChannels(this);
        // This runs on every launch. Creating a channel whose id already exists does not reset the
        // settings the user has changed.
        NotificationChannel channel = new NotificationChannel("schedule_reminders",
                getString(R.string.channel_reminders), NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(getString(R.string.channel_reminders_desc));
        channel.enableVibration(true);
        channel.setShowBadge(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
        // Removes a channel under an older id.
        getSystemService(NotificationManager.class).deleteNotificationChannel("reminder_service");
        NotificationChannel followUpChannel = new NotificationChannel("follow_up_attention",
                getString(R.string.channel_follow_up), NotificationManager.IMPORTANCE_HIGH);
        followUpChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        followUpChannel.setShowBadge(true);
        // No sound but a short buzz: the pattern waits 0 ms, then vibrates for 180 ms.
        followUpChannel.setSound(null, null);
        followUpChannel.enableVibration(true);
        followUpChannel.setVibrationPattern(new long[]{0, 180});
        getSystemService(NotificationManager.class).createNotificationChannel(followUpChannel);
        NotificationChannel assistantChannel = new NotificationChannel("assistant_replies",
                getString(R.string.channel_assistant_results), NotificationManager.IMPORTANCE_DEFAULT);
        assistantChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        assistantChannel.setShowBadge(true);
        getSystemService(NotificationManager.class).createNotificationChannel(assistantChannel);
        com.cyrotor.secretary.update.AppUpdate.ensureChannel(this);

        // Each time a default network becomes available, this requests ledger and tool syncs, a
        // one-off sync and a widget refresh.
        getSystemService(android.net.ConnectivityManager.class)
                .registerDefaultNetworkCallback(new android.net.ConnectivityManager.NetworkCallback() {
                    @Override public void onAvailable(android.net.Network network) {
                        LedgerSyncWorker.request(SecretaryApp.this, true);
                        ToolSyncWorker.request(SecretaryApp.this, true);
                        SyncWorker.enqueue(SecretaryApp.this);
                        SecretaryWidgetProvider.requestRefresh(SecretaryApp.this, true);
                    }
                });

        // Posting first defers the work until onCreate has returned, and the new thread keeps file
        // I/O and WorkManager setup off the main thread.
        new Handler(Looper.getMainLooper()).post(() -> new Thread(() -> {
            clearLegacyCache();
            RetiredBriefCleanup.run(this);
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();
            // 15 minutes is the shortest interval WorkManager allows for periodic work.
            PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                    SyncWorker.class, 15, TimeUnit.MINUTES)
                    .setConstraints(constraints)
                    .build();
            // KEEP leaves an existing job with this name untouched, so restarting the app does not
            // reset its schedule.
            WorkManager.getInstance(this).enqueueUniquePeriodicWork(
                    "schedule-sync", ExistingPeriodicWorkPolicy.KEEP, request);
            // Sets the input flag tick=true so the worker can read it on each periodic run.
            WorkManager.getInstance(this).enqueueUniquePeriodicWork("manual-tool-sync",
                    ExistingPeriodicWorkPolicy.KEEP,
                    new PeriodicWorkRequest.Builder(ToolSyncWorker.class, 15, TimeUnit.MINUTES)
                    .setInputData(new Data.Builder().putBoolean("tick", true).build())
                    .setConstraints(constraints).build());
            PeriodicWorkRequest updateRequest = new PeriodicWorkRequest.Builder(AppUpdateCheckWorker.class, 12, TimeUnit.HOURS)
                    .setConstraints(constraints)
                    .build();
            WorkManager.getInstance(this).enqueueUniquePeriodicWork("app-update-check",
                    ExistingPeriodicWorkPolicy.KEEP, updateRequest);
            // KEEP drops this request if work with the same name is still pending or running.
            WorkManager.getInstance(this).enqueueUniqueWork("app-update-check-now",
                    ExistingWorkPolicy.KEEP,
                    new OneTimeWorkRequest.Builder(AppUpdateCheckWorker.class)
                            .setConstraints(constraints)
                            .build());
            ReminderBootstrap.start(this);
            SecretaryWidgetProvider.ensureRefreshScheduled(this);
            SecretaryWidgetProvider.refreshAppearance(this);
            SecretaryWidgetProvider.requestRefresh(this);
        }, "astra-boot").start());
    }

    /**
     * Deletes two subdirectories of the cache directory, if they exist.
     */
    private void clearLegacyCache() {
        deleteDirectoryTree(new File(getCacheDir(), "export"));
        deleteDirectoryTree(new File(getCacheDir(), "voice-fallback"));
    }

    /**
     * Deletes depth-first, because File.delete fails on a directory that is not empty. Individual
     * failures are ignored. If listFiles returns null, the final delete still runs, but it fails
     * if the directory still has contents.
     */
    private static void deleteDirectoryTree(File directory) {
        if (directory == null || !directory.isDirectory()) return;
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) deleteDirectoryTree(child);
                else //noinspection ResultOfMethodCallIgnored
                    child.delete();
            }
        }
        //noinspection ResultOfMethodCallIgnored
        directory.delete();
    }
}
