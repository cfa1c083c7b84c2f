/*
 * Lets a logged-in user edit the title and goal of one existing matter, whose id arrives in the
 * launching intent. onCreate checks the session and the id, wires insets, input history, buttons
 * and voice input, then calls loadExisting, which fetches the current values on a background
 * thread and fills the fields. confirm sends an UPDATE act on the same single-thread executor and
 * closes with RESULT_OK when a result id comes back. The saving, loading and loadFailed flags,
 * together with setBusy, stop confirm and voice appends while a load or save is running, or after
 * a load has failed.
 */
package com.cyrotor.secretary.ui.matter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SecretaryApp;
import com.cyrotor.secretary.assistant.AssistantTurnDto;
import com.cyrotor.secretary.assistant.SecretaryResultModel;
import com.cyrotor.secretary.network.dto.MatterDto;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.speech.RealtimeVoiceController;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.input.InputHistoryController;
import com.cyrotor.secretary.ui.input.InputHistoryModel;
import com.cyrotor.secretary.ui.today.PendingOperationCoordinator;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MatterReviewActivity extends LockedActivity {
    public static final String EXTRA_ID = "matterId";

    /**
     * Starts the activity with the intent from intent(). A null or blank id adds no extra, so the
     * activity closes itself in onCreate.
     */
    public static void open(Context context, String id) {
        context.startActivity(intent(context, id));
    }

    /**
     * The id is trimmed before it is stored. For example, " m1 " is stored as "m1".
     */
    public static Intent intent(Context context, String id) {
        Intent intent = new Intent(context, MatterReviewActivity.class);
        if (id != null && !id.isBlank()) intent.putExtra(EXTRA_ID, id.trim());
        return intent;
    }

    /**
     * Load and save run on this one thread in the order they are submitted. onDestroy shuts it
     * down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private SessionStore session;
    private InputHistoryController inputHistory;
    private String matterId = "";
    /**
     * Set by confirm. It is cleared only on a failure path, because on success the activity
     * finishes.
     */
    private boolean saving;
    private boolean loading;
    /**
     * Once a load fails, this stays true for the life of the activity, so confirm and voice
     * appends are blocked because there are no loaded values to edit.
     */
    private boolean loadFailed;
    private RealtimeVoiceController voice;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        session = new SessionStore(this);
        // Leaves before any layout is set when there is no session.
        if (!session.isLoggedIn()) {
            finish();
            return;
        }
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_matter_review);
        // Pads the root by the system bars, with the bottom padding set to the larger of the
        // keyboard and bar heights so the content sits above the keyboard. The voice bar hides
        // when the keyboard inset is above 80 px, for example hidden at 900 and shown at 0.
        // Returning CONSUMED stops child views from also applying the insets.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.reviewRoot), (view, insets) -> {
            Insets bars = ActionUi.safeInsets(insets);
            Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, Math.max(keyboard.bottom, bars.bottom));
            findViewById(R.id.voiceBar).setVisibility(keyboard.bottom > 80 ? View.GONE : View.VISIBLE);
            return WindowInsetsCompat.CONSUMED;
        });
        // The extra is trimmed and checked again here because a caller may not have built the
        // intent with intent().
        matterId = getIntent().getStringExtra(EXTRA_ID);
        if (matterId == null) matterId = "";
        matterId = matterId.trim();
        if (matterId.isBlank()) {
            finish();
            return;
        }
        // inputHistory may be null, and every use checks for that and falls back to editing the
        // text directly.
        inputHistory = InputHistoryController.attach(this);
        EditText title = findViewById(R.id.titleInput);
        EditText goal = findViewById(R.id.goalInput);
        if (inputHistory != null) {
            inputHistory.bind(title);
            inputHistory.bind(goal);
        }
        findViewById(R.id.cancelButton).setOnClickListener(view -> finish());
        findViewById(R.id.confirmButton).setOnClickListener(view -> confirm());
        ((TextView) findViewById(R.id.reviewTitle)).setText(R.string.edit_matter);
        voice = new RealtimeVoiceController(this, session);
        // A null or blank transcript only shows a notice. Any other transcript is trimmed and
        // inserted into a field.
        voice.bind(findViewById(R.id.voiceButton), new RealtimeVoiceController.Callback() {
            @Override
            public void onComplete(String transcript) {
                if (transcript == null || transcript.isBlank()) {
                    notice(getString(R.string.not_heard), true);
                    return;
                }
                appendTranscript(transcript.trim());
            }

            @Override
            public void onError(String message) {
                notice(message, true);
            }
        });
        // Runs last so that setBusy finds every view and listener already wired.
        loadExisting();
    }

    private void confirm() {
        // Taps are ignored during a load or save, and after a failed load.
        if (saving || loading || loadFailed) return;
        String title = ((EditText) findViewById(R.id.titleInput)).getText().toString().trim();
        String goal = ((EditText) findViewById(R.id.goalInput)).getText().toString().trim();
        // The title is required, while an empty goal is sent as "".
        if (title.isBlank()) {
            notice(getString(R.string.please_title), true);
            return;
        }
        // The flag is set before the work is submitted so that a second tap returns early.
        saving = true;
        setBusy(true);
        io.execute(() -> {
            try {
                JSONObject args = new JSONObject()
                        .put("title", title)
                        .put("goal", goal);
                // Sends the edited fields as an UPDATE act on the MATTER with this id, then parses
                // the result id from the reply.
                AssistantTurnDto result = session.api().commitAssistantActDto("MATTER", matterId, "UPDATE", args);
                String resultId = SecretaryResultModel.parse(result).resultId;
                runOnUiThread(() -> {
                    // A non-blank result id means the update was committed, so the activity
                    // reports RESULT_OK and closes.
                    if (resultId != null && !resultId.isBlank()) {
                        setResult(RESULT_OK);
                        finish();
                        return;
                    }
                    // Otherwise the coordinator gets the result and may finish the activity
                    // through the callback. If it returns false, the controls come back and a
                    // save-failed notice is shown.
                    if (!PendingOperationCoordinator.handleResult(this, result, () -> finish())) {
                        finishBusy(R.string.save_failed);
                    }
                });
            } catch (Exception error) {
                // Any exception, whether from the network call or from the JSON building, restores
                // the controls and shows the failure text.
                runOnUiThread(() -> {
                    saving = false;
                    setBusy(false);
                    notice(SecretaryApp.failureCopy(error), true);
                });
            }
        });
    }

    /**
     * Voice text goes into the title when the title has focus, and into the goal otherwise.
     */
    private void appendTranscript(String transcript) {
        if (saving || loading || loadFailed) return;
        EditText title = findViewById(R.id.titleInput);
        EditText target = title.hasFocus() ? title : (EditText) findViewById(R.id.goalInput);
        if (inputHistory != null) {
            // With input history present, the insertion is recorded as a VOICE edit instead of
            // being written directly.
            inputHistory.applyEdit(target, transcript, InputHistoryModel.EditKind.VOICE);
            return;
        }
        // A missing selection can be negative, so both ends are clamped to 0. min and max handle a
        // reversed selection: start 7 and end 3 replaces the range 3 to 7.
        int start = Math.max(0, target.getSelectionStart());
        int end = Math.max(0, target.getSelectionEnd());
        target.getText().replace(Math.min(start, end), Math.max(start, end), transcript);
    }

    private void finishBusy(int message) {
        saving = false;
        setBusy(false);
        notice(getString(message), true);
    }

    /**
     * Marks the screen busy, then fetches the matter off the UI thread and applies the values on
     * it.
     */
    private void loadExisting() {
        loading = true;
        setBusy(true);
        // Captures the id for the background task.
        String targetId = matterId;
        io.execute(() -> {
            try {
                MatterDto detail = session.api().matter(targetId);
                String title = detail.title();
                // A null goal becomes "". The title is used as returned.
                String goal = detail.goal() == null ? "" : detail.goal();
                runOnUiThread(() -> {
                    EditText titleInput = findViewById(R.id.titleInput);
                    EditText goalInput = findViewById(R.id.goalInput);
                    if (inputHistory != null) {
                        // Sets each field as the new baseline with the cursor at the end. For
                        // example, the title "Trip" gets its cursor at 4.
                        inputHistory.replaceBaseline(titleInput, title, title.length(), title.length());
                        inputHistory.replaceBaseline(goalInput, goal, goal.length(), goal.length());
                    } else {
                        titleInput.setText(title);
                        goalInput.setText(goal);
                    }
                    // loading is cleared only after the fields hold the loaded values.
                    loading = false;
                    setBusy(false);
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    loading = false;
                    loadFailed = true;
                    setBusy(false);
                    // setBusy(false) just showed the confirm button, so it is hidden and disabled
                    // again to keep a failed load from being saved.
                    View confirm = findViewById(R.id.confirmButton);
                    confirm.setEnabled(false);
                    confirm.setVisibility(View.GONE);
                    notice(getString(R.string.load_failed), true);
                });
            }
        });
    }

    /**
     * A busy screen swaps the confirm button for the progress view and disables cancel, voice and
     * both inputs. Leaving busy also resets the voice button label.
     */
    private void setBusy(boolean busy) {
        findViewById(R.id.confirmButton).setEnabled(!busy);
        findViewById(R.id.confirmButton).setVisibility(busy ? View.GONE : View.VISIBLE);
        findViewById(R.id.saveProgress).setVisibility(busy ? View.VISIBLE : View.GONE);
        findViewById(R.id.cancelButton).setEnabled(!busy);
        findViewById(R.id.voiceButton).setEnabled(!busy);
        findViewById(R.id.titleInput).setEnabled(!busy);
        findViewById(R.id.goalInput).setEnabled(!busy);
        if (!busy) ((TextView) findViewById(R.id.voiceButton)).setText(R.string.hold_to_speak);
    }

    private void notice(String message, boolean error) {
        AppNotice.show(this, message, error);
    }

    @Override
    protected void onDestroy() {
        // voice is still null if onCreate finished early on the login or id check.
        if (voice != null) voice.destroy();
        io.shutdown();
        super.onDestroy();
    }
}
