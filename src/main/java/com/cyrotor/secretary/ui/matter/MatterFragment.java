/*
 * Shows the user's matters in a scrolling list, grouped into active, waiting, deferred-schedule
 * and ended sections. On view creation it first renders any cached snapshot, then reloads from the
 * API on a single background thread. Fresh results are written back to the page snapshot store and
 * posted to the UI thread. A generation counter and refreshGate keep stale or overlapping
 * refreshes from overwriting newer content. The four list fields hold the last categorised data
 * and are shared between restoreSnapshot, refresh and render.
 */
package com.cyrotor.secretary.ui.matter;

import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.network.dto.MatterDto;
import com.cyrotor.secretary.network.dto.ScheduleDto;
import com.cyrotor.secretary.reminder.LocalScheduleStatus;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.DisplayText;
import com.cyrotor.secretary.ui.FailureRow;
import com.cyrotor.secretary.ui.home.HomeActivity;
import com.cyrotor.secretary.ui.home.PageRefreshGate;
import com.cyrotor.secretary.ui.life.LifeLabels;
import com.cyrotor.secretary.ui.today.DetailResumeGate;
import com.cyrotor.secretary.ui.today.DetailRoutes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class MatterFragment extends Fragment {
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final PageRefreshGate refreshGate = new PageRefreshGate();
    /**
     * Bumped by every refresh and by onDestroyView; a UI callback applies its result only if its
     * captured generation still matches, so results from superseded or orphaned requests are
     * dropped.
     */
    private final AtomicInteger refreshGeneration = new AtomicInteger();
    private final List<MatterDto> activeItems = new ArrayList<>();
    private final List<MatterDto> waitingItems = new ArrayList<>();
    private final List<MatterDto> endedItems = new ArrayList<>();
    private final List<MatterDto> archivedItems = new ArrayList<>();
    /**
     * Deferred schedules shown in their own section; render reads this field directly instead of
     * taking it as a parameter.
     */
    private List<ScheduleDto> deferredSchedules = Collections.emptyList();
    /**
     * Whether the ended section is expanded; it is kept across re-renders but starts collapsed for
     * each new fragment instance.
     */
    private boolean endedOpen;
    /**
     * True once the current view shows real rows (snapshot or fresh), so a refresh can keep them
     * on screen instead of showing the loading line.
     */
    private boolean hasRenderedContent;
    /**
     * The encoded matters and deferred schedules last drawn, joined by a newline; refresh compares
     * against it to skip redrawing identical data.
     */
    private String lastRenderedRows;
    private SessionStore session;
    private final DetailResumeGate resumeGate = new DetailResumeGate();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_matters, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Business writes elsewhere trigger a reload, handed to refreshGate so it runs after any
        // refresh already in flight; the observer is tied to the view lifecycle.
        new SessionStore(requireContext()).observeBusinessWrites(getViewLifecycleOwner(),
                () -> refreshGate.afterCurrentRefresh(this::reload));
        session = new SessionStore(requireContext());
        // The snapshot must be restored after session is set, because the restore path reads
        // through it.
        restoreSnapshot();
        if (refreshGate.hasSnapshot()) {
            render(activeItems, waitingItems, endedItems, archivedItems);
            hasRenderedContent = true;
        }
        // Always reloads even when a snapshot was drawn; in that case refresh keeps the snapshot
        // on screen while requesting.
        reload();
    }

    private void restoreSnapshot() {
        // Deferred schedules are read first so lastRenderedRows below is built from the same pair
        // that a later refresh will compare against.
        deferredSchedules = readDeferredSnapshot();
        try {
            var cached = session.pageSnapshots().readArray("home.matters", "all");
            if (cached == null) {
                return;
            }
            // Decoding happens before the lists are cleared, so a corrupt snapshot that throws
            // here leaves the current lists untouched.
            var all = MatterDto.decodeList(cached);
            activeItems.clear();
            waitingItems.clear();
            endedItems.clear();
            archivedItems.clear();
            categorize(all, activeItems, waitingItems, endedItems, archivedItems);
            // Same format as renderedRows in refresh, so unchanged server data compares equal and
            // avoids a redraw.
            lastRenderedRows = MatterDto.encodeList(all) + "\n"
                    + ScheduleDto.encodeList(deferredSchedules);
            refreshGate.restored(SystemClock.elapsedRealtime());
        } catch (Exception error) {
            Log.w("MatterFragment", "Ignoring invalid cached matter snapshot", error);
        }
    }

    private List<ScheduleDto> readDeferredSnapshot() {
        try {
            var cached = session.pageSnapshots().readArray("home.matters", "deferred-schedules");
            return cached == null ? Collections.emptyList() : ScheduleDto.decodeList(cached);
        } catch (Exception error) {
            Log.w("MatterFragment", "Ignoring invalid cached deferred schedules", error);
            return Collections.emptyList();
        }
    }

    /**
     * Runs on the io thread; a failed request falls back to the cached snapshot, while a failed
     * cache write is only logged and the fresh list is still returned.
     */
    private List<ScheduleDto> loadDeferredSchedules() {
        List<ScheduleDto> schedules;
        try {
            schedules = session.api().deferredSchedules();
        } catch (Exception error) {
            Log.w("MatterFragment", "Could not refresh deferred schedules", error);
            return readDeferredSnapshot();
        }
        try {
            session.pageSnapshots().writeArray(
                    "home.matters",
                    "deferred-schedules",
                    ScheduleDto.encodeList(schedules));
        } catch (RuntimeException error) {
            Log.w("MatterFragment", "Could not cache deferred schedules", error);
        }
        return schedules;
    }

    @Override
    public void onDestroyView() {
        // Invalidates pending UI callbacks, and resets hasRenderedContent so the next view cannot
        // treat old rows as already shown.
        refreshGeneration.incrementAndGet();
        refreshGate.cancel();
        hasRenderedContent = false;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // resumeGate, primed in onPause, decides whether this resume skips the reload.
        if (resumeGate.shouldSkip()) return;
        reload();
    }

    @Override
    public void onPause() {
        resumeGate.onPause();
        super.onPause();
    }

    public void openFromInput(String input) {
        HomeActivity.openSecretary(
                requireContext(), input, "MATTER", "COLLECTION");
    }

    /**
     * Forces a network request even when content is shown.
     */
    public void reload() {
        refresh(true);
    }

    /**
     * Requests only when no snapshot has been rendered; otherwise refreshGate.begin, given the
     * current clock, decides whether to go ahead.
     */
    public void refreshIfStale() {
        refresh(false);
    }

    private void refresh(boolean forceRequest) {
        if (getView() == null || session == null) return;
        // A snapshot counts only if it was actually drawn in the current view.
        boolean hadSnapshot = refreshGate.hasSnapshot() && hasRenderedContent;
        boolean shouldRequest = forceRequest || !hadSnapshot;
        if (!refreshGate.begin(SystemClock.elapsedRealtime(), shouldRequest)) return;
        // With nothing on screen yet, a loading line replaces the list until the result or failure
        // arrives.
        if (!hadSnapshot) {
            var container = (LinearLayout) requireView().findViewById(R.id.matterList);
            container.removeAllViews();
            container.addView(emptyLine(getString(R.string.loading)));
        }
        int generation = refreshGeneration.incrementAndGet();
        // Captured at start, so the callbacks judge the outcome by what was visible when the
        // request began.
        boolean acceptedSnapshot = hadSnapshot;
        io.execute(() -> {
            var activity = getActivity();
            if (activity == null) {
                // Releases the gate when there is no host activity to post back to, so later
                // refreshes are not blocked.
                refreshGate.cancel();
                return;
            }
            try {
                var response = session.api().matters(true);
                var encoded = MatterDto.encodeList(response);
                // A failed cache write is logged but does not stop the fresh data from being
                // shown.
                try {
                    session.pageSnapshots().writeArray("home.matters", "all", encoded);
                } catch (RuntimeException cacheError) {
                    Log.w("MatterFragment", "Could not cache matter snapshot", cacheError);
                }
                // Categorised into local lists on the background thread; the fields are only
                // touched on the UI thread.
                List<MatterDto> active = new ArrayList<>();
                List<MatterDto> waiting = new ArrayList<>();
                List<MatterDto> ended = new ArrayList<>();
                List<MatterDto> archived = new ArrayList<>();
                categorize(response, active, waiting, ended, archived);
                var deferred = loadDeferredSchedules();
                var renderedRows = encoded + "\n" + ScheduleDto.encodeList(deferred);
                activity.runOnUiThread(() -> {
                    // Skips the update if the fragment was detached, its view destroyed, its
                    // activity replaced, or a newer refresh started.
                    if (!isAdded() || getView() == null
                            || getActivity() != activity
                            || generation != refreshGeneration.get()) return;
                    // Identical data on top of an accepted snapshot still marks the gate succeeded
                    // but skips clearing and redrawing the rows.
                    var sameRows = acceptedSnapshot && renderedRows.equals(lastRenderedRows);
                    refreshGate.succeeded(SystemClock.elapsedRealtime());
                    if (!sameRows) {
                        activeItems.clear();
                        activeItems.addAll(active);
                        waitingItems.clear();
                        waitingItems.addAll(waiting);
                        endedItems.clear();
                        endedItems.addAll(ended);
                        archivedItems.clear();
                        archivedItems.addAll(archived);
                        deferredSchedules = deferred;
                        lastRenderedRows = renderedRows;
                        render(activeItems, waitingItems, endedItems, archivedItems);
                    }
                    hasRenderedContent = true;
                });
            } catch (Exception exception) {
                Log.e("MatterFragment", "Unable to load follow-up list", exception);
                    activity.runOnUiThread(() -> {
                        if (!isAdded() || getView() == null
                                || getActivity() != activity
                                || generation != refreshGeneration.get()) return;
                        refreshGate.failed();
                        // With a snapshot already shown, the failure is silent and the old rows
                        // stay; otherwise the list becomes a retry row plus a notice.
                        if (!acceptedSnapshot) {
                            var container = (LinearLayout) requireView().findViewById(R.id.matterList);
                            container.removeAllViews();
                            container.addView(FailureRow.make(requireContext(), this::reload));
                            AppNotice.show(activity, getString(R.string.matters_load_failed), true);
                        }
                    });
            }
        });
    }

    /**
     * Fills the four lists in input order. The archived flag or ARCHIVED status wins over any
     * other status, so an archived completed matter lands in archived. CANCELLED and COMPLETED go
     * to ended, WAITING to waiting, and every other status, including null, to active.
     */
    private static void categorize(
            List<MatterDto> all,
            List<MatterDto> active,
            List<MatterDto> waiting,
            List<MatterDto> ended,
            List<MatterDto> archived) {
        for (var matter : all) {
            var status = matter.status();
                if (matter.archived() || status == MatterStatusDto.ARCHIVED) {
                    archived.add(matter);
                } else if (status == MatterStatusDto.CANCELLED
                        || status == MatterStatusDto.COMPLETED) {
                ended.add(matter);
                } else if (status == MatterStatusDto.WAITING) {
                    waiting.add(matter);
                } else {
                    active.add(matter);
                }
        }
    }

    /**
     * Rebuilds the list from scratch. The archived list is not drawn here and is only passed on to
     * the ended-section toggle. Always starts with the purpose line, so every section header gets
     * the top gap from section().
     */
    private void render(
            List<MatterDto> active,
            List<MatterDto> waiting,
            List<MatterDto> ended,
            List<MatterDto> archived) {
        if (getView() == null) return;
        var container = (LinearLayout) requireView().findViewById(R.id.matterList);
        container.removeAllViews();
        container.addView(emptyLine(getString(R.string.matter_active_purpose)));
        // The active header is shown when there are active matters, or when waiting and deferred
        // are both empty so that the empty hint has a heading. For example, 0 active and 2 waiting
        // shows no active header.
        if (!active.isEmpty() || (waiting.isEmpty() && deferredSchedules.isEmpty())) {
            container.addView(section(
                    getString(R.string.section_count_dot, getString(R.string.matters_active), active.size()),
                    true, false, false, null));
        }
        // The empty text depends only on active, waiting and deferred; ended matters can still
        // appear below it.
        if (active.isEmpty() && waiting.isEmpty() && deferredSchedules.isEmpty()) {
            container.addView(emptyLine(getString(R.string.matters_empty)));
            container.addView(emptyLine(getString(R.string.matters_empty_hint)));
        } else {
            for (var matter : active) container.addView(row(matter));
        }
        if (!waiting.isEmpty()) {
            container.addView(section(
                    getString(R.string.section_count_dot, getString(R.string.matters_waiting), waiting.size()),
                    true, false, false, null));
            for (var matter : waiting) container.addView(row(matter));
        }
        if (!deferredSchedules.isEmpty()) {
            container.addView(section(
                    getString(R.string.section_count_dot,
                            getString(R.string.schedule_deferred_section),
                            deferredSchedules.size()),
                    true, false, false, null));
            for (var schedule : deferredSchedules) {
                container.addView(scheduleRow(schedule));
            }
        }
        if (!ended.isEmpty()) {
            container.addView(section(
                    getString(R.string.section_count_dot, getString(R.string.matters_ended), ended.size()),
                    false, true, endedOpen,
                    v -> {
                        endedOpen = !endedOpen;
                        render(active, waiting, ended, archived);
                    }));
            if (endedOpen) {
                for (var matter : ended) container.addView(row(matter));
            }
        }
    }

    /**
     * Reuses the matter card layout for a schedule. The meta and tag lines are hidden when their
     * value is null, and the progress line is always hidden.
     */
    private View scheduleRow(ScheduleDto schedule) {
        var view = getLayoutInflater().inflate(R.layout.item_matter_card, list(), false);
        ((TextView) view.findViewById(R.id.titleText)).setText(schedule.title());
        var meta = (TextView) view.findViewById(R.id.metaText);
        meta.setText(schedule.waitingCondition());
        meta.setVisibility(schedule.waitingCondition() == null ? View.GONE : View.VISIBLE);
        var tag = (TextView) view.findViewById(R.id.statusTag);
        tag.setText(schedule.statusLabel());
        tag.setVisibility(schedule.statusLabel() == null ? View.GONE : View.VISIBLE);
        tag.setBackgroundResource(R.drawable.bg_tag_mist);
        tag.setTextColor(requireContext().getColor(R.color.muted));
        view.findViewById(R.id.matterProgressText).setVisibility(View.GONE);
        ActionUi.card(view);
        view.setOnClickListener(v -> {
            // DetailRoutes may return null for the route, in which case the click does nothing.
            var intent = DetailRoutes.intent(
                    requireContext(), "SCHEDULE", schedule.id());
            if (intent != null) startActivity(intent);
        });
        return view;
    }

    private View row(MatterDto matter) {
        var row =
                getLayoutInflater().inflate(R.layout.item_matter_card, list(), false);
        var id = matter.id();
        ((TextView) row.findViewById(R.id.titleText)).setText(DisplayText.cleanTechnical(matter.title()));
        var meta = DisplayText.oneLine(matterMeta(matter));
        var metaText = (TextView) row.findViewById(R.id.metaText);
        if (meta.isBlank()) {
            metaText.setVisibility(View.GONE);
        } else {
            metaText.setText(meta);
            metaText.setVisibility(View.VISIBLE);
        }
        bindTag((TextView) row.findViewById(R.id.statusTag), matter);
        var progress = (TextView) row.findViewById(R.id.matterProgressText);
        // Progress is shown only when the matter has pending or completed actions; for example, 2
        // pending and 1 completed give 1 of 3.
        int total = actionCount(matter);
        progress.setVisibility(total == 0 ? View.GONE : View.VISIBLE);
        if (total > 0) {
            progress.setText(getString(R.string.matter_action_progress, completedActionCount(matter), total));
        }
        ActionUi.card(row);
        row.setOnClickListener(v -> MatterDetailActivity.open(requireContext(), id));
        return row;
    }

    /**
     * Starts from pine with the accent colour for active and other statuses; WAITING switches to
     * amber, while COMPLETED, CANCELLED and ARCHIVED use mist with the muted colour.
     */
    private void bindTag(TextView tag, MatterDto matter) {
        var status = matter.status();
        int background = R.drawable.bg_tag_pine, color = R.color.accent;
        if (status == MatterStatusDto.WAITING) {
            background = R.drawable.bg_tag_amber;
            color = R.color.accent;
        } else if (status == MatterStatusDto.COMPLETED) {
            background = R.drawable.bg_tag_mist;
            color = R.color.muted;
        } else if (status == MatterStatusDto.CANCELLED
                || status == MatterStatusDto.ARCHIVED) {
            background = R.drawable.bg_tag_mist;
            color = R.color.muted;
        }
        tag.setText(LifeLabels.matterStatus(requireContext(), status));
        tag.setBackgroundResource(background);
        tag.setTextColor(requireContext().getColor(color));
    }

    /**
     * Prefers a next-action preview, then the no-next-action text for an ongoing matter, then the
     * cleaned goal. nextActionTitle is blank for ended matters, so those show their goal.
     */
    private String matterMeta(MatterDto matter) {
        var next = MatterPresentation.nextActionTitle(matter);
        if (!next.isBlank()) {
            return getString(R.string.matter_next_preview, next);
        }
        if (MatterPresentation.ongoing(matter)) {
            return getString(R.string.matter_next_empty);
        }
        return DisplayText.cleanTechnical(matter.goal());
    }

    /**
     * Only PENDING and COMPLETED actions count toward the total; actions with other statuses are
     * left out of both numbers.
     */
    static int actionCount(MatterDto matter) {
        return (int) matter.actions().stream()
                .filter(action -> action.status() == LocalScheduleStatus.PENDING
                        || action.status() == LocalScheduleStatus.COMPLETED)
                .count();
    }

    static int completedActionCount(MatterDto matter) {
        return (int) matter.actions().stream()
                .filter(action -> action.status() == LocalScheduleStatus.COMPLETED)
                .count();
    }

    private View section(
            String title,
            boolean accent,
            boolean collapsible,
            boolean expanded,
            View.OnClickListener listener) {
        var section =
                getLayoutInflater().inflate(R.layout.item_matter_section, list(), false);
        ((TextView) section.findViewById(R.id.sectionText)).setText(title);
        section.findViewById(R.id.sectionDot).setVisibility(accent ? View.VISIBLE : View.GONE);
        var expand = (ImageView) section.findViewById(R.id.sectionExpand);
        if (collapsible) {
            expand.setVisibility(View.VISIBLE);
            expand.setRotation(expanded ? 180f : 0f);
            expand.setContentDescription(getString(
                    expanded ? R.string.collapse_section : R.string.expand_section));
            section.setOnClickListener(listener);
        } else {
            expand.setVisibility(View.GONE);
        }
        // The gap is added only when something is already in the list; a layout with no params
        // gets match-parent width and wrap-content height.
        if (list().getChildCount() > 0) {
            var params = (LinearLayout.LayoutParams) section.getLayoutParams();
            if (params == null) {
                params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            params.topMargin = getResources().getDimensionPixelSize(R.dimen.section_gap);
            section.setLayoutParams(params);
        }
        return section;
    }

    private View emptyLine(String text) {
        var line = (TextView) getLayoutInflater().inflate(R.layout.item_empty_line, list(), false);
        line.setText(text);
        return line;
    }

    private LinearLayout list() {
        return requireView().findViewById(R.id.matterList);
    }

    @Override
    public void onDestroy() {
        // Shutting down lets an already submitted refresh finish but accepts no new tasks; its UI
        // callback then fails the generation or attachment check.
        io.shutdown();
        super.onDestroy();
    }
}
