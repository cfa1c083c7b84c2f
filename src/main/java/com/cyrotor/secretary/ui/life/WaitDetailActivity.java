/*
 * Shows one waiting item (party, content, due time, reminder, status, history) and lets the user
 * change it. onCreate reads the id from the intent and paints any cached snapshot without actions.
 * It then calls load, which fetches on a single background executor and repaints on the UI thread
 * only if its generation number is still the latest. Postpones, reminders and status changes all
 * go through submit, which commits an assistant act, offers undo and reloads. The changing flag,
 * kept by setChanging, stops a second submit while one runs and disables the controls meanwhile.
 */
package com.cyrotor.secretary.ui.life;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SecretaryApp;
import com.cyrotor.secretary.assistant.AssistantTurnDto;
import com.cyrotor.secretary.network.dto.WaitItemDto;
import com.cyrotor.secretary.reminder.WaitReminderStore;
import com.cyrotor.secretary.session.AccountZones;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.ConfirmAction;
import com.cyrotor.secretary.ui.DetailActionButton;
import com.cyrotor.secretary.ui.DisplayText;
import com.cyrotor.secretary.ui.WheelDateTimePicker;
import com.cyrotor.secretary.ui.home.HomeActivity;
import com.cyrotor.secretary.ui.today.DetailResumeGate;
import com.cyrotor.secretary.ui.today.DetailSecretaryEntry;
import com.cyrotor.secretary.ui.today.PendingOperationCoordinator;
import com.cyrotor.secretary.ui.today.PendingOperationUiModel;
import com.cyrotor.secretary.ui.today.PendingOperationView;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** WAITING item detail: due date, status and history. */
public class WaitDetailActivity extends LockedActivity {

    public static final String EXTRA_ID = "id";

    /**
     * A null id is passed as an empty string, which onCreate treats as missing and answers with
     * the error state.
     */
    public static void open(Context context, String id) {
        Intent intent = new Intent(context, WaitDetailActivity.class);
        intent.putExtra(EXTRA_ID, id == null ? "" : id.trim());
        context.startActivity(intent);
    }

    private SessionStore session;
    /**
     * One thread, so loads, submits and undos run one at a time in the order queued.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Null until a snapshot or a fetch succeeds; paint, submit and the status menu all check it
     * before use.
     */
    private WaitItemDto item;
    private boolean historyExpanded;
    /**
     * True while a submit is in flight; setChanging keeps the controls in step with it.
     */
    private boolean changing;
    private String waitId = "";
    /**
     * Bumped by every load call, so only the newest load may apply its result and a slow older
     * response cannot overwrite a newer one.
     */
    private long loadGeneration;
    /**
     * Turn from the last successful fetch, used to paint a pending operation; cached data never
     * carries one.
     */
    private AssistantTurnDto openTurn;
    private DetailSecretaryEntry secretaryEntry;
    /**
     * Consulted in onResume to decide whether to skip the reload; onPause reports to it.
     */
    private final DetailResumeGate resumeGate = new DetailResumeGate();

    /**
     * Exactly one of spinner, content and error panel is visible at a time; see setDetailState.
     */
    private enum DetailState { LOADING, READY, ERROR }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionStore(this);
        // Without a login, finish before any layout is set or any request is made.
        if (!session.isLoggedIn()) { finish(); return; }
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_wait_detail);
        secretaryEntry = DetailSecretaryEntry.inActionBar(
                this, session, findViewById(R.id.detailSecretaryTool));
        // Only the expanded flag survives recreation; the item itself comes back from the cache
        // and the network.
        historyExpanded = savedInstanceState != null
                && savedInstanceState.getBoolean("historyExpanded");
        ActionUi.row(findViewById(R.id.historyHead));
        findViewById(R.id.historyHead).setOnClickListener(v -> {
            historyExpanded = !historyExpanded; paintHistoryVisibility();
        });
        ActionUi.primary(findViewById(R.id.detailRetry));
        // Retry works only when an id is known; a blank id leaves the error panel in place.
        findViewById(R.id.detailRetry).setOnClickListener(v -> {
            String id = id();
            if (!id.isBlank()) {
                setDetailState(DetailState.LOADING);
                load(id);
            }
        });

        setDetailState(DetailState.LOADING);
        // The root is padded so content clears the system bars. The bottom takes the larger of
        // keyboard and bar height, e.g. keyboard 800 px and bar 48 px gives 800. CONSUMED stops
        // children from applying the same insets again.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.detailRoot), (v, insets) -> {
            Insets bars = ActionUi.safeInsets(insets);
            Insets ime = insets.getInsets(
                    WindowInsetsCompat.Type.ime());
            v.setPadding(bars.left, bars.top, bars.right, Math.max(ime.bottom, bars.bottom));
            return WindowInsetsCompat.CONSUMED;
        });
        ((TextView) findViewById(R.id.headerTitle)).setText(R.string.wait_title);
        findViewById(R.id.backButton).setOnClickListener(v -> finish());
        ActionUi.icon(findViewById(R.id.backButton));

        findViewById(R.id.extraCell).setOnClickListener(v -> showStatusActions());

        // The extra is trimmed again here; a missing or blank value leaves waitId empty, which
        // leads to the error state.
        String id = getIntent().getStringExtra(EXTRA_ID);
        if (id != null && !id.isBlank()) waitId = id.trim();
        if (!waitId.isBlank()) {
            // The snapshot is painted first so cached data shows while the fresh fetch runs.
            restoreSnapshot(waitId);
            load(waitId);
        }
        else setDetailState(DetailState.ERROR);
    }

    @Override protected void onResume() {
        super.onResume();
        // Every resume not skipped by the gate reloads, so changes made elsewhere show when the
        // user comes back.
        if (resumeGate.shouldSkip()) return;
        String id = id(); if (!id.isBlank()) load(id);
    }

    @Override protected void onPause() {
        resumeGate.onPause();
        super.onPause();
    }

    private void load(String id) {
        long generation = ++loadGeneration;
        // The spinner is shown only when nothing is painted yet; a refresh over existing data
        // keeps the content visible.
        if (item == null) runOnUiThread(() -> setDetailState(DetailState.LOADING));
        io.execute(() -> {
            try {
                WaitItemDto wait = session.api().wait(id);
                // A response for another id is neither cached nor shown; it goes to the catch like
                // any failure.
                if (!id.equals(wait.id())) {
                    throw new IllegalStateException("wait response id does not match request");
                }
                // A failed cache write is only logged; the fresh data is still synced and shown.
                try {
                    session.pageSnapshots().writeObject("wait.detail", id, wait.encode());
                } catch (RuntimeException cacheFailure) {
                    Log.w("WaitDetailActivity", "Could not cache wait detail", cacheFailure);
                }
                WaitReminderStore.syncOne(this, wait, Instant.now(Clock.systemUTC()));
                // This runs after the snapshot is written, so if it throws, the cache holds the
                // new item while the screen keeps its previous data.
                AssistantTurnDto turn = session.api().openAssistantForDto("WAIT", id);
                runOnUiThread(() -> {
                    // The result is dropped if a newer load started or the activity is going away.
                    if (generation != loadGeneration || isFinishing() || isDestroyed()) return;
                    item = wait;
                    openTurn = turn;
                    paint(true);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (generation != loadGeneration || isFinishing() || isDestroyed()) {
                        return;
                    }
                    // The error panel appears only when nothing is on screen; a failed refresh
                    // over shown data stays silent.
                    if (item == null) { openTurn = null; setDetailState(DetailState.ERROR); }
                });
            }
        });
    }

    /**
     * A missing, undecodable or wrong-id snapshot is logged and ignored, leaving item null so the
     * network load decides what shows.
     */
    private void restoreSnapshot(String id) {
        try {
            JSONObject cached = session.pageSnapshots().readObject("wait.detail", id);
            if (cached == null) return;
            WaitItemDto restored = WaitItemDto.decode(cached);
            if (!id.equals(restored.id())) {
                throw new IllegalStateException("cached wait id does not match request");
            }
            item = restored;
            openTurn = null;
            paint(false);
        } catch (Exception invalidSnapshot) {
            Log.w("WaitDetailActivity", "Ignoring invalid cached wait detail", invalidSnapshot);
        }
    }

    /**
     * fresh is true for network data. With false (cached data), the status button is hidden and
     * the due and reminder rows stay inert. A null item shows the error panel plus a notice.
     */
    private void paint(boolean fresh) {
        if (item == null) {
            setDetailState(DetailState.ERROR);
            AppNotice.show(this, getString(R.string.load_failed), true);
            return;
        }
        setDetailState(DetailState.READY);
        String party = DisplayText.cleanTechnical(item.party());
        String content = DisplayText.cleanTechnical(item.content());
        // The assistant entry gets the cleaned content and a two-line text of party and formatted
        // due time.
        secretaryEntry.bind("WAIT", id(), content,
                party + "\n" + formatWaitTime(item.dueAt()), true);
        String next = item.nextAction() == null ? "" : DisplayText.cleanTechnical(item.nextAction());
        ((TextView) findViewById(R.id.waitParty)).setText(party);
        ((TextView) findViewById(R.id.waitContent)).setText(content);
        ((TextView) findViewById(R.id.waitDue)).setText(item.dueAt() == null
                ? getString(R.string.wait_no_due) : displayTime(item.dueAt()));
        ((TextView) findViewById(R.id.waitStatus)).setText(LifeLabels.waitStatus(this, item.status().name()));
        boolean closed = item.status().isClosed();
        // The time rows are tappable only for fresh data about an open item.
        boolean actions = fresh && !closed;
        ((TextView) findViewById(R.id.waitReminder)).setText(displayTime(item.reminderAt()));
        // The reminder row is hidden only for a closed item without a reminder; an open item
        // without one shows displayTime's missing-reminder text.
        findViewById(R.id.waitReminderRow).setVisibility(
                closed && item.reminderAt() == null ? View.GONE : View.VISIBLE);
        bindTimeAction(R.id.waitDueRow, R.id.waitDueRowChevron, actions, this::pickDate);
        bindTimeAction(R.id.waitReminderRow, R.id.waitReminderRowChevron,
                actions, this::pickReminder);
        renderHistory(item.history());
        // A pending operation painted from openTurn takes precedence, and the next-action section
        // is then left untouched.
        boolean pendingPainted = PendingOperationView.bindModel(this,
                PendingOperationUiModel.fromTurn("WAIT", id(), openTurn), null);
        if (!pendingPainted && !next.isBlank()) {
            ((TextView) findViewById(R.id.nextText)).setText(next);
            ActionUi.status(findViewById(R.id.nextText));
            findViewById(R.id.nextHead).setVisibility(View.VISIBLE);
            findViewById(R.id.nextText).setVisibility(View.VISIBLE);
        } else if (!pendingPainted) {
            findViewById(R.id.nextHead).setVisibility(View.GONE);
            findViewById(R.id.nextText).setVisibility(View.GONE);
        }
        DetailActionButton status = findViewById(R.id.extraCell);
        // A closed item offers restore with an undo icon; an open one offers status update with an
        // edit icon.
        status.setAction(getString(closed ? R.string.wait_restore : R.string.wait_update_status),
                closed ? R.drawable.ic_undo : R.drawable.ic_edit);
        status.setVisibility(fresh ? View.VISIBLE : View.GONE);
        // Re-applies the current flag so a repaint during a submit keeps the controls disabled and
        // the processing label shown.
        setChanging(changing);
        // A closed item never shows next-action text unless a pending operation painted over it.
        if (closed && !pendingPainted) {
            findViewById(R.id.nextHead).setVisibility(View.GONE);
            findViewById(R.id.nextText).setVisibility(View.GONE);
        }
    }

    private void bindTimeAction(int rowId, int chevronId, boolean available,
                                Runnable action) {
        // When unavailable, the listener and chevron are removed so the row neither reacts nor
        // looks tappable.
        View row = findViewById(rowId);
        row.setOnClickListener(available ? v -> action.run() : null);
        row.setClickable(available);
        findViewById(chevronId).setVisibility(available ? View.VISIBLE : View.GONE);
    }

    private void showStatusActions() {
        // Taps are ignored before any data arrives or while a submit runs.
        if (item == null || changing) return;
        // A closed item is restored straight away to WAITING, with no menu.
        if (item.status().isClosed()) {
            try { submit("RESTORE",
                    new org.json.JSONObject().put("status", "WAITING"),
                    R.string.wait_restored); }
            catch (org.json.JSONException e) { throw new IllegalStateException(e); }
            return;
        }
        // The two destructive choices carry a confirmation text; the continue and nudge choices
        // open the submenus below.
        ConfirmAction.choose(this, getString(R.string.wait_update_status),
                ConfirmAction.Action.of(getString(R.string.wait_received), ConfirmAction.Role.PRIMARY, this::replied),
                ConfirmAction.Action.of(getString(R.string.wait_continue), ConfirmAction.Role.SECONDARY,
                        this::showContinueWaiting),
                ConfirmAction.Action.of(getString(R.string.wait_nudge), ConfirmAction.Role.SECONDARY,
                        this::showNudgeActions),
                ConfirmAction.Action.of(getString(R.string.end_wait), ConfirmAction.Role.DESTRUCTIVE,
                        getString(R.string.end_this_wait), this::resolve),
                ConfirmAction.Action.of(getString(R.string.wait_cancel), ConfirmAction.Role.DESTRUCTIVE,
                        getString(R.string.cancel_wait_confirm), this::cancel));
    }

    /**
     * Postpone by one day, by three days, or to a picked date and time.
     */
    private void showContinueWaiting() {
        ConfirmAction.choose(this, getString(R.string.wait_continue),
                ConfirmAction.Action.of(getString(R.string.wait_tomorrow), ConfirmAction.Role.PRIMARY,
                        () -> postponeDays(1)),
                ConfirmAction.Action.of(getString(R.string.wait_after_three_days), ConfirmAction.Role.SECONDARY,
                        () -> postponeDays(3)),
                ConfirmAction.Action.of(getString(R.string.wait_pick_date), ConfirmAction.Role.SECONDARY,
                        this::pickDate));
    }

    private void showNudgeActions() {
        ConfirmAction.choose(this, getString(R.string.wait_nudge),
                ConfirmAction.Action.of(getString(R.string.wait_set_nudge), ConfirmAction.Role.PRIMARY,
                        this::pickReminder),
                ConfirmAction.Action.of(getString(R.string.wait_write_message), ConfirmAction.Role.SECONDARY,
                        this::draft));
    }

    /**
     * The list is rebuilt on each paint. Each entry gets a label line and a status-and-time line,
     * padded 12 dp top and bottom. Dividers go only between entries, so 3 entries give 3 columns
     * and 2 dividers.
     */
    private void renderHistory(List<WaitItemDto.HistoryEntry> history) {
        LinearLayout list = findViewById(R.id.historyList);
        list.removeAllViews();
        paintHistoryVisibility();
        for (int index = 0; index < history.size(); index += 1) {
            WaitItemDto.HistoryEntry entry = history.get(index);
            String action = entry.actionLabel();
            String status = entry.statusLabel();
            LinearLayout column = new LinearLayout(this);
            column.setOrientation(LinearLayout.VERTICAL);
            column.setPadding(0, dp(12), 0, dp(12));
            TextView statusText = new TextView(this);
            statusText.setText(action);
            statusText.setTextColor(getColor(R.color.ink));
            statusText.setTextSize(15);
            column.addView(statusText);
            TextView meta = new TextView(this);
            meta.setText(status + " · " + formatWaitTime(entry.createdAt()));
            meta.setTextColor(getColor(R.color.muted));
            meta.setTextSize(13);
            column.addView(meta);
            list.addView(column);
            if (index + 1 < history.size()) {
                View divider = new View(this);
                divider.setBackgroundResource(R.drawable.row_divider);
                list.addView(divider, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
        }
    }

    /**
     * The header shows only when the item has history, and the list only when it also is expanded.
     * The chevron and the accessibility state follow historyExpanded even while hidden.
     */
    private void paintHistoryVisibility() {
        TextView head = findViewById(R.id.historyHead);
        boolean hasHistory = item != null && !item.history().isEmpty();
        head.setVisibility(hasHistory ? View.VISIBLE : View.GONE);
        head.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
                historyExpanded ? R.drawable.ic_chevron_up : R.drawable.ic_chevron_down, 0);
        androidx.core.view.ViewCompat.setStateDescription(head, getString(historyExpanded
                ? R.string.section_expanded : R.string.section_collapsed));
        findViewById(R.id.historyList).setVisibility(
                hasHistory && historyExpanded ? View.VISIBLE : View.GONE);
    }

    /**
     * A null time gives the missing-reminder string. Otherwise the ISO text is formatted in the
     * account zone, relative to the account's current day.
     */
    private String displayTime(Instant time) {
        return time == null ? getString(R.string.schedule_reminder_missing)
                : DisplayText.dateTime(this, time.toString(),
                AccountZones.of(session), AccountZones.today(session, Clock.systemUTC()));
    }

    /**
     * The pattern comes from the app's copy table and is applied in the default locale and the
     * account zone; a null time gives the no-due string, also in history rows.
     */
    private String formatWaitTime(Instant value) {
        if (value == null) return getString(R.string.wait_no_due);
        ZoneId zone = AccountZones.of(session);
        return DateTimeFormatter.ofPattern(SecretaryApp.copy("ui_waitdetail_copy_001")).withLocale(Locale.getDefault()).withZone(zone).format(value);
    }

    /**
     * 12 dp at density 2.75 is 33 px after rounding.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density); }

    private void setDetailState(DetailState state) {
        // The assistant entry is hidden in every state but READY.
        if (state != DetailState.READY && secretaryEntry != null) secretaryEntry.hide();
        View loading = findViewById(R.id.detailLoading);
        View content = findViewById(R.id.detailScroll);
        View error = findViewById(R.id.detailError);
        // If any of the three panels is missing from the layout, no visibility changes.
        if (loading == null || content == null || error == null) return;
        loading.setVisibility(state == DetailState.LOADING ? View.VISIBLE : View.GONE);
        content.setVisibility(state == DetailState.READY ? View.VISIBLE : View.GONE);
        error.setVisibility(state == DetailState.ERROR ? View.VISIBLE : View.GONE);
        View actions = findViewById(R.id.actionRow);
        if (actions != null) actions.setVisibility(state == DetailState.READY
                ? View.VISIBLE : View.GONE);
    }

    /**
     * Seeds the picker with the due time, or now if there is none, as local time in the account
     * zone. The choice is converted back in that zone and sent as an ISO instant.
     */
    private void pickDate() {
        ZoneId zone = AccountZones.of(session);
        LocalDateTime initial = (item == null || item.dueAt() == null
                ? Instant.now(Clock.systemUTC()) : item.dueAt())
                .atZone(zone).toLocalDateTime();
        WheelDateTimePicker.showDateTime(
                this, getString(R.string.wait_due_heading), initial,
                selected -> postponeTo(selected.atZone(zone).toInstant().toString()));
    }

    /**
     * Keeps the current wall-clock time and moves the date by the given number of calendar days in
     * the account zone; e.g. 18:30 local with days 3 gives 18:30 three days later, then converted
     * to an instant.
     */
    private void postponeDays(int days) {
        ZoneId zone = AccountZones.of(session);
        LocalDateTime current = Instant.now(Clock.systemUTC()).atZone(zone).toLocalDateTime();
        String due = current.toLocalDate().plusDays(days)
                .atTime(current.toLocalTime()).atZone(zone).toInstant().toString();
        postponeTo(due);
    }

    /**
     * An existing reminder seeds the picker only if it is still in the future; otherwise the time
     * policy supplies the seed.
     */
    private void pickReminder() {
        ZoneId zone = AccountZones.of(session);
        Instant now = Instant.now(Clock.systemUTC());
        Instant current = item.reminderAt();
        LocalDateTime initial = current != null && current.isAfter(now)
                ? current.atZone(zone).toLocalDateTime()
                : com.cyrotor.secretary.session.AndroidTimePolicy
                        .reminderPickerSeed(now, zone);
        WheelDateTimePicker.showDateTime(
                this, getString(R.string.wait_reminder_heading), initial,
                selected -> setReminderTo(selected.atZone(zone).toInstant().toString()));
    }

    /**
     * Sent as a POSTPONE act whose dueAt is an ISO instant string.
     */
    private void postponeTo(String dueAt) {
        try { submit("POSTPONE",
                new org.json.JSONObject().put("dueAt", dueAt),
                R.string.wait_updated); }
        catch (org.json.JSONException e) { throw new IllegalStateException(e); }
    }

    private void setReminderTo(String remind) {
        try { submit("SET_REMINDER",
                new org.json.JSONObject().put("reminderAt", remind),
                R.string.wait_reminder_set); }
        catch (org.json.JSONException e) { throw new IllegalStateException(e); }
    }

    /**
     * Opens the assistant on the home screen with a draft request tied to this wait; nothing is
     * committed here.
     */
    private void draft() { HomeActivity.openSecretary(this,
            getString(R.string.wait_draft_request), "WAIT", id()); }

    /**
     * Status acts that carry no arguments.
     */
    private void replied() { submit("REPLY", null, R.string.wait_received); }

    private void resolve() { submit("COMPLETE", null, R.string.wait_ended); }

    private void cancel() { submit("CANCEL", null, R.string.wait_cancelled); }

    /**
     * The act is committed on the executor. On the UI thread the turn goes to the coordinator,
     * whose success callback shows the message with undo and reloads. A false return from the
     * coordinator shows a generic failure, and a thrown error shows the API's error text.
     */
    private void submit(String operation, org.json.JSONObject arguments,
                        int successMessage) {
        // Guards against double submits, an unloaded item and a missing id.
        if (changing || item == null || id().isBlank()) return;
        // The id is captured before the background task starts, and the undo callback reuses it.
        String waitId = id();
        setChanging(true);
        io.execute(() -> {
            try {
                AssistantTurnDto turn = session.api().commitAssistantActDto(
                        "WAIT", waitId, operation, arguments);
                runOnUiThread(() -> {
                    // If the activity is gone, nothing is touched, not even the flag.
                    if (isFinishing() || isDestroyed()) return;
                    setChanging(false);
                    if (!PendingOperationCoordinator.handleResult(this, turn, () -> {
                                AppNotice.action(this, getString(successMessage),
                                        getString(R.string.undo),
                                        () -> undoStatus(
                                                turn.requireOperationId(), waitId));
                                load(waitId);
                            })) {
                        AppNotice.show(this, getString(R.string.operation_failed), true);
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    setChanging(false); AppNotice.show(
                            this, com.cyrotor.secretary.network.ApiErrorMessages
                                    .resolve(this, e), true);
                });
            }
        });
    }

    private void setChanging(boolean value) {
        changing = value;
        DetailActionButton status = findViewById(R.id.extraCell);
        status.setEnabled(!value);
        findViewById(R.id.waitDueRow).setEnabled(!value);
        findViewById(R.id.waitReminderRow).setEnabled(!value);
        secretaryEntry.setEnabled(!value);
        // While busy the button reads processing; otherwise it uses the same restore or update
        // label that paint chooses.
        status.setText(getString(value ? R.string.processing
                : item != null && item.status().isClosed()
                ? R.string.wait_restore : R.string.wait_update_status));
    }

    /**
     * An undo counts as done only if the response reports the operation cancelled; success shows a
     * notice and reloads, while any error shows the undo-failed notice.
     */
    private void undoStatus(String operationId, String id) {
        io.execute(() -> {
            try {
                AssistantTurnDto response = session.api()
                        .undoOperationDto(operationId);
                WaitDetailProtocolDto.requireCancelledUndo(response);
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    AppNotice.show(
                        this, getString(R.string.undone_done), false); load(id); });
            } catch (Exception e) { runOnUiThread(() -> AppNotice.show(
                    this, getString(R.string.undo_failed), true)); }
        });
    }

    private String id() { return waitId; }

    /**
     * Only the history expanded flag is saved.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("historyExpanded", historyExpanded);
        super.onSaveInstanceState(outState);
    }

    /**
     * Tasks already queued still run after shutdown; the load and submit callbacks check
     * isFinishing and isDestroyed before touching views.
     */
    @Override protected void onDestroy() { io.shutdown(); super.onDestroy(); }
}
