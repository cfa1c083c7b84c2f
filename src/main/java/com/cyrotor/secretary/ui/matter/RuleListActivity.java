/*
 * Shows a searchable list of rules loaded from the session's API, drawing a cached page snapshot
 * first so rows appear before the network answers. reload resolves an optional focused rule id,
 * fetches that rule separately when the search results lack it, and caches the rows. It binds them
 * on the UI thread only if no newer load or delete has bumped loadGeneration. Row taps offer
 * editing through the home assistant, an assistant-prepared enable or disable, and a delete that
 * runs on its own executor and invalidates cached snapshots under the same lock as snapshot
 * writes. onCreate must run first, since it creates the session and the search field that later
 * steps read.
 */
package com.cyrotor.secretary.ui.matter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.assistant.AssistantTurnDto;
import com.cyrotor.secretary.assistant.OperationUi;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.dto.RuleDto;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.speech.RealtimeVoiceController;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.ConfirmAction;
import com.cyrotor.secretary.ui.home.HomeActivity;
import com.cyrotor.secretary.ui.home.PageRefreshGate;
import com.cyrotor.secretary.ui.home.PageSnapshotKeys;
import com.cyrotor.secretary.ui.input.InputHistoryController;
import com.cyrotor.secretary.ui.today.DetailFocusHeader;
import com.cyrotor.secretary.ui.today.DetailResumeGate;
import com.cyrotor.secretary.ui.today.DetailRoutes;
import com.cyrotor.secretary.ui.today.PendingOperationCoordinator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RuleListActivity extends LockedActivity {
    /**
     * Intent extra holding the rule id to focus; open only sets it when the normalized id is not
     * blank.
     */
    public static final String EXTRA_ID = "id";

    /**
     * Loads and enable/disable requests run one at a time on this thread, in submission order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Deletes queue separately, so a delete is not held behind a pending list load.
     */
    private final ExecutorService removals = Executors.newSingleThreadExecutor();
    /**
     * Ids whose delete is still in flight. It is only touched on the UI thread, and it drops
     * repeated delete taps for a rule until the result arrives.
     */
    private final Set<String> removing = new HashSet<>();
    /**
     * Rows last passed to bind, used after a delete to redraw without the removed row while the
     * reload runs.
     */
    private List<RuleDto> displayedRules = Collections.emptyList();
    /**
     * Set once per activity, so an unfinished assistant turn on the focused rule is resumed at
     * most one time, however many reloads find it.
     */
    private final AtomicBoolean resumedOpenTurn = new AtomicBoolean();
    private final DetailResumeGate resumeGate = new DetailResumeGate();
    private final PageRefreshGate refreshGate = new PageRefreshGate();
    /**
     * Bumped by each reload and by each successful delete; a background result whose captured
     * value no longer matches is discarded. It is also the lock that guards snapshot writes and
     * invalidation.
     */
    private final AtomicInteger loadGeneration = new AtomicInteger();
    private SessionStore session;
    private RealtimeVoiceController searchVoice;
    private InputHistoryController inputHistory;
    /**
     * Together with renderedRuleKey, tells reload whether the visible rows already belong to the
     * key being loaded, and so whether to keep them up instead of showing a loading message.
     */
    private boolean hasRenderedContent;
    private String renderedRuleKey = "";
    /**
     * Rule id the page is focused on; blank means a plain search list. It is cleared when the rule
     * is not found or is deleted.
     */
    private String pendingFocusId = "";

    public static void open(Context context) {
        open(context, (String) null);
    }

    public static void open(Context context, String id) {
        Intent intent = new Intent(context, RuleListActivity.class);
        String target = DetailRoutes.extraId(id);
        if (!target.isBlank()) intent.putExtra(EXTRA_ID, target);
        context.startActivity(intent);
    }

    /**
     * With no id, for example null or "  ", the target is {"RULE","COLLECTION"}, the whole
     * collection; " r1 " gives {"RULE","r1"}.
     */
    public static String[] conversationTarget(String id) {
        String targetId = id == null ? "" : id.trim();
        return targetId.isBlank()
            ? new String[]{"RULE", "COLLECTION"}
            : new String[]{"RULE", targetId};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionStore(this);
        // Read before restoreSnapshot and reload, which both derive their snapshot key from it.
        pendingFocusId = DetailRoutes.extraId(getIntent().getStringExtra(EXTRA_ID));
        // Without a login there is no API to load from, so the page closes before any view is
        // built.
        if (!session.isLoggedIn()) {
            finish();
            return;
        }
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_life_page);
        // A business write elsewhere triggers a reload, deferred by the refresh gate until any
        // refresh in progress ends.
        session.observeBusinessWrites(this, () -> refreshGate.afterCurrentRefresh(this::reload));
        inputHistory = InputHistoryController.attach(this);
        // Pads the root by the system bars, and at the bottom by the keyboard height when that is
        // larger, so the list stays above the keyboard. Consuming the insets stops children from
        // applying them again.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.pageRoot), (view, insets) -> {
            Insets bars = ActionUi.safeInsets(insets);
            Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right,
                Math.max(keyboard.bottom, bars.bottom));
            return WindowInsetsCompat.CONSUMED;
        });
        findViewById(R.id.backButton).setOnClickListener(view -> finish());
        ((TextView) findViewById(R.id.pageTitle)).setText(R.string.rules_title);
        TextView add = findViewById(R.id.actionButton);
        ActionUi.headerIcon(add, R.drawable.ic_add, R.string.add);
        add.setVisibility(View.VISIBLE);
        // A null id opens the assistant draft for the whole rule collection.
        add.setOnClickListener(view -> edit(null, "", ""));
        EditText search = findViewById(R.id.searchInput);
        inputHistory.bind(search);
        search.setVisibility(View.VISIBLE);
        search.setHint(R.string.search);
        ImageButton voice = findViewById(R.id.searchVoice);
        voice.setVisibility(View.VISIBLE);
        // Only the keyboard's search action reloads; other editor actions fall through to default
        // handling.
        search.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
            reload();
            return true;
        });
        bindSearchVoice(search, voice);
        // The snapshot is drawn before reload, so reload sees matching content already rendered
        // and keeps it up instead of showing a loading message.
        restoreSnapshot();
        reload();
        // A "draft" extra opens the assistant editor with that text. Posting runs it after
        // onCreate's setup has finished.
        String opening = getIntent().getStringExtra("draft");
        if (opening != null && !opening.isBlank()) {
            findViewById(R.id.pageRoot).post(() ->
                edit(null, "", opening));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the resume gate says to skip, the page keeps its current rows.
        if (resumeGate.shouldSkip()) return;
        if (session != null && session.isLoggedIn()) reload();
    }

    @Override
    protected void onPause() {
        resumeGate.onPause();
        super.onPause();
    }

    /**
     * The key is the focus id when set, otherwise the search text, so focused pages and search
     * pages are cached separately. If that key is already rendered, the old rows stay visible
     * during the load.
     */
    private void reload() {
        String search = ((EditText) findViewById(R.id.searchInput))
            .getText().toString().trim();
        String pageKey = PageSnapshotKeys.forQuery(
            pendingFocusId.isBlank() ? search : pendingFocusId);
        boolean cached = refreshGate.hasSnapshot() && hasRenderedContent
            && pageKey.equals(renderedRuleKey);
        // The refresh gate may refuse to start a load; nothing changes on screen then.
        if (!refreshGate.begin(SystemClock.elapsedRealtime(), true)) return;
        if (!cached) runOnUiThread(() ->
            empty(getString(R.string.loading)));
        // Captured so the background result can tell whether a newer load or a delete has happened
        // since.
        int generation = loadGeneration.incrementAndGet();
        io.execute(() -> {
            try {
                List<RuleDto> loadedItems = new ArrayList<>(session.api()
                    .rules(search));
                String itemId = pendingFocusId;
                // The focused rule may not match the search, so it is fetched by id and put first.
                // A 404 means it no longer exists and focus falls back to a plain search list; any
                // other error fails the whole load.
                if (!itemId.isBlank() && indexOfRule(loadedItems, itemId) < 0) {
                    try {
                        loadedItems.add(0, session.api().rule(itemId));
                    } catch (ApiClient.ApiErrorException error) {
                        if (error.httpStatus() != 404) throw error;
                        itemId = "";
                    }
                }
                String resolvedId = itemId;
                // Recomputed from the resolved id, so when the focused rule has vanished the
                // result is cached under the search key instead.
                String loadedKey = PageSnapshotKeys.forQuery(
                    itemId.isBlank() ? search : itemId);
                List<RuleDto> pageItems = DetailRoutes.focusedFirst(
                    loadedItems, itemId, RuleDto::id);
                // Only a focused rule has an assistant turn to look up.
                AssistantTurnDto focusedOpen = itemId == null || itemId.isBlank()
                    ? null
                    : session.api().openAssistantForDto("RULE", itemId);
                // compareAndSet lets only the first load that finds a pending turn resume it.
                boolean restoreOperation = DetailFocusHeader.hasPendingTurn(focusedOpen)
                    && resumedOpenTurn.compareAndSet(false, true);
                JSONArray encoded = RuleDto.encodeList(pageItems);
                // Checking the generation and writing under the lock keeps a stale load from
                // caching rows after a newer load or a delete has bumped the counter, since remove
                // invalidates under the same lock.
                synchronized (loadGeneration) {
                    if (generation != loadGeneration.get()) return;
                    try {
                        session.pageSnapshots().writeObject(
                            "matter.rules",
                            loadedKey,
                            new JSONObject().put("rules", encoded));
                    } catch (RuntimeException ignored) {
                        android.util.Log.w("RuleListActivity",
                            "Could not cache rule snapshot", ignored);
                    }
                }
                runOnUiThread(() -> {
                    // The page may have closed, or a newer load may have started, while this one
                    // ran; either way this result is dropped.
                    if (isFinishing() || isDestroyed()
                        || generation != loadGeneration.get()) return;
                    refreshGate.succeeded(SystemClock.elapsedRealtime());
                    renderedRuleKey = loadedKey;
                    hasRenderedContent = true;
                    // Once the focused rule is gone, removing the extra stops a recreated activity
                    // from trying to focus it again.
                    if (resolvedId.isBlank()) getIntent().removeExtra(EXTRA_ID);
                    pendingFocusId = resolvedId;
                    bind(pageItems, focusedOpen);
                    if (restoreOperation) {
                        PendingOperationCoordinator.resumeTurn(this, focusedOpen);
                    }
                });
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()
                        || generation != loadGeneration.get()) return;
                    refreshGate.failed();
                    if (!cached) empty(getString(R.string.load_failed));
                    else AppNotice.show(this,
                        getString(R.string.load_failed), true);
                });
            }
        });
    }

    /**
     * Uses the same key reload computes. A missing snapshot leaves the page as it is; a snapshot
     * with no rules array or with entries that fail to decode is logged and ignored.
     */
    private void restoreSnapshot() {
        String search = ((EditText) findViewById(R.id.searchInput))
            .getText().toString().trim();
        String pageKey = PageSnapshotKeys.forQuery(
            pendingFocusId.isBlank() ? search : pendingFocusId);
        try {
            JSONObject snapshot = session.pageSnapshots().readObject(
                "matter.rules", pageKey);
            if (snapshot == null) return;
            JSONArray array = snapshot.optJSONArray("rules");
            if (array == null) {
                throw new IllegalStateException("cached rule snapshot is invalid");
            }
            List<RuleDto> items = RuleDto.decodeList(array);
            renderedRuleKey = pageKey;
            hasRenderedContent = true;
            refreshGate.restored(SystemClock.elapsedRealtime());
            bind(items, null);
        } catch (Exception error) {
            android.util.Log.w("RuleListActivity",
                "Ignoring invalid cached rule snapshot", error);
        }
    }

    /**
     * Replaces every row, and an empty list shows the no-rules message instead. Each row tap opens
     * a chooser to adjust the plan, to enable or disable depending on the rule's current state, or
     * to delete.
     */
    private void bind(List<RuleDto> rows, AssistantTurnDto activeOperation) {
        displayedRules = rows;
        LinearLayout list = findViewById(R.id.pageList);
        list.removeAllViews();
        if (rows.isEmpty()) {
            empty(getString(R.string.no_rules));
            return;
        }
        empty(null);
        for (RuleDto rule : rows) {
            // These values are captured per row, so each listener acts on the state the rule had
            // at bind time.
            String id = rule.id();
            String title = rule.title();
            boolean enabled = rule.enabled();
            String meta = ruleMeta(rule);
            View row = cell(title, meta, true, view ->
                ConfirmAction.choose(this, title,
                    ConfirmAction.Action.of(getString(R.string.adjust_plan),
                        ConfirmAction.Role.PRIMARY, () -> edit(id, title, "")),
                    ConfirmAction.Action.of(getString(enabled ? R.string.disable
                            : R.string.enable), ConfirmAction.Role.SECONDARY,
                        () -> {
                            if (enabled) disable(id);
                            else enable(id);
                        }),
                    ConfirmAction.Action.of(getString(R.string.delete),
                        ConfirmAction.Role.DESTRUCTIVE, () -> remove(id))));
            list.addView(row);
        }
    }

    /**
     * Opens the home assistant targeted at the rule, or at the collection when id is null. A blank
     * name falls back to the rules title.
     */
    private void edit(String id, String name, String text) {
        String[] target = conversationTarget(id);
        HomeActivity.openSecretaryDraft(this, target[0], target[1],
            name.isBlank() ? getString(R.string.rules_title) : name, text);
    }

    /**
     * The voice transcript goes into the search field. A non-blank transcript triggers a reload
     * with it, and a blank one marks the field as not heard.
     */
    private void bindSearchVoice(EditText input, ImageButton button) {
        searchVoice = new RealtimeVoiceController(this, session);
        searchVoice.bind(button, input, inputHistory, "RULE_SEARCH", "COLLECTION", new RealtimeVoiceController.Callback() {
            @Override
            public void onState(String label) {
                button.setContentDescription(label);
            }

            @Override
            public void onComplete(String transcript) {
                // The result may arrive after the page closed or the button was detached; it is
                // ignored then.
                if (isFinishing() || isDestroyed() || button.getWindowToken() == null) return;
                button.setContentDescription(getString(R.string.voice_input));
                if (transcript == null || transcript.isBlank()) {
                    input.setError(getString(R.string.not_heard));
                    return;
                }
                reload();
            }

            @Override
            public void onError(String message) {
                button.setContentDescription(getString(R.string.voice_input));
                AppNotice.show(RuleListActivity.this, message, true);
            }
        });
    }

    /**
     * Asks the assistant to prepare an update setting enabled to true. The coordinator handles the
     * returned turn and reloads when done; a false result or any exception shows the enable-failed
     * notice.
     */
    private void enable(String id) {
        io.execute(() -> {
            try {
                JSONObject values = new JSONObject().put("enabled", true);
                AssistantTurnDto turn = session.api().prepareAssistantActDto(
                    "RULE", id, "UPDATE", values);
                runOnUiThread(() -> { if (!PendingOperationCoordinator.handleResult(this,
                    turn, this::reload)) AppNotice.show(this, getString(R.string.enable_failed), true); });
            } catch (Exception ignored) {
                runOnUiThread(() -> AppNotice.show(this, getString(R.string.enable_failed), true));
            }
        });
    }

    /**
     * Same flow as enable, with enabled set to false and the disable-failed notice.
     */
    private void disable(String id) {
        io.execute(() -> {
            try {
                JSONObject values = new JSONObject().put("enabled", false);
                AssistantTurnDto turn = session.api().prepareAssistantActDto(
                    "RULE", id, "UPDATE", values);
                runOnUiThread(() -> {
                    if (!PendingOperationCoordinator.handleResult(
                        this, turn, this::reload)) AppNotice.show(this, getString(R.string.disable_failed), true);
                });
            } catch (Exception ignored) {
                runOnUiThread(() -> AppNotice.show(this, getString(R.string.disable_failed), true));
            }
        });
    }

    /**
     * Unlike enable and disable, the delete is committed directly. A second tap for an id already
     * being deleted is ignored.
     */
    private void remove(String id) {
        if (!removing.add(id)) return;
        removals.execute(() -> {
            try {
                AssistantTurnDto turn =
                    session.api().commitAssistantActDto("RULE", id, "DELETE", null);
                // On success, bumping the generation voids any load still in flight that would
                // re-cache the deleted rule, and snapshots referencing the id are dropped.
                if (OperationUi.writeSucceededTurn(turn)) {
                    synchronized (loadGeneration) {
                        loadGeneration.incrementAndGet();
                        try {
                            session.pageSnapshots().removeReferences(List.of(id));
                        } catch (RuntimeException ignored) {
                            android.util.Log.w("RuleListActivity",
                                "Could not invalidate deleted rule", ignored);
                        }
                    }
                }
                runOnUiThread(() -> {
                    // Cleared before the result is handled, so the same id can be deleted again if
                    // this attempt failed.
                    removing.remove(id);
                    if (!PendingOperationCoordinator.handleResult(this, turn, () -> {
                        // If the deleted rule was the focused one, the page falls back to the
                        // search list and its key, so reload will not look for the rule again.
                        if (DetailRoutes.sameObject(id, pendingFocusId)) {
                            pendingFocusId = "";
                            getIntent().removeExtra(EXTRA_ID);
                            String search = ((EditText) findViewById(R.id.searchInput))
                                .getText().toString().trim();
                            renderedRuleKey = PageSnapshotKeys.forQuery(search);
                        }
                        // Cancelling the gate and redrawing without the row gives immediate
                        // feedback; the reload then fetches fresh data.
                        refreshGate.cancel();
                        bind(displayedRules.stream()
                            .filter(row -> !id.equals(row.id()))
                            .toList(),
                            null);
                        reload();
                    })) AppNotice.show(this, getString(R.string.delete_failed), true);
                });
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    removing.remove(id);
                    AppNotice.show(this, getString(R.string.delete_failed), true);
                });
            }
        });
    }

    /**
     * Example: a disabled rule with title "Rent" and action "Notify" gives "Notify", two spaces,
     * then the disabled label. An enabled rule whose action equals its title gives "", which hides
     * the meta line.
     */
    private String ruleMeta(RuleDto rule) {
        String title = rule.title();
        String action = rule.actionText();
        String meta = rule.enabled() ? "" : getString(R.string.disabled);
        if (!action.isBlank() && !action.equals(title)) meta = meta.isBlank() ? action : action + "  " + meta;
        return meta;
    }

    /**
     * Linear scan using sameObject rather than equals; returns -1 when no row matches.
     */
    private static int indexOfRule(List<RuleDto> rows, String targetId) {
        for (int index = 0; index < rows.size(); index++) {
            if (DetailRoutes.sameObject(rows.get(index).id(), targetId)) return index;
        }
        return -1;
    }

    /**
     * A null or blank message hides the text. Any other message is shown and clears the rows, and
     * only the load-failed text, matched by string comparison, is tappable to retry.
     */
    private void empty(String message) {
        TextView empty = findViewById(R.id.emptyText);
        if (message == null || message.isBlank()) {
            empty.setVisibility(View.GONE);
            empty.setOnClickListener(null);
            return;
        }
        empty.setText(message);
        empty.setVisibility(View.VISIBLE);
        empty.setOnClickListener(getString(R.string.load_failed).equals(message)
            ? view -> reload() : null);
        ((LinearLayout) findViewById(R.id.pageList)).removeAllViews();
    }

    /**
     * Inflated against the list for layout parameters but not attached; the caller adds it. A
     * blank meta hides the meta line.
     */
    private View cell(String title, String meta, boolean chevron,
                      View.OnClickListener click) {
        LayoutInflater inflater = getLayoutInflater();
        ViewGroup parent = findViewById(R.id.pageList);
        View row = inflater.inflate(R.layout.item_cell, parent, false);
        ((TextView) row.findViewById(R.id.titleText)).setText(title);
        TextView metaView = row.findViewById(R.id.metaText);
        if (meta == null || meta.isBlank()) metaView.setVisibility(View.GONE);
        else { metaView.setText(meta); metaView.setVisibility(View.VISIBLE); }
        row.findViewById(R.id.rowChevron).setVisibility(chevron ? View.VISIBLE : View.GONE);
        if (click != null) row.setOnClickListener(click);
        return row;
    }

    @Override
    protected void onDestroy() {
        if (searchVoice != null) searchVoice.destroy();
        // shutdown still lets already-queued tasks run, but no new ones are accepted.
        io.shutdown();
        removals.shutdown();
        super.onDestroy();
    }
}
