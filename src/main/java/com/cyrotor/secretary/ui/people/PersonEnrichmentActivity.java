/*
 * Shows a set of profile questions about one person and sends the chosen answers to the backend as
 * a PERSON UPDATE. Questions are fetched on a single background thread and then built into views
 * on the UI thread. Two maps keyed by prompt text, checkbox picks and free-text fields, are the
 * shared state that the save, state-saving, voice and enable logic all read. The save path and the
 * UI-state helper depend on the questionsLoaded and saving flags, and those flags decide what the
 * user may tap. Rotation restores the loaded questions from the saved Bundle instead of fetching
 * them again.
 */
package com.cyrotor.secretary.ui.people;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SecretaryApp;
import com.cyrotor.secretary.assistant.AssistantTurnDto;
import com.cyrotor.secretary.assistant.OperationUi;
import com.cyrotor.secretary.network.dto.ProfileQuestionsDto;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.speech.RealtimeVoiceController;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.FailureRow;
import com.cyrotor.secretary.ui.input.InputHistoryController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Asks generated profile questions about a person and commits the answers as a Person UPDATE. */
public class PersonEnrichmentActivity extends LockedActivity {
    private static final String EXTRA_PERSON_ID = "personId";
    private static final String EXTRA_PERSON_NAME = "personName";

    /**
     * One worker thread, so a question load and a commit run in order and never at the same time.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Holds the checked option texts for each question, keyed by prompt. The LinkedHashMap keeps
     * question order for the payload, and the set keeps pick order while dropping repeat picks.
     */
    private final Map<String, LinkedHashSet<String>> selected = new LinkedHashMap<>();
    /**
     * Holds the free-text field for each prompt. render fills it with the same keys as selected,
     * and save and onSaveInstanceState look entries up by those keys.
     */
    private final Map<String, EditText> customAnswers = new LinkedHashMap<>();
    private SessionStore session;
    private RealtimeVoiceController voice;
    private InputHistoryController inputHistory;
    private LinearLayout questions;
    private TextView status;
    private String personId = "";
    private String personName = "";
    /**
     * True while a commit is in flight. save returns early while it is set, so a double tap does
     * not send two updates.
     */
    private boolean saving;
    /**
     * Set only once render has built the views. It gates saving, state-saving and the save button.
     */
    private boolean questionsLoaded;
    private List<ProfileQuestionsDto.Question> generatedQuestions = List.of();

    /**
     * Silently does nothing when either value is null or blank, so the activity is never started
     * without both extras.
     */
    public static void open(Context context, String personId, String personName) {
        if (personId == null || personId.isBlank() || personName == null || personName.isBlank()) return;
        Intent intent = new Intent(context, PersonEnrichmentActivity.class);
        intent.putExtra(EXTRA_PERSON_ID, personId);
        intent.putExtra(EXTRA_PERSON_NAME, personName);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionStore(this);
        // Without a logged-in session there is nothing to call the API with, so the screen closes
        // before any layout is inflated.
        if (!session.isLoggedIn()) { finish(); return; }
        personId = getIntent().getStringExtra(EXTRA_PERSON_ID);
        personName = getIntent().getStringExtra(EXTRA_PERSON_NAME);
        // The extras are checked again here because the activity can be launched by an intent that
        // did not come through open. Later code assumes both values are non-blank.
        if (personId == null || personId.isBlank() || personName == null || personName.isBlank()) {
            finish();
            return;
        }
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_person_enrichment);
        inputHistory = InputHistoryController.attach(this);
        // Pads the root for the system bars and the keyboard. The bottom uses the larger of the
        // two, so with an 800px keyboard over a 48px navigation bar the bottom padding is 800.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.enrichRoot), (view, insets) -> {
            Insets bars = ActionUi.safeInsets(insets);
            Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, Math.max(keyboard.bottom, bars.bottom));
            return WindowInsetsCompat.CONSUMED;
        });
        ((TextView) findViewById(R.id.personName)).setText(personName);
        questions = findViewById(R.id.questionList);
        status = findViewById(R.id.enrichStatus);
        // Disabled until setSavingUi enables it after questions load, so the voice button cannot
        // target a field before one exists.
        findViewById(R.id.enrichVoiceButton).setEnabled(false);
        voice = new RealtimeVoiceController(this, session);
        voice.bind(
                findViewById(R.id.enrichVoiceButton),
                this::focusedCustomAnswer,
                inputHistory,
                "PERSON_ENRICHMENT",
                "FOCUSED",
                new RealtimeVoiceController.Callback() {
                    @Override
                    public void onComplete(String text) {
                        // Only an empty result is handled here, by putting a "not heard" error on
                        // the target field. Non-blank text is left to the controller.
                        if (text == null || text.isBlank()) {
                            EditText answer = focusedCustomAnswer();
                            if (answer != null) answer.setError(getString(R.string.not_heard));
                        }
                    }

                    @Override
                    public void onError(String message) {
                        AppNotice.show(PersonEnrichmentActivity.this, message, true);
                    }
                });
        findViewById(R.id.cancelButton).setOnClickListener(view -> finish());
        findViewById(R.id.headerSave).setOnClickListener(view -> save());
        requestMic();
        // A saved list exists only when onSaveInstanceState ran after a successful load. Otherwise
        // the questions are fetched again.
        ArrayList<Bundle> restored = savedInstanceState == null
                ? null
                : savedInstanceState.getParcelableArrayList("profileQuestions");
        if (restored == null) {
            loadQuestions();
        } else {
            // Rebuilds each Question from its saved Bundle and renders it, which creates fresh
            // views and empty maps.
            render(restored.stream()
                    .map(row -> new ProfileQuestionsDto.Question(
                            row.getString("id"),
                            row.getString("prompt"),
                            row.getStringArrayList("options")))
                    .toList());
            // The picks and custom text must be refilled after render, because render clears both
            // maps. The lookups rely on render having created an entry for every saved prompt.
            for (Bundle row : restored) {
                String prompt = row.getString("prompt");
                ArrayList<String> picks = row.getStringArrayList("selected");
                if (picks != null) selected.get(prompt).addAll(picks);
                customAnswers.get(prompt).setText(row.getString("custom", ""));
            }
            // Runs last because it reads selected to decide which boxes to check. Each setChecked
            // also fires the chip listener, which adds the value again, and that is harmless
            // because the values are a set.
            restoreChoiceViews(questions);
        }
    }

    private void loadQuestions() {
        // Resets to the loading state so Save stays disabled and any earlier rows or failure row
        // are removed before the fetch.
        questionsLoaded = false;
        questions.removeAllViews();
        setSavingUi(false);
        status.setText(R.string.loading);
        status.setVisibility(android.view.View.VISIBLE);
        status.setTextColor(getColor(R.color.muted));
        // Clears a retry tap that save may have put on the status text.
        status.setOnClickListener(null);
        io.execute(() -> {
            try {
                ProfileQuestionsDto loaded = session.api().profileQuestions(personId);
                // render checks whether the activity is finishing before it touches any views.
                runOnUiThread(() -> render(loaded.questions()));
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    // The activity may have closed while the request ran, and its views must not
                    // be changed then.
                    if (isFinishing() || isDestroyed()) return;
                    questionsLoaded = false;
                    questions.removeAllViews();
                    setSavingUi(false);
                    status.setVisibility(android.view.View.GONE);
                    // Puts in a failure row whose action calls loadQuestions again, giving a retry
                    // loop.
                    questions.addView(FailureRow.make(this, this::loadQuestions));
                    AppNotice.show(
                            this,
                            getString(R.string.enrich_person_load_failed),
                            true);
                });
            }
        });
    }

    private void render(List<ProfileQuestionsDto.Question> loaded) {
        if (isFinishing() || isDestroyed()) return;
        // Keeps a copy in server order. onSaveInstanceState walks this list rather than the maps.
        generatedQuestions = List.copyOf(loaded);
        questions.removeAllViews();
        selected.clear();
        customAnswers.clear();
        // For each question this builds a bold heading, a column of checkboxes and a free-text
        // field capped at 120 characters.
        for (ProfileQuestionsDto.Question question : loaded) {
            String prompt = question.prompt();
            selected.put(prompt, new LinkedHashSet<>());
            TextView heading = label(prompt, 15, R.color.ink);
            heading.setTypeface(null, android.graphics.Typeface.BOLD);
            heading.setPadding(0, dp(18), 0, dp(9));
            questions.addView(heading);
            LinearLayout options = new LinearLayout(this);
            options.setOrientation(LinearLayout.VERTICAL);
            for (String value : question.options()) {
                AppCompatCheckBox chip = new AppCompatCheckBox(this);
                chip.setText(value);
                chip.setTextSize(16);
                chip.setTextColor(getColor(R.color.ink));
                chip.setButtonTintList(ColorStateList.valueOf(getColor(R.color.ink)));
                chip.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                chip.setPadding(dp(8), dp(10), dp(8), dp(10));
                chip.setMinHeight(dp(48));
                // The prompt is stored as the tag so restoreChoiceViews can find the matching set
                // of picks.
                chip.setTag(prompt);
                ActionUi.row(chip);
                chip.setOnCheckedChangeListener((button, checked) -> {
                    LinkedHashSet<String> values = selected.get(prompt);
                    // The maps are cleared on every re-render, so a listener from an old view may
                    // find no entry and is ignored.
                    if (values == null) return;
                    if (checked) values.add(value);
                    else values.remove(value);
                });
                options.addView(chip, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            questions.addView(options, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayout customRow = new LinearLayout(this);
            customRow.setOrientation(LinearLayout.HORIZONTAL);
            customRow.setGravity(Gravity.CENTER_VERTICAL);
            customRow.setPadding(0, dp(10), 0, 0);
            EditText custom = new EditText(this);
            custom.setTextSize(14);
            custom.setTextColor(getColor(R.color.ink));
            custom.setHintTextColor(getColor(R.color.muted));
            custom.setHint(R.string.enrich_person_other_hint);
            custom.setBackgroundResource(R.drawable.bg_composer);
            custom.setPadding(dp(14), 0, dp(14), 0);
            custom.setSingleLine(false);
            custom.setMaxLines(3);
            custom.setFilters(new InputFilter[] { new InputFilter.LengthFilter(120) });
            customAnswers.put(prompt, custom);
            inputHistory.bind(custom);
            customRow.addView(custom, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(48)));
            questions.addView(customRow);
        }
        // questionsLoaded must be set before setSavingUi so the save button can become enabled. It
        // stays disabled when the list is empty, because selected then has no entries.
        questionsLoaded = true;
        setSavingUi(false);
        // An empty list shows an "empty" message, and any other list shows the "optional" hint.
        status.setText(loaded.isEmpty()
                ? R.string.enrich_person_empty
                : R.string.enrich_person_optional);
        status.setVisibility(android.view.View.VISIBLE);
        status.setTextColor(getColor(R.color.muted));
        status.setOnClickListener(null);
    }

    /**
     * Walks the whole view tree depth-first and sets each checkbox from the picks stored under its
     * tag. jumpDrawablesToCurrentState skips the check animation so restored boxes appear already
     * checked.
     */
    private void restoreChoiceViews(android.view.View view) {
        if (view instanceof CheckBox box) {
            LinkedHashSet<String> picks = selected.get(box.getTag());
            box.setChecked(picks != null && picks.contains(box.getText().toString()));
            box.jumpDrawablesToCurrentState();
        }
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                restoreChoiceViews(group.getChildAt(index));
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // Nothing is written until questions have loaded, so a screen recreated during loading or
        // after a failure fetches again.
        if (questionsLoaded) {
            ArrayList<Bundle> rows = new ArrayList<>();
            for (ProfileQuestionsDto.Question question : generatedQuestions) {
                Bundle row = new Bundle();
                row.putString("id", question.id());
                row.putString("prompt", question.prompt());
                // Each question is stored with its options, picks and free text, which is exactly
                // what onCreate reads back.
                row.putStringArrayList("options", new ArrayList<>(question.options()));
                row.putStringArrayList(
                        "selected", new ArrayList<>(selected.get(question.prompt())));
                row.putString(
                        "custom",
                        customAnswers.get(question.prompt()).getText().toString());
                rows.add(row);
            }
            state.putParcelableArrayList("profileQuestions", rows);
        }
        super.onSaveInstanceState(state);
    }

    private void save() {
        // Ignores taps while a commit is already running.
        if (saving) return;
        if (!questionsLoaded) {
            AppNotice.show(
                    this,
                    getString(R.string.enrich_person_load_failed),
                    true);
            // Makes the status text a retry button.
            status.setOnClickListener(view -> loadQuestions());
            return;
        }
        JSONArray answers = new JSONArray();
        // Builds an answers array in question order. A question with no checked options and a
        // blank free-text field is skipped.
        for (Map.Entry<String, LinkedHashSet<String>> answer : selected.entrySet()) {
            // Copies the picks so that adding the custom text does not change the live selection.
            // For example, picks {A, B} plus a custom " C " become values A, B, C.
            LinkedHashSet<String> values = new LinkedHashSet<>(answer.getValue());
            EditText custom = customAnswers.get(answer.getKey());
            String customValue = custom == null ? "" : custom.getText().toString().trim();
            if (!customValue.isBlank()) values.add(customValue);
            if (values.isEmpty()) continue;
            try {
                JSONArray validated = new JSONArray();
                // Keeps at most 8 non-blank values per question, each cut to 120 characters.
                for (String value : values) {
                    if (value == null || value.isBlank()) continue;
                    validated.put(value.length() > 120 ? value.substring(0, 120) : value);
                    if (validated.length() >= 8) break;
                }
                if (validated.length() == 0) continue;
                String question = answer.getKey();
                if (question.length() > 120) question = question.substring(0, 120);
                answers.put(new JSONObject()
                        .put("question", question)
                        .put("values", validated));
                // At most 8 questions are sent, and later answered questions are dropped.
                if (answers.length() >= 8) break;
            } catch (Exception exception) {
                AppNotice.show(this, getString(R.string.save_failed), true);
                return;
            }
        }
        // When nothing was answered, the screen closes without calling the API.
        if (answers.length() == 0) {
            finish();
            return;
        }
        // The flag and the disabled UI are set on the main thread before the background call, so
        // further taps are blocked straight away.
        saving = true;
        setSavingUi(true);
        io.execute(() -> {
            try {
                JSONObject args = new JSONObject().put("answers", answers);
                AssistantTurnDto turn = session.api().commitAssistantActDto(
                        "PERSON", personId, "UPDATE", args);
                runOnUiThread(() -> {
                    try {
                        // A call that returned but did not report a successful write is treated as
                        // a failure. It goes through the same recovery as a thrown exception: the
                        // UI is re-enabled and a notice is shown.
                        if (!OperationUi.writeSucceededTurn(turn)) {
                            throw new IllegalStateException("person enrichment operation did not complete");
                        }
                        setResult(RESULT_OK);
                        finish();
                    } catch (Exception invalidTurn) {
                        saving = false;
                        setSavingUi(false);
                        AppNotice.show(this, getString(R.string.save_failed), true);
                    }
                });
            } catch (Exception exception) {
                // For a network or API exception, the notice adds the app's text for that failure
                // to the generic save-failed message.
                runOnUiThread(() -> {
                    saving = false;
                    setSavingUi(false);
                    AppNotice.show(this, saveError(exception), true);
                });
            }
        });
    }

    private void setSavingUi(boolean active) {
        android.view.View save = findViewById(R.id.headerSave);
        android.view.View progress = findViewById(R.id.saveProgress);
        // Save and voice are enabled only when no commit is running, questions have loaded and at
        // least one question exists.
        boolean enabled = !active && questionsLoaded && !selected.isEmpty();
        save.setEnabled(enabled);
        save.setAlpha(enabled ? 1f : 0.38f);
        // While saving, the save button is replaced by the progress indicator, Cancel is disabled,
        // and the question list is disabled and dimmed.
        save.setVisibility(active ? android.view.View.GONE : android.view.View.VISIBLE);
        progress.setVisibility(active
                ? android.view.View.VISIBLE
                : android.view.View.GONE);
        findViewById(R.id.cancelButton).setEnabled(!active);
        findViewById(R.id.enrichVoiceButton).setEnabled(enabled);
        setEnabledRecursive(questions, !active);
        questions.setAlpha(active ? 0.62f : 1f);
    }

    /**
     * Disabling a ViewGroup does not disable its children, so every checkbox and field is set one
     * by one.
     */
    private void setEnabledRecursive(android.view.View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                setEnabledRecursive(group.getChildAt(index), enabled);
            }
        }
    }

    /**
     * Returns the focused free-text field, otherwise the first one in question order. It returns
     * null only when no questions have been rendered.
     */
    private EditText focusedCustomAnswer() {
        for (EditText input : customAnswers.values()) {
            if (input != null && input.hasFocus()) return input;
        }
        return customAnswers.values().stream()
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    private void requestMic() {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[] { android.Manifest.permission.RECORD_AUDIO }, 31);
        }
    }

    /**
     * Joins the generic save-failed message with the app's description of the exception.
     */
    private String saveError(Exception exception) {
        return getString(R.string.save_failed) + " " + SecretaryApp.failureCopy(exception);
    }

    private static String requiredText(JSONObject source, String key) {
        if (source == null || !source.has(key) || source.isNull(key)) {
            throw new IllegalStateException("profile field is missing: " + key);
        }
        Object value;
        try {
            value = source.get(key);
        } catch (Exception exception) {
            throw new IllegalStateException("profile field is invalid: " + key, exception);
        }
        if (!(value instanceof String text) || text.trim().isBlank()) {
            throw new IllegalStateException("profile field is invalid: " + key);
        }
        return text.trim();
    }

    private TextView label(String text, int size, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(getColor(color));
        return view;
    }

    /**
     * Converts density-independent pixels to pixels and rounds. For example, 48 at density 2.625
     * gives 126.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDestroy() {
        // Both helpers are null when onCreate returned early, so they are checked before they are
        // released.
        if (voice != null) voice.destroy();
        if (inputHistory != null) inputHistory.destroy();
        // shutdown stops new tasks but does not interrupt a running one. The UI callbacks still
        // run after a late load, and the views they touch are checked against
        // isFinishing/isDestroyed in the load paths.
        io.shutdown();
        super.onDestroy();
    }
}
