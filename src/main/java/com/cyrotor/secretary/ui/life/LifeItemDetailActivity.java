/*
 * Shows one note, checklist or decision chosen by the kind and id extras, painting it into a
 * shared detail layout. A load runs on a background pool in stages. It first paints any local or
 * page-snapshot copy, then fetches the item from the API, then fetches any open assistant turn. A
 * generation counter lets superseded loads discard their results. List and note edits are queued
 * in the local tool store, pushed by the sync worker and offered for undo, while decision updates
 * and reminders go through the assistant API. Protected notes skip the network path and are read
 * from the protected access object, which closes the screen when access ends.
 */
package com.cyrotor.secretary.ui.life;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SecretaryApp;
import com.cyrotor.secretary.assistant.AssistantCoordinator;
import com.cyrotor.secretary.assistant.AssistantTurnDto;
import com.cyrotor.secretary.assistant.OperationUi;
import com.cyrotor.secretary.data.ToolSyncWorker;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.dto.ChecklistDto;
import com.cyrotor.secretary.network.dto.ChecklistItemDto;
import com.cyrotor.secretary.network.dto.DecisionDto;
import com.cyrotor.secretary.network.dto.StickyNoteDto;
import com.cyrotor.secretary.network.dto.StickyNoteStatusDto;
import com.cyrotor.secretary.session.AccountZones;
import com.cyrotor.secretary.session.AndroidTimePolicy;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.session.NoteDraftStore;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.session.ToolLocalStore;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.ConfirmAction;
import com.cyrotor.secretary.ui.DetailSecretaryActionBar;
import com.cyrotor.secretary.ui.DisplayText;
import com.cyrotor.secretary.ui.NoteEditorDialog;
import com.cyrotor.secretary.ui.WheelDateTimePicker;
import com.cyrotor.secretary.ui.notes.NoteEditorActivity;
import com.cyrotor.secretary.ui.notes.NoteReadHandoff;
import com.cyrotor.secretary.ui.notes.ProtectedNoteAccess;
import com.cyrotor.secretary.ui.today.DetailHierarchy;
import com.cyrotor.secretary.ui.today.DetailResumeGate;
import com.cyrotor.secretary.ui.today.DetailSecretaryEntry;
import com.cyrotor.secretary.ui.today.PendingOperationCoordinator;
import com.cyrotor.secretary.ui.today.PendingOperationUiModel;
import com.cyrotor.secretary.ui.today.PendingOperationView;
import com.cyrotor.secretary.ui.today.TodayCardActions;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Detail screen for notes, checklists and decisions. */
public class LifeItemDetailActivity extends LockedActivity {
    /**
     * The kind extra must be NOTE, LIST or DECISION; onCreate finishes the screen for any other
     * value, or for a missing or blank id.
     */
    public static final String EXTRA_KIND = "kind";
    public static final String EXTRA_ID = "id";
    /**
     * Set in the result intent when a list delete, note archive or note purge closes the screen,
     * carrying the id that was targeted.
     */
    public static final String EXTRA_REMOVED_ID = "removedLifeItemId";

    /**
     * Runs every load, write and undo off the UI thread; it is shut down in onDestroy.
     */
    private final ExecutorService io = Executors.newCachedThreadPool();
    private SessionStore session;
    private AssistantCoordinator coordinator;
    /**
     * Serializes checklist checkbox taps. Its sink writes them to the local store, and its
     * listener drives the row spinners and reloads.
     */
    private ChecklistToggleQueue checklistToggles;
    private DetailSecretaryEntry secretaryEntry;
    private String kind;
    /**
     * Starts as the extra's id and is replaced by the resolved or server id once a load returns,
     * so later writes target that id.
     */
    private String itemId;
    /**
     * Null until something has been shown; paint throws without it, and load uses null to choose
     * the loading or error state.
     */
    private LifeDetail item;
    /**
     * Rows of a checklist, replaced together with item; empty for the other kinds.
     */
    private List<ChecklistItemDto> listItems = List.of();
    /**
     * Latest open assistant turn for this item, or null; paint turns it into a pending-operation
     * view.
     */
    private AssistantTurnDto openTurn;
    /**
     * Set while a local save or protected delete is running, so a second save or a delete
     * confirmation is ignored until the first finishes.
     */
    private boolean localSaving;
    /**
     * Incremented on the UI thread at each network load and when protected access ends. Background
     * and UI callbacks compare it with the value they captured and drop their result if it has
     * moved on.
     */
    private volatile long loadGeneration;
    private final DetailResumeGate resumeGate = new DetailResumeGate();
    private boolean protectedNote;
    private ProtectedNoteAccess protectedAccess;
    /**
     * The note editor returns here. Without RESULT_OK and data nothing happens; otherwise the
     * returned note is shown at once, a reload follows, and an undo notice is offered for the
     * returned saved request. Protected notes skip both the handoff and the notice.
     */
    private final ActivityResultLauncher<Intent> noteEditor = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() != RESULT_OK || result.getData() == null) return;
                if (!protectedNote) displayNoteHandoff(result.getData());
                load();
                if (!protectedNote) showLocalSave(new ToolLocalStore(session),
                        result.getData().getStringExtra("savedRequest"));
            });

    public static void open(Context context, String kind, String id) {
        context.startActivity(intent(context, kind, id));
    }

    /**
     * Both extras are required; a null or blank id makes the opened screen finish immediately.
     */
    public static Intent intent(Context context, String kind, String id) {
        return new Intent(context, LifeItemDetailActivity.class)
                .putExtra(EXTRA_KIND, kind).putExtra(EXTRA_ID, id);
    }

    /** Opens a note detail, handing the note over so it can be shown before loading. */
    public static void openNote(Context context, StickyNoteDto note) {
        context.startActivity(noteIntent(context, note));
    }

    /** Builds a note detail intent that carries the note for immediate display. */
    public static Intent noteIntent(Context context, StickyNoteDto note) {
        // A note handed over this way is shown by displayNoteHandoff before the network load
        // finishes.
        Intent intent = intent(context, "NOTE", note.id());
        return NoteReadHandoff.attach(intent, new SessionStore(context), note);
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        session = new SessionStore(this);
        coordinator = new AssistantCoordinator(this);
        // The toggle queue is built before the extras are checked, so onDestroy can close it even
        // when the screen finishes early.
        checklistToggles = new ChecklistToggleQueue(io, (clientRowId, done, clientOpId, version) -> {
            ToolLocalStore local = new ToolLocalStore(session);
            // Queues a COMPLETE operation on the list tool with the new done flag, the expected
            // row version, the list id and the client op id, then asks the sync worker to run.
            local.enqueue("LIST", clientRowId, "COMPLETE",
                    new JSONObject().put("done", done)
                            .put("expectedVersion", version)
                            .put("listId", itemId)
                            .put("clientOpId", clientOpId));
            ToolSyncWorker.request(this, false);
            session.notifyBusinessChange();
            // Returns the row re-read from local storage under its resolved id; orElseThrow throws
            // when that row is no longer in the list.
            return session.api().localReadsOnly().listItems(itemId).stream()
                    .filter(row -> row.id().equals(local.resolve(clientRowId)))
                    .findFirst().orElseThrow();
        }, new ChecklistToggleQueue.Listener() {
            @Override public void onPendingChanged(String clientRowId, boolean pending) {
                // Listener callbacks may arrive off the UI thread, so view changes are posted with
                // runOnUiThread.
                runOnUiThread(() -> setChecklistBusy(clientRowId, pending));
            }
            @Override public void onSuccess(String clientRowId, boolean done, boolean pending) {
                // Reload once no other state for this row is still pending.
                if (!pending) runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed()) load();
                });
            }
            // A failed toggle shows an update notice and reloads, so the checkbox returns to the
            // stored state.
            @Override public void onFailure(String clientRowId, boolean attempted, Exception ignored) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    AppNotice.show(LifeItemDetailActivity.this,
                            getString(R.string.update_failed), true);
                    load();
                });
            }
        });
        kind = getIntent().getStringExtra(EXTRA_KIND);
        itemId = getIntent().getStringExtra(EXTRA_ID);
        // Leaves before any layout is set when the user is signed out or the extras are unusable.
        if (!session.isLoggedIn() || !supportedKind(kind) || itemId == null || itemId.isBlank()) {
            finish();
            return;
        }
        protectedNote = ProtectedNoteAccess.requested(getIntent());
        if (protectedNote) {
            // When access ends, bumping the generation makes any in-flight load callbacks discard
            // their results before the views are cleared and the screen closes.
            protectedAccess = ProtectedNoteAccess.attach(this, () -> {
                // Protected access ended: drop the shown note and close.
                loadGeneration++;
                item = null;
                LinearLayout root = findViewById(R.id.detailRoot);
                if (root != null) root.removeAllViews();
                finish();
            });
            // Protected mode is only valid for notes and needs a successful attach; otherwise the
            // screen closes.
            if (!"NOTE".equals(kind) || protectedAccess == null) {
                finish();
                return;
            }
        }
        // Draws edge to edge; the insets listener below pads the root instead.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_expiry_detail);
        LinearLayout detailRoot = findViewById(R.id.detailRoot);
        // For protected notes the detail views are left out of saved instance state, so note text
        // is not kept across recreation.
        if (protectedNote) detailRoot.setSaveFromParentEnabled(false);
        // The shared action row of this layout is not used here.
        detailRoot.removeView(detailRoot.findViewById(R.id.actionRow));
        secretaryEntry = new DetailSecretaryEntry(this, session, detailRoot);
        // Protected notes do not reload on business writes.
        if (!protectedNote) session.observeBusinessWrites(this, this::load);
        findViewById(R.id.detailRetry).setOnClickListener(v -> load());
        setDetailState(DetailState.LOADING);
        // Bottom padding is the larger of the keyboard and system insets, for example a keyboard
        // inset of 800 px against a 48 px navigation bar gives 800. Consuming the insets stops
        // child views from applying them again.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.detailRoot), (view, insets) -> {
            Insets safe = ActionUi.safeInsets(insets);
            Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
            view.setPadding(safe.left, safe.top, safe.right, Math.max(keyboard.bottom, safe.bottom));
            return WindowInsetsCompat.CONSUMED;
        });
        ((TextView) findViewById(R.id.headerTitle)).setText(header());
        findViewById(R.id.backButton).setOnClickListener(v -> finish());
        ActionUi.icon(findViewById(R.id.backButton));
        ActionUi.icon(findViewById(R.id.headerEdit));
        ActionUi.icon(findViewById(R.id.moreButton));
        // The header edit icon and the primary action cell both go through extra(), which chooses
        // the action by kind and state.
        findViewById(R.id.headerEdit).setOnClickListener(v -> extra());
        findViewById(R.id.moreButton).setOnClickListener(v -> showMoreMenu());
        ActionUi.primary(findViewById(R.id.extraCell));
        ActionUi.primary(findViewById(R.id.draftCell));
        ActionUi.danger(findViewById(R.id.cancelCell));
        findViewById(R.id.extraCell).setOnClickListener(v -> extra());
        findViewById(R.id.draftCell).setOnClickListener(v -> remindNote());
        // Show a handed-over note right away, before the load completes.
        if ("NOTE".equals(kind) && !protectedNote) displayNoteHandoff(getIntent());
        load();
    }

    /**
     * Takes the note carried in the intent, if any, and paints it when it belongs to this item. A
     * handoff for another id is ignored.
     */
    private void displayNoteHandoff(Intent data) {
        StickyNoteDto saved = NoteReadHandoff.take(data, session);
        if (saved == null || !saved.id().equals(itemId)) return;
        item = LifeDetail.from(saved);
        setDetailState(DetailState.READY);
        paint();
    }

    @Override protected void onResume() {
        super.onResume();
        // The resume gate can skip a reload on resume; otherwise every resume refreshes the
        // detail.
        if (resumeGate.shouldSkip()) return;
        if (itemId != null && !itemId.isBlank()) load();
    }

    @Override protected void onPause() {
        resumeGate.onPause();
        super.onPause();
    }

    /**
     * onCreate has already rejected other kinds, so the default branch only guards against an
     * unexpected value.
     */
    private int header() {
        return switch (kind) {
            case "NOTE" -> R.string.notes;
            case "LIST" -> R.string.list_title;
            case "DECISION" -> R.string.decision_log;
            default -> throw new IllegalStateException("unsupported life detail kind");
        };
    }

    private void load() {
        // Protected notes load synchronously from the access object without using the generation
        // counter; a missing note or lapsed access closes the screen.
        if (protectedNote) {
            if (protectedAccess == null || !protectedAccess.valid()) {
                finish();
                return;
            }
            try {
                item = LifeDetail.from(protectedAccess.note(itemId));
                setDetailState(DetailState.READY);
                paint();
            } catch (NoSuchElementException missing) {
                finish();
            }
            return;
        }
        // The generation and id are captured so each callback can tell whether a newer load has
        // started.
        long myGeneration = ++loadGeneration;
        String myId = itemId;
        // Keep visible data while refreshing; the loading state only appears when this detail
        // has nothing to show yet.
        setDetailState(item == null ? DetailState.LOADING : DetailState.READY);
        io.execute(() -> {
            // A load that is already superseded before it starts does no I/O at all.
            if (myGeneration != loadGeneration || isFinishing() || isDestroyed()) return;
            // Starts as the original id and becomes the resolved id once resolution succeeds, so
            // an access error removes snapshot references for the id actually requested.
            String removedId = myId;
            try {
                ToolLocalStore queue = new ToolLocalStore(session);
                String requestedId = queue.resolve(myId);
                removedId = requestedId;
                // The cached copy is read in the background and posted first, so the screen can
                // show data before the network answers.
                CachedDetail cached = cachedSnapshot(requestedId);
                runOnUiThread(() -> {
                    if (myGeneration != loadGeneration || isFinishing() || isDestroyed()) return;
                    // A cached copy replaces the shown item only when its updatedAt is not
                    // earlier. An item already shown at time t2 is kept when the cache holds t1
                    // before t2, and replaced when the cache holds t2 or later.
                    itemId = cached == null ? requestedId : cached.item().id();
                    if (cached != null && (item == null || !cached.item().updatedAt()
                            .isBefore(item.updatedAt()))) {
                        // The item and its rows are replaced together.
                        item = cached.item();
                        listItems = cached.items();
                        setDetailState(DetailState.READY);
                        paint();
                    }
                });
                // The full API fetch runs even when a cached copy was painted; its result replaces
                // the cached one below.
                JSONObject raw = switch (kind) {
                    case "NOTE" -> session.api().note(requestedId).encode();
                    case "LIST" -> session.api().list(requestedId).encode();
                    case "DECISION" -> session.api().decision(requestedId).encode();
                    default -> throw new IllegalStateException("unsupported life detail kind");
                };
                LifeDetail fresh = decodeDetail(raw);
                // Checklist rows are fetched under the id the server returned, not the requested
                // one.
                List<ChecklistItemDto> freshItems = "LIST".equals(kind)
                        ? session.api().listItems(fresh.id()) : List.of();
                // The response must match either the requested id or its resolved alias.
                if (!requestedId.equals(fresh.id()) && !queue.resolve(requestedId).equals(fresh.id())) {
                    throw new IllegalStateException("detail response id does not match request");
                }
                // Notes and lists are read from the local store; only other kinds keep a page snapshot.
                if (!Set.of("NOTE", "LIST").contains(kind)) {
                    try {
                        JSONArray children = new JSONArray();
                        for (ChecklistItemDto child : freshItems) children.put(child.encode());
                        // The snapshot key is the kind and requested id joined by a colon; the
                        // stored object holds the raw item and its child rows, which are empty for
                        // decisions.
                        session.pageSnapshots().writeObject("life.detail", kind + ":" + requestedId,
                                new JSONObject().put("item", raw).put("items", children));
                    } catch (RuntimeException cacheFailure) {
                        // A cache failure must not hide the freshly loaded detail.
                        Log.w("LifeDetail", "Could not cache detail", cacheFailure);
                    }
                }
                // The fresh result is applied without the updatedAt check used for cached copies.
                runOnUiThread(() -> {
                    if (myGeneration != loadGeneration || isFinishing() || isDestroyed()) return;
                    itemId = fresh.id();
                    item = fresh;
                    listItems = freshItems;
                    setDetailState(DetailState.READY);
                    paint();
                });
                try {
                    // The assistant turn is fetched only after the detail is shown. If
                    // requireOperationId or the call fails, the failure is logged and the painted
                    // detail is kept.
                    AssistantTurnDto fetched = session.api().openAssistantForDto(kind, fresh.id());
                    if (fetched != null) fetched.requireOperationId();
                    runOnUiThread(() -> {
                        if (myGeneration != loadGeneration || isFinishing() || isDestroyed()) return;
                        openTurn = fetched;
                        paint();
                    });
                } catch (Exception secondary) {
                    Log.w("LifeDetail", "Conversation state unavailable; detail retained", secondary);
                }
            } catch (Exception error) {
                // Forbidden, missing or gone items are dropped from the snapshot cache.
                boolean cacheInvalid = error instanceof ApiClient.ApiErrorException deny
                        && Set.of(403, 404, 410).contains(deny.httpStatus());
                // Removes the snapshot references for the id this load resolved and requested.
                if (cacheInvalid) session.pageSnapshots().removeReferences(Set.of(removedId));
                runOnUiThread(() -> {
                    if (myGeneration != loadGeneration || isFinishing() || isDestroyed()) return;
                    // For forbidden or missing items everything shown is cleared, so the error
                    // state appears instead of stale data.
                    if (cacheInvalid) {
                        item = null;
                        listItems = List.of();
                        openTurn = null;
                    }
                    // Show the error state only when nothing is displayed.
                    setDetailState(item == null ? DetailState.ERROR : DetailState.READY);
                    // A load-failed notice is shown on every failure, including when cached data
                    // stays visible.
                    AppNotice.show(this, getString(R.string.load_failed), true);
                });
            }
        });
    }

    /**
     * Chooses the DTO decoder by kind and maps the result into the common LifeDetail shape.
     * Malformed JSON surfaces as an exception to the caller.
     */
    private LifeDetail decodeDetail(JSONObject raw) {
        return switch (kind) {
            case "NOTE" -> LifeDetail.from(StickyNoteDto.decode(raw));
            case "LIST" -> LifeDetail.from(ChecklistDto.decode(raw));
            case "DECISION" -> LifeDetail.from(DecisionDto.decode(raw));
            default -> throw new IllegalStateException("unsupported detail kind");
        };
    }

    /**
     * Returns null when no usable copy exists. Notes and lists come from the local-reads-only API,
     * and any failure there also gives null. Decisions come from the page snapshot, where a
     * malformed entry is logged and gives null.
     */
    private CachedDetail cachedSnapshot(String requestedId) {
        try {
            ApiClient localApi = session.api().localReadsOnly();
            if ("NOTE".equals(kind)) {
                return new CachedDetail(LifeDetail.from(localApi.note(requestedId)), List.of());
            }
            if ("LIST".equals(kind)) {
                return new CachedDetail(LifeDetail.from(localApi.list(requestedId)),
                        localApi.listItems(requestedId));
            }
        } catch (Exception ignored) {
            // Not available locally; fall through.
        }
        // Notes and lists have no page snapshot.
        if (Set.of("NOTE", "LIST").contains(kind)) return null;
        try {
            JSONObject cachedRows = session.pageSnapshots().readObject("life.detail",
                    kind + ":" + requestedId);
            if (cachedRows != null) {
                LifeDetail cached = decodeDetail(cachedRows.getJSONObject("item"));
                // Ignore a snapshot stored for another id.
                if (!requestedId.equals(cached.id())) return null;
                JSONArray itemRows = cachedRows.getJSONArray("items");
                ArrayList<ChecklistItemDto> children = new ArrayList<>();
                for (int index = 0; index < itemRows.length(); index++) {
                    children.add(ChecklistItemDto.decode(itemRows.getJSONObject(index)));
                }
                // The rows are wrapped in an unmodifiable copy before being stored as listItems.
                return new CachedDetail(cached, List.copyOf(children));
            }
        } catch (Exception malformed) {
            Log.w("LifeDetail", "Invalid cached detail", malformed);
        }
        return null;
    }

    /**
     * Calling equals on the literals makes a null kind return false instead of throwing.
     */
    private boolean supportedKind(String value) {
        return "NOTE".equals(value) || "LIST".equals(value)
                || "DECISION".equals(value);
    }

    /** Shows exactly one of the loading, content and error views. */
    private void setDetailState(DetailState state) {
        // Whenever the screen is not READY the secretary entry is hidden, so its actions cannot
        // act on an item that is not shown.
        if (state != DetailState.READY && secretaryEntry != null) secretaryEntry.hide();
        View loading = findViewById(R.id.detailLoading);
        View content = findViewById(R.id.detailScroll);
        View error = findViewById(R.id.detailError);
        // Returns quietly if any of the three views is missing from the layout.
        if (loading == null || content == null || error == null) return;
        loading.setVisibility(state == DetailState.LOADING ? View.VISIBLE : View.GONE);
        content.setVisibility(state == DetailState.READY ? View.VISIBLE : View.GONE);
        error.setVisibility(state == DetailState.ERROR ? View.VISIBLE : View.GONE);
    }

    private enum DetailState { LOADING, READY, ERROR }

    /** A locally cached item together with its checklist rows. */
    private record CachedDetail(LifeDetail item, List<ChecklistItemDto> items) { }

    /**
     * Rebuilds every dynamic part of the screen from item, listItems and openTurn: title,
     * description, the secretary bar actions, the hierarchy block, the pending operation, the
     * checklist rows and the action cells. It is called again after each data change.
     */
    private void paint() {
        if (item == null) throw new IllegalStateException("detail cannot render without object");
        String title = switch (kind) {
            case "NOTE" -> noteTitle();
            case "LIST", "DECISION" -> item.title();
            default -> throw new IllegalStateException("unsupported life detail kind");
        };
        // Note titles are shown as derived; other kinds are passed through cleanTechnical.
        String visibleTitle = "NOTE".equals(kind) ? title : DisplayText.cleanTechnical(title);
        String description = switch (kind) {
            case "NOTE" -> noteDetail();
            case "LIST" -> "";
            case "DECISION" -> decisionDetail();
            default -> throw new IllegalStateException("unsupported life detail kind");
        };
        if (!"NOTE".equals(kind)) {
            description = DisplayText.cleanTechnical(description);
            // Drops a description that only repeats the title, for example a decision whose
            // cleaned reason equals its cleaned title.
            if (description.equals(visibleTitle)) description = "";
        }
        secretaryEntry.bind(kind, itemId, visibleTitle, meta(), "LIST".equals(kind));
        // Lists get rename and a template toggle whose label follows the reusable flag; other
        // kinds get no leading actions.
        secretaryEntry.setLeadingActions("LIST".equals(kind) ? List.of(
                new DetailSecretaryActionBar.Action(R.string.rename_list, R.drawable.ic_edit,
                        v -> renameList()),
                new DetailSecretaryActionBar.Action(item.reusable() ? R.string.restore_active_list
                        : R.string.mark_as_template, R.drawable.ic_copy, v -> extra())) : List.of());
        // The delete action depends on kind and state. For lists it removes the list and closes
        // the screen, for protected notes it deletes permanently, and for archived notes it
        // purges. Active notes and decisions get a null action.
        secretaryEntry.setTrailingAction(R.string.delete, R.drawable.ic_trash, switch (kind) {
            case "LIST" -> v -> confirmDelete(R.string.remove_list_q,
                    R.string.remove_list, this::cancel);
            case "NOTE" -> protectedNote
                    ? v -> confirmDelete(R.string.permanently_delete_note_q,
                            R.string.permanently_delete_note, this::deleteProtectedNote)
                    : item.noteStatus() == StickyNoteStatusDto.ARCHIVED
                            ? v -> confirmDelete(R.string.permanently_delete_note_q,
                                    R.string.permanently_delete_note, this::purgeNote) : null;
            default -> null;
        });
        String secondary = next();
        DetailHierarchy.bind(this, new DetailHierarchy.Layer(visibleTitle, meta(), description, secondary));
        if ("NOTE".equals(kind)) {
            // Note bodies are selectable and spaced for reading.
            TextView body = findViewById(R.id.detailText);
            body.setTextIsSelectable(true);
            body.setTextSize(16);
            body.setLineSpacing(dp(7), 1.12f);
            body.setPadding(0, dp(12), 0, dp(12));
            body.setBreakStrategy(android.text.Layout.BREAK_STRATEGY_HIGH_QUALITY);
        }
        // The outcome heading is shown only for lists and decisions that have a non-blank
        // description.
        boolean outcomeHead = !"NOTE".equals(kind)
                && description != null && !description.isBlank();
        findViewById(R.id.evidenceHead).setVisibility(outcomeHead ? View.VISIBLE : View.GONE);
        PendingOperationUiModel pending = PendingOperationUiModel.fromTurn(kind, itemId, openTurn);
        // A next section is shown when there is a next-action text or when the pending operation
        // blocks action.
        boolean hasNext = !secondary.isBlank() || pending.blocksAction();
        findViewById(R.id.nextHead).setVisibility(hasNext ? View.VISIBLE : View.GONE);
        // When the pending view does not bind and there is something next, the cleaned next-action
        // text is shown instead.
        if (!PendingOperationView.bindModel(this, pending, null) && hasNext) {
            TextView nextText = findViewById(R.id.nextText);
            ActionUi.status(nextText);
            nextText.setText(DisplayText.cleanTechnical(secondary));
            nextText.setVisibility(View.VISIBLE);
        }
        paintListItems();
        paintActions();
    }

    /**
     * Adds the choice when it is not null and differs from the title, then a non-blank reason,
     * separated by a blank line. A choice of "Train" with reason "Cheaper" gives
     * "Train\n\nCheaper"; a choice equal to the title leaves only the reason.
     */
    private String decisionDetail() {
        List<String> parts = new ArrayList<>();
        if (item.choice() != null && !item.choice().equals(item.title())) parts.add(item.choice());
        if (item.reason() != null && !item.reason().isBlank()) parts.add(item.reason());
        return String.join("\n\n", parts);
    }

    private String meta() {
        return switch (kind) {
            case "NOTE" -> noteMeta();
            case "LIST" -> getString(item.reusable() ? R.string.reusable : R.string.matters_active);
            case "DECISION" -> LifeLabels.kind(this, "DECISION");
            default -> throw new IllegalStateException("unsupported life detail kind");
        };
    }

    /**
     * Formats updatedAt in the account zone against the account's current day; a bad timestamp is
     * rethrown and stops the paint. With no date text only the status is shown. Archived notes
     * show date, separator and status; other notes show the date alone.
     */
    private String noteMeta() {
        String updatedText;
        try {
            updatedText = DisplayText.dateTime(this, item.updatedAt().toString(),
                    AccountZones.of(session), AccountZones.today(session, Clock.systemUTC()));
        } catch (Exception invalidTimestamp) {
            throw new IllegalStateException("note updatedAt is invalid", invalidTimestamp);
        }
        String status = TodayCardActions.label(item.noteStatusLabel(),
                LifeLabels.noteStatus(this, item.noteStatus().name()));
        if (updatedText.isBlank()) return status;
        return item.noteStatus() == StickyNoteStatusDto.ARCHIVED
                ? updatedText + getString(R.string.label_sep) + status : updatedText;
    }

    /**
     * Maps a null or blank next action to an empty string, so callers only need an isBlank check.
     */
    private String next() {
        String value = item.nextAction() == null ? "" : item.nextAction();
        return !value.isBlank() ? value : "";
    }

    /**
     * Clears and rebuilds the row host on every paint and hides it for non-list kinds. Each row
     * asks the toggle queue which checked state to show, passing the stored done flag, so a tap
     * still in flight is not undone by a reload.
     */
    private void paintListItems() {
        LinearLayout host = findViewById(R.id.itemHost);
        host.removeAllViews();
        if (!"LIST".equals(kind)) { host.setVisibility(View.GONE); return; }
        host.setVisibility(View.VISIBLE);
        LinearLayout header = new LinearLayout(this);
        header.setGravity(android.view.Gravity.CENTER_VERTICAL);
        TextView heading = new TextView(this);
        heading.setText(R.string.checklist_items);
        heading.setTextSize(14);
        heading.setTextColor(getColor(R.color.muted));
        header.addView(heading, new LinearLayout.LayoutParams(0, dp(48), 1));
        heading.setGravity(android.view.Gravity.CENTER_VERTICAL);
        header.addView(listIcon(R.drawable.ic_add, getString(R.string.add_list_item),
                this::addListItems));
        host.addView(header);
        if (listItems.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText(R.string.list_empty);
            empty.setTextColor(getColor(R.color.muted));
            empty.setPadding(0, dp(12), 0, dp(8));
            host.addView(empty);
            return;
        }
        for (ChecklistItemDto row : listItems) {
            String rowId = row.id();
            boolean visibleDone = checklistToggles.desiredState(rowId, row.done());
            host.addView(checklistRow(rowId, row.title(), visibleDone, row.version()));
        }
    }

    /**
     * Here itemId is the checklist row id, shadowing the field. The row tag lets setChecklistBusy
     * find the row later, and version is the row version at paint time, sent as expectedVersion
     * with edits and deletes.
     */
    private View checklistRow(String itemId, String title, boolean done, long version) {
        LinearLayout row = new LinearLayout(this);
        row.setTag("checklist-row:" + itemId);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        CheckBox check = new CheckBox(this);
        check.setText(DisplayText.cleanTechnical(title));
        check.setTextSize(16);
        check.setTextColor(getColor(R.color.ink));
        check.setButtonTintList(ColorStateList.valueOf(getColor(R.color.ink)));
        check.setChecked(done);
        check.setMinHeight(dp(56));
        row.addView(check, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        ProgressBar busy = new ProgressBar(this);
        busy.setIndeterminate(true);
        // The spinner starts in the queue's current pending state, because rows are rebuilt while
        // toggles may still be running.
        busy.setVisibility(checklistToggles.isPending(itemId) ? View.VISIBLE : View.GONE);
        busy.setTag("checklist-busy");
        LinearLayout.LayoutParams progressLayout = new LinearLayout.LayoutParams(dp(20), dp(20));
        progressLayout.setMargins(0, 0, dp(8), 0);
        row.addView(busy, progressLayout);
        bindChecklistToggle(check, itemId, version);
        row.addView(listIcon(R.drawable.ic_more_vert,
                getString(R.string.edit_list_item), () -> {
                    // The row menu is ignored while a toggle for that row is pending.
                    if (checklistToggles.isPending(itemId)) return;
                    ConfirmAction.choose(this, title,
                            ConfirmAction.Action.of(getString(R.string.edit_list_item),
                                    ConfirmAction.Role.SECONDARY,
                                    () -> editListItem(itemId, title, version)),
                            ConfirmAction.Action.of(getString(R.string.delete_list_item),
                                    ConfirmAction.Role.DESTRUCTIVE,
                                    getString(R.string.delete_list_item_question),
                                    () -> writeDetailChange(itemId, "DELETE_ITEM",
                                            listArgs("expectedVersion", version), null)));
                }));
        return row;
    }

    /**
     * Builds a 48 dp touch target; the 12 dp padding on each side leaves 24 dp for the icon.
     */
    private View listIcon(int drawable, String description, Runnable action) {
        AppCompatImageButton icon = new AppCompatImageButton(this);
        icon.setImageResource(drawable);
        icon.setContentDescription(description);
        icon.setLayoutParams(new LinearLayout.LayoutParams(dp(48), dp(48)));
        icon.setPadding(dp(12), dp(12), dp(12), dp(12));
        ActionUi.icon(icon);
        icon.setOnClickListener(v -> action.run());
        return icon;
    }

    /**
     * Turns JSONException into an unchecked exception so the call can be used inline in lambdas.
     */
    private JSONObject listArgs(String name, Object value) {
        try { return new JSONObject().put(name, value); }
        catch (JSONException error) { throw new IllegalArgumentException(error); }
    }

    /**
     * Each non-blank line of the input becomes one trimmed item; for example "milk\n\n eggs "
     * becomes ["milk","eggs"]. Input that is all blank lines is sent as an empty array.
     */
    private void addListItems() {
        NoteEditorDialog.show(this, getString(R.string.add_list_item), "",
                getString(R.string.list_items_hint), R.string.add, false, session,
                (dialog, value) -> {
                    JSONArray titles = new JSONArray();
                    for (String line : value.split("\\R")) if (!line.isBlank()) titles.put(line.trim());
                    writeDetailChange(itemId, "ADD_ITEMS",
                            listArgs("items", titles), dialog);
                });
    }

    /**
     * Sends UPDATE_ITEM for one row with the new title and the version the row had when painted.
     */
    private void editListItem(String itemId, String currentTitle, long version) {
        NoteEditorDialog.show(this, getString(R.string.edit_list_item), currentTitle,
                getString(R.string.list_item_content), R.string.save, true, session,
                (dialog, value) -> {
                    JSONObject args = listArgs("title", value);
                    try { args.put("expectedVersion", version); }
                    catch (JSONException error) { throw new IllegalArgumentException(error); }
                    writeDetailChange(itemId, "UPDATE_ITEM", args, dialog);
                });
    }

    /**
     * Renames the whole list by sending UPDATE with the new title for the current item id.
     */
    private void renameList() {
        NoteEditorDialog.show(this, getString(R.string.rename_list), item.title(),
                getString(R.string.list_title), R.string.save, true, session,
                (dialog, value) -> writeDetailChange(itemId, "UPDATE",
                        listArgs("title", value), dialog));
    }

    /**
     * List changes go to the local queue and return at once. Other kinds are committed through the
     * assistant API, where a failed turn keeps the dialog open with the message and success
     * dismisses the dialog, or reloads when there is none.
     */
    private void writeDetailChange(String targetId, String op, JSONObject args, AlertDialog dialog) {
        if ("LIST".equals(kind)) {
            // Lists are changed through the local queue.
            saveLocalChange(targetId, op, args, dialog, false);
            return;
        }
        io.execute(() -> {
            try {
                AssistantTurnDto result = session.api().commitAssistantActDto(kind, targetId, op, args);
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    if (!OperationUi.writeSucceededTurn(result)) {
                        listChangeFailed(dialog, result.message());
                        return;
                    }
                    if (dialog != null) dialog.dismiss();
                    else load();
                });
            } catch (Exception failure) {
                runOnUiThread(() -> listChangeFailed(dialog, SecretaryApp.failureCopy(failure)));
            }
        });
    }

    /**
     * Re-enables the dialog's confirm button and shows the message inside the dialog while it is
     * open; otherwise the message goes to the activity.
     */
    private void listChangeFailed(AlertDialog dialog, String message) {
        if (isFinishing() || isDestroyed()) return;
        // Re-enable the dialog's confirm button so the input can be retried.
        if (dialog != null && dialog.isShowing())
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        if (dialog != null && dialog.isShowing()) AppNotice.show(dialog, message, true);
        else AppNotice.show(this, message, true);
    }

    private void bindChecklistToggle(CheckBox check, String itemId, long version) {
        check.setOnCheckedChangeListener((buttonView, done) -> {
            // Re-arm the listener and queue the tapped state.
            check.setOnCheckedChangeListener(null);
            bindChecklistToggle(check, itemId, version);
            // The queue receives the row version captured when the row was built.
            checklistToggles.request(itemId, done, version);
        });
    }

    /**
     * Does nothing when the host or row is gone, for example when a reload repainted the list
     * without that row.
     */
    private void setChecklistBusy(String clientRowId, boolean busy) {
        LinearLayout host = findViewById(R.id.itemHost);
        if (host == null) return;
        View row = host.findViewWithTag("checklist-row:" + clientRowId);
        if (row == null) return;
        View progress = row.findViewWithTag("checklist-busy");
        if (progress != null) progress.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    /**
     * Falls back to the generic notes string when neither the stored title nor the content yields
     * a title.
     */
    private String noteTitle() {
        String derived = DisplayText.noteTitle(item.storedTitle(), item.content());
        return derived.isBlank() ? getString(R.string.notes) : derived;
    }

    private String noteDetail() {
        return DisplayText.noteBody(item.storedTitle(), item.content());
    }

    /**
     * Hides the bar, header edit, dividers and more button first, then shows only what the kind
     * and state need. Archived notes offer restore, with the more button only while a sync failure
     * is recorded. Active notes offer header edit and a reminder cell unless protected. Lists hide
     * every cell, since their actions live in the secretary bar. Decisions offer save as
     * preference.
     */
    private void paintActions() {
        TextView primary = findViewById(R.id.extraCell);
        TextView remind = findViewById(R.id.draftCell);
        TextView delete = findViewById(R.id.cancelCell);
        View headerEdit = findViewById(R.id.headerEdit);
        View first = findViewById(R.id.extraDivider);
        View action = findViewById(R.id.draftDivider);
        View bar = findViewById(R.id.actionBlock);
        View more = findViewById(R.id.moreButton);
        bar.setVisibility(View.GONE);
        headerEdit.setVisibility(View.GONE);
        first.setVisibility(View.GONE);
        action.setVisibility(View.GONE);
        more.setVisibility(View.GONE);
        switch (kind) {
            case "NOTE" -> {
                ActionUi.primary(primary);
                ActionUi.status(delete);
                more.setVisibility(protectedNote ? View.GONE : View.VISIBLE);
                if (item.noteStatus() == StickyNoteStatusDto.ARCHIVED) {
                    more.setVisibility(new ToolLocalStore(session).failure(kind, itemId).isBlank()
                            ? View.GONE : View.VISIBLE);
                    bar.setVisibility(View.VISIBLE);
                    ActionUi.primary(primary);
                    primary.setText(R.string.restore_note);
                    primary.setVisibility(View.VISIBLE);
                    ActionUi.status(remind);
                    remind.setVisibility(View.GONE);
                    delete.setVisibility(View.GONE);
                } else {
                    headerEdit.setVisibility(View.VISIBLE);
                    primary.setVisibility(View.GONE);
                    ActionUi.primary(remind);
                    remind.setText(R.string.set_reminder);
                    remind.setVisibility(protectedNote ? View.GONE : View.VISIBLE);
                    bar.setVisibility(protectedNote ? View.GONE : View.VISIBLE);
                    action.setVisibility(View.GONE);
                    delete.setVisibility(View.GONE);
                }
            }
            case "LIST" -> {
                ActionUi.status(primary);
                ActionUi.status(remind);
                ActionUi.status(delete);
                primary.setVisibility(View.GONE);
                remind.setVisibility(View.GONE);
                delete.setVisibility(View.GONE);
                more.setVisibility(View.GONE);
            }
            case "DECISION" -> {
                bar.setVisibility(View.VISIBLE);
                ActionUi.primary(primary);
                ActionUi.status(remind);
                ActionUi.status(delete);
                primary.setText(R.string.save_as_preference);
                primary.setVisibility(View.VISIBLE);
                remind.setVisibility(View.GONE);
                delete.setVisibility(View.GONE);
            }
            default -> throw new IllegalStateException("unsupported life detail kind");
        }
    }

    private void showMoreMenu() {
        // The menu exists only for notes and is ignored while a save is running.
        if (item == null || localSaving || !"NOTE".equals(kind)) return;
        if (item.noteStatus() == StickyNoteStatusDto.ARCHIVED) {
            // Archived notes get only the sync-retry entry, and only when a sync failure is
            // recorded.
            ConfirmAction.menu(findViewById(R.id.moreButton), syncActions());
            return;
        }
        NoteDraftStore drafts = new NoteDraftStore(session, itemId);
        JSONArray history = drafts.history();
        List<ConfirmAction.Action> actions = new ArrayList<>();
        // Version history is offered only when at least one saved draft exists; archive is always
        // offered for active notes.
        if (history.length() > 0) actions.add(ConfirmAction.Action.of(
                getString(R.string.note_version_history), ConfirmAction.Role.SECONDARY,
                () -> showNoteVersions(drafts, history)));
        actions.add(ConfirmAction.Action.of(getString(R.string.archive),
                ConfirmAction.Role.DESTRUCTIVE, getString(R.string.archive_note_q), this::cancel));
        ConfirmAction.menu(findViewById(R.id.moreButton), syncActions(actions.toArray(
                new ConfirmAction.Action[0])));
    }

    private void confirmDelete(int title, int message, Runnable action) {
        if (item == null || localSaving) return;
        ConfirmAction.ask(this, getString(title), getString(message),
                ConfirmAction.Role.DESTRUCTIVE, action);
    }

    /**
     * Lists versions newest first by reading the history from the end; with three entries the
     * first action shows entry 2. Each label is month-day and 24-hour time in the account zone,
     * followed by a one-line summary of the title or content.
     */
    private void showNoteVersions(NoteDraftStore drafts, JSONArray history) {
        ConfirmAction.Action[] actions = new ConfirmAction.Action[history.length()];
        DateTimeFormatter formatter = DateTimeFormatter
                .ofPattern("M月d日 HH:mm").withZone(AccountZones.of(session));
        for (int index = 0; index < history.length(); index++) {
            JSONObject row = history.optJSONObject(history.length() - index - 1);
            NoteDraftStore.Draft saved = new NoteDraftStore.Draft(row.optString("title"),
                    row.optString("content"));
            String label = formatter.format(Instant.parse(row.optString("savedAt")));
            String summary = DisplayText.oneLine(first(saved.title(), saved.content()));
            if (!summary.isBlank()) label += "  " + summary;
            // Choosing a version writes it as the current draft and opens the editor; if a
            // different draft is already stored, the user confirms first.
            actions[index] = ConfirmAction.Action.of(label, ConfirmAction.Role.SECONDARY, () -> {
                Runnable apply = () -> {
                    drafts.write(saved);
                    editNote();
                };
                NoteDraftStore.Draft current = drafts.read(null);
                if (current != null && !current.equals(saved)) ConfirmAction.ask(this,
                        getString(R.string.note_replace_draft_question), getString(R.string.confirm),
                        apply);
                else apply.run();
            });
        }
        ConfirmAction.choose(this, getString(R.string.note_version_history), actions);
    }

    /**
     * Puts a retry-sync action first when the local store records a failure for this item.
     * Retrying resends the rejected changes, requests a sync with true, and reloads; a failure
     * shows a notice.
     */
    private ConfirmAction.Action[] syncActions(ConfirmAction.Action... stable) {
        ArrayList<ConfirmAction.Action> actions = new ArrayList<>(List.of(stable));
        ToolLocalStore local = new ToolLocalStore(session);
        String failure = local.failure(kind, itemId);
        if (!failure.isBlank()) actions.add(0, ConfirmAction.Action.of(
                getString(R.string.tool_retry_sync), ConfirmAction.Role.SECONDARY,
                failure + "\n" + getString(R.string.tool_keep_changes_question), () -> io.execute(() -> {
            try {
                local.retryRejected(kind, itemId, session.api());
                ToolSyncWorker.request(this, true);
                runOnUiThread(this::load);
            } catch (Exception retryFailure) {
                runOnUiThread(() -> AppNotice.show(this, SecretaryApp.failureCopy(retryFailure), true));
            }
        })));
        return actions.toArray(new ConfirmAction.Action[0]);
    }

    /**
     * Does nothing before an item is shown. Notes restore when archived and open the editor
     * otherwise. Reusable lists offer restore with or without resetting checks, and other lists
     * are marked reusable. Decisions commit an UPDATE with null arguments after a confirmation.
     */
    private void extra() {
        if (item == null) return;
        switch (kind) {
            case "NOTE" -> {
                if (item.noteStatus() == StickyNoteStatusDto.ARCHIVED)
                    restoreNote(); else editNote();
            }
            case "LIST" -> {
                if (item.reusable()) ConfirmAction.choose(this,
                        getString(R.string.restore_active_list),
                        ConfirmAction.Action.of(getString(R.string.reset_list_items),
                                ConfirmAction.Role.PRIMARY, () -> updateReusable(false, true)),
                        ConfirmAction.Action.of(getString(R.string.keep_list_items),
                                ConfirmAction.Role.SECONDARY, () -> updateReusable(false, false)));
                else updateReusable(true, false);
            }
            case "DECISION" -> ConfirmAction.ask(this,
                    getString(R.string.save_as_preference_q),
                    getString(R.string.save), () -> io.execute(() -> {
                try {
                    AssistantTurnDto result = session.api().commitAssistantActDto(
                            "DECISION", itemId, "UPDATE", null);
                    runOnUiThread(() -> {
                        // handleResult decides how the turn is handled and reloads through the
                        // callback; a false return shows the save-failed notice.
                        if (!PendingOperationCoordinator.handleResult(this, result, this::load)) {
                            AppNotice.show(this, getString(R.string.save_failed), true);
                        }
                    });
                } catch (Exception failure) {
                    runOnUiThread(() ->
                            AppNotice.show(this, getString(R.string.save_failed), true));
                }
            }));
            default -> throw new IllegalStateException("unsupported life detail kind");
        }
    }

    /**
     * Queues a list UPDATE with the reusable flag and whether item checks are reset; the screen
     * stays open and reloads.
     */
    private void updateReusable(boolean reusable, boolean resetChecks) {
        try {
            saveLocalChange(itemId, "UPDATE",
                    new JSONObject().put("reusable", reusable)
                            .put("resetItems", resetChecks), null, false);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    private void editNote() {
        Intent editor = NoteEditorActivity.edit(this, itemId);
        // For protected notes the access is carried into the editor intent.
        noteEditor.launch(protectedNote ? protectedAccess.carry(editor) : editor);
    }

    /**
     * The access object is captured so the background task keeps using it. On success the note is
     * forgotten and the screen closes. On failure a notice appears only while the screen is open
     * and access is still valid.
     */
    private void deleteProtectedNote() {
        if (localSaving || protectedAccess == null || !protectedAccess.valid()) return;
        localSaving = true;
        ProtectedNoteAccess access = protectedAccess;
        io.execute(() -> {
            try {
                access.api().deleteProtectedNote(access.folder(), itemId);
                access.forget(itemId);
                runOnUiThread(() -> {
                    localSaving = false;
                    finish();
                });
            } catch (Exception failure) {
                runOnUiThread(() -> {
                    localSaving = false;
                    if (!isFinishing() && access.valid())
                        AppNotice.show(this, SecretaryApp.failureCopy(failure), true);
                });
            }
        });
    }

    /**
     * Queues a RESTORE for the note and stays on the screen, reloading and offering undo.
     */
    private void restoreNote() { saveLocalChange(itemId, "RESTORE", new JSONObject(), null, false); }
    /**
     * Seeds the picker from the time policy in the account zone and reads the picked local time in
     * that same zone. The chosen instant is sent as startAt with the note id in a prepared
     * SCHEDULE CREATE operation.
     */
    private void remindNote() {
        ZoneId zone = AccountZones.of(session);
        LocalDateTime seed = AndroidTimePolicy.reminderPickerSeed(Instant.now(Clock.systemUTC()), zone);
        WheelDateTimePicker.showDateTime(this, seed, value ->
                io.execute(() -> {
                    try {
                        var start = value.atZone(zone).toInstant();
                        JSONObject ref = new JSONObject().put("noteId", itemId);
                        var result = session.api().prepareAssistantActDto(
                                "SCHEDULE", "NEW", "CREATE",
                                ref.put("startAt", start.toString()));
                        runOnUiThread(() -> {
                            if (!PendingOperationCoordinator.handleResult(this, result, this::load)) {
                                AppNotice.show(this,
                                        getString(R.string.today_reminder_failed), true);
                            }
                        });
                    } catch (Exception failure) {
                        runOnUiThread(() -> AppNotice.show(this,
                                getString(R.string.today_reminder_failed), true));
                    }
                }));
    }

    /**
     * Lists and notes both queue DELETE and close with the removed id. Decisions have no cancel
     * action, so nothing happens for them.
     */
    private void cancel() {
        if ("LIST".equals(kind)) saveLocalChange(itemId, "DELETE",
                new JSONObject(), null, true);
        else if ("NOTE".equals(kind)) archiveNote();
    }
    /** Archives the note by queueing a delete and closes the detail. */
    private void archiveNote() {
        saveLocalChange(itemId, "DELETE", new JSONObject(), null, true);
    }

    /**
     * Queues a PURGE for the note and closes the screen with the removed id.
     */
    private void purgeNote() {
        saveLocalChange(itemId, "PURGE", new JSONObject(), null, true);
    }

    /**
     * Does nothing while another save is running. The payload is modified in place: it gains a
     * client op id if it has none and, for lists, the list id. It is then queued and a sync is
     * requested. On the UI thread the busy flag is cleared before the lifecycle check so it cannot
     * stay set. Success then either closes with the removed target id or reloads and offers undo.
     */
    private void saveLocalChange(String target, String operation, JSONObject payload,
                                 AlertDialog dialog, boolean closeOnSuccess) {
        if (localSaving) return;
        localSaving = true;
        ToolLocalStore queue = new ToolLocalStore(session);
        io.execute(() -> {
            try {
                // Keep an existing client operation id so retries name the same change.
                if (!payload.has("clientOpId")) {
                    payload.put("clientOpId", UUID.randomUUID().toString());
                }
                String requestId = payload.getString("clientOpId");
                if ("LIST".equals(kind)) payload.put("listId", itemId);
                queue.enqueue(kind, target, operation, payload);
                ToolSyncWorker.request(this, false);
                session.notifyBusinessChange();
                runOnUiThread(() -> {
                    localSaving = false;
                    if (isFinishing() || isDestroyed()) return;
                    if (dialog != null) dialog.dismiss();
                    if (closeOnSuccess) {
                        setResult(RESULT_OK, new Intent().putExtra(EXTRA_REMOVED_ID, target));
                        finish();
                    } else {
                        load();
                        showLocalSave(queue, requestId);
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    localSaving = false;
                    listChangeFailed(dialog, SecretaryApp.failureCopy(error));
                });
            }
        });
    }

    /**
     * Undo cancels the queued request by its client op id, requests a sync, signals a business
     * change and reloads; a failed cancel shows an undo-failed notice.
     */
    private void showLocalSave(ToolLocalStore queue, String requestId) {
        AppNotice.action(this, getString(R.string.tool_local_saved),
                getString(R.string.undo), () -> io.execute(() -> {
                    try {
                        queue.cancel(requestId);
                        ToolSyncWorker.request(this, false);
                        session.notifyBusinessChange();
                        runOnUiThread(this::load);
                    } catch (Exception undoFailure) {
                        runOnUiThread(() -> AppNotice.show(this,
                                getString(R.string.undo_failed), true));
                    }
                }));
    }

    /**
     * Returns the first value that is neither null nor blank, or an empty string.
     */
    private String first(String... values) {
        if (values == null) return "";
        for (String value : values) if (value != null && !value.isBlank()) return value;
        return "";
    }
    /**
     * Converts dp to pixels with rounding; at density 2.75, 48 dp becomes 132 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    @Override protected void onDestroy() {
        // Shutdown lets already submitted tasks finish; their UI callbacks check isFinishing or
        // isDestroyed before touching views.
        if (checklistToggles != null) checklistToggles.close();
        io.shutdown();
        super.onDestroy();
    }

    /** Item data for any of the supported kinds. */
    private record LifeDetail(String id, String title, String content, String choice, String reason,
                              boolean reusable, String storedTitle, String nextAction,
                              StickyNoteStatusDto noteStatus,
                              String noteStatusLabel, Instant updatedAt) {
        /**
         * Notes keep the stored title separately and leave title null; content, status and status
         * label come only from notes.
         */
        static LifeDetail from(StickyNoteDto note) {
            return new LifeDetail(note.id(), null, note.content(), null, null, false, note.title(),
                    null, note.status(), note.statusLabel(), note.updatedAt());
        }
        /**
         * Lists carry only the title, the reusable flag and updatedAt.
         */
        static LifeDetail from(ChecklistDto list) {
            return new LifeDetail(list.id(), list.title(), null, null, null, list.reusable(),
                    null, null, null, null, list.updatedAt());
        }
        /**
         * Decisions use their creation time as updatedAt, so the cached-versus-shown check in load
         * compares creation times.
         */
        static LifeDetail from(DecisionDto decision) {
            return new LifeDetail(decision.id(), decision.title(), null, decision.choice(),
                    decision.reason(), false, null, decision.nextAction(), null, null, decision.createdAt());
        }
    }
}
