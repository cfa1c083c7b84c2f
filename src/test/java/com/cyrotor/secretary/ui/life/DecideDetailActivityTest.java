package com.cyrotor.secretary.ui.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.session.ScreenTestSupport;
import com.cyrotor.secretary.ui.today.DetailRoutes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A pending ledger entry is shown from the server and posted through the secretary. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DecideDetailActivityTest {
    static final String ENTRY = "{\"id\":\"e-1\",\"bookId\":\"b-1\",\"entryType\":\"EXPENSE\","
            + "\"amountCents\":1250,\"currency\":\"CNY\",\"occurredAt\":\"2024-05-01T04:00:00Z\","
            + "\"fuzzyTime\":null,\"category\":\"餐饮\",\"subcategory\":null,\"payee\":\"面馆\","
            + "\"method\":null,\"personId\":null,\"matterId\":null,\"note\":\"和同事\","
            + "\"sourceText\":\"中午吃面12.5\",\"status\":\"PENDING\",\"estimate\":false,"
            + "\"relatedId\":null,\"createdAt\":\"2024-05-01T04:00:00Z\","
            + "\"updatedAt\":\"2024-05-01T04:00:00Z\",\"statusLabel\":\"待入账\",\"reviewDecision\":null,"
            + "\"reviewReason\":null,\"reviewedAt\":null,\"authorId\":null}";

    @Test
    public void pendingLedgerEntryIsShownAndPosted() throws Exception {
        var context = RuntimeEnvironment.getApplication();
        try (var server = ScreenTestSupport.start(context, "acct-1")) {
            server.answer("GET", "/api/v1/ledgers/e-1", ENTRY)
                    .answer("GET", "/api/v1/assistant/contexts/LEDGER/e-1", "{\"status\":\"TALK\"}")
                    .answer("POST", "/api/v1/assistant/acts/commit",
                            "{\"status\":\"COMPLETED\",\"operationId\":\"op-2\",\"version\":1}");
            // The intent DetailRoutes builds for a LEDGER target.
            var intent = DetailRoutes.intent(context, "LEDGER", "e-1");
            try (var controller = Robolectric.buildActivity(DecideDetailActivity.class, intent).setup()) {
                var activity = controller.get();
                TextView title = activity.findViewById(R.id.titleText);
                ScreenTestSupport.await(() -> title.getText().toString().contains("面馆"));
                assertTrue(title.getText().toString().contains("-¥12.5"));
                TextView post = activity.findViewById(R.id.primaryButton);
                assertEquals(View.VISIBLE, post.getVisibility());
                assertEquals(context.getString(R.string.decide_ledger_post), post.getText().toString());
                post.performClick();
                ScreenTestSupport.await(() -> server.received("POST /api/v1/assistant/acts/commit"));
                assertTrue(server.received("POST /api/v1/assistant/acts/commit "
                        + "{\"kind\":\"LEDGER\",\"targetId\":\"e-1\",\"operation\":\"CONFIRM\""));
            }
        }
    }
}
