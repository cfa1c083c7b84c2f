/*
 * Shows one expiry record. It fetches the record and its open assistant turn on a background
 * thread, then paints the summary and the action buttons. Edit and renew go through the editor;
 * restore and end go through assistant acts, and each path reloads afterwards. Loads carry a
 * generation number so only the newest response is applied, and a changing flag keeps one act in
 * flight at a time. The screen switches between loading, ready and error panes.
 */
package com.cyrotor.secretary.ui.life;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.assistant.AssistantTurnDto;
import com.cyrotor.secretary.network.ApiErrorMessages;
import com.cyrotor.secretary.network.dto.ExpiryDto;
import com.cyrotor.secretary.session.AccountZones;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.ConfirmAction;
import com.cyrotor.secretary.ui.DetailActionButton;
import com.cyrotor.secretary.ui.DisplayText;
import com.cyrotor.secretary.ui.today.DetailHierarchy;
import com.cyrotor.secretary.ui.today.DetailResumeGate;
import com.cyrotor.secretary.ui.today.DetailSecretaryEntry;
import com.cyrotor.secretary.ui.today.PendingOperationCoordinator;
import com.cyrotor.secretary.ui.today.PendingOperationUiModel;
import com.cyrotor.secretary.ui.today.PendingOperationView;
import com.cyrotor.secretary.ui.today.TodayCardActions;

import java.time.Clock;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class ExpiryDetailActivity extends LockedActivity {
    public static final String EXTRA_ID = "id";

    private enum DetailState { LOADING, READY, ERROR }

    /**
     * A single thread, so loads and acts run one after another in submission order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final DetailResumeGate resumeGate = new DetailResumeGate();
    private SessionStore session;
    private ExpiryDto item;
    private AssistantTurnDto openTurn;
    private DetailSecretaryEntry secretaryEntry;
    private boolean changing;
    /**
     * Bumped by each load; a response is applied only while its number is still current.
     */
    private long loadGeneration;

    public static void open(Context context, String id) {
        Intent intent = new Intent(context, ExpiryDetailActivity.class);
        // A null id is passed as "", which onCreate treats as no id.
        intent.putExtra(EXTRA_ID, id == null ? "" : id.trim());
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        session = new SessionStore(this);
        // Without a session nothing is laid out and the activity closes.
        if (!session.isLoggedIn()) { finish(); return; }
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_expiry_detail);
        secretaryEntry = DetailSecretaryEntry.inActionBar(this, session,
                findViewById(R.id.detailSecretaryTool));
        findViewById(R.id.actionBlock).setVisibility(View.GONE);
        ActionUi.primary(findViewById(R.id.detailRetry));
        findViewById(R.id.detailRetry).setOnClickListener(v -> {
            String requestedId = id();
            if (requestedId != null && !requestedId.isBlank()) {
                setDetailState(DetailState.LOADING);
                load(requestedId);
            }
        });
        setDetailState(DetailState.LOADING);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.detailRoot), (view, insets) -> {
            Insets bars = ActionUi.safeInsets(insets);
            Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
            // Bottom padding takes the larger of keyboard and system bar, so content stays above
            // an open keyboard.
            view.setPadding(bars.left, bars.top, bars.right, Math.max(keyboard.bottom, bars.bottom));
            return WindowInsetsCompat.CONSUMED;
        });
        findViewById(R.id.backButton).setOnClickListener(v -> finish());
        ActionUi.icon(findViewById(R.id.backButton));
        String requestedId = getIntent().getStringExtra(EXTRA_ID);
        // With no id there is nothing to load, so the screen closes.
        if (requestedId != null && !requestedId.isBlank()) load(requestedId);
        else if (item == null) finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Unless the resume gate says to skip, each resume reloads by the current id.
        if (resumeGate.shouldSkip()) return;
        String requestedId = id();
        if (requestedId != null && !requestedId.isBlank()) load(requestedId);
    }

    @Override
    protected void onPause() {
        resumeGate.onPause();
        super.onPause();
    }

    private void load(String requestedId) {
        // For example, loads 1 and 2 start; if load 1 returns last, its generation no longer
        // matches and its result is ignored.
        long generation = ++loadGeneration;
        runOnUiThread(() -> setDetailState(DetailState.LOADING));
        io.execute(() -> {
            try {
                ExpiryDto expiry = session.api().expiry(requestedId);
                // A record for another id is treated as a load error rather than shown.
                if (!requestedId.equals(expiry.id())) {
                    throw new IllegalStateException("expiry response id does not match request");
                }
                // The turn is fetched only after the record. If either fails, the screen goes to
                // the error pane.
                AssistantTurnDto turn = session.api().openAssistantForDto("EXPIRY", requestedId);
                runOnUiThread(() -> {
                    if (generation == loadGeneration && !isFinishing() && !isDestroyed()) {
                        item = expiry;
                        openTurn = turn;
                        paint();
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (generation == loadGeneration && !isFinishing() && !isDestroyed()) {
                        // With the record cleared, later id() calls fall back to the intent extra.
                        item = null;
                        openTurn = null;
                        setDetailState(DetailState.ERROR);
                    }
                });
            }
        });
    }

    private void paint() {
        if (item == null) {
            setDetailState(DetailState.ERROR);
            AppNotice.show(this, getString(R.string.load_failed), true);
            return;
        }
        setDetailState(DetailState.READY);
        // The ended flag here and below comes from the CANCELLED status.
        secretaryEntry.bind("EXPIRY", id(), this.item.title(), expiryLines(this.item, this.item.status() == ExpiryDto.Status.CANCELLED), true);
        boolean ended = this.item.status() == ExpiryDto.Status.CANCELLED;
        // A cancelled record gets a null handler for the end action. Otherwise ending asks for
        // destructive confirmation first.
        secretaryEntry.setTrailingAction(R.string.end_item, R.drawable.ic_trash, ended ? null : v ->
                ConfirmAction.invoke(this, new ConfirmAction.Action(getString(R.string.end_item), ConfirmAction.Role.DESTRUCTIVE, this::cancel)));

        DetailActionButton edit = findViewById(R.id.expiryEditAction);
        edit.setAction(getString(R.string.edit), R.drawable.ic_edit);
        edit.setVisibility(ended ? View.GONE : View.VISIBLE);
        edit.setOnClickListener(v -> ExpiryEditor.open(this, session, io, item, false, () -> load(id())));

        DetailActionButton renew = findViewById(R.id.expiryRenewAction);
        // For an ended record the same button restores instead of renewing.
        renew.setAction(getString(ended ? R.string.expiry_restore : R.string.renew), ended ? R.drawable.ic_undo : R.drawable.ic_refresh_ink);
        renew.setOnClickListener(v -> { if (ended) restore(); else renew(); });

        String evidence = DisplayText.cleanTechnical(item.sourceText());
        String nextAction = "";
        TextView evidenceHead = findViewById(R.id.evidenceHead);
        evidenceHead.setText(R.string.note_hint);
        evidenceHead.setVisibility(evidence.isBlank() ? View.GONE : View.VISIBLE);
        DetailHierarchy.bind(this, new DetailHierarchy.Layer(item.title(), expiryLines(item, ended), evidence, nextAction));
        // The next-step section is shown only when no pending operation was bound and the
        // next-action text is not blank.
        if (!PendingOperationView.bindModel(this, PendingOperationUiModel.fromTurn("EXPIRY", id(), openTurn), null)
                && !nextAction.isBlank()) {
            ActionUi.status(findViewById(R.id.nextText));
            findViewById(R.id.nextHead).setVisibility(View.VISIBLE);
            findViewById(R.id.nextText).setVisibility(View.VISIBLE);
        }
    }

    private void setDetailState(DetailState state) {
        // Outside READY the secretary entry is hidden; paint rebinds it when the record is ready.
        if (state != DetailState.READY && secretaryEntry != null) secretaryEntry.hide();
        View loading = findViewById(R.id.detailLoading);
        View content = findViewById(R.id.detailScroll);
        View error = findViewById(R.id.detailError);
        // If any of the three panes is missing from the layout, no visibility changes.
        if (loading == null || content == null || error == null) return;
        loading.setVisibility(state == DetailState.LOADING ? View.VISIBLE : View.GONE);
        content.setVisibility(state == DetailState.READY ? View.VISIBLE : View.GONE);
        error.setVisibility(state == DetailState.ERROR ? View.VISIBLE : View.GONE);
        // Exactly one pane is visible, and the action row appears only in READY.
        findViewById(R.id.actionRow).setVisibility(state == DetailState.READY ? View.VISIBLE : View.GONE);
    }

    /**
     * Joins the non-blank lines with newlines: kind, due time, lead, reminder (only while not
     * ended) and status. Times use the account zone and today's date in it.
     */
    private String expiryLines(ExpiryDto value, boolean ended) {
        ArrayList<String> lines = new ArrayList<>();
        String kind = LifeLabels.expiryKind(this, value.kind());
        // The OTHER kind is left out of the summary.
        if (!kind.isBlank() && !"OTHER".equals(value.kind())) lines.add(kind);
        String due = LifeLabels.recordedAt(this, AccountZones.of(session), AccountZones.today(session, Clock.systemUTC()), value.dueAt().toString());
        if (!due.isBlank()) lines.add(getString(R.string.expiry_time_value, due));
        String lead = leadLabel(value);
        if (!lead.isBlank()) lines.add(lead);
        if (!ended && value.reminderFireAt() != null) {
            lines.add(getString(R.string.expiry_reminder_value,
                    LifeLabels.recordedAt(this, AccountZones.of(session),
                            AccountZones.today(session, Clock.systemUTC()),
                            value.reminderFireAt().toString())));
        }
        String status = TodayCardActions.label(value.statusLabel(), ended ? getString(R.string.expiry_ended) : "");
        if (!status.isBlank()) lines.add(status);
        return String.join("\n", lines);
    }

    private String leadLabel(ExpiryDto value) {
        int days = value.leadDays();
        // Zero means remind on the due day; any other count, such as 3, fills the lead-days
        // string.
        return days == 0 ? getString(R.string.expiry_remind_on_day)
                : getString(R.string.expiry_lead_days, days);
    }

    private void renew() {
        if (item != null) ExpiryEditor.open(this, session, io, item, true, () -> load(id()));
    }

    private void restore() {
        try {
            submit("RESTORE", new JSONObject().put("status", "ACTIVE"));
        } catch (JSONException error) {
            // The checked JSONException is rethrown unchecked.
            throw new IllegalStateException(error);
        }
    }

    private void cancel() {
        // Ending sends no arguments.
        submit("CANCEL", null);
    }

    /**
     * Disables edit, renew and the secretary entry while an act is in flight.
     */
    private void setChanging(boolean value) {
        changing = value;
        findViewById(R.id.expiryEditAction).setEnabled(!value);
        findViewById(R.id.expiryRenewAction).setEnabled(!value);
        secretaryEntry.setEnabled(!value);
    }

    private void submit(String operation, JSONObject args) {
        // A second tap while an act runs is ignored.
        if (changing) return;
        String requestedId = id();
        if (requestedId == null || requestedId.isBlank()) {
            AppNotice.show(this, getString(R.string.load_failed), true);
            return;
        }
        setChanging(true);
        io.execute(() -> {
            try {
                AssistantTurnDto turn = session.api().commitAssistantActDto("EXPIRY", requestedId, operation, args);
                runOnUiThread(() -> {
                    // If the screen is closing, changing stays set and nothing is shown.
                    if (isFinishing() || isDestroyed()) return;
                    setChanging(false);
                    // When the coordinator handles the turn, it may reload by the same id;
                    // otherwise a generic failure notice appears.
                    if (!PendingOperationCoordinator.handleResult(this, turn, () -> load(requestedId))) {
                        AppNotice.show(this, getString(R.string.operation_failed), true);
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    setChanging(false);
                    // The error is turned into user text by ApiErrorMessages.
                    AppNotice.show(this, ApiErrorMessages.resolve(this, error), true);
                });
            }
        });
    }

    /**
     * Prefers the loaded record's id, then the intent extra, then "", so it never returns null.
     */
    private String id() { return item != null ? item.id() : getIntent().getStringExtra(EXTRA_ID) == null ? "" : getIntent().getStringExtra(EXTRA_ID); }

    @Override
    protected void onDestroy() {
        // Stops accepting new work. Tasks already queued still run, but their UI callbacks see the
        // destroyed activity and do nothing.
        io.shutdown();
        super.onDestroy();
    }
}
