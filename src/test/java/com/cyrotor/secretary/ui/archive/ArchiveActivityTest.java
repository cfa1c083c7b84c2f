package com.cyrotor.secretary.ui.archive;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.LinearLayout;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.session.ScreenTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The ledger trash lists deleted books and restores one through the secretary. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ArchiveActivityTest {
    @Test
    public void trashListsDeletedBooksAndRestoresOne() throws Exception {
        var context = RuntimeEnvironment.getApplication();
        try (var server = ScreenTestSupport.start(context, "acct-1")) {
            server.answer("GET", "/api/v1/ledgers/books/trash", "[{\"id\":\"b-9\",\"name\":\"旅行账本\","
                            + "\"shared\":false,\"deletedAt\":\"2024-05-01T00:00:00Z\","
                            + "\"purgeAt\":\"2099-05-31T00:00:00Z\"}]")
                    .answer("POST", "/api/v1/assistant/acts/commit",
                            "{\"status\":\"COMPLETED\",\"operationId\":\"op-1\",\"version\":1}");
            // The intent LedgerSettingsActivity's trash row builds.
            Intent intent = new Intent(context, ArchiveActivity.class)
                    .putExtra(ArchiveActivity.EXTRA_COLLECTION, ArchiveActivity.Collection.LEDGER_BOOK.name());
            try (var controller = Robolectric.buildActivity(ArchiveActivity.class, intent).setup()) {
                var activity = controller.get();
                LinearLayout list = activity.findViewById(R.id.pageList);
                ScreenTestSupport.await(() -> ScreenTestSupport.text(list, "旅行账本") != null);
                list.getChildAt(0).performClick();
                var choices = ShadowDialog.getLatestDialog().getWindow().getDecorView();
                ScreenTestSupport.text(choices, context.getString(R.string.restore)).performClick();
                ScreenTestSupport.await(() -> server.received("POST /api/v1/assistant/acts/commit"));
                assertTrue(server.received("POST /api/v1/assistant/acts/commit "
                        + "{\"kind\":\"LEDGER_BOOK\",\"targetId\":\"b-9\",\"operation\":\"RESTORE\""));
            }
        }
    }
}
