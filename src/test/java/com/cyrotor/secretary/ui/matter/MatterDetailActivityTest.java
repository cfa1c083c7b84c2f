/*
 * Follows a matter from a request typed into the conversation window to the matter list, its
 * detail screen and its edit screen, then back to the detail showing the new title. After each
 * click, the next activity is built from the intent the previous one started, checked by next.
 * choose and tap work the action sheets, and other screen tests reuse choose and next.
 */
package com.cyrotor.secretary.ui.matter;

import static com.cyrotor.secretary.ui.notes.NoteEditorActivityTest.find;
import static com.cyrotor.secretary.ui.notes.NoteEditorActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.ui.home.ConversationWindowActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** A matter asked of the secretary is listed, opened and edited from the app's matter screens. */
@RunWith(RobolectricTestRunner.class)
public class MatterDetailActivityTest {
    @Test
    public void matterIsListedOpenedAndEdited() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            ConversationWindowActivity window = Robolectric.buildActivity(ConversationWindowActivity.class).setup().get();
            ((EditText) window.findViewById(R.id.askInput)).setText("新建事项：搬家");
            window.findViewById(R.id.sendAskButton).performClick();
            // The result card appearing marks the request as handled, so the list built next can
            // load the new matter.
            SignedInApp.await("matter filed", () -> window.findViewById(R.id.resultCard) != null);
            Activity list = Robolectric.buildActivity(MatterListActivity.class).setup().get();
            SignedInApp.await("matter listed", () -> find(list.getWindow().getDecorView(), "搬家") != null);
            tap(list.getWindow().getDecorView(), "搬家");
            ActivityController<MatterDetailActivity> detail = Robolectric.buildActivity(MatterDetailActivity.class,
                    next(list, MatterDetailActivity.class)).setup();
            SignedInApp.await("matter shown", () -> find(detail.get().getWindow().getDecorView(), "搬家") != null);

            detail.get().findViewById(R.id.moreButton).performClick();
            choose("管理");
            choose("编辑");
            // The detail is paused while the edit screen runs and is resumed afterwards, so the
            // new title must come from what the detail does on resume.
            detail.pause();
            Activity edit = Robolectric.buildActivity(MatterReviewActivity.class, next(detail.get(), MatterReviewActivity.class)).setup().get();
            EditText title = edit.findViewById(R.id.titleInput);
            SignedInApp.await("matter loaded", () -> title.getText().toString().equals("搬家"));
            title.setText("搬新家");
            edit.findViewById(R.id.confirmButton).performClick();
            // The edit screen finishing after confirm is taken to mean the save is done.
            SignedInApp.await("matter saved", edit::isFinishing);
            detail.resume();
            SignedInApp.await("new title shown", () -> find(detail.get().getWindow().getDecorView(), "搬新家") != null);
        }
    }

    /** Taps a choice in the action sheet on top. */
    public static void choose(String label) {
        // Only the most recently opened dialog is searched; if the label is absent, tap throws on
        // the null view.
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
    }

    /**
     * Pops the next started intent from the activity's shadow and asserts it targets screen, so a
     * wrong screen fails here and not later; if nothing was started, it throws on the null intent.
     */
    public static Intent next(Activity from, Class<? extends Activity> screen) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }
}
