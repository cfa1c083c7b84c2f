/*
 * Sets values through the same dialogs a user sees, then reads them back from a freshly built
 * screen. List dialogs are answered by item position, and time dialogs by pick. Quiet hours open
 * two time dialogs in a row, start then end. The appearance test chooses dark, closes the screen
 * before the mode applies, and resets the process-wide night mode afterwards.
 */
package com.cyrotor.secretary.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Times and quiet hours chosen in settings are kept by the server; the chosen appearance is kept and applied. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPreferencesTest {
    @Test
    public void notificationTimesAreSavedAndReadBack() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            SettingsActivity s = open();
            TextView travel = s.findViewById(R.id.travelTimeValue), reminder = s.findViewById(R.id.defaultReminderValue),
                    morning = s.findViewById(R.id.morningDefaultValue);
            // A 09:00 reminder and an unset quiet-hours label show the stored values have loaded
            // before anything changes.
            SignedInApp.await("loaded", () -> "09:00".contentEquals(reminder.getText())
                    && s.getString(R.string.quiet_hours_unset).contentEquals(text(s, R.id.quietHoursValue)));
            // Position 2 of the travel-time list is the third option, which the check below
            // expects to read 45 minutes.
            s.findViewById(R.id.travelTimeCell).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
            SignedInApp.await("travel", () -> s.getString(R.string.settings_travel_time_value, 45).contentEquals(travel.getText()));
            s.findViewById(R.id.defaultReminderCell).performClick();
            pick(10, 15);
            SignedInApp.await("reminder", () -> "10:15".contentEquals(reminder.getText()));
            s.findViewById(R.id.morningDefaultCell).performClick();
            pick(7, 0);
            SignedInApp.await("morning", () -> "07:00".contentEquals(morning.getText()));
            s.findViewById(R.id.quietHoursCell).performClick();
            // Quiet hours take two pickers in turn: first the start, 23:00, then the end, 06:30.
            pick(23, 0);
            pick(6, 30);
            String range = s.getString(R.string.quiet_hours_range, "23:00", "06:30");
            SignedInApp.await("quiet", () -> range.contentEquals(text(s, R.id.quietHoursValue)));

            // A second screen checks that the values come back from storage, not from the first
            // screen's views.
            SettingsActivity again = open();
            SignedInApp.await("read back", () -> range.contentEquals(text(again, R.id.quietHoursValue))
                    && "10:15".contentEquals(text(again, R.id.defaultReminderValue)) && "07:00".contentEquals(text(again, R.id.morningDefaultValue))
                    && again.getString(R.string.settings_travel_time_value, 45).contentEquals(text(again, R.id.travelTimeValue)));
        }
    }

    @Test
    public void darkAppearanceIsKeptAndDrawsTheNextScreenDark() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            var controller = Robolectric.buildActivity(SettingsActivity.class,
                    SettingsActivity.notificationIntent(RuntimeEnvironment.getApplication())).setup();
            controller.get().findViewById(R.id.appearanceCell).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // Index 2 is the entry that the checks below expect to be dark.
            dialog.getListView().setItemChecked(2, true);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Closed before the new mode applies, so no screen is recreated under the test.
            controller.pause().stop().destroy();
            // Idling after destroy lets the queued mode change run while no screen is alive.
            shadowOf(Looper.getMainLooper()).idle();

            SettingsActivity again = open();
            // Only the night bits of uiMode are compared, and the next screen's configuration must
            // be night.
            assertEquals(Configuration.UI_MODE_NIGHT_YES, again.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
            assertEquals(again.getString(R.string.appearance_dark), text(again, R.id.appearanceValue).toString());
        } finally {
            // Night mode is process-wide in AppCompatDelegate, so it is reset even when the test
            // fails, keeping later tests on the system default.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
    }

    /**
     * Each call builds and sets up a new settings screen from the notification intent.
     */
    static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class,
                SettingsActivity.notificationIntent(RuntimeEnvironment.getApplication())).setup().get();
    }

    static CharSequence text(SettingsActivity s, int id) {
        return ((TextView) s.findViewById(id)).getText();
    }

    /** Turns the latest time wheels to hour:minute and confirms. */
    static void pick(int hour, int minute) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Wheels are collected in view-tree order, and the first is taken as hours, the second as
        // minutes.
        List<NumberPicker> wheels = wheels(dialog.getWindow().getDecorView(), new ArrayList<>());
        wheels.get(0).setValue(hour);
        wheels.get(1).setValue(minute);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the confirm's work before the next dialog is fetched or a check is made.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first walk that adds each NumberPicker without looking inside it, and returns the same
     * list it was given.
     */
    static List<NumberPicker> wheels(View view, List<NumberPicker> found) {
        if (view instanceof NumberPicker wheel) found.add(wheel);
        else if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) wheels(group.getChildAt(i), found);
        return found;
    }
}
