/*
 * Lists the user's life records for one mode and reloads them from the server on every resume.
 * Static helpers build launch intents and the type/id pairs the secretary uses as context.
 * onCreate reads the mode, shelf, book, month and wait filter from the intent, then lets saved
 * state override them, and builds the header and bottom bar. reload picks a per-mode load, and
 * load runs it on a single background thread, tagging each call with a generation so only the
 * newest one paints. For the ledger, one background call fetches the books, chooses a book and
 * fetches its month dashboard. paintLedger then pins that book, follows its shelf and draws the
 * summary, budget, category chart, entries and month switcher.
 */
package com.cyrotor.secretary.ui.life;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.network.ApiErrorMessages;
import com.cyrotor.secretary.network.dto.ChecklistOverviewDto;
import com.cyrotor.secretary.network.dto.DecisionDto;
import com.cyrotor.secretary.network.dto.ExpiryDto;
import com.cyrotor.secretary.network.dto.LedgerBookDto;
import com.cyrotor.secretary.network.dto.LedgerDashboardDto;
import com.cyrotor.secretary.network.dto.LedgerEntryDto;
import com.cyrotor.secretary.network.dto.SelfMemoryDto;
import com.cyrotor.secretary.network.dto.WaitItemDto;
import com.cyrotor.secretary.session.AccountZones;
import com.cyrotor.secretary.session.LedgerLocalStore;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.DisplayText;
import com.cyrotor.secretary.ui.archive.ArchiveActivity;
import com.cyrotor.secretary.ui.today.TodayCardActions;
import com.cyrotor.secretary.ui.tools.ToolActionBar;
import com.cyrotor.secretary.ui.tools.ToolPage;
import com.cyrotor.secretary.ui.tools.ToolsFragment;

import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * The life records hub, hosted by LifeHubActivity or inside the tools tab. The mode picks what it
 * lists: LEDGER (one personal or shared book, a month at a time), LIST (checklists), EXPIRY,
 * DECISION, MEMORY (what the secretary remembers about the user) and WAIT (things waited on,
 * filtered by state). Rows open their detail screens; every list is the server's and is reloaded
 * on each resume.
 */
public final class LifeHubPage extends ToolPage {
    /**
     * Read only when the value is one of WAIT_FILTERS; anything else leaves the default.
     */
    private static final String EXTRA_FILTER = "filter";
    /**
     * Request code for the settings screen. onActivityResult acts only on results that carry it.
     */
    private static final int REQUEST_SETTINGS = 6301;
    /**
     * The index order matches the three filter tabs and their labels in bindWaitFilters and
     * paintWaitFilters.
     */
    private static final List<String> WAIT_FILTERS = List.of("WAITING", "OVERDUE", "ENDED");

    /** One thread, so loads run in submission order. It is shut down in onDestroy. */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * null when the page is hosted by LifeHubActivity. A ToolsFragment host hides the back button
     * and is told when the ledger shelf changes.
     */
    private final Fragment hostFragment;
    private SessionStore session;
    /**
     * Captured in onCreate; reload does nothing once the session belongs to another account.
     */
    private String account = "";
    private String mode = "";
    /**
     * Which shelf, personal or shared, is shown. paintLedger overwrites it with the loaded book's
     * flag.
     */
    private boolean shared;
    /** Bumped by every load on the main thread; only the newest load paints. */
    private long loadGeneration;
    private List<LedgerBookDto> books = List.of();
    /**
     * null until a ledger load finds a book, and again when the shelf is empty or settings report
     * a deletion.
     */
    private LedgerBookDto book;
    private LedgerDashboardDto dashboard;
    /**
     * The book a load should prefer. paintLedger keeps it equal to the painted book, so saved
     * state and later loads keep the choice.
     */
    private String requestedBookId = "";
    /** First day of the month the ledger shows. */
    private LocalDate anchor;
    /**
     * Set by the launch intent or by an early tap. It is cleared once openQuickLedgerEntry has a
     * book to open.
     */
    private boolean pendingNewEntry;
    private String checklistDraftId = "";
    private String waitFilter = "WAITING";

    public LifeHubPage(AppCompatActivity activity, Fragment host, Intent intent) {
        super(activity, host, intent);
        hostFragment = host;
    }

    public static void open(Context context, String mode) {
        open(context, mode, null);
    }

    /**
     * Blank item ids are left out, so the activity sees no extra at all rather than an empty one.
     */
    public static void open(Context context, String mode, String itemId) {
        Intent intent = new Intent(context, LifeHubActivity.class)
                .putExtra(LifeHubActivity.EXTRA_MODE, mode == null ? "" : mode.trim());
        if (itemId != null && !itemId.isBlank()) {
            intent.putExtra(LifeHubActivity.EXTRA_ITEM_ID, itemId.trim());
        }
        context.startActivity(intent);
    }

    /** Opens the waiting list on one state filter: WAITING, OVERDUE or ENDED. */
    public static void openAttention(Context context, String filter) {
        // The filter is passed through unchecked; onCreate accepts only exact WAIT_FILTERS values.
        context.startActivity(new Intent(context, LifeHubActivity.class)
                .putExtra(LifeHubActivity.EXTRA_MODE, "WAIT")
                .putExtra(EXTRA_FILTER, filter == null ? "" : filter.trim()));
    }

    /** The book a LEDGER open asks for; "" lets the page choose. */
    public static String initialLedgerBookId(String mode, String itemId) {
        // Only the ledger uses an item id at launch. For example, ("LIST", "x") gives "", while
        // ("LEDGER", " b1 ") gives "b1".
        return "LEDGER".equals(mode) && itemId != null ? itemId.trim() : "";
    }

    /** The secretary context type of a mode's collection; "" for an unknown mode. */
    public static String collectionContextType(String mode) {
        // Only MEMORY maps to a different name, "SELF"; the other modes keep their own.
        return switch (mode == null ? "" : mode.trim()) {
            case "LEDGER" -> "LEDGER";
            case "LIST" -> "LIST";
            case "EXPIRY" -> "EXPIRY";
            case "DECISION" -> "DECISION";
            case "MEMORY" -> "SELF";
            case "WAIT" -> "WAIT";
            default -> "";
        };
    }

    /** Type and id of the whole collection shown in a mode; both blank for an unknown mode. */
    public static String[] collectionAct(String mode) {
        String type = collectionContextType(mode);
        // An unknown mode such as "FOO" gives ["", ""] instead of pairing a blank type with the
        // collection id.
        return new String[]{type, type.isBlank() ? "" : LifeHubActivity.COLLECTION_ID};
    }

    /** Type and id of one ledger book, or the ledger collection when no book is known. */
    public static String[] ledgerBookAct(String bookId) {
        return bookId == null || bookId.isBlank()
                ? collectionAct("LEDGER") : new String[]{"LEDGER_BOOK", bookId.trim()};
    }

    /** The trimmed query, or the collection id for a blank one. */
    public static String searchContextId(String query) {
        String value = query == null ? "" : query.trim();
        return value.isBlank() ? LifeHubActivity.COLLECTION_ID : value;
    }

    public static String[] searchAct(String query) {
        return new String[]{"SEARCH", searchContextId(query)};
    }

    /** Type, the "NEW" id, and the label and summary of something about to be created. */
    public static String[] createAct(String type, String primary, String extra) {
        // Unlike the two-element pairs, this gives four elements: type, "NEW", label and summary,
        // each trimmed and never null.
        return new String[]{type == null ? "" : type.trim(), "NEW",
                primary == null ? "" : primary.trim(), extra == null ? "" : extra.trim()};
    }

    /** What the secretary should take as context while this page shows. */
    public String[] conversationContext() {
        // Before any book has loaded, this falls back to the whole ledger collection.
        if ("LEDGER".equals(mode)) return ledgerBookAct(book == null ? "" : book.id());
        return collectionAct(mode);
    }

    /** Entries are edited on their own screen, so no editor is ever open inside this page. */
    public boolean isLedgerEditorOpen() {
        return false;
    }

    /** Opens a blank entry for the current book, or as soon as the books have loaded. */
    public void openQuickLedgerEntry() {
        if (book == null) {
            // paintLedger calls this again once a book is set, so the entry opens after the first
            // load.
            pendingNewEntry = true;
            return;
        }
        pendingNewEntry = false;
        activity.startActivity(LedgerEntryActivity.intent(activity, books, book.id(), null, null));
    }

    @Override
    protected void onCreate(Bundle state) {
        session = new SessionStore(activity);
        account = session.accountId();
        if (!session.isLoggedIn()) { finish(); return; }
        Intent intent = getIntent();
        String requestedMode = intent.getStringExtra(LifeHubActivity.EXTRA_MODE);
        // Upper-casing accepts "ledger". A mode without a context type, including "", falls back
        // to LEDGER.
        mode = requestedMode == null ? "" : requestedMode.trim().toUpperCase(Locale.ROOT);
        if (collectionContextType(mode).isBlank()) mode = "LEDGER";
        shared = intent.getBooleanExtra(LifeHubActivity.EXTRA_SHARED_LEDGER, false);
        requestedBookId = initialLedgerBookId(mode, intent.getStringExtra(LifeHubActivity.EXTRA_ITEM_ID));
        pendingNewEntry = intent.getBooleanExtra(LifeHubActivity.EXTRA_NEW_LEDGER_ENTRY, false);
        String draft = intent.getStringExtra(LifeHubActivity.EXTRA_CHECKLIST_DRAFT);
        checklistDraftId = draft == null ? "" : draft.trim();
        String filter = intent.getStringExtra(EXTRA_FILTER);
        if (filter != null && WAIT_FILTERS.contains(filter)) waitFilter = filter;
        // Computed after session is set, because monthStart reads the account's zone from it.
        anchor = monthStart();
        if (state != null) {
            requestedBookId = state.getString("ledgerBookId", requestedBookId);
            String savedAnchor = state.getString("ledgerAnchor", "");
            // Parses the ISO text that onSaveInstanceState writes with LocalDate.toString.
            if (!savedAnchor.isBlank()) anchor = LocalDate.parse(savedAnchor);
            waitFilter = state.getString("waitFilter", waitFilter);
            // A restored page does not repeat the one-off openings of its launch.
            pendingNewEntry = false;
            checklistDraftId = "";
        }
        setContentView(R.layout.activity_life_page);
        applyPageInsets(findViewById(R.id.pageRoot));
        // The layout's generic controls start hidden; bindWaitFilters and paintPeriod show the
        // filter row again where a mode uses it.
        for (int id : new int[]{R.id.searchBar, R.id.actionButton, R.id.pageMore,
                R.id.historySelectionBar, R.id.pageFilters, R.id.emptyText}) {
            findViewById(id).setVisibility(View.GONE);
        }
        TextView back = findViewById(R.id.backButton);
        // Inside the tools tab the tab bar is the way back.
        back.setVisibility(hostFragment == null ? View.VISIBLE : View.GONE);
        ActionUi.headerIcon(back, R.drawable.ic_arrow_back, R.string.back);
        back.setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.pageTitle)).setText(title());
        installActions();
        if ("WAIT".equals(mode)) bindWaitFilters();
        if ("LIST".equals(mode) && !checklistDraftId.isBlank()) {
            String draftId = checklistDraftId;
            // The field is cleared before the analysis opens, so the draft is shown only once. A
            // reload follows its callback.
            checklistDraftId = "";
            ChecklistComposer.showAnalysis(activity, session, draftId, this::reload);
        }
    }

    private int title() {
        return switch (mode) {
            case "LIST" -> R.string.list_title;
            case "EXPIRY" -> R.string.expiry_title;
            case "DECISION" -> R.string.decision_log;
            case "MEMORY" -> R.string.my_memory;
            case "WAIT" -> R.string.wait_title;
            // Also covers LEDGER, the mode every unknown value became.
            default -> shared ? R.string.ledger_sharing : R.string.ledger_book;
        };
    }

    /** The bottom bar: adding where the mode has an editor, and the book tools for the ledger. */
    private void installActions() {
        // DECISION, MEMORY and WAIT get no bottom bar.
        switch (mode) {
            case "LEDGER" -> installToolbar(
                    ToolActionBar.icon(activity, R.drawable.ic_add,
                            getString(R.string.ledger_add_entry), this::openQuickLedgerEntry),
                    List.of(ToolActionBar.icon(activity, R.drawable.ic_book,
                                    getString(R.string.ledger_book), this::chooseBook),
                            ToolActionBar.icon(activity, R.drawable.ic_tool_settings,
                                    getString(R.string.ledger_settings), this::openSettings)));
            case "LIST" -> installToolbar(ToolActionBar.icon(activity, R.drawable.ic_add,
                    getString(R.string.list_title), () -> ChecklistComposer.show(activity, session,
                            this::reload)), List.of());
            case "EXPIRY" -> installToolbar(ToolActionBar.icon(activity, R.drawable.ic_add,
                    getString(R.string.new_expiry), () -> ExpiryEditor.open(activity, session, io,
                            null, false, this::reload)), List.of());
            default -> { }
        }
    }

    private void bindWaitFilters() {
        findViewById(R.id.pageFilters).setVisibility(View.VISIBLE);
        int[] ids = {R.id.pageFilterFirst, R.id.pageFilterSecond, R.id.pageFilterThird};
        int[] labels = {R.string.life_wait_waiting, R.string.life_wait_overdue, R.string.life_wait_ended};
        for (int index = 0; index < ids.length; index++) {
            TextView tab = findViewById(ids[index]);
            String filter = WAIT_FILTERS.get(index);
            tab.setText(labels[index]);
            // Each tap reloads from the server, and paintWaits then keeps only the rows matching
            // the new filter.
            tab.setOnClickListener(v -> {
                waitFilter = filter;
                paintWaitFilters();
                reload();
            });
        }
        paintWaitFilters();
    }

    private void paintWaitFilters() {
        int[] ids = {R.id.pageFilterFirst, R.id.pageFilterSecond, R.id.pageFilterThird};
        for (int index = 0; index < ids.length; index++) {
            ActionUi.choice(findViewById(ids[index]), WAIT_FILTERS.get(index).equals(waitFilter));
        }
    }

    @Override
    protected void onResume() {
        // This is also the first load after onCreate, since onCreate itself does not call reload.
        reload();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // The requested id is saved while no book has loaded, so a restore before the first load
        // keeps the launch choice.
        state.putString("ledgerBookId", book == null ? requestedBookId : book.id());
        if (anchor != null) state.putString("ledgerAnchor", anchor.toString());
        state.putString("waitFilter", waitFilter);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (request != REQUEST_SETTINGS || result != RESULT_OK || data == null) return;
        // Settings report a book created or renamed there, or the book they deleted.
        String bookId = data.getStringExtra("bookId");
        // A reported book id wins. A deletion clears both the request and the book, so the next
        // load lets the store choose again.
        if (bookId != null && !bookId.isBlank()) requestedBookId = bookId;
        else if (data.getStringExtra("deletedBookId") != null) {
            requestedBookId = "";
            book = null;
        }
        reload();
    }

    @Override
    protected void onDestroy() {
        io.shutdown();
    }

    private void reload() {
        // Covers a page whose signed-in account changed while it was in the background.
        if (session == null || !account.equals(session.accountId())) return;
        switch (mode) {
            case "LEDGER" -> loadLedger();
            case "LIST" -> load(() -> session.api().listOverview(), this::paintLists);
            case "EXPIRY" -> load(() -> session.api().expiries(), this::paintExpiries);
            case "DECISION" -> load(() -> session.api().decisions(), this::paintDecisions);
            case "MEMORY" -> load(() -> session.api().selfMemories(), this::paintMemories);
            // Also covers WAIT, the only mode left after the others.
            default -> load(() -> session.api().waits(), this::paintWaits);
        }
    }

    /** Runs one read off the main thread; a newer load or a closed page drops the result. */
    private <T> void load(Callable<T> work, Consumer<T> paint) {
        // A newer load increments the counter. For example, if load 1 is still running when load 2
        // starts, load 1's reply sees 1 != 2 and is dropped, and the spinner stays until load 2
        // paints.
        long generation = ++loadGeneration;
        findViewById(R.id.pageLoading).setVisibility(View.VISIBLE);
        io.execute(() -> {
            try {
                T value = work.call();
                runOnUiThread(() -> {
                    if (generation != loadGeneration || isFinishing() || isDestroyed()) return;
                    findViewById(R.id.pageLoading).setVisibility(View.GONE);
                    paint.accept(value);
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (generation != loadGeneration || isFinishing() || isDestroyed()) return;
                    findViewById(R.id.pageLoading).setVisibility(View.GONE);
                    // A failure empties the list and puts the resolved error message in the empty
                    // text.
                    clearRows();
                    empty(ApiErrorMessages.resolve(activity, error));
                });
            }
        });
    }

    private void loadLedger() {
        // These fields are copied on the main thread, so the background call is not affected by
        // taps that change them while it runs.
        String requested = book == null ? requestedBookId : book.id();
        boolean wantShared = shared;
        LocalDate period = anchor;
        load(() -> {
            List<LedgerBookDto> loaded = session.api().ledgerBooks();
            // A requested book decides the shelf; otherwise the tab's shelf is kept.
            boolean onShared = loaded.stream().filter(value -> value.id().equals(requested))
                    .findFirst().map(LedgerBookDto::shared).orElse(wantShared);
            // Picks the book to show from the loaded list for that shelf; the result is null when
            // there is none.
            LedgerBookDto chosen = new LedgerLocalStore(session)
                    .preferredBook(loaded, onShared, requested, false);
            // The dashboard is fetched only for a chosen book, with the first day of the month as
            // the period.
            LedgerDashboardDto month = chosen == null ? null
                    : session.api().ledgerDashboard("MONTH", period.toString(), chosen.id());
            return new LedgerLoad(loaded, chosen, month);
        }, this::paintLedger);
    }

    private void paintLedger(LedgerLoad loaded) {
        books = loaded.books();
        book = loaded.book();
        dashboard = loaded.dashboard();
        clearRows();
        // With no book, the title goes back to the mode title and the month row is hidden. The
        // shared shelf also offers buttons to create a group and view invitations.
        if (book == null) {
            ((TextView) findViewById(R.id.pageTitle)).setText(title());
            findViewById(R.id.pageFilters).setVisibility(View.GONE);
            empty(getString(shared ? R.string.life_ledger_no_shared : R.string.default_ledger_empty));
            if (shared) {
                addButton(R.string.ledger_group_create,
                        () -> activity.startActivity(LedgerSharingActivity.create(activity)));
                addButton(R.string.ledger_shared_invitations,
                        () -> activity.startActivity(LedgerSharingActivity.invitations(activity)));
            }
            return;
        }
        requestedBookId = book.id();
        new LedgerLocalStore(session).rememberLedgerView(book.shared(), book.id());
        // The shelf follows the loaded book, and a ToolsFragment host is told only when the shelf
        // actually changes.
        if (book.shared() != shared) {
            shared = book.shared();
            if (hostFragment instanceof ToolsFragment tools) tools.onLedgerScopeResolved(this, shared);
        }
        ((TextView) findViewById(R.id.pageTitle)).setText(book.name());
        paintPeriod();
        LinearLayout list = findViewById(R.id.pageList);
        TextView summary = text(getString(R.string.life_ledger_summary,
                LedgerSplitView.money(dashboard.expenseCents()),
                LedgerSplitView.money(dashboard.incomeCents()),
                LedgerSplitView.money(dashboard.netCents())), 15, R.color.ink);
        summary.setPadding(dp(16), dp(12), dp(16), dp(4));
        list.addView(summary);
        // The budget line appears only when the dashboard reports a remaining amount.
        if (dashboard.budgetRemainingCents() != null) {
            TextView budget = text(getString(R.string.life_ledger_budget,
                    LedgerSplitView.money(dashboard.budgetRemainingCents())), 13, R.color.muted);
            budget.setPadding(dp(16), 0, dp(16), dp(4));
            list.addView(budget);
        }
        if (!dashboard.byCategory().isEmpty()) {
            String uncategorized = getString(R.string.ledger_category_none);
            // The TreeSet sorts names and removes duplicates. Null and blank keys all fold into
            // the one uncategorized label, so "" and null give a single entry.
            TreeSet<String> order = new TreeSet<>();
            dashboard.byCategory().keySet().forEach(name ->
                    order.add(name == null || name.isBlank() ? uncategorized : name));
            LedgerCategoryChart chart = new LedgerCategoryChart(activity,
                    LedgerCategoryBreakdown.fromNet(dashboard.byCategory(), uncategorized),
                    new ArrayList<>(order));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.setMargins(dp(16), dp(8), dp(16), dp(8));
            list.addView(chart, params);
        }
        // With no entries, the empty message shows beneath the summary and chart rather than
        // replacing them.
        if (dashboard.entries().isEmpty()) {
            empty(getString(R.string.life_ledger_empty));
        } else {
            findViewById(R.id.emptyText).setVisibility(View.GONE);
            ZoneId zone = AccountZones.of(session);
            LocalDate today = AccountZones.today(session, Clock.systemUTC());
            for (LedgerEntryDto entry : dashboard.entries()) addEntry(list, entry, zone, today);
        }
        // An entry asked for before the books loaded opens now that a book is set.
        if (pendingNewEntry) openQuickLedgerEntry();
    }

    /** Month switching: previous, the shown month, next. */
    private void paintPeriod() {
        findViewById(R.id.pageFilters).setVisibility(View.VISIBLE);
        TextView previous = findViewById(R.id.pageFilterFirst);
        TextView month = findViewById(R.id.pageFilterSecond);
        TextView next = findViewById(R.id.pageFilterThird);
        previous.setText(R.string.life_ledger_previous);
        next.setText(R.string.life_ledger_next);
        month.setText(getString(R.string.life_ledger_month, anchor.getYear(), anchor.getMonthValue()));
        ActionUi.choice(month, true);
        ActionUi.choice(previous, false);
        ActionUi.choice(next, false);
        // Stepping from a first-of-month date keeps the first of the month, so the anchor stays a
        // month start.
        previous.setOnClickListener(v -> { anchor = anchor.minusMonths(1); reload(); });
        next.setOnClickListener(v -> { anchor = anchor.plusMonths(1); reload(); });
        // Tapping the shown month jumps back to the current month.
        month.setOnClickListener(v -> {
            anchor = monthStart();
            reload();
        });
    }

    /**
     * The first day of this month in the account zone. A month is asked for by its first day,
     * which is also the day the server reports it from, so the saved copy of a month is found.
     */
    private LocalDate monthStart() {
        // Today is taken in the account's zone, so the month boundary follows the account, not the
        // device.
        return AccountZones.today(session, Clock.systemUTC()).withDayOfMonth(1);
    }

    private void addEntry(LinearLayout list, LedgerEntryDto entry, ZoneId zone, LocalDate today) {
        View row = getLayoutInflater().inflate(R.layout.row_ledger_entry, list, false);
        String type = LifeLabels.entryType(activity, entry.entryType().name());
        ((TextView) row.findViewById(R.id.titleText)).setText(
                firstNonBlank(entry.payee(), entry.category(), type));
        // Without an exact time, the fuzzy time is shown, or nothing at all.
        String when = entry.occurredAt() == null ? firstNonBlank(entry.fuzzyTime())
                : LifeLabels.recordedAt(activity, zone, today, entry.occurredAt().toString());
        // Posted entries need no status; anything else shows where it stands.
        String status = entry.status() == LedgerEntryDto.Status.POSTED ? ""
                : TodayCardActions.label(entry.statusLabel(),
                LifeLabels.reviewLabel(activity, entry.reviewDecision(), entry.status()));
        ((TextView) row.findViewById(R.id.metaText)).setText(
                LifeLabels.join(activity, when, entry.category(), status));
        ((TextView) row.findViewById(R.id.ledgerAmount)).setText(
                (entry.entryType() == LedgerEntryDto.EntryType.EXPENSE ? "-" : "+")
                        + LedgerSplitView.money(entry.amountCents()));
        row.setOnClickListener(v -> DecideDetailActivity.open(activity, "LEDGER", entry.id()));
        list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void chooseBook() {
        // If nothing has loaded yet, a reload is tried instead of opening an empty picker.
        if (books.isEmpty() && book == null) {
            reload();
            return;
        }
        // Picking a book sets it at once. Creating one clears book so the next load uses the new
        // id. The last two callbacks start a shared group or open a book's settings.
        LedgerBookPicker.show(activity, books, book == null ? "" : book.id(), chosen -> {
            requestedBookId = chosen.id();
            book = chosen;
            reload();
        }, () -> LedgerSettingsActivity.createBook(activity, session, io, created -> {
            requestedBookId = created;
            book = null;
            reload();
        }), () -> activity.startActivity(LedgerSharingActivity.create(activity)),
                value -> openSettings(value));
    }

    private void openSettings() {
        if (book == null) {
            AppNotice.show(activity, getString(R.string.ledger_book_unavailable), true);
            return;
        }
        openSettings(book);
    }

    private void openSettings(LedgerBookDto target) {
        // Counts the personal books to pass to the settings screen.
        long personal = books.stream().filter(value -> !value.shared()).count();
        // The dashboard is passed only when the target is the painted book, because it belongs to
        // that book's month.
        startActivityForResult(LedgerSettingsActivity.intent(activity, target,
                book != null && target.id().equals(book.id()) ? dashboard : null,
                "MONTH", anchor.toString(), personal), REQUEST_SETTINGS);
    }

    private void paintLists(List<ChecklistOverviewDto> lists) {
        clearRows();
        if (lists.isEmpty()) { empty(getString(R.string.life_empty)); return; }
        findViewById(R.id.emptyText).setVisibility(View.GONE);
        for (ChecklistOverviewDto value : lists) {
            cell(value.title(), getString(R.string.life_list_progress, value.doneCount(),
                    value.totalCount()), v -> LifeItemDetailActivity.open(activity, "LIST", value.id()));
        }
    }

    private void paintExpiries(List<ExpiryDto> expiries) {
        clearRows();
        ZoneId zone = AccountZones.of(session);
        LocalDate today = AccountZones.today(session, Clock.systemUTC());
        int shown = 0;
        for (ExpiryDto value : expiries) {
            // Ended items are kept out of the list; their detail is still reachable elsewhere.
            if (value.status() == ExpiryDto.Status.CANCELLED) continue;
            shown++;
            cell(value.title(), LifeLabels.join(activity,
                    LifeLabels.expiryKind(activity, value.kind()),
                    LifeLabels.dueOn(activity, zone, today, value.dueAt().toString())),
                    v -> ExpiryDetailActivity.open(activity, value.id()));
        }
        // shown counts only the rows actually listed, so a list made only of cancelled items still
        // gets the empty text.
        if (shown == 0) empty(getString(R.string.life_empty));
        else findViewById(R.id.emptyText).setVisibility(View.GONE);
    }

    private void paintDecisions(List<DecisionDto> decisions) {
        clearRows();
        if (decisions.isEmpty()) { empty(getString(R.string.life_empty)); return; }
        findViewById(R.id.emptyText).setVisibility(View.GONE);
        ZoneId zone = AccountZones.of(session);
        LocalDate today = AccountZones.today(session, Clock.systemUTC());
        for (DecisionDto value : decisions) {
            cell(value.title(), LifeLabels.join(activity, value.choice(),
                    value.createdAt() == null ? ""
                            : LifeLabels.onDate(activity, zone, today, value.createdAt().toString())),
                    v -> LifeItemDetailActivity.open(activity, "DECISION", value.id()));
        }
    }

    private void paintMemories(List<SelfMemoryDto> memories) {
        clearRows();
        int shown = 0;
        for (SelfMemoryDto value : memories) {
            // Deleted memories are skipped and not counted.
            if (value.kind() == SelfMemoryDto.Kind.DELETED) continue;
            shown++;
            cell(DisplayText.cleanTechnical(value.content()), TodayCardActions.label(
                    value.statusLabel(), getString(value.confirmed()
                            ? R.string.confirmed : R.string.pending_confirm)),
                    v -> DecideDetailActivity.open(activity, "SELF", value.id()));
        }
        if (shown == 0) empty(getString(R.string.life_empty));
        else findViewById(R.id.emptyText).setVisibility(View.GONE);
    }

    private void paintWaits(List<WaitItemDto> waits) {
        clearRows();
        LinearLayout list = findViewById(R.id.pageList);
        ZoneId zone = AccountZones.of(session);
        LocalDate today = AccountZones.today(session, Clock.systemUTC());
        int shown = 0;
        for (WaitItemDto value : waits) {
            // Rows are filtered here by status against the chosen filter tab.
            if (!value.status().matchesFilter(waitFilter)) continue;
            shown++;
            View row = getLayoutInflater().inflate(R.layout.item_wait_row, list, false);
            ((TextView) row.findViewById(R.id.waitContent)).setText(value.content());
            ((TextView) row.findViewById(R.id.waitParty)).setText(value.party());
            ((TextView) row.findViewById(R.id.waitDue)).setText(value.dueAt() == null ? ""
                    : LifeLabels.dueOn(activity, zone, today, value.dueAt().toString()));
            row.setOnClickListener(v -> WaitDetailActivity.open(activity, value.id()));
            list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (shown == 0) empty(getString(R.string.life_empty));
        else findViewById(R.id.emptyText).setVisibility(View.GONE);
    }

    private void cell(String title, String meta, View.OnClickListener click) {
        LinearLayout list = findViewById(R.id.pageList);
        View row = getLayoutInflater().inflate(R.layout.item_cell, list, false);
        ((TextView) row.findViewById(R.id.titleText)).setText(title);
        TextView metaView = row.findViewById(R.id.metaText);
        metaView.setText(meta);
        // A blank meta line is hidden, so the title alone takes the row.
        metaView.setVisibility(meta == null || meta.isBlank() ? View.GONE : View.VISIBLE);
        row.findViewById(R.id.badgeText).setVisibility(View.GONE);
        row.setOnClickListener(click);
        list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void addButton(int label, Runnable action) {
        TextView button = text(getString(label), 15, R.color.ink);
        ActionUi.primary(button);
        button.setGravity(android.view.Gravity.CENTER);
        button.setOnClickListener(v -> action.run());
        // -1 is MATCH_PARENT, giving a full-width button 48dp tall.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(48));
        params.setMargins(dp(16), dp(12), dp(16), 0);
        ((LinearLayout) findViewById(R.id.pageList)).addView(button, params);
    }

    private void clearRows() {
        ((LinearLayout) findViewById(R.id.pageList)).removeAllViews();
    }

    private void empty(String message) {
        TextView empty = findViewById(R.id.emptyText);
        empty.setText(message);
        empty.setVisibility(View.VISIBLE);
    }

    private TextView text(String value, int sp, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(activity.getColor(color));
        return view;
    }

    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private static String firstNonBlank(String... values) {
        for (String value : values) {
            // Returns the value trimmed. Null and blank values are skipped, and "" is returned
            // when all are empty.
            if (value != null && !value.isBlank()) return value.trim();
        }
        return "";
    }

    /** Books, the chosen book (null when the shelf is empty) and its month. */
    private record LedgerLoad(List<LedgerBookDto> books, LedgerBookDto book,
                              LedgerDashboardDto dashboard) {}
}
