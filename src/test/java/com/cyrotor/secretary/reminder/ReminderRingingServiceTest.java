/*
 * Sets up a device on which ringing reminders can work and checks that such a reminder rings until
 * its stop action is used. FullScreenAllowed, also registered by the activity test, lets
 * full-screen alerts through. ringing is the shared setup: it allows exact alarms, registers an
 * alarm tone and turns ringing on for the account. It then creates a schedule with a reminder at
 * its start, waits for an alarm-clock alarm, and fires it once due. Finally it builds the service
 * from the intent the app started.
 */
package com.cyrotor.secretary.reminder;

import static com.cyrotor.secretary.SignedInApp.off;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.cyrotor.secretary.SignedInApp;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

/** With ringing on, a reminder is an alarm clock whose firing rings through the ringing service until stopped. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReminderRingingServiceTest.FullScreenAllowed.class)
public class ReminderRingingServiceTest {
    /** Robolectric's notification service answers no to full-screen alerts; this device allows them. */
    @Implements(NotificationManager.class)
    public static class FullScreenAllowed extends ShadowNotificationManager {
        @Implementation
        protected boolean canUseFullScreenIntent() {
            return true;
        }
    }

    @Test
    public void ringingReminderRingsUntilStopped() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            ReminderRingingService service = ringing(app, Instant.now().plusSeconds(5).truncatedTo(ChronoUnit.SECONDS));
            // The foreground notification must carry the schedule's title.
            Notification shown = shadowOf(service).getLastForegroundNotification();
            assertEquals("起床", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
            // Its stop button ends the ringing.
            shown.publicVersion.actions[0].actionIntent.send();
            SignedInApp.await("ringing stopped", () -> shadowOf(service).isForegroundStopped());
        }
    }

    /**
     * The device allows what the ringing guide asks for and has an alarm tone; with ringing on, a
     * schedule 起床 with a reminder at its time, at, rings when its alarm fires: the ringing service.
     */
    static ReminderRingingService ringing(SignedInApp app, Instant at) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Exact alarms are allowed before ringing is switched on, since the cases expect setting
        // ringing to succeed only on such a device.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        Settings.System.putString(context.getContentResolver(), Settings.System.ALARM_ALERT, tone.toString());
        // Robolectric's media player only plays sources registered like this; here the tone is
        // given a length of 60,000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, tone), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        // off runs the call off the main thread. SAVED means the ringing setting was stored for
        // this account.
        assertEquals(ReminderRinging.Result.SAVED, off(() -> ReminderRinging.set(context, app.session.accountId(), true)));
        off(() -> app.session.api().commitAssistantActDto("SCHEDULE", "NEW", "CREATE", new JSONObject().put("title", "起床")
                .put("itemType", "TODO").put("startAt", at.toString()).put("reminderOffsetsMinutes", new JSONArray().put(0))));
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        // A non-null AlarmClockInfo shows the reminder was set as an alarm clock rather than a
        // plain alarm. The first check avoids calling getAlarmClockInfo on null.
        SignedInApp.await("alarm clock armed", () -> ReminderReceiverTest.alarm(alarms, at) != null
                && ReminderReceiverTest.alarm(alarms, at).getAlarmClockInfo() != null);
        SignedInApp.await("due", () -> Instant.now().isAfter(at));
        alarms.fireAlarm(ReminderReceiverTest.alarm(alarms, at));
        var host = shadowOf(RuntimeEnvironment.getApplication());
        // peek leaves the started intent in the queue, and getNextStartedService then takes it.
        // startCommand passes flags 0 and start id 1.
        SignedInApp.await("ringing started", () -> host.peekNextStartedService() != null);
        return Robolectric.buildService(ReminderRingingService.class, host.getNextStartedService()).create().startCommand(0, 1).get();
    }
}
