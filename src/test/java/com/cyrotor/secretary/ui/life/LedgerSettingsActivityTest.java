/*
 * Drives the ledger hub into its settings screen, renames the book and sets a period budget
 * through two input dialogs, then returns to the hub and checks that both changes appear in its
 * month. The hub and the view search come from LifeHubPageTest. answer fills the first EditText of
 * the latest AlertDialog, confirms it, and waits for the dialog to close before the test looks for
 * the new label.
 */
package com.cyrotor.secretary.ui.life;

import static com.cyrotor.secretary.SignedInApp.await;
import static com.cyrotor.secretary.ui.life.LifeHubPageTest.find;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A book renamed and given a budget in its settings shows both in the hub's month. */
@RunWith(RobolectricTestRunner.class)
public class LedgerSettingsActivityTest {
    @Test
    public void renameAndBudgetReachTheHub() throws Exception {
        var context = RuntimeEnvironment.getApplication();
        try (SignedInApp app = SignedInApp.start()) {
            var hub = LifeHubPageTest.ledgerHub();
            View page = hub.get().getWindow().getDecorView();
            find(page, context.getString(R.string.ledger_settings)).performClick();
            // Robolectric records the activity a click starts but does not launch it, so the
            // settings screen is built from the intent the hub recorded.
            var settings = Robolectric.buildActivity(LedgerSettingsActivity.class,
                    shadowOf(hub.get()).getNextStartedActivity()).setup().get();
            View root = settings.getWindow().getDecorView();
            ((View) find(root, context.getString(R.string.ledger_rename_book)).getParent()).performClick();
            answer("家用");
            // The new name can only show once the dialog's answer has been applied, so this wait
            // also orders the budget step after the rename.
            await("renamed", () -> find(root, "家用") != null);
            ((View) find(root, context.getString(R.string.ledger_period_budget)).getParent()).performClick();
            answer("3000");
            await("budget", () -> find(root, "¥3000") != null);
            // Pausing and resuming the hub runs its resume path again, so it can pick up the
            // changes made on the settings screen before the waits below.
            hub.pause().resume();
            await("the renamed book", () -> find(page, "家用") != null);
            // The budget typed as 3000 is passed to LedgerSplitView.money as 300000, a hundred
            // times larger, and the result is formatted into the hub's budget string.
            assertNotNull(find(page, context.getString(R.string.life_ledger_budget, LedgerSplitView.money(300000))));
        }
    }

    /** Types into the open input dialog and confirms it; waits until the server's answer closes it. */
    static void answer(String text) throws InterruptedException {
        // Idling the main looper lets the dialog that the row click posted be created and shown
        // before getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        input(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming sends the answer away. Waiting for the dialog to close keeps the caller's
        // next lookup from running before that answer arrives.
        await("the dialog to close", () -> !dialog.isShowing());
    }

    /**
     * Depth-first search that returns the first EditText in the tree, or null when there is none.
     * In that case answer fails with a NullPointerException when it calls setText.
     */
    private static EditText input(View view) {
        if (view instanceof EditText field) return field;
        // The pattern in the loop condition ends the loop at once when the view is not a
        // ViewGroup.
        for (int i = 0; view instanceof ViewGroup group && i < group.getChildCount(); i++) {
            EditText found = input(group.getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
