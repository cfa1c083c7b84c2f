/*
 * Seeds the account through the API with a second calendar and a schedule, then opens settings at
 * its calendar section. The default-calendar cell opens a single-choice dialog, and choosing the
 * second entry changes the shown default. The export cell starts a create-document request.
 * Answering it with a content URI backed by an in-memory stream lets the test read the written
 * iCalendar text.
 */
package com.cyrotor.secretary.ui.settings;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.network.ApiClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;

/** Calendar settings: the default calendar is chosen on the server, and the export saves the account's schedules as .ics. */
@RunWith(RobolectricTestRunner.class)
public class CalendarSettingsTest {
    @Test
    public void defaultCalendarIsChosenAndSchedulesExported() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            ApiClient api = app.session.api();
            api.calendars();
            // Changes are committed as assistant acts, here a CALENDAR create that carries only a
            // name.
            api.commitAssistantActDto("CALENDAR", "NEW", "CREATE", new JSONObject().put("name", "工作"));
            // The start time is an ISO-8601 UTC instant, and the title is what the export check
            // later searches for.
            api.commitAssistantActDto("SCHEDULE", "NEW", "CREATE", new JSONObject().put("title", "年度体检").put("startAt", "2031-03-04T01:00:00Z"));
            SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                    SettingsActivity.class).putExtra("section", "CALENDAR")).setup().get();
            TextView value = s.findViewById(R.id.defaultCalendarValue);
            // Before any choice, the account's starting calendar is shown as the default.
            SignedInApp.await("default", () -> "我的日程".contentEquals(value.getText()));
            s.findViewById(R.id.defaultCalendarCell).performClick();
            SignedInApp.await("picker", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
            // setItemChecked selects the second entry, and the wait below proves it was the new
            // calendar.
            picker.getListView().setItemChecked(1, true);
            picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            SignedInApp.await("chosen", () -> "工作".contentEquals(value.getText()));

            s.findViewById(R.id.exportCalendarCell).performClick();
            ShadowActivity.IntentForResult[] save = {null};
            // The export is started for a result, so it is read from the for-result queue.
            SignedInApp.await("save as", () -> (save[0] = shadowOf(s).getNextStartedActivityForResult()) != null);
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, save[0].intent.getAction());
            Uri file = Uri.parse("content://documents/secretary.ics");
            ByteArrayOutputStream saved = new ByteArrayOutputStream();
            // Registering the stream makes writes to this URI through the content resolver land in
            // memory.
            shadowOf(s.getContentResolver()).registerOutputStream(file, saved);
            // Returning RESULT_OK with the chosen URI as data plays the system save dialog's part.
            shadowOf(s).receiveResult(save[0].intent, Activity.RESULT_OK, new Intent().setData(file));
            // The bytes are decoded as UTF-8 and searched for the seeded schedule's SUMMARY line.
            // The write finishes after the result is delivered, so this is polled.
            SignedInApp.await("saved", () -> new String(saved.toByteArray(), UTF_8).contains("SUMMARY:年度体检"));
        }
    }
}
