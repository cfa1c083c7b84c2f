/*
 * Shows one matter's detail screen. It reads the matter id from the launching intent, paints a
 * cached snapshot first, then fetches fresh data on a single-thread executor and binds it on the
 * UI thread. bind fills the header, goal, pending goal change, next step, linked tasks, references
 * and the collapsible timeline, and loadPending adds a pending-operation card. Secondary actions
 * are offered through ConfirmAction menus: archive, restore, delete, status, postpone,
 * proactivity, attach, detach and risks. Each sends an assistant act request off the main thread
 * and passes the outcome to PendingOperationCoordinator.handleResult, with reload as the
 * follow-up, or finish for delete. The delete idempotency id, its cancel flag and the timeline
 * expansion survive recreation through the saved instance state.
 */
package com.cyrotor.secretary.ui.matter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SecretaryApp;
import com.cyrotor.secretary.assistant.AssistantCoordinator;
import com.cyrotor.secretary.assistant.AssistantTurnDto;
import com.cyrotor.secretary.network.dto.CalendarDto;
import com.cyrotor.secretary.network.dto.MatterDto;
import com.cyrotor.secretary.network.dto.MatterRiskDto;
import com.cyrotor.secretary.network.dto.ScheduleDto;
import com.cyrotor.secretary.reminder.LocalScheduleStatus;
import com.cyrotor.secretary.session.AccountZones;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.ConfirmAction;
import com.cyrotor.secretary.ui.DisplayText;
import com.cyrotor.secretary.ui.WheelDateTimePicker;
import com.cyrotor.secretary.ui.home.HomeActivity;
import com.cyrotor.secretary.ui.home.PageRefreshGate;
import com.cyrotor.secretary.ui.life.DecideDetailActivity;
import com.cyrotor.secretary.ui.life.ExpiryDetailActivity;
import com.cyrotor.secretary.ui.life.LifeItemDetailActivity;
import com.cyrotor.secretary.ui.life.LifeLabels;
import com.cyrotor.secretary.ui.life.WaitDetailActivity;
import com.cyrotor.secretary.ui.material.MaterialActivity;
import com.cyrotor.secretary.ui.today.DetailHierarchy;
import com.cyrotor.secretary.ui.today.DetailResumeGate;
import com.cyrotor.secretary.ui.today.DetailSecretaryEntry;
import com.cyrotor.secretary.ui.today.OccasionDetailActivity;
import com.cyrotor.secretary.ui.today.PendingOperationCoordinator;
import com.cyrotor.secretary.ui.today.PendingOperationUiModel;
import com.cyrotor.secretary.ui.today.PendingOperationView;
import com.cyrotor.secretary.ui.today.ScheduleDetailActivity;
import com.cyrotor.secretary.ui.today.TodayCardActions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** 命题详情页:目标、下一步、关联任务与引用、进展时间线,次要动作收入"更多"菜单。 */
public class MatterDetailActivity extends LockedActivity {
    /**
     * Intent extra key for the matter id. onCreate finishes at once when this extra is missing or
     * blank.
     */
    public static final String EXTRA_ID = "id";

    private SessionStore session;
    private AssistantCoordinator coordinator;
    private PendingOperationCoordinator pending;
    private DetailSecretaryEntry secretaryEntry;
    /**
     * Every network call and act request runs on this one worker thread, so requests execute one
     * at a time in submission order. onDestroy shuts it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private String matterId;
    /**
     * The last bound DTO. It stays null until a cache hit or a network bind, and many methods
     * treat null as nothing loaded yet.
     */
    private MatterDto matter;
    /**
     * Set just before a secretary draft conversation is opened, so the next onResume reloads even
     * when resumeGate would skip it.
     */
    private boolean refreshAfterConversation;
    /**
     * Selects which one of the loading, content and error views is visible.
     */
    private enum DetailState { LOADING, READY, ERROR }
    /**
     * Whether the timeline rows are shown. It is restored from saved state and flipped by tapping
     * progressHead.
     */
    private boolean timelineExpanded;

    /**
     * Starts this screen for the given matter id without checking it. onCreate rejects a null or
     * blank id.
     */
    public static void open(Context context, String id) {
        Intent intent = new Intent(context, MatterDetailActivity.class);
        intent.putExtra(EXTRA_ID, id);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionStore(this);
        coordinator = new AssistantCoordinator(this);
        pending = new PendingOperationCoordinator(this, session.api(), io);
        matterId = getIntent().getStringExtra(EXTRA_ID);
        // Restores the delete idempotency id and its flag before any other work, so a delete
        // retried after recreation reuses the same id. With no saved state the id is an empty
        // string, which deleteMatter treats as having no id.
        deleteClientOpId = savedInstanceState != null
                ? savedInstanceState.getString(STATE_DELETE_CLIENT_OP_ID, "") : "";
        deleteCancelLinkedTasks = savedInstanceState != null
                && savedInstanceState.getBoolean("deleteCancelLinkedTasks");
        // Leaves before setContentView when the user is logged out or there is no id, so none of
        // the view lookups below ever run without a layout.
        if (!session.isLoggedIn() || matterId == null || matterId.isBlank()) { finish(); return; }
        // Draws edge to edge. The insets listener below adds the system bar padding back by hand.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_matter_detail);
        secretaryEntry = new DetailSecretaryEntry(this, session);
        setDetailState(DetailState.LOADING);
        timelineExpanded = savedInstanceState != null
                && savedInstanceState.getBoolean("timelineExpanded");
        ActionUi.primary(findViewById(R.id.detailRetry));
        findViewById(R.id.detailRetry).setOnClickListener(view -> reload());
        // Pads the root by the safe bar insets. The bottom padding is the larger of keyboard and
        // nav bar height, for example a 48px bar with an 800px keyboard gives 800. Returning
        // CONSUMED stops child views from receiving the insets again.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.detailRoot), (view, insets) -> {
            Insets bars = ActionUi.safeInsets(insets);
            Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, Math.max(keyboard.bottom, bars.bottom));
            return WindowInsetsCompat.CONSUMED
;
        });
        findViewById(R.id.backButton).setOnClickListener(view -> finish());
        ActionUi.icon(findViewById(R.id.backButton));
        ActionUi.icon(findViewById(R.id.moreButton));
        ActionUi.primary(findViewById(R.id.planCell));
        findViewById(R.id.planCell).setOnClickListener(view ->
                PlanReviewActivity.open(this, matterId));
        // The header tap re-renders only the timeline section and leaves the rest of the bound
        // screen alone.
        findViewById(R.id.progressHead).setOnClickListener(view -> {
            timelineExpanded = !timelineExpanded;
            renderTimeline();
        });
        findViewById(R.id.moreButton).setOnClickListener(view -> showManageMenu());
        // 先用缓存快照渲染,再后台刷新
        try {
            // A cache hit is bound and shown as READY right away, and reload still runs afterwards
            // to refresh it. A corrupt snapshot that makes decode throw a RuntimeException is only
            // logged, and the screen stays LOADING until the network answers.
            JSONObject cacheDto = session.pageSnapshots().readObject("matter.detail", matterId);
            if (cacheDto != null) { bind(MatterDto.decode(cacheDto)); setDetailState(DetailState.READY); }
        } catch (RuntimeException defect) {
            Log.w("MatterDetail", "Invalid cached detail", defect);
        }
        reload();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skips the reload only when the gate asks for a skip and no secretary conversation was
        // opened. Otherwise the flag is cleared, so one conversation causes exactly one forced
        // reload.
        if (resumeGate.shouldSkip() && !refreshAfterConversation) {
            return;
        } else {
            refreshAfterConversation = false;
        }
        reload();
    }

    @Override
    protected void onPause() {
        // Tells the resume gate about the pause before the superclass runs, so the gate can decide
        // the next onResume.
        resumeGate.onPause();
        super.onPause();
    }

    /**
     * The no-argument form always marks the refresh as user-initiated when it reaches refreshGate.
     */
    private void reload() { reload(true); }

    private void reload(boolean userInitiated) {
        // No work is done for an activity that is going away.
        if (isFinishing() || isDestroyed()) return;
        // Returns without fetching when refreshGate refuses at the current elapsedRealtime. An
        // accepted begin is followed on the UI thread by succeeded or failed, as long as the
        // activity is still alive.
        if (!refreshGate.begin(android.os.SystemClock.elapsedRealtime(), userInitiated)) return;
        // The spinner appears only when nothing is bound yet, so cached or earlier content stays
        // visible during a refresh.
        if (matter == null) setDetailState(DetailState.LOADING);
        io.execute(() -> {
            try {
                // This local shadows the field. bind is what assigns the field.
                MatterDto matter = session.api().matter(matterId);
                // A failure to write the snapshot is logged, and the fresh data is still shown.
                try { session.pageSnapshots().writeObject("matter.detail", matterId, matter.encode()); }
                catch (RuntimeException ignored) { Log.w("MatterDetail", "Could not cache detail", ignored); }
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed()) {
                        refreshGate.succeeded(android.os.SystemClock.elapsedRealtime());
                        // bind runs first so the matter field and views are set before the state
                        // turns READY. After that, loadPending fetches the pending-operation card
                        // for this matter.
                        bind(matter); setDetailState(DetailState.READY); loadPending();
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed()) {
                        refreshGate.failed();
                        // The full error view with Retry appears only when nothing has been shown.
                        // If data was already bound, it stays on screen and a failure notice is
                        // shown on top.
                        if (matter == null) setDetailState(DetailState.ERROR);
                        else AppNotice.show(this, SecretaryApp.failureCopy(error), true);
                    }
                });
            }
        });
    }

    /**
     * Loads the pending assistant operation for this matter. The callback stores the response in
     * openTurn and binds the card views. loadPending itself is passed as the retry action, so a
     * retry goes through the same path.
     */
    private void loadPending() {
        pending.load("MATTER", matterId, model -> {
            openTurn = model.response();
            PendingOperationView.bindModel(this, model, this::loadPending,
                    findViewById(R.id.pendingText), findViewById(R.id.pendingHead));
            // The card is shown only after loading ends, and only when an operation blocks
            // actions, the load failed, or the operation is in the FAILED state.
            boolean visible = !model.loading()
                    && (model.blocksAction() || model.loadFailed()
                    || model.state() == PendingOperationUiModel.State.FAILED);
            findViewById(R.id.pendingCard).setVisibility(visible ? View.VISIBLE : View.GONE);
            // Once a load succeeds with nothing blocking, the stored delete id is cleared, so the
            // next delete request gets a fresh UUID instead of reusing the old one.
            if (!model.loading() && !model.loadFailed() && !model.blocksAction()) deleteClientOpId = "";
        });
    }

    private void setDetailState(DetailState state) {
        // Hides the secretary entry in LOADING and ERROR. READY leaves it as bind configured it.
        if (state != DetailState.READY && secretaryEntry != null) secretaryEntry.hide();
        View loading = findViewById(R.id.detailLoading);
        View scroll = findViewById(R.id.detailScroll);
        View error = findViewById(R.id.detailError);
        // Does nothing when any of the three state views is missing from the layout.
        if (loading == null || scroll == null || error == null) return;
        loading.setVisibility(state == DetailState.LOADING ? View.VISIBLE : View.GONE);
        scroll.setVisibility(state == DetailState.READY ? View.VISIBLE : View.GONE);
        error.setVisibility(state == DetailState.ERROR ? View.VISIBLE : View.GONE);
        // The More menu can only be opened in READY, so its actions normally see a bound matter.
        findViewById(R.id.moreButton).setVisibility(state == DetailState.READY ? View.VISIBLE : View.GONE);
    }

    private void bind(MatterDto matter) {
        this.matter = matter;
        // The entry is given the context summary built from the matter now being bound. This works
        // because this.matter was assigned on the line above.
        secretaryEntry.bind("MATTER", matterId, matter.title(), conversationSummary(), MatterPresentation.ongoing(matter));
        // Delete is offered as the trailing action only for archived matters. For any other
        // matter, a null listener is passed.
        secretaryEntry.setTrailingAction(R.string.delete, R.drawable.ic_trash,
                matter.archived() ? view -> chooseClosure(true) : null);
        String ms = LifeLabels.matterStatus(this, matter.status());
        // A blank next action is replaced by placeholder text only while the matter is ongoing. A
        // finished matter keeps the blank title.
        String nextTitle = DisplayText.cleanTechnical(MatterPresentation.nextActionTitle(matter));
        if (nextTitle.isBlank() && MatterPresentation.ongoing(matter)) {
            nextTitle = getString(R.string.matter_next_empty);
        }
        DetailHierarchy.bind(this, new DetailHierarchy.Layer(
                DisplayText.cleanTechnical(matter.title()), ms,
                DisplayText.cleanTechnical(matter.goal()), nextTitle));
        // 状态行:状态 + 截止时间
        TextView meta = findViewById(R.id.metaText);
        String deadline = deadlineLabel(matter);
        // Joins status and deadline with a middle dot, for example status "Paused" with deadline
        // "Due Friday" gives "Paused · Due Friday". Without a deadline only the status is shown.
        meta.setText(deadline.isBlank() ? ms : ms + " \u00b7 " + deadline);
        ActionUi.status(meta);
        // 目标
        String goal = DisplayText.cleanTechnical(matter.goal()).trim();
        findViewById(R.id.goalText).setVisibility(goal.isBlank() ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(R.id.goalText)).setText(goal);
        // 待确认的目标变更
        String pendingChange = matter.pendingChange() == null ? "" : matter.pendingChange();
        boolean pendingVisible = !pendingChange.isBlank();
        findViewById(R.id.focusHead).setVisibility(pendingVisible ? View.VISIBLE : View.GONE);
        findViewById(R.id.focusText).setVisibility(pendingVisible ? View.VISIBLE : View.GONE);
        if (pendingVisible) {
            ActionUi.text(findViewById(R.id.focusText));
            ((TextView) findViewById(R.id.focusText)).setText(R.string.goal_pending);
            // Tapping asks for confirmation before applyChange sends the request.
            findViewById(R.id.focusText).setOnClickListener(view -> ConfirmAction.ask(this,
                    getString(R.string.apply_goal_change), getString(R.string.apply), this::applyChange));
        }
        // The next card is hidden only when there is no next title and the matter is not ongoing.
        // An ongoing matter always shows it, with the placeholder if needed.
        findViewById(R.id.nextCard).setVisibility(nextTitle.isBlank() && !MatterPresentation.ongoing(matter)
                ? View.GONE : View.VISIBLE);
        findViewById(R.id.nextHead).setVisibility(View.VISIBLE);
        TextView nt = findViewById(R.id.nextText);
        nt.setVisibility(View.VISIBLE);
        nt.setText(nextTitle);
        nt.setTextColor(getColor(R.color.ink));
        View nextRow = findViewById(R.id.nextRow);
        // Resets the row to plain, non-clickable text on every bind. bind reuses the same views,
        // so a listener or chevron from an earlier bind would otherwise remain.
        nextRow.setOnClickListener(null); nextRow.setClickable(false); nextRow.setFocusable(false);
        nextRow.setBackground(null); nextRow.setMinimumHeight(0);
        TextView nextMeta = findViewById(R.id.nextMeta); nextMeta.setVisibility(View.GONE);
        findViewById(R.id.nextChevron).setVisibility(View.GONE);
        MatterPresentation.ongoing(matter);
        // Uses the raw title rather than the cleaned one, because it is compared for equality with
        // the raw titles of references and actions.
        String activeNext = MatterPresentation.nextActionTitle(matter);
        // Looks for WAIT references and PENDING tasks whose title exactly equals the next-action
        // title.
        List<MatterDto.Reference> waitRefs = matter.references().stream()
                .filter(reference -> reference.type() == MatterDto.ReferenceType.WAIT
                        && reference.title().equals(activeNext)).toList();
        List<ScheduleDto> activeTasks = matter.actions().stream()
                .filter(action -> action.status() == LocalScheduleStatus.PENDING
                        && action.title().equals(activeNext)).toList();
        // The row becomes a link only when exactly one match exists and it is of a single kind.
        // For example, one WAIT reference and no tasks opens the wait detail, while one of each,
        // or two tasks, leaves plain text.
        if (waitRefs.size() == 1 && activeTasks.isEmpty()) {
            MatterDto.Reference ref = waitRefs.get(0);
            ActionUi.row(nextRow);
            nextRow.setOnClickListener(view -> openReference(ref));
            findViewById(R.id.nextChevron).setVisibility(View.VISIBLE);
        } else if (activeTasks.size() == 1 && waitRefs.isEmpty()) {
            ScheduleDto task = activeTasks.get(0); ActionUi.row(nextRow);
            nextRow.setOnClickListener(view -> ScheduleDetailActivity.open(this, task.id()));
            findViewById(R.id.nextChevron).setVisibility(View.VISIBLE);
            // Shows the task start in the account time zone, formatted relative to today in that
            // zone.
            if (task.startAt() != null) { java.time.ZoneId zone = AccountZones.of(session); nextMeta.setText(DisplayText.dateTime(task.startAt().toString(), zone, java.time.LocalDate.now(zone))); nextMeta.setVisibility(View.VISIBLE); }
        }
        // 关联任务
        List<ScheduleDto> actions = uniqueActions(matter.actions());
        boolean hasActions = !actions.isEmpty();
        // The header adds "done of total" progress only when MatterFragment counts at least one
        // action. With a zero count, only the title is shown.
        int totalActions = MatterFragment.actionCount(matter);
        ((TextView) findViewById(R.id.actionHead)).setText(totalActions == 0
                ? getString(R.string.matter_tasks_title)
                : getString(R.string.matter_tasks_title) + " \u00b7 "
                + getString(R.string.matter_action_progress,
                        MatterFragment.completedActionCount(matter), totalActions));
        // Header and list are hidden when the de-duplicated list is empty, whatever the count.
        findViewById(R.id.actionHead).setVisibility(hasActions ? View.VISIBLE : View.GONE);
        findViewById(R.id.actionList).setVisibility(hasActions ? View.VISIBLE : View.GONE);
        LinearLayout actionList = findViewById(R.id.actionList);
        // Cleared before refilling, because bind runs again after each reload.
        actionList.removeAllViews();
        for (ScheduleDto action : actions) {
            String actionId = action.id();
            // The meta line is type, status and calendar joined by middle dots, with blank parts
            // skipped. TodayCardActions.label picks between the server status label and the local
            // one.
            actionList.addView(row(DisplayText.cleanTechnical(action.title()),
                    DisplayText.oneLine(join(typeLabel(action.itemType()),
                            TodayCardActions.label(action.statusLabel(), statusLabel(action.status())), calendarMeta(action.calendarName(), action.calendarStatus()))),
                    view -> ScheduleDetailActivity.open(this, actionId),
                    view -> { ConfirmAction.ask(this,
                            getString(R.string.detach_todo_q), getString(R.string.detach_todo),
                            ConfirmAction.Role.SECONDARY, () -> detach(actionId)); return true; }));
        }
        List<MatterDto.Reference> references = matter.references();
        boolean hasReferences = !references.isEmpty();
        findViewById(R.id.referenceHead).setVisibility(hasReferences ? View.VISIBLE : View.GONE);
        findViewById(R.id.referenceList).setVisibility(hasReferences ? View.VISIBLE : View.GONE);
        if (hasReferences) {
            LinearLayout referenceList = findViewById(R.id.referenceList);
            referenceList.removeAllViews();
            for (MatterDto.Reference ref : references) {
                // The enum name drives both the label and the navigation in openReference.
                String type = ref.type().name();
                String refId = ref.id();
                referenceList.addView(row(DisplayText.cleanTechnical(ref.title()),
                        DisplayText.cleanTechnical(referenceTypeLabel(type)), view -> openReference(ref),
                        !"OCCASION".equals(type) ? null : view -> {
                            ConfirmAction.ask(this,
                                    getString(R.string.detach_occasion_q), getString(R.string.detach_todo),
                                    ConfirmAction.Role.SECONDARY, () -> detachOccasion(refId));
                            return true;
                        }));
            }
        }
        // The timeline renders last, using the matter just assigned.
        renderTimeline();
    }

    /**
     * Reads the matter field, so it runs only after a bind. Its callers are bind and the header,
     * which is shown only after bind.
     */
    private void renderTimeline() {
        LinearLayout timeline = findViewById(R.id.timelineList);
        timeline.removeAllViews();
        List<MatterDto.TimelineEntry> entries = matter.timeline();
        // The header shows whenever entries exist. The list shows only when entries exist and the
        // section is expanded.
        timeline.setVisibility(!entries.isEmpty() && timelineExpanded ? View.VISIBLE : View.GONE);
        TextView progressHead = findViewById(R.id.progressHead);
        progressHead.setVisibility(!entries.isEmpty() ? View.VISIBLE : View.GONE);
        progressHead.setText(getString(R.string.matter_progress_count, entries.size()));
        progressHead.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
                timelineExpanded ? R.drawable.ic_chevron_up
                        : R.drawable.ic_chevron_down, 0);
        // The accessibility state names what a tap will do next: collapse when expanded, expand
        // when collapsed.
        ViewCompat.setStateDescription(progressHead, getString(timelineExpanded
                ? R.string.collapse_section : R.string.expand_section));
        ActionUi.row(progressHead);
        // When collapsed, the rows are not built at all, so nothing is formatted.
        if (!timelineExpanded) return;
        // The pattern comes from a string resource, and the zone from the session's timezone id.
        // ZoneId.of throws if that id is not a valid zone.
        java.time.format.DateTimeFormatter iso = java.time.format.DateTimeFormatter.ofPattern(getString(R.string.date_md_hm)).withZone(java.time.ZoneId.of(session.timezone()));
        for (MatterDto.TimelineEntry entry : entries) {
            timeline.addView(row(DisplayText.cleanTechnical(entry.summary()),
                    iso.format(entry.createdAt()), null, null));
        }
    }

    /**
     * The archived flag is read on the worker thread at run time. An archived matter gets RESTORE,
     * where cancelLinkedTasks is not sent. Any other matter gets ARCHIVE, which carries the flag.
     */
    private void toggleArchive(boolean cancelLinkedTasks) {
        io.execute(() -> {
            try {
                if (matter != null && matter.archived()) {
                    AssistantTurnDto outcome = session.api().commitAssistantActDto("MATTER",
                            matterId, "RESTORE", new JSONObject());
                    runOnUiThread(() -> {
                        // When handleResult returns false, a generic failure notice is shown.
                        // reload is the follow-up handed to handleResult.
                        if (!PendingOperationCoordinator.handleResult(this, outcome, this::reload)) {
                            AppNotice.show(this, getString(R.string.operation_failed), true);
                        }
                    });
                    return;
                }
                AssistantTurnDto outcome = session.api().commitAssistantActDto("MATTER",
                        matterId, "ARCHIVE", new JSONObject()
                                .put("cancelLinkedTasks", cancelLinkedTasks));
                runOnUiThread(() -> {
                    if (!PendingOperationCoordinator.handleResult(this, outcome, this::reload)) {
                        AppNotice.show(this, getString(R.string.operation_failed), true);
                    }
                });
            } catch (Exception error) {
                // Network and JSON exceptions both end in the same failure notice.
                runOnUiThread(() -> AppNotice.show(this, getString(R.string.operation_failed), true));
            }
        });
    }

    /** 合并待办(从"更多"菜单进入)。 */
    private void mergeOpen() {
        // Lists the user's open schedules as choices. Each choice asks for confirmation before
        // calling attach.
        io.execute(() -> {
            try {
                List<ScheduleDto> open = session.api().openSchedules();
                runOnUiThread(() -> {
                    // With no open items, a notice is shown that is not marked as an error, and no
                    // menu opens.
                    if (open.isEmpty()) {
                        AppNotice.show(this, getString(R.string.no_open_todos), false);
                        return;
                    }
                    List<ConfirmAction.Action> actions = new ArrayList<>();
                    for (ScheduleDto schedule : open) {
                        // The id is copied into a local so each lambda captures its own schedule.
                        String scheduleId = schedule.id();
                        actions.add(ConfirmAction.Action.of(schedule.title(),
                                ConfirmAction.Role.SECONDARY,
                                () -> ConfirmAction.ask(this,
                                        getString(R.string.merge_todo_q),
                                        getString(R.string.merge_todo), () -> attach(scheduleId))));
                    }
                    ConfirmAction.choose(this, getString(R.string.merge_todo),
                            actions.toArray(new ConfirmAction.Action[0]));
                });
            } catch (Exception error) {
                runOnUiThread(() -> AppNotice.show(this, getString(R.string.todo_load_failed), true));
            }
        });
    }

    /**
     * Sends ATTACH with the chosen scheduleId, then reloads through handleResult.
     */
    private void attach(String scheduleId) {
        io.execute(() -> {
            try {
                JSONObject arguments = new JSONObject().put("scheduleId", scheduleId);
                AssistantTurnDto outcome = session.api().commitAssistantActDto("MATTER",
                        matterId, "ATTACH", arguments);
                runOnUiThread(() -> {
                    if (!PendingOperationCoordinator.handleResult(this, outcome, this::reload)) {
                        AppNotice.show(this, getString(R.string.attach_failed), true);
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> AppNotice.show(this, getString(R.string.attach_failed), true));
            }
        });
    }

    /**
     * Sends DETACH keyed by scheduleId.
     */
    private void detach(String scheduleId) {
        io.execute(() -> {
            try {
                JSONObject arguments = new JSONObject().put("scheduleId", scheduleId);
                AssistantTurnDto outcome = session.api().commitAssistantActDto("MATTER",
                        matterId, "DETACH", arguments);
                runOnUiThread(() -> {
                    if (!PendingOperationCoordinator.handleResult(this, outcome, this::reload)) {
                        AppNotice.show(this, getString(R.string.detach_failed), true);
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> AppNotice.show(this, getString(R.string.detach_failed), true));
            }
        });
    }

    /**
     * Uses the same DETACH act as detach, but keys the argument as occasionId instead of
     * scheduleId.
     */
    private void detachOccasion(String occasionId) {
        io.execute(() -> {
            try {
                JSONObject arguments = new JSONObject().put("occasionId", occasionId);
                AssistantTurnDto outcome = session.api().commitAssistantActDto("MATTER",
                        matterId, "DETACH", arguments);
                runOnUiThread(() -> {
                    if (!PendingOperationCoordinator.handleResult(this, outcome, this::reload)) {
                        AppNotice.show(this, getString(R.string.detach_failed), true);
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> AppNotice.show(this, getString(R.string.detach_failed), true));
            }
        });
    }

    private void openReference(MatterDto.Reference reference) {
        // Navigates by the reference's enum name. A null reference, or a type not listed below,
        // throws IllegalStateException on the UI thread.
        if (reference == null) throw new IllegalStateException("matter reference is missing");
        String type = reference.type().name();
        String id = reference.id();
        // LIST, NOTE and DECISION all open LifeItemDetailActivity with their type string. LEDGER
        // opens DecideDetailActivity with its type.
        if ("LIST".equals(type)) {
            LifeItemDetailActivity.open(this, "LIST", id);
        } else if ("WAIT".equals(type)) {
            WaitDetailActivity.open(this, id);
        } else if ("EXPIRY".equals(type)) {
            ExpiryDetailActivity.open(this, id);
        } else if ("NOTE".equals(type) || "DECISION".equals(type)) {
            LifeItemDetailActivity.open(this, type, id);
        } else if ("LEDGER".equals(type)) {
            DecideDetailActivity.open(this, type, id);
        } else if ("OCCASION".equals(type)) {
            OccasionDetailActivity.open(this, id);
        } else {
            throw new IllegalStateException("matter reference type is unsupported");
        }
    }

    private String referenceTypeLabel(String type) {
        // Trims and upper-cases the type with the ROOT locale. null becomes "", which falls to
        // default and throws, so bind fails on any type outside these seven.
        return switch (type == null ? "" : type.trim().toUpperCase(Locale.ROOT)) {
            case "LIST" -> getString(R.string.list_title);
            case "WAIT" -> getString(R.string.wait_title);
            case "LEDGER" -> getString(R.string.ledger_title);
            case "NOTE" -> getString(R.string.notes);
            case "DECISION" -> getString(R.string.decision_log);
            case "EXPIRY" -> getString(R.string.expiry_title);
            case "OCCASION" -> getString(R.string.occasion_reference);
            default -> throw new IllegalStateException("matter reference type is unknown");
        };
    }

    /**
     * Sends UPDATE with applyPending set to true, which applies the goal change the matter holds.
     */
    private void applyChange() {
        io.execute(() -> {
            try {
                JSONObject arguments = new JSONObject().put("applyPending", true);
                AssistantTurnDto outcome = session.api().commitAssistantActDto("MATTER",
                        matterId, "UPDATE", arguments);
                runOnUiThread(() -> {
                    if (!PendingOperationCoordinator.handleResult(this, outcome, this::reload)) {
                        AppNotice.show(this, getString(R.string.apply_failed), true);
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> AppNotice.show(this, getString(R.string.apply_failed), true));
            }
        });
    }

    /**
     * Offers three levels, with IMPORTANT given the primary role. Each choice calls setProactivity
     * with its wire value.
     */
    private void cycleProactivity() {
        ConfirmAction.choose(this, getString(R.string.proactivity),
                ConfirmAction.Action.of(getString(R.string.less_nudge), ConfirmAction.Role.SECONDARY,
                        () -> setProactivity("LOW")),
                ConfirmAction.Action.of(getString(R.string.normal), ConfirmAction.Role.SECONDARY,
                        () -> setProactivity("NORMAL")),
                ConfirmAction.Action.of(getString(R.string.important), ConfirmAction.Role.PRIMARY,
                        () -> setProactivity("IMPORTANT")));
    }

    /** 命题顺延写入参数:类型、编号、动作、目标时间。 */
    public static String[] postponeAct(String matterId, String dueAt) {
        // Builds a four-slot array of type, id, action and target, with null turned into "" and
        // whitespace trimmed. For example, (" m1 ", null) gives ["MATTER","m1","POSTPONE",""],
        // which postponeTo rejects.
        return new String[] {
                "MATTER",
                matterId == null ? "" : matterId.trim(),
                "POSTPONE",
                dueAt == null ? "" : dueAt.trim()};
    }

    private void pickPostpone() {
        java.time.ZoneId zone = AccountZones.of(session);
        // A matter with no dueAt gets a date-only picker, seeded with dueDate or with today in the
        // account zone. It sends dueDate as an ISO yyyy-MM-dd string.
        if (matter != null && matter.dueAt() == null) {
            java.time.LocalDate seed = matter.dueDate() == null
                    ? java.time.LocalDate.now(zone) : matter.dueDate();
            WheelDateTimePicker.showDate(this, seed,
                    value -> postponeTo("dueDate", value.toString()));
            return;
        }
        // The default seed is seven days from now in the account zone, with seconds and nanos
        // cleared. It is replaced by the existing dueAt when one is set. A null matter also falls
        // through to this date-time path.
        java.time.LocalDateTime seed = java.time.Instant.now(java.time.Clock.systemUTC())
                .atZone(zone).toLocalDateTime().plusDays(7).withSecond(0).withNano(0);
        if (matter != null && matter.dueAt() != null) {
            seed = java.time.LocalDateTime.ofInstant(matter.dueAt(), zone);
        }
        WheelDateTimePicker.showDateTime(this, seed,
                value -> postponeTo("dueAt", value.atZone(zone).toInstant().toString()));
    }

    private void postponeTo(String field, String target) {
        // Checks the id and target through postponeAct. If either is blank, a notice is shown and
        // no request is sent.
        String[] act = postponeAct(matterId, target);
        if (act[1].isBlank() || act[3].isBlank()) {
            AppNotice.show(this, getString(R.string.reschedule_failed), true);
            return;
        }
        io.execute(() -> {
            try {
                // The field name becomes the argument key, either dueDate or dueAt. The request
                // goes through prepareAssistantActDto rather than commit.
                JSONObject arguments = new JSONObject().put(field, act[3]);
                AssistantTurnDto outcome = session.api().prepareAssistantActDto(
                        act[0], act[1], act[2], arguments);
                runOnUiThread(() -> {
                    if (!PendingOperationCoordinator.handleResult(this, outcome, this::reload)) {
                        AppNotice.show(this, getString(R.string.reschedule_failed), true);
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> AppNotice.show(this, getString(R.string.reschedule_failed), true));
            }
        });
    }

    /** 状态三选:暂停、完成、撤下。 */
    private void cycleStatus() {
        // Each option maps to a MatterStatusDto value. COMPLETED and CANCELLED use the Action.of
        // overload that takes an extra string, and CANCELLED has the destructive role.
        ConfirmAction.choose(this, getString(R.string.matter_status),
                ConfirmAction.Action.of(getString(R.string.pause), ConfirmAction.Role.SECONDARY,
                        () -> setStatus(MatterStatusDto.PAUSED)),
                ConfirmAction.Action.of(getString(R.string.complete_matter_action),
                        ConfirmAction.Role.SECONDARY, getString(R.string.complete_matter),
                        () -> setStatus(MatterStatusDto.COMPLETED)),
                ConfirmAction.Action.of(getString(R.string.cancel_item),
                        ConfirmAction.Role.DESTRUCTIVE, getString(R.string.cancel_matter),
                        () -> setStatus(MatterStatusDto.CANCELLED)));
    }

    private void setProactivity(String level) {
        // Sends UPDATE with the chosen proactivity level through prepareAssistantActDto.
        io.execute(() -> {
            try {
                JSONObject arguments = new JSONObject().put("proactivity", level);
                AssistantTurnDto outcome = session.api().prepareAssistantActDto("MATTER",
                        matterId, "UPDATE", arguments);
                runOnUiThread(() -> {
                    if (!PendingOperationCoordinator.handleResult(this, outcome, this::reload)) {
                        AppNotice.show(this, getString(R.string.setting_failed), true);
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> AppNotice.show(this, getString(R.string.setting_failed), true));
            }
        });
    }

    private void setStatus(MatterStatusDto status) {
        // A null status, or one with no mutation operation, shows a notice without sending a
        // request.
        Optional<MatterStatusDto.MutationOperation> operation = status == null
                ? Optional.empty() : status.mutationOperation();
        if (operation.isEmpty()) {
            AppNotice.show(this, getString(R.string.status_update_failed), true);
            return;
        }
        Optional<MatterStatusDto.MutationOperation> operationValue = operation;
        io.execute(() -> {
            try {
                // The operation's wire value becomes the act name, and null is passed as
                // arguments.
                AssistantTurnDto outcome = session.api().commitAssistantActDto("MATTER",
                        matterId, operationValue.get().wireValue(), null);
                runOnUiThread(() -> {
                    if (!PendingOperationCoordinator.handleResult(this, outcome, this::reload)) {
                        AppNotice.show(this, getString(R.string.status_update_failed), true);
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> AppNotice.show(this, getString(R.string.status_update_failed), true));
            }
        });
    }

    private String proactivityLabel(String proactivity) {
        // null and "" are both treated as NORMAL. Any other unlisted value throws.
        return switch (proactivity == null ? "" : proactivity) {
            case "LOW" -> getString(R.string.less_nudge);
            case "IMPORTANT" -> getString(R.string.important);
            case "", "NORMAL" -> getString(R.string.normal);
            default -> throw new IllegalStateException("matter proactivity is unknown");
        };
    }

    /** 风险动作写入参数:类型、风险编号、动作、具体操作;编号与操作不可为空。 */
    public static String[] riskAct(String riskId, String action) {
        // Trims both inputs and throws IllegalArgumentException when either is blank. For example,
        // (" r7 ", "close") gives ["RISK","r7","ACT","close"].
        String id = riskId == null ? "" : riskId.trim();
        String operation = action == null ? "" : action.trim();
        if (id.isBlank()) throw new IllegalArgumentException("risk id is required");
        if (operation.isBlank()) throw new IllegalArgumentException("risk action is required");
        return new String[]{"RISK", id, "ACT", operation};
    }

    /** 关闭当前选中的风险。 */
    private void closeOpenRisk() {
        // No request is sent until a risk has been selected.
        if (openRiskId == null || openRiskId.isBlank()) return;
        io.execute(() -> {
            try {
                // riskAct runs inside the try, so an argument exception would also end in the
                // load_failed notice.
                String[] act = riskAct(openRiskId, "close");
                JSONObject arguments = new JSONObject().put("action", act[3]);
                AssistantTurnDto outcome = session.api().prepareAssistantActDto(
                        act[0], act[1], act[2], arguments);
                runOnUiThread(() -> {
                    if (!PendingOperationCoordinator.handleResult(this, outcome, this::reload)) {
                        AppNotice.show(this, getString(R.string.load_failed), true);
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> AppNotice.show(this, getString(R.string.load_failed), true));
            }
        });
    }

    /** 拟命题文档:以当前命题开一段秘书对话来起草,返回后刷新。 */
    private void prepareDocument() {
        if (matter == null) return;
        // The flag is set before the draft opens, so returning from the conversation forces a
        // reload in onResume.
        refreshAfterConversation = true;
        HomeActivity.openSecretaryDraft(this, "MATTER", matterId,
                DisplayText.cleanTechnical(matter.title()), conversationSummary(),
                getString(R.string.matter_document_prompt));
    }

    private String matterTitle() {
        // Returns the title, or "" when nothing is bound.
        return matter == null ? "" : matter.title();
    }

    private List<ScheduleDto> uniqueActions(List<ScheduleDto> actions) {
        // Keeps the first action for each id, in order. For example, ids [a, b, a] give [a, b].
        // Null or empty input gives an empty list, and the result cannot be modified.
        if (actions == null || actions.isEmpty()) return Collections.emptyList();
        List<ScheduleDto> unique = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (ScheduleDto action : actions) if (seen.add(action.id())) unique.add(action);
        return List.copyOf(unique);
    }

    /**
     * Inflates one item_event row. Click styling and the click listener are added only when
     * onClick is non-null, and timeline rows pass neither listener.
     */
    private View row(String title, String meta, View.OnClickListener onClick, View.OnLongClickListener onLongClick) {
        View row = getLayoutInflater().inflate(R.layout.item_event, null, false);
        ((TextView) row.findViewById(R.id.titleText)).setText(title);
        ((TextView) row.findViewById(R.id.metaText)).setText(meta);
        if (onClick != null) { ActionUi.card(row); row.setOnClickListener(onClick); }
        if (onLongClick != null) row.setOnLongClickListener(onLongClick);
        return row;
    }

    private String calendarMeta(String calendarName, CalendarDto.Status calendarStatus) {
        // For example, name "Work" with a FAILED status gives "Work" followed by the sync-failed
        // text. With no name, only the status text or "" is returned.
        String status = calendarStatus == CalendarDto.Status.FAILED ? getString(R.string.calendar_sync_failed) : "";
        if (calendarName == null || calendarName.isBlank()) return status;
        return status.isBlank() ? calendarName : calendarName + " " + status;
    }

    private String typeLabel(ScheduleDto.ItemType itemType) {
        // Covers every ItemType constant. A null itemType throws NullPointerException in the
        // switch.
        return switch (itemType) {
            case TODO -> getString(R.string.type_todo);
            case EVENT -> getString(R.string.type_event);
            case WAITING -> getString(R.string.type_waiting);
            case PREPARATION -> getString(R.string.type_prep);
            case PROMISE -> getString(R.string.type_promise);
        };
    }

    private String statusLabel(LocalScheduleStatus status) {
        // EXPIRED throws, so an expired linked action makes bind fail while building the task
        // list.
        return switch (status) {
            case PENDING, UNSCHEDULED -> getString(R.string.item_open);
            case WAITING -> getString(R.string.life_status_waiting);
            case COMPLETED -> getString(R.string.item_done);
            case CANCELLED -> getString(R.string.status_cancelled);
            case EXPIRED -> throw new IllegalStateException("matter action status is invalid");
        };
    }

    private String join(String... parts) {
        StringBuilder out = new StringBuilder();
        for (String part : parts) if (part != null && !part.isBlank()) {
            if (out.length() > 0) out.append(" \u00b7 ");
            out.append(part);
        }
        return out.toString();
    }

    /** 次要动作收入一个菜单;已结束的命题只保留材料与管理。 */
    private void showManageMenu() {
        // Shows a failure notice instead of a menu when nothing is bound.
        if (matter == null) {
            AppNotice.show(this, getString(R.string.load_failed), true);
            return;
        }
        String matterIdValue = matter.id();
        // A matter that is not ongoing gets only materials and manage. An ongoing one also gets
        // attach, draft, risks and next-step adjustment.
        if (!MatterPresentation.ongoing(matter)) {
            ConfirmAction.choose(this, getString(R.string.more),
                    ConfirmAction.Action.of(getString(R.string.followup_materials),
                            ConfirmAction.Role.SECONDARY,
                            () -> MaterialActivity.openRelated(this, "MATTER",
                                    matterIdValue)),
                    ConfirmAction.Action.of(getString(R.string.matter_manage),
                            ConfirmAction.Role.SECONDARY, this::showSettings));
            return;
        }
        ConfirmAction.choose(this, getString(R.string.more),
                ConfirmAction.Action.of(getString(R.string.followup_materials),
                        ConfirmAction.Role.SECONDARY,
                        () -> MaterialActivity.openRelated(this, "MATTER",
                                matterIdValue)),
                ConfirmAction.Action.of(getString(R.string.attach_todo),
                        ConfirmAction.Role.SECONDARY, this::mergeOpen),
                ConfirmAction.Action.of(getString(R.string.prepare_draft),
                        ConfirmAction.Role.SECONDARY, this::prepareDocument),
                ConfirmAction.Action.of(getString(R.string.matter_risks),
                        ConfirmAction.Role.SECONDARY, this::showRisks),
                ConfirmAction.Action.of(getString(R.string.matter_adjust_next_action),
                        ConfirmAction.Role.SECONDARY, this::showAdjustment),
                ConfirmAction.Action.of(getString(R.string.matter_manage),
                        ConfirmAction.Role.SECONDARY, this::showSettings));
    }

    private void showAdjustment() {
        // Builds the adjustment menu. Adjust plan opens a secretary draft and sets the reload
        // flag. Adjust tasks appears only when some linked action is PENDING. Describe change
        // opens the secretary text entry.
        if (matter == null) return;
        List<ConfirmAction.Action> choices = new ArrayList<>();
        choices.add(ConfirmAction.Action.of(getString(R.string.matter_adjust_plan),
                ConfirmAction.Role.SECONDARY, () -> {
            refreshAfterConversation = true;
            HomeActivity.openSecretaryDraft(this, "MATTER", matterId,
                    DisplayText.cleanTechnical(matter.title()), conversationSummary(),
                    getString(R.string.matter_plan_prompt));
        }));
        choices.add(ConfirmAction.Action.of(getString(R.string.matter_edit_information),
                ConfirmAction.Role.SECONDARY, () -> MatterReviewActivity.open(this, matterId)));
        // The PENDING tasks are de-duplicated once here. Each sub-choice opens that task's
        // schedule detail.
        List<ScheduleDto> active = uniqueActions(matter.actions()).stream()
                .filter(action -> action.status() == LocalScheduleStatus.PENDING).toList();
        if (!active.isEmpty()) choices.add(ConfirmAction.Action.of(getString(R.string.matter_adjust_tasks),
                ConfirmAction.Role.SECONDARY, () -> {
            ConfirmAction.Action[] taskChoices = active.stream()
                    .map(action -> ConfirmAction.Action.of(DisplayText.cleanTechnical(action.title()),
                            ConfirmAction.Role.SECONDARY,
                            () -> ScheduleDetailActivity.open(this, action.id())))
                    .toArray(ConfirmAction.Action[]::new);
            ConfirmAction.choose(this, getString(R.string.matter_adjust_tasks), taskChoices);
        }));
        choices.add(ConfirmAction.Action.of(getString(R.string.matter_describe_change),
                ConfirmAction.Role.SECONDARY, secretaryEntry::openText));
        ConfirmAction.choose(this, getString(R.string.matter_next_adjust),
                choices.toArray(new ConfirmAction.Action[0]));
    }

    private String conversationSummary() {
        // Returns "" when nothing is bound. Otherwise it builds the summary in the account time
        // zone.
        return matter == null ? "" : MatterPresentation.contextSummary(this, matter,
                AccountZones.of(session));
    }

    private String deadlineLabel(MatterDto matter) {
        return MatterPresentation.deadline(this, matter, AccountZones.of(session));
    }

    private void showSettings() {
        // Dereferences the matter without a check. It is reached only from showManageMenu, which
        // returns early when the matter is null.
        boolean archived = matter.archived();
        String matterIdValue = matter.id();
        // An archived matter is offered only Restore. There, toggleArchive sends RESTORE and the
        // false flag plays no part.
        if (archived) {
            ConfirmAction.choose(this, getString(R.string.matter_manage),
                    ConfirmAction.Action.of(getString(R.string.restore),
                            ConfirmAction.Role.SECONDARY, () -> toggleArchive(false)));
            return;
        }
        ConfirmAction.choose(this, getString(R.string.matter_manage),
                ConfirmAction.Action.of(getString(R.string.edit), ConfirmAction.Role.SECONDARY,
                        () -> MatterReviewActivity.open(this, matterIdValue)),
                ConfirmAction.Action.of(getString(R.string.matter_status),
                        ConfirmAction.Role.SECONDARY, this::cycleStatus),
                ConfirmAction.Action.of(getString(R.string.postpone_matter),
                        ConfirmAction.Role.SECONDARY, this::pickPostpone),
                ConfirmAction.Action.of(getString(R.string.proactivity),
                        ConfirmAction.Role.SECONDARY, this::cycleProactivity),
                ConfirmAction.Action.of(getString(R.string.archive), ConfirmAction.Role.SECONDARY,
                        () -> chooseClosure(false)));
    }

    private void chooseClosure(boolean delete) {
        if (matter == null) return;
        // Counts distinct PENDING linked actions to decide whether to ask about them.
        long active = uniqueActions(matter.actions()).stream()
                .filter(action -> action.status() == LocalScheduleStatus.PENDING).count();
        // With nothing pending, delete still asks for a destructive confirmation, but archive runs
        // at once.
        if (active == 0) {
            if (delete) ConfirmAction.ask(this, getString(R.string.delete_matter),
                    getString(R.string.matter_delete_confirmation),
                    getString(R.string.delete_matter), ConfirmAction.Role.DESTRUCTIVE,
                    () -> deleteMatter(false));
            else toggleArchive(false);
            return;
        }
        // With pending tasks, the user chooses to keep or cancel them. The cancel option's text is
        // formatted with the count, for example 3 gives "cancel 3 tasks".
        ConfirmAction.choose(this, getString(R.string.matter_linked_tasks_choice),
                ConfirmAction.Action.of(getString(delete
                                ? R.string.matter_delete_keep_tasks
                                : R.string.matter_archive_keep_tasks),
                        delete ? ConfirmAction.Role.DESTRUCTIVE : ConfirmAction.Role.SECONDARY,
                        () -> {
                            if (delete) deleteMatter(false);
                            else toggleArchive(false);
                        }),
                ConfirmAction.Action.of(getString(delete
                                ? R.string.matter_delete_cancel_tasks
                                : R.string.matter_archive_cancel_tasks, active),
                        delete ? ConfirmAction.Role.DESTRUCTIVE : ConfirmAction.Role.SECONDARY,
                        () -> {
                            if (delete) deleteMatter(true);
                            else toggleArchive(true);
                        }));
    }

    /** 列出未关闭(非 CLOSED)的风险,点选一项即将其关闭。 */
    private void showRisks() {
        // Fetches the risks on the worker thread and keeps only those not CLOSED. Choosing one
        // stores its id in openRiskId and calls closeOpenRisk.
        io.execute(() -> {
            try {
                java.util.List<MatterRiskDto> risks = session.api().matterRisks(matterId)
                        .stream()
                        .filter(r -> r.status() != MatterRiskDto.Status.CLOSED)
                        .toList();
                runOnUiThread(() -> {
                    // Drops the result if the activity is finishing or destroyed.
                    if (isFinishing() || isDestroyed()) return;
                    if (risks.isEmpty()) {
                        AppNotice.show(this, getString(R.string.matter_risks_empty), false);
                        return;
                    }
                    ConfirmAction.Action[] choices = risks.stream()
                            .map(risk -> ConfirmAction.Action.of(
                                    DisplayText.cleanTechnical(risk.reason()),
                                    ConfirmAction.Role.SECONDARY, () -> {
                                        openRiskId = risk.id();
                                        closeOpenRisk();
                                    }))
                            .toArray(ConfirmAction.Action[]::new);
                    ConfirmAction.choose(this, getString(R.string.matter_risks), choices);
                });
            } catch (Exception error) {
                runOnUiThread(() -> AppNotice.show(this, SecretaryApp.failureCopy(error), true));
            }
        });
    }

    /**
     * Written by a risk choice and read by closeOpenRisk. It keeps its value after the request.
     */
    private String openRiskId; // 当前要关闭的风险编号

    // 删除请求的幂等编号:重试时复用,改了是否取消关联待办则换新
    private String deleteClientOpId = "";
    /**
     * Bundle key for the delete id in saved state.
     */
    private static final String STATE_DELETE_CLIENT_OP_ID = "deleteClientOpId";

    /**
     * The cancel choice that goes with the current deleteClientOpId. If it differs on the next
     * delete, a new id is generated.
     */
    private boolean deleteCancelLinkedTasks;
    /**
     * Holds the response from the latest pending-operation load.
     */
    private AssistantTurnDto openTurn;

    private void deleteMatter(boolean cancelLinkedTasks) {
        // For example, a retry with the same cancel choice reuses the UUID, while switching from
        // false to true generates a new one.
        if (deleteClientOpId == null || deleteClientOpId.isBlank()
                || deleteCancelLinkedTasks != cancelLinkedTasks) {
            deleteClientOpId = java.util.UUID.randomUUID().toString();
        }
        deleteCancelLinkedTasks = cancelLinkedTasks;
        // Captured on the UI thread, so a later change to the field cannot alter this request.
        String clientOpId = deleteClientOpId;
        io.execute(() -> {
            try {
                JSONObject arguments = new JSONObject().put("clientOpId", clientOpId)
                        .put("cancelLinkedTasks", cancelLinkedTasks);
                AssistantTurnDto outcome = session.api().commitAssistantActDto("MATTER",
                        matterId, "DELETE", arguments);
                runOnUiThread(() -> {
                    // A successful delete finishes the screen instead of reloading the deleted
                    // matter.
                    if (PendingOperationCoordinator.handleResult(this, outcome, () -> finish())) return;
                    AppNotice.show(this, getString(R.string.delete_failed), true);
                });
            } catch (Exception error) {
                runOnUiThread(() -> AppNotice.show(this, getString(R.string.delete_failed), true));
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves only the delete id, its flag and the timeline expansion. The matter itself is not
        // saved and is refilled from the snapshot cache and reload.
        outState.putString(STATE_DELETE_CLIENT_OP_ID, deleteClientOpId);
        outState.putBoolean("deleteCancelLinkedTasks", deleteCancelLinkedTasks);
        outState.putBoolean("timelineExpanded", timelineExpanded);
        super.onSaveInstanceState(outState);
    }

    /**
     * Decides whether a reload may start, and records its success or failure.
     */
    private final PageRefreshGate refreshGate = new PageRefreshGate();
    /**
     * Decides whether onResume skips a reload, based on the pause that onPause records.
     */
    private final DetailResumeGate resumeGate = new DetailResumeGate();

    /**
     * Stops the worker accepting new tasks. UI callbacks in reload and showRisks check isDestroyed
     * before touching views.
     */
    @Override
    protected void onDestroy() { io.shutdown(); super.onDestroy(); }
}
