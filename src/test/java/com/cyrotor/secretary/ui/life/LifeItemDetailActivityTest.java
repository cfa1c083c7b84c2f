/*
 * Creates a list with two items on the server, opens the list's detail screen, taps one item, and
 * polls the server until that item is reported done.
 */
package com.cyrotor.secretary.ui.life;

import static com.cyrotor.secretary.SignedInApp.await;
import static com.cyrotor.secretary.ui.life.LifeHubPageTest.find;

import com.cyrotor.secretary.SignedInApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A list's items come from the server, and one ticked in the detail is done there once synced. */
@RunWith(RobolectricTestRunner.class)
public class LifeItemDetailActivityTest {
    @Test
    public void tickedItemIsDoneOnTheServer() throws Exception {
        var context = RuntimeEnvironment.getApplication();
        try (SignedInApp app = SignedInApp.start()) {
            // The returned id is the one the detail intent and the server check below use.
            String id = app.session.api().prepareAssistantActDto("LIST", "NEW", "CREATE", new JSONObject()
                    .put("title", "买菜").put("items", new JSONArray().put("西红柿").put("鸡蛋"))).result().id();
            var detail = Robolectric.buildActivity(LifeItemDetailActivity.class,
                    LifeItemDetailActivity.intent(context, "LIST", id)).setup().get();
            // Items load asynchronously, so the tap waits until the item's text is shown.
            await("the items", () -> find(detail.getWindow().getDecorView(), "西红柿") != null);
            find(detail.getWindow().getDecorView(), "西红柿").performClick();
            await("ticked on the server", () -> done(app, id, "西红柿"));
        }
    }

    /**
     * Reads the list's items through withLocalTools(null). Any exception counts as "not yet", so
     * await keeps polling instead of failing on the first error.
     */
    private static boolean done(SignedInApp app, String listId, String title) {
        try {
            // anyMatch needs both the title and the done flag, so the untouched second item does
            // not affect the check.
            return app.session.api().withLocalTools(null).listItems(listId).stream()
                    .anyMatch(item -> item.title().equals(title) && item.done());
        } catch (Exception notYet) {
            return false;
        }
    }
}
