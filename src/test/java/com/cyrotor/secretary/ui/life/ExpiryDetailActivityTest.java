/*
 * Writes an expiry in the life hub's editor and follows it through to its detail page against a
 * signed-in server. The test fills in name and note, picks a time from a second dialog, saves,
 * waits for the row, and then opens the detail activity from the intent the hub started. The check
 * that the note is shown there confirms that the server kept it.
 */
package com.cyrotor.secretary.ui.life;

import static com.cyrotor.secretary.SignedInApp.await;
import static com.cyrotor.secretary.ui.life.LifeHubPageTest.find;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** An expiry written in the hub's editor is listed, and its detail shows what the server kept. */
@RunWith(RobolectricTestRunner.class)
public class ExpiryDetailActivityTest {
    @Test
    public void expiryFromTheEditorIsListedAndDetailed() throws Exception {
        var context = RuntimeEnvironment.getApplication();
        try (SignedInApp app = SignedInApp.start()) {
            var hub = Robolectric.buildActivity(LifeHubActivity.class, new Intent(context, LifeHubActivity.class)
                    .putExtra(LifeHubActivity.EXTRA_MODE, "EXPIRY")).setup();
            find(hub.get().getWindow().getDecorView(), context.getString(R.string.new_expiry)).performClick();
            AlertDialog editor = latest();
            View form = editor.getWindow().getDecorView();
            ((EditText) find(form, context.getString(R.string.expiry_name))).setText("护照");
            ((EditText) find(form, context.getString(R.string.note_hint))).setText("在抽屉里");
            // Choosing a time opens a picker dialog on top of the editor, and its positive button
            // accepts the picker's preset value.
            find(form, context.getString(R.string.expiry_choose_time)).performClick();
            latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The picker has closed, so the editor's own save button is pressed next.
            editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            await("saved", () -> !editor.isShowing());
            ViewGroup list = hub.get().findViewById(R.id.pageList);
            await("the expiry", () -> find(list, "护照") != null);
            list.getChildAt(0).performClick();
            // The hub only records the started intent, so the detail activity is built from it by
            // hand.
            var detail = Robolectric.buildActivity(ExpiryDetailActivity.class,
                    shadowOf(hub.get()).getNextStartedActivity()).setup().get();
            await("its note", () -> find(detail.getWindow().getDecorView(), "在抽屉里") != null);
        }
    }

    /**
     * Idles the main looper first so that a dialog shown by the last click is the one returned.
     */
    private static AlertDialog latest() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
