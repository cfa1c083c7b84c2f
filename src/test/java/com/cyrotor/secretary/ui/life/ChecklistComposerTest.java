/*
 * Drives the life hub in list mode end to end against a signed-in server. The test writes a
 * checklist in the hub's sheet, saves it, waits until the local tool store has nothing pending,
 * and checks the server's overview. It then reloads the hub and opens the list's detail page from
 * the first row.
 */
package com.cyrotor.secretary.ui.life;

import static com.cyrotor.secretary.SignedInApp.await;
import static com.cyrotor.secretary.ui.life.LifeHubPageTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.session.ToolLocalStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A list composed in the hub is synced to the server, listed with its progress, and opens its detail. */
@RunWith(RobolectricTestRunner.class)
public class ChecklistComposerTest {
    @Test
    public void composedListIsSyncedListedAndOpened() throws Exception {
        var context = RuntimeEnvironment.getApplication();
        try (SignedInApp app = SignedInApp.start()) {
            var hub = Robolectric.buildActivity(LifeHubActivity.class, new Intent(context, LifeHubActivity.class)
                    .putExtra(LifeHubActivity.EXTRA_MODE, "LIST")).setup();
            View page = hub.get().getWindow().getDecorView();
            // Tapping the list title opens the composer sheet, and idling the main looper lets the
            // dialog show before it is fetched.
            find(page, context.getString(R.string.list_title)).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Dialog sheet = ShadowDialog.getLatestDialog();
            View form = sheet.getWindow().getDecorView();
            ((EditText) find(form, context.getString(R.string.checklist_name_hint))).setText("出差");
            View add = find(form, context.getString(R.string.checklist_items_hint));
            // The item field sits first in the same row as the add button.
            EditText item = (EditText) ((ViewGroup) add.getParent()).getChildAt(0);
            item.setText("充电器");
            // Add takes the first item, then the same field is reused for the second one.
            add.performClick();
            item.setText("牙刷");
            ((AlertDialog) sheet).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            await("saved", () -> !sheet.isShowing());
            // An empty pending queue in the local store means the save has reached the server.
            await("synced", () -> new ToolLocalStore(app.session).pending().isEmpty());
            assertTrue(app.session.api().withLocalTools(null).listOverview().stream()
                    .anyMatch(list -> list.title().equals("出差") && list.totalCount() == 2));
            // Pausing and resuming the hub makes it reload, so the new list appears with 0 of 2
            // items done.
            hub.pause().resume();
            await("the list", () -> find(page, context.getString(R.string.life_list_progress, 0, 2)) != null);
            ((ViewGroup) hub.get().findViewById(R.id.pageList)).getChildAt(0).performClick();
            assertEquals(LifeItemDetailActivity.class.getName(),
                    shadowOf(hub.get()).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
