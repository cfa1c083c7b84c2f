/*
 * Shows one person memory fetched by id. load makes its network calls on one background thread,
 * then on the UI thread apply copies the results into fields and paint renders them. A load
 * generation counter lets only the latest load touch the screen, and setDetailState switches
 * between the loading, error and content views. The more menu offers editing through
 * MemoryReviewActivity with the cached person and content, or a delete sent as an assistant act.
 * Loads run on create and on each resume that the resume gate does not skip.
 */
package com.cyrotor.secretary.ui.people;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.view.ViewCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.assistant.AssistantCoordinator;
import com.cyrotor.secretary.assistant.AssistantTurnDto;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.life.LifeLabels;

/** 记忆详情：Server 权威快照 + 单记忆 AI 打开 + 受保护删除。 */
public class MemoryDetailActivity extends LockedActivity {
    private enum DetailState { LOADING, READY, ERROR }

    public static final String EXTRA_ID = "id";

    private SessionStore session;
    private AssistantCoordinator coordinator;
    /**
     * One worker thread, so a load and a delete run one after another in the order they were
     * submitted.
     */
    private final java.util.concurrent.ExecutorService io = java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * personId, personName and content stay null until a load succeeds; the more menu that uses
     * them stays hidden until then.
     */
    private String memoryId, personId, personName, content, createdAt, statusLabel = "";
    private boolean confirmed, loaded;
    private java.time.LocalDate validUntil;
    private AssistantTurnDto openTurn;
    /**
     * Each load increments this, and a result is applied only if its captured value still matches.
     * Example: loads 1 and 2 start and load 1 finishes last; it sees 2 != 1, so it is dropped and
     * cannot overwrite the newer data.
     */
    private long loadGeneration;
    private final com.cyrotor.secretary.ui.today.DetailResumeGate resumeGate =
        new com.cyrotor.secretary.ui.today.DetailResumeGate();

    public static void open(Context ctx, String id) {
        Intent i = new Intent(ctx, MemoryDetailActivity.class).putExtra(EXTRA_ID, id);
        ctx.startActivity(i);
    }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        session = new SessionStore(this);
        coordinator = new com.cyrotor.secretary.assistant.AssistantCoordinator(this);
        memoryId = getIntent().getStringExtra(EXTRA_ID);
        // Without a login or a non-blank id there is nothing to fetch, so the screen closes before
        // any layout is set.
        if (!session.isLoggedIn() || memoryId == null || memoryId.isBlank()) { finish(); return; }
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_memory_detail);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.detailRoot), (v, in) -> {
            androidx.core.graphics.Insets b = com.cyrotor.secretary.ui.ActionUi.safeInsets(in);
            androidx.core.graphics.Insets i = in.getInsets(androidx.core.view.WindowInsetsCompat.Type.ime());
            // Bottom padding is the larger of the keyboard and bar insets; for example, an 800 px
            // keyboard over a 48 px bar pads 800. The insets are consumed so child views do not
            // pad a second time.
            v.setPadding(b.left, b.top, b.right, Math.max(i.bottom, b.bottom));
            return androidx.core.view.WindowInsetsCompat.CONSUMED;
        });
        setDetailState(DetailState.LOADING);
        com.cyrotor.secretary.ui.ActionUi.primary(findViewById(R.id.detailRetry));
        // Retry calls load again, which takes a new generation, so any older request still running
        // is ignored.
        findViewById(R.id.detailRetry).setOnClickListener(v -> load());
        findViewById(R.id.backButton).setOnClickListener(v -> finish());
        com.cyrotor.secretary.ui.ActionUi.icon(findViewById(R.id.backButton));
        com.cyrotor.secretary.ui.ActionUi.icon(findViewById(R.id.moreButton));
        // Edit hands the cached person and memory content to the review screen. Delete is passed
        // with its question text as well as its handler.
        findViewById(R.id.moreButton).setOnClickListener(view -> com.cyrotor.secretary.ui.ConfirmAction.menu(
            view,
            com.cyrotor.secretary.ui.ConfirmAction.Action.of(getString(R.string.edit), com.cyrotor.secretary.ui.ConfirmAction.Role.SECONDARY,
                () -> MemoryReviewActivity.openEdit(this, personId, personName, memoryId, content)),
            com.cyrotor.secretary.ui.ConfirmAction.Action.of(getString(R.string.delete_memory), com.cyrotor.secretary.ui.ConfirmAction.Role.DESTRUCTIVE,
                getString(R.string.delete_memory_q), this::delete)));
        load();
    }

    /**
     * The same context type is used to open the assistant and to build the pending-operation
     * model, so both refer to this memory.
     */
    private String detailContextType() {
        return "PERSON_MEMORY";
    }

    /**
     * Exactly one of the loading, error and content views is visible. The more button shows only
     * in READY, so edit and delete cannot run before the memory has loaded.
     */
    private void setDetailState(DetailState state) {
        boolean ready = state == DetailState.READY;
        findViewById(R.id.detailLoading).setVisibility(state == DetailState.LOADING ? View.VISIBLE : View.GONE);
        findViewById(R.id.detailError).setVisibility(state == DetailState.ERROR ? View.VISIBLE : View.GONE);
        findViewById(R.id.detailScroll).setVisibility(ready ? View.VISIBLE : View.GONE);
        findViewById(R.id.moreButton).setVisibility(ready ? View.VISIBLE : View.GONE);
    }

    @Override protected void onResume() {
        super.onResume();
        // When the gate does not skip, coming back to this screen, for example after editing,
        // fetches the server snapshot again.
        if (resumeGate.shouldSkip()) return;
        load();
    }

    @Override protected void onPause() {
        // Tells the gate that a pause happened before the next onResume asks it whether to skip.
        resumeGate.onPause();
        super.onPause();
    }

    private void paint() {
        // The status part stays empty until a load has succeeded. validUntil is added only when
        // present, printed with a Chinese year-month-day pattern. The recorded time is resolved
        // against the account's time zone and today's date.
        String status = LifeLabels.join(this, getString(com.cyrotor.secretary.assistant.TypeLabels.resource("PERSON_MEMORY")), personName,
            !loaded ? "" : com.cyrotor.secretary.ui.today.TodayCardActions.label(statusLabel, getString(confirmed ? R.string.confirmed : R.string.pending_confirm)),
            com.cyrotor.secretary.ui.life.LifeLabels.recordedAt(this, com.cyrotor.secretary.session.AccountZones.of(session),
                com.cyrotor.secretary.session.AccountZones.today(session, java.time.Clock.systemUTC()), createdAt),
            validUntil == null ? "" : getString(R.string.memory_valid_until,
                validUntil.format(java.time.format.DateTimeFormatter.ofPattern("yyyy年M月d日"))));
        com.cyrotor.secretary.ui.today.DetailHierarchy.bind(this, new com.cyrotor.secretary.ui.today.DetailHierarchy.Layer(
            com.cyrotor.secretary.ui.DisplayText.cleanTechnical(content), status, "", ""));
        com.cyrotor.secretary.ui.today.PendingOperationView.bindModel(this,
            com.cyrotor.secretary.ui.today.PendingOperationUiModel.fromTurn(detailContextType(), memoryId, openTurn),
            null);
    }

    private void load() {
        final long generation = ++loadGeneration;
        // When load is called from the UI thread (create, retry or resume), runOnUiThread runs
        // this immediately.
        runOnUiThread(() -> setDetailState(DetailState.LOADING));
        io.execute(() -> {
            try {
                // Three calls run in sequence: the memory, then its owner by the memory's
                // personId, then opening the assistant for this memory. Any throw, including the
                // owner check below, leads to the error state.
                com.cyrotor.secretary.network.dto.MemoryFactDto item = session.api().memory(memoryId);
                String liveId = item.personId();
                com.cyrotor.secretary.network.dto.PersonDto live = session.api().person(liveId);
                // Rejects an owner whose id differs from the one requested or whose name is blank,
                // so the header never shows a wrong or unnamed person.
                if (!liveId.equals(live.id()) || live.name().isBlank()) throw new IllegalStateException("memory owner response is incomplete");
                AssistantTurnDto open = session.api().openAssistantForDto(detailContextType(), memoryId);
                runOnUiThread(() -> {
                    // Skipped when a newer load has started or the activity is closing, so a stale
                    // or late result never repaints the screen.
                    if (generation != loadGeneration || isFinishing() || isDestroyed()) return;
                    apply(item, live);
                    // Set before paint, which reads openTurn to build the pending-operation view.
                    openTurn = open;
                    setDetailState(DetailState.READY);
                    paint();
                });
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    if (generation != loadGeneration || isFinishing() || isDestroyed()) return;
                    loaded = false;
                    setDetailState(DetailState.ERROR);
                });
            }
        });
    }

    private void apply(com.cyrotor.secretary.network.dto.MemoryFactDto memory, com.cyrotor.secretary.network.dto.PersonDto live) {
        content = memory.content();
        personId = memory.personId();
        personName = live.name();
        confirmed = memory.confirmed();
        // Stored as text because paint hands it to recordedAt in that form.
        createdAt = memory.createdAt().toString();
        statusLabel = memory.statusLabel();
        validUntil = memory.validUntil();
        loaded = true;
    }

    /**
     * Sends a DELETE act that targets the person, or the memory id itself when personId is
     * missing, with memoryId in the arguments. handleResult judges the turn and finishes on
     * success; otherwise, or on an exception, a failure notice appears.
     */
    private void delete() {
        io.execute(() -> {
            try {
                org.json.JSONObject args = new org.json.JSONObject().put("memoryId", memoryId);
                AssistantTurnDto turn = session.api().commitAssistantActDto("PERSON",
                        personId == null || personId.isBlank() ? memoryId : personId, "DELETE", args);
                runOnUiThread(() -> { if (!com.cyrotor.secretary.ui.today.PendingOperationCoordinator.handleResult(this, turn, this::finish)) com.cyrotor.secretary.ui.AppNotice.show(this, getString(R.string.delete_failed), true); });
            } catch (Exception e) { runOnUiThread(() -> com.cyrotor.secretary.ui.AppNotice.show(this, getString(R.string.delete_failed), true)); }
        });
    }

    /**
     * After shutdown the worker takes no new tasks. A load already in flight still finishes, but
     * its UI callback returns early because the activity is destroyed.
     */
    @Override protected void onDestroy() { io.shutdown(); super.onDestroy(); }
}
