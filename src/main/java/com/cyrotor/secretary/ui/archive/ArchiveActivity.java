/*
 * Reads the collection from the launching intent, hides the parts of the shared page layout it
 * does not use, and loads on each resume. A load runs rows on the single worker thread and posts
 * either paint or an error message back to the main thread, where a generation number drops every
 * result but the latest. Tapping a row either opens that item's detail screen or, for a trashed
 * ledger book, offers restore and purge. Those run change on the same worker, then hand the
 * outcome to the pending-operation coordinator with load as its reload.
 */
package com.cyrotor.secretary.ui.archive;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.assistant.AssistantTurnDto;
import com.cyrotor.secretary.network.ApiErrorMessages;
import com.cyrotor.secretary.network.dto.LedgerTrashDto;
import com.cyrotor.secretary.network.dto.MatterDto;
import com.cyrotor.secretary.network.dto.PersonDto;
import com.cyrotor.secretary.network.dto.StickyNoteDto;
import com.cyrotor.secretary.network.dto.StickyNoteStatusDto;
import com.cyrotor.secretary.session.AccountZones;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.ConfirmAction;
import com.cyrotor.secretary.ui.DisplayText;
import com.cyrotor.secretary.ui.life.LifeItemDetailActivity;
import com.cyrotor.secretary.ui.matter.MatterDetailActivity;
import com.cyrotor.secretary.ui.matter.MatterStatusDto;
import com.cyrotor.secretary.ui.people.PersonProfileActivity;
import com.cyrotor.secretary.ui.today.PendingOperationCoordinator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lists what has been put away in one collection: archived matters, people or notes, or deleted
 * ledger books in the trash. An archived item opens its own detail screen, which offers restore;
 * a ledger book in the trash has no detail screen, so its row offers restore and permanent
 * deletion here. The list reloads on every resume, so a restore made in a detail screen shows.
 */
public class ArchiveActivity extends LockedActivity {
    /**
     * Holds the Collection constant's name as a string; open writes it and onCreate reads it back
     * with valueOf.
     */
    public static final String EXTRA_COLLECTION = "collection";

    /**
     * The constant names travel in the intent, so renaming one changes which extras onCreate
     * accepts.
     */
    public enum Collection { MATTER, PERSON, NOTE, LEDGER_BOOK }

    /** One thread, so loads and changes run in submission order. */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private SessionStore session;
    private Collection collection;
    /**
     * True while a restore or purge is in flight; cleared on the main thread in both the success
     * and the error path.
     */
    private boolean changing;
    /** Bumped by every load on the main thread; only the newest load paints. */
    private long loadGeneration;

    /**
     * Passes the enum by name, so the receiving side needs no serializable extra.
     */
    public static void open(Context context, Collection collection) {
        context.startActivity(new Intent(context, ArchiveActivity.class)
                .putExtra(EXTRA_COLLECTION, collection.name()));
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        session = new SessionStore(this);
        String name = getIntent().getStringExtra(EXTRA_COLLECTION);
        // An unknown or missing collection closes the screen, like a missing login.
        try {
            // A null extra is turned into an empty string, for which valueOf throws
            // IllegalArgumentException, so a missing extra and an unknown name both land in the
            // catch below.
            collection = Collection.valueOf(name == null ? "" : name);
        } catch (IllegalArgumentException unknown) {
            collection = null;
        }
        // Finishing here skips the layout setup; onResume repeats both checks before it loads.
        if (!session.isLoggedIn() || collection == null) { finish(); return; }
        // Content is drawn edge to edge and the root is padded by the safe insets instead;
        // returning CONSUMED keeps child views from applying the same insets a second time.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_life_page);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.pageRoot), (view, insets) -> {
            Insets bars = ActionUi.safeInsets(insets);
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        // The layout is shared with other list pages; the search, action, filter and selection
        // controls have no use here, and the empty text stays hidden until paint or empty shows
        // it.
        for (int id : new int[]{R.id.searchBar, R.id.actionButton, R.id.pageMore,
                R.id.pageFilters, R.id.historySelectionBar, R.id.emptyText}) {
            findViewById(id).setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.pageTitle)).setText(
                collection == Collection.LEDGER_BOOK ? R.string.ledger_trash : R.string.archived_section);
        ActionUi.headerIcon(findViewById(R.id.backButton), R.drawable.ic_arrow_back, R.string.back);
        findViewById(R.id.backButton).setOnClickListener(view -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume is what picks up a restore made in a detail screen or a change
        // made elsewhere.
        if (collection != null && session.isLoggedIn()) load();
    }

    private void load() {
        // The generation is captured before the work is queued; a later load bumps loadGeneration,
        // so this one's result is ignored when it arrives.
        long generation = ++loadGeneration;
        findViewById(R.id.pageLoading).setVisibility(View.VISIBLE);
        // The collection is copied into a local for the worker lambda.
        Collection kind = collection;
        io.execute(() -> {
            try {
                List<Row> rows = rows(kind);
                runOnUiThread(() -> {
                    // A stale or closed screen drops the result without touching the spinner; the
                    // newer load is responsible for hiding it.
                    if (generation != loadGeneration || isFinishing() || isDestroyed()) return;
                    findViewById(R.id.pageLoading).setVisibility(View.GONE);
                    paint(rows);
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (generation != loadGeneration || isFinishing() || isDestroyed()) return;
                    findViewById(R.id.pageLoading).setVisibility(View.GONE);
                    // A failed load shows the resolved error text in the empty-list slot instead
                    // of rows.
                    empty(ApiErrorMessages.resolve(this, error));
                });
            }
        });
    }

    /** Runs on the worker thread; the server lists hold active and put-away items together. */
    private List<Row> rows(Collection kind) throws Exception {
        ArrayList<Row> rows = new ArrayList<>();
        switch (kind) {
            case MATTER -> {
                // A matter counts as put away when either its archived flag is set or its status
                // is ARCHIVED, so both are checked.
                for (MatterDto matter : session.api().matters(true)) {
                    if (matter.archived() || matter.status() == MatterStatusDto.ARCHIVED) {
                        rows.add(new Row(matter.id(), matter.title(), ""));
                    }
                }
            }
            case PERSON -> {
                for (PersonDto person : session.api().people()) {
                    // The account's own person record is never listed, even when it is marked
                    // archived.
                    if (!person.self() && person.archived()) {
                        rows.add(new Row(person.id(), person.name(), ""));
                    }
                }
            }
            case NOTE -> {
                for (StickyNoteDto note : session.api().notes()) {
                    if (note.status() == StickyNoteStatusDto.ARCHIVED) {
                        rows.add(new Row(note.id(),
                                DisplayText.noteTitle(note.title(), note.content()), ""));
                    }
                }
            }
            case LEDGER_BOOK -> {
                // The trash list holds only deleted books, so every entry becomes a row; its meta
                // line is the purge date formatted in the account's time zone.
                for (LedgerTrashDto book : session.api().ledgerBookTrash()) {
                    rows.add(new Row(book.id(), book.name(), getString(R.string.ledger_trash_purge_at,
                            DisplayText.date(this, book.purgeAt().toString(),
                                    AccountZones.of(session)))));
                }
            }
        }
        return rows;
    }

    private void paint(List<Row> rows) {
        LinearLayout list = findViewById(R.id.pageList);
        // The old rows are removed first so that a reload replaces the list instead of appending
        // to it.
        list.removeAllViews();
        if (rows.isEmpty()) {
            empty(getString(collection == Collection.LEDGER_BOOK
                    ? R.string.ledger_trash_empty : R.string.archive_empty));
            return;
        }
        findViewById(R.id.emptyText).setVisibility(View.GONE);
        for (Row row : rows) {
            View cell = getLayoutInflater().inflate(R.layout.item_cell, list, false);
            ((TextView) cell.findViewById(R.id.titleText)).setText(row.title());
            TextView meta = cell.findViewById(R.id.metaText);
            meta.setText(row.meta());
            // Archived rows carry an empty meta, so only trash rows show the second line.
            meta.setVisibility(row.meta().isBlank() ? View.GONE : View.VISIBLE);
            cell.findViewById(R.id.badgeText).setVisibility(View.GONE);
            // Each click listener captures its own row, so the tap acts on that item's id and
            // title.
            cell.setOnClickListener(view -> open(row));
            list.addView(cell, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private void empty(String message) {
        ((LinearLayout) findViewById(R.id.pageList)).removeAllViews();
        TextView empty = findViewById(R.id.emptyText);
        empty.setText(message);
        empty.setVisibility(View.VISIBLE);
    }

    private void open(Row row) {
        // The switch covers all four collections; only ledger books stay on this screen.
        switch (collection) {
            case MATTER -> MatterDetailActivity.open(this, row.id());
            case PERSON -> PersonProfileActivity.open(this, row.id());
            case NOTE -> LifeItemDetailActivity.open(this, "NOTE", row.id());
            // Restore runs at once, while purge is destructive and first asks a confirmation
            // question that names the book.
            case LEDGER_BOOK -> ConfirmAction.choose(this, row.title(),
                    ConfirmAction.Action.of(getString(R.string.restore),
                            ConfirmAction.Role.PRIMARY, () -> change(row.id(), "RESTORE")),
                    ConfirmAction.Action.of(getString(R.string.ledger_trash_purge),
                            ConfirmAction.Role.DESTRUCTIVE,
                            getString(R.string.ledger_trash_purge_q, row.title()),
                            () -> change(row.id(), "PURGE")));
        }
    }

    /** Restores or purges one ledger book through the secretary's commit, then reloads. */
    private void change(String bookId, String operation) {
        // A second tap while a change is running is ignored rather than queued.
        if (changing) return;
        changing = true;
        io.execute(() -> {
            try {
                // The change goes through the assistant commit with the ledger book type, the book
                // id and RESTORE or PURGE as the operation.
                AssistantTurnDto turn = session.api().commitAssistantActDto(
                        "LEDGER_BOOK", bookId, operation, null);
                runOnUiThread(() -> {
                    // The flag is cleared before the finishing check, so it never stays set.
                    changing = false;
                    if (isFinishing() || isDestroyed()) return;
                    // The coordinator receives load as its follow-up; when it reports the turn as
                    // not handled, a generic failure notice appears instead.
                    if (!PendingOperationCoordinator.handleResult(this, turn, this::load)) {
                        AppNotice.show(this, getString(R.string.operation_failed), true);
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    changing = false;
                    if (isFinishing() || isDestroyed()) return;
                    AppNotice.show(this, ApiErrorMessages.resolve(this, error), true);
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Shutdown lets queued work finish; the main-thread callbacks then see isFinishing or
        // isDestroyed and return early.
        io.shutdown();
        super.onDestroy();
    }

    /**
     * The id is what open and change act on; meta is an empty string for archived items and the
     * purge line for trashed books.
     */
    private record Row(String id, String title, String meta) {}
}
