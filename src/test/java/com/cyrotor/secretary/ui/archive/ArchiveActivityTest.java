/*
 * Drives ArchiveActivity against a signed-in session. Each test first puts an item out of sight:
 * it deletes a ledger book through the session's API, or archives a note from its detail screen.
 * It then opens ArchiveActivity with that collection's name in EXTRA_COLLECTION, taps the item's
 * row and restores it. Listing and restoring happen in the background, so every check is a
 * condition polled through SignedInApp.await until it holds.
 */
package com.cyrotor.secretary.ui.archive;

import static com.cyrotor.secretary.ui.matter.MatterDetailActivityTest.choose;
import static com.cyrotor.secretary.ui.notes.NoteEditorActivityTest.find;
import static com.cyrotor.secretary.ui.notes.NoteEditorActivityTest.tap;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.network.dto.StickyNoteStatusDto;
import com.cyrotor.secretary.ui.life.LifeItemDetailActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The ledger trash lists a deleted book and restores it through the secretary; an archived note is listed and restored. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveActivityTest {
    @Test
    public void trashListsDeletedBooksAndRestoresOne() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            // The book is created through the assistant act path with "NEW" as its target id, so
            // its server id is not known yet and is looked up by title next.
            app.session.api().commitAssistantActDto("LEDGER_BOOK", "NEW", "CREATE", new JSONObject().put("title", "旅行账本"));
            // The lookup relies on the title being unique in this session; get() throws and fails
            // the test if no listed book has that name.
            String book = app.session.api().ledgerBooks().stream().filter(b -> b.name().equals("旅行账本")).findFirst().get().id();
            // Deleting with a null payload puts the book in the ledger trash that ArchiveActivity
            // lists.
            app.session.api().commitAssistantActDto("LEDGER_BOOK", book, "DELETE", null);
            // The intent LedgerSettingsActivity's trash row builds.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArchiveActivity.class)
                    .putExtra(ArchiveActivity.EXTRA_COLLECTION, ArchiveActivity.Collection.LEDGER_BOOK.name());
            ArchiveActivity trash = Robolectric.buildActivity(ArchiveActivity.class, intent).setup().get();
            View list = trash.findViewById(R.id.pageList);
            // The row exists only after the activity's asynchronous load, so a direct lookup right
            // after setup would find nothing.
            SignedInApp.await("deleted book listed", () -> find(list, "旅行账本") != null);
            tap(list, "旅行账本");
            // choose presses the restore entry of the menu that tapping the row opened.
            choose(trash.getString(R.string.restore));
            // Restoring the only deleted book leaves the trash empty, so the empty-state text must
            // appear in emptyText.
            SignedInApp.await("trash emptied", () -> find(trash.findViewById(R.id.emptyText), "回收站是空的") != null);
            SignedInApp.await("book restored", () -> {
                // Any exception from the API call counts as not restored yet, so a failing call
                // only keeps the poll going.
                try { return app.session.api().ledgerBooks().stream().anyMatch(b -> b.id().equals(book)); } catch (Exception e) { return false; }
            });
        }
    }

    @Test
    public void archivedNoteIsListedAndRestored() throws Exception {
        var context = RuntimeEnvironment.getApplication();
        try (SignedInApp app = SignedInApp.start()) {
            // prepareAssistantActDto creates the note and answers its id through result(); the
            // note starts out open.
            String id = app.session.api().prepareAssistantActDto("NOTE", "NEW", "CREATE",
                    new JSONObject().put("title", "旧门锁密码").put("content", "1234")).result().id();
            var detail = Robolectric.buildActivity(LifeItemDetailActivity.class,
                    LifeItemDetailActivity.intent(context, "NOTE", id)).setup().get();
            // The more button is shown only after the note has loaded; clicking it earlier would
            // not open the menu.
            SignedInApp.await("note loaded", () -> detail.findViewById(R.id.moreButton).isShown());
            detail.findViewById(R.id.moreButton).performClick();
            // The more menu is a popup window; its content is either the ListView itself or a
            // container whose first child is the list, and both shapes are handled.
            View menu = shadowOf(context).getLatestPopupWindow().getContentView();
            ListView choices = menu instanceof ListView list ? list : (ListView) ((ViewGroup) menu).getChildAt(0);
            choices.performItemClick(null, choices.getCount() - 1, 0); // 归档
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Archiving takes a confirmation dialog whose positive button commits it; the server
            // is then polled until it reports ARCHIVED.
            SignedInApp.await("archived on the server", () -> status(app, id) == StickyNoteStatusDto.ARCHIVED);
            Intent intent = new Intent(context, ArchiveActivity.class)
                    .putExtra(ArchiveActivity.EXTRA_COLLECTION, ArchiveActivity.Collection.NOTE.name());
            ArchiveActivity archive = Robolectric.buildActivity(ArchiveActivity.class, intent).setup().get();
            View list = archive.findViewById(R.id.pageList);
            SignedInApp.await("archived note listed", () -> find(list, "旧门锁密码") != null);
            tap(list, "旧门锁密码");
            // Tapping an archived note does not restore it; it starts LifeItemDetailActivity, and
            // that started intent is built here so its restore action can be used.
            var archived = Robolectric.buildActivity(LifeItemDetailActivity.class, shadowOf(archive).getNextStartedActivity()).setup().get();
            // The restore action appears only after the archived note has loaded in the detail
            // screen.
            SignedInApp.await("restore offered", () -> find(archived.getWindow().getDecorView(), "恢复笔记") != null);
            tap(archived.getWindow().getDecorView(), "恢复笔记");
            SignedInApp.await("restored on the server", () -> status(app, id) == StickyNoteStatusDto.OPEN);
        }
    }

    /**
     * Reads the note's status through withLocalTools(null); any exception yields null, which
     * equals neither awaited status, so polling callers keep waiting.
     */
    private static StickyNoteStatusDto status(SignedInApp app, String id) {
        try {
            return app.session.api().withLocalTools(null).note(id).status();
        } catch (Exception gone) {
            return null;
        }
    }
}
