/*
 * Loads one matter's plan, shows its steps as a list, and lets the user tick pending steps and
 * send them for acceptance through the assistant API. Each network call runs on a single
 * background thread and posts its result back to the UI thread. The `running` flag, set through
 * busy, blocks overlapping loads, accepts and most taps while a request is in flight. The ticked
 * steps and the expanded rows survive activity recreation through the saved state. They are tied
 * to the plan version, so a reload keeps them only when the version is unchanged.
 */
package com.cyrotor.secretary.ui.matter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.assistant.AssistantTurnDto;
import com.cyrotor.secretary.network.ApiErrorMessages;
import com.cyrotor.secretary.network.dto.MatterPlanDto;
import com.cyrotor.secretary.session.AccountZones;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.ConfirmAction;
import com.cyrotor.secretary.ui.home.HomeActivity;
import com.cyrotor.secretary.ui.today.DetailAskUi;
import com.cyrotor.secretary.ui.today.DetailResumeGate;
import com.cyrotor.secretary.ui.today.PendingOperationCoordinator;
import com.cyrotor.secretary.ui.today.ScheduleDetailActivity;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlanReviewActivity extends LockedActivity {
    public static final String EXTRA_ID = "id";
    /**
     * The single-thread executor runs load and accept tasks one at a time. `selected` holds step
     * numbers in the order they were ticked, and that order becomes the order of the JSON array
     * sent on accept. `expanded` holds the ids of steps whose reason text is shown.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(); private final DetailResumeGate resumeGate = new DetailResumeGate(); private final Set<Integer> selected = new LinkedHashSet<>(); private final Set<String> expanded = new HashSet<>();
    /**
     * restoredPlanVersion is the version saved before recreation. Zero means there is none, and
     * bind resets it to zero after its first use.
     */
    private SessionStore session; private MatterPlanDto plan; private String matterId; private boolean running; private int restoredPlanVersion;

    public static void open(Context context, String id) { context.startActivity(new Intent(context, PlanReviewActivity.class).putExtra(EXTRA_ID, id)); }

    /**
     * Returns a two-element type/id pair with the id trimmed. When DetailAskUi reports no context
     * for the id, it returns two empty strings instead, and onCreate treats an empty second
     * element as invalid.
     */
    static String[] conversationTarget(String id) { return DetailAskUi.hasContext("MATTER", id) ? new String[]{"MATTER", id.trim()} : new String[]{"", ""}; }

    /**
     * Rejects a version below 1 and a null or empty selection. For example, version 3 with
     * selection {2, 5} yields {"planVersion":3,"stepNumbers":[2,5]}, with the array following the
     * collection's iteration order.
     */
    static JSONObject acceptanceArguments(int planVersion, Collection<Integer> selection) throws JSONException {
        if (planVersion < 1 || selection == null || selection.isEmpty()) throw new IllegalArgumentException("selection required");
        return new JSONObject().put("planVersion", planVersion).put("stepNumbers", new JSONArray(selection));
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); session = new SessionStore(this); matterId = getIntent().getStringExtra(EXTRA_ID);
        // Finishing before setContentView means no listener is attached and no load starts for a
        // logged-out session or an id with no context.
        if (!session.isLoggedIn() || conversationTarget(matterId)[1].isEmpty()) { finish(); return; }
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false); setContentView(R.layout.activity_plan_review);
        // Saved selection and expansion are restored before the first load() so that bind can
        // decide whether to keep them.
        if (savedInstanceState != null) { restoredPlanVersion = savedInstanceState.getInt("planVersion", 0); ArrayList<Integer> restoredSelection = savedInstanceState.getIntegerArrayList("selectedSteps"); if (restoredSelection != null) selected.addAll(restoredSelection); ArrayList<String> restoredExpanded = savedInstanceState.getStringArrayList("expandedSteps"); if (restoredExpanded != null) expanded.addAll(restoredExpanded); }
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.reviewRoot), (view, insets) -> { Insets bars = ActionUi.safeInsets(insets); view.setPadding(bars.left, bars.top, bars.right, bars.bottom); return WindowInsetsCompat.CONSUMED; });
        ActionUi.headerIcon(findViewById(R.id.cancelButton), R.drawable.ic_arrow_back, R.string.back); ActionUi.headerIcon(findViewById(R.id.moreButton), R.drawable.ic_more_vert, R.string.more);
        findViewById(R.id.cancelButton).setOnClickListener(view -> finish()); findViewById(R.id.moreButton).setOnClickListener(view -> showActions());
        ActionUi.primary(findViewById(R.id.draftButton)); ActionUi.primary(findViewById(R.id.confirmButton)); ActionUi.primary(findViewById(R.id.retryButton));
        // load() is called last, so every view and listener it relies on already exists.
        findViewById(R.id.draftButton).setOnClickListener(view -> ask(true)); findViewById(R.id.retryButton).setOnClickListener(view -> load()); findViewById(R.id.confirmButton).setOnClickListener(view -> accept()); load();
    }

    /**
     * If the load started in onCreate is still running, this call returns early because of the
     * `running` guard.
     */
    @Override protected void onResume() { super.onResume(); if (!resumeGate.shouldSkip() && matterId != null) load(); }
    @Override protected void onPause() { resumeGate.onPause(); super.onPause(); }

    /**
     * Before any plan has loaded, the restored version is saved again, so a second recreation
     * still keeps the selection tied to the right version.
     */
    @Override protected void onSaveInstanceState(Bundle outState) { outState.putInt("planVersion", plan == null ? restoredPlanVersion : plan.version()); outState.putIntegerArrayList("selectedSteps", new ArrayList<>(selected)); outState.putStringArrayList("expandedSteps", new ArrayList<>(expanded)); super.onSaveInstanceState(outState); }

    /**
     * Background callbacks check this first, because the activity may be finishing or destroyed by
     * the time a request returns.
     */
    private boolean alive() { return !isFinishing() && !isDestroyed(); }
    private void showActions() {
        if (running || plan == null) return; List<ConfirmAction.Action> choices = new ArrayList<>();
        List<Integer> pendingNumbers = plan.steps().stream().filter(step -> step.status() == MatterPlanDto.StepStatus.PENDING).map(MatterPlanDto.Step::number).toList();
        // The toggle is decided when the menu is built. For example, with pending steps [1, 3] and
        // selected {1}, allSelected is false, so the action replaces the selection with {1, 3}.
        // Once all pending steps are ticked, the same action clears the selection.
        if (plan.editable() && !pendingNumbers.isEmpty()) { boolean allSelected = selected.containsAll(pendingNumbers); choices.add(ConfirmAction.Action.of(getString(allSelected ? R.string.plan_deselect_all : R.string.plan_select_all), ConfirmAction.Role.SECONDARY, () -> { selected.clear(); if (!allSelected) selected.addAll(pendingNumbers); bind(plan); })); }
        if (plan.editable()) choices.add(ConfirmAction.Action.of(getString(R.string.adjust_plan), ConfirmAction.Role.SECONDARY, () -> ask(false))); choices.add(ConfirmAction.Action.of(getString(R.string.refresh), ConfirmAction.Role.SECONDARY, this::load));
        ConfirmAction.choose(this, getString(R.string.plan_title), choices.toArray(new ConfirmAction.Action[0]));
    }
    /**
     * The draft button passes true and gets the generate prompt, while "adjust plan" passes false
     * and gets the adjust prompt. Both are refused while busy or when the plan is read-only.
     */
    private void ask(boolean generate) { if (running || plan == null || !plan.editable()) return; HomeActivity.openSecretaryDraft(this, "MATTER", matterId, plan.title(), "", getString(generate ? R.string.plan_generate_prompt : R.string.plan_adjust_prompt)); }
    private void load() {
        if (running) return; busy(true); findViewById(R.id.retryButton).setVisibility(View.GONE);
        io.execute(() -> {
            // On failure, a plan that was already shown stays on screen. The load_failed status
            // replaces it only when nothing has loaded yet, while the retry button and error
            // notice appear in both cases.
            try { MatterPlanDto loaded = session.api().plan(matterId); runOnUiThread(() -> { if (alive()) { bind(loaded); busy(false); } }); }
            catch (Exception error) { runOnUiThread(() -> { if (!alive()) return; busy(false); if (plan == null) ((TextView) findViewById(R.id.reviewStatus)).setText(R.string.load_failed); findViewById(R.id.retryButton).setVisibility(View.VISIBLE); AppNotice.show(this, ApiErrorMessages.resolve(this, error), true); }); }
        });
    }
    private void accept() {
        // The guard ensures the plan is editable and at least one step is ticked. A JSONException
        // from building the arguments is rethrown unchecked rather than shown to the user.
        if (running || plan == null || !plan.editable() || selected.isEmpty()) return; JSONObject productBoundIntent; try { productBoundIntent = acceptanceArguments(plan.version(), selected); } catch (JSONException unexpected) { throw new IllegalStateException(unexpected); } busy(true);
        // The turn is handed to PendingOperationCoordinator with load as its callback. Only when
        // handleResult returns false does the retry_failed notice appear.
        io.execute(() -> { try { AssistantTurnDto turn = session.api().prepareAssistantActDto("MATTER", matterId, "ACCEPT", productBoundIntent); runOnUiThread(() -> { if (!alive()) return; busy(false); if (PendingOperationCoordinator.handleResult(this, turn, this::load)) return; AppNotice.show(this, getString(R.string.retry_failed), true); }); } catch (Exception e) { runOnUiThread(() -> { if (!alive()) return; busy(false); AppNotice.show(this, ApiErrorMessages.resolve(this, e), true); }); } });
    }
    /**
     * The more and draft buttons need a loaded plan, and draft also needs an editable one.
     * selectionState is called so the confirm button reflects the new `running` value.
     */
    private void busy(boolean value) { running = value; findViewById(R.id.planProgress).setVisibility(value ? View.VISIBLE : View.GONE); findViewById(R.id.moreButton).setEnabled(!value && plan != null); findViewById(R.id.draftButton).setEnabled(!value && plan != null && plan.editable()); findViewById(R.id.retryButton).setEnabled(!value); selectionState(); }
    private void bind(MatterPlanDto dto) {
        // replacesVersion is true on the first bind or whenever the server returns a different
        // version.
        boolean replacesVersion = plan == null || plan.version() != dto.version(); plan = dto; Set<Integer> pendingNumbers = new LinkedHashSet<>(); for (MatterPlanDto.Step candidate : plan.steps()) if (candidate.status() == MatterPlanDto.StepStatus.PENDING) pendingNumbers.add(candidate.number());
        // The user's choices are cleared only when the version changed and does not match the
        // restored one. For example, if version 4 was saved and version 4 reloads after
        // recreation, `plan` is null but the versions match, so the choices survive. retainAll
        // then drops steps that are no longer pending, and a read-only plan drops all choices.
        if (replacesVersion && restoredPlanVersion != plan.version()) { selected.clear(); expanded.clear(); } selected.retainAll(pendingNumbers); if (!plan.editable()) selected.clear(); restoredPlanVersion = 0; ((TextView) findViewById(R.id.planMatterTitle)).setText(plan.title()); boolean editable = plan.editable(); boolean empty = plan.steps().isEmpty(); ((TextView) findViewById(R.id.reviewStatus)).setText(!editable ? getString(R.string.plan_ended_readonly) : empty ? getString(R.string.plan_empty) : getString(R.string.plan_step_summary, plan.steps().size(), pendingNumbers.size()));
        // The draft button is shown only for an editable plan with no steps. The footer is shown
        // only when some step can still be ticked.
        findViewById(R.id.draftButton).setVisibility(empty && editable ? View.VISIBLE : View.GONE); findViewById(R.id.planFooter).setVisibility(!pendingNumbers.isEmpty() && editable ? View.VISIBLE : View.GONE); LinearLayout list = findViewById(R.id.stepList); list.removeAllViews();
        // The account's timezone is used both to pick the year for choosing the format and to
        // render the time.
        ZoneId zoneId = ZoneId.of(session.timezone()); int currentYear = AccountZones.today(session).getYear();
        for (MatterPlanDto.Step step : plan.steps()) {
            View row = getLayoutInflater().inflate(R.layout.item_plan_step, list, false); ((TextView) row.findViewById(R.id.titleText)).setText(step.title());
            // Pending steps get no status label, and every other status maps to its own string.
            String status; if (step.status() == MatterPlanDto.StepStatus.PENDING) status = ""; else { int statusResource; switch (step.status()) { case ACCEPTED: statusResource = R.string.plan_step_arranged; break; case COMPLETED: statusResource = R.string.life_status_completed; break; case CANCELLED: statusResource = R.string.life_status_cancelled; break; case REMOVED: statusResource = R.string.plan_step_removed; break; default: statusResource = R.string.plan_empty; break; } status = getString(statusResource); }
            // Steps that start in the account's current year use the short pattern, and all others
            // show the full year-month-day form.
            int pattern = step.startAt().atZone(zoneId).getYear() == currentYear ? R.string.plan_time_short : R.string.date_ymd_hm; DateTimeFormatter formatter = DateTimeFormatter.ofPattern(getString(pattern), Locale.SIMPLIFIED_CHINESE).withZone(zoneId);
            ((TextView) row.findViewById(R.id.metaText)).setText(formatter.format(step.startAt()) + (status.isEmpty() ? "" : " · " + status));
            TextView reason = row.findViewById(R.id.planReason);
            // The reason text is built for every row, but it is shown only when the step id is in
            // `expanded`.
            String explanation = getString(PlanLabels.typeResource(step.itemType())) + (step.reason().isBlank() ? "" : " · " + step.reason()); if (!step.dependsOn().isBlank()) explanation += "\n" + getString(R.string.plan_prerequisite, step.dependsOn()); reason.setText(explanation); reason.setVisibility(expanded.contains(step.id()) ? View.VISIBLE : View.GONE);
            ((TextView) row.findViewById(R.id.stepNumber)).setText(String.format(Locale.ROOT, "%02d", step.number()));
            // A row can open a schedule only when it has a schedule id and has not been removed.
            CheckBox choice = row.findViewById(R.id.stepChoice); ImageButton open = row.findViewById(R.id.planStepExpand); boolean pending = step.status() == MatterPlanDto.StepStatus.PENDING; boolean openable = !step.scheduleId().isBlank() && step.status() != MatterPlanDto.StepStatus.REMOVED;
            // setChecked runs before the listener is attached, so filling the row does not change
            // `selected`. While busy, the listener undoes the user's tap so the checkbox keeps
            // matching `selected`.
            choice.setVisibility(pending && editable ? View.VISIBLE : View.GONE); choice.setChecked(selected.contains(step.number())); choice.setContentDescription(getString(R.string.plan_choose_step, step.title())); choice.setOnCheckedChangeListener((button, checked) -> { if (running) { button.setChecked(selected.contains(step.number())); return; } if (checked) selected.add(step.number()); else selected.remove(step.number()); selectionState(); });
            open.setVisibility(openable ? View.VISIBLE : View.GONE); open.setImageResource(R.drawable.ic_chevron_right); open.setContentDescription(getString(R.string.view_detail)); open.setOnClickListener(view -> ScheduleDetailActivity.open(this, step.scheduleId()));
            // Openable rows navigate on tap, and the other rows toggle their reason text. Because
            // remove returns false when the id is absent, the code adds it in that case, which
            // flips the state in one step. The content description is kept in step with what is
            // visible.
            ActionUi.row(row); row.setOnClickListener(view -> { if (running) return; if (openable) { ScheduleDetailActivity.open(this, step.scheduleId()); return; } if (!expanded.remove(step.id())) expanded.add(step.id()); boolean visible = expanded.contains(step.id()); reason.setVisibility(visible ? View.VISIBLE : View.GONE); row.setContentDescription(getString(visible ? R.string.plan_detail_collapse : R.string.plan_detail_expand, step.title())); }); if (!openable) row.setContentDescription(getString(expanded.contains(step.id()) ? R.string.plan_detail_collapse : R.string.plan_detail_expand, step.title())); list.addView(row);
        } selectionState();
    }
    /**
     * The label shows a count once anything is ticked, and the alpha dims the button whenever it
     * is disabled.
     */
    private void selectionState() { TextView confirm = findViewById(R.id.confirmButton); confirm.setText(selected.isEmpty() ? getString(R.string.plan_arrange_selected) : getString(R.string.plan_arrange_count, selected.size())); boolean enabled = plan != null && plan.editable() && !selected.isEmpty() && !running; confirm.setEnabled(enabled); confirm.setAlpha(enabled ? 1f : .4f); }
    /**
     * Already-queued tasks may still finish after shutdown, which is why their UI callbacks check
     * alive first.
     */
    @Override protected void onDestroy() { io.shutdown(); super.onDestroy(); }
}
