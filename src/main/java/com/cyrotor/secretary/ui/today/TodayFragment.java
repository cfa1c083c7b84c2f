/*
 * Builds the home page's "today" workbench from a desk fetched over the API: a today queue, a
 * pending-reply queue, a tomorrow queue, active lists and upcoming dates, with schedule state
 * joined onto matching cards. refresh captures session, account, day and a generation number on
 * the UI thread, then starts two tasks on the io pool. One task loads private cycle displays. The
 * other restores a saved page snapshot, loads the desk and schedules, paints a provisional desk
 * and then the final desk, saves a new snapshot and syncs schedules into the local reminder store.
 * Every UI callback first passes canRenderDesk, so results from an older refresh or another
 * account are dropped. Card taps and menu actions go through openCard and bindCardActions, either
 * to detail screens guarded by OperationNavigationGate or to background writes that reload when
 * they finish.
 */
package com.cyrotor.secretary.ui.today;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SecretaryApp;
import com.cyrotor.secretary.assistant.AssistantTurnDto;
import com.cyrotor.secretary.assistant.ConversationRuntime;
import com.cyrotor.secretary.assistant.OperationNavigationGate;
import com.cyrotor.secretary.assistant.OperationStatusDto;
import com.cyrotor.secretary.assistant.OperationUi;
import com.cyrotor.secretary.data.LocalSchedule;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.dto.DeskDto;
import com.cyrotor.secretary.network.dto.PrivateCycleDto;
import com.cyrotor.secretary.network.dto.ScheduleDto;
import com.cyrotor.secretary.reminder.LocalReminderRows;
import com.cyrotor.secretary.reminder.LocalReminderStatus;
import com.cyrotor.secretary.reminder.LocalReminderStore;
import com.cyrotor.secretary.reminder.LocalScheduleStatus;
import com.cyrotor.secretary.session.AccountZones;
import com.cyrotor.secretary.session.AndroidTimePolicy;
import com.cyrotor.secretary.session.ScreenshotLedgerResults;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.session.WorkbenchTips;
import com.cyrotor.secretary.shared.SyncTimeWindows;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.ConfirmAction;
import com.cyrotor.secretary.ui.DisplayText;
import com.cyrotor.secretary.ui.FailureRow;
import com.cyrotor.secretary.ui.WheelDateTimePicker;
import com.cyrotor.secretary.ui.home.HomeActivity;
import com.cyrotor.secretary.ui.home.HomeHost;
import com.cyrotor.secretary.ui.home.PageRefreshGate;
import com.cyrotor.secretary.ui.life.DecideDetailActivity;
import com.cyrotor.secretary.ui.life.ExpiryDetailActivity;
import com.cyrotor.secretary.ui.life.LifeHubActivity;
import com.cyrotor.secretary.ui.life.LifeItemDetailActivity;
import com.cyrotor.secretary.ui.life.WaitDetailActivity;
import com.cyrotor.secretary.ui.matter.MatterDetailActivity;
import com.cyrotor.secretary.ui.privatecycle.PrivateCycleDisplayRow;
import com.cyrotor.secretary.ui.settings.ReminderPermissionActivity;
import com.cyrotor.secretary.widget.WidgetRefreshWorker;
import com.cyrotor.secretary.widget.WidgetSetupActivity;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class TodayFragment extends Fragment {
    /**
     * Cached pool shared by all background work here, including the schedules fetch that refresh
     * submits from a task already running on this pool. onDestroy shuts it down, and submissions
     * made after that are rejected by the executor.
     */
    private final ExecutorService io = Executors.newCachedThreadPool();
    private final Handler followUpRefreshHandler = new Handler(Looper.getMainLooper());
    /**
     * Reloads once a minute while the page is resumed and shown, rearming itself after each run.
     * The same visibility check in scheduleFollowUpRefresh ends the chain once the view is hidden.
     */
    private final Runnable followUpRefreshTask = () -> {
        if (isAdded() && isResumed() && getView() != null && getView().isShown()) {
            reload();
            scheduleFollowUpRefresh();
        }
    };
    /**
     * Generation of the latest refresh. Each callback captures the value current when its refresh
     * started and renders only while it still matches. For example, refresh A gets 4 and refresh B
     * gets 5, so A's late result sees 5 and is dropped; onDestroyView also increments it.
     */
    private final AtomicInteger loadGen = new AtomicInteger();
    /**
     * Schedules behind the desk currently shown. The field is volatile because worker threads read
     * it to build the provisional desk while the UI thread writes it. They are reused only when
     * displayedSchedulesAccount equals the refreshing account.
     */
    private volatile List<ScheduleDto> displayedSchedules = Collections.emptyList();
    private volatile String displayedSchedulesAccount = "";
    private final PageRefreshGate refreshGate = new PageRefreshGate();
    private final DetailResumeGate resumeGate = new DetailResumeGate();
    /**
     * Keys from TodayCardKeys for cards removed after a successful action. renderCards leaves
     * these cards out; nothing here removes keys, so they stay hidden for the life of this
     * fragment instance.
     */
    private final Set<String> hiddenCards = new HashSet<>();
    /**
     * Detail keys and operation ids acquired from OperationNavigationGate when a detail screen is
     * opened. releaseDetailNavigation frees them on resume and when the view is destroyed, so the
     * same card can be opened again.
     */
    private final Set<String> heldNavigationKeys = new HashSet<>();
    private final Set<String> heldOperationIds = new HashSet<>();
    /**
     * Visible card count per section key. renderCards writes it and applySection reads it to paint
     * the badge of a collapsed section.
     */
    private final Map<String, Integer> sectionCounts = new HashMap<>();
    private WorkbenchTips.Kind currentTip;
    /**
     * Desk queues of the last successful paint. paintDate redraws them on a day change and
     * showLocalResults reuses them. Null means no desk has been shown yet, which also keeps the
     * empty voice guide hidden.
     */
    private DeskQueues lastDesk;
    /**
     * Account-zone day last painted, used to filter out occasions that have already expired.
     */
    private LocalDate paintedDay;
    /**
     * Once set by the "more" row, the pending block shows every card instead of the first three.
     * Nothing here resets it.
     */
    private boolean pendingExpanded;
    /**
     * Set by the first non-failed showDesk and cleared in onDestroyView. It decides whether a
     * snapshot is restored, whether refresh bypasses the gate, and whether a failure replaces the
     * page or only shows a message.
     */
    private boolean hasRenderedContent;
    /**
     * Text form of the sections last rendered. showDesk skips redrawing when the new text is
     * equal.
     */
    private String lastRenderedCardSnapshot;
    /**
     * Cycle displays from refresh's separate task, rendered together with upcoming dates in one
     * section.
     */
    private List<PrivateCycleDto.Display> cycleDisplays = Collections.emptyList();
    private List<TodayCard> upcomingDates = Collections.emptyList();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_today, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // After any business write reported by SessionStore, the tip and local results are
        // repainted at once and reload is handed to refreshGate.afterCurrentRefresh instead of
        // being called directly. The observer is bound to the view lifecycle owner.
        new SessionStore(requireContext()).observeBusinessWrites(getViewLifecycleOwner(), () -> {
            paintWorkbenchTip();
            showLocalResults();
            refreshGate.afterCurrentRefresh(this::reload);
        });
        bindSections();
        // Both dismiss controls share this listener. It dismisses the tip cached by the last paint
        // and repaints, so the next tip, if there is one, appears.
        View.OnClickListener dismiss = v -> {
            if (!(getActivity() instanceof HomeHost)) return;
            var host = (HomeHost) getActivity();
            WorkbenchTips.dismiss(host.session(), currentTip);
            paintWorkbenchTip();
        };
        view.findViewById(R.id.workbenchTipHeaderDismiss).setOnClickListener(dismiss);
        view.findViewById(R.id.workbenchTipDismiss).setOnClickListener(dismiss);
        view.findViewById(R.id.workbenchTipPrimaryAction).setOnClickListener(v -> runWorkbenchTipPrimaryAction());
        paintWorkbenchTip();
        showLocalResults();
        paintDate();
        view.findViewById(R.id.todayAddReminder).setOnClickListener(v -> {
            if (!(getActivity() instanceof HomeActivity)) return;
            var home = (HomeActivity) getActivity();
            // The dialog gets the shared io pool, and its completion callback forces a refresh.
            QuickReminderDialog.show(home, home.session(), io, () -> refresh(true));
        });
    }

    /**
     * Shows the tip WorkbenchTips returns for this session, or hides the card when there is none.
     * A tip with a primary action shows the action row and hides the header dismiss; otherwise the
     * reverse, so only one dismiss control is visible at a time. The tip is cached in currentTip
     * for the button listeners.
     */
    public void paintWorkbenchTip() {
        View root = getView();
        if (root == null || !(getActivity() instanceof HomeHost)) {
            return;
        }
        var host = (HomeHost) getActivity();
        View card = root.findViewById(R.id.workbenchTipCard);
        WorkbenchTips.Kind tip = WorkbenchTips.current(requireContext(), host.session());
        currentTip = tip;
        if (tip == null) {
            card.setVisibility(View.GONE);
            return;
        }
        ((TextView) root.findViewById(R.id.workbenchTipTitle)).setText(tip.titleRes());
        ((TextView) root.findViewById(R.id.workbenchTipBody)).setText(tip.bodyRes());
        View headerDismiss = root.findViewById(R.id.workbenchTipHeaderDismiss);
        View actions = root.findViewById(R.id.workbenchTipActions);
        TextView primary = root.findViewById(R.id.workbenchTipPrimaryAction);
        if (tip.hasPrimaryAction()) {
            headerDismiss.setVisibility(View.GONE);
            actions.setVisibility(View.VISIBLE);
            primary.setText(tip.actionRes());
        } else {
            headerDismiss.setVisibility(View.VISIBLE);
            actions.setVisibility(View.GONE);
        }
        card.setVisibility(View.VISIBLE);
    }

    /**
     * Acts on the tip cached by the last paint rather than querying again, so the action matches
     * what was on screen. Kinds without a case do nothing.
     */
    private void runWorkbenchTipPrimaryAction() {
        WorkbenchTips.Kind tip = currentTip;
        if (tip == null || !(getActivity() instanceof HomeActivity)) {
            return;
        }
        var home = (HomeActivity) getActivity();
        switch (tip) {
            case REMINDER_PERMISSION:
                ReminderPermissionActivity.open(home);
                break;
            case WIDGET:
                WidgetSetupActivity.open(home);
                break;
            case RINGING:
                home.enableRingingFromTip();
                break;
            default:
                break;
        }
    }

    /** Refreshes the date shown by the page and redraws the desk when the day has changed. */
    public void paintDate() {
        if (getView() == null || !(getActivity() instanceof HomeHost)) {
            return;
        }
        var host = (HomeHost) getActivity();
        LocalDate today = AccountZones.today(host.session());
        ((TextView) requireView().findViewById(R.id.todayDate)).setText(today.format(
                DateTimeFormatter.ofPattern(getString(R.string.date_md_e), Locale.SIMPLIFIED_CHINESE)));
        // The date text above is refreshed on every call, but the desk is redrawn only when the
        // account-zone day differs from paintedDay. For example, after midnight the day moves from
        // the 3rd to the 4th and the check fails.
        if (today.equals(paintedDay)) {
            return;
        }
        paintedDay = today;
        if (lastDesk == null) {
            return;
        }
        // Clearing cycle displays and the rendered snapshot makes showDesk skip its
        // unchanged-content check, so occasions that expired under the new day are filtered out
        // and drawn again.
        cycleDisplays = Collections.emptyList();
        lastRenderedCardSnapshot = null;
        showDesk(lastDesk, false);
    }

    /**
     * The "today" section has no head or toggle and is always open; only pending and tomorrow get
     * click handlers.
     */
    private void bindSections() {
        applySection("today");
        bindSection("pending", R.id.decideHead);
        bindSection("tomorrow", R.id.tomorrowHead);
    }

    private void bindSection(String key, int headId) {
        View head = requireView().findViewById(headId);
        applySection(key);
        head.setOnClickListener(v -> {
            setSectionOpen(key, !sectionOpen(key));
            applySection(key);
        });
    }

    /**
     * Open state is stored per section under the key "today-open-" plus the section key, and
     * defaults to open. Without a HomeHost the section reports open.
     */
    private boolean sectionOpen(String key) {
        return getActivity() instanceof HomeHost
                ? ((HomeHost) getActivity()).session().prefs().getBoolean("today-open-" + key, true)
                : true;
    }

    private void setSectionOpen(String key, boolean open) {
        if (getActivity() instanceof HomeHost) {
            ((HomeHost) getActivity()).session().prefs().edit()
                    .putBoolean("today-open-" + key, open)
                    .apply();
        }
    }

    /**
     * "today" returns early because expandId and badgeId throw for it. Other sections show or hide
     * their body, rotate the arrow 180 degrees when open, switch the accessibility text, and
     * repaint the badge from sectionCounts (0 if not yet rendered).
     */
    private void applySection(String key) {
        if (getView() == null) {
            return;
        }
        if ("today".equals(key)) {
            requireView().findViewById(R.id.mustBody).setVisibility(View.VISIBLE);
            return;
        }
        boolean open = sectionOpen(key);
        requireView().findViewById(bodyId(key)).setVisibility(open ? View.VISIBLE : View.GONE);
        ImageView expand = requireView().findViewById(expandId(key));
        expand.setRotation(open ? 180f : 0f);
        expand.setContentDescription(getString(open ? R.string.collapse_section : R.string.expand_section));
        paintBadge(requireView().findViewById(badgeId(key)), sectionCounts.getOrDefault(key, 0), open);
    }

    /**
     * The badge shows only while the section is collapsed and has a positive count. Counts above
     * the badge_max integer resource show the overflow string: with a max of 99, a count of 120
     * shows the overflow text and 5 shows "5".
     */
    private void paintBadge(TextView badge, int count, boolean open) {
        if (badge == null) {
            return;
        }
        if (open || count <= 0) {
            badge.setVisibility(View.GONE);
            return;
        }
        int max = getResources().getInteger(R.integer.badge_max);
        badge.setText(count > max ? getString(R.string.badge_count_overflow) : String.valueOf(count));
        badge.setVisibility(View.VISIBLE);
    }

    /**
     * Unknown keys fall back to the must body, while expandId and badgeId throw for them.
     */
    private int bodyId(String key) {
        switch (key) {
            case "pending":
                return R.id.decideBody;
            case "tomorrow":
                return R.id.tomorrowBody;
            default:
                return R.id.mustBody;
        }
    }

    private int expandId(String key) {
        switch (key) {
            case "pending":
                return R.id.decideExpand;
            case "tomorrow":
                return R.id.tomorrowExpand;
            default:
                throw new IllegalArgumentException("section has no expansion control: " + key);
        }
    }

    private int badgeId(String key) {
        switch (key) {
            case "pending":
                return R.id.decideBadge;
            case "tomorrow":
                return R.id.tomorrowBadge;
            default:
                throw new IllegalArgumentException("section has no badge: " + key);
        }
    }

    /**
     * Maps a block id back to the key used for preferences, counts and badges; any block other
     * than decide and tomorrow maps to "today".
     */
    private String sectionKey(int blockId) {
        if (blockId == R.id.decideBlock) {
            return "pending";
        }
        return blockId == R.id.tomorrowBlock ? "tomorrow" : "today";
    }

    @Override
    public void onResume() {
        super.onResume();
        paintWorkbenchTip();
        // Redraw the date independently of network success or a skipped refresh.
        paintDate();
        // Navigation holds taken before the detail screen opened are released first, so cards can
        // be opened again after returning.
        releaseDetailNavigation();
        // When resumeGate.shouldSkip is true the reload is skipped, but the follow-up timer below
        // is still armed.
        if (!resumeGate.shouldSkip()) {
            reload();
        }
        scheduleFollowUpRefresh();
    }

    @Override
    public void onPause() {
        // The timer is removed so no reload runs while paused, and resumeGate records the pause
        // for its next shouldSkip decision.
        followUpRefreshHandler.removeCallbacks(followUpRefreshTask);
        resumeGate.onPause();
        super.onPause();
    }

    private void scheduleFollowUpRefresh() {
        // Removing first keeps at most one pending task, since onResume, the task itself and each
        // successful load all call this. The delay is 60000 ms, one minute.
        followUpRefreshHandler.removeCallbacks(followUpRefreshTask);
        if (isAdded() && isResumed() && getView() != null && getView().isShown()) {
            followUpRefreshHandler.postDelayed(
                    followUpRefreshTask, 60000L);
        }
    }

    private void releaseDetailNavigation() {
        for (String key : heldNavigationKeys) {
            OperationNavigationGate.release(key);
        }
        heldNavigationKeys.clear();
        for (String operationId : heldOperationIds) {
            OperationNavigationGate.releaseOperation(operationId);
        }
        heldOperationIds.clear();
    }

    /**
     * reload always asks the gate to run. refreshIfStale passes force=false, leaving the decision
     * to refreshGate.begin unless nothing has been rendered yet.
     */
    public void reload() {
        refresh(true);
    }

    public void refreshIfStale() {
        refresh(false);
    }

    /**
     * Returns unless attached to a HomeHost with a view; the tip and date are repainted even when
     * the gate declines. Session, activity, api, reminder store, day, account and generation are
     * captured here on the UI thread, so both workers use values fixed when this refresh began.
     * The snapshot key is today's ISO date, so snapshots are kept per day. restore is true only
     * before any content has been rendered.
     */
    private void refresh(boolean force) { if (!isAdded() || getView() == null || !(getActivity() instanceof HomeHost)) return; var host = (HomeHost) getActivity(); paintWorkbenchTip(); paintDate(); if (!refreshGate.begin(SystemClock.elapsedRealtime(), force || !hasRenderedContent)) return; SessionStore session = host.session(); FragmentActivity uiActivity = requireActivity(); ApiClient api = host.api(); LocalReminderStore reminderStore = host.coordinator().reminders(); LocalDate today = AccountZones.today(session); String account = session.accountId(), snapshotKey = today.toString(); int gen = loadGen.incrementAndGet(); boolean restore = !hasRenderedContent; requireView().findViewById(R.id.todayLoading).setVisibility(View.VISIBLE);
        // Failure to load cycle displays degrades to an empty list and is logged. The callback
        // drops the result if the refresh is stale, the day changed since it began, or the list
        // equals what is shown; otherwise it redraws only the upcoming-dates section.
        io.execute(() -> {
            List<PrivateCycleDto.Display> cycles;
            try {
                cycles = api.privateCycleDisplays();
            } catch (Exception e) {
                cycles = Collections.emptyList();
                android.util.Log.w("TodayFragment", "Could not load cycle displays", e);
            }
            List<PrivateCycleDto.Display> freshCycles = cycles;
            uiActivity.runOnUiThread(() -> {
                if (!canRenderDesk(gen, session, account) || !today.equals(AccountZones.today(session))
                        || cycleDisplays.equals(freshCycles)) return;
                cycleDisplays = freshCycles;
                renderUpcomingDates();
            });
        });
        io.execute(() -> {
            // Restore reads today's "workbench" snapshot, decodes its desk and schedules, and
            // paints them before the network answers. It is skipped if the account already
            // changed. Decode or read errors are only logged and loading continues.
            if (restore && account.equals(session.accountId())) {
                try {
                    JSONObject snapshot = session.pageSnapshots().readObject("workbench", snapshotKey);
                    if (snapshot != null) {
                        DeskDto desk = DeskDto.decode(snapshot.getJSONObject("desk"));
                        List<ScheduleDto> snapshotSchedules = ScheduleDto.decodeList(snapshot.getJSONArray("schedules"));
                        DeskQueues queues = prepareDesk(desk, snapshotSchedules);
                        uiActivity.runOnUiThread(() -> {
                            // A snapshot whose desk date is not today is not painted, even though
                            // its key was today's date.
                            if (!canRenderDesk(gen, session, account) || !today.equals(desk.date())) return;
                            displayedSchedules = snapshotSchedules;
                            displayedSchedulesAccount = account;
                            showDesk(queues, false);
                            refreshGate.restored(SystemClock.elapsedRealtime());
                        });
                    }
                } catch (Exception e) {
                    android.util.Log.w("TodayFragment", "Could not restore workbench snapshot", e);
                }
            }
            Future<List<ScheduleDto>> schedules;
            // Schedules are fetched in parallel on the same pool while this thread requests the
            // desk. If the submission itself fails, the failure UI runs here: without content,
            // failure rows through showDesk(null, true); with content, a home message. The gate is
            // then told of the failure.
            try { schedules = io.submit(api::schedulesForSync); } catch (Exception e) {
                uiActivity.runOnUiThread(() -> { if (!canRenderDesk(gen, session, account)) return; requireView().findViewById(R.id.todayLoading).setVisibility(View.INVISIBLE); if (!hasRenderedContent) showDesk(null, true); else host.showHomeMessage(getString(R.string.today_desk_failed), true); refreshGate.failed(); });
                return;
            }
            try {
                DeskDto desk;
                try {
                    desk = api.desk();
                } catch (Exception unavailable) {
                    // When the desk request fails, the pending schedules fetch is cancelled with
                    // interruption, and the exception goes to the outer handler's failure UI.
                    schedules.cancel(true);
                    throw unavailable;
                }
                // The new desk is painted first with the schedules already displayed for this
                // account, or none, so cards appear without waiting for schedules. The final paint
                // below replaces it, unless showDesk finds the section text unchanged.
                DeskQueues provisional = prepareDesk(desk, account.equals(displayedSchedulesAccount) ? displayedSchedules : Collections.emptyList());
                uiActivity.runOnUiThread(() -> { if (canRenderDesk(gen, session, account)) showDesk(provisional, false); });
                // This blocks the worker until schedules arrive. A failure here reaches the outer
                // handler after the provisional desk has already been shown.
                List<ScheduleDto> items = schedules.get();
                DeskQueues queues = prepareDesk(desk, items);
                uiActivity.runOnUiThread(() -> {
                    if (!canRenderDesk(gen, session, account)) return;
                    requireView().findViewById(R.id.todayLoading).setVisibility(View.INVISIBLE);
                    displayedSchedules = items; displayedSchedulesAccount = account; showDesk(queues, false);
                    refreshGate.succeeded(SystemClock.elapsedRealtime());
                    scheduleFollowUpRefresh(); });
                // Saving and syncing stop when a newer refresh began or the account changed while
                // loading, even though the final paint has been posted.
                if (!account.equals(session.accountId()) || gen != loadGen.get()) return;
                // Only a desk dated today is saved, matching the date check on restore; write
                // errors are only logged.
                if (today.equals(desk.date())) try {
                    session.pageSnapshots().writeObject("workbench", snapshotKey, new JSONObject()
                            .put("desk", desk.encode())
                            .put("schedules", ScheduleDto.encodeList(items)));
                } catch (Exception saveError) {
                    android.util.Log.w("TodayFragment", "Could not save workbench snapshot", saveError);
                }
                try {
                    // Remote schedules are copied into the local store unless a closure is pending
                    // or a local, unsynced SNOOZE or RESCHEDULE is waiting. For example, a row
                    // with pendingOp "SNOOZE" and synced=false keeps its local state, while the
                    // same row with synced=true is overwritten. Schedules skipped for a pending
                    // closure are also left out of remoteScheduleIds; those skipped for a snooze
                    // are still listed when PENDING. dropMissingRemote then gets the PENDING ids
                    // and the sync window's bounds in epoch milliseconds, and widgets are
                    // republished from the desk.
                    List<String> remoteScheduleIds = new ArrayList<>();
                    for (ScheduleDto schedule : items) {
                        String scheduleId = schedule.id();
                        LocalSchedule current = reminderStore.existing(scheduleId);
                        if (TodayScheduleMerge.hasPendingClosure(current)) continue;
                        // Do not overwrite an unfinished snooze or reschedule.
                        if (current == null || current.synced
                                || !"SNOOZE".equals(current.pendingOp) && !"RESCHEDULE".equals(current.pendingOp))
                            reminderStore.syncFromRemote(schedule);
                        if (schedule.status() == LocalScheduleStatus.PENDING) remoteScheduleIds.add(scheduleId);
                    }
                    SyncTimeWindows.Window syncWindow = SyncTimeWindows.schedules(Instant.now());
                    reminderStore.dropMissingRemote(
                            remoteScheduleIds, syncWindow.from().toEpochMilli(), syncWindow.to().toEpochMilli());
                    WidgetRefreshWorker.publishFromDesk(uiActivity, account, desk);
                } catch (Exception syncError) {
                    android.util.Log.w("TodayFragment", "Could not sync device reminders", syncError);
                }
            } catch (Exception exception) {
                // Catches a failed desk request, a failed or interrupted schedules fetch, and
                // decode errors, then shows the same failure UI as a failed submission.
                uiActivity.runOnUiThread(() -> {
                    if (!canRenderDesk(gen, session, account)) return;
                    requireView().findViewById(R.id.todayLoading).setVisibility(View.INVISIBLE);
                    if (!hasRenderedContent) showDesk(null, true);
                    else host.showHomeMessage(getString(R.string.today_desk_failed), true);
                    refreshGate.failed();
                });
            }
        });
    }

    /**
     * A callback may render only while the fragment is attached with a view, its generation is
     * still the latest, and the session's account is the one the refresh started with.
     */
    private boolean canRenderDesk(int gen, SessionStore session, String account) {
        return isAdded() && getView() != null && gen == loadGen.get() && account.equals(session.accountId());
    }

    private DeskQueues prepareDesk(DeskDto desk, List<ScheduleDto> schedules) {
        // Indexes schedules by id, where a later duplicate replaces an earlier one, and by
        // non-blank sourceText, where the first schedule wins. Each of the three queues then gets
        // schedule state on SCHEDULE cards and linked reminders on EXPIRY and LIST cards.
        Map<String, ScheduleDto> byId = new HashMap<>(), bySource = new HashMap<>();
        for (ScheduleDto s : schedules) {
            byId.put(s.id(), s);
            if (s.sourceText() != null && !s.sourceText().isBlank()) {
                bySource.putIfAbsent(s.sourceText(), s);
            }
        }
        DeskQueues queues = DeskQueues.from(desk);
        for (List<TodayCard> partition : List.of(
                queues.todayQueue(), queues.pendingReplyQueue(), queues.tomorrowQueue())) {
            enrichScheduleCards(partition, byId);
            attachLinkedReminders(partition, bySource);
        }
        return queues;
    }

    /**
     * Unread screenshot ledger results turned into cards; empty when not hosted by a HomeHost.
     */
    private List<TodayCard> screenshotResults() {
        if (!(getActivity() instanceof HomeHost)) return Collections.emptyList();
        return new ScreenshotLedgerResults(((HomeHost) getActivity()).session()).unread().stream()
                .map(result -> new TodayCard(result.card(requireContext()))).toList();
    }

    /**
     * Uses the account's ConversationRuntime to drop pending replies it marks suppressed. Null
     * input becomes an empty list.
     */
    private List<TodayCard> withoutSuppressedPendingReplies(List<TodayCard> pending) {
        if (pending == null || pending.isEmpty() || !(getActivity() instanceof HomeHost)) {
            return pending == null ? Collections.emptyList() : pending;
        }
        var runtime = ConversationRuntime.forAccount(
                requireContext(), ((HomeHost) getActivity()).session());
        return filterSuppressedPendingReplies(pending, runtime::isPendingReplySuppressed);
    }

    /**
     * Separates the suppression check from ConversationRuntime so that
     * filterSuppressedPendingReplies can stay static.
     */
    interface PendingReplySuppression {
        boolean isSuppressed(String operationId, @Nullable Integer version, @Nullable String conversationId);
    }

    /**
     * Drops null items and ASSISTANT cards whose status is NEEDS_CLARIFICATION or
     * NEEDS_CONFIRMATION and whose operation id, version and conversation id the check reports
     * suppressed. The version is passed as an int only when the detail is numeric, otherwise null.
     * Other cards keep their order. For example, [suppressed ASSISTANT, SCHEDULE, null] gives
     * [SCHEDULE]. Null or empty input, or a null check, returns the input as it is (null becomes
     * an empty list), so nulls are not removed on that path.
     */
    static List<TodayCard> filterSuppressedPendingReplies(
            List<TodayCard> pending, PendingReplySuppression suppression) {
        if (pending == null || pending.isEmpty() || suppression == null) {
            return pending == null ? Collections.emptyList() : pending;
        }
        List<TodayCard> result = new ArrayList<>(pending.size());
        for (TodayCard item : pending) {
            if ("ASSISTANT".equals(item == null ? "" : item.optionalText("kind"))) {
                String status = item.optionalText("status");
                if ("NEEDS_CLARIFICATION".equals(status)
                        || "NEEDS_CONFIRMATION".equals(status)) {
                    Object version = item.dto().details().get("version");
                    if (suppression.isSuppressed(
                            item.optionalText("operationId"),
                            version instanceof Number ? ((Number) version).intValue() : null,
                            item.optionalText("conversationId"))) {
                        continue;
                    }
                }
            }
            if (item != null) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * With a desk already shown it is redrawn, which picks up new screenshot results and hidden
     * cards. Before any desk exists, only the pending block is drawn, from screenshot results, and
     * it is hidden when empty.
     */
    private void showLocalResults() {
        if (getView() == null) {
            return;
        }
        if (lastDesk != null) {
            showDesk(lastDesk, false);
            return;
        }
        List<TodayCard> screenshots = screenshotResults();
        renderCards(R.id.decideBlock, R.id.scheduleList, R.id.scheduleEmptyText, screenshots,
                getString(R.string.today_empty_decide), true, false);
    }

    /**
     * Failure mode is called with a null desk, and every read of the desk is guarded by failed, so
     * only screenshot results reach the pending block; lastDesk keeps its previous value. Today
     * and tomorrow drop occasions expired relative to paintedDay and are sorted by sortAt, while
     * pending keeps server order after the screenshot results. Once content exists, identical
     * section text skips the redraw. Failure mode sets retryWhenEmpty, so empty blocks show a
     * retry row.
     */
    private void showDesk(DeskQueues desk, boolean failed) { if (!failed) lastDesk = desk; List<TodayCard> today = failed ? Collections.emptyList() : new ArrayList<>(DeskQueues.withoutExpiredOccasions(desk.todayQueue(), paintedDay)), pending = DeskQueues.leadWith(screenshotResults(), failed ? Collections.emptyList() : withoutSuppressedPendingReplies(desk.pendingReplyQueue())), tomorrow = failed ? Collections.emptyList() : new ArrayList<>(DeskQueues.withoutExpiredOccasions(desk.tomorrowQueue(), paintedDay)); if (!failed) { sortTimedCards(today); sortTimedCards(tomorrow); } List<TodayCard> dates = failed ? Collections.emptyList() : DeskQueues.withoutExpiredOccasions(desk.upcomingDates, paintedDay), lists = failed ? Collections.emptyList() : desk.activeLists; String snapshot = cardSnapshot(today, pending, tomorrow, dates, lists); if (!failed && hasRenderedContent && snapshot.equals(lastRenderedCardSnapshot)) { return; } renderCards(R.id.mustBlock, R.id.briefingList, R.id.briefingEmptyText, today, getString(failed ? R.string.today_desk_failed : R.string.today_empty_must), false, failed); renderCards(R.id.decideBlock, R.id.scheduleList, R.id.scheduleEmptyText, pending, getString(failed ? R.string.today_desk_failed : R.string.today_empty_decide), true, failed); renderCards(R.id.tomorrowBlock, R.id.tomorrowList, R.id.tomorrowEmptyText, tomorrow, getString(failed ? R.string.today_desk_failed : R.string.today_empty_tomorrow), true, failed); renderOverview(R.id.todayActiveLists, R.string.today_active_lists, lists); upcomingDates = dates; renderUpcomingDates(); if (!failed) { lastRenderedCardSnapshot = snapshot; hasRenderedContent = true; } }

    /**
     * Redraws just the upcoming-dates section, so cycle displays arriving later do not redraw the
     * rest of the desk.
     */
    private void renderUpcomingDates() {
        renderOverview(R.id.todayUpcomingDates, R.string.occasion_title, upcomingDates, cycleDisplays);
        updateEmptyVoiceGuide();
    }

    /**
     * The voice guide shows only when a desk exists, today shows its empty text, and the decide,
     * tomorrow, lists and dates blocks are all gone. It reads visibility, so it must run after
     * those blocks are rendered.
     */
    private void updateEmptyVoiceGuide() { View root = requireView(); boolean empty = lastDesk != null && root.findViewById(R.id.briefingEmptyText).getVisibility() == View.VISIBLE && root.findViewById(R.id.decideBlock).getVisibility() == View.GONE && root.findViewById(R.id.tomorrowBlock).getVisibility() == View.GONE && root.findViewById(R.id.todayActiveLists).getVisibility() == View.GONE && root.findViewById(R.id.todayUpcomingDates).getVisibility() == View.GONE; root.findViewById(R.id.todayEmptyVoiceGuide).setVisibility(empty ? View.VISIBLE : View.GONE); }

    private void renderOverview(int containerId, int title, List<TodayCard> cards) { renderOverview(containerId, title, cards, Collections.emptyList()); }

    /**
     * Clears the container and hides it when both lists are empty; otherwise it adds a bold header
     * with a minimum height of 48dp, then cycle rows (only under a HomeHost), then card rows.
     * Removing a cycle row filters it out of cycleDisplays by equals and redraws only this
     * section.
     */
    private void renderOverview(int containerId, int title, List<TodayCard> cards, List<PrivateCycleDto.Display> cycles) {
        LinearLayout container = requireView().findViewById(containerId); container.removeAllViews(); boolean empty = cards.isEmpty() && cycles.isEmpty(); container.setVisibility(empty ? View.GONE : View.VISIBLE); if (empty) { return; }
        TextView header = new TextView(requireContext()); header.setText(title); header.setTextSize(17); header.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD); header.setTextColor(requireContext().getColor(R.color.ink)); header.setGravity(Gravity.CENTER_VERTICAL); header.setMinHeight(Math.round(getResources().getDisplayMetrics().density * 48)); container.addView(header);
        if (getActivity() instanceof HomeHost) { HomeHost host = (HomeHost) getActivity(); for (PrivateCycleDto.Display display : cycles) { View row = getLayoutInflater().inflate(R.layout.item_today_card, container, false); ActionUi.recordCard(row, 0); row.findViewById(R.id.metaText).setVisibility(View.GONE); PrivateCycleDisplayRow.bind(requireActivity(), row, display, host.session(), io, () -> { cycleDisplays = cycleDisplays.stream().filter(item -> !item.equals(display)).toList(); renderUpcomingDates(); }); container.addView(row); } }
        for (TodayCard card : cards) { container.addView(cardRow(card)); }
    }

    @SafeVarargs
    private final String cardSnapshot(List<TodayCard>... sections) { StringBuilder snapshot = new StringBuilder(); for (List<TodayCard> section : sections) { snapshot.append(section.toString()).append('\n'); } return snapshot.toString(); }

    /**
     * Sorts ascending by sortAt, with null cards or cards without a time last. List.sort is
     * stable, so equal times keep server order.
     */
    private void sortTimedCards(List<TodayCard> cards) {
        cards.sort(java.util.Comparator.comparing(this::sortTime, java.util.Comparator.nullsLast(java.util.Comparator.naturalOrder())));
    }

    private Instant sortTime(TodayCard card) {
        return card == null ? null : card.instant("sortAt");
    }

    /**
     * Every card must have a non-blank key, or rendering throws. Hidden keys are filtered out. An
     * empty block is hidden only when hideWhenEmpty is set and retryWhenEmpty is not; with
     * retryWhenEmpty a retry row that reloads replaces the empty text, and with neither flag the
     * empty text shows.
     */
    private void renderCards(int blockId, int listId, int emptyId, List<TodayCard> cards, String emptyText, boolean hideWhenEmpty, boolean retryWhenEmpty) {
        LinearLayout list = (LinearLayout) requireView().findViewById(listId); list.removeAllViews();
        List<TodayCard> cachedVisible = new ArrayList<>();
        for (TodayCard item : cards) {
            String key = TodayCardKeys.key(item);
            if (key.isBlank()) {
                throw new IllegalStateException(SecretaryApp.copy("ui_today_copy_001"));
            }
            if (!hiddenCards.contains(key)) {
                cachedVisible.add(item);
            }
        }
        boolean empty = cachedVisible.isEmpty(); boolean showFailure = empty && hideWhenEmpty && retryWhenEmpty; requireView().findViewById(blockId).setVisibility(empty && hideWhenEmpty && !showFailure ? View.GONE : View.VISIBLE);
        TextView emptyText_ = requireView().findViewById(emptyId);
        if (empty && retryWhenEmpty) {
            emptyText_.setVisibility(View.GONE);
            emptyText_.setOnClickListener(null);
            list.setVisibility(View.VISIBLE);
            list.addView(FailureRow.make(requireContext(), this::reload));
            // Do not render a positive empty state beside a failed result.
        } else {
            emptyText_.setVisibility(empty && !hideWhenEmpty ? View.VISIBLE : View.GONE);
            emptyText_.setText(emptyText);
            emptyText_.setTextColor(requireContext().getColor(R.color.muted));
            emptyText_.setOnClickListener(null);
            list.setVisibility(empty ? View.GONE : View.VISIBLE);
        }
        // The pending block shows at most three cards until expanded. For example, 5 visible cards
        // give 3 rows plus a "more" row for 2. Tapping that row sets pendingExpanded and
        // re-renders from the same arguments. The recorded count feeds the collapsed badge through
        // applySection.
        String key = sectionKey(blockId); int limit = blockId == R.id.decideBlock && !pendingExpanded ? 3 : Integer.MAX_VALUE; int shown = Math.min(cachedVisible.size(), limit);
        for (int index = 0; index < shown; index++) { View row = cardRow(cachedVisible.get(index)); if (blockId == R.id.decideBlock) row.setBackgroundResource(R.drawable.bg_today_attention); list.addView(row); }
        if (cachedVisible.size() > shown) list.addView(morePendingRow(cachedVisible.size() - shown, () -> { pendingExpanded = true; renderCards(blockId, listId, emptyId, cards, emptyText, hideWhenEmpty, retryWhenEmpty); })); sectionCounts.put(key, cachedVisible.size()); applySection(key); }

    /**
     * A text row 48dp high with 16dp side padding; its accessibility description repeats the
     * visible count text.
     */
    private View morePendingRow(int hidden, Runnable expand) {
        TextView moreView = new TextView(requireContext());
        moreView.setText(getString(R.string.today_pending_more, hidden));
        moreView.setTextColor(requireContext().getColor(R.color.muted));
        moreView.setTextSize(14);
        int horizontal = Math.round(getResources().getDisplayMetrics().density * 16);
        moreView.setPadding(horizontal, 0, horizontal, 0);
        int rowHeight = Math.round(getResources().getDisplayMetrics().density * 48);
        moreView.setMinimumHeight(rowHeight);
        moreView.setGravity(Gravity.CENTER_VERTICAL);
        moreView.setContentDescription(getString(R.string.today_pending_more, hidden));
        moreView.setOnClickListener(v -> expand.run());
        return moreView;
    }

    /**
     * EXPIRY and LIST cards not yet marked reminded look up a schedule whose sourceText is
     * "expiry:" or "checklist:" plus the card id. For example, EXPIRY card 42 matches the
     * sourceText "expiry:42". A card without a kind throws through requiredText.
     */
    private void attachLinkedReminders(List<TodayCard> cards, Map<String, ScheduleDto> bySource) {
        for (TodayCard card : cards) {
            String kind = requiredText(card, "kind");
            String prefix = "EXPIRY".equals(kind) ? "expiry:" : "LIST".equals(kind) ? "checklist:" : null;
            if (prefix != null && !optionalBoolean(card, "reminded", false)) {
                attachLinkedSchedule(card, bySource.get(prefix + requiredText(card, "id")));
            }
        }
    }

    /**
     * Joins schedule state onto SCHEDULE cards by id and leaves a card unchanged when no schedule
     * matches. A null list, null map or null card throws.
     */
    private void enrichScheduleCards(List<TodayCard> cards, Map<String, ScheduleDto> byId) {
        if (cards == null || byId == null) {
            throw new IllegalStateException(SecretaryApp.copy("ui_today_copy_003"));
        }
        for (TodayCard card : cards) {
            if (card == null) {
                throw new IllegalStateException(SecretaryApp.copy("ui_today_copy_004"));
            }
            if (!"SCHEDULE".equals(requiredText(card, "kind"))) {
                continue;
            }
            String id = requiredText(card, "id");
            ScheduleDto schedule = byId.get(id);
            if (schedule != null) {
                attachScheduleState(card, schedule);
            }
        }
    }

    /**
     * Schedules without startAt are rejected, and any failure while attaching is rethrown wrapped
     * with copy text.
     */
    private void attachScheduleState(TodayCard card, ScheduleDto schedule) {
        if (card == null || schedule == null) {
            throw new IllegalStateException(SecretaryApp.copy("ui_today_copy_006"));
        }
        try {
            if (schedule.startAt() == null) {
                throw new IllegalStateException("schedule startAt is missing");
            }
            card.scheduleState(schedule);
        } catch (Exception exception) {
            throw new IllegalStateException(SecretaryApp.copy("ui_today_copy_008"), exception);
        }
    }

    /**
     * Attaches only PENDING schedules. The start time is formatted with the date_md_hm pattern in
     * the account zone; for a LIST card with existing meta, the reminder text follows the meta
     * after a separator. Marking the card reminded stops attachLinkedReminders from attaching
     * twice. Throws when not hosted by a HomeHost.
     */
    private void attachLinkedSchedule(TodayCard card, ScheduleDto schedule) {
        if (card == null || schedule == null || schedule.status() != LocalScheduleStatus.PENDING) {
            return;
        }
        Instant startAt = schedule.startAt();
        if (startAt == null) {
            throw new IllegalStateException(SecretaryApp.copy("ui_today_copy_009"));
        }
        if (!(getActivity() instanceof HomeHost)) {
            throw new IllegalStateException(SecretaryApp.copy("ui_today_copy_010"));
        }
        var timezone = AccountZones.of(((HomeHost) getActivity()).session());
        String when = DateTimeFormatter.ofPattern(getString(R.string.date_md_hm))
                .withZone(timezone).format(startAt);
        String date = getString(R.string.today_reminder_set_at, when);
        if (card.kind() == DeskDto.Kind.LIST && !card.meta().isBlank()) {
            date = card.meta() + getString(R.string.label_sep) + date;
        }
        card.meta(date);
        card.reminded(true);
        attachScheduleState(card, schedule);
    }

    private void openSchedule(TodayCard item) {
        // A card whose resultType is OCCASION opens the occasion detail by resultId; any other
        // card opens the schedule detail with its local-only flag.
        if ("OCCASION".equals(optionalText(item, "resultType"))) {
            String id = requiredText(item, "resultId"); openDetailOnce("OCCASION", id, () -> OccasionDetailActivity.open(requireContext(), id)); return;
        }
        String id = requiredText(item, "id"); boolean localOnly = scheduleLocalOnly(item);
        if (!openDetailOnce("SCHEDULE", id, () -> ScheduleDetailActivity.open(requireContext(), id, localOnly))) return;
    }

    /**
     * A blank detail key or null opener flashes a failure. If the gate is already held, it returns
     * false with no message, so a double tap opens one screen. A held key is recorded for release
     * on resume, and if the opener throws, the key is released before rethrowing.
     */
    private boolean openDetailOnce(String kind, String id, Runnable opener) { String key = OperationNavigationGate.detailKey(kind, id); if (key.isBlank() || opener == null) { flash(getString(R.string.today_action_failed), true); return false; } if (!OperationNavigationGate.tryAcquire(key)) return false; heldNavigationKeys.add(key); try { opener.run(); OperationNavigationGate.markLoading(key); return true; } catch (RuntimeException e) { heldNavigationKeys.remove(key); OperationNavigationGate.release(key); throw e; } }

    /**
     * Dispatches by kind. ASSISTANT cards resume their operation through the host and need an
     * operation id. FOLLOW_UP and RESULT open the result detail when DetailRoutes can route it,
     * and otherwise resume the operation. ERROR reloads. Kinds outside dedicatedDeskKind fall back
     * to DetailRoutes, and anything left flashes a failure.
     */
    private void openCard(TodayCard item) {
        String kind = requiredText(item, "kind");
        String id = requiredText(item, "id");
        if ("OCCASION".equals(kind)) {
            openDetailOnce(kind, id, () -> OccasionDetailActivity.open(requireContext(), id));
        } else if (java.util.Set.of("LEDGER_INVITATION", "SCREENSHOT_LEDGER_RESULT").contains(kind)) {
            openDetailOnce(kind, id, () -> DetailRoutes.open(requireContext(), kind, id, item.title()));
        } else if ("CONFLICT".equals(kind)) {
            openDetailOnce(kind, id, () -> DetailRoutes.open(requireContext(), kind, id, item.title()));
        } else if ("SCHEDULE".equals(kind)) {
            openSchedule(item);
        } else if ("EXPIRY".equals(kind)) {
            openDetailOnce(kind, id, () -> ExpiryDetailActivity.open(requireContext(), id));
        } else if ("ASSISTANT".equals(kind)) {
            if (!(getActivity() instanceof HomeHost)) {
                flash(getString(R.string.today_action_failed), true);
                return;
            }
            String operationId = optionalText(item, "operationId");
            if (operationId.isBlank()) {
                flash(getString(R.string.today_action_failed), true);
            } else {
                ((HomeHost) getActivity()).resumeAssistantOperation(item.dto());
            }
        } else if ("FOLLOW_UP".equals(kind) || "RESULT".equals(kind)) {
            String type = optionalText(item, "resultType");
            String resultId = optionalText(item, "resultId");
            if (DetailRoutes.canOpen(type, resultId)) {
                openResultOnce(item,
                        type,
                        resultId,
                        () -> DetailRoutes.open(requireContext(), type, resultId, optionalText(item, "title")));
            } else if (getActivity() instanceof HomeHost) {
                String operationId = optionalText(item, "operationId");
                if (operationId.isBlank()) {
                    flash(getString(R.string.today_action_failed), true);
                } else {
                    ((HomeHost) getActivity()).resumeAssistantOperation(item.dto());
                }
            } else {
                flash(getString(R.string.today_action_failed), true);
            }
        } else if ("LEDGER".equals(kind) || "SELF".equals(kind) || "EVENT".equals(kind)) {
            openDetailOnce(kind, id, () -> DecideDetailActivity.open(requireContext(), kind, id));
        } else if ("LEDGER_SUMMARY".equals(kind)) {
            openDetailOnce("LEDGER_BOOK", id, () -> LifeHubActivity.open(requireContext(), "LEDGER", id));
        } else if ("MATTER".equals(kind)) {
            openDetailOnce(kind, id, () -> MatterDetailActivity.open(requireContext(), id));
        } else if ("WAIT".equals(kind)) {
            openDetailOnce(kind, id, () -> WaitDetailActivity.open(requireContext(), id));
        } else if ("LIST".equals(kind)) {
            openDetailOnce(kind, id, () -> LifeItemDetailActivity.open(requireContext(), "LIST", id));
        } else if ("NOTE".equals(kind)) {
            openDetailOnce(kind, id, () -> LifeItemDetailActivity.open(requireContext(), "NOTE", id));
        } else if ("DECISION".equals(kind)) {
            openDetailOnce(kind, id, () -> LifeItemDetailActivity.open(requireContext(), "DECISION", id));
        } else if ("ERROR".equals(kind)) {
            reload();
        } else if (leftoverUsesRoutes(kind, id)) {
            openDetailOnce(kind, id, () -> DetailRoutes.open(requireContext(), kind, id, optionalText(item, "title")));
        } else {
            flash(getString(R.string.today_action_failed), true);
        }
    }

    /**
     * The operation is acquired before the detail key. If the detail does not open, the operation
     * hold is released again, so both gates stay consistent. A blank operation id skips the
     * operation gate.
     */
    private boolean openResultOnce(TodayCard item, String type, String id, Runnable opener) {
        String operationId = requiredText(item, "operationId"); boolean operationAcquired = false;
        if (!operationId.isBlank()) { if (!OperationNavigationGate.tryAcquireOperation(operationId)) return false; heldOperationIds.add(operationId); operationAcquired = true; OperationNavigationGate.markOperationLoading(operationId); }
        if (openDetailOnce(type, id, opener)) return true; if (operationAcquired) { heldOperationIds.remove(operationId); OperationNavigationGate.releaseOperation(operationId); } return false;
    }

    /** Only kinds without a dedicated handler fall back to DetailRoutes. */
    static boolean leftoverUsesRoutes(String kind, String id) { return !dedicatedDeskKind(kind) && DetailRoutes.canOpen(kind, id); }

    /**
     * Lists every kind openCard handles itself, so adding a handler there needs a case here too.
     * Null is treated as an empty kind and is not dedicated.
     */
    static boolean dedicatedDeskKind(String kind) {
        switch (kind == null ? "" : kind) { case "OCCASION": case "SCHEDULE": case "EXPIRY": case "ASSISTANT": case "FOLLOW_UP": case "RESULT": case "LEDGER": case "SELF": case "EVENT": case "LEDGER_SUMMARY": case "MATTER": case "WAIT": case "LIST": case "NOTE": case "DECISION": case "ERROR": case "LEDGER_INVITATION": case "SCREENSHOT_LEDGER_RESULT": return true; default: return false; }
    }

    /**
     * Builds the five slots that resolveFollowUp reads by index: kind, trimmed id, "RESOLVE",
     * trimmed outcome and trimmed reschedule, with null becoming empty. For example, (" f1 ",
     * "DONE", null) gives ["FOLLOW_UP", "f1", "RESOLVE", "DONE", ""].
     */
    public static String[] followUpAct(String id, String outcome, String reschedule) { return new String[] {"FOLLOW_UP", id == null ? "" : id.trim(), "RESOLVE", outcome == null ? "" : outcome.trim(), reschedule != null ? reschedule.trim() : ""}; }

    /**
     * The picker starts at the same time tomorrow in the account zone, with seconds and nanos
     * cleared. The selected time is converted back to an ISO instant in that zone.
     */
    private void rescheduleFollowUp(TodayCard item) {
        if (!(getActivity() instanceof HomeHost)) { return; }
        ZoneId zone = AccountZones.of(((HomeHost) getActivity()).session());
        LocalDateTime initial = Instant.now(Clock.systemUTC()).atZone(zone)
                .toLocalDateTime().plusDays(1).withSecond(0).withNano(0);
        WheelDateTimePicker.showDateTime(requireActivity(), initial, selected -> resolveFollowUp(item, "RESCHEDULE", selected.atZone(zone).toInstant().toString()));
    }

    /**
     * A blank id flashes a failure without any request. On the worker thread, a reschedule instant
     * is sent as both startAt and dueAt. resumePreparedAct drives the result UI, and any exception
     * flashes a failure.
     */
    private void resolveFollowUp(TodayCard item, String outcome, String reschedule) { if (!(getActivity() instanceof HomeHost)) { return; } HomeHost host = (HomeHost) getActivity(); String[] act = followUpAct(requiredText(item, "id"), outcome, reschedule); if (act[1].isBlank()) { flash(getString(R.string.today_action_failed), true); return; } io.execute(() -> { try { JSONObject arguments = new JSONObject().put("outcome", act[3]); if (!act[4].isBlank()) { arguments.put("startAt", act[4]); arguments.put("dueAt", act[4]); } if (resumePreparedAct(host, act[0], act[1], act[2], arguments)) return; } catch (Exception e) { flash(getString(R.string.today_action_failed), true); } }); }

    private void snoozeSchedule(TodayCard item) {
        if (!(getActivity() instanceof HomeHost)) return;
        // The occurrence id comes from the card's schedule state and throws if it is missing. The
        // local snooze id uses the occurrence id in both slots when one exists, and otherwise the
        // raw card id. A blank schedule id throws before any work starts.
        HomeHost host = (HomeHost) getActivity(); String rawId = requiredText(item, "id"), scheduleId = LocalReminderStore.scheduleId(rawId); String occurrenceId = earliestPendingOccurrenceId(item); String localId = occurrenceId.isBlank() ? rawId : LocalReminderRows.localSnoozeId(scheduleId, occurrenceId, occurrenceId); if (scheduleId.isBlank()) throw new IllegalStateException(SecretaryApp.copy("ui_today_copy_021")); boolean local = scheduleLocalOnly(item);
        io.execute(() -> {
            // Snooze for ten minutes.
            if (TodayCardActions.actOnDevice(local, !scheduleId.isBlank())) { boolean changed = host.coordinator().reminders().snooze(localId, 600000L); if (isAdded()) requireActivity().runOnUiThread(() -> { flash(changed ? getString(R.string.today_snoozed) : getString(R.string.today_action_failed), !changed); if (changed) reload(); }); return; }
            // The server path asks to snooze for 10 minutes, naming the occurrence when one was
            // found, and lets the prepared-operation flow show the result.
            try { JSONObject arguments = new JSONObject().put("delayMinutes", 10); if (!occurrenceId.isBlank()) arguments.put("occurrenceId", occurrenceId); if (resumePreparedAct(host, "SCHEDULE", scheduleId, "SNOOZE", arguments)) return; } catch (Exception e) { flash(getString(R.string.today_action_failed), true); }
        });
    }

    private void completeTodaySchedule(TodayCard item) {
        if (!(getActivity() instanceof HomeHost)) return;
        // The local id prefers the card's localId and falls back to the raw id. The device path
        // marks the row COMPLETED in the local store; the server path prepares a COMPLETE act.
        HomeHost host = (HomeHost) getActivity(); String rawId = requiredText(item, "id"), id = LocalReminderStore.scheduleId(rawId); if (id.isBlank()) throw new IllegalStateException(SecretaryApp.copy("ui_today_copy_021")); String localIdValue = optionalText(item, "localId"); if (localIdValue.isBlank()) localIdValue = rawId; String localId = localIdValue; boolean local = scheduleLocalOnly(item);
        io.execute(() -> {
            if (TodayCardActions.actOnDevice(local, !id.isBlank())) { boolean changed = host.coordinator().reminders().markFinished(localId, com.cyrotor.secretary.reminder.LocalScheduleStatus.COMPLETED, false); if (isAdded()) requireActivity().runOnUiThread(() -> { flash(changed ? getString(R.string.schedule_completed_feedback) : getString(R.string.complete_failed), !changed); if (changed) reload(); }); return; }
            try { if (resumePreparedAct(host, "SCHEDULE", id, "COMPLETE")) return; } catch (Exception e) { flash(getString(R.string.complete_failed), true); }
        });
    }

    private void postponeWait(TodayCard item) {
        if (!(getActivity() instanceof HomeHost)) return;
        HomeHost host = (HomeHost) getActivity(); String id = requiredText(item, "id");
        // The new due time comes from AndroidTimePolicy.postponeWait applied to the current UTC
        // instant and is sent as dueAt.
        io.execute(() -> { try { Instant next = AndroidTimePolicy.postponeWait(Instant.now(Clock.systemUTC())); JSONObject arguments = new JSONObject().put("dueAt", next.toString()); if (resumePreparedAct(host, "WAIT", id, "POSTPONE", arguments)) return; } catch (Exception e) { flash(getString(R.string.today_postpone_failed), true); } });
    }

    private void cancelTodaySchedule(TodayCard item) {
        if (!(getActivity() instanceof HomeHost)) return;
        // Unlike completion, the server path commits CANCEL directly and requires a completed
        // turn, instead of preparing an act. The card id is used without scheduleId conversion.
        HomeHost host = (HomeHost) getActivity(); String id = requiredText(item, "id"); String localIdValue = optionalText(item, "localId"); if (localIdValue.isBlank()) localIdValue = id; String localId = localIdValue; boolean local = scheduleLocalOnly(item);
        io.execute(() -> {
            if (TodayCardActions.actOnDevice(local, !id.isBlank())) { boolean changed = host.coordinator().reminders().markFinished(localId, com.cyrotor.secretary.reminder.LocalScheduleStatus.CANCELLED, false); if (isAdded()) requireActivity().runOnUiThread(() -> { flash(changed ? getString(R.string.cancel_schedule_done) : getString(R.string.cancel_failed), !changed); if (changed) reload(); }); return; }
            try { AssistantTurnDto turn = host.api().commitAssistantActDto("SCHEDULE", id, "CANCEL", null); requireCompleted(turn, "cancel schedule"); if (isAdded()) requireActivity().runOnUiThread(() -> { flash(getString(R.string.cancel_schedule_done), false); reload(); }); } catch (Exception e) { flash(getString(R.string.cancel_failed), true); }
        });
    }

    /**
     * A null card throws here; checks on the key itself are left to TodayCard.
     */
    private String requiredText(TodayCard card, String key) {
        if (card == null) {
            throw new IllegalStateException("today card is missing");
        }
        return card.requiredText(key);
    }

    private String requiredStatus(TodayCard card, String key) {
        return requiredText(card, key);
    }

    private String optionalText(TodayCard card, String key) { return card == null ? "" : card.optionalText(key); }

    private boolean requiredBoolean(TodayCard card, String key) {
        if (card == null) {
            throw new IllegalStateException("today card is missing");
        }
        return card.requiredBoolean(key);
    }

    private boolean optionalBoolean(TodayCard card, String key, boolean fallback) { return card == null ? fallback : card.optionalBoolean(key, fallback); }

    /**
     * A null card is treated as not local-only.
     */
    private boolean scheduleLocalOnly(TodayCard card) { return card != null && card.localOnly(); }

    /**
     * A blank key throws, as in renderCards. Once added, the card stays filtered out for this
     * fragment instance.
     */
    private void hideCard(TodayCard card) {
        String key = TodayCardKeys.key(card);
        if (key.isBlank()) {
            throw new IllegalStateException(SecretaryApp.copy("ui_today_copy_001"));
        }
        hiddenCards.add(key);
    }

    /**
     * The account is captured on the UI thread, and a success message shows only if the fragment
     * is still added and the account is unchanged. The card is not hidden and no reload follows
     * here.
     */
    private void ignoreOccasion(TodayCard item) {
        if (!(getActivity() instanceof HomeHost)) return;
        HomeHost host = (HomeHost) getActivity();
        ApiClient api = host.api(); String account = host.session().accountId();
        io.execute(() -> {
            try { api.setOccasionRemindersSkipped(item.id(), true);
                if (isAdded() && account.equals(host.session().accountId())) flash(getString(R.string.occasion_ignored), false);
            } catch (Exception e) { if (account.equals(host.session().accountId())) flash(SecretaryApp.failureCopy(e), true); }
        });
    }

    private void ignoreCard(TodayCard item) {
        String kind = requiredText(item, "kind");
        String id = requiredText(item, "id");
        if (!(getActivity() instanceof HomeHost)) {
            flash(getString(R.string.today_action_failed), true);
            return;
        }
        HomeHost host = (HomeHost) getActivity();
        // EVENT and SELF commit CANCEL. ASSISTANT rejects its operation and requires a CANCELLED
        // turn. NOTE goes through a prepared DELETE and returns early, leaving the result and
        // reload to resumePreparedAct. Any other kind fails.
        io.execute(() -> {
            boolean ok;
            try {
                if (id.isBlank()) {
                    throw new IllegalStateException("missing card id");
                }
                if ("EVENT".equals(kind)) {
                    AssistantTurnDto turn = host.api().commitAssistantActDto("EVENT", id, "CANCEL", null);
                    requireCompleted(turn, "cancel event");
                } else if ("SELF".equals(kind)) {
                    AssistantTurnDto turn = host.api().commitAssistantActDto("SELF", id, "CANCEL", null);
                    requireCompleted(turn, "cancel self item");
                } else if ("NOTE".equals(kind)) {
                    if (resumePreparedAct(host, "NOTE", id, "DELETE")) return;
                } else if ("ASSISTANT".equals(kind)) {
                    String operationId = requiredText(item, "operationId");
                    if (!TodayCardActions.canRejectAssistant(operationId)) {
                        throw new IllegalStateException("missing operation");
                    }
                    AssistantTurnDto turn = host.api().rejectOperationDto(operationId);
                    requireCancelled(turn, "reject operation");
                } else {
                    throw new IllegalStateException("unsupported card action: " + kind);
                }
                ok = true;
            } catch (Exception ignored) {
                ok = false;
            }
            // On success the card is hidden, and only ASSISTANT gets a confirmation message. The
            // page reloads whether the action worked or not.
            boolean done = ok;
            if (isAdded()) {
                requireActivity().runOnUiThread(() -> {
                    if (done) {
                        hideCard(item);
                        if ("ASSISTANT".equals(kind)) {
                            flash(getString(R.string.rejected_done), false);
                        }
                    } else {
                        flash(getString(R.string.today_action_failed), true);
                    }
                    reload();
                });
            }
        });
    }

    private void deleteLedger(TodayCard item) {
        if (!(getActivity() instanceof HomeHost)) {
            return;
        }
        HomeHost host = (HomeHost) getActivity();
        // Commits DELETE, requires a completed turn, then hides the card and reloads. Any failure,
        // including a missing id, shows the delete failure message.
        io.execute(() -> {
            try {
                AssistantTurnDto turn = host.api().commitAssistantActDto("LEDGER", requiredCardId(item), "DELETE", null);
                requireCompleted(turn, "delete ledger");
                if (isAdded()) {
                    requireActivity().runOnUiThread(() -> {
                        hideCard(item);
                        reload();
                    });
                }
            } catch (Exception exception) {
                flash(getString(R.string.delete_failed), true);
            }
        });
    }

    private void endExpiry(TodayCard item) {
        if (!(getActivity() instanceof HomeHost)) {
            return;
        }
        HomeHost host = (HomeHost) getActivity();
        // Ends an expiry with a committed CANCEL act, and then hides the card and reloads.
        io.execute(() -> {
            try {
                AssistantTurnDto turn = host.api().commitAssistantActDto("EXPIRY", requiredCardId(item), "CANCEL", null);
                requireCompleted(turn, "end expiry");
                if (isAdded()) {
                    requireActivity().runOnUiThread(() -> {
                        hideCard(item);
                        reload();
                    });
                }
            } catch (Exception exception) {
                flash(getString(R.string.end_failed), true);
            }
        });
    }

    private void endWait(TodayCard item) {
        if (!(getActivity() instanceof HomeHost)) {
            return;
        }
        HomeHost host = (HomeHost) getActivity();
        // A wait is ended by committing COMPLETE, not CANCEL, and then the card is hidden and the
        // page reloads.
        io.execute(() -> {
            try {
                AssistantTurnDto turn = host.api().commitAssistantActDto("WAIT", requiredCardId(item), "COMPLETE", null);
                requireCompleted(turn, "complete wait");
                if (isAdded()) {
                    requireActivity().runOnUiThread(() -> {
                        hideCard(item);
                        reload();
                    });
                }
            } catch (Exception exception) {
                flash(getString(R.string.end_failed), true);
            }
        });
    }

    /**
     * Throws copy text for a null card before reading the required id.
     */
    private String requiredCardId(TodayCard item) {
        if (item == null) {
            throw new IllegalStateException(SecretaryApp.copy("ui_today_copy_026"));
        }
        return requiredText(item, "id");
    }

    private void requireCompleted(AssistantTurnDto turn, String action) {
        // Success is judged by OperationUi.writeSucceededTurn.
        if (!OperationUi.writeSucceededTurn(turn)) {
            throw new IllegalStateException(action + " did not complete");
        }
    }

    private void requireCancelled(AssistantTurnDto turn, String action) {
        // Needs a non-null turn with a non-blank operation id and CANCELLED status.
        if (turn == null
                || turn.operationId().isBlank()
                || turn.status() != OperationStatusDto.CANCELLED) {
            throw new IllegalStateException(action + " did not complete");
        }
    }

    private boolean resumePreparedAct(HomeHost host, String kind, String id, String operation) throws Exception { return resumePreparedAct(host, kind, id, operation, null); }

    /**
     * Prepares the act and accepts the turn only if it blocks for a pending operation, is a
     * resumable failure, or is a completed write; otherwise it throws. The turn goes to
     * PendingOperationCoordinator on the UI thread with reload as its callback. It returns true
     * whenever it returns normally, and failures surface as exceptions.
     */
    private boolean resumePreparedAct(HomeHost host, String kind, String id, String operation, JSONObject arguments) throws Exception {
        AssistantTurnDto turn = host.api().prepareAssistantActDto(kind, id, operation, arguments);
        PendingOperationUiModel pending = PendingOperationUiModel.fromTurn(kind, id, turn);
        // Continue only with a blocking pending operation, a resumable failure or a completed write.
        if (pending.loadFailed() || !pending.blocksAction() && !OperationUi.resumeFailedTurn(turn) && !OperationUi.writeSucceededTurn(turn)) {
            throw new IllegalStateException("missing pending operation");
        }
        if (isAdded()) {
            requireActivity().runOnUiThread(() -> PendingOperationCoordinator.handleResult(requireActivity(), turn, this::reload));
        }
        return true;
    }

    /**
     * Can be called from worker threads because it posts to the UI thread. It is dropped when
     * detached or not hosted by a HomeHost.
     */
    private void flash(String text, boolean error) {
        if (isAdded() && getActivity() instanceof HomeHost) {
            HomeHost host = (HomeHost) getActivity();
            requireActivity().runOnUiThread(() -> host.flash(text, error));
        }
    }

    private String cardMeta(TodayCard item) {
        // Checked in order. An ASSISTANT card with one specific status label, or with COMPLETED
        // status, shows its own meta. RESULT, ASSISTANT and FOLLOW_UP cards then try meta composed
        // from understanding, impact, next step and follow-up label. After that comes the status
        // label with a next-step line, and last the raw meta. Each result is reduced to one line.
        String kind = requiredText(item, "kind");
        if ("ASSISTANT".equals(kind)
                && "\u5f85\u56de\u590d".equals(optionalText(item, "statusLabel"))) {
            return DisplayText.oneLine(item.meta());
        }
        if ("ASSISTANT".equals(kind)
                && "COMPLETED".equals(optionalText(item, "status"))) {
            return DisplayText.oneLine(item.meta());
        }
        if ("RESULT".equals(kind) || "ASSISTANT".equals(kind) || "FOLLOW_UP".equals(kind)) {
            String composed = DetailHierarchy.resultMeta(
                    optionalText(item, "understanding"),
                    optionalText(item, "impact"),
                    optionalText(item, "nextStep"),
                    optionalText(item, "followUpLabel"));
            if (!composed.isBlank()) {
                return DisplayText.oneLine(composed);
            }
        }
        String statusLabel = optionalText(item, "statusLabel");
        if (!statusLabel.isBlank()) {
            String next = DetailHierarchy.resultMeta(
                    "", "", optionalText(item, "nextStep"), optionalText(item, "followUpLabel"));
            return DisplayText.oneLine(next.isBlank() ? statusLabel : statusLabel + "\n" + next);
        }
        String raw = optionalText(item, "meta");
        return DisplayText.oneLine(raw);
    }

    private View cardRow(TodayCard item) {
        // Inflated with the fragment root for layout parameters but not attached. The title is
        // cleaned of technical text, meta is hidden when blank, a tap opens the card, and the
        // action chevron is bound.
        View row = getLayoutInflater().inflate(R.layout.item_today_card, (ViewGroup) requireView(), false);
        ActionUi.recordCard(row, 0);
        ((TextView) row.findViewById(R.id.titleText)).setText(DisplayText.cleanTechnical(requiredText(item, "title")));
        String meta = cardMeta(item);
        TextView metaText = row.findViewById(R.id.metaText);
        metaText.setText(meta);
        metaText.setVisibility(meta == null || meta.isBlank() ? View.GONE : View.VISIBLE);
        row.setOnClickListener(v -> openCard(item));
        bindCardActions(row, item);
        return row;
    }

    private void bindCardActions(View row, TodayCard item) {
        String kind = requiredText(item, "kind");
        String primary = optionalText(item, "primaryLabel");
        String secondary = optionalText(item, "secondaryLabel");
        String more = optionalText(item, "moreLabel");
        List<ConfirmAction.Action> actions = new ArrayList<>();
        // Unknown kinds throw, so a new desk kind needs a case here as well as in openCard. Snooze
        // is offered only once ScheduleActionPolicy reports the reminder triggered. Cancel asks
        // for confirmation with the card title. FOLLOW_UP, WAIT, EXPIRY and LEDGER take their
        // labels from the card.
        switch (kind) {
            case "RESULT":
                break;
            case "SCHEDULE":
                actions.add(ConfirmAction.Action.of(getString(R.string.complete_action), ConfirmAction.Role.SECONDARY,
                        () -> completeTodaySchedule(item)));
                ScheduleDto scheduleState = item.scheduleState();
                if (scheduleState != null
                        && ScheduleActionPolicy.reminderTriggered(
                                scheduleState, Instant.now(java.time.Clock.systemUTC()))) {
                    actions.add(ConfirmAction.Action.of(
                            getString(R.string.snooze_ten), ConfirmAction.Role.SECONDARY,
                            () -> snoozeSchedule(item)));
                }
                actions.add(ConfirmAction.Action.of(getString(R.string.cancel_schedule), ConfirmAction.Role.DESTRUCTIVE,
                        getString(R.string.cancel_schedule_q, requiredText(item, "title")),
                        () -> cancelTodaySchedule(item)));
                break;
            case "OCCASION":
                actions.add(ConfirmAction.Action.of(getString(R.string.occasion_ignore), ConfirmAction.Role.SECONDARY,
                        () -> ignoreOccasion(item)));
                break;
            case "FOLLOW_UP":
                actions.add(ConfirmAction.Action.of(primary, ConfirmAction.Role.SECONDARY, () -> resolveFollowUp(item, "DONE", "")));
                actions.add(ConfirmAction.Action.of(secondary, ConfirmAction.Role.SECONDARY, () -> rescheduleFollowUp(item)));
                actions.add(ConfirmAction.Action.of(more, ConfirmAction.Role.SECONDARY, () -> resolveFollowUp(item, "DISMISS", "")));
                break;
            case "WAIT":
                actions.add(ConfirmAction.Action.of(secondary, ConfirmAction.Role.SECONDARY, () -> postponeWait(item)));
                actions.add(ConfirmAction.Action.of(more, ConfirmAction.Role.DESTRUCTIVE, () -> endWait(item)));
                break;
            case "EXPIRY":
                actions.add(ConfirmAction.Action.of(more, ConfirmAction.Role.DESTRUCTIVE, () -> endExpiry(item)));
                break;
            case "LEDGER":
                actions.add(ConfirmAction.Action.of(more, ConfirmAction.Role.DESTRUCTIVE, () -> deleteLedger(item)));
                break;
            case "ASSISTANT":
            case "EVENT":
            case "CONFLICT":
                if (!more.isBlank()) actions.add(ConfirmAction.Action.of(more, ConfirmAction.Role.DESTRUCTIVE, () -> ignoreCard(item)));
                break;
            case "SELF":
            case "NOTE":
                if (!more.isBlank()) actions.add(ConfirmAction.Action.of(more, "NOTE".equals(kind) ? ConfirmAction.Role.SECONDARY : ConfirmAction.Role.DESTRUCTIVE, () -> ignoreCard(item)));
                break;
            case "ERROR":
                actions.add(ConfirmAction.Action.of(primary, ConfirmAction.Role.SECONDARY, this::reload));
                break;
            case "MATTER":
            case "LIST":
            case "LEDGER_SUMMARY":
            case "DECISION":
            case "LEDGER_INVITATION":
            case "SCREENSHOT_LEDGER_RESULT":
                break;
            default:
                throw new IllegalStateException(SecretaryApp.copy("ui_today_copy_027") + kind);
        }
        View chevron = row.findViewById(R.id.moreAction);
        // With no actions, the chevron is hidden except for three open-only kinds, where it
        // becomes a non-interactive arrow.
        boolean openOnly = actions.isEmpty()
                && java.util.Set.of("LEDGER_INVITATION", "LIST", "SCREENSHOT_LEDGER_RESULT").contains(kind);
        chevron.setVisibility(actions.isEmpty() && !openOnly ? View.GONE : View.VISIBLE);
        if (openOnly) {
            ((ImageView) chevron).setImageResource(R.drawable.ic_chevron_right);
            // The chevron only hints at navigation; the row itself handles taps.
            chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            chevron.setClickable(false);
            chevron.setFocusable(false);
        }
        if (!actions.isEmpty()) {
            ConfirmAction.Action[] menu = actions.toArray(new ConfirmAction.Action[0]);
            chevron.setOnClickListener(v -> ConfirmAction.menu(v, menu));
        }
    }

    private String earliestPendingOccurrenceId(TodayCard item) {
        // Turns the schedule's reminders into local rows with fireAt in epoch milliseconds and
        // lets LocalReminderRows choose the earliest pending one. A card without schedule state
        // throws.
        ScheduleDto schedule = item.scheduleState();
        if (schedule == null) {
            throw new IllegalStateException("schedule state is missing");
        }
        List<LocalReminderRows.Reminder> reminders = new ArrayList<>();
        for (ScheduleDto.Reminder reminder : schedule.reminders()) {
            String id = reminder.id();
            LocalReminderStatus status = reminder.status();
            Instant fireAt = reminder.fireAt();
            reminders.add(new LocalReminderRows.Reminder(id, status, fireAt.toEpochMilli()));
        }
        return LocalReminderRows.earliestPendingOccurrenceId(reminders);
    }

    @Override
    public void onDestroyView() {
        // Clears desk-derived state so a new view starts over from snapshot restore and a fresh
        // date check.
        lastDesk = null;
        paintedDay = null;
        upcomingDates = Collections.emptyList();
        cycleDisplays = Collections.emptyList();
        followUpRefreshHandler.removeCallbacks(followUpRefreshTask);
        // Invalidate in-flight loads so they cannot render into a new view.
        loadGen.incrementAndGet(); refreshGate.cancel(); hasRenderedContent = false; releaseDetailNavigation(); super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Stops new submissions. Tasks already running finish, and their callbacks check isAdded
        // or canRenderDesk before touching the view.
        io.shutdown();
        super.onDestroy();
    }

}
