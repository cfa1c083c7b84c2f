/*
 * Lets the user type or dictate a memory about one person and submit it as an UPDATE act on that
 * person, adding memoryId only when an existing memory is being edited. open and openEdit build
 * the intent. onCreate prefills the text from the spoken extra and wires the buttons and voice
 * input. confirm trims the text, locks the form through setSavingUi and posts the act on a
 * background thread. On success the screen returns RESULT_OK and closes; on failure the form
 * unlocks and a notice appears.
 */
package com.cyrotor.secretary.ui.people;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.assistant.AssistantTurnDto;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.speech.RealtimeVoiceController;

/** 记忆复核：新增或编辑一条人物记忆并提交。 */
public class MemoryReviewActivity extends LockedActivity {
    public static final String EXTRA_PERSON_ID = "personId";
    public static final String EXTRA_PERSON_NAME = "personName";
    public static final String EXTRA_SPOKEN = "spoken";
    public static final String EXTRA_MEMORY_ID = "memoryId";

    private SessionStore session;
    private final java.util.concurrent.ExecutorService io = java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * memoryId is "" rather than null when absent (see value), so confirm can call isBlank without
     * a null check.
     */
    private String personId, memoryId = "";
    private RealtimeVoiceController voice;
    /**
     * Set while a submit is pending, so a double tap sends only one request.
     */
    private boolean saving;

    public static void open(Context ctx, String personId, String personName, String spoken) {
        Intent i = new Intent(ctx, MemoryReviewActivity.class)
                .putExtra(EXTRA_PERSON_ID, personId).putExtra(EXTRA_PERSON_NAME, personName);
        // The extra is added only when there is spoken text; otherwise it is left absent.
        if (spoken != null) i.putExtra(EXTRA_SPOKEN, spoken);
        ctx.startActivity(i);
    }

    public static void openEdit(Context ctx, String personId, String personName, String memoryId,
                                String content) {
        Intent i = new Intent(ctx, MemoryReviewActivity.class)
                .putExtra(EXTRA_PERSON_ID, personId).putExtra(EXTRA_PERSON_NAME, personName)
                .putExtra(EXTRA_MEMORY_ID, memoryId);
        // Existing content travels in EXTRA_SPOKEN, so onCreate prefills the field the same way
        // for new and edited memories.
        if (content != null) i.putExtra(EXTRA_SPOKEN, content);
        ctx.startActivity(i);
    }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        session = new SessionStore(this);
        personId = getIntent().getStringExtra(EXTRA_PERSON_ID);
        memoryId = value(EXTRA_MEMORY_ID);
        // A blank personId closes the screen, since every submit targets a person.
        if (!session.isLoggedIn() || personId == null || personId.isBlank()) { finish(); return; }
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_memory_review);
        com.cyrotor.secretary.ui.input.InputHistoryController inputHistory = com.cyrotor.secretary.ui.input.InputHistoryController.attach(this);
        EditText memoryInput = findViewById(R.id.memoryInput);
        inputHistory.bind(memoryInput);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.reviewRoot), (view, in) -> {
            androidx.core.graphics.Insets bars = com.cyrotor.secretary.ui.ActionUi.safeInsets(in);
            androidx.core.graphics.Insets ime = in.getInsets(androidx.core.view.WindowInsetsCompat.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, Math.max(ime.bottom, bars.bottom));
            // The voice bar hides while the keyboard's bottom inset exceeds 80 px; for example,
            // 700 hides it and 0 shows it.
            findViewById(R.id.voiceBar).setVisibility(ime.bottom > 80 ? View.GONE : View.VISIBLE);
            return androidx.core.view.WindowInsetsCompat.CONSUMED;
        });
        ((TextView) findViewById(R.id.targetName)).setText(getIntent().getStringExtra(EXTRA_PERSON_NAME));

        String spoken = getIntent().getStringExtra(EXTRA_SPOKEN);
        if (spoken != null && !spoken.isBlank()) {
            memoryInput.setText(spoken);
            // Puts the cursor after the prefilled text.
            memoryInput.setSelection(memoryInput.length());
        }
        findViewById(R.id.cancelButton).setOnClickListener(v -> finish());
        findViewById(R.id.confirmButton).setOnClickListener(v -> confirm());
        voice = new RealtimeVoiceController(this, session);
        // Voice input fills the same field under the PERSON_MEMORY context for this person; its
        // errors are shown as error notices.
        voice.bind(findViewById(R.id.voiceButton), memoryInput, inputHistory, "PERSON_MEMORY", personId,
                new RealtimeVoiceController.Callback() {
                    @Override public void onError(String message) { notice(message, true); }
                });
    }

    private void confirm() {
        if (saving) return;
        // The text is trimmed, so input made only of spaces is rejected just like empty input.
        String text = ((EditText) findViewById(R.id.memoryInput)).getText().toString().trim();
        if (text.isBlank()) { notice(getString(R.string.please_memory), true); return; }
        // Set on the UI thread before the task is queued, so a second tap returns at the check
        // above.
        saving = true;
        setSavingUi(true);
        io.execute(() -> {
            try {
                org.json.JSONObject args = new org.json.JSONObject().put("content", text);
                if (!memoryId.isBlank()) args.put("memoryId", memoryId);
                AssistantTurnDto t = session.api().commitAssistantActDto("PERSON", personId, "UPDATE", args);
                runOnUiThread(() -> {
                    // writeSucceededTurn decides success; a turn it rejects is handled as a save
                    // failure, without closing the screen.
                    if (com.cyrotor.secretary.assistant.OperationUi.writeSucceededTurn(t)) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        saving = false;
                        setSavingUi(false);
                        notice(getString(R.string.save_failed), true);
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    saving = false;
                    setSavingUi(false);
                    // The message shown comes from failureCopy for the caught exception.
                    notice(com.cyrotor.secretary.SecretaryApp.failureCopy(e), true);
                });
            }
        });
    }

    private String value(String key) { String text = getIntent().getStringExtra(key); return text == null ? "" : text; }

    /**
     * Hides confirm and shows progress while active, and disables cancel, voice and input so the
     * text cannot change while it is being sent.
     */
    private void setSavingUi(boolean active) {
        findViewById(R.id.confirmButton).setVisibility(active ? View.GONE : View.VISIBLE);
        findViewById(R.id.saveProgress).setVisibility(active ? View.VISIBLE : View.GONE);
        findViewById(R.id.cancelButton).setEnabled(!active);
        findViewById(R.id.voiceButton).setEnabled(!active);
        findViewById(R.id.memoryInput).setEnabled(!active);
    }

    private void notice(String message, boolean error) {
        com.cyrotor.secretary.ui.AppNotice.show(this, message, error);
    }

    @Override protected void onDestroy() {
        // voice is null when onCreate finished early, before binding.
        if (voice != null) voice.destroy();
        io.shutdown();
        super.onDestroy();
    }
}
