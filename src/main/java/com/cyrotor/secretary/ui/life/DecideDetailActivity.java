/*
 * Shows one item the user must decide on and commits the user's decision to the server. load
 * fetches the item and its open assistant turn on a single background thread, then paint fills the
 * shared views on the main thread, picking the layout by which of ledger, self or event came back.
 * decide and the overflow menu both go through submit, which sends one operation and then reloads
 * the item or closes the screen. The changing flag and loadGeneration, both touched only on the
 * main thread, keep commits from overlapping and stale loads from painting.
 */
package com.cyrotor.secretary.ui.life;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.assistant.AssistantTurnDto;
import com.cyrotor.secretary.databinding.ActivityDecideDetailBinding;
import com.cyrotor.secretary.network.ApiErrorMessages;
import com.cyrotor.secretary.network.dto.EventMemoryDto;
import com.cyrotor.secretary.network.dto.LedgerEntryDto;
import com.cyrotor.secretary.network.dto.SelfMemoryDto;
import com.cyrotor.secretary.session.AccountZones;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.speech.RealtimeVoiceController;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.ConfirmAction;
import com.cyrotor.secretary.ui.DisplayText;
import com.cyrotor.secretary.ui.today.DetailHierarchy;
import com.cyrotor.secretary.ui.today.DetailResumeGate;
import com.cyrotor.secretary.ui.today.PendingOperationCoordinator;
import com.cyrotor.secretary.ui.today.PendingOperationUiModel;
import com.cyrotor.secretary.ui.today.PendingOperationView;
import com.cyrotor.secretary.ui.today.TodayCardActions;

import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail of one item the user decides on: a ledger entry (LEDGER), a remembered fact about the
 * user (SELF) or an event memory whose result is still open (EVENT). The kind comes with the id
 * because one screen serves all three. The server's copy is loaded on every visible resume, and
 * every decision is a commit through the secretary, so the server settles the outcome.
 */
public class DecideDetailActivity extends LockedActivity {
    /**
     * Intent keys read in onCreate; open fills them with an upper-cased kind and a trimmed id.
     */
    public static final String EXTRA_KIND = "kind";
    public static final String EXTRA_ID = "id";

    /**
     * setDetailState shows exactly one of the loading, content and error panes for each value.
     */
    private enum DetailState { LOADING, READY, ERROR }

    /** Ledger states that still wait for the user to post them. */
    private static final Set<LedgerEntryDto.Status> UNPOSTED =
            Set.of(LedgerEntryDto.Status.PENDING, LedgerEntryDto.Status.DRAFT);

    /** One thread, so loads and commits run one after another. It is shut down in onDestroy. */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Told of every pause and asked on every resume; its answer decides whether onResume starts
     * another load.
     */
    private final DetailResumeGate resumeGate = new DetailResumeGate();
    private ActivityDecideDetailBinding views;
    private SessionStore session;
    private RealtimeVoiceController voice;
    /**
     * Both start as "" rather than null, so the checks in onCreate can call contains and isBlank
     * without a null test.
     */
    private String kind = "";
    private String id = "";
    /**
     * After a successful load exactly one of these three is non-null, because the switch in load
     * sets one and clears the other two; paint, decide and showMore all branch on which one it is.
     */
    private LedgerEntryDto ledger;
    private SelfMemoryDto self;
    private EventMemoryDto event;
    /**
     * The assistant turn still open for this item; paint hands it to
     * PendingOperationUiModel.fromTurn.
     */
    private AssistantTurnDto openTurn;
    /**
     * True from the start of a commit until its reply is handled; it blocks a second submit, the
     * overflow menu and the ledger action rows.
     */
    private boolean changing;
    /** Bumped on the main thread by every load; only the newest load's result is applied. */
    private long loadGeneration;

    /** kind is LEDGER, SELF or EVENT; anything else makes the screen close at once. */
    public static void open(Context context, String kind, String id) {
        // A null kind or id becomes "", so onCreate rejects the intent and finishes.
        context.startActivity(new Intent(context, DecideDetailActivity.class)
                .putExtra(EXTRA_KIND, kind == null ? "" : kind.trim().toUpperCase(Locale.ROOT))
                .putExtra(EXTRA_ID, id == null ? "" : id.trim()));
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        session = new SessionStore(this);
        String requestedKind = getIntent().getStringExtra(EXTRA_KIND);
        String requestedId = getIntent().getStringExtra(EXTRA_ID);
        // The extras are normalised again because an intent can be built without going through
        // open.
        kind = requestedKind == null ? "" : requestedKind.trim().toUpperCase(Locale.ROOT);
        id = requestedId == null ? "" : requestedId.trim();
        // Finishing here returns before any layout is inflated, so views stays null; onResume
        // checks for that.
        if (!session.isLoggedIn() || id.isBlank() || !Set.of("LEDGER", "SELF", "EVENT").contains(kind)) {
            finish();
            return;
        }
        // The layout draws behind the system bars, so the listener below pads the root itself.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        views = ActivityDecideDetailBinding.inflate(getLayoutInflater());
        setContentView(views.getRoot());
        ViewCompat.setOnApplyWindowInsetsListener(views.detailRoot, (view, insets) -> {
            Insets bars = ActionUi.safeInsets(insets);
            Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
            // The bottom padding takes the larger of the keyboard and the navigation bar, keeping
            // the result input visible: a keyboard of 900 px over a 48 px bar gives 900, and with
            // the keyboard closed it gives 48.
            view.setPadding(bars.left, bars.top, bars.right, Math.max(keyboard.bottom, bars.bottom));
            // Consuming the insets stops child views from padding for them a second time.
            return WindowInsetsCompat.CONSUMED;
        });
        views.headerTitle.setText(LifeLabels.kind(this, kind));
        views.backButton.setOnClickListener(v -> finish());
        ActionUi.icon(views.backButton);
        ActionUi.icon(views.moreButton);
        views.moreButton.setOnClickListener(v -> showMore());
        ActionUi.primary(views.detailRetry);
        views.detailRetry.setOnClickListener(v -> load());
        ActionUi.primary(views.primaryButton);
        views.primaryButton.setOnClickListener(v -> decide());
        views.resultInput.setHint(R.string.event_result_hint);
        // The voice controller exists only for events, since only events show the result editor;
        // onDestroy relies on it being null for other kinds.
        if ("EVENT".equals(kind)) {
            voice = new RealtimeVoiceController(this, session);
            voice.bind(views.resultVoiceButton, views.resultInput, null, "EVENT_RESULT", id,
                    new RealtimeVoiceController.Callback() {
                        @Override
                        public void onError(String message) {
                            AppNotice.show(DecideDetailActivity.this, message, true);
                        }
                    });
        }
        load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate has already started a load; the gate decides whether this resume reloads.
        if (resumeGate.shouldSkip() || views == null) return;
        load();
    }

    @Override
    protected void onPause() {
        resumeGate.onPause();
        super.onPause();
    }

    private void load() {
        // Each load takes a new number. If Retry is tapped while load 1 is still running, load 2
        // takes number 2, and load 1's reply is then dropped because 1 no longer matches
        // loadGeneration.
        long generation = ++loadGeneration;
        setDetailState(DetailState.LOADING);
        // Local copies give the background task fixed values to read instead of the activity's
        // fields.
        String requestedKind = kind;
        String requestedId = id;
        // The executor has one thread, so this load runs after any commit already queued.
        io.execute(() -> {
            try {
                LedgerEntryDto loadedLedger = null;
                SelfMemoryDto loadedSelf = null;
                EventMemoryDto loadedEvent = null;
                // A response for another id counts as a failed load. Memories are read from the
                // account's lists, so one that has left them fails the same way.
                switch (requestedKind) {
                    case "LEDGER" -> {
                        loadedLedger = session.api().ledger(requestedId);
                        // A ledger entry is fetched by its id, and the reply is checked to be for
                        // that id.
                        if (!requestedId.equals(loadedLedger.id())) throw mismatch();
                    }
                    // The first memory in the account's list with a matching id is used.
                    case "SELF" -> loadedSelf = session.api().selfMemories().stream()
                            .filter(value -> requestedId.equals(value.id()))
                            .findFirst().orElseThrow(DecideDetailActivity::mismatch);
                    // The default branch is EVENT, since onCreate lets through only the three
                    // kinds.
                    default -> loadedEvent = session.api().eventMemories().stream()
                            .filter(value -> requestedId.equals(value.id()))
                            .findFirst().orElseThrow(DecideDetailActivity::mismatch);
                }
                // The turn is fetched after the item, and a failure here also ends in the error
                // pane.
                AssistantTurnDto turn = session.api().openAssistantForDto(requestedKind, requestedId);
                // Effectively final copies so the main-thread lambda can capture them.
                LedgerEntryDto l = loadedLedger;
                SelfMemoryDto s = loadedSelf;
                EventMemoryDto e = loadedEvent;
                runOnUiThread(() -> {
                    // Drops the reply if a newer load has started or the screen is closing.
                    if (generation != loadGeneration || isFinishing() || isDestroyed()) return;
                    ledger = l;
                    self = s;
                    event = e;
                    openTurn = turn;
                    paint();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (generation != loadGeneration || isFinishing() || isDestroyed()) return;
                    setDetailState(DetailState.ERROR);
                });
            }
        });
    }

    /**
     * Static so the SELF and EVENT branches can pass it to orElseThrow as a method reference.
     */
    private static IllegalStateException mismatch() {
        return new IllegalStateException("decide detail response id does not match request");
    }

    private void setDetailState(DetailState state) {
        views.detailLoading.setVisibility(state == DetailState.LOADING ? View.VISIBLE : View.GONE);
        views.detailScroll.setVisibility(state == DetailState.READY ? View.VISIBLE : View.GONE);
        views.detailError.setVisibility(state == DetailState.ERROR ? View.VISIBLE : View.GONE);
        views.actionColumn.setVisibility(state == DetailState.READY ? View.VISIBLE : View.GONE);
        views.moreButton.setVisibility(state == DetailState.READY ? View.VISIBLE : View.GONE);
        // Outside READY the commit spinner is hidden, and setChanging is what shows it again.
        if (state != DetailState.READY) views.operationProgress.setVisibility(View.GONE);
    }

    /**
     * Every load ends here, so each section is first reset to its default, and the kind-specific
     * painter then shows what applies and returns the item's source text.
     */
    private void paint() {
        setDetailState(DetailState.READY);
        boolean ledgerKind = ledger != null;
        views.ledgerDetailDate.setVisibility(ledgerKind ? View.VISIBLE : View.GONE);
        views.ledgerDetailFields.setVisibility(ledgerKind ? View.VISIBLE : View.GONE);
        views.ledgerDetailActions.setVisibility(ledgerKind ? View.VISIBLE : View.GONE);
        // Note, related link and result editor start hidden so nothing from an earlier paint stays
        // visible.
        views.ledgerDetailNote.setVisibility(View.GONE);
        views.ledgerDetailRelated.setVisibility(View.GONE);
        views.resultEditor.setVisibility(View.GONE);
        String source;
        if (ledgerKind) source = paintLedger();
        else if (self != null) source = paintSelf();
        else source = paintEvent();
        // A source that is blank after cleaning hides the evidence line completely.
        String evidence = DisplayText.cleanTechnical(source);
        views.sourceText.setText(evidence.isBlank() ? ""
                : getString(R.string.evidence_heading) + "  " + evidence);
        views.sourceText.setVisibility(evidence.isBlank() ? View.GONE : View.VISIBLE);
        // The pending-operation view is rebuilt from kind, id and the turn fetched with this load.
        PendingOperationView.bindModel(this, PendingOperationUiModel.fromTurn(kind, id, openTurn), null);
    }

    private String paintLedger() {
        LedgerEntryDto entry = ledger;
        // The account's zone and today's date let the occurrence time be shown relative to today.
        ZoneId zone = AccountZones.of(session);
        LocalDate today = AccountZones.today(session, Clock.systemUTC());
        // Money going out is shown with a minus sign, refunds and income without.
        String amount = (entry.entryType() == LedgerEntryDto.EntryType.EXPENSE ? "-" : "")
                + LedgerSplitView.money(entry.amountCents());
        // The title falls back from payee to category to the entry type's label.
        String title = firstNonBlank(entry.payee(), entry.category(),
                LifeLabels.entryType(this, entry.entryType().name()));
        DetailHierarchy.bind(this, new DetailHierarchy.Layer(title + "  " + amount,
                LifeLabels.join(this, LifeLabels.entryType(this, entry.entryType().name()),
                        TodayCardActions.label(entry.statusLabel(),
                                LifeLabels.reviewLabel(this, entry.reviewDecision(), entry.status())),
                        entry.estimate() ? getString(R.string.estimate) : ""),
                "", ""));
        // An exact occurrence time wins over the fuzzy text; if both are missing the date row is
        // hidden, overriding the visibility set in paint.
        String when = entry.occurredAt() != null
                ? LifeLabels.recordedAt(this, zone, today, entry.occurredAt().toString())
                : firstNonBlank(entry.fuzzyTime(), "");
        views.ledgerDetailDate.setText(when.isBlank() ? ""
                : getString(R.string.ledger_occurred_at) + "  " + when);
        views.ledgerDetailDate.setVisibility(when.isBlank() ? View.GONE : View.VISIBLE);
        // The field, related and action containers are cleared before filling because paint runs
        // on every reload and would otherwise add duplicate rows.
        views.ledgerDetailFields.removeAllViews();
        // field skips blank values, so missing category, payee or method leave no row.
        field(views.ledgerDetailFields, R.string.category,
                LifeLabels.join(this, entry.category(), entry.subcategory()));
        field(views.ledgerDetailFields, R.string.decide_ledger_payee, entry.payee());
        field(views.ledgerDetailFields, R.string.decide_ledger_method, entry.method());
        String note = entry.note() == null ? "" : entry.note().trim();
        views.ledgerDetailNoteText.setText(note);
        views.ledgerDetailNote.setVisibility(note.isBlank() ? View.GONE : View.VISIBLE);
        views.ledgerDetailRelated.removeAllViews();
        // The related entry opens another instance of this screen as a LEDGER item.
        if (entry.relatedId() != null && !entry.relatedId().isBlank()) {
            TextView related = row(getString(R.string.ledger_original_expense));
            related.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_chevron_right, 0);
            String relatedId = entry.relatedId();
            related.setOnClickListener(v -> open(this, "LEDGER", relatedId));
            views.ledgerDetailRelated.addView(related, new LinearLayout.LayoutParams(-1, -2));
            views.ledgerDetailRelated.setVisibility(View.VISIBLE);
        }
        // PENDING and DRAFT entries are not yet posted; only they get the post button, and only
        // entries outside this set can be refunded.
        boolean open = UNPOSTED.contains(entry.status());
        boolean voided = entry.status() == LedgerEntryDto.Status.VOID;
        views.ledgerDetailActions.removeAllViews();
        // A VOID entry gets no actions, so the row is hidden by the child count check below.
        if (!voided) {
            // The entry goes in the third argument of LedgerEntryActivity.intent for editing and
            // in the fourth for recording a refund.
            action(R.string.edit, () -> startActivity(
                    LedgerEntryActivity.intent(this, entry.bookId(), entry, null)));
            // Only a posted expense can be refunded.
            if (!open && entry.entryType() == LedgerEntryDto.EntryType.EXPENSE) {
                action(R.string.ledger_record_refund, () -> startActivity(
                        LedgerEntryActivity.intent(this, entry.bookId(), null, entry)));
            }
        }
        views.ledgerDetailActions.setVisibility(views.ledgerDetailActions.getChildCount() == 0
                ? View.GONE : View.VISIBLE);
        // A label of 0 hides the primary button for entries that are already posted or void.
        primary(open ? R.string.decide_ledger_post : 0);
        return entry.sourceText();
    }

    private String paintSelf() {
        SelfMemoryDto memory = self;
        ZoneId zone = AccountZones.of(session);
        LocalDate today = AccountZones.today(session, Clock.systemUTC());
        String status = TodayCardActions.label(memory.statusLabel(),
                getString(memory.confirmed() ? R.string.confirmed : R.string.pending_confirm));
        DetailHierarchy.bind(this, new DetailHierarchy.Layer(memory.content(),
                LifeLabels.join(this, LifeLabels.memoryKind(this, memory.kind()), status,
                        memory.validTo() == null ? ""
                                : getString(R.string.decide_valid_until,
                                LifeLabels.onDate(this, zone, today, memory.validTo().toString()))),
                memory.title().equals(memory.content()) ? "" : memory.title(), ""));
        // Only an unconfirmed memory that is still enabled can be confirmed.
        primary(memory.confirmed() || !memory.enabled() ? 0 : R.string.confirm);
        return memory.sourceText();
    }

    private String paintEvent() {
        EventMemoryDto memory = event;
        String status = TodayCardActions.label(memory.statusLabel(),
                LifeLabels.eventStatus(this, memory.status().name()));
        // The heading falls back from the action text to the source text to the result.
        DetailHierarchy.bind(this, new DetailHierarchy.Layer(
                firstNonBlank(memory.actionText(), memory.sourceText(), memory.resultText()),
                status, firstNonBlank(memory.resultText(), ""), ""));
        // A result can be recorded while the event is still open.
        boolean open = switch (memory.status()) {
            case CANDIDATE, PENDING, LATER -> true;
            default -> false;
        };
        // Closed events hide both the result editor and the record button.
        views.resultEditor.setVisibility(open ? View.VISIBLE : View.GONE);
        primary(open ? R.string.decide_event_record : 0);
        return memory.sourceText();
    }

    /** 0 hides the primary button. */
    private void primary(int label) {
        views.primaryButton.setVisibility(label == 0 ? View.GONE : View.VISIBLE);
        if (label != 0) views.primaryButton.setText(label);
        // Re-reading changing keeps the button disabled when a reload paints during a commit.
        views.primaryButton.setEnabled(!changing);
    }

    /** The main decision for the loaded item: post a ledger entry, confirm a memory, record a result. */
    private void decide() {
        // Ledger entries and self memories both confirm with no arguments; the screen reloads
        // afterwards.
        if (ledger != null) {
            submit("CONFIRM", null, false);
        } else if (self != null) {
            submit("CONFIRM", null, false);
        } else if (event != null) {
            String result = views.resultInput.getText().toString().trim();
            // An empty result never reaches the server; the field shows the error instead.
            if (result.isBlank()) {
                views.resultInput.setError(getString(R.string.event_result_required));
                return;
            }
            try {
                submit("RECORD", new JSONObject().put("resultText", result), false);
            } catch (JSONException error) {
                // put declares JSONException, so it is rethrown unchecked here.
                throw new IllegalStateException(error);
            }
        }
    }

    private void showMore() {
        // No menu opens during a commit or before any item has loaded.
        if (changing || (ledger == null && self == null && event == null)) return;
        // Ledger entries are deleted and memories are cancelled; both close the screen after
        // success.
        ConfirmAction.Action remove = ledger != null
                ? ConfirmAction.Action.of(getString(R.string.delete), ConfirmAction.Role.DESTRUCTIVE,
                        () -> submit("DELETE", null, true))
                : ConfirmAction.Action.of(getString(R.string.decide_ignore),
                        ConfirmAction.Role.DESTRUCTIVE, () -> submit("CANCEL", null, true));
        ConfirmAction.menu(views.moreButton, remove);
    }

    /**
     * Commits one operation on the loaded item. closing ends the screen after success, since the
     * item has left the decide list; otherwise the item reloads.
     */
    private void submit(String operation, JSONObject args, boolean closing) {
        // Called only on the main thread, so checking and setting changing cannot race with
        // another tap.
        if (changing) return;
        setChanging(true);
        String requestedKind = kind;
        String requestedId = id;
        io.execute(() -> {
            try {
                AssistantTurnDto turn = session.api().commitAssistantActDto(
                        requestedKind, requestedId, operation, args);
                runOnUiThread(() -> {
                    // If the screen is closing, changing is left set because nothing will be shown
                    // again.
                    if (isFinishing() || isDestroyed()) return;
                    setChanging(false);
                    // handleResult runs the given callback for a successful turn: closing
                    // finishes, otherwise the input is cleared and the item reloads. A false
                    // return shows the generic failure notice.
                    if (!PendingOperationCoordinator.handleResult(this, turn,
                            closing ? this::finish : () -> {
                                views.resultInput.setText("");
                                load();
                            })) {
                        AppNotice.show(this, getString(R.string.operation_failed), true);
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    setChanging(false);
                    // The exception is turned into a readable message by ApiErrorMessages.resolve,
                    // and the item stays as loaded.
                    AppNotice.show(this, ApiErrorMessages.resolve(this, error), true);
                });
            }
        });
    }

    private void setChanging(boolean value) {
        changing = value;
        views.operationProgress.setVisibility(value ? View.VISIBLE : View.GONE);
        views.primaryButton.setEnabled(!value);
        views.moreButton.setEnabled(!value);
        // The ledger action rows are disabled together with the buttons so nothing starts during a
        // commit.
        for (int index = 0; index < views.ledgerDetailActions.getChildCount(); index++) {
            views.ledgerDetailActions.getChildAt(index).setEnabled(!value);
        }
    }

    private void field(LinearLayout parent, int label, String value) {
        if (value == null || value.isBlank()) return;
        TextView row = row(getString(label) + "  " + value.trim());
        parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
    }

    private void action(int label, Runnable run) {
        TextView button = row(getString(label));
        button.setGravity(Gravity.CENTER);
        ActionUi.text(button);
        // The click handler checks changing again at click time, as a second guard next to the
        // disabled state.
        button.setOnClickListener(v -> { if (!changing) run.run(); });
        // Zero width with weight 1 splits the row evenly among the actions, each 44 dp tall.
        views.ledgerDetailActions.addView(button, new LinearLayout.LayoutParams(0, dp(44), 1));
    }

    private TextView row(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(15);
        view.setTextColor(getColor(R.color.ink));
        view.setMinHeight(dp(40));
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    private int dp(int value) {
        // At a density of 2.75, 44 dp becomes Math.round(121.0) = 121 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Returns the first argument with text, trimmed, or "" if none has any: ("  ", null, " Cafe ")
     * gives "Cafe".
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) return value.trim();
        }
        return "";
    }

    @Override
    protected void onDestroy() {
        // voice is null for every kind but EVENT.
        if (voice != null) voice.destroy();
        // shutdown lets a queued task finish; its main-thread callbacks check isDestroyed and do
        // nothing.
        io.shutdown();
        super.onDestroy();
    }
}
