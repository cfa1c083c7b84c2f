/*
 * Drives the conversation window like a user against a signed-in test app. Text goes into the ask
 * field and the send button submits it. The test waits for a result card in the thread, then opens
 * Home and looks for the same schedule on Today.
 */
package com.cyrotor.secretary.ui.secretary;

import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.ui.home.ConversationWindowActivity;
import com.cyrotor.secretary.ui.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A request typed to the secretary is filed by the server, reported on a result card and shown on Today. */
@RunWith(RobolectricTestRunner.class)
public class SecretaryRequestTest {
    @Test
    public void typedRequestIsFiledReportedAndShownOnToday() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            // setup() takes the activity through create, start and resume, so its views exist
            // before they are looked up.
            ConversationWindowActivity window = Robolectric.buildActivity(ConversationWindowActivity.class).setup().get();
            QuickVoiceActivityTest.assertTranslucent(window);
            ((EditText) window.findViewById(R.id.askInput)).setText("今天23:59交房租");
            window.findViewById(R.id.sendAskButton).performClick();
            LinearLayout thread = window.findViewById(R.id.threadList);
            // The card appears only after the server answers, so the lookup is polled until it
            // succeeds.
            SignedInApp.await("result card", () -> thread.findViewById(R.id.resultCard) != null);
            View card = thread.findViewById(R.id.resultCard);
            // The date is formatted in the session's timezone, so it matches the day the server
            // files the schedule under. Pattern M月d日 drops leading zeros, so March 4 reads 3月4日.
            assertNotNull(SignedInApp.text(card, "已新建日程「今天23:59交房租」，时间 "
                    + java.time.LocalDate.now(java.time.ZoneId.of(app.session.timezone())).format(
                            java.time.format.DateTimeFormatter.ofPattern("M月d日")) + " 23:59"));

            // A new HomeActivity is built so that Today loads after the request was filed.
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            SignedInApp.await("schedule on Today", () ->
                    SignedInApp.text(home.findViewById(R.id.contentHost), "今天23:59交房租") != null);
        }
    }
}
