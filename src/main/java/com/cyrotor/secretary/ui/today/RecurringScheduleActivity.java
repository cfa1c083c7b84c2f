/*
 * Shows the account's recurring schedules as a tappable list with an assistant conversation pane,
 * loading them on a background thread and applying results on the main thread. An optional focus
 * id from the launching intent is moved to the top of the list; if the list lacks it, the item is
 * fetched on its own, and the focus is dropped when the server answers 404. A generation counter
 * makes each newer load win over older ones still in flight. Row menus ask about, pause or enable,
 * or delete an item; the header menu removes all items. Each action hands its result to
 * PendingOperationCoordinator and reloads afterwards.
 */
package com.cyrotor.secretary.ui.today;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.dto.RecurringScheduleDto;
import com.cyrotor.secretary.session.AccountZones;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.ConfirmAction;
import com.cyrotor.secretary.ui.DisplayText;
import com.cyrotor.secretary.ui.home.HomeActivity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 정기 일정 설정 관리 화면의 단일 Activity 소유 지점이다. */
public final class RecurringScheduleActivity extends LockedActivity {
    /**
     * Intent key for the focus id; open only sets it when the normalized id is not blank.
     */
    public static final String EXTRA_ID = "id";
    /**
     * Single worker thread, so loads and enable/pause requests run one at a time in the order they
     * were submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Deletions get their own worker, so they run in order among themselves but never wait behind
     * a load queued on io.
     */
    private final ExecutorService removals = Executors.newSingleThreadExecutor();
    /**
     * Ids with a delete in flight. It is only read and written on the main thread, so a second
     * delete tap on the same row is ignored until the first returns.
     */
    private final Set<String> removing = new HashSet<>();
    /**
     * Lets a pending assistant turn for the focused item be resumed at most once for this Activity
     * instance, however many reloads find it.
     */
    private final java.util.concurrent.atomic.AtomicBoolean resumedOpenTurn =
        new java.util.concurrent.atomic.AtomicBoolean();
    private SessionStore session;
    private ListPageConversation conversation;
    private List<RecurringScheduleDto> shown;
    /**
     * Raised on each reload, and a result is applied only if its captured value still matches. For
     * example, load A takes 1 and load B takes 2; when A finishes after B started, 1 != 2, so A is
     * dropped.
     */
    private int loadGeneration;
    private final DetailResumeGate resumeGate = new DetailResumeGate();
    /**
     * Focus id from the intent; reset to "" when the item proves missing or is deleted.
     */
    private String pendingFocusId = "";
    /**
     * Item picked with the row's ask action; it is the conversation target only while no focus id
     * is set.
     */
    private String askId = "";

    /**
     * 정기 일정 대화를 독립 화면으로 연다.
     *
     * @param context 실행 중인 앱 또는 Activity 컨텍스트이다.
     */
    public static void open(Context context) {
        open(context, null);
    }

    /**
     * 특정 정기 일정을 대화 대상으로 삼아 화면을 연다.
     *
     * @param context 실행 중인 앱 또는 Activity 컨텍스트이다.
     * @param id 선택된 특정 항목 식별자이다.
     */
    public static void open(Context context, String id) {
        Intent intent = new Intent(context, RecurringScheduleActivity.class);
        // A null or blank id yields no extra, which opens the whole collection.
        String detail = DetailRoutes.extraId(id);
        if (!detail.isBlank()) intent.putExtra(EXTRA_ID, detail);
        context.startActivity(intent);
    }

    /** Returns the conversation scope: the given item, or the whole collection when no id is set. */
    static String[] conversationTarget(String refId) {
        String detail = refId == null ? "" : refId.trim();
        // Example: " 42 " gives {"RECURRING", "42"}, while null or "  " gives {"RECURRING",
        // "COLLECTION"}.
        return detail.isBlank() ? new String[] {"RECURRING", "COLLECTION"} : new String[] {"RECURRING", detail};
    }

    /**
     * 정기 일정 화면 상태와 생명주기 정책을 초기화한다.
     *
     * @param state 재생성 시 복원할 Activity 상태이다.
     */
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        session = new SessionStore(this);
        pendingFocusId = DetailRoutes.extraId(getIntent().getStringExtra(EXTRA_ID));
        // Without a login the screen closes before any view exists; onResume also checks login, so
        // no reload runs.
        if (!session.isLoggedIn()) { finish(); return; }
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_life_page);
        conversation = new ListPageConversation(this);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.pageRoot), (view, windowInsets) -> {
            Insets bars = ActionUi.safeInsets(windowInsets);
            Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            // Bottom padding takes the larger of the keyboard and system bar insets, so the input
            // stays above the keyboard. CONSUMED stops children from applying the same insets
            // again.
            view.setPadding(bars.left, bars.top, bars.right, Math.max(ime.bottom, bars.bottom));
            return WindowInsetsCompat.CONSUMED;
        });
        findViewById(R.id.backButton).setOnClickListener(view -> finish());
        ActionUi.icon(findViewById(R.id.backButton));
        ((TextView) findViewById(R.id.pageTitle)).setText(R.string.recurring_schedules);
        ((android.widget.EditText) findViewById(R.id.searchInput)).setVisibility(View.GONE);
        TextView add = findViewById(R.id.actionButton);
        ActionUi.headerIcon(add, R.drawable.ic_add, R.string.add);
        add.setVisibility(View.VISIBLE);
        // Adding always starts a draft on the collection, never on the focused item.
        add.setOnClickListener(view -> HomeActivity.openSecretaryDraft(this,
                "RECURRING", "COLLECTION", getString(R.string.recurring_schedules), ""));
        ActionUi.icon(findViewById(R.id.pageMore));
        findViewById(R.id.pageMore).setOnClickListener(view -> ConfirmAction.menu(view, ConfirmAction.Action.of(
                getString(R.string.remove_all),
                ConfirmAction.Role.DESTRUCTIVE,
                getString(R.string.remove_all_recurring_q),
                this::removeAll)));
        reload();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (resumeGate.shouldSkip()) return;
        if (session != null && session.isLoggedIn()) reload();
    }

    @Override
    protected void onPause() {
        resumeGate.onPause();
        super.onPause();
    }

    /**
     * 정기 일정과 열린 대화 상태를 백그라운드에서 읽어 화면에 표시한다.
     */
    private void reload() {
        // The loading placeholder appears only before the first result; later reloads keep the
        // current rows and show only the spinner.
        if (shown == null) showEmpty(getString(R.string.loading));
        findViewById(R.id.pageLoading).setVisibility(View.VISIBLE);
        int requestGeneration = ++loadGeneration;
        // Taken on the main thread so the worker uses a stable copy of the focus.
        String requestedFocus = pendingFocusId;
        io.execute(() -> {
            try {
                List<RecurringScheduleDto> models = session.api().recurringSchedules();
                String focus = requestedFocus;
                // When the focused id is absent from the list, that item is fetched by itself and
                // put in front of the list.
                if (!focus.isBlank() && indexOf(models, focus) < 0) {
                    try {
                        models = List.copyOf(java.util.stream.Stream.concat(
                            java.util.stream.Stream.of(session.api().recurringSchedule(focus)),
                            models.stream()).toList());
                    } catch (ApiClient.ApiErrorException error) {
                        // A 404 means the item is gone, so the focus is cleared and the list still
                        // shows. Any other error goes to the outer catch.
                        if (error.httpStatus() != 404) throw error;
                        focus = "";
                    }
                }
                // A pending turn is fetched only for a focused item; for the collection it stays
                // null.
                com.cyrotor.secretary.assistant.AssistantTurnDto pending = focus == null || focus.isBlank()
                    ? null : session.api().openAssistantForDto("RECURRING", focus);
                boolean resumable = DetailFocusHeader.hasPendingTurn(pending);
                String resolved = focus;
                List<RecurringScheduleDto> ordered = DetailRoutes.focusedFirst(models, focus, RecurringScheduleDto::id);
                runOnUiThread(() -> {
                    // Drops results that arrive after the screen closed or after a newer reload
                    // started.
                    if (isFinishing() || isDestroyed() || requestGeneration != loadGeneration) {
                        return;
                    }
                    findViewById(R.id.pageLoading).setVisibility(View.GONE);
                    if (resolved.isBlank() && askId.equals(pendingFocusId)) askId = "";
                    // Removing the extra keeps a recreated Activity from asking for the missing id
                    // again.
                    if (resolved.isBlank()) getIntent().removeExtra(EXTRA_ID);
                    pendingFocusId = resolved;
                    bind(ordered, pending);
                    if (resumable && resumedOpenTurn.compareAndSet(false, true)) {
                        PendingOperationCoordinator.resumeTurn(this, pending);
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed() || requestGeneration != loadGeneration) return;
                    findViewById(R.id.pageLoading).setVisibility(View.GONE);
                    // On the first load a failure leaves the tap-to-retry text; after that,
                    // existing rows stay and a notice is shown.
                    if (shown == null) {
                        showEmpty(getString(R.string.load_failed));
                    } else {
                        AppNotice.show(this, getString(R.string.load_failed), true);
                    }
                });
            }
        });
    }

    /** 정기 일정 목록과 대화 대상을 화면에 적용한다. */
    private void bind(List<RecurringScheduleDto> models, com.cyrotor.secretary.assistant.AssistantTurnDto pending) {
        shown = models;
        LinearLayout rows = findViewById(R.id.pageList);
        rows.removeAllViews();
        // Remove-all is only offered while there is something to remove.
        findViewById(R.id.pageMore).setVisibility(models.isEmpty() ? View.GONE : View.VISIBLE);
        if (models.isEmpty()) {
            // An empty list always targets the collection, whatever the focus or askId.
            String[] target = conversationTarget("");
            conversation.show(target[0], target[1]);
            showEmpty(getString(R.string.no_recurring_schedules));
            return;
        }
        // A blank message hides the empty text without clearing rows, so the rows added below
        // stay.
        showEmpty("");
        // The focus id takes priority over askId; with neither, the conversation covers the
        // collection.
        String[] target = conversationTarget(pendingFocusId.isBlank() ? askId : pendingFocusId);
        conversation.show(target[0], target[1]);
        for (RecurringScheduleDto model : models) {
            // Only ACTIVE counts as active; it picks the toggle label, the toggle's new value and
            // how much meta is shown.
            boolean active = model.status() == RecurringScheduleDto.Status.ACTIVE;
            View row = getLayoutInflater().inflate(R.layout.item_cell, rows, false);
            ((TextView) row.findViewById(R.id.titleText)).setText(DisplayText.cleanTechnical(model.title()));
            String detailText = DisplayText.oneLine(meta(model, active));
            TextView meta = row.findViewById(R.id.metaText);
            meta.setText(detailText);
            meta.setVisibility(detailText.isBlank() ? View.GONE : View.VISIBLE);
            ActionUi.row(row);
            String id = model.id();
            // Each row menu asks about, toggles or deletes the id captured for that row.
            row.setOnClickListener(view -> ConfirmAction.menu(view, ConfirmAction.Action.of(
                    getString(R.string.ask_one),
                    ConfirmAction.Role.PRIMARY,
                    () -> askAbout(id)), ConfirmAction.Action.of(
                            getString(active ? R.string.pause : R.string.enable),
                            ConfirmAction.Role.SECONDARY,
                            () -> setActive(id, !active)), ConfirmAction.Action.of(
                            getString(R.string.delete),
                            ConfirmAction.Role.DESTRUCTIVE,
                            () -> remove(id))));
            rows.addView(row);
        }
    }

    /** Returns the position of the item matching the given id, or -1. */
    private static int indexOf(List<RecurringScheduleDto> models, String id) {
        if (models == null || id == null || id.isBlank()) return -1;
        for (int i = 0; i < models.size(); i++) {
            // Matches with DetailRoutes.sameObject rather than String.equals.
            if (DetailRoutes.sameObject(models.get(i).id(), id)) return i;
        }
        return -1;
    }

    private String meta(RecurringScheduleDto model, boolean active) {
        // Builds "rule · time", then adds status, next run and holiday year when present, each
        // after " · ".
        String text = DisplayText.cleanTechnical(model.ruleLabel()) + " · "
                + DisplayText.cleanTechnical(model.timeOfDay().toString());
        String status = TodayCardActions.label(model.statusLabel(), active ? "" : getString(R.string.paused));
        if (!status.isBlank()) text += " · " + status;
        // Paused schedules stop after the status, leaving out the next run and holiday year.
        if (!active) return text;
        String nextRun = model.nextRunAt() == null ? "" : when(model.nextRunAt());
        if (!nextRun.isBlank()) text += " · " + getString(R.string.next_run, nextRun);
        Integer holidayYear = model.holidayCalendarYear();
        // Only a positive year is shown; null or 0 adds nothing.
        if (holidayYear != null && holidayYear > 0) {
            text += " · " + getString(R.string.holiday_calendar_year, holidayYear);
        }
        return text;
    }

    private String when(java.time.Instant value) {
        try {
            java.time.ZoneId zone = AccountZones.of(session);
            // Formats the instant in the account's zone, using a pattern read from the app copy.
            return java.time.format.DateTimeFormatter
                    .ofPattern(com.cyrotor.secretary.SecretaryApp.copy("ui_lifehub_copy_010")).withZone(zone).format(value);
        } catch (Exception error) {
            // Any failure in zone lookup or formatting is rethrown with the cause attached; bind
            // does not catch it.
            throw new IllegalStateException("recurring schedule nextRunAt is invalid", error);
        }
    }

    private void askAbout(String id) {
        // Null becomes "", which conversationTarget treats as the whole collection.
        askId = id == null ? "" : id;
        conversation.show("RECURRING", askId);
        conversation.focusInput();
    }

    private void setActive(String id, boolean value) {
        io.execute(() -> {
            try {
                // Asks to toggle the enabled flag by preparing an UPDATE act; the coordinator
                // decides what follows and calls reload when it goes ahead.
                org.json.JSONObject patch = new org.json.JSONObject().put("enabled", value);
                com.cyrotor.secretary.assistant.AssistantTurnDto update = session.api()
                    .prepareAssistantActDto("RECURRING", id, "UPDATE", patch);
                runOnUiThread(() -> {
                    // A false result means the coordinator did not accept the turn, so a failure
                    // notice is shown.
                    if (!PendingOperationCoordinator.handleResult(this, update, this::reload)) {
                        AppNotice.show(this, findViewById(R.id.pageRoot), null,
                            getString(R.string.operation_failed), true);
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> AppNotice.show(this, findViewById(R.id.pageRoot), null,
                        getString(R.string.operation_failed), true));
            }
        });
    }

    private void remove(String id) {
        // Set.add returns false while the same id is still being deleted.
        if (!removing.add(id)) return;
        removals.execute(() -> {
            try {
                com.cyrotor.secretary.assistant.AssistantTurnDto delete = session.api()
                    .commitAssistantActDto("RECURRING", id, "DELETE", null);
                runOnUiThread(() -> {
                    // Cleared before the result is handled, so a failed delete can be tried again.
                    removing.remove(id);
                    if (!PendingOperationCoordinator.handleResult(this, delete, () -> reloadAfterRemoval(id))) {
                        AppNotice.show(this, findViewById(R.id.pageRoot), null,
                            getString(R.string.delete_failed), true);
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> { removing.remove(id); AppNotice.show(this, getString(R.string.delete_failed), true); });
            }
        });
    }

    private void removeAll() {
        removals.execute(() -> {
            try {
                com.cyrotor.secretary.assistant.AssistantTurnDto delete = session.api()
                    .prepareAssistantActDto("RECURRING", "ALL", "DELETE");
                runOnUiThread(() -> {
                    if (!PendingOperationCoordinator.handleResult(this, delete, () -> reloadAfterRemoval(null))) {
                        AppNotice.show(this, findViewById(R.id.pageRoot), null,
                            getString(R.string.delete_failed), true);
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> AppNotice.show(this, findViewById(R.id.pageRoot), null,
                    getString(R.string.delete_failed), true));
            }
        });
    }

    private void reloadAfterRemoval(String id) {
        // A null id means remove-all, which clears the focus whatever it was.
        if (id == null || DetailRoutes.sameObject(id, pendingFocusId)) {
            pendingFocusId = "";
            getIntent().removeExtra(EXTRA_ID);
        }
        if (id == null || id.equals(askId)) askId = "";
        // Updates the rows at once without the removed item, or with none for remove-all, before
        // the server list returns.
        if (shown != null) bind(id == null ? List.of()
            : shown.stream().filter(model -> !id.equals(model.id())).toList(), null);
        reload();
    }

    private void showEmpty(String message) {
        TextView empty = findViewById(R.id.emptyText);
        // A null or blank message hides the text.
        boolean visible = message != null && !message.isBlank();
        empty.setText(message);
        empty.setVisibility(visible ? View.VISIBLE : View.GONE);
        // The load-failure message doubles as a retry button.
        boolean retry = getString(R.string.load_failed).equals(message);
        // The listener is cleared for every other message, so only the failure text retries.
        empty.setOnClickListener(retry ? view -> reload() : null);
        // A visible message replaces the list, leaving no stale rows under it.
        if (visible) ((LinearLayout) findViewById(R.id.pageList)).removeAllViews();
    }

    /** Stops request workers owned by this screen. */
    @Override protected void onDestroy() { io.shutdown(); removals.shutdown(); super.onDestroy(); }
}
