/*
 * Shows a paged list of operations from the session API, restricted by an archived flag taken from
 * the launching intent and by a three-way status chip, with a selection mode for bulk deletion and
 * a per-row menu to cancel, archive or restore, or delete. reload starts a new query generation
 * and loadPage runs the request on a single background thread. The result is posted back to the UI
 * thread, where answers from older generations are dropped and later pages are merged into
 * cachedJobs before bind rebuilds every row. Selection, matching ids, cached rows and the loading
 * and deleting flags live in fields that change only on the UI thread. Each mutating menu action
 * calls the API and then reloads from page 0.
 */
package com.cyrotor.secretary.ui.secretary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.assistant.OperationDto;
import com.cyrotor.secretary.assistant.OperationHistoryPageDto;
import com.cyrotor.secretary.assistant.OperationStatusDto;
import com.cyrotor.secretary.assistant.OperationUi;
import com.cyrotor.secretary.session.AccountZones;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.ConfirmAction;
import com.cyrotor.secretary.ui.DisplayText;
import com.cyrotor.secretary.ui.home.HomeActivity;
import com.cyrotor.secretary.ui.life.LifeLabels;
import com.cyrotor.secretary.ui.today.DetailResumeGate;
import com.cyrotor.secretary.ui.today.DetailRoutes;
import com.cyrotor.secretary.ui.today.ListPageConversation;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Separate operation chronology; active work remains on Home. */
public class JobHistoryActivity extends LockedActivity {
    /**
     * One worker thread, so loads and mutations run one at a time in the order they were
     * submitted; onDestroy shuts it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Told about each pause in onPause and asked in onResume whether that resume should skip the
     * reload.
     */
    private final DetailResumeGate resumeGate = new DetailResumeGate();
    /**
     * Insertion-ordered, so a bulk delete sends ids in the order they were picked; after every
     * page load it is trimmed to ids that are still in matchingIds.
     */
    private final Set<String> selectedOperationIds = new LinkedHashSet<>();
    private SessionStore session;
    private boolean archivedOnly;
    /**
     * 0 = all, 1 = pending, 2 = failed; the same number is the index of the chip that
     * paintStatusFilters highlights.
     */
    private int statusFilter;
    private boolean selectionMode;
    private boolean bulkDeleting;
    private OnBackPressedCallback selectionBackCallback;
    /**
     * Null before the first successful load and after a failed first page; otherwise it holds
     * every row loaded so far, across pages.
     */
    private List<OperationDto> cachedJobs;
    private ListPageConversation conversation;
    private Button loadMore;
    private TextView historySummary;
    /**
     * Stops a second page request from starting while one is in flight; reload clears it so a new
     * query never waits on an outdated one.
     */
    private boolean loading;
    private boolean hasMore;
    private int loadedPage;
    /**
     * Bumped by each reload; a callback whose captured generation no longer matches belongs to an
     * older query and is ignored.
     */
    private int queryGeneration;
    /**
     * Every id the server reports as matching the current query, including rows on pages not
     * loaded yet; it drives select-all and the total in the summary line.
     */
    private Set<String> matchingIds = new LinkedHashSet<>();

    public static void open(Context context) {
        context.startActivity(new Intent(context, JobHistoryActivity.class));
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        session = new SessionStore(this);
        // Read before the login check, and from the intent each time, so the archived view is
        // fixed by how the activity was started, not by saved state.
        archivedOnly = getIntent().getBooleanExtra("archivedOnly", false);
        // Returns before setContentView, so no view lookups below run for a logged-out session.
        if (!session.isLoggedIn()) { finish(); return; }
        // Only the status chip survives recreation; selection and loaded pages are fetched again.
        if (state != null) statusFilter = state.getInt("historyStatusFilter", 0);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // The layout has to be set before the chip binding and paging setup, because both look up
        // views in it.
        setContentView(R.layout.activity_life_page);
        conversation = new ListPageConversation(this);
        View filters = findViewById(R.id.pageFilters);
        filters.setVisibility(View.VISIBLE);
        bindStatusFilter(R.id.pageFilterFirst, R.string.history_filter_all, 0);
        bindStatusFilter(R.id.pageFilterSecond, R.string.history_filter_pending, 1);
        bindStatusFilter(R.id.pageFilterThird, R.string.history_filter_failed, 2);
        paintStatusFilters();
        setupHistoryPaging();
        // The bottom padding takes the larger of the keyboard and system-bar insets, so the list
        // ends above whichever is taller; the insets are consumed here and are not passed on to
        // children.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.pageRoot), (v, insets) -> {
            Insets bars = ActionUi.safeInsets(insets);
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            v.setPadding(bars.left, bars.top, bars.right, Math.max(ime.bottom, bars.bottom));
            return WindowInsetsCompat.CONSUMED;
        });
        // While rows are being selected, the header back arrow leaves selection mode instead of
        // closing the page.
        findViewById(R.id.backButton).setOnClickListener(v -> {
            if (selectionMode) exitSelectionMode();
            else finish();
        });
        TextView title = findViewById(R.id.pageTitle);
        title.setText(archivedOnly ? R.string.archive_history_title : R.string.job_history);
        TextView selectAction = findViewById(R.id.actionButton);
        // The same header button is a close icon in selection mode and an overflow menu otherwise;
        // updateSelectionControls swaps its icon.
        selectAction.setOnClickListener(v -> {
            if (selectionMode) exitSelectionMode();
            else showPageMenu(v);
        });
        Button selectAll = findViewById(R.id.historySelectAll);
        selectAll.setOnClickListener(v -> toggleSelectAll());
        Button deleteSelected = findViewById(R.id.historyDeleteSelected);
        deleteSelected.setOnClickListener(v -> confirmDeleteSelected());
        // Created disabled; updateSelectionControls turns it on only in selection mode, so system
        // back then leaves selection and otherwise finishes the activity as usual.
        selectionBackCallback = new OnBackPressedCallback(false) {
            @Override public void handleOnBackPressed() { exitSelectionMode(); }
        };
        getOnBackPressedDispatcher().addCallback(this, selectionBackCallback);
        String[] target = conversationTarget();
        conversation.show(target[0], target[1]);
        // onResume may reload again right after this; the later reload's generation makes this
        // first result stale, so only one answer is bound.
        reload();
    }

    /** Pinned-conversation target for the history page. */
    public static String[] conversationTarget() {
        // A fresh array of the conversation type and scope, read by onCreate for the pinned
        // conversation.
        return new String[] {"OPERATION", "COLLECTION"};
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        // Stored under the same key that onCreate reads back.
        state.putInt("historyStatusFilter", statusFilter);
        super.onSaveInstanceState(state);
    }

    /**
     * A chip tap drops the selection and refetches from page 0 even if that chip was already
     * active.
     */
    private void bindStatusFilter(int id, int text, int value) {
        TextView view = findViewById(id);
        view.setText(text);
        view.setOnClickListener(v -> {
            statusFilter = value;
            selectedOperationIds.clear();
            paintStatusFilters();
            reload();
        });
    }

    private void paintStatusFilters() {
        // This order must match filter values 0, 1 and 2, because the loop compares the index with
        // statusFilter.
        int[] ids = {
                R.id.pageFilterFirst, R.id.pageFilterSecond, R.id.pageFilterThird
        };
        for (int i = 0; i < ids.length; i++) {
            TextView view = findViewById(ids[i]);
            view.setSelected(i == statusFilter);
            view.setTextColor(getColor(i == statusFilter ? R.color.ink : R.color.muted));
            view.setTypeface(null, i == statusFilter
                    ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
            view.setBackgroundResource(i == statusFilter
                    ? R.drawable.bg_chip_on : R.drawable.bg_action_text);
        }
    }

    static boolean matchesStatusFilter(OperationStatusDto status, int filter) {
        // Because && binds tighter than ||, filter 0 accepts every status, filter 1 accepts
        // statuses whose terminal() is false, filter 2 accepts only FAILED, and any other value
        // accepts nothing.
        return filter == 0
                || filter == 1 && !status.terminal()
                || filter == 2 && status == OperationStatusDto.FAILED;
    }

    @Override protected void onResume() {
        super.onResume();
        // When the gate reports a skip, the list from before the pause stays on screen unchanged.
        if (resumeGate.shouldSkip()) return;
        reload();
    }
    @Override protected void onPause() {
        resumeGate.onPause();
        super.onPause();
    }

    private void setupHistoryPaging() {
        // The summary line is inserted right under the filter row, at the index after it in
        // pageRoot.
        historySummary = new TextView(this);
        historySummary.setTextSize(13f);
        historySummary.setTextColor(getColor(R.color.muted));
        historySummary.setPadding(dp(20), dp(8), dp(20), dp(8));
        LinearLayout root = findViewById(R.id.pageRoot);
        root.addView(historySummary, root.indexOfChild(findViewById(R.id.pageFilters)) + 1);
        loadMore = new Button(this);
        loadMore.setText(R.string.history_load_more);
        ActionUi.text(loadMore);
        loadMore.setTextSize(14f);
        // -1 is MATCH_PARENT, so the button spans the width at a fixed 48dp height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(48));
        params.setMargins(dp(16), 0, dp(16), dp(8));
        loadMore.setLayoutParams(params);
        // Asks for the page after the one the server last returned, tagged with the generation
        // that is current when tapped.
        loadMore.setOnClickListener(v -> loadPage(loadedPage + 1, queryGeneration));
        ((LinearLayout) findViewById(R.id.pageList).getParent()).addView(loadMore);
        loadMore.setVisibility(View.GONE);
    }

    private void reload() {
        queryGeneration++;
        // The in-flight request is left to finish; its callback sees a newer generation, returns
        // early, and never touches loading.
        loading = false;
        loadMore.setVisibility(View.GONE);
        loadPage(0, queryGeneration);
    }

    private void loadPage(int page, int generation) {
        if (loading) return;
        loading = true;
        // The filter is copied on the UI thread so the request uses the value from when it
        // started, even if a chip changes before it runs.
        int status = statusFilter;
        findViewById(R.id.pageLoading).setVisibility(View.VISIBLE);
        loadMore.setEnabled(false);
        // Runs after loading is set, so the delete and select-all buttons are disabled for the
        // duration of the load.
        updateSelectionControls();
        io.execute(() -> {
            try {
                OperationHistoryPageDto result = session.api().operationHistory(
                        page, archivedOnly, status);
                runOnUiThread(() -> {
                    if (generation != queryGeneration) return;
                    loading = false;
                    findViewById(R.id.pageLoading).setVisibility(View.GONE);
                    // Replaced as a whole on each page, and then the selection is trimmed to it,
                    // so ids that no longer match cannot stay selected.
                    matchingIds = new LinkedHashSet<>(result.matchingIds());
                    selectedOperationIds.retainAll(matchingIds);
                    if (page == 0) cachedJobs = result.items();
                    else {
                        // Keeps earlier rows only if they still match, then adds the new page; a
                        // put on an existing key updates the row in place. Example: cached
                        // [A,B,C], matching {A,C,D}, page [C,D] gives [A,C,D] with C replaced by
                        // the new copy.
                        LinkedHashMap<String, OperationDto> merged = new LinkedHashMap<>();
                        for (OperationDto item : cachedJobs) {
                            if (matchingIds.contains(item.operationId())) {
                                merged.put(item.operationId(), item);
                            }
                        }
                        for (OperationDto item : result.items()) {
                            merged.put(item.operationId(), item);
                        }
                        cachedJobs = List.copyOf(merged.values());
                    }
                    // Taken from the server's reply, not from the page that was asked for, so the
                    // next Load more follows the server's numbering.
                    loadedPage = result.page();
                    hasMore = result.hasMore();
                    bind(cachedJobs);
                    historySummary.setVisibility(View.VISIBLE);
                    // First argument is rows held in cachedJobs and second is the server's total,
                    // for example 20 of 53; it counts cached rows even when bind hides some of
                    // them.
                    historySummary.setText(getString(R.string.history_loaded_count,
                            cachedJobs.size(), matchingIds.size()));
                    loadMore.setVisibility(hasMore ? View.VISIBLE : View.GONE);
                    loadMore.setEnabled(true);
                });
            } catch (Exception exception) {
                Log.e("JobHistory", "Failed to load operation history", exception);
                runOnUiThread(() -> {
                    if (generation != queryGeneration) return;
                    loading = false;
                    findViewById(R.id.pageLoading).setVisibility(View.GONE);
                    // A failed first page replaces the list with a tappable retry message; a
                    // failed later page keeps the rows already shown and only posts a notice.
                    if (page == 0) showLoadFailure();
                    else AppNotice.show(this, getString(R.string.history_load_failed), true);
                    loadMore.setEnabled(true);
                    updateSelectionControls();
                });
            }
        });
    }

    /**
     * Resets list and selection state so the header and selection controls match an empty page.
     */
    private void showLoadFailure() {
        cachedJobs = null;
        matchingIds.clear();
        selectedOperationIds.clear();
        selectionMode = false;
        historySummary.setVisibility(View.GONE);
        loadMore.setVisibility(View.GONE);
        updateSelectionControls();
        empty(getString(R.string.history_load_failed));
        // Set after empty(), because empty() clears this listener each time it runs.
        TextView empty = findViewById(R.id.emptyText);
        empty.setContentDescription(getString(R.string.retry));
        empty.setOnClickListener(v -> reload());
    }

    /**
     * Rebuilds every row on each call, so selection toggles also go through here to redraw the
     * check marks.
     */
    private void bind(List<OperationDto> jobs) {
        LinearLayout list = findViewById(R.id.pageList);
        list.removeAllViews();
        // With nothing to show, selection mode is left as well, so the selection bar cannot stay
        // open over an empty list.
        if (jobs == null || jobs.isEmpty()) {
            selectionMode = false;
            selectedOperationIds.clear();
            empty(getString(R.string.job_history_empty));
            updateSelectionControls();
            return;
        }
        empty(null);
        List<OperationDto> active = new java.util.ArrayList<>();
        List<OperationDto> archived = new java.util.ArrayList<>();
        for (OperationDto job : jobs) {
            if (job.archived()) archived.add(job);
            else active.add(job);
        }
        // The request already carries the archive flag and status filter; this second pass keeps
        // only rows that match both on the client side too.
        List<OperationDto> mode = new java.util.ArrayList<>(archivedOnly ? archived : active);
        mode.removeIf(job -> !matchesStatusFilter(job.status(), statusFilter));
        // empty() with text clears the list, which is already empty at this point, and the loop
        // below then adds nothing.
        if (mode.isEmpty()) empty(getString(R.string.history_filter_empty));
        selectedOperationIds.retainAll(matchingIds);
        for (OperationDto item : mode) list.addView(row(item));
        updateSelectionControls();
    }

    private View row(OperationDto job) {
        OperationStatusDto status = job.status();
        // When createdAt is null the time label is an empty string, so the meta line can be blank
        // and is then hidden below.
        String meta = LifeLabels.join(this, job.statusLabel(), createdAtLabel(job.createdAt()));
        if (job.archived()) meta += getString(R.string.dot_archived);
        View view = getLayoutInflater().inflate(R.layout.item_event,
                (ViewGroup) findViewById(R.id.pageList), false);
        TextView title = view.findViewById(R.id.titleText);
        title.setText(DisplayText.cleanTechnical(job.displayTitle()));
        title.setMaxLines(2);
        title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        TextView metaView = view.findViewById(R.id.metaText);
        if (meta.isBlank()) metaView.setVisibility(View.GONE);
        else {
            metaView.setText(DisplayText.oneLine(DisplayText.cleanTechnical(meta)));
            metaView.setTextColor(getColor(status == OperationStatusDto.FAILED
                    ? R.color.danger : R.color.muted));
        }
        ActionUi.card(view);
        View menu = view.findViewById(R.id.menuButton);
        if (menu != null) {
            menu.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
            ActionUi.icon(menu);
            menu.setOnClickListener(v -> historyMenu(v, job));
        }
        // The check mark goes in front of the first child of the inflated card, which this cast
        // requires to be a LinearLayout.
        LinearLayout row = (LinearLayout) ((ViewGroup) view).getChildAt(0);
        TextView check = new TextView(this);
        check.setGravity(Gravity.CENTER);
        check.setTextSize(20);
        check.setContentDescription(getString(R.string.history_select));
        boolean selectedRow = selectedOperationIds.contains(job.operationId());
        check.setText(selectedRow ? "✓" : "○");
        check.setTextColor(getColor(selectedRow ? R.color.accent : R.color.muted));
        check.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        row.addView(check, 0, new LinearLayout.LayoutParams(dp(44), dp(48)));
        // Outside selection mode, a row with a job id, an active status, or a failure that
        // OperationUi says can be resumed reopens on Home; any other row opens its result route.
        view.setOnClickListener(v -> {
            if (selectionMode) toggleSelected(job.operationId());
            else if (!job.jobId().isBlank() || status.active()
                    || OperationUi.resumeFailed(status, job.operationId())) {
                HomeActivity.resumeOperation(this, job.operationId());
            } else openRoutedTarget(job);
        });
        // Returns true so the long press is consumed and does not also fire the click.
        view.setOnLongClickListener(v -> {
            if (selectionMode) toggleSelected(job.operationId());
            else enterSelectionMode(job.operationId());
            return true;
        });
        return view;
    }

    private void enterSelectionMode(String operationId) {
        // Selection changes are ignored while a bulk delete is running, so the ids being sent stay
        // shown as selected.
        if (bulkDeleting) return;
        selectionMode = true;
        selectedOperationIds.clear();
        // The page menu passes null, which opens selection mode with nothing picked; a long press
        // preselects its own row.
        if (operationId != null && !operationId.isBlank()) selectedOperationIds.add(operationId);
        if (cachedJobs != null) bind(cachedJobs);
    }

    private void exitSelectionMode() {
        if (bulkDeleting) return;
        selectionMode = false;
        selectedOperationIds.clear();
        if (cachedJobs != null) bind(cachedJobs);
    }

    private void toggleSelected(String operationId) {
        if (bulkDeleting) return;
        if (selectedOperationIds.contains(operationId)) selectedOperationIds.remove(operationId);
        else selectedOperationIds.add(operationId);
        if (cachedJobs != null) bind(cachedJobs);
    }

    private void toggleSelectAll() {
        // Works on matchingIds, so select all also picks matching rows not loaded yet and a bulk
        // delete then sends them. If every matching id is already selected it clears; otherwise it
        // replaces the selection, and with no matching ids the selection ends up empty.
        if (!matchingIds.isEmpty() && selectedOperationIds.containsAll(matchingIds)) {
            selectedOperationIds.clear();
        } else {
            selectedOperationIds.clear();
            selectedOperationIds.addAll(matchingIds);
        }
        if (cachedJobs != null) bind(cachedJobs);
    }

    /**
     * Applies the same archive and status checks as bind; its only use here is enabling the Select
     * menu entry.
     */
    private List<OperationDto> visibleJobs() {
        if (cachedJobs == null) return Collections.emptyList();
        List<OperationDto> visible = new java.util.ArrayList<>();
        for (OperationDto job : cachedJobs) {
            if (job.archived() == archivedOnly
                    && matchesStatusFilter(job.status(), statusFilter)) visible.add(job);
        }
        return visible;
    }

    private void updateSelectionControls() {
        TextView action = findViewById(R.id.actionButton);
        // Hidden while nothing is cached, so the menu never opens over an empty or failed list.
        action.setVisibility(cachedJobs == null || cachedJobs.isEmpty()
                ? View.GONE : View.VISIBLE);
        ActionUi.headerIcon(action, selectionMode
                        ? R.drawable.ic_close : R.drawable.ic_more_vert,
                selectionMode ? R.string.history_cancel_selection : R.string.more);
        LinearLayout bar = findViewById(R.id.historySelectionBar);
        bar.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        TextView count = findViewById(R.id.historySelectionCount);
        count.setText(getString(R.string.history_selected_count,
                selectedOperationIds.size()));
        Button selectAll = findViewById(R.id.historySelectAll);
        // True only when every matching id is selected, which turns the button into
        // clear-selection; toggleSelectAll uses the same test.
        boolean allVisible = !matchingIds.isEmpty()
                && selectedOperationIds.containsAll(matchingIds);
        selectAll.setText(allVisible ? R.string.history_clear_selection
                : R.string.history_select_all);
        Button delete = findViewById(R.id.historyDeleteSelected);
        // Delete needs selection mode, at least one id, and no bulk delete or page load in
        // progress.
        delete.setEnabled(selectionMode && !selectedOperationIds.isEmpty()
                && !bulkDeleting && !loading);
        selectAll.setEnabled(selectionMode && !bulkDeleting && !loading
                && !matchingIds.isEmpty());
        action.setEnabled(!bulkDeleting && !loading);
        if (selectionBackCallback != null) selectionBackCallback.setEnabled(selectionMode);
    }

    private void showPageMenu(View anchor) {
        PopupMenu menu = new PopupMenu(this, anchor);
        // Item 1 starts selection; item 2, offered only outside the archived view, opens a
        // separate archived-only instance of this activity.
        menu.getMenu().add(0, 1, 0, R.string.history_select)
                .setEnabled(!visibleJobs().isEmpty());
        if (!archivedOnly) {
            menu.getMenu().add(0, 2, 1, R.string.history_show_archived);
        }
        menu.setOnMenuItemClickListener(item -> {
            // Any id other than 1 falls through to opening the archived page.
            if (item.getItemId() == 1) enterSelectionMode(null);
            else startActivity(new Intent(this, JobHistoryActivity.class)
                    .putExtra("archivedOnly", true));
            return true;
        });
        menu.show();
    }

    private void confirmDeleteSelected() {
        // Re-checks the state, because the button may be pressed during the same frame in which a
        // delete starts.
        if (selectedOperationIds.isEmpty() || bulkDeleting) return;
        new AlertDialog.Builder(this)
                .setTitle(R.string.permanent_delete_operation)
                .setMessage(getString(R.string.history_delete_selected_confirm,
                        selectedOperationIds.size()))
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                .setPositiveButton(R.string.history_delete_selected,
                        (dialog, which) -> deleteSelected())
                .show();
    }

    private void deleteSelected() {
        if (selectedOperationIds.isEmpty() || bulkDeleting) return;
        // The ids are copied before the async call so later selection changes do not alter what
        // was sent or what removeDeletedRows drops.
        Set<String> ids = new LinkedHashSet<>(selectedOperationIds);
        org.json.JSONArray operationIds = new org.json.JSONArray();
        for (String id : ids) operationIds.put(id);
        // Set before the request so the selection controls are disabled and selection edits are
        // refused until the reply arrives.
        bulkDeleting = true;
        updateSelectionControls();
        io.execute(() -> {
            try {
                session.api().deleteOperations(operationIds);
                runOnUiThread(() -> {
                    bulkDeleting = false;
                    selectionMode = false;
                    selectedOperationIds.clear();
                    AppNotice.show(this, getString(R.string.history_selected_deleted),
                            false);
                    // Rows are dropped locally first so they vanish at once, and the reload then
                    // refetches from page 0.
                    removeDeletedRows(ids);
                    reload();
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    // On failure, selection mode and the chosen ids stay as they were, so the user
                    // can retry the delete.
                    bulkDeleting = false;
                    updateSelectionControls();
                    AppNotice.show(this, getString(R.string.operation_delete_failed), true);
                });
            }
        });
    }

    private void historyMenu(View anchor, OperationDto job) {
        String id = job.operationId();
        boolean archived = job.archived();
        // Offered only when the status allows cancelling; otherwise null is passed to the menu in
        // its place.
        ConfirmAction.Action cancel = job.status().canCancel() ? ConfirmAction.Action.of(
                getString(R.string.cancel_operation), ConfirmAction.Role.DESTRUCTIVE,
                getString(R.string.cancel_operation_question),
                () -> cancelHistory(id)) : null;
        // The label and the action depend on the archived flag read when the menu was built; no
        // confirmation text is given for this action.
        ConfirmAction.Action archive = ConfirmAction.Action.of(
                getString(archived ? R.string.restore
                        : R.string.move_out_attention),
                ConfirmAction.Role.SECONDARY, null,
                () -> {
                    if (archived) restoreHistory(id);
                    else archiveHistory(id);
                });
        ConfirmAction.Action delete = ConfirmAction.Action.of(
                getString(R.string.permanent_delete_operation),
                ConfirmAction.Role.DESTRUCTIVE,
                getString(R.string.permanent_delete_operation_q),
                () -> deleteHistory(id));
        ConfirmAction.menu(anchor, cancel, archive, delete);
    }

    /**
     * Calls rejectOperationDto and then reloads; only a failure shows a notice.
     */
    private void cancelHistory(String operationId) {
        io.execute(() -> {
            try {
                session.api().rejectOperationDto(operationId);
                runOnUiThread(this::reload);
            } catch (Exception exception) {
                runOnUiThread(() -> AppNotice.show(this,
                        getString(R.string.process_failed), true));
            }
        });
    }

    private void archiveHistory(String operationId) {
        io.execute(() -> {
            try {
                session.api().archiveOperation(operationId);
                runOnUiThread(() -> {
                    // The undo action calls restoreHistory for the same id.
                    AppNotice.action(this, getString(R.string.attention_moved_out),
                            getString(R.string.undo),
                            () -> restoreHistory(operationId));
                    reload();
                });
            } catch (Exception exception) {
                runOnUiThread(() -> AppNotice.show(this,
                        getString(R.string.attention_archive_failed), true));
            }
        });
    }


    /**
     * Used by the row menu and by archive's undo; it reloads after a successful restore.
     */
    private void restoreHistory(String operationId) {
        io.execute(() -> {
            try {
                session.api().restoreOperation(operationId);
                runOnUiThread(() -> {
                    AppNotice.show(this, getString(R.string.attention_restored), false);
                    reload();
                });
            } catch (Exception exception) {
                runOnUiThread(() -> AppNotice.show(this, getString(R.string.restore_failed), true));
            }
        });
    }

    /**
     * On success the row is removed locally and the list is then refetched, as in the bulk delete.
     */
    private void deleteHistory(String operationId) {
        io.execute(() -> {
            try {
                session.api().deleteOperation(operationId);
                runOnUiThread(() -> {
                    AppNotice.show(this, getString(R.string.operation_deleted), false);
                    removeDeletedRows(Set.of(operationId));
                    reload();
                });
            } catch (Exception exception) {
                runOnUiThread(() -> AppNotice.show(this,
                        getString(R.string.operation_delete_failed), true));
            }
        });
    }

    private void removeDeletedRows(Set<String> ids) {
        // The summary count is not redrawn here; it changes when the reload that follows finishes.
        matchingIds.removeAll(ids);
        selectedOperationIds.removeAll(ids);
        if (cachedJobs == null) return;
        // toList() yields an unmodifiable list, the same as List.copyOf in loadPage.
        cachedJobs = cachedJobs.stream().filter(job -> !ids.contains(job.operationId())).toList();
        bind(cachedJobs);
    }

    /**
     * Formats with a pattern from the app's copy strings in the account's time zone; a null
     * instant gives an empty label.
     */
    private String createdAtLabel(java.time.Instant instant) {
        if (instant == null) return "";
        return java.time.format.DateTimeFormatter
                .ofPattern(com.cyrotor.secretary.SecretaryApp.copy("ui_lifehub_copy_010"))
                .withZone(AccountZones.of(session)).format(instant);
    }

    private void openRoutedTarget(OperationDto job) {
        String route = job.resultRoute();
        // Splits at the first colon: a route such as "task:7" gives type "task" and id "7", text
        // after a second colon stays in the id, and a route with no colon gives empty type and id,
        // which ends in the notice below.
        String type = route.contains(":") ? route.substring(0, route.indexOf(':')) : "";
        String id = route.contains(":")
                ? route.substring(route.indexOf(':') + 1)
                : "";
        if (id.isBlank()) {
            AppNotice.show(this, getString(R.string.history_domain_only), false);
            return;
        }
        // A false result from DetailRoutes.open shows the same notice as a route without an id.
        if (!DetailRoutes.open(this, type, id, job.displayTitle())) {
            AppNotice.show(this, getString(R.string.history_domain_only), false);
        }
    }

    private void empty(String text) {
        TextView empty = findViewById(R.id.emptyText);
        LinearLayout list = findViewById(R.id.pageList);
        // Every call drops the retry listener; showLoadFailure sets it again after calling this.
        empty.setOnClickListener(null);
        // Null or blank text only hides the message; non-blank text also clears the list rows
        // before showing it.
        if (text == null || text.isBlank()) empty.setVisibility(View.GONE);
        else {
            list.removeAllViews();
            empty.setText(text);
            empty.setVisibility(View.VISIBLE);
        }
    }

    private int dp(float value) {
        // Converts dp to pixels with rounding; for example 48dp at density 2.75 gives 132 px.
        return Math.round(getResources().getDisplayMetrics().density * value);
    }

    /**
     * Shutdown refuses new tasks, but tasks already submitted still run and may post results back
     * to the UI thread.
     */
    @Override protected void onDestroy(){io.shutdown();super.onDestroy();}
}
