package com.cyrotor.secretary.ui.archive;

import static com.cyrotor.secretary.ui.matter.MatterDetailActivityTest.choose;
import static com.cyrotor.secretary.ui.notes.NoteEditorActivityTest.find;
import static com.cyrotor.secretary.ui.notes.NoteEditorActivityTest.tap;

import android.content.Intent;
import android.view.View;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ledger trash lists a deleted book and restores it through the secretary. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveActivityTest {
    @Test
    public void trashListsDeletedBooksAndRestoresOne() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            app.session.api().commitAssistantActDto("LEDGER_BOOK", "NEW", "CREATE", new JSONObject().put("title", "旅行账本"));
            String book = app.session.api().ledgerBooks().stream().filter(b -> b.name().equals("旅行账本")).findFirst().get().id();
            app.session.api().commitAssistantActDto("LEDGER_BOOK", book, "DELETE", null);
            // The intent LedgerSettingsActivity's trash row builds.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArchiveActivity.class)
                    .putExtra(ArchiveActivity.EXTRA_COLLECTION, ArchiveActivity.Collection.LEDGER_BOOK.name());
            ArchiveActivity trash = Robolectric.buildActivity(ArchiveActivity.class, intent).setup().get();
            View list = trash.findViewById(R.id.pageList);
            SignedInApp.await("deleted book listed", () -> find(list, "旅行账本") != null);
            tap(list, "旅行账本");
            choose(trash.getString(R.string.restore));
            SignedInApp.await("trash emptied", () -> find(trash.findViewById(R.id.emptyText), "回收站是空的") != null);
            SignedInApp.await("book restored", () -> {
                try { return app.session.api().ledgerBooks().stream().anyMatch(b -> b.id().equals(book)); } catch (Exception e) { return false; }
            });
        }
    }
}
