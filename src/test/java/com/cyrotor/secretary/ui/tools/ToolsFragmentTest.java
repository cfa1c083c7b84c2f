/*
 * Launches HomeActivity with its quick-ledger intent and waits until one of the activities it
 * starts is NewLedgerEntryActivity. That intent's bookId extra must name the first ledger book the
 * session API lists.
 */
package com.cyrotor.secretary.ui.tools;

import static com.cyrotor.secretary.SignedInApp.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.ui.home.HomeActivity;
import com.cyrotor.secretary.ui.life.NewLedgerEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The quick-ledger shortcut opens the tools tab's ledger, which opens a blank entry for its book. */
@RunWith(RobolectricTestRunner.class)
public class ToolsFragmentTest {
    @Test
    public void quickLedgerOpensABlankEntryForTheDefaultBook() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            var home = Robolectric.buildActivity(HomeActivity.class,
                    HomeActivity.quickLedgerIntent(RuntimeEnvironment.getApplication())).setup().get();
            Intent[] entry = {null};
            await("a blank entry", () -> {
                // Each poll drains every started intent, because home can start other activities
                // as well; a matching one is kept in the one-element array the lambda can write
                // to.
                for (Intent next; (next = shadowOf(home).getNextStartedActivity()) != null; ) {
                    if (NewLedgerEntryActivity.class.getName().equals(next.getComponent().getClassName())) entry[0] = next;
                }
                return entry[0] != null;
            });
            // The first book the API lists is treated as the default book.
            assertEquals(app.session.api().ledgerBooks().get(0).id(), entry[0].getStringExtra("bookId"));
        }
    }
}
