/*
 * Shows one schedule entry, loaded either from the server or from the on-device database, and lets
 * the user complete, cancel, restore, snooze, reschedule, resume or set a reminder for it.
 * onCreate picks the source from the intent: a local-only entry is read from the database,
 * otherwise a cached page snapshot is painted first and then replaced by a fresh server fetch.
 * Each load result becomes a ScheduleDetailModel held in item, and bindLoaded repaints every row
 * and button from it before refreshOpenTurn checks for open operations and then fires any action
 * the intent asked for. All database and network work runs on one single-thread executor, and
 * results come back through runOnUiThread, where a load generation counter and lifecycle checks
 * drop stale or late results. Server-side changes go through assistant act calls whose turns
 * PendingOperationCoordinator handles, while local-only entries are changed directly through
 * LocalReminderStore.
 */
package com.cyrotor.secretary.ui.today;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.assistant.AssistantCoordinator;
import com.cyrotor.secretary.assistant.AssistantTurnDto;
import com.cyrotor.secretary.assistant.OperationUi;
import com.cyrotor.secretary.data.LocalSchedule;
import com.cyrotor.secretary.data.SecretaryDatabase;
import com.cyrotor.secretary.network.SyncWorker;
import com.cyrotor.secretary.network.dto.ScheduleDto;
import com.cyrotor.secretary.reminder.LocalReminderStatus;
import com.cyrotor.secretary.reminder.LocalReminderStore;
import com.cyrotor.secretary.reminder.LocalScheduleStatus;
import com.cyrotor.secretary.session.AccountZones;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.ConfirmAction;
import com.cyrotor.secretary.ui.DetailActionButton;
import com.cyrotor.secretary.ui.DisplayText;
import com.cyrotor.secretary.ui.WheelDateTimePicker;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ScheduleDetailActivity extends LockedActivity {
    /**
     * Intent extras: the schedule id, three booleans that ask for one action to run once the entry
     * is loaded and pending, and a flag that selects the local database instead of the server.
     */
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_COMPLETE = "complete";
    public static final String EXTRA_SNOOZE = "snooze";
    public static final String EXTRA_RESCHEDULE = "reschedule";
    public static final String EXTRA_LOCAL_ONLY = "localOnly";

    /**
     * Which of the loading, error and content panels is visible; READY also lets the action row
     * and secretary entry show.
     */
    private enum DetailState { LOADING, READY, ERROR }

    /**
     * A single thread, so background loads and writes run one at a time in the order they were
     * submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final DetailResumeGate resumeGate = new DetailResumeGate();
    private SessionStore session;
    private PendingOperationCoordinator pendingOperations;
    private DetailSecretaryEntry secretaryEntry;
    /**
     * True while a complete or cancel is in flight; mutate ignores new requests until status
     * clears it.
     */
    private boolean mutating;
    /**
     * Set once an intent-requested action has run, and saved across recreation so that action is
     * never repeated.
     */
    private boolean requestedActionHandled;
    private ScheduleDetailModel item;
    /**
     * Incremented by every load; a load's UI callback only applies its result when its own number
     * is still the latest, so an older, slower response cannot overwrite a newer one.
     */
    private long loadGeneration;
    private AssistantCoordinator coordinator;
    /**
     * Stays null until the first busy state, when mutationBusy builds it and wraps the complete
     * button in a holder around it.
     */
    private ProgressBar mutationProgress;

    public static void open(Context context, String id) {
        open(context, id, false);
    }

    /**
     * A null context is ignored. The id is trimmed and a null id becomes empty, which onCreate
     * then shows as the error state.
     */
    public static void open(Context context, String id, boolean localOnly) {
        if (context == null) return;
        Intent intent = new Intent(context, ScheduleDetailActivity.class);
        intent.putExtra(EXTRA_ID, id == null ? "" : id.trim());
        intent.putExtra(EXTRA_LOCAL_ONLY, localOnly);
        context.startActivity(intent);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the handled flag so a notification action that already ran is not run again
        // after a configuration change.
        requestedActionHandled = savedInstanceState != null
                && savedInstanceState.getBoolean("requestedScheduleActionHandled");
        session = new SessionStore(this);
        coordinator = new AssistantCoordinator(this);
        // Created before the login check so the field is set even on the path that finishes at
        // once.
        pendingOperations = new PendingOperationCoordinator(this, session.api(), io);
        if (!session.isLoggedIn()) { finish(); return; }
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_schedule_detail);
        secretaryEntry = DetailSecretaryEntry.inActionBar(this, session,
                findViewById(R.id.detailSecretaryTool));
        setDetailState(DetailState.LOADING);
        ActionUi.primary(findViewById(R.id.detailRetry));
        // Retry reloads from the same source onCreate chose, using the loaded item's id when there
        // is one and the intent id otherwise.
        findViewById(R.id.detailRetry).setOnClickListener(v -> {
            String id = item == null ? getIntent().getStringExtra(EXTRA_ID) : item.id();
            if (id != null && !id.isBlank()) {
                if (getIntent().getBooleanExtra(EXTRA_LOCAL_ONLY, false)) loadLocal(id);
                else loadRemote(id);
            }
        });
        // The layout draws behind the system bars, so the root is padded by the safe insets. The
        // bottom uses whichever is larger of the keyboard and the navigation bar, so the keyboard
        // never covers the actions; CONSUMED keeps children from padding again.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.detailRoot), (v, insets) -> {
            Insets bars = ActionUi.safeInsets(insets);
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            v.setPadding(bars.left, bars.top, bars.right, Math.max(ime.bottom, bars.bottom));
            return WindowInsetsCompat.CONSUMED;
        });
        findViewById(R.id.backButton).setOnClickListener(v -> finish());
        String id = getIntent().getStringExtra(EXTRA_ID);
        if (id == null) id = "";
        // A missing or blank id cannot be loaded, so the error panel shows and no load starts.
        if (id.trim().isBlank()) {
            setDetailState(DetailState.ERROR);
            return;
        }
        id = id.trim();
        ((TextView) findViewById(R.id.titleText)).setText(R.string.loading);
        if (getIntent().getBooleanExtra(EXTRA_LOCAL_ONLY, false)) {
            loadLocal(id);
        } else {
            // For server entries the cached copy is painted synchronously first, so the page has
            // content while loadRemote runs; loadRemote then skips its loading panel because item
            // is already set.
            restoreSnapshot(id);
            loadRemote(id);
        }
    }

    private void setDetailState(DetailState state) {
        // The secretary entry is hidden in every state other than READY, so it never shows over a
        // loading or error panel.
        if (state != DetailState.READY && secretaryEntry != null) secretaryEntry.hide();
        boolean ready = state == DetailState.READY;
        findViewById(R.id.detailLoading).setVisibility(state == DetailState.LOADING ? View.VISIBLE : View.GONE);
        findViewById(R.id.detailError).setVisibility(state == DetailState.ERROR ? View.VISIBLE : View.GONE);
        findViewById(R.id.detailScroll).setVisibility(ready ? View.VISIBLE : View.GONE);
        // The action row is only hidden here; showing it again is left to setScheduleActionsReady.
        if (!ready) findViewById(R.id.actionRow).setVisibility(View.GONE);
    }

    private void loadRemote(String id) {
        // Claims a new generation number before the request; the callbacks below compare against
        // it to tell whether a later load has started since.
        long generation = ++loadGeneration;
        boolean hadSnapshot = item != null;
        if (!hadSnapshot) runOnUiThread(() -> setDetailState(DetailState.LOADING));
        io.execute(() -> {
            try {
                ScheduleDto schedule = session.api().schedule(id);
                // A response for a different id is treated as a failure rather than shown.
                if (!id.equals(schedule.id())) throw new IllegalStateException(
                        "schedule response id does not match request");
                // Reminder reconciliation failing does not fail the load: it is logged and a
                // background sync is queued to retry it, and the detail is still shown.
                try { new LocalReminderStore(this).syncFromRemote(schedule); }
                catch (Exception e) {
                    Log.w("ScheduleDetailActivity", "Could not reconcile schedule reminders", e);
                    SyncWorker.enqueue(this);
                }
                JSONObject cached = schedule.encode();
                // Saves the response as the snapshot restoreSnapshot reads on the next open; a
                // cache write failure is only logged.
                try { session.pageSnapshots()
                        .writeObject("schedule.detail", id, cached); }
                catch (RuntimeException cacheFailure) {
                    Log.w("ScheduleDetailActivity", "Could not cache schedule detail", cacheFailure);
                }
                runOnUiThread(() -> {
                    // Drops the result when a newer load has started or the activity is closing.
                    if (generation != loadGeneration || isFinishing() || isDestroyed()) return;
                    item = ScheduleDetailModel.fromRemote(schedule);
                    bindLoaded();
                });
            } catch (Exception remoteFailure) {
                runOnUiThread(() -> {
                    if (generation != loadGeneration || isFinishing() || isDestroyed()) return;
                    // On failure with content already on screen, whether from the snapshot or an
                    // earlier load, that content stays and no error panel appears.
                    if (item == null) setDetailState(DetailState.ERROR);
                });
            }
        });
    }

    /**
     * Paints a cached server response as read-only content: it binds the same rows as bindLoaded
     * but leaves the action buttons hidden until a live load arrives. A snapshot that fails to
     * decode or has the wrong id is deleted so it is not tried again.
     */
    private void restoreSnapshot(String id) {
        try {
            JSONObject cached = session.pageSnapshots()
                    .readObject("schedule.detail", id);
            if (cached == null) return;
            ScheduleDto response = ScheduleDto.decode(cached);
            if (!id.equals(response.id())) throw new IllegalStateException(
                    "schedule snapshot id is invalid");
            item = ScheduleDetailModel.fromRemote(response);
            setDetailState(DetailState.READY);
            String body = item.title();
            String supporting = DisplayText.cleanTechnical(ScheduleDetailPolicy.supportingText(
                    body, item.sourceText(), item.detail()));
            // Supporting text that contains the model-generated marker string is dropped instead
            // of shown as a note.
            if (supporting.contains(getString(R.string.from_model))) supporting = "";
            DetailHierarchy.bind(this, new DetailHierarchy.Layer(
                    DisplayText.cleanTechnical(body), timeLabel(), supporting, ""));
            paintDetailInformation(supporting);
            secretaryEntry.bind("SCHEDULE", item.id(), item.title(),
                    timeLabel() + "\n" + supporting, !item.localOnly());
            setScheduleActionsReady(false);
        } catch (Exception invalid) {
            session.pageSnapshots().remove("schedule.detail", id);
            Log.w("ScheduleDetailActivity", "Ignoring invalid cached schedule detail", invalid);
        }
    }

    /**
     * Repaints everything from item: header, information rows, secretary entry and buttons. Then
     * it checks in the background whether the entry is local-only and finally asks refreshOpenTurn
     * whether actions may be enabled. It assumes item has a start time and status; an item with a
     * blank id shows the error panel instead.
     */
    private void bindLoaded() {
        if (item == null || item.id().isBlank()) {
            setDetailState(DetailState.ERROR);
            return;
        }
        setDetailState(DetailState.READY);
        String body = item.title();
        String supporting = DisplayText.cleanTechnical(ScheduleDetailPolicy.supportingText(
                body, item.sourceText(), item.detail()));
        if (supporting.contains(getString(R.string.from_model))) supporting = "";
        DetailHierarchy.bind(this, new DetailHierarchy.Layer(
                DisplayText.cleanTechnical(body), timeLabel(), supporting, ""));
        paintDetailInformation(supporting);
        secretaryEntry.bind("SCHEDULE", item.id(), item.title(),
                timeLabel() + "\n" + supporting, !item.localOnly());
        // The complete button is first set to complete; if showRestore is true it is overwritten
        // below with the restore action.
        action(R.id.completeButton, R.string.complete_action, R.drawable.ic_check);
        findViewById(R.id.backButton).setOnClickListener(v -> finish());
        findViewById(R.id.completeButton).setOnClickListener(v -> complete());
        // The secondary button's label follows the status: WAITING resumes, UNSCHEDULED sets a
        // time, and all other statuses reschedule. The click handler runs resume only for WAITING
        // and opens the time picker otherwise.
        boolean waiting = item.status() == LocalScheduleStatus.WAITING;
        int secondaryText = switch (item.status()) {
            case WAITING -> R.string.schedule_resume_todo;
            case UNSCHEDULED -> R.string.schedule_set_time;
            case PENDING, COMPLETED, CANCELLED, EXPIRED -> R.string.follow_up_reschedule;
        };
        action(R.id.detailSecondaryAction, secondaryText, waiting
                ? R.drawable.ic_undo : R.drawable.ic_nav_today);
        findViewById(R.id.detailSecondaryAction).setOnClickListener(v -> {
            if (waiting) resumeAfterCondition();
            else pickScheduleTime();
        });
        // closed holds the negation of showRestore, so the branch below that swaps in restore runs
        // only when showRestore is true.
        boolean closed = !ScheduleDetailPolicy.showRestore(item.status());
        if (!closed) {
            action(R.id.completeButton, R.string.restore, R.drawable.ic_undo);
            findViewById(R.id.completeButton).setOnClickListener(v -> restore());
        } else {
            // When the model says the reminder must be chosen again, the reopened server entry is
            // applied to the device's reminders in the background; only a failure is reported.
            if (item.reminderNeedsReselect() && item.remote() != null) {
                ScheduleDto changed = item.remote();
                io.execute(() -> {
                    try { new LocalReminderStore(this).applyReopened(changed); }
                    catch (Exception e) {
                        runOnUiThread(() -> {
                            if (isFinishing() || isDestroyed()) return;
                            status(getString(R.string.reminder_device_sync_failed), true);
                        });
                    }
                });
            }
            paintScheduleTimeAction();
        }
        // Looks up the local row off the main thread, so a server entry that also counts as
        // local-only is switched to local handling in configureLocalState.
        io.execute(() -> {
            String id = item.id();
            LocalSchedule local = SecretaryDatabase.get(this).schedules().find(id);
            boolean localOnly = ScheduleDetailPolicy.localOnly(item.localOnly(), local);
            runOnUiThread(() -> configureLocalState(id, localOnly));
        });
        refreshOpenTurn();
    }

    /**
     * Each return to the screen reloads from the chosen source unless the resume gate says to
     * skip. With no loaded item, or no session, it only refreshes the open-turn state.
     */
    @Override protected void onResume() {
        super.onResume();
        if (resumeGate.shouldSkip()) return;
        String id = item == null ? "" : item.id();
        if (session != null && session.isLoggedIn() && !id.isBlank()) {
            if (getIntent().getBooleanExtra(EXTRA_LOCAL_ONLY, false)) loadLocal(id);
            else loadRemote(id);
        } else refreshOpenTurn();
    }

    @Override protected void onPause() {
        // Lets the resume gate see the pause before the next onResume asks whether to skip.
        resumeGate.onPause();
        super.onPause();
    }

    /**
     * Loads from the on-device database. The row must belong to the signed-in account, carry the
     * requested id and have a non-blank title; otherwise the load fails. Unlike loadRemote, a
     * failure clears item and always shows the error panel.
     */
    private void loadLocal(String id) {
        long generation = ++loadGeneration;
        runOnUiThread(() -> setDetailState(DetailState.LOADING));
        io.execute(() -> {
            try {
                LocalSchedule row = SecretaryDatabase.get(this).schedules().find(id);
                if (row == null || !session.accountId().equals(row.accountId)) {
                    throw new IllegalStateException("local schedule is unavailable");
                }
                // The model is built against the current UTC instant and the account's time zone,
                // which fromLocal uses when deriving the display state.
                Instant now = Instant.now(Clock.systemUTC());
                if (row.id == null || !id.equals(row.id)
                        || row.title == null || row.title.isBlank()) {
                    throw new IllegalStateException("local schedule does not match request");
                }
                ScheduleDetailModel loaded = ScheduleDetailModel.fromLocal(row,
                        AccountZones.of(session), now);
                runOnUiThread(() -> {
                    if (generation != loadGeneration || isFinishing() || isDestroyed()) return;
                    item = loaded;
                    bindLoaded();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (generation != loadGeneration || isFinishing() || isDestroyed()) return;
                    item = null;
                    setDetailState(DetailState.ERROR);
                });
            }
        });
    }

    /**
     * Decides when the action buttons may show. Local-only entries have no server operations, so
     * actions enable at once. Server entries wait for the pending-operation lookup: actions stay
     * hidden while it loads, the open operation is drawn with a retry that calls back here, and a
     * requested action fires only after a load that did not fail.
     */
    private void refreshOpenTurn() {
        if (item == null) return;
        String id = item.id();
        if (item.localOnly()) {
            setScheduleActionsReady(true);
            dispatchRequestedAction();
            return;
        }
        pendingOperations.load("SCHEDULE", id, model -> {
            setScheduleActionsReady(!model.loading());
            PendingOperationView.bindModel(this, model, this::refreshOpenTurn);
            if (!model.loading() && !model.loadFailed()) dispatchRequestedAction();
        });
    }

    private void setScheduleActionsReady(boolean ready) {
        // Once the progress spinner has wrapped the button in a holder,
        // show or hide the whole holder instead of the button alone.
        View completeHolder = mutationProgress == null ? findViewById(R.id.completeButton)
                : (View) findViewById(R.id.completeButton).getParent();
        completeHolder.setVisibility(ready ? View.VISIBLE : View.GONE);
        // Editing actions, meaning the secondary button and the cancel action on the secretary
        // entry, need the actions to be ready and showRestore to be false; passing null removes
        // the cancel action.
        boolean editable = ready && !ScheduleDetailPolicy.showRestore(item.status());
        findViewById(R.id.detailSecondaryAction).setVisibility(editable
                ? View.VISIBLE : View.GONE);
        // The reminder button is shown only for PENDING and WAITING entries;
        // paintScheduleTimeAction sets what it does.
        findViewById(R.id.reminderButton).setVisibility(ready
                && (item.status() == LocalScheduleStatus.PENDING
                || item.status() == LocalScheduleStatus.WAITING) ? View.VISIBLE : View.GONE);
        secretaryEntry.setTrailingAction(R.string.cancel_schedule, R.drawable.ic_trash,
                editable ? (v -> confirmCancelSchedule()) : null);
        findViewById(R.id.conditionCheckRow).setEnabled(ready);
        // The row stays visible while the secretary tool is visible, even when the schedule
        // actions are hidden.
        findViewById(R.id.actionRow).setVisibility(ready
                || findViewById(R.id.detailSecretaryTool).getVisibility() == View.VISIBLE
                ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs at most one intent-requested action, and only on a PENDING entry. Snooze wins over
     * complete, which wins over reschedule. The flag is set before the call, so a callback that
     * reenters this method will not repeat it.
     */
    private void dispatchRequestedAction() {
        if (requestedActionHandled || item == null
                || item.status() != LocalScheduleStatus.PENDING
                || isFinishing() || isDestroyed()) return;
        if (getIntent().getBooleanExtra(EXTRA_SNOOZE, false)) {
            requestedActionHandled = true;
            snooze();
        } else if (getIntent().getBooleanExtra(EXTRA_COMPLETE, false)) {
            requestedActionHandled = true;
            complete();
        } else if (getIntent().getBooleanExtra(EXTRA_RESCHEDULE, false)) {
            requestedActionHandled = true;
            pickScheduleTime();
        }
    }

    /**
     * Only moves an entry to local-only, never back; the id check ignores results meant for an
     * item that has since been replaced.
     */
    private void configureLocalState(String id, boolean localOnly) {
        if (!localOnly || item == null || !id.equals(item.id())
                || isFinishing() || isDestroyed()) return;
        item = item.withLocalOnly(true);
        secretaryEntry.hide();
        setScheduleActionsReady(true);
    }

    /**
     * WAITING entries get a reschedule action. PENDING entries get snooze once a reminder has
     * fired, and set-reminder before that. For other statuses the button is left as it is, since
     * setScheduleActionsReady hides it.
     */
    private void paintScheduleTimeAction() {
        View button = findViewById(R.id.reminderButton);
        if (item.status() == LocalScheduleStatus.WAITING) {
            action(R.id.reminderButton, R.string.follow_up_reschedule,
                    R.drawable.ic_nav_today);
            button.setOnClickListener(v -> pickScheduleTime());
            return;
        }
        if (item.status() != LocalScheduleStatus.PENDING) return;
        boolean fired = ScheduleActionPolicy.reminderTriggered(item,
                Instant.now(Clock.systemUTC()));
        action(R.id.reminderButton, fired
                ? R.string.schedule_snooze_action
                : R.string.schedule_reminder_action,
                R.drawable.ic_schedule_notification);
        button.setOnClickListener(fired ? v -> snooze() : v -> pickReminderTime());
    }

    private void action(int id, int text, int icon) {
        ((DetailActionButton) findViewById(id)).setAction(getString(text), icon);
    }

    /**
     * Restore is sent as a commit rather than a prepared turn. When the coordinator accepts the
     * turn, the entry is reloaded from the server; a rejected turn or an exception shows the
     * restore-failed notice.
     */
    private void reopen() {
        String id = item.id();
        io.execute(() -> {
            try {
                AssistantTurnDto turn = session.api().commitAssistantActDto(
                        "SCHEDULE", id, "RESTORE", null);
                runOnUiThread(() -> {
                    if (!PendingOperationCoordinator.handleResult(this, turn, () -> loadRemote(id))) {
                        status(getString(R.string.restore_failed), true);
                    }
                });
            } catch (Exception e) { runOnUiThread(() ->
                    status(getString(R.string.restore_failed), true)); }
        });
    }

    private void complete() {
        // When guardAction returns true it has taken over and may run the action later, so it is
        // not run here; otherwise it runs at once. The other guarded actions below follow the same
        // rule.
        if (pendingOperations.guardAction("SCHEDULE", "COMPLETE", () -> mutate(true))) return;
        mutate(true);
    }

    private void snooze() {
        if (pendingOperations.guardAction("SCHEDULE", "SNOOZE", this::performSnooze)) return;
        performSnooze();
    }

    /**
     * Snoozes by ten minutes. Local-only entries are snoozed in the reminder store with 10 × 60 ×
     * 1000 = 600000 ms and the screen closes on success. Server entries send delayMinutes 10 as a
     * prepared SNOOZE turn and reload when the coordinator accepts it.
     */
    private void performSnooze() {
        String id = item.id();
        io.execute(() -> {
            try {
                LocalSchedule row = SecretaryDatabase.get(this).schedules().find(id);
                // Re-checks local-only status against the current row, because the row may have
                // appeared or changed since the page was bound.
                boolean localOnly = ScheduleDetailPolicy.localOnly(item.localOnly(), row);
                if (localOnly) {
                    boolean ok = new LocalReminderStore(this).snooze(id, 10L * 60L * 1000L);
                    runOnUiThread(() -> {
                        if (ok) finish();
                        else status(getString(R.string.reschedule_failed), true);
                    });
                    return;
                }
                JSONObject arguments = new JSONObject().put("delayMinutes", 10);
                AssistantTurnDto turn = session.api().prepareAssistantActDto(
                        "SCHEDULE", id, "SNOOZE", arguments);
                runOnUiThread(() -> {
                    if (!PendingOperationCoordinator.handleResult(this, turn, () -> loadRemote(id))) {
                        status(getString(R.string.reschedule_failed), true);
                    }
                });
            } catch (Exception e) { runOnUiThread(() ->
                    status(getString(R.string.reschedule_failed), true)); }
        });
    }

    private void restore() {
        if (pendingOperations.guardAction("SCHEDULE", "RESTORE", this::reopen)) return;
        reopen();
    }

    /**
     * Cancelling always asks for a destructive confirmation first and then goes through
     * mutate(false).
     */
    private void confirmCancelSchedule() {
        if (item == null || isFinishing() || isDestroyed()) return;
        ConfirmAction.ask(this, getString(R.string.cancel_schedule_q, item.title()),
                getString(R.string.cancel_schedule), ConfirmAction.Role.DESTRUCTIVE,
                () -> mutate(false));
    }

    private void pickScheduleTime() {
        // A WAITING entry is resumed with a new time and is guarded as RESUME; any other status is
        // guarded as RESCHEDULE.
        boolean resume = item.status() == LocalScheduleStatus.WAITING;
        Runnable pick = () -> showScheduleTimePicker(resume);
        if (!pendingOperations.guardAction("SCHEDULE",
                resume ? "RESUME" : "RESCHEDULE", pick)) pick.run();
    }

    private void resumeAfterCondition() {
        if (pendingOperations.guardAction("SCHEDULE", "RESUME", this::submitResume)) return;
        submitResume();
    }

    /**
     * Resume without a new time: the time is null, so no startAt key is sent.
     */
    private void submitResume() {
        submitWaitingAction("RESUME", "startAt", null, R.string.schedule_resume_failed);
    }

    /**
     * Offers three follow-up times: one hour from now (3600 s), the same wall-clock time tomorrow
     * in the account zone (ZonedDateTime.plusDays keeps the local time across a daylight-saving
     * change), or a free choice in the date-time editor.
     */
    private void pickConditionCheckTime() {
        Runnable pick = () -> ConfirmAction.choose(this,
                getString(R.string.schedule_condition_check_time),
                ConfirmAction.Action.of(getString(R.string.clarify_hours_later, 1),
                        ConfirmAction.Role.SECONDARY, () -> saveConditionCheckTime(
                                Instant.now(Clock.systemUTC()).plusSeconds(60L * 60L))),
                ConfirmAction.Action.of(getString(R.string.schedule_check_tomorrow_same_time),
                        ConfirmAction.Role.SECONDARY, () ->
                                saveConditionCheckTime(Instant.now(Clock.systemUTC())
                                        .atZone(AccountZones.of(session))
                                        .plusDays(1)
                                        .toInstant())),
                ConfirmAction.Action.of(getString(R.string.clarify_select_datetime),
                        ConfirmAction.Role.SECONDARY, this::showConditionCheckTimeEditor));
        if (!pendingOperations.guardAction("SCHEDULE", "WAIT_FOR", pick)) pick.run();
    }

    private void showConditionCheckTimeEditor() {
        ZoneId zone = AccountZones.of(session);
        Instant now = Instant.now(Clock.systemUTC());
        Instant current = item.remote() == null ? null : item.remote().followUpAt();
        // Starts the wheel at the existing follow-up time only when it is still in the future;
        // otherwise it starts one hour from now.
        Instant seed = current == null || !current.isAfter(now)
                ? now.plusSeconds(60L * 60L) : current;
        WheelDateTimePicker.showDateTime(this,
                getString(R.string.schedule_condition_check_time),
                seed.atZone(zone).toLocalDateTime(),
                value -> saveConditionCheckTime(value.atZone(zone).toInstant()));
    }

    private void saveConditionCheckTime(Instant value) {
        submitWaitingAction("WAIT_FOR", "followUpAt", value,
                R.string.schedule_condition_check_failed);
    }

    /**
     * Sends a prepared SCHEDULE action with a fresh random clientOpId on every call, plus the time
     * under timeKey when one is given, as an ISO-8601 instant string. When the coordinator accepts
     * the turn the entry reloads from the server; otherwise the given error text is shown.
     */
    private void submitWaitingAction(String action, String timeKey, Instant time,
            int errorText) {
        String id = item.id();
        io.execute(() -> {
            try {
                JSONObject arguments = new JSONObject()
                        .put("clientOpId", UUID.randomUUID().toString());
                if (time != null) arguments.put(timeKey, time.toString());
                AssistantTurnDto turn = session.api().prepareAssistantActDto(
                        "SCHEDULE", id, action, arguments);
                runOnUiThread(() -> {
                    if (!PendingOperationCoordinator.handleResult(this, turn, () -> loadRemote(id))) {
                        status(getString(errorText), true);
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> status(getString(errorText), true));
            }
        });
    }

    private void showScheduleTimePicker(boolean resume) {
        ZoneId zone = AccountZones.of(session);
        ZonedDateTime seed;
        try {
            // Deferred entries start the picker one hour from now, others at their current start.
            // An item whose start cannot be turned into a zoned time, such as a null start, shows
            // the open-failed notice and no picker.
            Instant active = item.status().deferred() ? Instant.now(Clock.systemUTC()).plusSeconds(60L * 60L) : item.startAt();
            seed = active.atZone(zone);
        }
        catch (Exception invalid) { AppNotice.show(this, getString(R.string.schedule_open_failed), true); return; }
        WheelDateTimePicker.showDateTime(this, getString(resume
                ? R.string.schedule_reschedule_and_resume : R.string.pick_date_time),
                seed.toLocalDateTime(), picked -> {
                    // The wheel returns a local date-time, which is read in the account zone. A
                    // WAITING entry is resumed at that time; any other entry is rescheduled to it.
                    Instant startAt = picked.atZone(zone).toInstant();
                    if (resume) submitWaitingAction("RESUME", "startAt", startAt,
                            R.string.reschedule_failed);
                    else rescheduleTo(startAt);
                });
    }

    private void pickReminderTime() {
        if (pendingOperations.guardAction("SCHEDULE", "SET_REMINDER", this::showReminderTimePicker)) return;
        showReminderTimePicker();
    }

    private void showReminderTimePicker() {
        ZoneId zone = AccountZones.of(session);
        Instant now = Instant.now(Clock.systemUTC());
        Instant seed = ScheduleActionPolicy.reminderPickerSeed(item, now);
        WheelDateTimePicker.showDateTime(this, seed.atZone(zone).toLocalDateTime(),
                picked -> setReminderTo(picked.atZone(zone).toInstant()));
    }

    /**
     * Local-only entries are rescheduled in the reminder store and reloaded from the database,
     * with a notice for success or failure. Server entries send startAt as a prepared RESCHEDULE
     * turn and reload from the server when the coordinator accepts it.
     */
    private void rescheduleTo(Instant startAt) {
        String id = item.id();
        io.execute(() -> {
            try {
                LocalSchedule row = SecretaryDatabase.get(this).schedules().find(id);
                boolean localOnly = ScheduleDetailPolicy.localOnly(item.localOnly(), row);
                if (localOnly) {
                    boolean rescheduled = new LocalReminderStore(this)
                            .reschedule(id, startAt.toEpochMilli());
                    runOnUiThread(() -> {
                        if (rescheduled) loadLocal(id);
                        status(rescheduled
                                ? getString(R.string.schedule_rescheduled)
                                : getString(R.string.reschedule_failed), !rescheduled);
                    });
                    return;
                }
                JSONObject arguments = new JSONObject()
                        .put("startAt", startAt.toString());
                AssistantTurnDto turn = session.api().prepareAssistantActDto(
                        "SCHEDULE", id, "RESCHEDULE", arguments);
                runOnUiThread(() -> {
                    if (!PendingOperationCoordinator.handleResult(this, turn, () -> loadRemote(id))) {
                        status(getString(R.string.reschedule_failed), true);
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> status(getString(R.string.reschedule_failed), true));
            }
        });
    }

    /**
     * Same split as rescheduleTo. Local-only entries store the reminder time in epoch
     * milliseconds, while server entries send fireAt, plus the id of the earliest pending reminder
     * when one exists.
     */
    private void setReminderTo(Instant fireAt) {
        String id = item.id();
        io.execute(() -> {
            try {
                LocalSchedule row = SecretaryDatabase.get(this).schedules().find(id);
                boolean localOnly = ScheduleDetailPolicy.localOnly(item.localOnly(), row);
                if (localOnly) {
                    boolean saved = new LocalReminderStore(this)
                            .setReminder(id, fireAt.toEpochMilli());
                    runOnUiThread(() -> {
                        if (saved) loadLocal(id);
                        status(saved
                                ? getString(R.string.today_reminder_set)
                                : getString(R.string.today_reminder_failed), !saved);
                    });
                    return;
                }
                JSONObject arguments = new JSONObject().put("fireAt", fireAt.toString());
                String occurrenceId = earliestPendingOccurrenceId();
                if (!occurrenceId.isBlank()) arguments.put("occurrenceId", occurrenceId);
                AssistantTurnDto turn = session.api().prepareAssistantActDto(
                        "SCHEDULE", id, "SET_REMINDER", arguments);
                runOnUiThread(() -> {
                    if (!PendingOperationCoordinator.handleResult(this, turn, () -> loadRemote(id))) {
                        status(getString(R.string.today_reminder_failed), true);
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> status(getString(R.string.today_reminder_failed), true));
            }
        });
    }

    // Id of the pending reminder that fires first, or empty when there is none.
    private String earliestPendingOccurrenceId() {
        // Ties keep the first reminder in list order, because a later one is only taken when it
        // fires strictly earlier. Example: pending reminders at 09:00 (a), 08:30 (b) and 08:30 (c)
        // give b.
        if (item == null) return "";
        String earliestId = "";
        Instant earliestFireAt = null;
        for (ScheduleDetailModel.Reminder reminder : item.reminders()) {
            if (reminder.status() != LocalReminderStatus.PENDING) continue;
            Instant fireAt = reminder.fireAt();
            if (earliestFireAt != null && !fireAt.isBefore(earliestFireAt)) continue;
            earliestFireAt = fireAt;
            earliestId = reminder.id();
        }
        return earliestId;
    }

    /**
     * Completes (true) or cancels (false). The busy state blocks repeat taps until an outcome
     * arrives. Local-only entries are marked finished in the reminder store. Server entries commit
     * COMPLETE or CANCEL, and the screen only closes if OperationUi reports a successful write.
     * Every failure path goes through status, which clears the busy state.
     */
    private void mutate(boolean complete) {
        if (mutating) return;
        mutationBusy(true);
        String id = item.id();
        io.execute(() -> {
            try {
                LocalSchedule row = SecretaryDatabase.get(this).schedules().find(id);
                boolean localOnly = ScheduleDetailPolicy.localOnly(item.localOnly(), row);
                if (localOnly) {
                    boolean committed = new LocalReminderStore(this)
                            .markFinished(id, complete
                                    ? LocalScheduleStatus.COMPLETED
                                    : LocalScheduleStatus.CANCELLED, true);
                    runOnUiThread(() -> {
                        if (!committed) status(complete
                                ? getString(R.string.complete_failed)
                                : getString(R.string.cancel_failed), true);
                        else finish();
                    });
                    return;
                }
                AssistantTurnDto turn = session.api().commitAssistantActDto(
                        "SCHEDULE", id, complete ? "COMPLETE" : "CANCEL", null);
                runOnUiThread(() -> {
                    try {
                        if (!OperationUi.writeSucceededTurn(turn)) {
                            throw new IllegalStateException("schedule operation did not complete");
                        }
                        finish();
                    } catch (Exception e) { status(complete
                            ? getString(R.string.complete_failed)
                            : getString(R.string.cancel_failed), true); }
                });
            } catch (Exception e) { runOnUiThread(() -> status(complete
                    ? getString(R.string.complete_failed)
                    : getString(R.string.cancel_failed), true)); }
        });
    }

    private void scrollDown() {
        ScrollView scroll = findViewById(R.id.detailScroll);
        // Posting waits for the pending layout pass, so the scroll uses the final content height.
        scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
    }

    /**
     * Every failure notice first clears the busy state, which re-enables the buttons that
     * mutationBusy disabled.
     */
    private void status(String message, boolean error) {
        mutationBusy(false);
        AppNotice.show(this, message, error);
    }

    /**
     * The first time this is called with busy set, the complete button is moved into a FrameLayout
     * at the same index with the same layout params, and a 24 dp spinner is centred over it. For
     * example, at density 2.0 that is 48 px. Later calls only toggle visibility and enabled state.
     * Calling it with busy cleared before any spinner exists only resets the flag.
     */
    private void mutationBusy(boolean busy) {
        mutating = busy;
        if (!busy && mutationProgress == null) return;
        if (mutationProgress == null) {
            mutationProgress = new ProgressBar(this);
            mutationProgress.setIndeterminateTintList(ColorStateList.valueOf(
                    getColor(R.color.ink)));
            View primary = findViewById(R.id.completeButton);
            ViewGroup parent = (ViewGroup) primary.getParent();
            int index = parent.indexOfChild(primary);
            ViewGroup.LayoutParams layout = primary.getLayoutParams();
            parent.removeView(primary);
            FrameLayout spinnerHolder = new FrameLayout(this);
            parent.addView(spinnerHolder, index, layout);
            spinnerHolder.addView(primary, new FrameLayout.LayoutParams(-1, -2));
            int size = Math.round(24 * getResources().getDisplayMetrics().density);
            spinnerHolder.addView(mutationProgress, new FrameLayout.LayoutParams(
                    size, size, Gravity.CENTER));
            mutationProgress.setContentDescription(getString(R.string.processing));
        }
        mutationProgress.setVisibility(busy ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the button's space, so the holder keeps its size while
        // the spinner shows.
        findViewById(R.id.completeButton).setVisibility(busy ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.completeButton).setEnabled(!busy);
        findViewById(R.id.detailSecondaryAction).setEnabled(!busy);
        findViewById(R.id.reminderButton).setEnabled(!busy);
        secretaryEntry.setEnabled(!busy);
    }

    private void paintDetailInformation(String note) {
        // Fills the information rows from the status. Only PENDING entries get tappable time and
        // reminder rows with chevrons. The reminder row is hidden only for a completed or
        // cancelled entry with no reminders. The condition-check row shows for WAITING entries, or
        // for PENDING ones that have a follow-up time.
        boolean deferred = item.status().deferred();
        boolean waiting = item.status() == LocalScheduleStatus.WAITING;
        boolean closed = item.status() == LocalScheduleStatus.COMPLETED
                || item.status() == LocalScheduleStatus.CANCELLED;
        ((TextView) findViewById(R.id.detailTimeLabel)).setText(deferred
                ? R.string.schedule_original_time : R.string.schedule_start_label);
        TextView status = findViewById(R.id.detailStatus);
        // A label supplied by the model wins; only a blank label falls back to a string chosen
        // from the status.
        String shown = item.statusLabel().isBlank() ? getString(switch (item.status()) {
            case WAITING -> R.string.life_status_waiting;
            case UNSCHEDULED, PENDING -> R.string.today_pending;
            case COMPLETED -> R.string.life_status_completed;
            case CANCELLED -> R.string.life_status_cancelled;
            case EXPIRED -> R.string.life_status_overdue;
        }) : item.statusLabel();
        status.setText(shown);
        status.setVisibility(View.VISIBLE);
        findViewById(R.id.detailNoteLabel).setVisibility(note.isBlank() ? View.GONE : View.VISIBLE);
        String location = item.remote() == null || item.remote().location() == null
                ? "" : item.remote().location();
        ((TextView) findViewById(R.id.locationText)).setText(location);
        findViewById(R.id.locationRow).setVisibility(location.isBlank() ? View.GONE : View.VISIBLE);
        boolean editable = item.status() == LocalScheduleStatus.PENDING;
        findViewById(R.id.timeChevron).setVisibility(editable ? View.VISIBLE : View.GONE);
        findViewById(R.id.reminderChevron).setVisibility(editable ? View.VISIBLE : View.GONE);
        findViewById(R.id.timeRow).setOnClickListener(editable
                ? v -> pickScheduleTime() : null);
        View reminderRow = findViewById(R.id.reminderRow);
        reminderRow.setVisibility(closed && item.reminders().isEmpty()
                ? View.GONE : View.VISIBLE);
        reminderRow.setOnClickListener(editable ? v -> pickReminderTime() : null);
        reminderRow.setClickable(editable);
        ((TextView) findViewById(R.id.scheduleNotificationLabel)).setText(waiting
                ? R.string.schedule_waiting_condition
                : closed ? R.string.schedule_notification_status
                : R.string.schedule_notification_label);
        View conditionCheckRow = findViewById(R.id.conditionCheckRow);
        Instant checkTime = item.remote() == null ? null : item.remote().followUpAt();
        conditionCheckRow.setVisibility(waiting || (editable && checkTime != null)
                ? View.VISIBLE : View.GONE);
        conditionCheckRow.setOnClickListener(waiting
                ? v -> pickConditionCheckTime() : null);
        findViewById(R.id.conditionCheckChevron).setVisibility(waiting
                ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.conditionCheckTime)).setText(checkTime == null
                ? getString(R.string.schedule_reminder_missing)
                : DisplayText.dateTime(this, checkTime.toString(),
                        AccountZones.of(session), AccountZones.today(session, Clock.systemUTC())));
        // The reminder hint is chosen in priority order: the waiting condition for WAITING, a
        // missing-reminder text for other deferred statuses, a stopped text for completed or
        // cancelled entries, and otherwise the list of reminders.
        if (waiting) {
            ((TextView) findViewById(R.id.reminderHint)).setText(
                    item.remote() == null ? "" : item.remote().waitingCondition());
            return;
        }
        if (deferred) {
            ((TextView) findViewById(R.id.reminderHint))
                    .setText(R.string.schedule_reminder_missing);
            return;
        }
        if (closed) {
            ((TextView) findViewById(R.id.reminderHint))
                    .setText(R.string.schedule_reminder_stopped);
            return;
        }
        StringBuilder reminders = new StringBuilder();
        // Lists each reminder that is not cancelled, one per line; an empty result shows the
        // missing-reminder text instead.
        for (ScheduleDetailModel.Reminder reminder : item.reminders()) {
            if (reminder.status() == LocalReminderStatus.CANCELLED) continue;
            if (reminders.length() > 0) reminders.append('\n');
            reminders.append(reminderLabel(reminder.fireAt()));
        }
        ((TextView) findViewById(R.id.reminderHint))
                .setText(reminders.length() == 0
                        ? getString(R.string.schedule_reminder_missing)
                        : reminders.toString());
    }

    /**
     * Describes a reminder by its lead time before the start. Equal times read as at-start. A
     * positive lead in whole minutes is shown in the largest unit it divides exactly: 86400 s
     * gives 1 day, 7200 s gives 2 hours, and 1800 s gives 30 minutes. A reminder after the start,
     * or one not on a whole minute, shows its absolute date-time instead.
     */
    private String reminderLabel(Instant fireAt) {
        long offset = Duration.between(fireAt, item.startAt()).getSeconds();
        if (offset == 0) return getString(R.string.schedule_reminder_at_start);
        if (offset > 0 && offset % 60 == 0) {
            if (offset % 86_400 == 0) return getString(
                    R.string.schedule_reminder_before_days, offset / 86_400);
            if (offset % 3_600 == 0) return getString(
                    R.string.schedule_reminder_before_hours, offset / 3_600);
            return getString(R.string.schedule_reminder_before_minutes, offset / 60);
        }
        return DisplayText.dateTime(this, fireAt.toString(), AccountZones.of(session),
                AccountZones.today(session, Clock.systemUTC()));
    }

    private String timeLabel() {
        // All-day entries show only the date in the entry's own zone, with a fixed pattern and
        // suffix. Other entries show the start instant in the account zone, relative to the
        // account's today.
        if (item != null && item.allDay()) {
            return item.startAt().atZone(item.timezone()).toLocalDate().format(
                    DateTimeFormatter.ofPattern("M\u6708d\u65e5")) + " \u00b7 \u5168\u5929";
        }
        return DisplayText.dateTime(this, item == null ? "" : item.startAt().toString(),
                AccountZones.of(session), AccountZones.today(session, Clock.systemUTC()));
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        // Keeps the handled flag so the restored activity does not run the intent action again.
        outState.putBoolean("requestedScheduleActionHandled", requestedActionHandled);
        super.onSaveInstanceState(outState);
    }

    /**
     * shutdown stops new tasks but lets queued ones finish, so their UI callbacks can still arrive
     * after this; the load callbacks check isFinishing and isDestroyed for that reason.
     */
    @Override protected void onDestroy() { io.shutdown(); super.onDestroy(); }
}
