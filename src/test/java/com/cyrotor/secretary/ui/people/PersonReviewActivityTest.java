/*
 * Tests the add-person form two ways. One is the full path from the empty people page through the
 * form to the list and the profile. The other is a save interrupted by recreating the form. The
 * first pauses the home screen while the form is up and resumes it once the form finishes. The
 * second counts people on the server to show the save ran once.
 */
package com.cyrotor.secretary.ui.people;

import static com.cyrotor.secretary.ui.notes.NoteEditorActivityTest.find;
import static com.cyrotor.secretary.ui.notes.NoteEditorActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.ui.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A person added on the review screen is stored on the server, listed under people and has a profile. */
@RunWith(RobolectricTestRunner.class)
public class PersonReviewActivityTest {
    @Test
    public void addedPersonIsListedAndProfiled() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class).setup();
            HomeActivity home = screen.get();
            home.findViewById(R.id.navPeople).performClick();
            View add = home.findViewById(R.id.emptyAdd);
            // The add button belongs to the empty state, so the test waits until it is shown,
            // meaning the list loaded with nobody in it.
            SignedInApp.await("empty people", add::isShown);
            add.performClick();
            Intent review = shadowOf(home).getNextStartedActivity();
            assertEquals(PersonReviewActivity.class.getName(), review.getComponent().getClassName());

            screen.pause();
            PersonReviewActivity form = Robolectric.buildActivity(PersonReviewActivity.class, review).setup().get();
            ((EditText) form.findViewById(R.id.nameInput)).setText("李雷");
            // The toggle is tapped before the preferences field is filled, as a user would to
            // reach it.
            form.findViewById(R.id.extraDetailsToggle).performClick();
            ((EditText) form.findViewById(R.id.preferencesInput)).setText("喜欢绿茶");
            form.findViewById(R.id.confirmButton).performClick();
            SignedInApp.await("person saved", form::isFinishing);
            screen.resume();
            View list = home.findViewById(R.id.peopleList);
            SignedInApp.await("person listed", () -> find(list, "李雷") != null);
            tap(list, "李雷");
            Intent profile = shadowOf(home).getNextStartedActivity();
            assertNotNull(profile);
            PersonProfileActivity person = Robolectric.buildActivity(PersonProfileActivity.class, profile).setup().get();
            View page = person.getWindow().getDecorView();
            // Both the name and the preference must show, which proves the extra detail was stored
            // along with the name.
            SignedInApp.await("profile shown", () -> find(page, "喜欢绿茶") != null && find(page, "李雷") != null);
        }
    }

    /** Turned while the save runs, the turned screen gets the result and closes, so it is not left to be saved again. */
    @Test
    public void rotatedWhileSavingSavesOnce() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            ActivityController<PersonReviewActivity> form = Robolectric.buildActivity(PersonReviewActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), PersonReviewActivity.class)).setup();
            ((EditText) form.get().findViewById(R.id.nameInput)).setText("韩梅梅");
            form.get().findViewById(R.id.confirmButton).performClick();
            // recreate destroys and rebuilds the activity while the save started by the click may
            // still be running. form.get() then returns the new instance, and that one is expected
            // to finish.
            form.recreate();
            SignedInApp.await("person saved", form.get()::isFinishing);
            // Exactly one person with the name must exist; a count of two would mean the recreated
            // screen saved again.
            assertEquals(1, SignedInApp.off(app.session.api()::people).stream().filter(p -> p.name().equals("韩梅梅")).count());
        }
    }
}
