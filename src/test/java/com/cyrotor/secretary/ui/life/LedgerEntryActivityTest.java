/*
 * Edits a ledger entry through the full entry form opened from its decide detail, then records a
 * refund against the entry the same way, against a signed-in server. After the edit, the detail is
 * reloaded to show the new amount and note. The refund is then found in the month's dashboard
 * entries, linked to the original by its id.
 */
package com.cyrotor.secretary.ui.life;

import static com.cyrotor.secretary.SignedInApp.await;
import static com.cyrotor.secretary.ui.life.LifeHubPageTest.find;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.network.dto.LedgerEntryDto;
import com.cyrotor.secretary.session.LedgerLocalStore;
import com.cyrotor.secretary.ui.today.DetailRoutes;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** An entry edited in the full form shows its change in the detail; a refund recorded there is kept against it. */
@RunWith(RobolectricTestRunner.class)
public class LedgerEntryActivityTest {
    @Test
    public void editShowsInTheDetailAndRefundIsKeptAgainstTheEntry() throws Exception {
        var context = RuntimeEnvironment.getApplication();
        try (SignedInApp app = SignedInApp.start()) {
            // Creates an entry of 1250 cents in the given category and keeps its id.
            String id = app.session.api().prepareAssistantActDto("LEDGER", "NEW", "CREATE", new JSONObject()
                    .put("amountCents", 1250).put("category", "餐饮")).result().id();
            var detail = Robolectric.buildActivity(DecideDetailActivity.class,
                    DetailRoutes.intent(context, "LEDGER", id)).setup();
            // The edit changes the amount to 30 yuan and sets a note.
            fill(app, detail, R.string.edit, "30", "牛肉面");
            // Pausing and resuming the detail makes it reload, so the edited values appear.
            detail.pause().resume();
            View root = detail.get().getWindow().getDecorView();
            // The detail row shows the category, two spaces, and then the signed amount without
            // decimals.
            await("the edit", () -> find(root, "餐饮  -¥30") != null && find(root, "牛肉面") != null);
            fill(app, detail, R.string.ledger_record_refund, "5", "退了一碗");
            LedgerEntryDto refund = app.session.api().withLocalTools(null).ledgerDashboard("MONTH", null, null)
                    .entries().stream().filter(entry -> entry.entryType() == LedgerEntryDto.EntryType.REFUND)
                    .findFirst().orElseThrow();
            // 5 yuan is kept as 500 cents.
            assertEquals(500, refund.amountCents());
            assertEquals(id, refund.relatedId());
        }
    }

    /** Taps action in the detail, writes amount and note in the form it opens, saves, and waits for the sync. */
    private static void fill(SignedInApp app, ActivityController<DecideDetailActivity> detail, int action,
                             String amount, String note) throws Exception {
        var context = RuntimeEnvironment.getApplication();
        View root = detail.get().getWindow().getDecorView();
        // The detail loads from the server, so its action buttons appear only later.
        await("the action", () -> find(root, context.getString(action)) != null);
        find(root, context.getString(action)).performClick();
        // The click only records the form's intent, so the form activity is built from it here.
        var form = Robolectric.buildActivity(LedgerEntryActivity.class,
                shadowOf(detail.get()).getNextStartedActivity()).setup().get();
        View page = form.getWindow().getDecorView();
        // The form fills itself in after loading, so the test waits for the note field before
        // typing.
        await("the form", () -> find(page, context.getString(R.string.note_hint)) != null);
        ((EditText) find(page, context.getString(R.string.amount_yuan))).setText(amount);
        ((EditText) find(page, context.getString(R.string.note_hint))).setText(note);
        find(page, context.getString(R.string.save)).performClick();
        await("saved", form::isFinishing);
        // The form finishing is not enough, because its save also has to leave the ledger's local
        // queue.
        await("synced", () -> new LedgerLocalStore(app.session).pending().isEmpty());
    }
}
