/*
 * Drives the account ("me") tab. It shows the user's own name, a membership subtitle, expiry and
 * decision counts, and navigation rows to other screens. When the view is created it builds the
 * fixed rows and then tries to repaint from a JSON snapshot cached in the host session, so content
 * appears before any network call. Refreshes run on one background executor: one job fills the
 * membership subtitle, and the other loads people, expiries and decisions, writes a new snapshot
 * and posts the result to the UI thread. PageRefreshGate decides whether a refresh starts, and a
 * generation counter drops results that are out of date. The host activity must implement
 * HomeHost; otherwise restore and refresh do nothing.
 */
package com.cyrotor.secretary.ui.me;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SecretaryApp;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.dto.AccountProtocolDto;
import com.cyrotor.secretary.network.dto.BillingApiDtos;
import com.cyrotor.secretary.network.dto.DecisionDto;
import com.cyrotor.secretary.network.dto.ExpiryDto;
import com.cyrotor.secretary.network.dto.PersonDto;
import com.cyrotor.secretary.people.PeopleMeta;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.DisplayText;
import com.cyrotor.secretary.ui.home.HomeHost;
import com.cyrotor.secretary.ui.home.PageRefreshGate;
import com.cyrotor.secretary.ui.life.LifeHubActivity;
import com.cyrotor.secretary.ui.matter.MatterListActivity;
import com.cyrotor.secretary.ui.matter.RuleListActivity;
import com.cyrotor.secretary.ui.people.PersonProfileActivity;
import com.cyrotor.secretary.ui.secretary.JobHistoryActivity;
import com.cyrotor.secretary.ui.settings.AccountPlanActivity;
import com.cyrotor.secretary.ui.settings.InvitationActivity;
import com.cyrotor.secretary.ui.settings.SettingsActivity;
import com.cyrotor.secretary.ui.today.DetailResumeGate;
import com.cyrotor.secretary.ui.today.RecurringScheduleActivity;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class MeFragment extends Fragment {
    /**
     * A single thread, so the membership job and the people job run one after the other in the
     * order they were submitted; onDestroy stops it with shutdownNow.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final PageRefreshGate refreshGate = new PageRefreshGate();
    /**
     * Each refresh takes a new value here, and onDestroyView bumps it too, so a UI post whose
     * captured value no longer matches is discarded.
     */
    private final AtomicInteger refreshGeneration = new AtomicInteger();
    private final DetailResumeGate resumeGate = new DetailResumeGate();
    private PersonDto self;
    /**
     * Minus one means unknown: paintRecordSummaries skips negative counts and leaves the row's
     * static meta text in place.
     */
    private int expirySummary = -1;
    private int decisionSummary = -1;
    /**
     * Newline-joined encoding of self plus the two counts, in the same format at restore and after
     * a refresh, so the two can be compared to skip an identical repaint.
     */
    private String lastRenderedState;
    /**
     * True once real content is on screen; cleared with the view. Together with the gate's
     * snapshot flag it decides whether a failed refresh keeps the current content.
     */
    private boolean hasRenderedContent;

    @Override public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) { return i.inflate(R.layout.fragment_me, c, false); }
    /**
     * Order matters: fixed rows come first, then an empty name paints the default "me" label, and
     * only then is the cached snapshot tried.
     */
    @Override public void onViewCreated(View v, Bundle b) {
        v.findViewById(R.id.profileCard).setOnClickListener(x -> openProfile());
        v.findViewById(R.id.membershipCard).setOnClickListener(x -> startActivity(new Intent(requireContext(), AccountPlanActivity.class)));
        v.findViewById(R.id.invitationEntry).setOnClickListener(x -> startActivity(new Intent(requireContext(), InvitationActivity.class)));
        v.findViewById(R.id.meLoadError).setOnClickListener(x -> reload());
        bindStatic(); paintKnow(); paintName("");
        FragmentActivity activity = getActivity();
        if (activity instanceof HomeHost) restoreSnapshot((HomeHost) activity);
        // Covers a recreated view while this fragment instance still holds self and counts from an
        // earlier load or restore; marking content as rendered lets a later failure keep it on
        // screen.
        if (refreshGate.hasSnapshot() && self != null) { paintName(self.name()); paintKnow(); paintRecordSummaries(expirySummary, decisionSummary); hasRenderedContent = true; }
    }

    /**
     * Everything is decoded and checked before any field is assigned, so a bad cache changes no
     * state. Any exception, including a decode failure, deletes the cached entry and is only
     * logged. getView() is assumed non-null because this runs from onViewCreated.
     */
    private void restoreSnapshot(HomeHost h) {
        try {
            JSONObject cached = h.session().pageSnapshots().readObject("home.me", "summary");
            if (cached == null) return;
            JSONObject rawSelf = cached.optJSONObject("self");
            if (rawSelf == null) throw invalid("cached self profile");
            PersonDto candidateSelf = PersonDto.decode(rawSelf);
            // Same rule as a live refresh: the cached person must be marked as self and must not
            // be archived.
            if (!candidateSelf.self() || candidateSelf.archived()) throw invalid("cached self profile");
            int cachedExpirySummary = cachedCount(cached, "expirySummary");
            int cachedDecisionSummary = cachedCount(cached, "decisionSummary");
            self = candidateSelf;
            expirySummary = cachedExpirySummary;
            decisionSummary = cachedDecisionSummary;
            lastRenderedState = candidateSelf.encode() + "\n" + cachedExpirySummary + "\n" + cachedDecisionSummary;
            // Tells the gate that restored content exists, stamped with the elapsed-realtime clock
            // that refresh also uses.
            refreshGate.restored(SystemClock.elapsedRealtime());
            View profile = getView().findViewById(R.id.profileCard); profile.setEnabled(true); profile.setAlpha(1f);
            getView().findViewById(R.id.meLoadError).setVisibility(View.GONE);
            paintName(candidateSelf.name()); paintKnow(); paintRecordSummaries(cachedExpirySummary, cachedDecisionSummary);
        } catch (Exception e) {
            h.session().pageSnapshots().remove("home.me", "summary");
            Log.w("MeFragment", "Ignoring invalid cached account snapshot", e);
        }
    }

    /**
     * Accepts only non-negative whole JSON numbers. For example 3.0 gives 3; 2.5 fails because 2.5
     * != 2; -1 fails; the string "3" fails because it is not a Number; 4294967296 fails because
     * intValue wraps to 0 and the double comparison no longer matches.
     */
    private static int cachedCount(JSONObject snapshot, String key) {
        Object value = snapshot.opt(key);
        if (!(value instanceof Number number)) throw invalid("cached " + key);
        int count = number.intValue();
        if (count < 0 || number.doubleValue() != count) throw invalid("cached " + key);
        return count;
    }
    /**
     * Bumping the generation invalidates any pending result, and the gate is cancelled so a
     * refresh still in flight is no longer counted as running.
     */
    @Override public void onDestroyView() { refreshGeneration.incrementAndGet(); refreshGate.cancel(); hasRenderedContent = false; super.onDestroyView(); }
    /**
     * Each resume forces a reload unless the resume gate asks to skip this one; with no view there
     * is nothing to paint.
     */
    @Override public void onResume() { super.onResume(); if (resumeGate.shouldSkip()) return; if (getView() != null) reload(); }
    @Override public void onPause() { resumeGate.onPause(); super.onPause(); }
    public void reload() { refresh(true); }
    /**
     * Not forced, but refresh still forces it when nothing has been rendered yet, so an empty
     * screen always gets a load attempt.
     */
    public void refreshIfStale() { refresh(false); }

    /**
     * Builds the membership subtitle on the background thread. Examples: an active Pro plan with a
     * cycle end shows "Pro · cycle text" with no quota; an active trial with a cycle end and 40
     * percent left shows the trial label, the trial cycle text and the quota; a scheduled plan
     * shows the tier and "scheduled" but no quota.
     */
    private void loadMembershipStatus() {
        Activity activity = getActivity();
        if (!(activity instanceof HomeHost host) || getView() == null) return;
        // The application context is captured so that string lookups on the worker thread do not
        // depend on the fragment still being attached.
        Context appContext = requireContext().getApplicationContext();
        io.execute(() -> {
            String status;
            try {
                BillingApiDtos.Subscription subscription = host.api().currentSubscription();
                AccountProtocolDto.SubscriptionStatus subscriptionStatus = subscription.status();
                // Any status other than ACTIVE or SCHEDULED is shown as the free plan, and usage
                // is never fetched.
                if (subscriptionStatus != AccountProtocolDto.SubscriptionStatus.ACTIVE
                        && subscriptionStatus != AccountProtocolDto.SubscriptionStatus.SCHEDULED) {
                    status = appContext.getString(R.string.account_plan_free_title);
                } else {
                    BillingApiDtos.Usage usage = null;
                    // A usage failure is tolerated: usage stays null, remaining becomes -1 and the
                    // quota part is left out.
                    try {
                        usage = host.api().usage();
                    } catch (Exception ignored) {}

                    StringBuilder statusBuilder = new StringBuilder();
                    boolean trial = subscription.serviceTier() == AccountProtocolDto.ServiceTier.TRIAL;
                    statusBuilder.append(trial ? SecretaryApp.copy("ui_me_copy_001") :
                            AccountProtocolDto.ServiceTier.PRO == subscription.serviceTier() ? "Pro" : "Plus");

                    boolean cycleShown = false;
                    Instant cycleEnd = subscription.cycleEnd();
                    if (subscriptionStatus == AccountProtocolDto.SubscriptionStatus.SCHEDULED) {
                        statusBuilder.append(" · ").append(appContext.getString(R.string.account_plan_scheduled));
                        cycleShown = true;
                    } else if (cycleEnd != null) {
                        // If the session timezone is not a valid zone id or formatting fails, the
                        // date part is dropped and cycleShown stays false, which can let the quota
                        // part appear instead.
                        try {
                            String date = DateTimeFormatter.ofPattern(SecretaryApp.copy("ui_me_copy_002"), Locale.getDefault())
                                    .withZone(ZoneId.of(host.session().timezone()))
                                    .format(cycleEnd);
                            statusBuilder.append(" · ")
                                    .append(appContext.getString(
                                            trial ? R.string.account_plan_trial_cycle : R.string.account_plan_cycle,
                                            date));
                            cycleShown = true;
                        } catch (RuntimeException ignored) {}
                    }

                    long remaining = usage == null ? -1L : usage.remainingPercentage();
                    // Quota is shown only for ACTIVE plans with a known non-negative remaining
                    // value; a trial always gets it, while a paid plan gets it only when no cycle
                    // date was shown.
                    if (subscriptionStatus == AccountProtocolDto.SubscriptionStatus.ACTIVE
                            && remaining >= 0L
                            && (trial || !cycleShown)) {
                        if (statusBuilder.length() > 0) statusBuilder.append(" · ");
                        statusBuilder.append(appContext.getString(R.string.me_membership_quota_left, remaining));
                    }
                    // Falls back to the generic subtitle if nothing was appended.
                    status = statusBuilder.length() > 0
                            ? statusBuilder.toString()
                            : appContext.getString(R.string.me_membership_subtitle);
                }
            } catch (ApiClient.ApiErrorException e) {
                // The API error code SUBSCRIPTION_REQUIRED means the free plan; every other
                // failure shows the generic subtitle.
                status = "SUBSCRIPTION_REQUIRED".equals(e.code())
                        ? appContext.getString(R.string.account_plan_free_title)
                        : appContext.getString(R.string.me_membership_subtitle);
            } catch (Exception e) {
                status = appContext.getString(R.string.me_membership_subtitle);
            }
            Activity current = getActivity();
            if (current == null || !isAdded()) return;
            final String finalStatus = status;
            current.runOnUiThread(() -> {
                // Checked again on the UI thread, because the fragment can detach between posting
                // and running.
                if (!isAdded() || getView() == null) return;
                TextView subtitle = getView().findViewById(R.id.membershipSubtitle);
                if (subtitle != null) subtitle.setText(finalStatus);
            });
        });
    }

    private void refresh(boolean force) {
        Activity activity = getActivity(); if (!(activity instanceof HomeHost) || getView() == null) return;
        HomeHost host = (HomeHost) activity;
        // True when cached or previously loaded content is on screen; it is captured now because
        // the worker reads it later.
        boolean previousSnapshotRendered = refreshGate.hasSnapshot() && hasRenderedContent;
        // A non-forced call still asks the gate to force when nothing is rendered. If the gate
        // declines, neither the membership job nor the data job starts.
        if (!refreshGate.begin(SystemClock.elapsedRealtime(), force || !previousSnapshotRendered)) return;
        loadMembershipStatus();
        int generation = refreshGeneration.incrementAndGet();
        boolean wasRenderedWithoutVisibleError = previousSnapshotRendered;
        io.execute(() -> {
            PersonDto loadedSelf = null; String error = null; int expiries = -1; int decisions = -1;
            try {
                // Takes the first person that is self and not archived; if none exists the whole
                // load is treated as a failure.
                for (PersonDto p : host.api().people()) if (p.self() && !p.archived()) { loadedSelf = p; break; }
                if (loadedSelf == null) throw invalid("people self");
                // Cancelled expiries are excluded from the count, while decisions are counted in
                // full. Counts set before a later failure are never shown because the error path
                // wins.
                expiries = 0; for (ExpiryDto e : host.api().expiries()) if (e.status() != ExpiryDto.Status.CANCELLED) ++expiries;
                decisions = host.api().decisions().size();
            } catch (Exception e) { error = SecretaryApp.failureCopy(e); }
            PersonDto snapshotSelf = loadedSelf; String snapshotError = error; int snapshotExpiries = expiries; int snapshotDecisions = decisions;
            // The snapshot is written only after a full success, on the worker thread and before
            // the attachment check, so the cache is updated even if the fragment is gone. A failed
            // write is only logged.
            if (snapshotError == null && snapshotSelf != null) try {
                JSONObject value = new JSONObject().put("self", snapshotSelf.encode())
                        .put("expirySummary", snapshotExpiries).put("decisionSummary", snapshotDecisions);
                host.session().pageSnapshots().writeObject("home.me", "summary", value);
            } catch (Exception e) { Log.w("MeFragment", "Could not cache account snapshot", e); }
            // Cancelling the gate here keeps it from treating this refresh as still running after
            // the fragment has left.
            Activity visible = getActivity(); if (visible == null || !isAdded()) { refreshGate.cancel(); return; }
            // The result is dropped if the view is gone, the activity changed, or a newer refresh
            // or a destroyed view moved the generation on.
            visible.runOnUiThread(() -> { if (!isAdded() || getView() == null || getActivity() != visible || generation != refreshGeneration.get()) return;
                // If content is already shown it stays, and a "cached data" failure note appears.
                // Otherwise self is cleared, the rows show load failure and the profile card is
                // disabled, so its click listener, which throws without self, cannot run.
                if (snapshotError != null) { refreshGate.failed(); if (wasRenderedWithoutVisibleError) { TextView diagnostic = getView().findViewById(R.id.meLoadError); diagnostic.setText(R.string.me_refresh_failed_cached); diagnostic.setVisibility(View.VISIBLE); } else { self = null; paintName(""); paintRecordFailure(); View profile = getView().findViewById(R.id.profileCard); profile.setEnabled(false); profile.setAlpha(.65f); TextView diagnostic = getView().findViewById(R.id.meLoadError); diagnostic.setText(R.string.me_load_failed); diagnostic.setVisibility(View.VISIBLE); } return; }
                String renderedState = snapshotSelf.encode() + "\n" + snapshotExpiries + "\n" + snapshotDecisions;
                // Unchanged only when content was rendered before and the encoded state matches;
                // the card is still re-enabled and the error hidden, but the rows are not rebuilt.
                boolean unchanged = wasRenderedWithoutVisibleError && renderedState.equals(lastRenderedState);
                refreshGate.succeeded(SystemClock.elapsedRealtime()); self = snapshotSelf; expirySummary = snapshotExpiries; decisionSummary = snapshotDecisions;
                View profile = getView().findViewById(R.id.profileCard); profile.setEnabled(true); profile.setAlpha(1f);
                getView().findViewById(R.id.meLoadError).setVisibility(View.GONE); if (unchanged) { lastRenderedState = renderedState; hasRenderedContent = true; return; }
                paintName(snapshotSelf.name()); paintKnow(); paintRecordSummaries(snapshotExpiries, snapshotDecisions); lastRenderedState = renderedState; hasRenderedContent = true;
            });
        });
    }

    /**
     * Marks every record row as failed. The app group is marked only when it has a second child;
     * bindStatic adds a single row there.
     */
    private void paintRecordFailure() {
        if (getView() == null) return; LinearLayout records = getView().findViewById(R.id.recordGroup);
        for (int i = 0; i < records.getChildCount(); ++i) setMeta(records.getChildAt(i), getString(R.string.load_failed));
        LinearLayout app = getView().findViewById(R.id.appGroup);
        if (app.getChildCount() > 1) setMeta(app.getChildAt(1), getString(R.string.load_failed));
    }

    /**
     * Interrupts any running load; a job that is cut off never posts a result.
     */
    @Override public void onDestroy() { io.shutdownNow(); super.onDestroy(); }

    /**
     * Relies on bindStatic's order: child 0 is the expiry row and child 1 the decision row.
     */
    private void paintRecordSummaries(int expiries, int decisions) {
        if (getView() == null) return; LinearLayout records = getView().findViewById(R.id.recordGroup);
        if (expiries >= 0) setMeta(records.getChildAt(0), getString(R.string.me_expiry_count, expiries));
        if (decisions >= 0) setMeta(records.getChildAt(1), getString(R.string.me_decision_count, decisions));
    }

    /**
     * Rows without a meta text view are left unchanged.
     */
    private void setMeta(View row, String value) { TextView meta = row.findViewById(R.id.metaText); if (meta != null) meta.setText(DisplayText.oneLine(value)); }

    /**
     * Returns the exception rather than throwing it; callers throw it themselves.
     */
    private static IllegalStateException invalid(String field) {
        return new IllegalStateException(field + " response is invalid");
    }

    /**
     * Each group is cleared before rows are added, so calling this again does not duplicate rows.
     */
    private void bindStatic() {
        if (getView() == null) return;
        LinearLayout records = getView().findViewById(R.id.recordGroup); records.removeAllViews();
        addRow(records, getString(R.string.expiry_title), getString(R.string.me_expiry_meta), v -> LifeHubActivity.open(requireContext(), "EXPIRY"));
        addRow(records, getString(R.string.decision_log), getString(R.string.me_decision_meta), v -> LifeHubActivity.open(requireContext(), "DECISION"));
        LinearLayout review = getView().findViewById(R.id.reviewGroup); review.removeAllViews();
        addRow(review, getString(R.string.matter_title), getString(R.string.matter_active_purpose), v -> MatterListActivity.open(requireContext()));
        addRow(review, getString(R.string.job_history), getString(R.string.secretary_history), v -> JobHistoryActivity.open(requireContext()));
        LinearLayout app = getView().findViewById(R.id.appGroup); app.removeAllViews();
        addRow(app, getString(R.string.settings_title), getString(R.string.me_settings_meta), v -> SettingsActivity.open(requireContext()));
    }
    private void paintName(String name) { if (getView() == null) return;
        // A null or blank name falls back to the "me" string, and the avatar initial is taken from
        // the same cleaned text.
        String clean = name == null || name.isBlank() ? getString(R.string.me) : DisplayText.cleanTechnical(name); ((TextView) getView().findViewById(R.id.profileName)).setText(clean); ((TextView) getView().findViewById(R.id.profileAvatar)).setText(PeopleMeta.initial(clean, getString(R.string.me))); }
    /**
     * Rebuilt from scratch on each call. The people row goes through the host activity instead of
     * starting an activity directly.
     */
    private void paintKnow() { if (getView() == null) return; LinearLayout know = getView().findViewById(R.id.knowList); know.removeAllViews(); addRow(know, getString(R.string.nav_people), getString(R.string.me_people_meta), v -> { FragmentActivity current = getActivity(); if (current instanceof HomeHost) ((HomeHost) current).openPeopleTool(); }); addRow(know, getString(R.string.my_memory), getString(R.string.me_memory_meta), v -> LifeHubActivity.open(requireContext(), "MEMORY")); addRow(know, getString(R.string.me_rules_title), getString(R.string.me_rules_meta), v -> RuleListActivity.open(requireContext())); addRow(know, getString(R.string.recurring_schedules), getString(R.string.recurring_schedules_meta), v -> RecurringScheduleActivity.open(requireContext())); }
    private void openProfile() { if (self != null) PersonProfileActivity.open(requireContext(), self.id()); else throw new IllegalStateException("people self is unavailable"); }
    /**
     * Each new row hides its own divider and shows the previous last row's divider, so only the
     * final row has none; with three rows, the first two show a divider.
     */
    private void addRow(LinearLayout host, String title, String meta, View.OnClickListener click) {
        View row = getLayoutInflater().inflate(R.layout.item_me_row, host, false);
        ((TextView)row.findViewById(R.id.titleText)).setText(DisplayText.cleanTechnical(title));
        ((TextView)row.findViewById(R.id.metaText)).setText(DisplayText.oneLine(DisplayText.cleanTechnical(meta)));
        row.findViewById(R.id.rowDivider).setVisibility(View.GONE);
        if (host.getChildCount() > 0) host.getChildAt(host.getChildCount() - 1).findViewById(R.id.rowDivider).setVisibility(View.VISIBLE);
        ActionUi.row(row); row.setOnClickListener(click); host.addView(row); }
}
