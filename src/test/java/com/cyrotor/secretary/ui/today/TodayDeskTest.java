/*
 * Makes a quick reminder through the Today form on HomeActivity and follows its desk card into
 * ScheduleDetailActivity. It completes the reminder there and checks that the desk no longer shows
 * it after a pause and resume. The static row and text helpers are shared with the other today
 * tests. text searches a view tree for shown text, and row climbs from a view to its clickable
 * card.
 */
package com.cyrotor.secretary.ui.today;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.ui.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A quick reminder made on Today is on the desk and in its detail; completing it there clears the desk. */
@RunWith(RobolectricTestRunner.class)
public class TodayDeskTest {
    @Test
    public void quickReminderReachesTheDeskAndCompletingItInDetailClearsIt() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            // The controller is kept so home can be paused and resumed at the end.
            var controller = Robolectric.buildActivity(HomeActivity.class).setup();
            HomeActivity home = controller.get();
            View root = home.findViewById(R.id.todayScroll);
            // The add button is used only after the loading indicator has gone, so the form opens
            // on a loaded desk.
            SignedInApp.await("desk", () -> root.findViewById(R.id.todayLoading).getVisibility() != View.VISIBLE);
            home.findViewById(R.id.todayAddReminder).performClick();
            Dialog form = ShadowDialog.getLatestDialog();
            ((EditText) form.findViewById(R.id.quickReminderSubject)).setText("交水费");
            // The time row opens an AlertDialog over the form, and its positive button accepts the
            // value that dialog presets.
            form.findViewById(R.id.quickReminderTimeRow).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs whatever the dialog's button posted before the save
            // click.
            shadowOf(Looper.getMainLooper()).idle();
            form.findViewById(R.id.quickReminderSave).performClick();
            SignedInApp.await("reminder on the desk", () -> text(root, "交水费") != null);

            row(text(root, "交水费")).performClick();
            // The card's click starts an activity; the test checks which class it names and builds
            // that activity from the same intent.
            Intent opened = shadowOf(home).getNextStartedActivity();
            assertEquals(ScheduleDetailActivity.class.getName(), opened.getComponent().getClassName());
            ScheduleDetailActivity detail = Robolectric.buildActivity(ScheduleDetailActivity.class, opened).setup().get();
            SignedInApp.await("detail", () -> "交水费".equals(((TextView) detail.findViewById(R.id.titleText)).getText().toString()));
            // The actions show once the item's pending operations are loaded.
            SignedInApp.await("actions ready", () -> detail.findViewById(R.id.completeButton).isShown());
            detail.findViewById(R.id.completeButton).performClick();
            // Completing the reminder closes the detail, which shows as isFinishing.
            SignedInApp.await("detail closed", detail::isFinishing);

            // Pausing and resuming home makes the desk reload without the completed item.
            controller.pause().resume();
            SignedInApp.await("desk without it", () -> text(root, "交水费") == null);
        }
    }

    /** The tappable card that holds a view. */
    static View row(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        // The loop starts at the view itself, so a view with its own click listener is returned
        // unchanged.
        return view;
    }

    /** The shown TextView under view whose text is text, or null. */
    static TextView text(View view, String text) {
        // A match must be a shown TextView with equal text; contentEquals compares characters, so
        // a styled CharSequence still matches.
        if (view instanceof TextView found && text.contentEquals(found.getText()) && found.isShown()) return found;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                // The search is depth-first with children in order, so the first shown match in
                // layout order is returned.
                TextView found = text(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        // Reached for a leaf that does not match, or for a group with no match anywhere below it.
        return null;
    }
}
