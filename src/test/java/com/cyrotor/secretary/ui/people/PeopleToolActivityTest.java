/*
 * Drives the app from the Me tab to a person's profile in one test. A person is first saved
 * through the session's API as a committed assistant act. Then the home screen's people row is
 * tapped, the started intent is checked and replayed into the people tool, and the listed name is
 * tapped to reach the profile. Robolectric records started activities but does not launch them, so
 * each next screen is built from the intent the screen before it recorded.
 */
package com.cyrotor.secretary.ui.people;

import static com.cyrotor.secretary.ui.notes.NoteEditorActivityTest.find;
import static com.cyrotor.secretary.ui.notes.NoteEditorActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.ui.home.HomeActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The people row on the Me tab opens the people tool, which lists a person the secretary saved and opens the profile. */
@RunWith(RobolectricTestRunner.class)
public class PeopleToolActivityTest {
    @Test
    public void savedPersonIsListedAndOpens() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            // The person exists on the server before the home screen is built, so the people tool
            // can list it on its first load.
            app.session.api().commitAssistantActDto("PERSON", "NEW", "CREATE", new JSONObject().put("title", "韩梅梅"));
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            home.findViewById(R.id.navMe).performClick();
            View know = home.findViewById(R.id.knowList);
            // The Me tab's list fills in asynchronously, so the row is awaited before it is
            // tapped.
            SignedInApp.await("people row", () -> find(know, home.getString(R.string.nav_people)) != null);
            tap(know, home.getString(R.string.nav_people));
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(PeopleToolActivity.class.getName(), started.getComponent().getClassName());

            PeopleToolActivity tool = Robolectric.buildActivity(PeopleToolActivity.class, started).setup().get();
            View page = tool.getWindow().getDecorView();
            SignedInApp.await("person listed", () -> find(page, "韩梅梅") != null);
            tap(page, "韩梅梅");
            Intent profile = shadowOf(tool).getNextStartedActivity();
            assertEquals(PersonProfileActivity.class.getName(), profile.getComponent().getClassName());
            PersonProfileActivity person = Robolectric.buildActivity(PersonProfileActivity.class, profile).setup().get();
            SignedInApp.await("profile shown", () -> find(person.findViewById(R.id.nameText), "韩梅梅") != null);
        }
    }
}
