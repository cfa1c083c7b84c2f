/*
 * Adds an entry on the keypad form reached from the ledger hub, waits until it is saved and
 * synced, and checks that the hub's month shows it and that its row opens a detail the server can
 * resolve. It also holds two helpers that the other life tests import. ledgerHub opens the hub in
 * LEDGER mode and waits for the default book. find searches the visible view tree by content
 * description first, then by text or hint.
 */
package com.cyrotor.secretary.ui.life;

import static com.cyrotor.secretary.SignedInApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.session.LedgerLocalStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** An entry typed on the keypad is synced and shows in the hub's month, whose row opens it. */
@RunWith(RobolectricTestRunner.class)
public class LifeHubPageTest {
    @Test
    public void keypadEntryShowsInTheLedgerMonthAndOpensItsDetail() throws Exception {
        var context = RuntimeEnvironment.getApplication();
        try (SignedInApp app = SignedInApp.start()) {
            var hub = ledgerHub();
            View page = hub.get().getWindow().getDecorView();
            find(page, context.getString(R.string.ledger_add_entry)).performClick();
            // The add button starts an activity. Its recorded intent is checked to target
            // NewLedgerEntryActivity and then used to build it.
            Intent add = shadowOf(hub.get()).getNextStartedActivity();
            assertEquals(NewLedgerEntryActivity.class.getName(), add.getComponent().getClassName());
            var entry = Robolectric.buildActivity(NewLedgerEntryActivity.class, add).setup().get();
            View form = entry.getWindow().getDecorView();
            // The keypad is used only after the category label appears, so the category click
            // below finds a row to tap.
            await("categories", () -> find(form, "交通") != null);
            ((View) find(form, "交通").getParent()).performClick();
            // The keys 1, 2, . and 5 type the amount 12.5, which the hub later shows as -¥12.5.
            for (String key : new String[]{"1", "2", ".", "5"}) find(form, key).performClick();
            find(form, context.getString(R.string.save)).performClick();
            await("saved", entry::isFinishing);
            // An empty pending list in the local store means the entry reached the server before
            // the hub is refreshed.
            await("synced", () -> new LedgerLocalStore(app.session).pending().isEmpty());
            hub.pause().resume();
            await("the entry in the month", () -> find(page, "-¥12.5") != null);
            ViewGroup list = hub.get().findViewById(R.id.pageList);
            // The last child of the page list is taken as the new entry's row.
            list.getChildAt(list.getChildCount() - 1).performClick();
            Intent opened = shadowOf(hub.get()).getNextStartedActivity();
            assertEquals(DecideDetailActivity.class.getName(), opened.getComponent().getClassName());
            // The EXTRA_ID of the opened detail must resolve through the API, so the row points at
            // an entry known to the server.
            assertNotNull(app.session.api().ledger(opened.getStringExtra(DecideDetailActivity.EXTRA_ID)));
        }
    }

    /** The life hub opened on its ledger, once the default book shows. */
    static ActivityController<LifeHubActivity> ledgerHub() throws InterruptedException {
        // setup takes the activity through create, start and resume, so the page is live when the
        // wait begins.
        var hub = Robolectric.buildActivity(LifeHubActivity.class, new Intent(RuntimeEnvironment.getApplication(), LifeHubActivity.class)
                .putExtra(LifeHubActivity.EXTRA_MODE, "LEDGER")).setup();
        await("the default book", () -> find(hub.get().getWindow().getDecorView(), "日常账本") != null);
        // The controller is returned rather than the activity, so callers can pause and resume the
        // hub later.
        return hub;
    }

    /** The shown view described as label, else the first one whose text or hint is label; null when none. */
    static View find(View root, String label) {
        // Content descriptions are searched over the whole tree first, so a view described as
        // label wins over an earlier view whose text merely matches.
        View described = search(root, label, true);
        return described != null ? described : search(root, label, false);
    }

    private static View search(View view, String label, boolean described) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return null;
        // The conditional binds looser than &&, so in described mode only the content description
        // is compared. In text mode only TextViews match, by text or by hint, and String.valueOf
        // turns a missing hint into the text "null".
        if (described ? label.equals(view.getContentDescription()) : view instanceof TextView text
                && (label.contentEquals(text.getText()) || label.equals(String.valueOf(text.getHint())))) return view;
        // Children are searched in order and the first match wins. The pattern in the loop
        // condition stops the loop for views that are not groups.
        for (int i = 0; view instanceof ViewGroup group && i < group.getChildCount(); i++) {
            View found = search(group.getChildAt(i), label, described);
            if (found != null) return found;
        }
        return null;
    }
}
