/*
 * Shows a floating card that takes one spoken or typed request, queues it as a message in a new
 * conversation, then closes. onCreate sends signed-out users to login. onResume starts voice
 * capture once, or keyboard mode when the launch intent asks for it; a successful unlock or a
 * granted microphone permission also starts capture. RealtimeVoiceController callbacks feed the
 * transcript and wave views. send() either queues text directly or, while audio is still being
 * captured, passes the pending recognition to the app-wide ConversationRuntime and finishes early.
 * After handedOff is set, the card no longer starts, cancels or destroys the controller.
 */
package com.cyrotor.secretary.ui.secretary;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.assistant.ConversationMessageQueue;
import com.cyrotor.secretary.assistant.ConversationRuntime;
import com.cyrotor.secretary.session.AppLock;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.speech.RealtimeVoiceController;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.auth.LoginActivity;

public final class QuickVoiceActivity extends LockedActivity {
    /**
     * Boolean extra that opens keyboard mode instead of voice, both on the first resume and on a
     * new intent.
     */
    public static final String EXTRA_START_KEYBOARD = "startKeyboard";

    /**
     * Request code checked in onRequestPermissionsResult: a grant starts capture and a denial
     * shows the need-mic error.
     */
    private static final int MIC_PERMISSION_REQUEST = 20;

    /**
     * NEW_TASK is needed when launching from a non-activity context such as QuickVoiceTileService;
     * CLEAR_TOP clears any activities above an existing instance.
     */
    public static Intent intent(Context context) {
        return new Intent(context, QuickVoiceActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    public static Intent keyboardIntent(Context context) {
        return intent(context).putExtra(EXTRA_START_KEYBOARD, true);
    }

    /**
     * Both stay null when onCreate leaves early for a signed-out user, which is why onResume and
     * the voice paths check for null.
     */
    private SessionStore session;
    private RealtimeVoiceController voice;

    private View listeningGroup;
    private VoiceWaveView waveView;
    private TextView statusView;
    private TextView transcriptView;
    private EditText inputView;
    private View modeToggle;
    private ImageView modeIcon;
    private TextView modeLabel;

    /**
     * True while the text field is shown; voice callbacks check it so late results do not
     * overwrite the views after a switch to typing.
     */
    private boolean keyboardMode;
    /**
     * Limits onResume's auto-start to once per instance, so coming back from another screen does
     * not restart capture.
     */
    private boolean autoStartAttempted;
    /**
     * Set once text is queued or a live recording goes to the runtime; from then on the runtime's
     * callbacks and cancel hook own the controller.
     */
    private boolean handedOff;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionStore(this);
        // Fields other than session stay null on this path, and onResume's isLoggedIn check stops
        // there.
        if (!session.isLoggedIn()) {
            // 未登录直接回登录页。
            Toast.makeText(getApplicationContext(), R.string.quick_voice_sign_in, Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, LoginActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return;
        }
        // 快速录音是一张浮起卡片：外层是透明的关闭层，系统输入法只顶起卡片。
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_quick_voice);
        View scrim = findViewById(R.id.quickVoiceScrim);
        // The layout's own bottom padding is read once, so each inset pass adds to it rather than
        // to the previous pass's result.
        int basePadBottom = scrim.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(scrim, (v, insets) -> {
            Insets bars = ActionUi.safeInsets(insets);
            // The larger of the two insets is used, not their sum: with a 48px nav bar and an
            // 800px keyboard the bottom padding becomes 800 plus the base.
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            // 底部避开系统栏，IME 显示时再顶起卡片。
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(),
                    Math.max(bars.bottom, ime.bottom) + basePadBottom);
            // CONSUMED stops the card's children from applying the same insets again.
            return WindowInsetsCompat.CONSUMED;
        });
        listeningGroup = findViewById(R.id.quickVoiceListeningGroup);
        waveView = findViewById(R.id.quickVoiceWave);
        statusView = findViewById(R.id.quickVoiceStatus);
        transcriptView = findViewById(R.id.quickVoiceTranscript);
        inputView = findViewById(R.id.quickVoiceInput);
        modeToggle = findViewById(R.id.quickVoiceModeToggle);
        modeIcon = findViewById(R.id.quickVoiceModeIcon);
        modeLabel = findViewById(R.id.quickVoiceModeLabel);
        voice = new RealtimeVoiceController(this, session);

        // Tapping the transparent scrim outside the card acts like Cancel.
        scrim.setOnClickListener(view -> cancelAndClose());
        findViewById(R.id.quickVoiceCancel).setOnClickListener(view -> cancelAndClose());
        findViewById(R.id.quickVoiceSend).setOnClickListener(view -> send());
        modeToggle.setOnClickListener(view -> toggleMode());
        // 语音模式下未在采集时，点击波形重新开始录音。
        waveView.setOnClickListener(view -> {
            if (!keyboardMode && !voice.isCapturing()) {
                startVoice();
            }
        });
        // The keyboard's Send action uses the same send() path as the Send button.
        inputView.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                send();
                return true;
            }
            return false;
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // No auto-start while signed out or while the app lock still needs unlocking; after
        // unlocking, onActivityResult starts capture instead.
        if (session == null || !session.isLoggedIn() || session.needsUnlock()) {
            return;
        }
        // The keyboard extra wins; otherwise voice starts unless the user has already switched to
        // typing.
        if (!autoStartAttempted && !handedOff) {
            autoStartAttempted = true;
            if (getIntent() != null && getIntent().getBooleanExtra(EXTRA_START_KEYBOARD, false)) {
                setKeyboardMode(true, "");
            } else if (!keyboardMode) {
                startVoice();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent() return this latest launch.
        setIntent(intent);
        // A keyboard request cancels any recording in progress. A plain relaunch while typing
        // switches back to voice, and one already in voice mode leaves the current capture
        // running.
        if (intent != null && intent.getBooleanExtra(EXTRA_START_KEYBOARD, false)) {
            if (voice != null && voice.isRecording()) {
                voice.cancelRecording();
            }
            setKeyboardMode(true, "");
        } else if (keyboardMode) {
            startVoice();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning successfully from the app-lock screen starts capture and marks auto-start as
        // done, so onResume does not start it a second time.
        if (requestCode == AppLock.REQUEST
                && resultCode == RESULT_OK
                && !keyboardMode
                && !handedOff) {
            autoStartAttempted = true;
            startVoice();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MIC_PERMISSION_REQUEST) {
            // An empty grantResults array counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startVoice();
            } else {
                showError(getString(R.string.need_mic));
            }
        }
    }

    private void startVoice() {
        // Does nothing after finishing or handoff, or when onCreate left before creating the
        // controller.
        if (isFinishing() || handedOff || voice == null) {
            return;
        }
        // Hides the keyboard and shows the listening views before the per-recording state is
        // reset.
        setKeyboardMode(false, "");
        transcriptView.setText("");
        waveView.setErrorTint(false);
        waveView.setActive(true);
        statusView.setText(R.string.quick_voice_listening);
        // Restores the status colour that setKeyboardMode also uses, undoing showError's accent
        // colour.
        statusView.setTextColor(0xB3FFFFFF);
        // 开始录音前取消运行时里进行中的语音会话。
        ConversationRuntime.forAccount(this, session).voice.cancel();
        // When startRecording returns false, the wave stops and the status shows ready, so tapping
        // the wave can try again.
        boolean started = voice.startRecording(new RealtimeVoiceController.Callback() {
            @Override
            public void onPartial(String text) {
                // Partial and final events show the controller's current transcript rather than
                // the callback's argument.
                if (!keyboardMode) {
                    transcriptView.setText(voice.currentTranscript());
                }
            }

            @Override
            public void onFinal(String text) {
                if (!keyboardMode) {
                    transcriptView.setText(voice.currentTranscript());
                }
            }

            @Override
            public void onLevel(float level) {
                if (!keyboardMode) {
                    waveView.setLevel(level);
                }
            }

            @Override
            public void onComplete(String text) {
                // After handoff, the result belongs to the callback given to handoffCompletion in
                // send().
                if (handedOff) {
                    return;
                }
                // Blank recognition shows the not-heard error instead of queueing an empty
                // message.
                if (text == null || text.isBlank()) {
                    showError(getString(R.string.not_heard));
                    return;
                }
                dispatchText(text);
            }

            @Override
            public void onError(String message) {
                if (handedOff) {
                    return;
                }
                // Falls back to the generic recognize-failed text when the controller gives no
                // message.
                showError(message == null || message.isBlank() ? getString(R.string.recognize_failed) : message);
            }
        });
        if (!started) {
            waveView.setActive(false);
            statusView.setText(R.string.quick_voice_ready);
        }
    }

    private void toggleMode() {
        if (keyboardMode) {
            startVoice();
        } else {
            // The transcript is read before cancelling, so the words heard so far become the typed
            // draft.
            String draft = voice != null ? voice.currentTranscript() : "";
            if (voice != null && voice.isRecording()) {
                voice.cancelRecording();
            }
            setKeyboardMode(true, draft);
        }
    }

    /**
     * The toggle always shows the other mode: a mic icon while typing and an edit icon while
     * listening.
     */
    private void setKeyboardMode(boolean keyboard, String prefill) {
        keyboardMode = keyboard;
        listeningGroup.setVisibility(keyboard ? View.GONE : View.VISIBLE);
        inputView.setVisibility(keyboard ? View.VISIBLE : View.GONE);
        modeIcon.setImageResource(keyboard ? R.drawable.ic_mic : R.drawable.ic_edit);
        modeLabel.setText(keyboard ? R.string.quick_voice_mode_voice : R.string.voice_recording_edit);
        modeToggle.setContentDescription(getString(keyboard
                ? R.string.quick_voice_switch_voice
                : R.string.quick_voice_switch_keyboard));
        statusView.setTextColor(0xB3FFFFFF);
        statusView.setText(keyboard ? R.string.quick_voice_type_title : R.string.quick_voice_listening);
        InputMethodManager imm = getSystemService(InputMethodManager.class);
        if (keyboard) {
            // 把语音已有的识别文字带进 EditText，让用户接着编辑，而不是从空白开始重打。
            if (prefill != null && !prefill.isBlank() && inputView.getText().toString().isBlank()) {
                inputView.setText(prefill);
                inputView.setSelection(inputView.length());
            }
            inputView.requestFocus();
            if (imm != null) {
                // Posted so the keyboard request runs after the focus change has been processed.
                inputView.post(() -> imm.showSoftInput(inputView, InputMethodManager.SHOW_IMPLICIT));
            }
        } else if (imm != null) {
            // toggle 回语音时顺带收起键盘。
            imm.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
        }
    }

    /**
     * Three paths: typed text, handing off a live recording, or sending the transcript left after
     * capture stopped.
     */
    private void send() {
        if (handedOff) {
            return;
        }
        if (keyboardMode) {
            // Input is trimmed, so whitespace-only text shows the please-input error.
            String input = inputView.getText() == null ? "" : inputView.getText().toString().trim();
            if (input.isBlank()) {
                showError(getString(R.string.please_input));
                return;
            }
            dispatchText(input);
            return;
        }
        if (voice != null && voice.isCapturing()) {
            voice.submitRecording();
            // If recording already ended, startRecording's onComplete or onError handles the
            // result and the card stays open until then.
            if (!voice.isRecording()) {
                // 录音已结束，结果由 startRecording 的回调处理。
                return;
            }
            // 后续识别结果交给 App 级运行时继续处理，卡片随即关闭。
            handedOff = true;
            ConversationRuntime runtime = ConversationRuntime.forAccount(this, session);
            String conversationId = session.startConversation();
            // begin registers the conversation with a cancel hook and returns a token that later
            // complete or fail calls must pass back.
            long token = runtime.voice.begin(conversationId, voice::cancelRecording);
            // Kept in a local so the callbacks keep using this controller after the activity
            // finishes; onDestroy skips destroying it.
            RealtimeVoiceController activeVoice = voice;
            activeVoice.handoffCompletion(new RealtimeVoiceController.Callback() {
                @Override
                public void onComplete(String text) {
                    if (text == null || text.isBlank()) {
                        runtime.voice.fail(token, getString(R.string.not_heard));
                        return;
                    }
                    // The message is queued only through complete, so the runtime decides when it
                    // is added.
                    runtime.voice.complete(token, () -> runtime.queue.add(
                            text,
                            null,
                            null,
                            conversationId,
                            ConversationMessageQueue.SendMode.QUEUED));
                }

                @Override
                public void onError(String message) {
                    // A retry action is offered only when the controller reports that it can
                    // retry.
                    runtime.voice.fail(
                            token,
                            message,
                            activeVoice.canRetryRecording() ? activeVoice::retryRecording : null);
                }
            });
            Toast.makeText(getApplicationContext(), R.string.quick_voice_sent, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Capture has already stopped, so the visible transcript is sent, trimmed; if it is blank,
        // nothing was heard.
        String heard = transcriptView.getText() == null ? "" : transcriptView.getText().toString().trim();
        if (heard.isBlank()) {
            showError(getString(R.string.not_heard));
            return;
        }
        dispatchText(heard);
    }

    /**
     * Typed text, completed recognition and the leftover transcript all end here. handedOff is set
     * first so late callbacks and onDestroy leave the controller alone.
     */
    private void dispatchText(String text) {
        handedOff = true;
        ConversationRuntime runtime = ConversationRuntime.forAccount(this, session);
        String conversationId = session.startConversation();
        runtime.queue.add(
                text,
                null,
                null,
                conversationId,
                ConversationMessageQueue.SendMode.QUEUED);
        Toast.makeText(getApplicationContext(), R.string.quick_voice_sent, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * startVoice undoes this by clearing the error tint and resetting the status.
     */
    private void showError(String message) {
        waveView.setErrorTint(true);
        waveView.setActive(false);
        statusView.setText(message);
        statusView.setTextColor(getColor(R.color.voiceRecordingCancelAccent));
    }

    private void cancelAndClose() {
        // After handoff the recording belongs to the runtime, so closing the card must not cancel
        // it.
        if (voice != null && !handedOff) {
            voice.cancelRecording();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // Skipped after handoff because the runtime's callbacks and cancel hook still use the
        // controller.
        if (voice != null && !handedOff) {
            voice.destroy();
        }
        super.onDestroy();
    }
}
