/*
 * Sets quiet hours from one to two hours ahead, in the account's zone, both on the server and in
 * the local session. It then places widget 7, taps its quiet-mode view and polls the server until
 * quietMode reports quiet.
 */
package com.cyrotor.secretary.widget;

import static com.cyrotor.secretary.SignedInApp.off;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.session.AccountZones;

import java.time.LocalTime;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The widget's quiet toggle turns quiet mode on, until the end of the configured quiet hours, on the server. */
@RunWith(RobolectricTestRunner.class)
public class WidgetQuietToggleTest {
    @Test
    public void quietToggleTurnsQuietModeOn() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            SignedInApp.syncsDone();
            // Zeroing seconds and nanos makes toString give HH:mm. At 14:37:52 the hours become
            // "15:37" to "16:37". Near midnight they wrap: 22:30 gives "23:30" to "00:30".
            LocalTime now = LocalTime.now(AccountZones.of(app.session)).withSecond(0).withNano(0);
            String start = now.plusHours(1).toString(), end = now.plusHours(2).toString();
            // Quiet hours set as the settings screen sets them.
            off(() -> app.session.api().commitAssistantActDto("ACCOUNT", "ME", "UPDATE",
                    new JSONObject().put("quietHoursStart", start).put("quietHoursEnd", end)));
            // The same hours are saved in the session for this account id, alongside the server
            // copy.
            app.session.saveQuietHours(app.session.accountId(), start, end);
            var widgets = WidgetInteractionReceiverTest.placed();
            SignedInApp.await("widget drawn", () -> widgets.getViewFor(7) != null);
            widgets.getViewFor(7).findViewById(R.id.widgetQuietMode).performClick();
            SignedInApp.await("quiet on the server", () -> off(() -> app.session.api().quietMode().quiet()));
        }
    }
}
