/*
 * Drives the ringing screen. ReminderRingingServiceTest.ringing provides a running ringing service
 * for a reminder five seconds ahead. The activity is opened from the intent behind the ring
 * notification's full-screen intent, and snooze is pressed. The test expects the activity to
 * finish, the service to leave the foreground, a new alarm about five minutes after the original
 * time, and the server's first open schedule moved past it.
 */
package com.cyrotor.secretary.reminder;

import static org.junit.Assert.assertTrue;
import static com.cyrotor.secretary.SignedInApp.off;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The screen a ring opens snoozes it: the ring stops and comes back later, also on the server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReminderRingingServiceTest.FullScreenAllowed.class)
public class ReminderRingingActivityTest {
    @Test
    public void snoozeOnTheRingingScreen() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            // Whole seconds make the trigger millisecond exact for ReminderReceiverTest.alarm to
            // match.
            Instant at = Instant.now().plusSeconds(5).truncatedTo(ChronoUnit.SECONDS);
            ReminderRingingService service = ReminderRingingServiceTest.ringing(app, at);
            var alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
            // The ring's full-screen intent opens the screen.
            var screen = shadowOf(shadowOf(service).getLastForegroundNotification().fullScreenIntent).getSavedIntent();
            var activity = Robolectric.buildActivity(ReminderRingingActivity.class, screen).setup().get();
            SignedInApp.syncsDone();
            activity.findViewById(R.id.snoozeRinging).performClick();
            assertTrue(activity.isFinishing());
            SignedInApp.await("ringing stopped", () -> shadowOf(service).isForegroundStopped());
            // It rings again 5 minutes on; the server has the new time.
            SignedInApp.await("alarm armed again", () -> alarms.getScheduledAlarms().stream()
                    .anyMatch(a -> Math.abs(a.getTriggerAtMs() - at.toEpochMilli() - 300_000) < 30_000));
            // off runs the API call away from the main thread. The 240-second bound is a looser
            // form of the five-minute move.
            SignedInApp.await("moved on the server", () -> off(() -> app.session.api().openSchedules().get(0).startAt()).isAfter(at.plusSeconds(240)));
        }
    }
}
