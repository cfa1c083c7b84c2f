/*
 * Runs FollowUpNotifications.sync as WorkManager work that needs a network connection, and asks
 * WorkManager to retry when the sync throws. request enqueues an immediate sync under a unique
 * name. schedule sets a delayed Wake worker that only calls request. foreground repeats request on
 * the main looper every 20 seconds until it is called with false. The static handler and
 * foregroundTick are shared by every caller, and each call removes the previous tick, so only one
 * foreground loop is posted at a time.
 */
package com.cyrotor.secretary.reminder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

/** Syncs follow-up notifications, retrying when the sync fails. */
public final class FollowUpNotificationWorker extends Worker {
    private static final String NEXT = "follow-up-notifications-next";
    private static final String NOW = "follow-up-notifications-now";
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static Runnable foregroundTick;

    public FollowUpNotificationWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    public static void request(Context context) {
        // KEEP drops this request while an earlier immediate sync is still enqueued or running.
        WorkManager.getInstance(context).enqueueUniqueWork(
                NOW, ExistingWorkPolicy.KEEP, work(0));
    }

    private static OneTimeWorkRequest work(long delay) {
        return new OneTimeWorkRequest.Builder(FollowUpNotificationWorker.class)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInitialDelay(Math.max(0, delay), TimeUnit.SECONDS).build();
    }

    /** Schedules a wake-up that requests a sync after the delay; null cancels it. */
    static void schedule(Context context, Long seconds) {
        WorkManager work = WorkManager.getInstance(context);
        if (seconds == null) {
            work.cancelUniqueWork(NEXT);
            return;
        }
        // REPLACE means the latest delay wins over any earlier wake-up; delays clamp to at least
        // one second. Wake has no network constraint, but the sync it requests does.
        work.enqueueUniqueWork(NEXT, ExistingWorkPolicy.REPLACE, new OneTimeWorkRequest.Builder(
                        Wake.class)
                .setInitialDelay(Math.max(1, seconds), TimeUnit.SECONDS).build());
    }

    /** While visible, requests a sync now and then every 20 seconds. */
    public static void foreground(Context context, boolean visible) {
        if (foregroundTick != null) handler.removeCallbacks(foregroundTick);
        foregroundTick = null;
        if (!visible) return;
        // The loop holds the application context, not the context that was passed in.
        Context app = context.getApplicationContext();
        foregroundTick = new Runnable() {
            @Override
            public void run() {
                request(app);
                // The tick reposts itself, so the loop ends only when foreground removes it.
                handler.postDelayed(this, 20_000);
            }
        };
        handler.post(foregroundTick);
    }

    @Override
    public Result doWork() {
        try {
            FollowUpNotifications.sync(getApplicationContext());
            return Result.success();
        } catch (Exception ignored) {
            // Any exception from the sync is retried with WorkManager's backoff.
            return Result.retry();
        }
    }

    /**
     * Delayed wake-up worker used by schedule. It never syncs itself; it only enqueues the
     * immediate unique sync.
     */
    public static final class Wake extends Worker {
        public Wake(Context context, WorkerParameters parameters) {
            super(context, parameters);
        }

        @Override
        public Result doWork() {
            request(getApplicationContext());
            return Result.success();
        }
    }
}
