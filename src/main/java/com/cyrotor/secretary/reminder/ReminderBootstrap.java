/*
 * Keeps a periodic background job queued and decides whether reminder alarms are re-armed from the
 * local database or left for a network sync to rebuild. `start` and `restoreOrSync` only enqueue
 * work. `reconcile` reads the session: with no logged-in account it cancels the stored account's
 * alarms. Online, it suspends cached alarms and enqueues `SyncWorker`. Offline, it re-arms alarms
 * from future local schedules plus pending retries. Every restore path ends by calling `start`
 * again, so the periodic job stays registered.
 */
package com.cyrotor.secretary.reminder;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.cyrotor.secretary.data.LocalSchedule;
import com.cyrotor.secretary.data.SecretaryDatabase;
import com.cyrotor.secretary.network.SyncWorker;
import com.cyrotor.secretary.session.SessionStore;

import java.time.Clock;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

public final class ReminderBootstrap {
    private ReminderBootstrap() {}

    /**
     * KEEP leaves an existing "alarm-restore" job untouched, so the repeated calls from the
     * restore paths never reset its 15-minute cadence; 15 minutes is the shortest period
     * WorkManager allows.
     */
    public static void start(Context context) {
        PeriodicWorkRequest restore = new PeriodicWorkRequest.Builder(
                AlarmRestoreWorker.class,
                15,
                TimeUnit.MINUTES
        ).build();
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniquePeriodicWork("alarm-restore", ExistingPeriodicWorkPolicy.KEEP, restore);
    }

    /**
     * Offline branch of `reconcile`. A logged-out or blank account cancels alarms; otherwise
     * alarms are rebuilt from local data.
     */
    private static void restoreAlarms(Context context, Instant now) {
        if (now == null) throw new IllegalArgumentException("alarm restore time is required");
        Context app = context.getApplicationContext();
        SessionStore session = new SessionStore(app);
        if (!session.isLoggedIn() || session.accountId().isBlank()) {
            cancelAccountAlarms(app);
            start(app);
            return;
        }
        String accountId = session.accountId();
        if (accountId.isBlank()) return;
        restoreScheduleAlarms(app, now);
        start(app);
    }

    /**
     * APPEND_OR_REPLACE chains this one-off run after any pending "alarm-restore-now" work, or
     * replaces that work if it failed or was cancelled, so bursts of requests queue instead of
     * being dropped.
     */
    public static void restoreOrSync(Context context) {
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniqueWork("alarm-restore-now", ExistingWorkPolicy.APPEND_OR_REPLACE,
                        new OneTimeWorkRequest.Builder(AlarmRestoreWorker.class).build());
    }

    static void reconcile(Context context) {
        Instant now = Instant.now(Clock.systemUTC());
        Context app = context.getApplicationContext();
        SessionStore session = new SessionStore(app);
        if (!session.isLoggedIn() || session.accountId().isBlank()) {
            cancelAccountAlarms(app);
            start(app);
            return;
        }
        // While online, cached alarms are suspended and the sync is expected to reschedule them
        // from fresh data.
        if (hasNetwork(app)) {
            suspendCachedAlarmsForSync(app);
            SyncWorker.enqueue(app);
        } else restoreAlarms(app, now);
    }

    /**
     * Schedules an alarm for every reminder `futureReminders` returns after `now`, then rearms
     * pending retries. It does nothing when no account is logged in.
     */
    public static void restoreScheduleAlarms(Context context, Instant now) {
        if (now == null) throw new IllegalArgumentException("schedule alarm restore time is required");
        Context app = context.getApplicationContext();
        SessionStore session = new SessionStore(app);
        String accountId = session.accountId();
        if (!session.isLoggedIn() || accountId.isBlank()) return;
        SecretaryDatabase.get(app).schedules()
                .futureReminders(accountId, now.toEpochMilli())
                .forEach(schedule -> AlarmScheduler.schedule(app, schedule, now));
        AlarmScheduler.restoreRetries(app, now);
    }

    /**
     * Returns true only when an active network advertises INTERNET. A missing manager, network or
     * capabilities object returns false, which sends `reconcile` to the offline restore.
     */
    private static boolean hasNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        Network network = manager.getActiveNetwork();
        if (network == null) return false;
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public static void cancelAccountAlarms(Context context) {
        cancelAccountAlarms(context, false);
    }

    public static void suspendCachedAlarmsForSync(Context context) {
        cancelAccountAlarms(context, true);
    }

    /**
     * Cancels the alarm of every stored schedule for the session's account, past or future. It
     * checks only that the account id is non-blank, not that the user is logged in, so it still
     * works right after logout.
     */
    private static void cancelAccountAlarms(Context context, boolean onlyWhenSyncCompletionCanRestore) {
        Context app = context.getApplicationContext();
        SessionStore session = new SessionStore(app);
        String accountId = session.accountId();
        if (accountId.isBlank()) return;
        // In suspend mode, nothing is cancelled while ringing is enabled for the account.
        if (onlyWhenSyncCompletionCanRestore && ReminderRinging.enabled(app, accountId)) return;
        for (LocalSchedule schedule : SecretaryDatabase.get(app).schedules().allForAccount(accountId)) {
            AlarmScheduler.cancel(app, schedule.id);
        }
    }
}
