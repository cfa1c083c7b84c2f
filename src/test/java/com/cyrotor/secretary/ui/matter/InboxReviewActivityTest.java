/*
 * Drives the inbox review screen against a signed-in test app. A matter is made through the API,
 * and text is pasted into it through the more menu's dialog. The resulting inbox row is opened in
 * a second review screen, and accepting it must add exactly one action to the matter. field
 * searches a dialog's view tree for its text input.
 */
package com.cyrotor.secretary.ui.matter;

import static com.cyrotor.secretary.ui.matter.MatterDetailActivityTest.choose;
import static com.cyrotor.secretary.ui.notes.NoteEditorActivityTest.find;
import static com.cyrotor.secretary.ui.notes.NoteEditorActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Pasted text goes into a matter's inbox, is read into fields, and accepting it files a task on the matter. */
@RunWith(RobolectricTestRunner.class)
public class InboxReviewActivityTest {
    @Test
    public void pastedTextIsExtractedAndAccepted() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            // The matter is made straight through the API, and the next line takes the first
            // listed matter's id as its id.
            app.session.api().commitAssistantActDto("MATTER", "NEW", "CREATE", new JSONObject().put("title", "报销"));
            String matter = app.session.api().matters(false).get(0).id();
            InboxReviewActivity inbox = Robolectric.buildActivity(InboxReviewActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), InboxReviewActivity.class)
                            .putExtra(InboxReviewActivity.EXTRA_ID, matter)).setup().get();
            inbox.findViewById(R.id.moreButton).performClick();
            choose("粘贴通知内容");
            AlertDialog paste = (AlertDialog) ShadowDialog.getLatestDialog();
            // Idling the main looper lets the dialog finish showing, so its decor view holds the
            // input before field searches it.
            shadowOf(Looper.getMainLooper()).idle();
            field(paste.getWindow().getDecorView()).setText("5月20日下午3点交发票 120元");
            paste.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            View rows = inbox.findViewById(R.id.stepList);
            SignedInApp.await("inbox item", () -> find(rows, "交发票") != null);
            tap(rows, "交发票");

            // The tapped row starts this same activity for a result, and its intent is replayed
            // here to build the item's own screen.
            InboxReviewActivity item = Robolectric.buildActivity(InboxReviewActivity.class,
                    shadowOf(inbox).getNextStartedActivityForResult().intent).setup().get();
            View accept = item.findViewById(R.id.acceptButton);
            // Waits for both the accept button and the read amount, so the click is not made
            // before the fields have loaded.
            SignedInApp.await("fields read", () -> accept.isShown() && find(item.findViewById(R.id.stepList), "120元") != null);
            accept.performClick();
            SignedInApp.await("accepted", () -> find(item.findViewById(R.id.metaText), "已接受") != null);
            assertEquals(1, app.session.api().matter(matter).actions().size());
        }
    }

    /**
     * Depth-first search that returns the first EditText, or null when there is none; for a view
     * that is not a group, the pattern in the loop condition fails at once.
     */
    static EditText field(View view) {
        if (view instanceof EditText input) return input;
        for (int i = 0; view instanceof android.view.ViewGroup group && i < group.getChildCount(); i++) {
            EditText found = field(group.getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
