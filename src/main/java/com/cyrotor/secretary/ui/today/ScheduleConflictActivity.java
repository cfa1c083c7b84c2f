/*
 * Shows one conflict between two schedules, loads its resolution plan on a single background
 * thread, and builds the screen from the result: a date header, the reason, both schedules side by
 * side, one recommended move, and manual adjust rows. load passes through a PageRefreshGate, calls
 * the session API, and hands the response to render, which rebuilds the whole content view. apply
 * sends the chosen option with the plan's revision and re-renders from the server's reply. The
 * applying flag and the gate keep a load and an apply from running at the same time. Returning
 * from a schedule detail screen triggers a reload.
 */
package com.cyrotor.secretary.ui.today;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SecretaryApp;
import com.cyrotor.secretary.network.SyncWorker;
import com.cyrotor.secretary.network.dto.ConflictResolutionDto;
import com.cyrotor.secretary.network.dto.ScheduleDto;
import com.cyrotor.secretary.session.AccountZones;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.shared.ScheduleConflictId;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.FailureRow;
import com.cyrotor.secretary.ui.home.PageRefreshGate;

import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ScheduleConflictActivity extends LockedActivity {
    /**
     * Intent extra holding the encoded conflict id; onCreate finishes at once if
     * ScheduleConflictId.parse rejects it with IllegalArgumentException.
     */
    public static final String EXTRA_ID = "conflictId";
    /**
     * One thread, so API calls run one at a time in submission order; onDestroy shuts it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    private SessionStore session;
    private ScheduleConflictId pair;
    private LinearLayout content;
    /**
     * True while an apply request is in flight; load returns early while it is set, and it is
     * cleared only on the UI thread.
     */
    private boolean applying;
    /**
     * Not reset by render, so the manual section keeps its open or closed state across reloads.
     */
    private boolean manualExpanded;
    /**
     * Set by openSchedule and consumed by onResume, so only a return from a detail screen reloads
     * the plan.
     */
    private boolean openedSchedule;
    private final PageRefreshGate refreshGate = new PageRefreshGate();
    private ConflictResolutionDto resolution;
    /**
     * Index into resolution.options() of the option shown in the recommendation card; render sets
     * it to 0 before any choice.
     */
    private int selectedOption;

    @Override protected void onCreate(Bundle saved) {
        // Without a logged-in session there is no API to call, so the screen closes before
        // inflating anything.
        super.onCreate(saved); session = new SessionStore(this); if (!session.isLoggedIn()) { finish(); return; }
        try { pair = ScheduleConflictId.parse(getIntent().getStringExtra(EXTRA_ID)); } catch (IllegalArgumentException invalid) { finish(); return; }
        // Draws edge to edge; the insets listener below pads the root by the safe insets so
        // content clears the system bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_schedule_conflict);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.conflictRoot), (view, insets) -> { var bars = ActionUi.safeInsets(insets); view.setPadding(bars.left, bars.top, bars.right, bars.bottom); return insets; });
        content = findViewById(R.id.conflictContent);
        ActionUi.headerIcon(findViewById(R.id.conflictBack), R.drawable.ic_arrow_back, R.string.back); findViewById(R.id.conflictBack).setOnClickListener(v -> finish());
        load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (openedSchedule) {
            openedSchedule = false;
            // The reload goes through the gate's afterCurrentRefresh instead of calling load
            // directly.
            refreshGate.afterCurrentRefresh(this::load);
        }
    }
    private void load() { load(false); }

    private void load(boolean replanSelected) {
        // Nothing starts while an apply is pending or when the gate's begin does not accept this
        // start time.
        if (session == null || pair == null || applying || !refreshGate.begin(SystemClock.elapsedRealtime(), true)) return;
        // For a plan refresh, this captures the id of the option now on screen so render can move
        // to a different one; it stays null on a plain load or when there are no options.
        final String selected = replanSelected && resolution != null && !resolution.options().isEmpty()
                ? resolution.options().get(selectedOption).scheduleId()
                : null;
        // The whole content tree is disabled while loading, so taps on stale options or refresh
        // buttons do nothing.
        findViewById(R.id.conflictProgress).setVisibility(android.view.View.VISIBLE); setEnabled(content, false);
        io.execute(() -> {
            try {
                var result = session.api().conflictResolution(pair.encoded());
                // The activity may be finishing or gone by the time the response arrives, so views
                // are touched only if it is still alive.
                runOnUiThread(() -> { if (isFinishing() || isDestroyed()) return; finishLoading(); render(result, selected); refreshGate.succeeded(SystemClock.elapsedRealtime()); });
            } catch (Exception error) {
                Log.w("ScheduleConflict", "Unable to load schedule pair " + pair.encoded(), error);
                // On failure, the content gains a retry row that calls load again, plus an error
                // notice, and the gate records the failure.
                runOnUiThread(() -> { if (isFinishing() || isDestroyed()) return; finishLoading(); FailureRow.clear(content); content.addView(FailureRow.make(this, this::load)); AppNotice.show(this, SecretaryApp.failureCopy(error), true); refreshGate.failed(); });
            }
        });
    }
    private void finishLoading() { findViewById(R.id.conflictProgress).setVisibility(android.view.View.GONE); setEnabled(content, true); }
    private void render(ConflictResolutionDto value) { render(value, null); }

    private void render(ConflictResolutionDto value, String preferredId) {
        // Every render starts from an empty content view, and stores the response so interval and
        // addManualActions can read it.
        resolution = value; content.removeAllViews(); selectedOption = 0;
        // On a plan refresh, show the first option that differs from the one shown before.
        if (preferredId != null) {
            // Example: options [B, C] with B shown before gives index 1; if every option has B's
            // id, the index stays 0.
            for (int index = 0; index < value.options().size(); index++) if (!preferredId.equals(value.options().get(index).scheduleId())) { selectedOption = index; break; }
        }
        // A null conflict means it is resolved: only the resolved message is shown, with no
        // recommendation or manual rows.
        ScheduleDto.Conflict pair = value.conflict(); if (pair == null) { content.addView(label(getString(R.string.schedule_conflict_resolved), 16, R.color.ink)); return; }
        // The date header uses the left start, falling back to the right one, formatted in the
        // account's zone with a Chinese-locale weekday.
        var anchor = pair.leftAt() == null ? pair.rightAt() : pair.leftAt();
        if (anchor != null) { var date = label(DateTimeFormatter.ofPattern("M月d日 EEEE", Locale.CHINA).withZone(AccountZones.of(session)).format(anchor), 15, R.color.muted); date.setPadding(0, 0, 0, dp(12)); content.addView(date); }
        var explanation = label(conflictReason(pair), 19, R.color.ink); explanation.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); explanation.setPadding(0, 0, 0, dp(16)); content.addView(explanation);
        // The two schedule cards share the width equally with a 12dp gap; baseline alignment is
        // off so each card fills the full row height.
        var row = new LinearLayout(this); row.setBaselineAligned(false);
        row.addView(currentSchedule(pair.leftTitle(), pair.leftAt(), pair.leftEnd()), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        var gap = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1); gap.leftMargin = dp(12); row.addView(currentSchedule(pair.rightTitle(), pair.rightAt(), pair.rightEnd()), gap);
        content.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        var recommendationParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); recommendationParams.topMargin = dp(24);
        // Shows the selected option, or passes null so the card shows the no-option message.
        content.addView(recommendation(value.options().isEmpty() ? null : value.options().get(selectedOption)), recommendationParams);
        addManualActions(pair);
    }

    private String conflictReason(ScheduleDto.Conflict pair) {
        // Overlap and duplicate conflicts with complete ranges report the overlapping minutes.
        if ((pair.conflictType() == ScheduleDto.Conflict.Type.OVERLAP || pair.conflictType() == ScheduleDto.Conflict.Type.DUPLICATE)
                && pair.leftAt() != null && pair.rightAt() != null && pair.leftEnd() != null && pair.rightEnd() != null) {
            // The overlap runs from the later start to the earlier end. Example: 09:00–10:00 and
            // 09:30–11:00 give 09:30 to 10:00, which is 30 minutes.
            var start = pair.leftAt().isAfter(pair.rightAt()) ? pair.leftAt() : pair.rightAt();
            var end = pair.leftEnd().isBefore(pair.rightEnd()) ? pair.leftEnd() : pair.rightEnd();
            long minutes = Duration.between(start, end).toMinutes();
            // Zero or negative overlap falls through to the generic text below.
            if (minutes > 0) return getString(R.string.conflict_overlap_minutes, minutes);
        }
        // Any type other than travel time or insufficient gap, including an overlap or duplicate
        // without full ranges, gets the overlap detail text.
        return getString(switch (pair.conflictType()) {
            case TRAVEL_TIME -> R.string.schedule_conflict_detail_travel;
            case INSUFFICIENT_GAP -> R.string.schedule_conflict_detail_gap;
            default -> R.string.schedule_conflict_detail_overlap;
        });
    }

    private LinearLayout currentSchedule(String title, Instant start, Instant end) {
        var card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(12), dp(16), dp(12), dp(16)); card.setBackgroundResource(R.drawable.bg_action_surface);
        var time = label(interval(start, end), 15, R.color.ink); time.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); card.addView(time);
        var name = label(title, 16, R.color.ink); name.setPadding(0, dp(10), 0, 0); card.addView(name);
        return card;
    }

    private LinearLayout recommendation(ConflictResolutionDto.Option option) {
        var card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(16), dp(4), dp(16), dp(16)); card.setBackgroundResource(R.drawable.bg_today_card);
        var header = new LinearLayout(this); header.setGravity(android.view.Gravity.CENTER_VERTICAL);
        var title = label(getString(R.string.conflict_recommendation), 15, R.color.ink); title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        var refresh = new TextView(this); refresh.setTag("refresh-conflict-plan"); ActionUi.headerIcon(refresh, R.drawable.ic_refresh_ink, R.string.conflict_refresh_plan);
        // The refresh button reloads with replanSelected set, so a new plan shows an option other
        // than the current one.
        refresh.setOnClickListener(view -> load(true)); header.addView(refresh, new LinearLayout.LayoutParams(dp(48), dp(48)));
        card.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        // With no option the card keeps only the header and refresh button, and no apply button is
        // added.
        if (option == null) { var empty = label(getString(R.string.conflict_no_option), 15, R.color.muted); empty.setPadding(0, dp(8), 0, dp(8)); card.addView(empty); return card; }
        var movedTitle = label(getString(R.string.conflict_move_title, option.title()), 18, R.color.ink); movedTitle.setPadding(0, dp(12), 0, dp(10)); card.addView(movedTitle);
        var time = label(interval(option.startAt(), option.endAt()), 23, R.color.accent); time.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); card.addView(time);
        // The tag carries the option's schedule id, so each apply button can be found by the
        // option it applies.
        var apply = label(getString(R.string.conflict_apply), 15, R.color.ink); apply.setTag("apply-conflict:" + option.scheduleId()); ActionUi.primary(apply); var buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); buttonParams.topMargin = dp(24); card.addView(apply, buttonParams);
        apply.setOnClickListener(view -> apply(option)); return card;
    }

    private String interval(Instant start, Instant end) {
        // Either end missing gives an empty string.
        if (start == null || end == null) return "";
        var zone = AccountZones.of(session);
        // Reads resolution.conflict(), so this is only called after render has stored a response
        // whose conflict is non-null.
        var conflict = resolution.conflict();
        var firstInstant = conflict.leftAt() == null ? conflict.rightAt() : conflict.leftAt();
        // The start's date is dropped when it falls on the conflict's first day in the account
        // zone, and the end's date appears only when it falls on a later day than the start.
        // Example: with the conflict on 3 May, 4 May 09:00–10:00 gives "5月4日 09:00 – 10:00", and 3
        // May 23:00 to 4 May 01:00 gives "23:00 – 5月4日 01:00".
        boolean sameDay = firstInstant != null && firstInstant.atZone(zone).toLocalDate().equals(start.atZone(zone).toLocalDate());
        var prefix = DateTimeFormatter.ofPattern(sameDay ? "HH:mm" : "M月d日 HH:mm").withZone(zone).format(start);
        boolean crossDay = !start.atZone(zone).toLocalDate().equals(end.atZone(zone).toLocalDate());
        return prefix + " – " + DateTimeFormatter.ofPattern(crossDay ? "M月d日 HH:mm" : "HH:mm").withZone(zone).format(end);
    }

    private void apply(ConflictResolutionDto.Option option) {
        // Ignored while an apply is pending, while the gate is loading, or before any plan has
        // loaded.
        if (applying || refreshGate.isLoading() || resolution == null) return;
        applying = true; setEnabled(content, false); findViewById(R.id.conflictProgress).setVisibility(android.view.View.VISIBLE);
        // The revision and account are read on the UI thread before the request, so the background
        // task sends the plan version the user saw.
        var revision = resolution.revision(); String account = session.accountId();
        // If the account changed during the request, the result is dropped; otherwise the change
        // is announced and a sync is queued before the reply is rendered.
        io.execute(() -> { try { var updated = session.api().applyConflictResolution(pair.encoded(), revision, option); if (!account.equals(session.accountId())) return; session.notifyBusinessChange(); SyncWorker.enqueue(this); runOnUiThread(() -> { if (isFinishing() || isDestroyed()) return; applying = false; finishLoading(); render(updated); AppNotice.show(this, getString(R.string.schedule_rescheduled), false); }); }
            catch (Exception failure) { runOnUiThread(() -> { if (isFinishing() || isDestroyed()) return; applying = false; finishLoading(); setEnabled(content, true); AppNotice.show(this, SecretaryApp.failureCopy(failure), true); load(); }); } });
    }

    /**
     * Recurses through the whole view tree, since disabling a ViewGroup does not disable its
     * children.
     */
    private static void setEnabled(android.view.View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof android.view.ViewGroup group)
            for (int index = 0; index < group.getChildCount(); index++) setEnabled(group.getChildAt(index), enabled);
    }

    private void addManualActions(ScheduleDto.Conflict pair) {
        // With no options, the toggle gets no click handler and the manual rows stay visible,
        // since the group is never hidden.
        boolean hasRecommendations = !resolution.options().isEmpty();
        var group = new LinearLayout(this); group.setOrientation(LinearLayout.VERTICAL);
        var manualToggle = label(getString(R.string.conflict_manual), 15, R.color.muted);
        manualToggle.setTag("conflict-manual-toggle"); manualToggle.setGravity(android.view.Gravity.CENTER_VERTICAL);
        manualToggle.setPadding(0, 0, dp(4), 0); var toggleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)); toggleParams.topMargin = dp(8); content.addView(manualToggle, toggleParams);
        // Called once right away so the chevron, visibility and state description match
        // manualExpanded before any tap.
        if (hasRecommendations) { ActionUi.row(manualToggle); manualToggle.setOnClickListener(value -> { manualExpanded = !manualExpanded; updateManualDisclosure(manualToggle, group); }); updateManualDisclosure(manualToggle, group); }
        addSchedule(group, pair.leftId(), pair.leftTitle(), pair.leftAt(), pair.leftEnd()); addSchedule(group, pair.rightId(), pair.rightTitle(), pair.rightAt(), pair.rightEnd());
        content.addView(group);
    }
    private void updateManualDisclosure(TextView toggle, LinearLayout group) {
        group.setVisibility(manualExpanded ? android.view.View.VISIBLE : android.view.View.GONE);
        toggle.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, manualExpanded ? R.drawable.ic_chevron_up : R.drawable.ic_chevron_down, 0);
        // The state description tells accessibility services whether the section is open.
        androidx.core.view.ViewCompat.setStateDescription(toggle, getString(manualExpanded ? R.string.section_expanded : R.string.section_collapsed));
    }

    private void addSchedule(LinearLayout parent, String id, String title, Instant start, Instant end) {
        var row = new LinearLayout(this); row.setGravity(android.view.Gravity.CENTER_VERTICAL); row.setPadding(0, dp(10), 0, dp(10));
        var text = new LinearLayout(this); text.setOrientation(LinearLayout.VERTICAL); text.setPadding(0, dp(4), dp(12), dp(4));
        // Tapping the title area opens the schedule normally, while the adjust button opens it in
        // reschedule mode.
        ActionUi.row(text); text.setOnClickListener(view -> openSchedule(id, false));
        text.addView(label(title, 17, R.color.ink));
        var time = label(interval(start, end), 14, R.color.muted); time.setPadding(0, dp(6), 0, 0); text.addView(time);
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        var adjust = label(getString(R.string.schedule_conflict_adjust), 15, R.color.ink); adjust.setTag("adjust-schedule:" + id); ActionUi.text(adjust); adjust.setGravity(android.view.Gravity.CENTER); adjust.setPadding(dp(8), 0, dp(8), 0); adjust.setOnClickListener(view -> openSchedule(id, true));
        row.addView(adjust, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48))); parent.addView(row);
    }

    private void openSchedule(String id, boolean reschedule) {
        // The flag is set before leaving, so onResume reloads on return.
        openedSchedule = true;
        startActivity(new Intent(this, ScheduleDetailActivity.class).putExtra("id", id).putExtra("reschedule", reschedule));
    }
    /**
     * setTextSize takes sp, and extra line spacing is 3dp.
     */
    private TextView label(String value, int size, int color) { var view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(getColor(color)); view.setLineSpacing(dp(3), 1); return view; }
    /**
     * Rounds to the nearest pixel; at density 2.75, dp(12) gives 33.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * shutdownNow interrupts pending work; callbacks that still arrive stop at their isDestroyed
     * check.
     */
    @Override protected void onDestroy() { refreshGate.cancel(); io.shutdownNow(); super.onDestroy(); }
}
