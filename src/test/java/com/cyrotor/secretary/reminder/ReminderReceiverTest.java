/*
 * Runs the signed-in app under Robolectric to show a reminder survives a reboot. It creates a
 * schedule through the API with a reminder at its start time and waits for an alarm at exactly
 * that time. It then cancels every alarm, sends BOOT_COMPLETED and waits for the alarm to return.
 * Once the time has passed it fires the alarm and waits for a notification titled like the
 * schedule. alarm, which the ringing tests also use, finds a scheduled alarm by its exact trigger
 * millisecond.
 */
package com.cyrotor.secretary.reminder;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.WorkManager;

import com.cyrotor.secretary.SignedInApp;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** A new schedule's reminder time is armed, re-armed after a reboot, and its alarm posts the reminder. */
@RunWith(RobolectricTestRunner.class)
public class ReminderReceiverTest {
    @Test
    public void reminderIsArmedKeptOverRebootAndNotifies() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            Context context = RuntimeEnvironment.getApplication();
            // The start-up alarm restore has run, so only the reboot below re-arms alarms.
            SignedInApp.await("start-up restore", () -> startUpRestoreRan(context));
            // Truncating to whole seconds makes the trigger millisecond exact for alarm() to
            // match. The 12 seconds keep the time in the future while the create and reboot steps
            // run.
            Instant at = Instant.now().plusSeconds(12).truncatedTo(ChronoUnit.SECONDS);
            // As the secretary's screens do: off the main thread, so the answer is reconciled locally.
            CompletableFuture.runAsync(() -> {
                try {
                    app.session.api().commitAssistantActDto("SCHEDULE", "NEW", "CREATE", new JSONObject().put("title", "吃药")
                            .put("itemType", "TODO").put("startAt", at.toString()).put("reminderOffsetsMinutes", new JSONArray().put(0)));
                } catch (Exception error) {
                    // Wraps the checked exception so the lambda fits Runnable. get() then rethrows
                    // it wrapped, which fails the test.
                    throw new IllegalStateException(error);
                }
            }).get();
            ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
            SignedInApp.await("alarm armed", () -> alarm(alarms, at) != null);

            // A reboot drops every alarm.
            for (var alarm : alarms.getScheduledAlarms()) context.getSystemService(AlarmManager.class).cancel(alarm.operation);
            // With the alarm list now empty, only the app's handling of this broadcast can make
            // the alarm reappear.
            context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            SignedInApp.await("alarm armed again after boot", () -> alarm(alarms, at) != null);

            // Waits until the trigger time has truly passed, so the receiver runs after it just as
            // it would on a device. fireAlarm then delivers that alarm directly.
            SignedInApp.await("due", () -> Instant.now().isAfter(at));
            alarms.fireAlarm(alarm(alarms, at));
            var notifications = shadowOf(context.getSystemService(NotificationManager.class));
            SignedInApp.await("reminder posted", () -> notifications.getAllNotifications().stream()
                    .anyMatch(n -> "吃药".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))));
        }
    }

    /**
     * Finds the restore by its unique work name. A next run more than 60 seconds ahead is taken as
     * the sign that the start-up run is done. Failures from the future are rethrown unchecked.
     */
    private static boolean startUpRestoreRan(Context context) {
        try {
            return WorkManager.getInstance(context).getWorkInfosForUniqueWork("alarm-restore").get().stream()
                    .anyMatch(work -> work.getNextScheduleTimeMillis() > System.currentTimeMillis() + 60_000);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Returns null when no alarm has that trigger, which the awaits read as "not yet".
     */
    static ShadowAlarmManager.ScheduledAlarm alarm(ShadowAlarmManager alarms, Instant at) {
        return alarms.getScheduledAlarms().stream().filter(alarm -> alarm.getTriggerAtMs() == at.toEpochMilli()).findFirst().orElse(null);
    }
}
