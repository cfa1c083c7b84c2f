/*
 * Checks three ways of adding to a person's profile: a memory, a special date and enrichment
 * answers. Each test gets a ready profile from the profile helper, taps a control and builds the
 * child screen with open. It then saves on that screen and calls reload to resume the profile
 * before waiting for the new item. Because open pauses the profile and reload resumes it, the
 * profile goes through the same pause and resume a real return from a child screen gives it. Other
 * test classes reuse these helpers.
 */
package com.cyrotor.secretary.ui.people;

import static com.cyrotor.secretary.ui.notes.NoteEditorActivityTest.find;
import static com.cyrotor.secretary.ui.notes.NoteEditorActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.ui.today.OccasionDetailActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** What is added from a person's profile is stored on the server and shown back on the profile. */
@RunWith(RobolectricTestRunner.class)
public class PersonProfileActivityTest {
    @Test
    public void memoryIsAddedAndOpens() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            ActivityController<PersonProfileActivity> profile = profile(app);
            profile.get().findViewById(R.id.memoryCell).performClick();
            Activity review = open(profile, MemoryReviewActivity.class);
            ((EditText) review.findViewById(R.id.memoryInput)).setText("对花生过敏");
            review.findViewById(R.id.confirmButton).performClick();
            // The review screen finishing is the signal that the save is done, and only then is
            // the profile resumed.
            SignedInApp.await("memory saved", review::isFinishing);

            View memories = reload(profile).findViewById(R.id.memoryList);
            SignedInApp.await("memory listed", () -> find(memories, "对花生过敏") != null);
            tap(memories, "对花生过敏");
            Activity detail = open(profile, MemoryDetailActivity.class);
            SignedInApp.await("memory detail", () -> find(detail.getWindow().getDecorView(), "对花生过敏") != null);
        }
    }

    @Test
    public void specialDateBecomesAnOccasion() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            ActivityController<PersonProfileActivity> profile = profile(app);
            profile.get().findViewById(R.id.dateCell).performClick();
            Activity review = open(profile, SpecialDateReviewActivity.class);
            // The date button opens a picker dialog. Idling the main looper lets it show, and its
            // positive button then accepts whatever date it starts with.
            review.findViewById(R.id.dateButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            review.findViewById(R.id.confirmButton).performClick();
            SignedInApp.await("special date saved", review::isFinishing);

            // The label is read from resources rather than written out, so the check follows
            // whatever text label_met holds.
            String label = review.getString(R.string.label_met);
            View dates = reload(profile).findViewById(R.id.specialDateList);
            SignedInApp.await("special date listed", () -> find(dates, label) != null);
            tap(dates, label);
            Activity occasion = open(profile, OccasionDetailActivity.class);
            SignedInApp.await("occasion detail", () -> find(occasion.getWindow().getDecorView(), label) != null);
        }
    }

    @Test
    public void enrichmentAnswersFillTheProfile() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            ActivityController<PersonProfileActivity> profile = profile(app);
            profile.get().findViewById(R.id.moreButton).performClick();
            // The more button shows a popup window whose content is a ListView, reached through
            // the latest popup Robolectric records on the application.
            ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            menu.performItemClick(null, 1, 1); // 完善资料
            Activity enrich = open(profile, PersonEnrichmentActivity.class);
            View questions = enrich.getWindow().getDecorView();
            SignedInApp.await("questions", () -> find(questions, "朋友") != null);
            // One answer is picked before saving, and the same text is then expected on the
            // profile.
            find(questions, "朋友").performClick();
            enrich.findViewById(R.id.headerSave).performClick();
            SignedInApp.await("answers saved", enrich::isFinishing);
            View page = reload(profile).getWindow().getDecorView();
            SignedInApp.await("relationship shown", () -> find(page, "朋友") != null);
        }
    }

    /**
     * Creates a person through the API and takes the id of the first listed person not marked
     * self. It then builds a profile screen for that id and waits until the name is shown. The
     * self filter skips the user's own entry, and findFirst().get() throws if no other person came
     * back.
     */
    public static ActivityController<PersonProfileActivity> profile(SignedInApp app) throws Exception {
        app.session.api().commitAssistantActDto("PERSON", "NEW", "CREATE", new JSONObject().put("title", "韩梅梅"));
        String id = app.session.api().people().stream().filter(p -> !p.self()).findFirst().get().id();
        ActivityController<PersonProfileActivity> profile = Robolectric.buildActivity(PersonProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PersonProfileActivity.class).putExtra(PersonProfileActivity.EXTRA_ID, id)).setup();
        SignedInApp.await("profile", () -> find(profile.get().findViewById(R.id.nameText), "韩梅梅") != null);
        return profile;
    }

    /** Builds the screen the profile started, after checking which one it is. */
    public static <T extends Activity> T open(ActivityController<PersonProfileActivity> from, Class<T> screen) {
        Intent started = shadowOf(from.get()).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // Pausing here pairs with the resume in reload, so the profile sees a leave-and-return
        // cycle instead of staying resumed under the child screen.
        from.pause();
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /**
     * Resumes the controller paused by open and hands back the same activity, so views are looked
     * up after the profile has been through onResume again.
     */
    public static Activity reload(ActivityController<PersonProfileActivity> profile) {
        return profile.resume().get();
    }
}
