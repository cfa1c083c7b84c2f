/*
 * Shows a form for adding or editing one person's profile, fills it from intent extras or from
 * saved instance state, and lets the user either save it directly or dictate a change by voice.
 * Spoken text is sent together with the current form: a background task on the ViewModel's
 * executor prepares or reloads a draft assistant operation, hands the speech to an
 * AssistantCoordinator, and stores the outcome in the SpeechTask ViewModel so a recreated screen
 * can show it. Confirming rejects any open draft, commits the form on the activity's executor, and
 * delivers the result through LiveData to whichever screen instance is observing. Cancelling or
 * pressing back marks the shared task cancelled so the draft is rejected. Field values and draft
 * ids go into the instance state bundle and are read back in onCreate.
 */
package com.cyrotor.secretary.ui.people;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SecretaryApp;
import com.cyrotor.secretary.assistant.AssistantCoordinator;
import com.cyrotor.secretary.assistant.AssistantOperationResult;
import com.cyrotor.secretary.assistant.AssistantTurnDto;
import com.cyrotor.secretary.assistant.OperationStatusDto;
import com.cyrotor.secretary.people.BirthdayDisplay;
import com.cyrotor.secretary.people.RelationshipLabels;
import com.cyrotor.secretary.session.AccountZones;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.speech.RealtimeVoiceController;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.WheelDateTimePicker;
import com.cyrotor.secretary.ui.input.InputHistoryController;
import com.cyrotor.secretary.ui.today.PendingOperationCoordinator;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.time.Clock;
import java.time.LocalDate;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonReviewActivity extends LockedActivity {
    /**
     * EXTRA_NAME, EXTRA_RELATIONSHIP, EXTRA_BIRTHDAY and EXTRA_NO_CONTACT also serve as keys in
     * onSaveInstanceState, so renaming one changes both the intent contract and the saved-state
     * layout.
     */
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_RELATIONSHIP = "relationship";
    public static final String EXTRA_BIRTHDAY = "birthday";
    public static final String EXTRA_PREFERENCES = "preferences";
    public static final String EXTRA_TABOOS = "taboos";
    public static final String EXTRA_NOTES = "notes";
    public static final String EXTRA_ALIAS = "alias";
    public static final String EXTRA_LUNAR = "lunar";
    public static final String EXTRA_NO_CONTACT = "noContact";
    public static final String EXTRA_SPOKEN = "spoken";
    /**
     * These keys are used only in the instance state bundle, never in intents.
     */
    private static final String STATE_DRAFT_REQUEST_ID = "draftRequestId";
    private static final String STATE_DRAFT_OPERATION_ID = "draftOperationId";
    private static final String STATE_REPLACED_DRAFT_ID = "replacedDraftId";
    private static final String STATE_PENDING_SPEECH = "pendingSpeech";
    private static final String STATE_PENDING_FORM = "pendingForm";
    private SessionStore session;
    /**
     * Owned by this activity and used only by confirm. Its single thread runs commits one at a
     * time, and onDestroy shuts it down without cancelling a commit already queued.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private SpeechTask speechTask;
    private RealtimeVoiceController voice;
    /**
     * A blank id means a new person: it picks "NEW" and "CREATE" for the prepare and commit calls,
     * the add-contact title, and null entity arguments for the coordinator.
     */
    private String personId = "";
    /**
     * Written only through setRelationship, so it always holds the normalized form used for
     * display, saving and the form JSON.
     */
    private String relationship = "";
    /**
     * Only a value that passes BirthdayDisplay.validDate is shown or sent; any other value reads
     * as not filled.
     */
    private String birthday = "";
    private boolean lunarBirthday = false;
    private boolean noContact = false;
    /**
     * A self profile hides the relationship and no-contact controls and keeps the relationship
     * button disabled.
     */
    private boolean selfProfile = false;
    /**
     * Set by setProcessing; interpretSpoken and confirm return early while it is true, so a tap
     * cannot start a second request.
     */
    private volatile boolean processing;
    private InputHistoryController inputHistory;

    /**
     * Opens an empty form; a non-null spoken text is interpreted as soon as the screen is first
     * created.
     */
    public static void open(Context context, String spoken) {
        Intent intent = new Intent(context, PersonReviewActivity.class);
        if (spoken != null) intent.putExtra(EXTRA_SPOKEN, spoken);
        context.startActivity(intent);
    }

    /**
     * Pre-fills every field for editing. The self-profile flag travels under a literal key, which
     * onCreate reads with the same literal.
     */
    public static void openEdit(Context context, String id, String name, String relationship,
                                String birthday, String preferences, String taboos, String notes,
                                String alias, boolean lunarBirthday, boolean noContact,
                                boolean selfProfile, String spoken) {
        Intent intent = new Intent(context, PersonReviewActivity.class);
        intent.putExtra(EXTRA_ID, id)
                .putExtra(EXTRA_NAME, name)
                .putExtra(EXTRA_RELATIONSHIP, relationship)
                .putExtra(EXTRA_BIRTHDAY, birthday)
                .putExtra(EXTRA_PREFERENCES, preferences)
                .putExtra(EXTRA_TABOOS, taboos)
                .putExtra(EXTRA_NOTES, notes)
                .putExtra(EXTRA_ALIAS, alias)
                .putExtra(EXTRA_LUNAR, lunarBirthday)
                .putExtra(EXTRA_NO_CONTACT, noContact)
                .putExtra("selfProfile", selfProfile);
        if (spoken != null) intent.putExtra(EXTRA_SPOKEN, spoken);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        session = new SessionStore(this);
        // The ViewModel outlives configuration changes, so the coordinator is created only once
        // per ViewModel, using the application context rather than this activity.
        speechTask = new ViewModelProvider(this).get(SpeechTask.class);
        if (speechTask.coordinator == null) {
            speechTask.coordinator = new AssistantCoordinator(getApplicationContext());
        }
        // Runs before setContentView, so a logged-out user never gets views; onDestroy tolerates
        // the null voice controller this leaves behind.
        if (!session.isLoggedIn()) {
            finish();
            return;
        }
        Window window = getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, false);
        setContentView(R.layout.activity_person_review);
        // Bottom padding takes the larger of keyboard and system-bar insets, and the voice bar
        // hides once the keyboard is taller than 80 pixels. Returning CONSUMED stops child views
        // from applying the same insets again.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.reviewRoot), (root, insets) -> {
            androidx.core.graphics.Insets system = ActionUi.safeInsets(insets);
            androidx.core.graphics.Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            root.setPadding(system.left, system.top, system.right, Math.max(ime.bottom, system.bottom));
            findViewById(R.id.voiceBar).setVisibility(ime.bottom > 80 ? View.GONE : View.VISIBLE);
            return WindowInsetsCompat.CONSUMED;
        });
        personId = value(EXTRA_ID);
        selfProfile = getIntent().getBooleanExtra("selfProfile", false);
        // selfProfile must be read first, because setRelationship uses it to show or hide the
        // relationship and no-contact controls.
        setRelationship(value(EXTRA_RELATIONSHIP));
        birthday = value(EXTRA_BIRTHDAY);
        ((TextView) findViewById(R.id.reviewTitle)).setText(personId.isBlank()
                ? R.string.add_contact : R.string.edit_profile);
        ((EditText) findViewById(R.id.preferencesInput)).setText(value(EXTRA_PREFERENCES));
        ((EditText) findViewById(R.id.taboosInput)).setText(value(EXTRA_TABOOS));
        ((EditText) findViewById(R.id.personNotesInput)).setText(value(EXTRA_NOTES));
        ((EditText) findViewById(R.id.aliasInput)).setText(value(EXTRA_ALIAS));
        lunarBirthday = getIntent().getBooleanExtra(EXTRA_LUNAR, false);
        noContact = getIntent().getBooleanExtra(EXTRA_NO_CONTACT, false);
        // The name box is filled only from a non-blank extra, so an empty form keeps its hint.
        if (!value(EXTRA_NAME).isBlank()) {
            ((EditText) findViewById(R.id.nameInput)).setText(value(EXTRA_NAME));
        }
        findViewById(R.id.relationshipButton).setOnClickListener(v -> pickRelationship());
        findViewById(R.id.cancelButton).setOnClickListener(v -> cancelEditing());
        // Back goes through cancelEditing like the cancel button, so a prepared draft is rejected
        // either way.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                cancelEditing();
            }
        });
        findViewById(R.id.confirmButton).setOnClickListener(v -> confirm());
        // Retries the last pending speech; interpretSpoken ignores a blank value or a busy screen.
        findViewById(R.id.retrySpeechButton).setOnClickListener(v ->
                interpretSpoken(speechTask.pendingSpeech));
        findViewById(R.id.birthdayButton).setOnClickListener(v -> pickBirthday());
        // The birthday text depends on the lunar flag, so both are repainted.
        findViewById(R.id.lunarButton).setOnClickListener(v -> {
            lunarBirthday = !lunarBirthday;
            paintFlags();
            paintBirthday();
        });
        findViewById(R.id.noContactButton).setOnClickListener(v -> {
            noContact = !noContact;
            paintFlags();
        });
        paintBirthday();
        paintFlags();
        // The extra section starts open when no-contact is set or any of the four extra fields has
        // text; after recreation the saved visibility wins, with this value as its default.
        boolean hasExtra = noContact || Stream.of(EXTRA_ALIAS, EXTRA_PREFERENCES, EXTRA_TABOOS, EXTRA_NOTES)
                .anyMatch(key -> !value(key).isBlank());
        setExtraDetails(saved == null
                ? hasExtra
                : saved.getBoolean("extraDetails", hasExtra));
        findViewById(R.id.extraDetailsToggle).setOnClickListener(v ->
                setExtraDetails(findViewById(R.id.extraDetailsFields).getVisibility() != View.VISIBLE));
        // draftRequestId is null only when the ViewModel is new, that is on first launch or after
        // the process was killed. Only then are draft ids and pending speech copied from the
        // bundle; on a rotation the ViewModel already holds them.
        if (speechTask.draftRequestId == null) {
            speechTask.draftRequestId = saved == null
                    ? UUID.randomUUID().toString()
                    : saved.getString(STATE_DRAFT_REQUEST_ID);
            if (saved != null) {
                speechTask.draftOperationId = saved.getString(STATE_DRAFT_OPERATION_ID, "");
                speechTask.replacedDraftId = saved.getString(STATE_REPLACED_DRAFT_ID, "");
                speechTask.pendingSpeech = saved.getString(STATE_PENDING_SPEECH, "");
                // Speech is saved only while it runs, so the form is restored whenever one was
                // saved. A form that cannot be parsed fails fast instead of resuming without one.
                if (saved.getString(STATE_PENDING_FORM) != null) try {
                    speechTask.pendingForm = new JSONObject(saved.getString(STATE_PENDING_FORM));
                } catch (JSONException error) {
                    throw new IllegalStateException("saved action draft is invalid", error);
                }
            }
        }
        // Saved values override the intent extras set above, so the flags and birthday are painted
        // again.
        if (saved != null) {
            birthday = saved.getString(EXTRA_BIRTHDAY, birthday);
            lunarBirthday = saved.getBoolean("lunarBirthday", lunarBirthday);
            noContact = saved.getBoolean(EXTRA_NO_CONTACT, noContact);
            setRelationship(saved.getString(EXTRA_RELATIONSHIP, relationship));
            ((EditText) findViewById(R.id.nameInput))
                    .setText(saved.getString(EXTRA_NAME, value(EXTRA_NAME)));
            paintFlags();
            paintBirthday();
        }
        // attach can return null, in which case no input history is bound.
        inputHistory = InputHistoryController.attach(this);
        EditText nameInput = findViewById(R.id.nameInput);
        if (inputHistory != null) {
            inputHistory.bind(nameInput);
            for (int id : new int[]{R.id.aliasInput, R.id.preferencesInput, R.id.taboosInput, R.id.personNotesInput}) {
                inputHistory.bind(findViewById(id));
            }
        }
        // A blank transcript shows a not-heard error; any other text clears the status and is
        // interpreted as a spoken edit.
        voice = new RealtimeVoiceController(this, session);
        voice.bind(findViewById(R.id.voiceButton), new RealtimeVoiceController.Callback() {
            @Override
            public void onComplete(String text) {
                if (text == null || text.isBlank()) {
                    status(getString(R.string.not_heard), true);
                    return;
                }
                status("", false);
                interpretSpoken(text);
            }

            @Override
            public void onError(String message) {
                status(message, true);
            }
        });
        // Points the ViewModel's callback at this instance; onDestroy clears it, and the next
        // instance sets it again here.
        speechTask.listener = this::finishSpeech;
        // With nothing running and no outcome, speech left by a killed process is re-run, or on
        // first creation the intent's spoken text is. Otherwise a request is running or has
        // finished: for example, after a rotation mid-request, running is true and outcome is
        // null, so the screen stays busy until complete calls the new listener.
        if (!speechTask.running && speechTask.outcome == null) {
            if (!speechTask.pendingSpeech.isBlank()) {
                interpretSpoken(speechTask.pendingSpeech);
            } else if (saved == null) {
                interpretSpoken(getIntent().getStringExtra(EXTRA_SPOKEN));
            }
        } else {
            showSpeech(speechTask.pendingSpeech);
            setProcessing(speechTask.running);
            if (speechTask.outcome != null) finishSpeech(speechTask.outcome);
        }
        // A confirm still saving keeps a recreated screen busy, and its result reaches the screen
        // shown when it arrives.
        if (speechTask.confirming) setProcessing(true);
        // Fires once this screen is started; the value is cleared before it is applied, so a later
        // observer cannot run the same result twice.
        speechTask.confirmed.observe(this, result -> {
            if (result == null) return;
            speechTask.confirmed.setValue(null);
            speechTask.confirming = false;
            result.accept(this);
        });
    }

    /**
     * Builds the current form and compares it with the previous one minus its clientOpId. For
     * example, if draft X exists and the user edits the name and speaks again, X becomes
     * replacedDraftId, the draft id is cleared and a new request id is issued. An unchanged form
     * keeps X, so X is reloaded rather than prepared again.
     */
    private void interpretSpoken(String spoken) {
        if (spoken == null || spoken.isBlank() || processing) return;
        JSONObject previousForm = speechTask.pendingForm;
        try {
            JSONObject form = formArguments();
            if (previousForm != null) {
                // A changed form replaces the previously prepared draft.
                JSONObject withoutId = new JSONObject(previousForm.toString());
                withoutId.remove("clientOpId");
                if (!withoutId.toString().equals(form.toString())) {
                    if (!speechTask.draftOperationId.isBlank()) speechTask.replacedDraftId = speechTask.draftOperationId;
                    speechTask.draftOperationId = "";
                    speechTask.draftRequestId = UUID.randomUUID().toString();
                }
            }
            speechTask.pendingForm = form;
            speechTask.pendingForm.put("clientOpId", speechTask.draftRequestId);
        } catch (JSONException error) {
            status(getString(R.string.process_failed), true);
            return;
        }
        // The fields read below are snapshotted on this thread, since the worker must not touch
        // views.
        speechTask.pendingSpeech = spoken.trim();
        JSONObject request = speechTask.pendingForm;
        String spokenText = speechTask.pendingSpeech;
        speechTask.outcome = null;
        speechTask.running = true;
        setProcessing(true);
        showSpeech(spokenText);
        status(getString(R.string.assistant_understanding), false);
        // Runs on the ViewModel's executor, so it keeps going while the activity is recreated.
        speechTask.io.execute(() -> {
            try {
                // Rejects the draft that a changed form made stale before a new one is prepared.
                if (!speechTask.replacedDraftId.isBlank()) {
                    session.api().rejectOperationDto(speechTask.replacedDraftId);
                    speechTask.replacedDraftId = "";
                }
                // Prepares a new operation when none is recorded; otherwise reloads the recorded
                // one.
                AssistantTurnDto turn = speechTask.draftOperationId.isBlank()
                        ? session.api().prepareAssistantActDto("PERSON",
                        personId.isBlank() ? "NEW" : personId,
                        personId.isBlank() ? "CREATE" : "UPDATE", request)
                        : session.api().assistantOperationDto(speechTask.draftOperationId);
                // The id is recorded before the cancel check so discardDraft has something to
                // reject.
                speechTask.draftOperationId = turn.requireOperationId();
                // The user left while the draft was being prepared, so it is rejected and no
                // outcome is reported.
                if (speechTask.cancelled) {
                    discardDraft();
                    return;
                }
                // The coordinator's listener reports through complete; progress text is ignored.
                // When submitAndWait returns, a cancel that arrived meanwhile still rejects the
                // draft.
                speechTask.coordinator.submitAndWait(session.api(), spokenText,
                        personId.isBlank() ? null : "PERSON",
                        personId.isBlank() ? null : personId,
                        turn.arguments().conversationId(), false,
                        new AssistantCoordinator.Listener() {
                            @Override
                            public void onProgress(String text) {
                            }

                            @Override
                            public void onCompleted(String outcome) {
                                speechTask.complete(outcome, false);
                            }

                            @Override
                            public void onFailed(String message, boolean connectionFailure) {
                                speechTask.complete(message, true);
                            }
                        });
                if (speechTask.cancelled) discardDraft();
            } catch (Exception error) {
                // A failure at any step is either discarded quietly after a cancel or reported
                // with a null turn.
                if (speechTask.cancelled) discardDraft();
                else speechTask.complete(null,
                        SecretaryApp.failureCopy(error), true);
            }
        });
    }

    private void showSpeech(String spoken) {
        TextView preview = findViewById(R.id.spokenPreview);
        preview.setText(spoken);
        // Hides the preview for null or blank text.
        preview.setVisibility(spoken == null || spoken.isBlank() ? View.GONE : View.VISIBLE);
    }

    /**
     * Called from the worker thread through the listener, so the work is posted to the UI thread;
     * it is skipped once the user cancelled or the screen is closing.
     */
    private void finishSpeech(SpeechTask.Outcome result) {
        runOnUiThread(() -> {
            if (speechTask.cancelled || isFinishing() || isDestroyed()) return;
            // A shown outcome keeps only its failure flag, so a recreated screen shows the retry
            // button again but no second notice or result handling.
            speechTask.outcome = new SpeechTask.Outcome(null, "", result.failed());
            // A cancelled operation closes the screen without a notice.
            if (result.turn() != null && result.turn().status() == OperationStatusDto.CANCELLED) {
                finish();
                return;
            }
            // When the coordinator reports the result as handled, the screen closes; otherwise the
            // form becomes editable again, with retry shown only on failure.
            if (result.turn() != null
                    && PendingOperationCoordinator.handleResult(this, result.turn(), this::finish)) {
                finish();
                return;
            }
            setProcessing(false);
            findViewById(R.id.retrySpeechButton)
                    .setVisibility(result.failed() ? View.VISIBLE : View.GONE);
            status(result.message(), result.failed());
        });
    }

    /**
     * Hides retry when the screen becomes busy but leaves showing it to finishSpeech.
     */
    private void setProcessing(boolean active) {
        processing = active;
        if (active) findViewById(R.id.retrySpeechButton).setVisibility(View.GONE);
        for (int id : new int[]{
                R.id.confirmButton, R.id.voiceButton, R.id.nameInput, R.id.relationshipButton,
                R.id.aliasInput, R.id.preferencesInput, R.id.taboosInput, R.id.personNotesInput,
                R.id.birthdayButton, R.id.lunarButton, R.id.noContactButton}) {
            findViewById(id).setEnabled(!active);
        }
        // Comes after the loop because the loop enabled the relationship button for every profile.
        findViewById(R.id.relationshipButton).setEnabled(!active && !selfProfile);
    }

    /**
     * While a request runs, the worker sees the flag and discards the draft itself; otherwise a
     * draft left by a finished request is rejected on the ViewModel's executor, which keeps
     * running after finish.
     */
    private void cancelEditing() {
        speechTask.cancelled = true;
        if (!speechTask.running && !speechTask.draftOperationId.isBlank()) {
            speechTask.io.execute(this::discardDraft);
        }
        finish();
    }

    /**
     * Sets the chevron and the accessibility state description to match the visibility.
     */
    private void setExtraDetails(boolean visible) {
        findViewById(R.id.extraDetailsFields)
                .setVisibility(visible ? View.VISIBLE : View.GONE);
        TextView toggle = findViewById(R.id.extraDetailsToggle);
        toggle.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
                visible ? R.drawable.ic_chevron_up : R.drawable.ic_chevron_down, 0);
        ViewCompat.setStateDescription(toggle,
                visible ? "已展开" : "已收起");
    }

    /**
     * Runs on a worker thread. The id is cleared only after a successful rejection; a failure is
     * just logged and leaves the id in place.
     */
    private void discardDraft() {
        if (speechTask.draftOperationId.isBlank()) return;
        try {
            session.api().rejectOperationDto(speechTask.draftOperationId);
            speechTask.draftOperationId = "";
        } catch (Exception error) {
            Log.w("PersonReview", "Could not cancel the prepared action", error);
        }
    }

    /**
     * Builds a dialog with a free-text field limited to 40 characters and a three-column grid of
     * suggestions; Save applies the text through setRelationship, while cancel leaves it as it
     * was.
     */
    private void pickRelationship() {
        LinearLayout override = new LinearLayout(this);
        override.setOrientation(LinearLayout.VERTICAL);
        // Converts 24dp to pixels; at density 2.0 that is 48 px on each side.
        int horizontal = Math.round(getResources().getDisplayMetrics().density * 24.0F);
        override.setPadding(horizontal, 0, horizontal, 0);
        EditText input = new AppCompatEditText(this);

        input.setSingleLine(true);
        input.setText(relationship);
        input.setHint(R.string.relationship_example_hint);
        input.setFilters(new android.text.InputFilter[]{
                new android.text.InputFilter.LengthFilter(40)});
        override.addView(input);
        GridLayout suggestions = new GridLayout(this);
        suggestions.setColumnCount(3);
        for (String suggestion : getResources()
                .getStringArray(R.array.relationship_suggestions)) {
            TextView choice = new TextView(this);
            choice.setText(suggestion);
            choice.setTextSize(14);
            choice.setGravity(android.view.Gravity.CENTER_VERTICAL);
            int inset = Math.round(getResources().getDisplayMetrics().density * 8.0F);
            choice.setPadding(inset, 0, inset, 0);
            choice.setMinHeight(Math.round(getResources().getDisplayMetrics().density * 48.0F));
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            // Zero width with weight 1 makes the three columns share the dialog width equally.
            params.width = 0;
            params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            choice.setLayoutParams(params);
            // Highlights the suggestion equal to the current normalized relationship.
            ActionUi.choice(choice, suggestion.equals(relationship));
            choice.setOnClickListener(v -> {
                // Setting the text also triggers the watcher below, which compares the trimmed
                // text with every option.
                input.setText(suggestion);
                for (int index = 0; index < suggestions.getChildCount(); index++) {
                    TextView option = (TextView) suggestions.getChildAt(index);
                    ActionUi.choice(option, option == choice);
                }
            });
            suggestions.addView(choice);
        }
        input.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                for (int index = 0; index < suggestions.getChildCount(); index++) {
                    TextView option = (TextView) suggestions.getChildAt(index);
                    ActionUi.choice(option,
                            option.getText().toString().equals(text.toString().trim()));
                }
            }

            @Override
            public void afterTextChanged(android.text.Editable text) {
            }
        });
        override.addView(suggestions);
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.relation)
                .setView(override)
                .setNegativeButton(R.string.cancel_sheet, null)
                .setPositiveButton(R.string.save,
                        (dialog, which) -> setRelationship(input.getText().toString()))
                .show();
    }

    /**
     * Starts from the stored date only when it is valid, and uses today in the account's zone. A
     * clear action is offered only when a date exists; clearing also resets lunar, whose button
     * hides when there is no birthday.
     */
    private void pickBirthday() {
        LocalDate existing = BirthdayDisplay.validDate(birthday)
                ? LocalDate.parse(birthday) : null;
        WheelDateTimePicker.showBirthday(this, existing,
                AccountZones.today(session, Clock.systemUTC()), selected -> {
                    birthday = selected.toString();
                    paintBirthday();
                }, existing == null ? null : () -> {
                    birthday = "";
                    lunarBirthday = false;
                    paintBirthday();
                    paintFlags();
                });
    }

    private void paintFlags() {
        ((TextView) findViewById(R.id.lunarValue)).setText(lunarBirthday
                ? R.string.lunar : R.string.gregorian);
        ((TextView) findViewById(R.id.noContactValue)).setText(noContact
                ? R.string.do_not_contact : R.string.can_contact);
    }

    private void paintBirthday() {
        TextView value = findViewById(R.id.birthdayValue);
        boolean selected = BirthdayDisplay.validDate(birthday);
        // The lunar toggle is shown only for a valid birthday.
        findViewById(R.id.lunarButton).setVisibility(selected ? View.VISIBLE : View.GONE);
        if (!selected) {
            value.setText(R.string.not_filled);
            return;
        }
        value.setText(BirthdayDisplay.stored(this, birthday, lunarBirthday));
    }

    /**
     * Needs a non-blank trimmed name. The form is read on the UI thread before any work moves to
     * the background.
     */
    private void confirm() {
        if (processing) return;
        String name = ((EditText) findViewById(R.id.nameInput)).getText().toString().trim();
        if (name.isBlank()) {
            status(getString(R.string.please_name), true);
            return;
        }
        final JSONObject arguments;
        try {
            arguments = formArguments();
        } catch (JSONException error) {
            status(getString(R.string.save_failed), true);
            return;
        }
        // Clearing the pending speech and form keeps onSaveInstanceState from storing a spoken
        // request that would re-run after the commit.
        speechTask.pendingSpeech = "";
        speechTask.pendingForm = null;
        speechTask.outcome = null;
        setProcessing(true);
        // A screen recreated mid-save sees this flag in onCreate and stays busy.
        speechTask.confirming = true;
        status(getString(R.string.saving), false);
        // This uses the activity's executor. The result goes through the ViewModel because the
        // task can outlive the screen; the UI callbacks check isFinishing and isDestroyed.
        io.execute(() -> {
            try {
                // After a cancel nothing is committed and no result is posted.
                if (speechTask.cancelled) return;
                // Rejects any prepared draft before the commit, so no prepared operation is left
                // alongside the saved one.
                if (!speechTask.draftOperationId.isBlank()) {
                    session.api().rejectOperationDto(speechTask.draftOperationId);
                    speechTask.draftOperationId = "";
                }
                AssistantTurnDto turn = session.api().commitAssistantActDto("PERSON",
                        personId.isBlank() ? "NEW" : personId,
                        personId.isBlank() ? "CREATE" : "UPDATE", arguments);
                // postValue is needed because this runs on a worker thread; the callback receives
                // whichever screen is observing.
                speechTask.confirmed.postValue(screen -> {
                    if (screen.isFinishing() || screen.isDestroyed()) return;
                    screen.setProcessing(false);
                    // An unhandled result counts as a failed save.
                    if (!PendingOperationCoordinator.handleResult(screen, turn, screen::finish)) {
                        screen.status(screen.getString(R.string.save_failed), true);
                    }
                });
            } catch (Exception error) {
                String message = SecretaryApp.failureCopy(
                        error);
                speechTask.confirmed.postValue(screen -> {
                    if (screen.isFinishing() || screen.isDestroyed()) return;
                    screen.setProcessing(false);
                    screen.status(screen.getString(R.string.save_failed) + " " + message, true);
                });
            }
        });
    }

    /**
     * Builds the JSON used both as the draft request and as the commit arguments. Text fields are
     * trimmed, and an invalid birthday is sent as an empty string.
     */
    private JSONObject formArguments() throws JSONException {
        String name = ((EditText) findViewById(R.id.nameInput)).getText().toString().trim();
        return new JSONObject()
                .put("title", name)
                .put("relationshipType", relationship)
                .put("birthday", BirthdayDisplay.validDate(birthday) ? birthday : "")
                .put("alias", inputText(R.id.aliasInput))
                .put("preferences", inputText(R.id.preferencesInput))
                .put("taboos", inputText(R.id.taboosInput))
                .put("notes", inputText(R.id.personNotesInput))
                .put("lunarBirthday", lunarBirthday)
                .put(EXTRA_NO_CONTACT, noContact);
    }

    private String inputText(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Remembers whether the extra section was open, which onCreate prefers over its computed
        // default.
        outState.putBoolean("extraDetails",
                findViewById(R.id.extraDetailsFields).getVisibility() == View.VISIBLE);
        outState.putString(STATE_DRAFT_REQUEST_ID, speechTask.draftRequestId);
        outState.putString(STATE_DRAFT_OPERATION_ID, speechTask.draftOperationId);
        outState.putString(STATE_REPLACED_DRAFT_ID, speechTask.replacedDraftId);
        outState.putString(EXTRA_NAME,
                ((EditText) findViewById(R.id.nameInput)).getText().toString());
        outState.putString(EXTRA_RELATIONSHIP, relationship);
        outState.putString(EXTRA_BIRTHDAY, birthday);
        outState.putBoolean("lunarBirthday", lunarBirthday);
        outState.putBoolean(EXTRA_NO_CONTACT, noContact);
        // The outcome is not saved; after the process ends, an unfinished spoken request is re-run
        // from the saved speech and form. A finished request keeps only its form.
        if (speechTask.pendingForm != null && !speechTask.pendingSpeech.isBlank()) {
            if (speechTask.running) outState.putString(STATE_PENDING_SPEECH, speechTask.pendingSpeech);
            outState.putString(STATE_PENDING_FORM, speechTask.pendingForm.toString());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Turns a missing extra into an empty string, so callers can use isBlank without a null check.
     */
    private String value(String key) {
        String value = getIntent().getStringExtra(key);
        return value == null ? "" : value;
    }

    /**
     * Hides any inline status view, then shows the message as an app notice.
     */
    private void status(String message, boolean error) {
        View status = findViewById(R.id.reviewStatus);
        if (status != null) status.setVisibility(View.GONE);
        AppNotice.show(this, message, error);
    }

    /**
     * The relationship text is updated on every call, and the relationship, no-contact and divider
     * controls are shown or hidden by selfProfile.
     */
    private void setRelationship(String value) {
        relationship = RelationshipLabels.normalize(value);
        ((TextView) findViewById(R.id.relationshipValue)).setText(
                RelationshipLabels.label(this, relationship));
        findViewById(R.id.relationshipButton)
                .setVisibility(selfProfile ? View.GONE : View.VISIBLE);
        findViewById(R.id.noContactButton)
                .setVisibility(selfProfile ? View.GONE : View.VISIBLE);
        findViewById(R.id.contactDivider)
                .setVisibility(selfProfile ? View.GONE : View.VISIBLE);
    }

    /**
     * shutdown lets tasks already submitted finish, so a commit in flight still posts its result
     * to the ViewModel.
     */
    @Override
    protected void onDestroy() {
        if (voice != null) voice.destroy();
        if (speechTask != null) speechTask.listener = null;
        io.shutdown();
        super.onDestroy();
    }

    /**
     * This holds the speech request, draft ids, outcome and a confirm's result so they survive
     * configuration changes.
     */
    public static final class SpeechTask extends ViewModel {
        /**
         * Single-threaded, so preparing, rejecting and cancel-time discards run in the order they
         * were submitted, across screen recreation.
         */
        private final ExecutorService io = Executors.newSingleThreadExecutor();
        private AssistantCoordinator coordinator;
        /**
         * These flags are written on worker threads and read on the UI thread, so they are
         * volatile.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean confirming;
        /**
         * Holds a callback that takes the current screen, so a confirm result is applied to
         * whichever instance is alive rather than to the one that started it.
         */
        private final MutableLiveData<Consumer<PersonReviewActivity>> confirmed = new MutableLiveData<>();
        private volatile Consumer<Outcome> listener;
        private volatile Outcome outcome;
        private volatile String draftOperationId = "";
        private String replacedDraftId = "";
        private String draftRequestId;
        private JSONObject pendingForm;
        private String pendingSpeech = "";

        /**
         * Takes the turn from the coordinator's last result; with none, the outcome carries a null
         * turn.
         */
        private void complete(String message, boolean failed) {
            AssistantOperationResult result = coordinator.lastResult();
            complete(result == null ? null : result.turn(), message, failed);
        }

        /**
         * Records the operation id unless the turn has no id or is a TALK turn, so a
         * conversational reply keeps the earlier draft. The outcome is stored before the listener
         * is called, so a screen created meanwhile can replay it.
         */
        private void complete(AssistantTurnDto turn, String message, boolean failed) {
            if (turn != null
                    && !turn.operationId().isBlank()
                    && turn.status() != OperationStatusDto.TALK) {
                draftOperationId = turn.operationId();
            }
            outcome = new Outcome(turn, message, failed);
            running = false;
            Consumer<Outcome> current = listener;
            if (current != null) current.accept(outcome);
        }

        @Override
        protected void onCleared() {
            listener = null;
            io.shutdown();
        }

        /**
         * A null turn means there is no operation to hand to the result handling.
         */
        private record Outcome(AssistantTurnDto turn, String message, boolean failed) {
        }
    }
}
