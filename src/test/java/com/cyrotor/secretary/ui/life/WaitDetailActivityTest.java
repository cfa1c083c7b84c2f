/*
 * Creates a wait on the server and opens it from the hub's WAIT list into its detail. Through the
 * extra cell's menu it nudges and writes a message, checking that the conversation window opens
 * with a draft about the wait's content. Then it marks a reply received and checks both the status
 * label and the server's status. Last, it taps undo and destroys the detail before the undo's
 * answer arrives, then waits for the server to revert and half a second more, so that late answer
 * is handled while the test still runs.
 */
package com.cyrotor.secretary.ui.life;

import static com.cyrotor.secretary.SignedInApp.await;
import static com.cyrotor.secretary.ui.life.LifeHubPageTest.find;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.reminder.WaitItemStatus;
import com.cyrotor.secretary.ui.home.ConversationWindowActivity;
import com.cyrotor.secretary.ui.notes.NoteEditorActivityTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A wait listed in the hub opens its detail, where the secretary drafts a message to the party waited on, and a
 * reply received closes it on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class WaitDetailActivityTest {
    @Test
    public void messageIsDraftedAndReplyReceivedClosesTheWait() throws Exception {
        var context = RuntimeEnvironment.getApplication();
        try (SignedInApp app = SignedInApp.start()) {
            // The content given here is the text the hub row and the draft are matched on below.
            String id = app.session.api().prepareAssistantActDto("WAIT", "NEW", "CREATE",
                    new JSONObject().put("party", "房东").put("content", "退押金")).result().id();
            var hub = Robolectric.buildActivity(LifeHubActivity.class, new Intent(context, LifeHubActivity.class)
                    .putExtra(LifeHubActivity.EXTRA_MODE, "WAIT")).setup().get();
            ViewGroup list = hub.findViewById(R.id.pageList);
            await("the wait", () -> find(list, "退押金") != null);
            // Clicks the first row of the page list, expected to be the wait just created.
            list.getChildAt(0).performClick();
            // The controller is kept apart from the activity so the detail can be paused, stopped
            // and destroyed later.
            var detailRun = Robolectric.buildActivity(WaitDetailActivity.class,
                    shadowOf(hub).getNextStartedActivity()).setup();
            var detail = detailRun.get();
            TextView status = detail.findViewById(R.id.waitStatus);
            // A non-empty status label shows that the detail has loaded the wait.
            await("the detail", () -> status.getText().length() > 0);
            detail.findViewById(R.id.extraCell).performClick();
            // The menu is a dialog posted by the click. Idling lets it show before getLatestDialog
            // reads it, and the same applies after the nudge choice opens a second dialog.
            shadowOf(Looper.getMainLooper()).idle();
            find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), context.getString(R.string.wait_nudge)).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                    context.getString(R.string.wait_write_message)).performClick();
            var secretary = Robolectric.buildActivity(ConversationWindowActivity.class,
                    shadowOf(detail).getNextStartedActivity()).setup().get();
            // Waits until the lookup yields an EditText, meaning the drafted message is shown in
            // an editable field.
            await("the draft to the landlord", () -> NoteEditorActivityTest.find(secretary.getWindow().getDecorView(),
                    "关于「退押金」") instanceof EditText);

            // The extra cell's menu is opened again, this time to mark a reply as received.
            detail.findViewById(R.id.extraCell).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                    context.getString(R.string.wait_received)).performClick();
            // The expected label comes from LifeLabels, so the check follows whatever label
            // REPLIED maps to.
            String replied = LifeLabels.waitStatus(context, "REPLIED");
            await("replied", () -> status.getText().toString().equals(replied));
            // The server must also hold REPLIED, not just the page.
            assertEquals(WaitItemStatus.REPLIED, app.session.api().wait(id).status());

            // Undo, then leave before the undo's answer comes: the closed page takes it quietly.
            find(detail.getWindow().getDecorView(), context.getString(R.string.undo)).performClick();
            // The detail is torn down right after undo is tapped, before that request can answer.
            detailRun.pause().stop().destroy();
            // A status other than REPLIED shows that the undo reached the server despite the
            // destroyed page.
            await("the reply undone", () -> SignedInApp.off(() -> app.session.api().wait(id)).status() != WaitItemStatus.REPLIED);
            // The extra 500 ms gives the undo's answer time to be delivered to the destroyed page
            // inside the test.
            long settled = System.currentTimeMillis() + 500;
            await("the answer handled after leaving", () -> System.currentTimeMillis() > settled);
        }
    }
}
