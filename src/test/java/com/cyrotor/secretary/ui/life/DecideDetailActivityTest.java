/*
 * Shows a pending ledger entry prepared on the server in the decide detail activity and posts it
 * from there. The test waits for the title to load, checks the primary button's label, taps it,
 * and then reads the entry's status back from the server.
 */
package com.cyrotor.secretary.ui.life;

import static com.cyrotor.secretary.SignedInApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.network.dto.LedgerEntryDto;
import com.cyrotor.secretary.ui.today.DetailRoutes;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An entry the secretary left pending is shown from the server and posted there. */
@RunWith(RobolectricTestRunner.class)
public class DecideDetailActivityTest {
    @Test
    public void pendingLedgerEntryIsShownAndPosted() throws Exception {
        var context = RuntimeEnvironment.getApplication();
        try (SignedInApp app = SignedInApp.start()) {
            // Creates a pending entry of 1250 cents paid to the given payee through the assistant
            // act call, and keeps the new entry's id.
            String id = app.session.api().prepareAssistantActDto("LEDGER", "NEW", "CREATE", new JSONObject()
                    .put("amountCents", 1250).put("payee", "面馆").put("status", "PENDING")).result().id();
            // The intent DetailRoutes builds for a LEDGER target.
            var activity = Robolectric.buildActivity(DecideDetailActivity.class,
                    DetailRoutes.intent(context, "LEDGER", id)).setup().get();
            TextView title = activity.findViewById(R.id.titleText);
            await("the entry", () -> title.getText().toString().contains("面馆"));
            // 1250 cents is shown as an expense of 12.5 yuan, with the trailing zero dropped.
            assertTrue(title.getText().toString().contains("-¥12.5"));
            TextView post = activity.findViewById(R.id.primaryButton);
            assertEquals(context.getString(R.string.decide_ledger_post), post.getText().toString());
            post.performClick();
            // Once posted, the primary button is hidden, and the server now reports the entry as
            // POSTED.
            await("posted", () -> post.getVisibility() == View.GONE);
            assertEquals(LedgerEntryDto.Status.POSTED, app.session.api().ledger(id).status());
        }
    }
}
