/*
 * Exercises the private cycle page, reached once from a person's profile and once by a direct
 * launch. The first test enters the first record through a dialog and checks the page note and the
 * profile's estimate. It then records a second entry by voice: holding the voice button shows a
 * live transcript, releasing it starts the conversation window, and a rebuilt cycle page counts
 * two records. The second test disables a cycle through the more menu and destroys the page before
 * its answer is handled.
 */
package com.cyrotor.secretary.ui.privatecycle;

import static com.cyrotor.secretary.ui.notes.NoteEditorActivityTest.find;
import static com.cyrotor.secretary.ui.people.PersonProfileActivityTest.open;
import static com.cyrotor.secretary.ui.people.PersonProfileActivityTest.profile;
import static com.cyrotor.secretary.ui.people.PersonProfileActivityTest.reload;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.ui.home.ConversationWindowActivity;
import com.cyrotor.secretary.ui.people.PersonProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

/**
 * A person's first cycle record starts a profile on the server, whose estimate the person's profile shows; a record
 * spoken on the cycle page goes through the secretary into the cycle.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivateCycleDetailActivityTest {
    @Test
    public void firstRecordStartsAnEstimatedCycleAndASpokenOneIsAdded() throws Exception {
        // Called before the app starts, since the voice steps below wait on a heard transcript.
        SignedInApp.hearing();
        try (SignedInApp app = SignedInApp.start()) {
            ActivityController<PersonProfileActivity> profile = profile(app);
            profile.get().findViewById(R.id.personCycle).performClick();
            PrivateCycleDetailActivity cycle = open(profile, PrivateCycleDetailActivity.class);
            View first = cycle.findViewById(R.id.firstCycleRecord);
            SignedInApp.await("no cycle yet", first::isShown);
            first.performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // Idling the main looper lets the dialog finish showing so its inputs can be found and
            // filled.
            shadowOf(Looper.getMainLooper()).idle();
            ((EditText) dialog.findViewById(R.id.startInput)).setText(LocalDate.now().minusDays(3).toString());
            ((EditText) dialog.findViewById(R.id.typicalInput)).setText("28");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TextView note = cycle.findViewById(R.id.cycleNote);
            // A note counting one record is the sign that the first record was saved and an
            // estimate made from it.
            SignedInApp.await("estimate", () -> note.getText().toString().contains("1 次记录"));

            // reload resumes the profile paused by open, and the estimate view is expected to
            // appear there for the new cycle.
            TextView estimate = reload(profile).findViewById(R.id.personCyclePrediction);
            SignedInApp.await("estimate on the profile", estimate::isShown);

            cycle.findViewById(R.id.recordButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            View voice = ShadowDialog.getLatestDialog().findViewById(R.id.voiceButton);
            long down = SystemClock.uptimeMillis();
            // The press and the later release share one down time, so together they form a single
            // gesture of holding the button.
            voice.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
            // The recording overlay is not found by id; it is kept as a tag on the root view under
            // the voiceRecordingOverlay key.
            View overlay = (View) voice.getRootView().getTag(R.id.voiceRecordingOverlay);
            TextView heard = overlay.findViewById(R.id.voiceRecordingTranscript);
            SignedInApp.await("partial transcript", () -> heard.getText().toString().startsWith("正在听"));
            voice.dispatchTouchEvent(MotionEvent.obtain(down, down + 1, MotionEvent.ACTION_UP, 5, 5, 0));
            // peek leaves the intent in place, so getNextStartedActivity below can take it once it
            // exists.
            SignedInApp.await("secretary asked", () -> shadowOf(cycle).peekNextStartedActivity() != null);
            ConversationWindowActivity secretary = Robolectric.buildActivity(ConversationWindowActivity.class,
                    shadowOf(cycle).getNextStartedActivity()).setup().get();
            SignedInApp.await("recorded", () -> secretary.findViewById(R.id.resultCard) != null);
            // A new cycle page is built from the old one's intent, so its note is loaded fresh and
            // counts both records.
            TextView again = Robolectric.buildActivity(PrivateCycleDetailActivity.class, cycle.getIntent()).setup().get()
                    .findViewById(R.id.cycleNote);
            SignedInApp.await("second record counted", () -> again.getText().toString().contains("2 次记录"));
        }
    }

    @Test
    public void leavingWhileADisableRunsKeepsTheAppUp() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            // The cycle is created directly through the API, and only its id reaches the page, as
            // the profileId extra.
            String id = app.session.api().createPrivateCycle("SELF", null,
                    LocalDate.now().minusDays(3).toString(), null, 28, null).id();
            ActivityController<PrivateCycleDetailActivity> cycle = Robolectric.buildActivity(PrivateCycleDetailActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), PrivateCycleDetailActivity.class).putExtra("profileId", id)).setup();
            View more = cycle.get().findViewById(R.id.moreButton);
            SignedInApp.await("profile shown", more::isShown);
            more.performClick();
            ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView())
                    .performItemClick(null, 1, 1);
            // The page is left once the server has the change, before its answer is handled.
            long deadline = System.currentTimeMillis() + 20_000;
            while (app.session.api().privateCycle(id).enabled() && System.currentTimeMillis() < deadline) Thread.sleep(25);
            cycle.pause().stop().destroy();
            // Nothing signals when the late answer is handled, so the test lets half a second pass
            // and passes if nothing throws meanwhile.
            long settled = System.currentTimeMillis() + 500;
            SignedInApp.await("the answer handled after leaving", () -> System.currentTimeMillis() > settled);
        }
    }
}
