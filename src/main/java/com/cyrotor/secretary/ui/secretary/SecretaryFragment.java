/*
 * Runs the secretary chat tab, which has two parts: a composer that switches between hold-to-talk
 * voice and typed text, and a vertical thread. The thread holds user bubbles, one in-flight
 * assistant placeholder, result and quota cards, note authorization cards, evidence panels and
 * clarification controls. The host activity drives it through public callbacks in a fixed order:
 * onUser or onUserFile opens a placeholder, showProcess and showProcessDelta stream reasoning into
 * it, and onJobFinished, onReply or a failure path replaces or removes it. restoreTurn replays the
 * same path for turns recovered later. Rows are found again by view tags (operation ids,
 * user-operation markers, evidence prefixes, rollback flags), so tag values must match between the
 * methods that set them and those that search for them. User decisions go back to the host through
 * submitToSecretary, confirmSecretaryJob, undoSecretaryJob and a ClarificationHandler.
 */
package com.cyrotor.secretary.ui.secretary;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.assistant.TypeLabels;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.speech.RealtimeVoiceController;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.DisplayText;
import com.cyrotor.secretary.ui.MessageDraftCardView;
import com.cyrotor.secretary.ui.PendingMessageBar;
import com.cyrotor.secretary.ui.VoiceComposerBar;
import com.cyrotor.secretary.ui.WheelDateTimePicker;
import com.cyrotor.secretary.ui.home.HomeActivity;
import com.cyrotor.secretary.ui.home.HomeHost;
import com.cyrotor.secretary.ui.input.InputHistoryController;
import com.cyrotor.secretary.ui.material.MaterialDetailActivity;
import com.cyrotor.secretary.ui.settings.AccountPlanActivity;
import com.cyrotor.secretary.ui.today.DetailRoutes;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

/** 首页「秘书」tab · 文字入口 + 按住语音 + 消息流。 */
public class SecretaryFragment extends Fragment {

    /**
     * True only while the voice controller reports one of the hold labels from isHoldLabel, or
     * while the host reports external recording. It is one of the three flags that make
     * hasActiveInput true.
     */
    private boolean holding;
    /**
     * Set by onRecognitionStarted only when no job is busy, and cleared by onUser, onUserFile,
     * onUnacceptedSubmission, cancellation and failure. onRecognitionCancelled reads it to decide
     * whether the transcribing placeholder is its own to remove.
     */
    private boolean recognitionPending;
    /**
     * Replaced after every released hold: onHoldReleased hands the current controller to the host
     * and bindVoice creates a new one on the same button. So this field only ever holds the
     * controller for the next gesture.
     */
    private RealtimeVoiceController voice;
    /**
     * True from onUser, onUserFile or resumeProcessing until a reply, finish, quota or error
     * callback clears it. paintStop reads it to turn the send button into a stop button, and the
     * send click handler uses it to cancel instead of sending.
     */
    private boolean busy;
    /**
     * The single assistant placeholder row in the thread, or null when none is open. Its tag may
     * be set to an operation id, after which finishPendingBubble, removePendingBubble and
     * preserveProcessBubble ignore requests carrying a different non-blank id.
     */
    private View pendingBubble;
    /**
     * The user bubble of the submission in flight. onUser keeps it instead of adding a duplicate
     * when the echoed text matches, and attachSentFileMaterialId looks for a file chip inside it.
     */
    private View submittingUserBubble;
    /**
     * A user bubble left on screen after a rejected submission. If the same text is submitted
     * again, onUser reuses this row rather than adding a second identical bubble.
     */
    private View unacceptedUserBubble;
    /**
     * The one edit button in the whole thread. refreshLastMessageEdit detaches it and creates a
     * new one each time user rows change.
     */
    private ImageButton lastMessageEdit;
    /**
     * Turns already drawn, keyed by operation id in insertion order. hasRenderedTurn compares
     * versions against it to skip redraws, and acknowledgeVisibleReplies walks it to mark replies
     * as read.
     */
    private final Map<String, com.cyrotor.secretary.assistant.AssistantTurnDto> renderedTurns =
            new java.util.LinkedHashMap<>();
    /**
     * One background thread, used here only for the quota cycle lookup. It is shut down in
     * onDestroy, not onDestroyView, so it survives the view being rebuilt.
     */
    private final java.util.concurrent.ExecutorService io =
            java.util.concurrent.Executors.newSingleThreadExecutor();
    // 等待期间按轮次累积的推理流。
    private final java.util.TreeMap<Integer, StringBuilder> liveProcessText =
            new java.util.TreeMap<>();
    /**
     * The latest route string per round, replaced rather than appended on each route delta. As
     * with the reasoning map, TreeMap iteration yields rounds in ascending order.
     */
    private final java.util.TreeMap<Integer, String> liveProcessRoutes =
            new java.util.TreeMap<>();
    /**
     * Timeline for a placeholder opened without text: the thinking title shows at 1 s, one hint
     * line at 2 s and a second at 4 s. cancelWaitHints stops whichever have not fired yet once
     * real status or reasoning arrives.
     */
    private static final long THINKING_TITLE_DELAY_MS = 1000L;
    private static final long THINKING_HINT_DELAY_MS = 2000L;
    private static final long PROCESSING_HINT_DELAY_MS = 4000L;
    /**
     * Bound to the main looper, so the delayed reveal runnables run on the UI thread and may touch
     * views directly.
     */
    private final android.os.Handler waitHints =
            new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Kept as fields so cancelWaitHints can pass the same Runnable instances to removeCallbacks. A
     * fresh lambda would not match the posted one and could not be cancelled.
     */
    private final Runnable revealThinkingTitle = this::showTitleOnlyProcess;
    private final Runnable revealThinkingHint = () -> appendGeneratedProcessLine(
            R.string.assistant_wait_thinking);
    private final Runnable revealProcessingHint = () -> appendGeneratedProcessLine(
            R.string.assistant_wait_processing);
    /**
     * The last step list given to showProcess. It is copied so later mutation by the caller has no
     * effect. showProcessDelta reads it to drop late deltas for rounds that already have a
     * DECISION step, and settleReasoning reads it to total the thinking duration.
     */
    private List<com.cyrotor.secretary.assistant.ProcessStep> processSteps;
    /**
     * Once true, wait hints and stream deltas no longer change the placeholder. collapseProcess,
     * preserveProcessBubble and removePendingBubble set it; only showPendingBubble resets it to
     * false.
     */
    private boolean processSettled;
    /**
     * Prevents a second quota lookup from starting while one is in flight. It is read and written
     * only on the main thread.
     */
    private boolean loadingQuotaTiming;
    /**
     * Checked in this order and the first match wins. That is why compound prefixes such as
     * ledger_book and person_memory come before ledger and person: "ledger_book_create" matches
     * ledger_book with action CREATE, whereas if ledger were checked first it would yield the
     * action BOOK_CREATE.
     */
    private static final String[] ROUTE_DOMAINS = {
            "self_memory", "person_memory", "ledger_book", "ledger_share", "checklist", "event",
            "inbox", "search", "schedule", "notice", "matter", "note", "person", "ledger"
    };
    /**
     * Attached in onViewCreated and unbound in onDestroyView. It is null when the host is not an
     * AppCompatActivity.
     */
    private InputHistoryController inputHistory;

    /**
     * Coming back to the foreground counts as seeing the rendered replies.
     */
    @Override
    public void onResume() {
        super.onResume();
        acknowledgeVisibleReplies();
    }

    /**
     * Tab switching shows and hides this fragment without resuming it, so becoming visible again
     * must also acknowledge replies.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) acknowledgeVisibleReplies();
    }

    /**
     * Marks every rendered turn as read for the current session, but only after layout and only if
     * the user can actually see the thread. The post defers the check until the view has been
     * attached and measured.
     */
    private void acknowledgeVisibleReplies() {
        View root = getView();
        if (root == null) return;
        root.post(() -> {
            // Re-checked inside the posted task because the fragment may have been hidden, paused
            // or given a new view between posting and running. Without this check, replies on a
            // hidden tab would be marked read.
            if (!isAdded() || !isResumed() || getView() != root || !root.isShown()) return;
            // Needs the host's session; with any other activity nothing is acknowledged.
            if (!(getActivity() instanceof HomeHost host)) return;
            for (var turn : renderedTurns.values()) {
                com.cyrotor.secretary.assistant.AssistantReplyRead.acknowledge(
                        requireContext(), host.session(), turn);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        return inflater.inflate(R.layout.fragment_secretary, container, false);
    }

    /**
     * Wires every composer control to its handler, shows the welcome state for an empty thread and
     * binds voice. The view is empty here until the host restores drafts or turns through the
     * public methods.
     */
    @Override
    public void onViewCreated(View v, Bundle state) {
        if (getActivity() instanceof androidx.appcompat.app.AppCompatActivity activity) {
            inputHistory = InputHistoryController.attach(activity);
            // An AppCompat host that cannot supply a content root is treated as a setup error
            // rather than silently running without input history.
            if (inputHistory == null) {
                throw new IllegalStateException("secretary host has no content root");
            }
            // Registers this fragment's view tree with the history controller; onDestroyView
            // undoes this with unbindTree.
            inputHistory.bindTree(v);
        }
        v.findViewById(R.id.attachMaterialButton).setOnClickListener(view -> {
            if (getActivity() instanceof HomeActivity home) home.pickFileToSend();
        });
        v.findViewById(R.id.removeReference).setOnClickListener(view -> {
            if (getActivity() instanceof HomeActivity home) home.cancelPendingFile();
        });
        v.findViewById(R.id.referenceLabel).setOnClickListener(view -> {
            if (getActivity() instanceof HomeActivity home) home.openPendingFile();
        });
        // Runs before any rows exist, so the greeting and example chips match an empty thread from
        // the start.
        paintWelcome();

        // Each example chip puts its own visible text into the composer through setDraft, which
        // also opens the keyboard.
        for (int id : new int[]{R.id.exampleReminder, R.id.exampleLedger, R.id.exampleAsk}) {
            v.findViewById(id).setOnClickListener(b -> useExample(((android.widget.TextView) b).getText().toString()));
        }

        // While a job is busy, the send button acts as stop. It drops any pending file, cancels
        // the account's voice runtime, stops its message queue, clears busy and repaints. The
        // composer stays open without taking focus.
        v.findViewById(R.id.sendAskButton).setOnClickListener(b -> {
            if (busy && getActivity() instanceof HomeHost host) {
                if (host instanceof HomeActivity home) home.cancelPendingFile();
                // The runtime is looked up per account session each time, so stop always targets
                // the session that is current.
                var runtime = com.cyrotor.secretary.assistant.ConversationRuntime.forAccount(
                        requireContext(), host.session());
                runtime.voice.cancel();
                runtime.queue.stop();
                // Cleared before paintStop so the button switches back to the send icon straight
                // away.
                busy = false;
                paintStop();
                showTextRow(false);
                return;
            }
            sendTyped();
        });
        // The keyboard button toggles between the text composer and the hold-to-talk button.
        v.findViewById(R.id.keyboardButton).setOnClickListener(b -> toggleAskInput());
        EditText ask = v.findViewById(R.id.askInput);
        // Attaches the queued-message bar to this input; done only when the host can provide a
        // message queue.
        if (getActivity() instanceof HomeHost host) PendingMessageBar.attach(
                requireActivity(), ask, host.messageQueue());
        // The keyboard's send key takes the same path as the send button when idle. Other editor
        // actions return false so default handling continues.
        ask.setOnEditorActionListener((view, action, event) -> {
            if (action == android.view.inputmethod.EditorInfo.IME_ACTION_SEND) { sendTyped(); return true; }
            return false;
        });
        ask.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Every edit is saved to the session as the secretary draft, with null saved as an
            // empty string, so the session always holds the latest composer text.
            @Override public void afterTextChanged(android.text.Editable s) {
                if (getActivity() instanceof HomeHost host) {
                    host.session().saveSecretaryDraft(s == null ? "" : s.toString());
                }
            }
        });

        // Voice is bound after the text input so hold gestures can hand their text over to the
        // composer.
        bindVoice(v);

        // Passing the hold-to-talk text makes setHint hide the hint row, which is the resting
        // state.
        setHint(getString(R.string.hold_to_talk), false);

        // Lets the home activity push its current context into this fragment once the view exists.
        if (getActivity() instanceof HomeActivity home) home.paintSecretaryContext();
    }

    /**
     * Creates a voice controller for the hold button, but only when the host is both an
     * AppCompatActivity and a HomeHost; otherwise voice is left unbound. The callback turns
     * controller events into bubble, hint and mic-state changes here.
     */
    private void bindVoice(View v) {
        if (!(getActivity() instanceof androidx.appcompat.app.AppCompatActivity host)) return;
        if (!(getActivity() instanceof HomeHost home)) return;
        // Built with the host session, so recognition runs for the signed-in account.
        voice = new RealtimeVoiceController(host, home.session());
        voice.bind(v.findViewById(R.id.voiceButton), new RealtimeVoiceController.Callback() {
            @Override
            public void onState(String label) {
                // The controller reports state as display labels. The recognizing label means
                // audio is being transcribed; hold labels mean a finger is still down. The two are
                // exclusive, so holding is forced false while recognizing.
                boolean active = getString(R.string.recognizing).equals(label);
                // Recomputed on every state change, so holding tracks the latest label.
                holding = !active && isHoldLabel(label);
                setMicHeld(holding);
                android.widget.TextView btn = v.findViewById(R.id.voiceButton);
                if (active) btn.setText(R.string.recognizing);
                else btn.setText(R.string.hold_to_speak);
                // Recognizing opens the transcribing placeholder; holding keeps the hint row
                // hidden; any other label is shown as a plain hint.
                if (active) onRecognitionStarted();
                else if (holding) setHint(getString(R.string.hold_to_talk), false);
                else setHint(label, false);
            }

            // Starting a new recording cancels whatever the account's voice runtime was still
            // doing, so only one utterance is in flight.
            @Override
            public void onRecordingStarted() {
                com.cyrotor.secretary.assistant.ConversationRuntime
                        .forAccount(requireContext(), home.session()).voice.cancel();
            }

            // When the hold ends, the host takes over this controller, and this fragment
            // immediately binds a new controller to the same button for the next gesture.
            @Override
            public void onHoldReleased() {
                // The handed-off controller keeps running under the host; the voice field is
                // overwritten by the following bindVoice call.
                home.handoffVoiceToSecretary(voice);
                // Rebinds with the same root view, so listeners attach to the same voiceButton.
                bindVoice(v);
            }

            // Returning true tells the controller the edit request was handled here.
            @Override
            public boolean onEditRequested(String text) {
                editFromVoice(text);
                return true;
            }

            // Recognition finished with text. Blank text is treated as nothing heard and goes
            // through the failure path; otherwise the host submits it.
            @Override
            public void onComplete(String text) {
                holding = false;
                setMicHeld(false);
                // A blank result must not reach the host, or an empty message would be sent.
                if (text == null || text.isBlank()) {
                    onRecognitionFailed(getString(R.string.not_heard));
                    return;
                }
                if (getActivity() instanceof HomeHost completedHome) {
                    completedHome.submitToSecretary(text);
                }
            }

            // Any recognition error ends the whole attempt. Mic state and busy are cleared, and
            // the placeholder is turned into a failure line, using the generic recognize-failed
            // text when reason is blank.
            @Override
            public void onError(String reason) {
                holding = false;
                setMicHeld(false);
                busy = false;
                // Shows the failure inside the thread, so the user sees which attempt failed.
                finishPendingBubble(reason == null || reason.isBlank()
                        ? getString(R.string.recognize_failed) : reason, true);
                // With a non-blank reason this shows an activity notice. A blank reason falls back
                // to the hold-to-talk text, which setHint simply hides.
                setHint(reason, true);
            }
        });
    }

    /** 展开文字输入行并弹出键盘。 */
    public void showKeyboard() {
        // No-op before the view exists. Otherwise it opens the text row and requests the keyboard.
        if (getView() == null) return;
        showTextRow(true);
    }

    /** 把已识别文字放回可编辑输入框。 */
    public void editFromVoice(String text) {
        // Moves recognized speech into the editable composer instead of sending it. Blank text or
        // a missing view does nothing.
        if (getView() == null || text == null || text.isBlank()) return;
        // Drops the transcribing placeholder, since the text will not be submitted yet.
        removePendingBubble();
        holding = false;
        setMicHeld(false);
        EditText input = getView().findViewById(R.id.askInput);
        input.setText(text);
        input.setSelection(input.getText().length());
        if (getActivity() instanceof HomeHost host) host.session().saveSecretaryDraft(text);
        // The composer opens with the IME requested, so the user can edit the text right away.
        setComposerOpen(true, true);
    }

    /**
     * Called when the composer should step back. An empty draft collapses the whole text row;
     * typed text keeps the row visible and only hides the keyboard.
     */
    public void hideTextRowIfEmpty() {
        if (getView() == null) return;
        // Blank means whitespace-only too, so a draft of spaces also collapses the row.
        if (draft().isBlank()) {
            setComposerOpen(false, false);
        } else {
            hideKeyboard();
        }
    }

    /**
     * Switches between the text composer and hold-to-talk. Any recording in progress is cancelled
     * first, so voice and typing never run at once.
     */
    private void toggleAskInput() {
        if (getView() == null) return;
        // Cancelled only while actually recording; an idle controller is left alone.
        if (voice != null && voice.isRecording()) voice.cancelRecording();
        setMicHeld(false);
        // VoiceComposerBar reports the current state from the input view, so the toggle always
        // flips whatever is on screen.
        setComposerOpen(!VoiceComposerBar.isOpen(getView().findViewById(R.id.askInput)), true);
    }

    /** 展开文字输入行；focus 为 true 时同时拉起键盘。 */
    private void showTextRow(boolean focus) {
        // Does nothing until the view exists.
        if (getView() == null) return;
        setComposerOpen(true, focus);
    }

    /**
     * Opens or closes the composer row through VoiceComposerBar, with ime deciding whether to
     * request the keyboard.
     */
    private void setComposerOpen(boolean open, boolean ime) {
        if (getView() == null) return;
        // The hint is refreshed first, so an opened composer already shows clarify wording when
        // the host is waiting for clarification.
        updateComposerHint();
        VoiceComposerBar.setOpen(getView().findViewById(R.id.askInput),
                getView().findViewById(R.id.voiceButton), getView().findViewById(R.id.sendActions),
                getView().findViewById(R.id.keyboardButton), open, ime);
        // Runs after setOpen so that, while busy, the send actions are forced visible again even
        // if setOpen just hid them with the text row.
        paintStop();
    }

    /** 收起软键盘；返回收起前键盘是否可见。 */
    public boolean hideKeyboard() {
        if (getView() == null) return false;
        EditText input = getView().findViewById(R.id.askInput);
        boolean visible = false;
        if (getActivity() != null) {
            // Root insets are only available once the decor view is attached; a null result counts
            // as not visible.
            WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(
                    getActivity().getWindow().getDecorView());
            visible = insets != null && insets.isVisible(WindowInsetsCompat.Type.ime());
        }
        InputMethodManager imm = requireContext().getSystemService(InputMethodManager.class);
        // The window token of the input identifies which window's keyboard to hide.
        if (imm != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        input.clearFocus();
        return visible;
    }

    /** 返回输入框中的当前草稿。 */
    public String draft() {
        // Returns an empty string rather than null when there is no view, so callers can test
        // isBlank safely.
        if (getView() == null) return "";
        EditText input = getView().findViewById(R.id.askInput);
        return input.getText() != null ? input.getText().toString() : "";
    }

    /** 等待澄清时切换输入框提示。 */
    public void updateComposerHint() {
        if (getView() == null) return;
        EditText input = getView().findViewById(R.id.askInput);
        // Pattern binding limits the waitingClarify call to HomeHost activities.
        boolean clarifying = getActivity() instanceof HomeHost host
                && host.waitingClarify();
        input.setHint(clarifying ? R.string.clarify_composer_hint
                : R.string.secretary_dock_hint);
    }

    /** 在输入区上方显示待发送的文件引用。 */
    public void setPendingFile(String name, String phase) {
        // Shows or hides the bar for a file that will be sent with the next message. A blank name
        // hides both the bar and its remove button.
        if (getView() == null) return;
        boolean available = name != null && !name.isBlank();
        getView().findViewById(R.id.referenceBar).setVisibility(available ? View.VISIBLE : View.GONE);
        // With a phase the label reads "name · phase", for example "report.pdf · uploading";
        // without one it is just the name.
        String label = !available ? "" : phase == null || phase.isBlank()
                ? name : name + " · " + phase;
        ((android.widget.TextView) getView().findViewById(R.id.referenceLabel)).setText(label);
        getView().findViewById(R.id.removeReference).setVisibility(
                available ? View.VISIBLE : View.GONE);
        // The welcome block switches to material-oriented wording when the reference bar is
        // visible, so it must be repainted whenever the bar changes.
        paintWelcome();
    }

    /** 显示当前对话的上下文标题与摘要。 */
    public void setConversationContext(String title, String body) {
        // The context header shows only for a non-blank title, and its summary line only for a
        // non-blank body.
        if (getView() == null) return;
        boolean available = title != null && !title.isBlank();
        getView().findViewById(R.id.conversationContext)
                .setVisibility(available ? View.VISIBLE : View.GONE);
        ((android.widget.TextView) getView().findViewById(R.id.conversationContextTitle))
                .setText(title);
        android.widget.TextView summary = getView().findViewById(
                R.id.conversationContextSummary);
        summary.setText(body);
        summary.setVisibility(body == null || body.isBlank() ? View.GONE : View.VISIBLE);
        // A visible context header suppresses the welcome block, even on an empty thread.
        paintWelcome();
    }

    /** 填入草稿并弹出键盘。 */
    public void setDraft(String draft) {
        // restoreDraft fills the input, then showKeyboard opens the row with focus.
        restoreDraft(draft);
        showKeyboard();
    }

    /** 恢复草稿但不主动弹出键盘。 */
    public void restoreDraft(String draft) {
        // Fills the composer from a saved draft without requesting the keyboard. A null draft
        // counts as empty.
        if (getView() == null) return;
        EditText input = getView().findViewById(R.id.askInput);
        String value = draft == null ? "" : draft;
        String current = input.getText() != null ? input.getText().toString() : "";
        // Text is replaced only when it differs, so an identical draft keeps the current cursor
        // position. Replacing the text also fires the watcher, which saves the draft again.
        if (!value.equals(current)) {
            input.setText(value);
            input.setSelection(value.length());
        }
        // A non-empty restored draft opens the text row so the text is visible, without focusing
        // it.
        if (!value.isBlank()) showTextRow(false);
    }

    /** 识别成功后的用户回显（与文字输入同样呈现）。 */
    public void onUser(String text) {
        // Echoes the accepted user text and starts the waiting placeholder. Blank text is ignored.
        if (text == null || text.isBlank()) return;
        recognitionPending = false;
        busy = true;
        // fast is the text of a bubble kept from a rejected attempt; slow is the text of the
        // bubble already submitting. Either one is null when the bubble is absent.
        TextView fast = unacceptedUserBubble == null ? null
                : unacceptedUserBubble.findViewById(R.id.bubbleText);
        TextView slow = submittingUserBubble == null ? null
                : submittingUserBubble.findViewById(R.id.bubbleText);
        // Reuse order: first a still-attached unaccepted bubble with identical text, then an
        // attached submitting bubble with identical text, and only otherwise a new bubble. For
        // example, "buy milk" rejected once and sent again reuses the first row.
        if (fast != null && unacceptedUserBubble.getParent() != null
                && text.contentEquals(fast.getText())) submittingUserBubble = unacceptedUserBubble;
        else if (slow == null || submittingUserBubble.getParent() == null
                || !text.contentEquals(slow.getText())) submittingUserBubble = addBubble(text, true);
        // Whichever bubble was reused, the rejected-attempt slot is cleared so it cannot be reused
        // twice.
        unacceptedUserBubble = null;
        // A null text opens a hidden placeholder that reveals thinking hints on the delayed
        // timeline.
        showPendingBubble(null);
        setMicHeld(false);
        setHint(getString(R.string.hold_to_talk), false);
        paintWelcome();
    }

    /** 发送文件后的本地用户气泡。 */
    public void onUserFile(String text, String fileName, String materialId,
                           boolean pending) {
        // Needs at least a caption or a file name; if both are blank there is nothing to show.
        if ((text == null || text.isBlank()) && (fileName == null || fileName.isBlank())) return;
        recognitionPending = false;
        busy = true;
        String body = text == null ? "" : text.trim();
        // An empty caption is replaced with a default sentence built from the file name.
        if (body.isBlank()) body = getString(R.string.chat_file_send_default, fileName);
        // The bubble is marked both as a file message and as rollback-locked, so it can never get
        // the edit button.
        submittingUserBubble = addBubble(body, true, "", true, fileName, materialId, true);
        unacceptedUserBubble = null;
        // A file message freezes everything up to and including itself, so earlier messages lose
        // editing and undo.
        lockRollbackUpToLatestFile();
        // With pending true the placeholder shows a processing-wait line at once; otherwise it
        // uses the delayed thinking hints.
        showPendingBubble(pending ? getString(R.string.chat_file_processing_wait) : null);
        setMicHeld(false);
        setHint(getString(R.string.hold_to_talk), false);
        paintWelcome();
    }

    /** 把材料 ID 挂到刚发送的文件块上，点按可打开材料详情。 */
    public void attachSentFileMaterialId(String materialId) {
        // Makes the file chip of the in-flight bubble open material details once the server
        // assigns an id. Nothing happens without a submitting bubble or a non-blank id.
        if (submittingUserBubble == null || materialId == null || materialId.isBlank()) return;
        // Only bubbles created with a file attachment contain a chip with this tag; a text-only
        // bubble returns here.
        android.view.View chip = submittingUserBubble.findViewWithTag("sentFileChip");
        if (chip == null) return;
        chip.setOnClickListener(view -> startActivity(
                MaterialDetailActivity.intent(requireContext(), materialId)));
    }

    /** 提交未被接受时保留用户气泡，再次发送同一文字时复用。 */
    public void onUnacceptedSubmission() {
        // The host did not accept the submission. The waiting state is cleared, but the user
        // bubble stays so a retry with the same text can reuse it.
        busy = false;
        recognitionPending = false;
        removePendingBubble();
        // Handing the bubble over before clearing the submitting slot is what lets onUser
        // recognise a retry.
        unacceptedUserBubble = submittingUserBubble;
        submittingUserBubble = null;
        // The kept bubble is again the latest user row, so it may regain the edit button.
        refreshLastMessageEdit();
        setMicHeld(false);
        setHint(getString(R.string.hold_to_talk), false);
        paintWelcome();
    }

    /**
     * Any child counts as content, including dividers, quota cards and placeholders, not only
     * messages.
     */
    public boolean hasConversationContent() {
        if (getView() == null) return false;
        LinearLayout list = getView().findViewById(R.id.threadList);
        return list.getChildCount() > 0;
    }

    /**
     * True while any job, transcription or hold gesture is in progress.
     */
    public boolean hasActiveInput() {
        return busy || recognitionPending || holding;
    }

    /**
     * A turn counts as rendered only when the same operation id has the same version, so a newer
     * version of an already drawn turn is redrawn. The argument must not be null.
     */
    public boolean hasRenderedTurn(com.cyrotor.secretary.assistant.AssistantTurnDto turn) {
        var rendered = renderedTurns.get(turn.operationId());
        return rendered != null && Objects.equals(rendered.version(), turn.version());
    }

    /**
     * Renders a turn that arrived while the user may be reading older messages. If the thread was
     * not scrolled to the bottom, the previous scroll offset is restored after layout instead of
     * jumping down.
     */
    public void appendIncomingTurn(String correlationId,
                                   com.cyrotor.secretary.assistant.AssistantTurnDto turn,
                                   java.util.List<com.cyrotor.secretary.assistant.ProcessStep> steps,
                                   String user) {
        if (getView() == null) return;
        ScrollView scroll = getView().findViewById(R.id.threadScroll);
        // canScrollVertically(1) is false exactly when nothing lies below the viewport.
        boolean atBottom = !scroll.canScrollVertically(1);
        int position = scroll.getScrollY();
        restoreTurn(correlationId, turn, steps, user);
        // Posted so the restore runs after restoreTurn's additions and their own scroll-down posts
        // have been queued, which puts the user back at the same offset.
        if (!atBottom) scroll.post(() -> scroll.scrollTo(0, position));
    }

    /**
     * Scrolls to the row whose tag is the bubble key for this operation. Nothing happens when no
     * such row is on screen.
     */
    public void scrollToOperation(String operationId) {
        if (getView() == null) return;
        ScrollView scroll = getView().findViewById(R.id.threadScroll);
        View target = getView().findViewWithTag(
                com.cyrotor.secretary.assistant.OperationBubbleKey.fromOperationId(operationId));
        // Posted because a freshly added row has no top position until it has been laid out.
        if (target != null) scroll.post(() -> scroll.smoothScrollTo(0, target.getTop()));
    }

    /** 重新呈现刷新与重连后的同一操作。 */
    public void restoreTurn(String operationId,
                            com.cyrotor.secretary.assistant.AssistantTurnDto turn,
                            java.util.List<com.cyrotor.secretary.assistant.ProcessStep> steps) {
        // Uses the turn's own source text as the user line. A null turn passes an empty string,
        // and the four-argument overload then returns without drawing.
        restoreTurn(operationId, turn, steps, turn == null ? "" : turn.sourceText());
    }

    public void restoreTurn(String operationId,
                            com.cyrotor.secretary.assistant.AssistantTurnDto turn,
                            java.util.List<com.cyrotor.secretary.assistant.ProcessStep> steps,
                            String user) {
        // Redraws a turn after a refresh or reconnect along the live path: user source bubble,
        // process placeholder with its steps, then either the finished result or the resumed
        // waiting state.
        if (getView() == null || turn == null) return;
        // A sent file always locks rollback, even if the turn's own lock flag is false.
        boolean fileMessage = turn.arguments().hasSentFile();
        boolean locked = turn.arguments().rollbackLocked() || fileMessage;
        // restoreSource skips the bubble if a row with this operation's marker already exists, so
        // repeated restores do not duplicate the question.
        restoreSource(turn.operationId(), user,
                fileMessage, turn.arguments().attachmentName(),
                turn.arguments().effectiveAttachmentId(), locked);
        // Opens a placeholder only when none is open, so restoring onto a live placeholder keeps
        // it.
        beginProcess();
        showProcess(steps);
        // A settled turn is finished immediately, using the coordinator's receipt text as the
        // fallback reply when no card is shown.
        if (turn.status().settled()) {
            onJobFinished(new com.cyrotor.secretary.assistant.AssistantOperationResult(
                            operationId, turn),
                    com.cyrotor.secretary.assistant.AssistantCoordinator.receipt(
                            requireContext(), turn));
        } else {
            // An unsettled turn goes back to waiting: busy, placeholder and stop button, plus its
            // status label unless that label is one of the generic progress strings setStatus
            // ignores.
            resumeProcessing();
            setStatus(turn.statusLabel(), false);
        }
        // Applied after the result is drawn, so undo controls in the restored cards are hidden
        // too.
        if (locked) lockRollbackUpToLatestFile();
        paintWelcome();
    }

    /** 恢复刷新前已提交的用户问题，保证结果位置仍有其来源。 */
    public void restoreSource(String operationId, String user) {
        restoreSource(operationId, user, false, "", "", false);
    }

    /**
     * Re-adds the user question for an operation so its result still has a source above it. A
     * blank question is skipped unless the turn is a file message.
     */
    public void restoreSource(String operationId, String user,
                              boolean fileMessage, String fileName,
                              String materialId, boolean rollbackLocked) {
        // For file messages, an empty question is allowed because the file name supplies the
        // bubble text.
        if (getView() == null || ((user == null || user.isBlank()) && !fileMessage)) return;
        LinearLayout list = getView().findViewById(R.id.threadList);
        // The marker "user-operation:<id>" is the duplicate check; a second call for the same id
        // adds nothing.
        String marker = "user-operation:" + operationId;
        if (list.findViewWithTag(marker) == null) {
            String text = user == null ? "" : user;
            // For a file message with no caption, for example an upload named "plan.pdf", the
            // bubble shows the default file-sent sentence with that name, or a generic label when
            // the name is blank.
            if (text.isBlank() && fileMessage) {
                String name = fileName == null || fileName.isBlank()
                        ? getString(R.string.chat_file_sent_label) : fileName;
                text = getString(R.string.chat_file_send_default, name);
            }
            addBubble(text, true, marker, fileMessage, fileName, materialId, rollbackLocked);
        }
        // The lock is applied even when the bubble already existed, so the restored state always
        // includes the lock.
        if (rollbackLocked) lockRollbackUpToLatestFile();
        paintWelcome();
    }

    /** 开始识别时显示转写中的占位气泡。 */
    public void onRecognitionStarted() {
        // The transcribing placeholder is shown only when no job owns the thread. While busy, the
        // existing placeholder for the running job is left as it is.
        if (!busy) {
            recognitionPending = true;
            showPendingBubble(getString(R.string.transcribing));
        }
        setHint(getString(R.string.hold_to_talk), false);
    }

    /** 识别取消时移除转写占位。 */
    public void onRecognitionCancelled() {
        // The placeholder is removed only if this recognition created it; during a busy job the
        // job's placeholder stays.
        if (recognitionPending && !busy) removePendingBubble();
        recognitionPending = false;
    }

    /** 同步外层语音入口的录音状态。 */
    public void onExternalRecordingState(boolean recording) {
        // Mirrors a recording started from outside this fragment onto the mic button's pressed
        // state.
        if (getView() == null) return;
        holding = recording;
        setMicHeld(recording);
        setHint(getString(R.string.hold_to_talk), false);
    }

    /** 识别失败：结束占位气泡，可重试时提供重试操作。 */
    public void onRecognitionFailed(String reason) {
        // While a job is running, a recognition failure does not touch the thread: it shows the
        // reason, or the generic text, as a notice and returns.
        if (busy) {
            setHint(reason == null || reason.isBlank()
                    ? getString(R.string.recognize_failed) : reason, true);
            return;
        }
        recognitionPending = false;
        busy = false;
        finishPendingBubble(reason == null || reason.isBlank()
                ? getString(R.string.recognize_failed) : reason, true);
        // Offers Retry in an error notice when the account's voice runtime says the last utterance
        // can be retried.
        if (getActivity() instanceof HomeHost host) {
            var state = com.cyrotor.secretary.assistant.ConversationRuntime
                    .forAccount(requireContext(), host.session()).voice;
            // The retry action is bound to this runtime instance's retry method.
            if (state.canRetry()) {
                AppNotice.errorAction(requireActivity(), reason,
                        getString(R.string.retry), state::retry);
            }
        }
        setHint(getString(R.string.hold_to_talk), false);
    }

    /**
     * Ends the current attempt with a quota card at the end of the thread, not tied to any
     * operation.
     */
    public void onQuotaExceeded() {
        busy = false;
        setMicHeld(false);
        // The blank id means no existing row is replaced and any open process bubble is preserved
        // under the plain "process" tag.
        addQuotaCard("");
        paintWelcome();
    }

    /**
     * Shows the conversation-quota card with an upgrade button. With an operation id, it takes the
     * place of that operation's existing row at the same position. The reset time is filled in
     * later by loadQuotaTiming.
     */
    private void addQuotaCard(String operationId) {
        // Called first so the reasoning shown so far stays as its own row above the card instead
        // of being lost.
        preserveProcessBubble(operationId);
        if (getView() == null) return;
        LinearLayout list = getView().findViewById(R.id.threadList);
        // Only a non-blank id can identify a row to replace.
        View previous = operationId.isBlank()
                ? null : list.findViewWithTag(operationId);
        // For example, if the operation's row sits at index 5, it is removed and the card goes in
        // at index 5; with no such row the card is appended.
        int insertAt = previous == null ? list.getChildCount() : list.indexOfChild(previous);
        if (previous != null) list.removeView(previous);
        LinearLayout card = new LinearLayout(requireContext());
        if (!operationId.isBlank()) card.setTag(operationId);
        // upsertAssistantBubble recognises quota cards by this id and replaces them when a plain
        // reply for the same operation arrives.
        card.setId(R.id.quotaChatCard);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(12), dp(16), dp(4));
        card.setBackgroundResource(R.drawable.bg_quota_notice);

        TextView message = new TextView(requireContext());
        message.setText(R.string.quota_conversation_exhausted);
        message.setTextColor(requireContext().getColor(R.color.danger));
        message.setTextSize(15f);
        card.addView(message, new LinearLayout.LayoutParams(-1, -2));

        TextView reset = new TextView(requireContext());
        // paintQuotaTiming finds this line by its tag; it stays hidden until a reset time is
        // known.
        reset.setTag("quotaTiming");
        reset.setTextSize(13f);
        reset.setTextColor(requireContext().getColor(R.color.muted));
        reset.setPadding(0, dp(4), 0, 0);
        reset.setVisibility(View.GONE);
        card.addView(reset, new LinearLayout.LayoutParams(-1, -2));

        // 升级入口靠右对齐。
        TextView primary = new TextView(requireContext());
        primary.setText(getString(R.string.account_plan_upgrade,
                getString(R.string.account_plan_tier_pro)));
        com.cyrotor.secretary.ui.ActionUi.danger(primary);
        primary.setTextSize(14f);
        primary.setGravity(Gravity.CENTER_VERTICAL);
        primary.setMinHeight(dp(48));
        primary.setOnClickListener(value -> startActivity(
                AccountPlanActivity.proUpgradeIntent(requireContext())));
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-2, -2);
        actionParams.gravity = Gravity.END;
        card.addView(primary, actionParams);
        list.addView(card, insertAt);
        // The lookup is shared by all quota cards in the list; any running lookup makes this call
        // a no-op.
        loadQuotaTiming(list);
        scrollDown();
    }

    /**
     * Fetches when the conversation quota resets and writes it into the quota cards. It skips a
     * signed-out account or a lookup already running. The network calls run on io; results return
     * to the main thread and are applied only if the same list is still shown for the same
     * account.
     */
    private void loadQuotaTiming(LinearLayout list) {
        Context applicationContext = requireContext().getApplicationContext();
        com.cyrotor.secretary.session.SessionStore store =
                new com.cyrotor.secretary.session.SessionStore(applicationContext);
        String account = store.accountId();
        // Returns before setting the in-flight flag, so a skipped call leaves the flag unchanged.
        if (account.isBlank() || loadingQuotaTiming) return;
        com.cyrotor.secretary.network.ApiClient api = store.api();
        // Set on the main thread before submitting; the posted completion clears it on the main
        // thread, whether or not the lookup succeeded.
        loadingQuotaTiming = true;
        io.execute(() -> {
            String text = null;
            try {
                com.cyrotor.secretary.network.dto.BillingApiDtos.Subscription subscription =
                        api.currentSubscription();
                if (subscription.status()
                        == com.cyrotor.secretary.network.dto.AccountProtocolDto.SubscriptionStatus.ACTIVE) {
                    // A trial ends with its subscription cycle, so its end time comes from the
                    // subscription itself; paid tiers read the cycle end from usage, which costs a
                    // second request.
                    boolean trial = subscription.serviceTier()
                            == com.cyrotor.secretary.network.dto.AccountProtocolDto.ServiceTier.TRIAL;
                    // The usage request is made only for non-trial tiers.
                    Instant end = trial ? subscription.cycleEnd() : api.usage().cycleEnd();
                    // A missing or past end time yields no text, so the timing line stays hidden.
                    if (end != null && end.isAfter(Instant.now())) {
                        // Formatted in the account's zone with a month-day-time pattern; the trial
                        // and paid cases use different wording around the same time value.
                        String reset = DateTimeFormatter.ofPattern("M月d日 HH:mm", Locale.CHINA)
                                .format(end.atZone(com.cyrotor.secretary.session.AccountZones.of(store)));
                        text = applicationContext.getString(trial
                                ? R.string.account_plan_trial_cycle
                                : R.string.quota_conversation_reset, reset);
                    }
                }
            } catch (Exception error) {
                // Any failure, including an inactive subscription read, leaves the text null and
                // is logged at debug level only.
                android.util.Log.d("SecretaryFragment", "Could not read the quota cycle", error);
            }
            String result = text;
            // Views may only change on the UI thread, so the result is posted back there through
            // the main looper.
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                loadingQuotaTiming = false;
                // The list identity and account checks drop results for a view that has been
                // rebuilt or an account that has changed since the lookup started.
                if (result != null && getView() != null
                        && list == getView().findViewById(R.id.threadList)
                        && account.equals(store.accountId())) {
                    paintQuotaTiming(list, result);
                }
            });
        });
    }

    /**
     * Writes the same reset text into every quota card in the list. Each card's timing line
     * becomes visible only for a non-blank value.
     */
    private void paintQuotaTiming(LinearLayout list, String value) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView timing = list.getChildAt(i).findViewWithTag("quotaTiming");
            if (timing != null) {
                timing.setText(value);
                timing.setVisibility(value.isBlank() ? View.GONE : View.VISIBLE);
            }
        }
    }

    /** 保留已完成轮次，并用分隔带标出新的主题。 */
    public void beginNewCommand() {
        // A blank title makes the divider show the current time instead.
        beginNewCommand("");
    }

    /** 清空对话与处理状态。 */
    public void resetConversation() {
        // Cleared before the view check, so turn and hint state resets even while no view exists.
        renderedTurns.clear();
        cancelWaitHints();
        unacceptedUserBubble = null;
        submittingUserBubble = null;
        // Without a view there are no rows to remove; the remaining fields are reset only when the
        // thread is actually cleared.
        if (getView() == null) return;
        ((LinearLayout) getView().findViewById(R.id.threadList)).removeAllViews();
        pendingBubble = null;
        submittingUserBubble = null;
        lastMessageEdit = null;
        busy = false;
        liveProcessText.clear();
        liveProcessRoutes.clear();
        processSteps = null;
        paintWelcome();
    }

    /**
     * Adds a divider marking a new topic. It is skipped on an empty thread, so a conversation
     * never starts with a divider. A blank title becomes a time-stamped default.
     */
    public void beginNewCommand(String title) {
        if (getView() == null) return;
        LinearLayout list = getView().findViewById(R.id.threadList);
        // Nothing to separate yet.
        if (list.getChildCount() == 0) return;
        View divider = getLayoutInflater().inflate(
                R.layout.item_command_divider, list, false);
        TextView label = divider.findViewById(R.id.commandDividerLabel);
        if (label != null) {
            String displayTitle = title == null ? "" : title.trim();
            if (displayTitle.isBlank()) {
                // The time comes from the account's zone when a session is available, and from the
                // product default zone otherwise.
                ZoneId zone = getActivity() instanceof HomeHost host
                        ? com.cyrotor.secretary.session.AccountZones.of(host.session())
                        : com.cyrotor.secretary.shared.ProductDefaults.DEFAULT_TIME_ZONE;
                displayTitle = getString(R.string.new_matter_divider,
                        DateTimeFormatter.ofPattern("HH:mm")
                                .format(com.cyrotor.secretary.session.AccountZones
                                        .localTime(Clock.systemUTC(), zone)));
            }
            label.setText(displayTitle);
        }
        // After the divider is added, the oldest rows are removed from the top until 24 remain;
        // the addBubble and showPendingBubble paths apply the same limit.
        list.addView(divider);
        while (list.getChildCount() > 24) list.removeViewAt(0);
        scrollDown();
    }

    /**
     * Ends waiting with a plain reply. Blank text removes the placeholder; otherwise the
     * placeholder, or a new bubble, shows the user-facing text in danger or ink colour.
     */
    public void onReply(String text, boolean failed) {
        busy = false;
        submittingUserBubble = null;
        setMicHeld(false);
        // Removing, rather than leaving an empty bubble, keeps silent replies from adding a row.
        if (text == null || text.isBlank()) removePendingBubble();
        else finishPendingBubble(DisplayText.userFacing(text), failed);
        // Blank and failed shows the not-done notice. Failed with text gives an empty hint, which
        // setHint turns into the hidden resting prompt because the text is already in the thread.
        // Success also rests.
        String hint = failed && (text == null || text.isBlank())
                ? getString(R.string.not_done)
                : failed ? "" : getString(R.string.hold_to_talk);
        setHint(hint, failed);
        paintWelcome();
    }

    /**
     * Renders a finished operation. A FAILED turn becomes a quota card or a failure bubble.
     * Otherwise the result model picks the view: an authorization card if any card asks for
     * authorization, a result card if the model shows one, the fallback text if given, else
     * nothing. Evidence panels follow, and the turn is recorded for read acknowledgement.
     */
    public void onJobFinished(com.cyrotor.secretary.assistant.AssistantOperationResult result,
                              String fallbackReply) {
        busy = false;
        com.cyrotor.secretary.assistant.SecretaryResultModel model = null;
        submittingUserBubble = null;
        setMicHeld(false);

        // The bubble key ties every row for this operation together, so the placeholder, cards and
        // evidence panel can find one another.
        String operationId = com.cyrotor.secretary.assistant.OperationBubbleKey.from(result);
        // A failed turn skips model parsing entirely.
        if (result != null && result.turn().status()
                == com.cyrotor.secretary.assistant.OperationStatusDto.FAILED) {
            var turn = result.turn();
            // Quota failures get the upgrade card in place of the placeholder; other failures show
            // the failure receipt, or the generic failure text when it is blank.
            if (com.cyrotor.secretary.assistant.OperationUi.quotaExceeded(turn)) {
                addQuotaCard(operationId);
            } else {
                String message = com.cyrotor.secretary.assistant.OperationUi.failedReceipt(
                        turn.message(), turn.error());
                finishPendingBubble(DisplayText.userFacing(message.isBlank()
                        ? getString(R.string.process_failed) : message), true, operationId);
            }
            // Recorded even on failure, so a redraw with the same version is skipped and the
            // failure counts as seen.
            renderedTurns.put(turn.operationId(), turn);
            acknowledgeVisibleReplies();
            setHint(getString(R.string.hold_to_talk), false);
            paintWelcome();
            return;
        }
        if (result != null) {
            // Parsing is isolated, so a malformed turn becomes a failure reply instead of crashing
            // the thread.
            try {
                model = com.cyrotor.secretary.assistant.SecretaryResultModel.parse(result.turn());
            } catch (RuntimeException error) {
                Log.e("SecretaryFragment", "Unable to build completed result", error);
                // The placeholder is removed first, so onReply has none to reuse and appends a new
                // failure bubble at the end.
                removePendingBubble();
                onReply(getString(R.string.process_failed), true);
                return;
            }
        }
        // An authorization card takes priority over any result card, even when the model would
        // also show one.
        if (result != null && result.turn().cards().stream().anyMatch(card ->
                card.kind() == com.cyrotor.secretary.assistant.AssistantActionCardDto.Kind.AUTHORIZE)) {
            removePendingBubble(operationId);
            addNoteAuthorizationCard(operationId);
        } else if (model != null && model.showCard()) {
            // The reasoning bubble is kept as its own row above the card instead of being replaced
            // by it.
            preserveProcessBubble(operationId);
            addResultCard(result, model);
        } else if (fallbackReply != null && !fallbackReply.isBlank()) {
            // The fallback text fills the placeholder tagged with this operation, or updates or
            // adds a tagged bubble.
            finishPendingBubble(DisplayText.userFacing(fallbackReply), false, operationId);
        } else {
            removePendingBubble(operationId);
        }
        if (result != null) {
            try {
                // Runs after the reply row exists, because the panel is inserted right after the
                // row tagged with the reply key and is dropped when that row is missing.
                addEvidenceFromTurn(result.turn());
            } catch (RuntimeException error) {
                Log.e("SecretaryFragment",
                        "Unable to render evidence, operation=" + result.turn().operationId(), error);
                onReply(getString(R.string.process_failed), true);
                return;
            }
            // A version is stored only after rendering succeeds, so an evidence failure leaves the
            // turn eligible for another attempt.
            renderedTurns.put(result.turn().operationId(), result.turn());
            acknowledgeVisibleReplies();
            // A locked or file-carrying turn freezes every message up to it.
            if (result.turn().arguments().rollbackLocked()
                    || result.turn().arguments().hasSentFile()) {
                lockRollbackUpToLatestFile();
            }
        }
        setHint(getString(R.string.hold_to_talk), false);
        paintWelcome();
    }

    /** 在回复下方重建来源证据面板，并保留原有展开状态。 */
    private void addEvidenceFromTurn(com.cyrotor.secretary.assistant.AssistantTurnDto turn) {
        // Rebuilds this turn's evidence panel, keeping whether its item list was expanded. A blank
        // reply key means there is no row to attach to.
        if (turn == null || getView() == null) return;
        String replyId = com.cyrotor.secretary.assistant.OperationBubbleKey
                .fromOperationId(turn.operationId());
        if (replyId.isBlank()) return;
        String panelTag = "evidence:" + replyId;
        LinearLayout list = getView().findViewById(R.id.threadList);
        View existing = list.findViewWithTag(panelTag);
        // Child 1 of a panel is the items container built by addEvidencePanel, so its visibility
        // is the expanded state.
        boolean expanded = existing instanceof ViewGroup group && group.getChildCount() > 1
                && group.getChildAt(1).getVisibility() == View.VISIBLE;
        if (existing != null) list.removeView(existing);
        // The new panel takes the saved expanded state, so a redraw does not collapse what the
        // user opened.
        addEvidencePanel(panelTag, replyId, turn.arguments().sources(), expanded);
    }

    /**
     * Applies a status line. Failure goes through onReply; generic progress strings are ignored so
     * the thinking display stays. Any other text is shown in the placeholder, or in the hint row
     * when no placeholder is open.
     */
    public void setStatus(String text, boolean failed) {
        // A failed status counts as the job's final reply.
        if (failed) {
            onReply(text, true);
        } else if (text == null || text.isBlank()
                || getString(R.string.pending_processing).equals(text)
                || getString(R.string.processing).equals(text)
                || getString(R.string.assistant_thinking).equals(text)
                || getString(R.string.assistant_understanding_status).equals(text)
                || getString(R.string.assistant_job_queued).equals(text)
                || getString(R.string.assistant_restoring).equals(text)
                || getString(R.string.assistant_processing_leave).equals(text)) {
            // These labels carry no new information beyond the placeholder's own thinking display,
            // so they are not shown.
            return;
        } else if (pendingBubble != null) {
            // A concrete status replaces the timed hints, so the pending reveals are cancelled.
            cancelWaitHints();
            View reasoning = pendingBubble.findViewWithTag("reasoningBlock");
            // A reasoning block that never received text would only show a bare title above the
            // status, so it is hidden.
            if (reasoning != null
                    && ((TextView) reasoning.findViewWithTag("bubbleReasoning")).length() == 0) {
                reasoning.setVisibility(View.GONE);
            }
            TextView statusText = pendingBubble.findViewById(R.id.bubbleText);
            statusText.setText(text);
            pendingBubble.findViewById(R.id.bubbleContainer).setVisibility(View.VISIBLE);
            pendingBubble.setVisibility(View.VISIBLE);
        } else if (!getString(R.string.recognizing).equals(text)) {
            // The recognizing label is excluded because onState already shows it on the voice
            // button itself.
            setHint(text, false); // 「录音中」等语音瞬态继续留在入口区。
        }
    }

    /** 等待期间在消息流占位；无文字时延迟显示思考提示。 */
    private void showPendingBubble(String text) {
        // Any earlier placeholder is removed first, so only one is ever open. Live reasoning from
        // the previous attempt is dropped with it.
        removePendingBubble();
        if (getView() == null) return;
        // Must follow removePendingBubble, which sets the flag to true on its way out.
        processSettled = false;
        liveProcessText.clear();
        liveProcessRoutes.clear();
        LinearLayout list = getView().findViewById(R.id.threadList);
        // Inflated without attaching; it is added to the list further down.
        pendingBubble = getLayoutInflater().inflate(R.layout.item_loading_bubble, list, false);
        ((LinearLayout) pendingBubble).setGravity(Gravity.START);
        View bubbleContainer = pendingBubble.findViewById(R.id.bubbleContainer);
        bubbleContainer.setBackgroundResource(R.drawable.bg_bubble_in);
        bubbleContainer.setPadding(dp(14), dp(12), dp(14), dp(12));
        // The container wraps its content up to the message width, rather than filling the row.
        bubbleContainer.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
        ((TextView) pendingBubble.findViewById(R.id.bubbleText)).setMaxWidth(messageContentWidth());
        ((TextView) pendingBubble.findViewById(R.id.bubbleText)).setText(text);
        // With no text, the bubble starts hidden and the three delayed runnables reveal the
        // thinking title and hints. With text, for example the transcribing label, it is visible
        // at once.
        if (text == null) {
            pendingBubble.setVisibility(View.GONE);
            bubbleContainer.setVisibility(View.GONE);
            waitHints.postDelayed(revealThinkingTitle, THINKING_TITLE_DELAY_MS);
            waitHints.postDelayed(revealThinkingHint, THINKING_HINT_DELAY_MS);
            waitHints.postDelayed(revealProcessingHint, PROCESSING_HINT_DELAY_MS);
        }
        // The 24-row limit applies here too, dropping the oldest rows from the top.
        list.addView(pendingBubble);
        while (list.getChildCount() > 24) list.removeViewAt(0);
        scrollDown();
    }

    /**
     * Idempotent: it reuses an open placeholder and otherwise opens one on the delayed-hint
     * timeline.
     */
    public void beginProcess() {
        if (pendingBubble == null) showPendingBubble(null);
    }

    /** 只显示「思考中」标题。 */
    private void showTitleOnlyProcess() {
        // Reveals a reasoning block with only its title. The call is stale and ignored if the
        // placeholder is gone or the process has settled.
        if (pendingBubble == null || processSettled || getView() == null) return;
        // Auto-scroll happens only if the user was already at the bottom before the block grew.
        boolean wasBottom = !((ScrollView) requireView().findViewById(R.id.threadScroll))
                .canScrollVertically(1);
        // Creates the block on first use; the body stays hidden until reasoning text arrives.
        ensureReasoningBlock();
        pendingBubble.setVisibility(View.VISIBLE);
        if (wasBottom) scrollDown();
    }

    /** 在思考块中追加一行等待提示。 */
    private void appendGeneratedProcessLine(int textResId) {
        // Adds a timed wait line under the thinking title, kept in its own text view so real
        // reasoning never mixes with these lines.
        if (pendingBubble == null || processSettled || getView() == null) return;
        boolean wasBottom = !((ScrollView) requireView().findViewById(R.id.threadScroll))
                .canScrollVertically(1);
        // Also reveals the block if the title step has not run yet.
        LinearLayout box = ensureReasoningBlock();
        TextView text = box.findViewWithTag("bubbleReasoningWaitHint");
        // The wait-hint view goes at index 1, between the title and the reasoning body;
        // settleReasoning later removes it.
        if (text == null) {
            text = reasoningLine("bubbleReasoningWaitHint");
            box.addView(text, 1, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Lines are separated by newlines: after both hints the text reads thinking, then
        // processing on the next line.
        if (text.length() > 0) text.append("\n");
        text.append(getText(textResId));
        pendingBubble.setVisibility(View.VISIBLE);
        if (wasBottom) scrollDown();
    }

    /**
     * Cancels only reveals that have not run yet; lines already shown stay until settle or
     * removal.
     */
    private void cancelWaitHints() {
        waitHints.removeCallbacks(revealThinkingTitle);
        waitHints.removeCallbacks(revealThinkingHint);
        waitHints.removeCallbacks(revealProcessingHint);
    }

    /** 恢复进行中的处理状态。 */
    public void resumeProcessing() {
        // Marks the job busy so the stop button shows, and reuses or opens the placeholder.
        busy = true;
        beginProcess();
        paintStop();
    }

    /**
     * Redraws the reasoning body from finalized steps plus live per-round text, followed by a
     * route line naming at most four tool directions. The step list is remembered even when
     * nothing is drawn. A non-empty body replaces the wait hints and the status line.
     */
    public void showProcess(List<com.cyrotor.secretary.assistant.ProcessStep> steps) {
        if (getView() == null || pendingBubble == null) return;
        if (steps == null) return;
        // Builders created for phases other than reasoning stay empty, so they do not count as
        // live text.
        boolean hasLive = liveProcessText.values().stream()
                .anyMatch(sb -> sb.length() > 0);
        // Nothing to draw; the delayed hints keep running.
        if (steps.isEmpty() && !hasLive && liveProcessRoutes.isEmpty()) return;
        boolean wasBottom = !((ScrollView) requireView().findViewById(R.id.threadScroll))
                .canScrollVertically(1);
        // text collects reasoning lines; tools collects public tool names in first-seen order
        // without duplicates.
        StringBuilder text = new StringBuilder();
        LinkedHashSet<String> tools = new LinkedHashSet<>();
        for (com.cyrotor.secretary.assistant.ProcessStep step : steps) {
            collectPublicTools(tools, step.tool);
            String line = step.reasoning == null ? "" : step.reasoning.trim();
            appendProcessLine(text, line);
            // 定稿步骤是权威记录；同一轮的临时流只用于等待中的即时反馈，定稿后丢弃。
            if ("DECISION".equals(step.phase)) {
                // A DECISION step is final for its round, so that round's live text and route are
                // discarded and not shown twice.
                liveProcessText.remove(step.seq);
                liveProcessRoutes.remove(step.seq);
            }
        }
        // Live text from rounds without a decision follows the finalized lines, in ascending round
        // order.
        for (StringBuilder step : liveProcessText.values()) {
            appendProcessLine(text, step.toString().trim());
        }
        // Routes from live rounds add their tools after those from finalized steps.
        for (String route : liveProcessRoutes.values()) collectPublicTools(tools, route);
        // body is the final text: reasoning first, then the route line.
        StringBuilder body = new StringBuilder();
        appendProcessLine(body, text.toString());
        if (!tools.isEmpty()) {
            // 最多列出四个工具方向，其余以省略号表示。
            appendProcessLine(body, getString(R.string.assistant_route_path,
                    routeLabel(String.join(",", new ArrayList<>(tools)
                            .subList(0, Math.min(4, tools.size()))))
                            + (tools.size() > 4 ? "…" : "")));
        }
        // Kept even when body is empty, so later deltas can check which rounds are final.
        processSteps = new ArrayList<>(steps);
        // Returns before cancelling the hints, so a list without reasoning or tools leaves the
        // timed hints running.
        if (body.length() == 0) return;
        cancelWaitHints();
        // The status container is hidden because live reasoning now stands in for it.
        pendingBubble.findViewById(R.id.bubbleContainer).setVisibility(View.GONE);
        showLiveReasoning(body);
        pendingBubble.setVisibility(View.VISIBLE);
        if (wasBottom) scrollDown();
    }

    /** 流式增量追加到推理正文。 */
    public void showProcessDelta(int round, String phase, String delta) {
        // Merges one streamed fragment into the placeholder. It is ignored without a placeholder,
        // after settling, or when the fragment is empty.
        if (getView() == null || processSettled || pendingBubble == null
                || delta == null || delta.isEmpty()) return;
        // A phase fragment is a status label, so it goes through setStatus and not into the
        // reasoning text.
        if ("phase".equals(phase)) {
            setStatus(delta, false);
            return;
        }
        // Rounds below 1 are counted as round 1, so the stream can never create a key 0 or a
        // negative key.
        int key = Math.max(1, round);
        // 本轮已有定稿步骤时忽略迟到的增量。
        if (processSteps != null && processSteps.stream().anyMatch(step -> "DECISION".equals(step.phase)
                && step.seq == key)) return;
        // Created before the phase check, so an unknown phase can leave an empty builder;
        // showProcess skips blank text, so this has no visible effect.
        StringBuilder sb = liveProcessText.computeIfAbsent(key, ignored -> new StringBuilder());
        // A route fragment replaces the round's previous route; a reasoning fragment appends to
        // its text.
        if ("route".equals(phase)) {
            liveProcessRoutes.put(key, delta.trim());
        } else if ("reasoning".equals(phase)) {
            sb.append(delta);
        } else {
            return;
        }
        // Redraws with the remembered steps, or an empty list, so finalized lines stay visible
        // together with the live text.
        showProcess(processSteps == null ? java.util.Collections.emptyList() : processSteps);
    }

    /**
     * Splits a comma list, trims each name and adds every non-empty one except the four internal
     * assistant tools. For example, "event_create, ask_user,event_create" adds only event_create.
     */
    private static void collectPublicTools(Set<String> target, String rawTools) {
        if (rawTools == null) return;
        for (String rawTool : rawTools.split(",")) {
            String tool = rawTool.trim();
            // These four are conversation mechanics rather than user-facing tool directions.
            if (!tool.isEmpty() && !Set.of("discover_capabilities", "load_capabilities",
                    "ask_user", "respond_to_user").contains(tool)) target.add(tool);
        }
    }

    /**
     * Appends a line, adding a newline only if the target does not already end with one. Null or
     * blank lines are skipped, so "a" plus "b" gives "a\nb", while "a" plus " " leaves "a".
     */
    private static void appendProcessLine(StringBuilder target, String line) {
        if (target == null || line == null || line.isBlank()) return;
        // Checking the last character keeps an already terminated line from gaining a blank line.
        if (target.length() > 0 && target.charAt(target.length() - 1) != '\n') target.append('\n');
        target.append(line);
    }

    /** 将工具方向写成用户语言，而不是暴露内部工具名。 */
    private String routeLabel(String value) {
        // Each comma item is trimmed and lower-cased before lookup, so "Event_Create" and
        // "event_create" get the same label. When no items remain, the default route label is
        // used.
        java.util.ArrayList<String> labels = new java.util.ArrayList<>();
        for (String raw : value.split(",")) {
            String item = raw.trim().toLowerCase(java.util.Locale.ROOT);
            if (!item.isBlank()) labels.add(routeToolLabel(item));
        }
        // Labels are joined with a localized separator, not a fixed comma.
        return labels.isEmpty()
                ? getString(R.string.assistant_route_default)
                : String.join(getString(R.string.assistant_route_separator), labels);
    }

    /**
     * Turns one tool name into a user-facing phrase of verb plus object. The object comes from the
     * first matching domain prefix, and the verb from the text after that prefix.
     */
    private String routeToolLabel(String item) {
        // The four internal tools have fixed phrases of their own.
        return switch (item) {
            case "discover_capabilities" -> getString(R.string.assistant_route_discover_capabilities);
            case "load_capabilities" -> getString(R.string.assistant_route_load_capabilities);
            case "ask_user" -> getString(R.string.assistant_route_prepare_clarification);
            case "respond_to_user" -> getString(R.string.assistant_route_respond);
            default -> {
                String domain = "";
                // An exact match or a match followed by an underscore counts. "events" does not
                // match "event", so it becomes an unknown domain.
                for (String candidate : ROUTE_DOMAINS) {
                    if (item.equals(candidate) || item.startsWith(candidate + "_")) {
                        domain = candidate;
                        break;
                    }
                }
                // Maps the domain to the type key that TypeLabels understands; an unknown domain
                // gives an empty type.
                String type = switch (domain) {
                    case "note" -> "NOTE";
                    case "checklist" -> "LIST";
                    case "person" -> "PERSON";
                    case "ledger" -> "LEDGER";
                    case "ledger_book" -> "LEDGER_BOOK";
                    case "ledger_share" -> "LEDGER_SHARE";
                    case "person_memory" -> "PERSON_MEMORY";
                    case "self_memory" -> "SELF";
                    case "matter" -> "MATTER";
                    case "event" -> "EVENT"; case "schedule" -> "SCHEDULE"; case "notice" -> "NOTICE";
                    case "inbox" -> "INBOX"; case "search" -> "SEARCH";
                    default -> "";
                };
                // A resource id of 0 means no label exists for the type.
                int resource = TypeLabels.resource(type);
                // Self memory has its own label; any type without a label gets the generic related
                // label.
                String label = "self_memory".equals(domain) ? getString(R.string.assistant_route_self_memory)
                        : resource == 0 ? getString(R.string.assistant_route_related)
                        : getString(resource);
                // The action is the uppercase text after "domain_". An exact domain or an unknown
                // domain has no action. For example, "checklist_list" gives LIST.
                String action = domain.isBlank() || item.length() == domain.length()
                        ? "" : item.substring(domain.length() + 1).toUpperCase(java.util.Locale.ROOT);
                // Reading verbs share one phrase, deletions share another, and any other or empty
                // action falls back to the generic use phrase.
                yield switch (action) {
                    case "CREATE" -> getString(R.string.assistant_route_create, label);
                    case "QUERY", "SEARCH", "READ", "LIST" -> getString(R.string.assistant_route_query, label);
                    case "UPDATE" -> getString(R.string.assistant_route_update, label);
                    case "REMOVE", "DELETE" -> getString(R.string.assistant_route_delete, label);
                    default -> getString(R.string.assistant_route_use, label);
                };
            }
        };
    }

    /**
     * Returns the placeholder's reasoning block, creating it once. It holds a title toggle and a
     * hidden body, and is inserted at index 0 so it sits above the status container. The pending
     * bubble must be non-null.
     */
    private LinearLayout ensureReasoningBlock() {
        ViewGroup bubble = (ViewGroup) pendingBubble;
        LinearLayout existing = bubble.findViewWithTag("reasoningBlock");
        // Looked up by tag, so repeated calls for the same placeholder share one block.
        if (existing != null) return existing;
        LinearLayout box = new LinearLayout(requireContext());
        box.setTag("reasoningBlock");
        box.setOrientation(LinearLayout.VERTICAL);
        TextView toggle = new TextView(requireContext());
        toggle.setTag("bubbleReasoningToggle");
        toggle.setText(R.string.assistant_thinking);
        toggle.setTextSize(12f);
        toggle.setTextColor(requireContext().getColor(R.color.muted));
        toggle.setMinHeight(dp(48));
        toggle.setGravity(Gravity.CENTER_VERTICAL);
        toggle.setCompoundDrawablePadding(dp(4));
        box.addView(toggle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The body stays hidden until showLiveReasoning gives it text.
        TextView body = reasoningLine("bubbleReasoning");
        body.setVisibility(View.GONE);
        box.addView(body, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Each tap flips based on the body's current visibility, so the toggle works in both
        // directions.
        toggle.setOnClickListener(ignored -> setReasoningExpanded(
                box, body.getVisibility() != View.VISIBLE));
        // 正文出现前标题不可点按。
        toggle.setClickable(false);
        // Index 0 keeps the reasoning above the status or answer text in the same bubble.
        bubble.addView(box, 0,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        return box;
    }

    /**
     * A muted, capped-width text view tagged for later lookup; used for both the body and the
     * wait-hint line.
     */
    private TextView reasoningLine(String tag) {
        TextView newBody = new TextView(requireContext());
        newBody.setTag(tag);
        newBody.setTextSize(13f);
        newBody.setTextColor(requireContext().getColor(R.color.muted));
        newBody.setLineSpacing(dp(3), 1f);
        // Matches assistant bubble width, so the reasoning wraps like a reply.
        newBody.setMaxWidth(messageContentWidth());
        return newBody;
    }

    /**
     * Writes live reasoning into the block. The body is expanded automatically only the first time
     * it gets text, so a user who collapsed it keeps it collapsed as more text streams in.
     */
    private void showLiveReasoning(CharSequence text) {
        LinearLayout box = ensureReasoningBlock();
        box.setVisibility(View.VISIBLE);
        TextView body = box.findViewWithTag("bubbleReasoning");
        // An empty body means this is the first text; after that its visibility is left to the
        // user.
        if (body.length() == 0) body.setVisibility(View.VISIBLE);
        body.setText(text);
        TextView toggle = box.findViewWithTag("bubbleReasoningToggle");
        // The title becomes tappable only now that there is a body to expand.
        toggle.setClickable(true);
        // 箭头随正文展开状态切换。
        toggle.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
                body.getVisibility() == View.VISIBLE ? R.drawable.ic_chevron_down
                        : R.drawable.ic_disclosure_right, 0);
    }

    /** 切换思考正文展开状态，并保持锚点在视口中的位置。 */
    private void setReasoningExpanded(LinearLayout box, boolean expanded) {
        // Shows or hides the reasoning body and wait line, then corrects the scroll so a chosen
        // anchor keeps its place on screen while content above or below it changes height.
        View container = box.getParent() instanceof ViewGroup parent
                ? parent.findViewById(R.id.bubbleContainer) : null;
        // When collapsing with the status container visible, the anchor is that container below
        // the block; otherwise it is the block's first child, the title.
        View anchor = !expanded && container != null && container.isShown()
                ? container : box.getChildAt(0);
        // The anchor's window position is captured before the change for comparison after layout.
        int[] before = new int[2];
        anchor.getLocationInWindow(before);
        ScrollView scroll = requireView().findViewById(R.id.threadScroll);
        int previousScroll = scroll.getScrollY();
        View body = box.findViewWithTag("bubbleReasoning");
        body.setVisibility(expanded ? View.VISIBLE : View.GONE);
        View hint = box.findViewWithTag("bubbleReasoningWaitHint");
        if (hint != null) hint.setVisibility(expanded ? View.VISIBLE : View.GONE);
        ((TextView) box.findViewWithTag("bubbleReasoningToggle"))
                .setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
                        expanded ? R.drawable.ic_chevron_down : R.drawable.ic_disclosure_right, 0);
        // Runs after layout so the anchor's new position is known.
        scroll.post(() -> {
            int[] after = new int[2];
            anchor.getLocationInWindow(after);
            // Shifts the scroll by however far the anchor moved, floored at 0. For example, an
            // anchor at y=900 with scroll 300 that moves to 700 gives a new scroll of 100.
            scroll.scrollTo(0, Math.max(0, after[1] + previousScroll - before[1]));
        });
    }

    /** 推理结束：标题改为思考用时并收起正文。 */
    private void settleReasoning() {
        // Ends the reasoning display. The wait line is removed, an empty block is hidden, and a
        // non-empty block gets a title showing how long thinking took, with its body collapsed.
        if (pendingBubble == null) return;
        LinearLayout box = pendingBubble.findViewWithTag("reasoningBlock");
        // Runs once per process; a block that was never created has nothing to settle.
        if (processSettled || box == null) return;
        View hint = box.findViewWithTag("bubbleReasoningWaitHint");
        if (hint != null) box.removeView(hint);
        TextView body = box.findViewWithTag("bubbleReasoning");
        TextView toggle = box.findViewWithTag("bubbleReasoningToggle");
        // Without reasoning text, the whole block, title included, is hidden.
        if (body == null || body.length() == 0) {
            box.setVisibility(View.GONE);
            return;
        }
        // A null total means the steps have no usable timing, and the unavailable wording is
        // shown.
        Long duration = com.cyrotor.secretary.assistant.ProcessStep.totalDurationMillis(processSteps);
        String durationText;
        if (duration == null) {
            durationText = getString(R.string.thinking_duration_unavailable);
        } else {
            // Rounds up to whole seconds, with a minimum of 1: 400 ms shows as 1 s, and 61 500 ms
            // becomes 62 s, shown as 1 min 2 s.
            long seconds = Math.max(1L, (duration + 999L) / 1000L);
            durationText = seconds >= 60L
                    ? getString(R.string.thinking_duration_minutes, seconds / 60L, seconds % 60L)
                    : getString(R.string.thinking_duration_seconds, seconds);
        }
        toggle.setText(durationText);
        // 已完成显示摘要；点击后展开推理正文。
        toggle.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
                R.drawable.ic_disclosure_right, 0);
        body.setVisibility(View.GONE);
    }

    /** 消息正文的最大宽度。 */
    private int messageContentWidth() {
        // Uses the thread's measured width, or the screen width minus 32 dp before the first
        // layout.
        View list = getView() == null ? null : getView().findViewById(R.id.threadList);
        int available = list == null || list.getWidth() <= 0
                ? getResources().getDisplayMetrics().widthPixels - dp(32)
                : list.getWidth();
        // Bubbles take 86% of the width and text leaves 28 dp for padding, with a floor of 120 dp.
        // For example, a 400 px list at density 1 gives 316 px.
        int bubble = Math.round(available * 0.86f);
        return Math.max(dp(120), bubble - dp(28));
    }

    /** 结束思考过程并收起正文。 */
    public void collapseProcess() {
        // Stops the timed hints and settles the title before the live state is cleared;
        // settleReasoning still needs processSteps for the duration.
        cancelWaitHints();
        settleReasoning();
        processSteps = null;
        liveProcessText.clear();
        liveProcessRoutes.clear();
        // Set last, because settleReasoning skips an already settled block.
        processSettled = true;
    }

    /** 把本轮思考过程保留为独立消息行，以操作标签区分。 */
    private void preserveProcessBubble(String operationId) {
        // Turns the open placeholder into a plain row that keeps only the reasoning, so a card can
        // appear below it. A placeholder tagged for another operation is left alone.
        if (pendingBubble == null) return;
        // A blank id preserves any placeholder; a non-blank id preserves only an untagged
        // placeholder or one with that tag.
        if (!operationId.isBlank()
                && pendingBubble.getTag() != null && !operationId.equals(pendingBubble.getTag())) {
            return;
        }
        // The prefixed tag keeps the row out of searches by operation id, so addResultCard and
        // addNoteAuthorizationCard do not remove it when clearing that id's rows.
        String preservedTag = operationId.isBlank()
                ? "process" : "process:" + operationId;
        ViewParent parent = pendingBubble.getParent();
        ViewGroup group = parent instanceof ViewGroup viewGroup ? viewGroup : null;
        // An older preserved row with the same tag is removed, so a retry leaves only one
        // reasoning row per operation.
        View previous = group == null ? null : group.findViewWithTag(preservedTag);
        if (previous != null && previous != pendingBubble) {
            group.removeView(previous);
        }
        pendingBubble.setTag(preservedTag);
        View bubble = pendingBubble.findViewById(R.id.bubbleContainer);
        // The bubble background and padding are removed, so what remains looks like a note, not a
        // message.
        bubble.setBackground(null);
        bubble.setPadding(0, dp(2), 0, dp(2));
        // Settles the duration title and collapses the body before the text check below.
        collapseProcess();
        View progress = pendingBubble.findViewById(R.id.bubbleProgress);
        if (progress != null) progress.setVisibility(View.GONE);
        TextView text = pendingBubble.findViewById(R.id.bubbleText);
        if (text != null) text.setVisibility(View.GONE);
        TextView reasoning = pendingBubble.findViewWithTag("bubbleReasoning");
        // With no reasoning text the row would be empty, so it is removed entirely.
        if ((reasoning == null || reasoning.length() == 0) && group != null) {
            group.removeView(pendingBubble);
        }
        // The placeholder slot is released, so later replies create new rows instead of
        // overwriting this one.
        pendingBubble = null;
        processSteps = null;
        processSettled = true;
        scrollDown();
    }

    private void finishPendingBubble(String text, boolean failed) {
        // A blank id finishes whatever placeholder is open.
        finishPendingBubble(text, failed, "");
    }

    private void finishPendingBubble(String text, boolean failed, String operationId) {
        // Writes the final text into the open placeholder when the ids are compatible: blank,
        // untagged, or equal. Otherwise the text goes to an existing or new bubble tagged with the
        // operation.
        if (pendingBubble != null && (operationId.isBlank()
                || pendingBubble.getTag() == null || operationId.equals(pendingBubble.getTag()))) {
            // Tagging the finished row lets upsertAssistantBubble update it later by operation id.
            if (!operationId.isBlank()) pendingBubble.setTag(operationId);
            collapseProcess();
            pendingBubble.setVisibility(View.VISIBLE);
            pendingBubble.findViewById(R.id.bubbleContainer).setVisibility(View.VISIBLE);
            View progress = pendingBubble.findViewById(R.id.bubbleProgress);
            if (progress != null) progress.setVisibility(View.GONE);
            TextView txt = pendingBubble.findViewById(R.id.bubbleText);
            txt.setText(text);
            // Danger colour marks a failure; ink is the normal reply colour.
            txt.setTextColor(requireContext().getColor(failed ? R.color.danger : R.color.ink));
            pendingBubble = null;
            processSteps = null;
            scrollDown();
        } else upsertAssistantBubble(text, failed, operationId);
    }

    private void removePendingBubble() {
        // A blank id removes any open placeholder.
        removePendingBubble("");
    }

    private void removePendingBubble(String operationId) {
        if (pendingBubble == null) return;
        // A placeholder already tagged for another operation is kept.
        if (!operationId.isBlank()
                && pendingBubble.getTag() != null && !operationId.equals(pendingBubble.getTag())) return;
        cancelWaitHints();
        ViewParent parent = pendingBubble.getParent();
        // Detached through its actual parent, so a placeholder already removed from the list is
        // handled too.
        if (parent instanceof ViewGroup group) group.removeView(pendingBubble);
        pendingBubble = null;
        processSteps = null;
        liveProcessText.clear();
        liveProcessRoutes.clear();
        processSettled = true;
    }

    /**
     * Places reply text for an operation without a placeholder. It updates that operation's newest
     * row in place, replaces a result or quota card with a plain bubble, or adds a new tagged
     * bubble.
     */
    private void upsertAssistantBubble(String text, boolean failed, String operationId) {
        // addBubble returns null for blank text or a missing view, so this branch never adds a
        // visible row and the null check skips the colouring.
        if (getView() == null || text == null || text.isBlank()) {
            if (operationId.isBlank()) {
                View row = addBubble(text, false);
                if (row != null && failed) {
                    ((TextView) row.findViewById(R.id.bubbleText)).setTextColor(
                            requireContext().getColor(R.color.danger));
                }
            }
            return;
        }
        // Rows are searched newest first, so the latest row for the operation wins.
        if (!operationId.isBlank()) {
            LinearLayout list = getView().findViewById(R.id.threadList);
            // Tag equality is the only match; the preserved "process:" rows never match a bare id.
            for (int i = list.getChildCount() - 1; i >= 0; i--) {
                View row = list.getChildAt(i);
                if (operationId.equals(row.getTag())) {
                    // A card cannot show a plain reply, so it is removed and a tagged bubble is
                    // appended at the end of the thread, not at the card's old index.
                    if (row.getId() == R.id.quotaChatCard
                            || row.findViewById(R.id.resultCard) != null) {
                        // 同一操作的结果卡或额度卡被替换为普通回复气泡。
                        list.removeView(row);
                        View replacement = addBubble(text, false, operationId);
                        ((TextView) replacement.findViewById(R.id.bubbleText)).setTextColor(
                                requireContext().getColor(failed ? R.color.danger : R.color.ink));
                        scrollDown();
                        return;
                    }
                    // Other tagged rows are bubbles; their text and colour change and any progress
                    // spinner is hidden.
                    TextView txt = row.findViewById(R.id.bubbleText);
                    if (txt != null) {
                        txt.setText(text);
                        txt.setTextColor(requireContext().getColor(failed ? R.color.danger : R.color.ink));
                    }
                    View progress = row.findViewById(R.id.bubbleProgress);
                    if (progress != null) progress.setVisibility(View.GONE);
                    return;
                }
            }
            // No row exists for the operation, so a new tagged bubble gets the text.
            View row = addBubble(text, false, operationId);
            ((TextView) row.findViewById(R.id.bubbleText)).setTextColor(
                    requireContext().getColor(failed ? R.color.danger : R.color.ink));
            return;
        }
        // Without an id the reply is a new untagged bubble.
        View row = addBubble(text, false);
        if (row != null && failed) {
            ((TextView) row.findViewById(R.id.bubbleText)).setTextColor(
                    requireContext().getColor(R.color.danger));
        }
    }

    /**
     * Sends a question through the host, exactly as if it had been typed; with any other activity
     * nothing happens.
     */
    public void askFromComposer(String q) {
        if (getActivity() instanceof HomeHost host) {
            host.submitToSecretary(q);
        }
    }

    /** 渲染来源证据面板作为助手消息后的独立表面。 */
    private void addEvidencePanel(String panelTag, String replyTag,
                                  List<com.cyrotor.secretary.assistant.AssistantEvidenceDto> evidence,
                                  boolean expanded) {
        // Builds a collapsible source list inserted directly after the reply row. The summary line
        // toggles the list; within the list only the first three sources show until "view all" is
        // tapped. An empty list, or a missing reply row, adds nothing.
        if (getView() == null || evidence == null || evidence.isEmpty()) return;
        LinearLayout list = getView().findViewById(R.id.threadList);

        LinearLayout panel = new LinearLayout(requireContext());
        panel.setTag(panelTag);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.START);
        // Fixed at 280 dp wide, independent of message width.
        LinearLayout.LayoutParams panelLp = new LinearLayout.LayoutParams(
                Math.round(280 * getResources().getDisplayMetrics().density),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        panelLp.topMargin = dp(8);
        panelLp.bottomMargin = dp(8);

        // 摘要
        TextView summary = new TextView(requireContext());
        // The summary shows the total source count, hidden items included.
        summary.setText(getString(R.string.evidence_count, evidence.size()));
        summary.setTextColor(requireContext().getColor(R.color.muted));
        summary.setTextSize(12f);
        summary.setMinHeight(dp(36));
        summary.setGravity(Gravity.CENTER_VERTICAL);
        summary.setPadding(0, 0, 0, 0);
        panel.addView(summary);

        // 证据列表，默认只显示前三条
        LinearLayout items = new LinearLayout(requireContext());
        items.setOrientation(LinearLayout.VERTICAL);
        // The initial state comes from the caller, so a rebuild can keep an expanded list open.
        items.setVisibility(expanded ? View.VISIBLE : View.GONE);
        // For example, five sources give rows 0 to 2 visible and rows 3 and 4 hidden, followed by
        // the view-all row at index 5.
        for (int i = 0; i < evidence.size(); i++) {
            TextView itemView = evidenceRow(evidence.get(i));
            if (i >= 3) itemView.setVisibility(View.GONE);
            items.addView(itemView);
        }
        // The view-all row exists only when something is hidden behind it.
        if (evidence.size() > 3) {
            TextView expand = new TextView(requireContext());
            expand.setText(R.string.evidence_view_all);
            expand.setTextColor(requireContext().getColor(R.color.muted));
            expand.setTextSize(13f);
            expand.setGravity(Gravity.CENTER_VERTICAL);
            expand.setMinHeight(Math.round(getResources().getDimension(R.dimen.touch_min)));
            expand.setPadding(Math.round(getResources().getDisplayMetrics().density * 8), 0,
                    Math.round(getResources().getDisplayMetrics().density * 8), 0);
            // Flips rows 3 onward between visible and hidden. The row's own Boolean tag records
            // the state, and a missing tag counts as collapsed.
            expand.setOnClickListener(v -> {
                Object tag = expand.getTag();
                // Before the first tap the tag is null, which reads as not showing all.
                boolean showAll = tag instanceof Boolean b && b;
                for (int i = 3; i < evidence.size(); i++) {
                    items.getChildAt(i).setVisibility(showAll ? View.GONE : View.VISIBLE);
                }
                expand.setTag(!showAll);
                expand.setText(showAll ? R.string.evidence_view_all : R.string.evidence_collapse);
            });
            items.addView(expand);
        }

        panel.addView(items);
        // Tapping the summary hides or shows the whole items container, including the view-all
        // row.
        summary.setOnClickListener(v -> items.setVisibility(
                items.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));

        // The panel belongs right below its reply; without that row there is no valid place for
        // it, so it is discarded.
        View reply = list.findViewWithTag(replyTag);
        int position = reply == null ? -1 : list.indexOfChild(reply);
        // indexOfChild returns -1 for a detached view, and that is handled the same way as a
        // missing row.
        if (position < 0) return;
        list.addView(panel, position + 1, panelLp);
        scrollDown();
    }

    /**
     * One tappable source row: type and title, then date and location when present, then a
     * one-line summary, capped at four lines. The source must give non-null date and location.
     */
    private TextView evidenceRow(com.cyrotor.secretary.assistant.AssistantEvidenceDto source) {
        String type = source.type();
        String title = source.title();
        String summary = source.summary();
        String date = source.date();
        String location = source.location();
        Context context = requireContext();
        TextView itemView = new TextView(context);
        // Type and title share a localized template as the first line.
        StringBuilder categoryAndTitle = new StringBuilder(getString(R.string.type_and_title, type, title));
        if (!date.isBlank()) categoryAndTitle.append('\n').append(date);
        if (!location.isBlank()) categoryAndTitle.append('\n').append(location);
        // The summary is flattened to one line, so the four-line cap leaves room for the other
        // lines.
        categoryAndTitle.append("\n").append(DisplayText.oneLine(summary));
        itemView.setText(categoryAndTitle.toString());
        itemView.setTextColor(requireContext().getColor(R.color.ink));
        itemView.setTextSize(13f);
        itemView.setMaxLines(4);
        int pad = Math.round(getResources().getDisplayMetrics().density * 8);
        itemView.setPadding(pad, pad, pad, pad);
        itemView.setBackgroundResource(android.R.drawable.list_selector_background);
        String targetType = source.targetType();
        String targetId = source.targetId();
        // Opens the source's detail screen; when no route can open it, an error notice is shown
        // instead.
        itemView.setOnClickListener(v -> {
            if (!DetailRoutes.open(requireContext(), targetType, targetId, title)) {
                setHint(getString(R.string.today_action_unavailable), true);
            }
        });
        return itemView;
    }

    /**
     * Sends the trimmed composer text. Empty text is refused unless a file is waiting, in which
     * case an empty question is sent with the file.
     */
    private void sendTyped() {
        if (!(getActivity() instanceof HomeHost host)) return;
        if (getView() == null) return;
        EditText input = getView().findViewById(R.id.askInput);
        // Trimming means leading and trailing spaces are never sent.
        String q = input.getText().toString().trim();
        boolean hasFile = getActivity() instanceof HomeActivity home && home.hasPendingFile();
        // Shows the please-input error as a notice and keeps the composer as it is.
        if (q.isBlank() && !hasFile) { setHint(getString(R.string.please_input), true); return; }
        // Clearing the input fires the watcher, which would save an empty draft anyway; the
        // explicit save keeps the order clear before the host submits.
        input.setText("");
        host.session().saveSecretaryDraft("");
        host.submitToSecretary(q);
    }

    /**
     * Example chips behave like a prefilled draft that the user can still edit before sending.
     */
    private void useExample(String text) { setDraft(text); }

    /**
     * A plain untagged bubble.
     */
    private View addBubble(String text, boolean outgoing) {
        return addBubble(text, outgoing, "");
    }

    private View addBubble(String text, boolean outgoing, String replyId) {
        return addBubble(text, outgoing, replyId, false, "", "", false);
    }

    /**
     * Adds a chat bubble, returning null when there is no view or when the text is blank and the
     * message is not a file. Outgoing bubbles get a copy button, an optional file chip above the
     * text, and possibly the edit button. The thread is trimmed to 24 rows afterwards.
     */
    private View addBubble(String text, boolean outgoing, String replyId,
                           boolean fileAttachment, String fileName, String materialId,
                           boolean rollbackLocked) {
        // A file message may have blank text because the chip carries its meaning.
        if (getView() == null || ((text == null || text.isBlank()) && !fileAttachment)) return null;
        LinearLayout list = getView().findViewById(R.id.threadList);
        View bubble = getLayoutInflater().inflate(R.layout.item_bubble, list, false);
        // The tag is the operation key later searches match on; blank ids leave the bubble
        // untagged.
        if (replyId != null && !replyId.isBlank()) bubble.setTag(replyId);
        // Keyed tags sit alongside the plain tag, so the file and lock flags never overwrite the
        // operation id.
        if (fileAttachment) bubble.setTag(R.id.tag_file_attachment_message, Boolean.TRUE);
        // Every file message is locked as well, which is why refreshLastMessageEdit never offers
        // editing on one.
        if (rollbackLocked || fileAttachment) bubble.setTag(R.id.tag_rollback_locked, Boolean.TRUE);
        TextView tv = bubble.findViewById(R.id.bubbleText);
        tv.setText(text);
        tv.setTextColor(requireContext().getColor(R.color.ink));
        // Outgoing and incoming bubbles differ in background and alignment; only incoming ones are
        // width-capped and padded here.
        tv.setBackgroundResource(outgoing ? R.drawable.bg_bubble_out : R.drawable.bg_bubble_in);
        // Incoming bubbles wrap up to the shared message width.
        if (!outgoing) {
            tv.setMaxWidth(messageContentWidth());
            tv.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
            tv.setPadding(dp(14), dp(12), dp(14), dp(12));
        }
        LinearLayout row = (LinearLayout) bubble;
        row.setGravity(outgoing ? Gravity.END : Gravity.START);
        // The file and its caption are one message, so the chip goes inside the same row rather
        // than into a separate bubble.
        if (outgoing && fileAttachment) {
            // 文件与说明同属一条用户消息；文件块作为该消息内的可点行，不拆成第二条消息。
            LinearLayout attachment = new LinearLayout(requireContext());
            attachment.setTag("sentFileChip");
            attachment.setOrientation(LinearLayout.HORIZONTAL);
            attachment.setGravity(Gravity.CENTER_VERTICAL);
            attachment.setBackgroundResource(R.drawable.bg_material_reference);
            attachment.setPadding(dp(10), dp(8), dp(12), dp(8));
            ImageView icon = new ImageView(requireContext());
            icon.setImageResource(R.drawable.ic_material_file);
            icon.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            attachment.addView(icon, new LinearLayout.LayoutParams(dp(18), dp(18)));
            TextView name = new TextView(requireContext());
            name.setText(fileName == null || fileName.isBlank()
                    ? getString(R.string.chat_file_sent_label) : fileName);
            name.setTextColor(requireContext().getColor(R.color.ink));
            name.setTextSize(14f);
            name.setMaxLines(1);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setPadding(dp(6), 0, 0, 0);
            attachment.addView(name, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            if (materialId != null && !materialId.isBlank()) {
                attachment.setClickable(true);
                attachment.setFocusable(true);
                attachment.setOnClickListener(view -> startActivity(
                        MaterialDetailActivity.intent(requireContext(), materialId)));
            }
            LinearLayout.LayoutParams attachParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            attachParams.bottomMargin = dp(4);
            // Index 0 puts the chip above the text inside the row.
            row.addView(attachment, 0, attachParams);
        }
        // Every outgoing bubble gets an actions strip; its tag is also how other code tells user
        // rows apart from assistant rows.
        if (outgoing) {
            LinearLayout actions = new LinearLayout(requireContext());
            actions.setOrientation(LinearLayout.HORIZONTAL);
            actions.setTag("userMessageActions");
            actions.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            ImageButton copy = messageAction(R.drawable.ic_copy, R.string.draft_copy);
            copy.setTag("messageCopy");
            // Copies the text the bubble was created with, even if its TextView changes later.
            copy.setOnClickListener(view -> {
                ClipboardManager clipboard = requireContext().getSystemService(ClipboardManager.class);
                if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText("", text));
            });
            actions.addView(copy, new LinearLayout.LayoutParams(dp(48), dp(48)));
            row.addView(actions);
        }
        // Rows are appended at the end; the 24-row limit is then applied by dropping the oldest.
        list.addView(bubble);
        while (list.getChildCount() > 24) list.removeViewAt(0);
        // A new user row may take the edit button from the previous one.
        if (outgoing) refreshLastMessageEdit();
        scrollDown();
        paintWelcome();
        return bubble;
    }

    /** 锁定最近一条文件或已锁定消息及其之前的消息：不可再编辑，已完成卡片隐藏撤销。 */
    public void lockRollbackUpToLatestFile() {
        // Locks every message up to the latest file or locked row, including the assistant rows
        // that answer it, so none of them can be edited or undone. Rows after the next user
        // message are not affected.
        if (getView() == null) return;
        LinearLayout list = getView().findViewById(R.id.threadList);
        // Ends as the index of the last child carrying either flag, or -1 when there is none.
        int lastFileMessage = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (Boolean.TRUE.equals(child.getTag(R.id.tag_file_attachment_message))
                    || Boolean.TRUE.equals(child.getTag(R.id.tag_rollback_locked))) lastFileMessage = i;
        }
        if (lastFileMessage < 0) return;
        // Starts at that row and extends through the following non-user rows until the next user
        // message.
        int rowLimit = lastFileMessage;
        // For example, rows [user, reply, file, reply, card, user, reply] give a last lock at
        // index 2 and a limit of 4.
        for (int i = lastFileMessage + 1; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.findViewWithTag("userMessageActions") != null) break;
            rowLimit = i;
        }
        // Each user row in range gets the lock tag, and the undo controls in any finished card in
        // range are hidden.
        for (int i = 0; i <= rowLimit; i++) {
            View child = list.getChildAt(i);
            if (child.findViewWithTag("userMessageActions") != null) {
                child.setTag(R.id.tag_rollback_locked, Boolean.TRUE);
            }
            hideFinishedUndoInTree(child);
        }
        // The latest user row may have just become locked, so the edit button is recomputed.
        refreshLastMessageEdit();
    }

    /**
     * Walks a subtree and, for each finished result card, hides its undo button. Its action row is
     * hidden too when the primary button is also gone, so no empty row is left.
     */
    private void hideFinishedUndoInTree(View view) {
        if (Boolean.TRUE.equals(view.getTag(R.id.tag_finished_result_card))) {
            View secondary = view.findViewById(R.id.resultSecondary);
            if (secondary != null) secondary.setVisibility(View.GONE);
            View primary = view.findViewById(R.id.resultPrimary);
            View actions = view.findViewById(R.id.resultActions);
            // The actions row is hidden only when neither of its buttons remains visible.
            if (actions != null && (primary == null || primary.getVisibility() == View.GONE)) {
                actions.setVisibility(View.GONE);
            }
        }
        // Recursion reaches cards nested inside multi-card parents and wrappers.
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                hideFinishedUndoInTree(group.getChildAt(index));
            }
        }
    }

    /** 只有最近一条用户消息在未锁定时提供编辑入口。 */
    private void refreshLastMessageEdit() {
        // Moves the single edit button to the newest user row, but only if that row is neither a
        // file message nor locked. Older rows never get it, even when the newest one is locked.
        ImageButton previous = lastMessageEdit;
        if (previous != null && previous.getParent() instanceof ViewGroup parent) parent.removeView(previous);
        lastMessageEdit = null;
        if (getView() == null) return;
        LinearLayout list = getView().findViewById(R.id.threadList);
        // Searching from the bottom, the first row with a user actions strip is the newest user
        // message.
        for (int i = list.getChildCount() - 1; i >= 0; i--) {
            View bubble = list.getChildAt(i);
            View actions = bubble.findViewWithTag("userMessageActions");
            if (!(actions instanceof LinearLayout group)) continue;
            // A locked newest row ends the search; the button is not moved to an earlier row.
            if (Boolean.TRUE.equals(bubble.getTag(R.id.tag_file_attachment_message))
                    || Boolean.TRUE.equals(bubble.getTag(R.id.tag_rollback_locked))) {
                return;
            }
            TextView text = bubble.findViewById(R.id.bubbleText);
            String query = text.getText().toString();
            lastMessageEdit = messageAction(R.drawable.ic_edit, R.string.message_edit_last);
            lastMessageEdit.setTag("lastMessageEdit");
            // The text is captured when the button is built, so the button puts this bubble's text
            // back into the composer.
            lastMessageEdit.setOnClickListener(view -> setDraft(query));
            group.addView(lastMessageEdit, new LinearLayout.LayoutParams(dp(48), dp(48)));
            return;
        }
    }

    /**
     * A 48 dp icon button tinted muted, with its description also used as the tooltip.
     */
    private ImageButton messageAction(int drawable, int description) {
        ImageButton button = new ImageButton(requireContext());
        button.setImageResource(drawable);
        button.setImageTintList(android.content.res.ColorStateList.valueOf(
                requireContext().getColor(R.color.muted)));
        button.setContentDescription(getString(description));
        button.setTooltipText(getString(description));
        button.setPadding(dp(15), dp(15), dp(15), dp(15));
        android.util.TypedValue outValue = new android.util.TypedValue();
        // The theme's borderless selectable background gives the button a ripple without a box.
        requireContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);
        button.setBackgroundResource(outValue.resourceId);
        return button;
    }

    /** 在助手气泡下方渲染候选、缺失值和明确确认控件。 */
    public void offerClarificationControls(
            List<com.cyrotor.secretary.assistant.AssistantActionCardDto> clarifications,
            ClarificationHandler handler) {
        // Replaces any clarification controls with a new group under the assistant reply. The
        // group holds direct fields and candidate choices, grouped by action, plus a submit button
        // when several fields must all be filled. Submissions go through a guard that disables the
        // group until the handler reports back.
        if (getView() == null || clarifications == null || handler == null) return;
        // Existing controls are cleared first, so at most one group is ever shown.
        clearClarificationControls();
        LinearLayout list = getView().findViewById(R.id.threadList);
        // The policy may find nothing selectable; the old controls are still removed in that case.
        if (!com.cyrotor.secretary.assistant.ClarificationControlPolicy.hasControls(clarifications)) return;
        // Counts selectable fields across every card; this is the number of values the submit
        // button waits for.
        int fieldCount = clarifications.stream()
                .mapToInt(card -> com.cyrotor.secretary.assistant.ClarificationControlPolicy
                        .selectableFields(card).size()).sum();
        // A single ENUM or DATE_TIME field with no candidate options is submitted as soon as it is
        // picked, with no submit button.
        boolean directField = fieldCount == 1
                && clarifications.stream().flatMap(card -> com.cyrotor.secretary
                .assistant.ClarificationControlPolicy.selectableFields(card).stream())
                .allMatch(field -> "ENUM".equals(field.controlType())
                        || "DATE_TIME".equals(field.controlType()))
                && clarifications.stream().allMatch(card -> card == null || card.options().isEmpty());

        // The whole group is found again by its tag when it needs to be removed.
        LinearLayout controls = new LinearLayout(requireContext());
        // 整组控件以标签识别，便于整体清除。
        controls.setTag("clarificationControls");
        controls.setOrientation(LinearLayout.VERTICAL);
        controls.setPadding(dp(14), dp(8), dp(14), dp(4));
        controls.setBackgroundResource(R.drawable.bg_today_card);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(4), 0, dp(12));
        controls.setLayoutParams(lp);
        // Wraps the caller's handler so the whole group is disabled during a submit. On failure it
        // re-enables the group and runs the stored submit updater, so the submit button reflects
        // whether the values are complete instead of staying enabled.
        ClarificationHandler guarded = (ref, id, values, callback) -> {
            setClarificationEnabled(controls, false);
            handler.submit(ref, id, values, success -> {
                // After success everything stays disabled; a new round of controls replaces the
                // group.
                if (!success) {
                    setClarificationEnabled(controls, true);
                    // The updater is present only when a submit footer was built.
                    Object continueUpdater = controls.getTag(R.id.tag_clarification_continue);
                    if (continueUpdater instanceof Runnable run) run.run();
                }
                callback.accept(success);
            });
        };
        // Groups are keyed by action id, so fields and candidate options of the same action share
        // one group. The values map is shared by every field control.
        java.util.LinkedHashMap<String, LinearLayout> directGroups = new java.util.LinkedHashMap<>();
        java.util.LinkedHashMap<String, String> directValues = new java.util.LinkedHashMap<>();
        // Fixed at render time; submit is enabled once this many distinct value keys are filled.
        int totalRequired = fieldCount;
        int visibleGroup = 0;
        for (var card : clarifications) {
            if (card == null) continue;
            for (var field : com.cyrotor.secretary.assistant.ClarificationControlPolicy
                    .selectableFields(card)) {
                String id = field.actionId();
                LinearLayout group = directGroups.get(id);
                if (group == null) {
                    group = new LinearLayout(requireContext());
                    group.setOrientation(LinearLayout.VERTICAL);
                    // Every group except the first gets top spacing.
                    group.setPadding(0, directGroups.isEmpty() ? 0 : dp(16), 0, 0);
                    directGroups.put(id, group);
                    controls.addView(group);
                    String type = typeLabel(field.actionType());
                    // An action title falls back to the card title. The type label is prefixed
                    // unless the title already starts with it: type "Reminder" with title "Call
                    // mom" reads through the type-and-title template.
                    String actionTitle = field.actionTitle().isBlank() ? card.title() : field.actionTitle();
                    String title = actionTitle;
                    // With no title at all, the type label alone names the group.
                    if (title.isBlank()) title = type;
                    else if (!type.isBlank() && !title.startsWith(type)) {
                        title = getString(R.string.type_and_title, type, title);
                    }
                    // Only the first group can lose its title: when it has none, or when it is the
                    // single direct field and its action title adds nothing beyond the type.
                    boolean omitSingleTitle = visibleGroup++ == 0
                            && (title.isBlank() || directField
                            && (actionTitle.isBlank() || actionTitle.equals(type)));
                    if (!omitSingleTitle) {
                        TextView action = new TextView(requireContext());
                        // visibleGroup has already been incremented, so the numbered fallback
                        // names groups starting from 1.
                        action.setText(title.isBlank()
                                ? getString(R.string.clarify_action_group, visibleGroup) : title);
                        action.setTextColor(requireContext().getColor(R.color.ink));
                        action.setTextSize(14f);
                        action.setTypeface(null, Typeface.BOLD);
                        action.setPadding(0, dp(4), 0, dp(6));
                        group.addView(action);
                    }
                }
                // Each field adds its own label and picker into its action's group.
                renderClarificationField(group, field, id, directValues,
                        directField, guarded);
            }
        }
        // Candidate options form a second pass, so in a shared group the candidates come after the
        // fields.
        java.util.LinkedHashMap<String, LinearLayout> candidateGroups = new java.util.LinkedHashMap<>();
        for (var card : clarifications) {
            if (card == null || card.options().isEmpty()) continue;
            for (var option : card.options()) {
                // Options without a label or a reference cannot be shown or submitted, so they are
                // skipped.
                if (option.label().isBlank() || option.ref().isBlank()) continue;
                String actionId = option.actionId();
                LinearLayout group = candidateGroups.get(actionId);
                if (group == null) {
                    // The candidate area reuses the action's field group when it has one, and only
                    // otherwise creates a group with its own header.
                    group = directGroups.get(actionId);
                    if (group == null) {
                        group = new LinearLayout(requireContext());
                        group.setOrientation(LinearLayout.VERTICAL);
                        controls.addView(group);
                        directGroups.put(actionId, group);
                        String type = typeLabel(option.actionType());
                        String title = option.actionTitle();
                        // The header is the type, the title, or both through the template, built
                        // as in the field pass.
                        if (!title.isBlank()) type = type.isBlank() || title.startsWith(type)
                                ? title : getString(R.string.type_and_title, type, title);
                        if (!type.isBlank()) {
                            TextView action = new TextView(requireContext());
                            action.setText(type);
                            action.setTextColor(requireContext().getColor(R.color.ink));
                            action.setTextSize(14f);
                            action.setTypeface(null, Typeface.BOLD);
                            action.setPadding(0, dp(4), 0, dp(6));
                            group.addView(action);
                        }
                    }
                    // The "choose a candidate" prompt is added once per action, before its first
                    // option.
                    candidateGroups.put(actionId, group);
                    TextView prompt = new TextView(requireContext());
                    prompt.setText(getString(R.string.clarify_choose_candidate));
                    prompt.setTextColor(requireContext().getColor(R.color.muted));
                    prompt.setTextSize(13f);
                    prompt.setPadding(0, dp(8), 0, dp(4));
                    group.addView(prompt);
                }
                TextView item = clarificationChoice(option.label());
                LinearLayout choiceGroup = group;
                // Picking a candidate highlights it and disables it, then submits its reference
                // together with a copy of any field values chosen so far. A failure re-enables it.
                item.setOnClickListener(view -> {
                    selectClarificationChoice(choiceGroup, item);
                    item.setEnabled(false);
                    // A copy, so later field changes do not alter a submission in progress.
                    java.util.Map<String, String> values = new java.util.LinkedHashMap<>(directValues);
                    guarded.submit(option.ref(), option.actionId(), values, success -> {
                        if (!success) item.setEnabled(true);
                    });
                });
                group.addView(item);
            }
        }

        // The submit footer is built only when there are fields and they are not submitted
        // implicitly.
        if (totalRequired > 0 && !directField) {
            TextView submit = clarificationAction(getString(R.string.clarify_submit));
            com.cyrotor.secretary.ui.ActionUi.primary(submit);
            submit.setGravity(Gravity.CENTER);
            submit.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            submit.setEnabled(false);
            LinearLayout footer = new LinearLayout(requireContext());
            LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            footerParams.topMargin = dp(8);
            footer.addView(submit, footerParams);
            controls.addView(footer);
            // Enabled once the number of filled value keys reaches the field count; picking the
            // same field again does not increase the count.
            Runnable refreshSubmit = () -> submit.setEnabled(
                    directValues.size() >= totalRequired);
            submit.setOnClickListener(view -> {
                submit.setEnabled(false);
                // Field-only submissions send no reference or action id. On failure the button is
                // re-enabled only if the values are still complete.
                guarded.submit("", "", new java.util.LinkedHashMap<>(directValues),
                        success -> submit.setEnabled(!success
                                && directValues.size() >= totalRequired));
            });
            // Stored on the group so updateClarificationContinue and the guard can refresh it
            // without holding a reference to the button.
            controls.setTag(R.id.tag_clarification_continue, refreshSubmit);
        }
        // The controls are appended after the latest reply and are not subject to the 24-row
        // limit.
        list.addView(controls);
        scrollDown();
    }

    /**
     * Replaces every row tagged with this operation with a protected-note card. Its verify button
     * stays disabled until offerNoteAuthorization enables it.
     */
    private void addNoteAuthorizationCard(String operationId) {
        if (getView() == null) return;
        LinearLayout list = getView().findViewById(R.id.threadList);
        // Backwards, so removals do not shift the indexes still to be checked.
        for (int i = list.getChildCount() - 1; i >= 0; i--) {
            if (operationId.equals(list.getChildAt(i).getTag())) list.removeViewAt(i);
        }
        LinearLayout card = new LinearLayout(requireContext());
        card.setOrientation(LinearLayout.VERTICAL);
        // Tagged with the operation, so a later card or reply for it can find and replace this
        // card.
        card.setTag(operationId);
        card.setBackgroundResource(R.drawable.bg_today_card);
        card.setPadding(dp(16), dp(14), dp(16), dp(4));
        // 卡片宽度与助手气泡一致。
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                messageContentWidth() + dp(28), ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.topMargin = dp(6);
        cardParams.bottomMargin = dp(6);
        card.setLayoutParams(cardParams);
        TextView title = new TextView(requireContext());
        title.setText(R.string.protected_note_title);
        title.setTextSize(16f);
        title.setTextColor(requireContext().getColor(R.color.ink));
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        android.graphics.drawable.Drawable icon = androidx.appcompat.content.res
                .AppCompatResources.getDrawable(requireContext(), R.drawable.ic_note_lock).mutate();
        icon.setTint(requireContext().getColor(R.color.muted));
        icon.setBounds(0, 0, dp(20), dp(20));
        title.setCompoundDrawablesRelative(icon, null, null, null);
        title.setCompoundDrawablePadding(dp(8));
        title.setGravity(Gravity.CENTER_VERTICAL);
        card.addView(title);
        TextView detail = new TextView(requireContext());
        detail.setText(R.string.note_chat_consent_summary);
        detail.setTextSize(14f);
        detail.setTextColor(requireContext().getColor(R.color.muted));
        detail.setPadding(0, dp(8), 0, dp(6));
        card.addView(detail);
        // Found later by this tag; disabled until the host provides an authorize action.
        TextView action = clarificationAction(getString(R.string.protected_note_chat_verify));
        action.setTag("noteAuthorizationButton");
        action.setEnabled(false);
        com.cyrotor.secretary.ui.ActionUi.text(action, R.color.ink);
        action.setGravity(Gravity.CENTER);
        action.setTextSize(15f);
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(48));
        actionParams.gravity = Gravity.END;
        action.setPadding(dp(10), 0, 0, 0);
        card.addView(action, actionParams);
        list.addView(card);
        scrollDown();
    }

    /**
     * Enables only the newest authorization button and points it at the given action.
     * clearClarificationControls runs first, which disables every authorization button and removes
     * clarification controls.
     */
    public void offerNoteAuthorization(Runnable authorize) {
        if (getView() == null) return;
        // Older buttons stay disabled, so only the newest card can be used.
        clearClarificationControls();
        LinearLayout list = getView().findViewById(R.id.threadList);
        // Searched from the bottom, so the first match is the newest card.
        for (int i = list.getChildCount() - 1; i >= 0; i--) {
            View action = list.getChildAt(i).findViewWithTag("noteAuthorizationButton");
            if (action == null) continue;
            action.setEnabled(true);
            action.setOnClickListener(value -> authorize.run());
            break;
        }
        scrollDown();
    }

    /** 递归启用或禁用控件树。 */
    private void setClarificationEnabled(View view, boolean enabled) {
        // Applies the same enabled state to a view and all its descendants.
        view.setEnabled(enabled);
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                setClarificationEnabled(group.getChildAt(i), enabled);
            }
        }
    }

    /** 移除澄清控件，并停用笔记授权按钮。 */
    public void clearClarificationControls() {
        // Removes clarification groups and disables every note authorization button.
        if (getView() == null) return;
        LinearLayout list = getView().findViewById(R.id.threadList);
        if (list == null) return;
        // Backwards, so removing a row does not skip the one after it.
        for (int i = list.getChildCount() - 1; i >= 0; i--) {
            View noteAuthorization = list.getChildAt(i).findViewWithTag("noteAuthorizationButton");
            if (noteAuthorization != null) noteAuthorization.setEnabled(false);
            if ("clarificationControls".equals(list.getChildAt(i).getTag())) {
                list.removeViewAt(i);
            }
        }
    }

    /** 渲染单个澄清字段：枚举选项，或日期/日期时间选择。 */
    private void renderClarificationField(
            LinearLayout controls,
            com.cyrotor.secretary.assistant.AssistantActionCardDto.Field field,
            String actionId,
            java.util.Map<String, String> values,
            boolean implicitConfirmation,
            ClarificationHandler submit) {
        // Adds one field's label and picker to its action group. Date fields offer suggested
        // times, relative delays and a full picker; ENUM fields offer one choice per option. A
        // pick either submits at once or refreshes the submit button.
        TextView label = new TextView(requireContext());
        label.setText(field.label());
        label.setTextColor(requireContext().getColor(R.color.muted));
        label.setTextSize(13f);
        LinearLayout.LayoutParams labels = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labels.topMargin = dp(6);
        controls.addView(label, labels);
        // 值以 actionId.fieldId 为键，归属到各自动作。
        String valueKey = actionId.isBlank() ? field.id() : actionId + "." + field.id();
        // DATE and DATE_TIME share this branch; the picker differs inside
        // chooseClarificationDateTime.
        if ("DATE_TIME".equals(field.controlType()) || "DATE".equals(field.controlType())) {
            var zone = getActivity() instanceof HomeHost host
                    ? com.cyrotor.secretary.session.AccountZones.of(host.session())
                    : com.cyrotor.secretary.shared.ProductDefaults.DEFAULT_TIME_ZONE;
            // One fixed now is used for all suggested times, so they are consistent with each
            // other.
            var now = Instant.now(Clock.systemUTC());
            var candidates = com.cyrotor.secretary.assistant.ClarificationControlPolicy
                    .timeChoices(field, zone, now);
            // Relative delays in minutes, turned into "N later" choices below.
            var laterMinutes = com.cyrotor.secretary.assistant.ClarificationControlPolicy
                    .followUpDelays(field);
            LinearLayout row = new LinearLayout(requireContext());
            row.setOrientation(LinearLayout.VERTICAL);
            // Adds a chip that stores the supplier's value when tapped, then marks only that chip
            // as selected.
            java.util.function.BiConsumer<String, java.util.function.Supplier<String>> addChoice =
                    (title, value) -> {
                        TextView chip = clarificationChoice(title);
                        row.addView(chip);
                        chip.setOnClickListener(view -> {
                            // The key includes the action id when there is one: action "a1" with
                            // field "due" stores under "a1.due", while a blank action id stores
                            // under "due".
                            values.put(valueKey, value.get());
                            selectClarificationChoice(row, chip);
                            // Implicit mode submits a copy immediately; otherwise only the submit
                            // button is refreshed.
                            if (implicitConfirmation) submit.submit("", "", new java.util.LinkedHashMap<>(values), completed -> {});
                            else updateClarificationContinue(controls);
                        });
                    };
            for (var candidate : candidates) addChoice.accept(
                    candidate.label(), candidate::value);

            // Delays under an hour are labelled in minutes and longer ones in whole hours, rounded
            // down: 30 gives 30 minutes, and 90 gives 1 hour.
            for (int laterMinute : laterMinutes) {
                // The label rounds, but the stored time still adds the exact number of minutes.
                String title = laterMinute < 60
                        ? getString(R.string.clarify_minutes_later, laterMinute)
                        : getString(R.string.clarify_hours_later, laterMinute / 60);
                // Computed when tapped, so "30 minutes later" counts from the tap, not from when
                // the controls were drawn.
                addChoice.accept(title, () -> Instant.now()
                        .plus(java.time.Duration.ofMinutes(laterMinute)).toString());
            }
            controls.addView(row);

            // The wording depends on context: a date field says select date; a date-time field
            // with no chips says select date and time; otherwise it says other time.
            TextView choose = clarificationAction(getString("DATE".equals(field.controlType())
                    ? R.string.clarify_select_date
                    : row.getChildCount() == 0 ? R.string.clarify_select_datetime
                    : R.string.clarify_other_time));
            choose.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_chevron_right, 0);
            controls.addView(choose);
            // The picker opens at the value already stored for this field, if any.
            choose.setOnClickListener(view -> chooseClarificationDateTime(field,
                    values.get(valueKey), selected -> {
                // The action text then shows the picked time in readable form.
                values.put(valueKey, selected); choose.setText(formatClarificationTime(selected));
                // A null selection clears every chip's highlight, since the picker value replaces
                // them.
                selectClarificationChoice(row, null);
                if (implicitConfirmation) submit.submit("", "",
                        new java.util.LinkedHashMap<>(values), completed -> {});
                else updateClarificationContinue(controls);
            }));
        } else if ("ENUM".equals(field.controlType())) {
            LinearLayout row = new LinearLayout(requireContext());
            row.setOrientation(LinearLayout.VERTICAL);
            // optionIds must hold an entry for every option index.
            for (int i = 0; i < field.options().size(); i++) {
                String value = field.options().get(i);
                // The stored value is the option id, not the displayed text.
                String optionId = field.optionIds().get(i);
                TextView chip = clarificationChoice(value);
                // Selecting stores the id, highlights the chip and then submits or refreshes, as
                // the date chips do.
                chip.setOnClickListener(view -> { values.put(valueKey, optionId);
                    selectClarificationChoice(row, chip);
                    if (implicitConfirmation) submit.submit("", "", new java.util.LinkedHashMap<>(values),
                            completed -> {});
                    else updateClarificationContinue(controls); });
                row.addView(chip);
            }
            controls.addView(row);
        }
    }

    /**
     * A choice row starts unselected and is tagged so selectClarificationChoice can find it.
     */
    private TextView clarificationChoice(String value) {
        TextView chip = clarificationAction(value);
        chip.setTag("clarificationChoice");
        paintClarificationChoice(chip, false);
        return chip;
    }

    /**
     * Highlights only the selected chip in the group; passing null clears them all. Views other
     * than choices are left alone.
     */
    private void selectClarificationChoice(LinearLayout group, TextView selected) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView chip
                    && "clarificationChoice".equals(chip.getTag())) {
                // Identity comparison, so exactly one chip is highlighted.
                paintClarificationChoice(chip, chip == selected);
            }
        }
    }

    /**
     * Colours the choice and swaps the check icon to match its selection state.
     */
    private void paintClarificationChoice(TextView choice, boolean selected) {
        com.cyrotor.secretary.ui.ActionUi.choice(choice, selected);
        choice.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
                selected ? R.drawable.ic_choice_checked : R.drawable.ic_choice_unchecked, 0);
    }

    /**
     * Runs the submit-enable updater stored on the outer controls container. The controls argument
     * is the action group, so its parent is the container that holds the tag.
     */
    private void updateClarificationContinue(View controls) {
        // A detached group has no parent, and then nothing happens.
        View parent = controls.getParent() instanceof View group ? group : null;
        Object updater = parent == null
                ? null : parent.getTag(R.id.tag_clarification_continue);
        if (updater instanceof Runnable run) run.run();
    }

    /**
     * Opens a date or date-time wheel seeded from the stored value, or else from the field's
     * suggestions. A date is returned as an ISO date; a date-time as an ISO instant in the
     * account's zone.
     */
    private void chooseClarificationDateTime(
            com.cyrotor.secretary.assistant.AssistantActionCardDto.Field field,
            String currentValue, Consumer<String> selected) {
        var zone = getActivity() instanceof HomeHost host
                ? com.cyrotor.secretary.session.AccountZones.of(host.session())
                : com.cyrotor.secretary.shared.ProductDefaults.DEFAULT_TIME_ZONE;
        // Starts at today in the account's zone; a suggested date replaces it only if it parses.
        LocalDate day = LocalDate.now(zone);
        try {
            // Parse failures are ignored, so a malformed suggestion keeps the day as today.
            if (!field.suggestedDate().isBlank()) day = LocalDate.parse(field.suggestedDate());
        } catch (Exception ignored) {}
        // Date-only fields skip the time defaults.
        if ("DATE".equals(field.controlType())) {
            if (currentValue != null && !currentValue.isBlank()) {
                // The stored value for a DATE field is the ISO date string this method produced
                // earlier.
                day = LocalDate.parse(currentValue);
            }
            WheelDateTimePicker.showDate(requireContext(), day,
                    value -> selected.accept(value.toString()));
            return;
        }
        // Time-of-day falls back to the product's morning default when the field gives none or an
        // unparsable one.
        LocalTime defaultTime = com.cyrotor.secretary.shared.ProductDefaults.DEFAULT_MORNING_TIME;
        try {
            if (!field.defaultTime().isBlank()) defaultTime = LocalTime.parse(field.defaultTime());
        } catch (Exception ignored) {}
        LocalDateTime initialTime = day.atTime(defaultTime);
        // A stored value is an instant, converted back to local time in the account's zone for the
        // wheel.
        if (currentValue != null && !currentValue.isBlank()) {
            initialTime = Instant.parse(currentValue).atZone(zone).toLocalDateTime();
        }
        // The chosen local time is converted to an instant in the same zone, so the value shown
        // and the value stored agree.
        WheelDateTimePicker.showDateTime(requireContext(), initialTime,
                value -> selected.accept(value.atZone(zone).toInstant().toString()));
    }

    /**
     * Shows an instant as "today HH:mm", "tomorrow HH:mm" or "YYYY-MM-DD HH:mm" in the account's
     * zone. A plain date uses the localized month-day pattern, and anything else is returned
     * unchanged.
     */
    private String formatClarificationTime(String value) {
        try {
            var zone = getActivity() instanceof HomeHost host
                    ? com.cyrotor.secretary.session.AccountZones.of(host.session())
                    : com.cyrotor.secretary.shared.ProductDefaults.DEFAULT_TIME_ZONE;
            // Parsing as an instant also tells the two value kinds apart: date-only strings fail
            // here and go to the fallback.
            var zoned = Instant.parse(value).atZone(zone);
            var today = LocalDate.now(zone);
            // Only today and tomorrow get words; any other day is shown as an ISO date.
            String day = zoned.toLocalDate().equals(today) ? getString(R.string.relative_day_today)
                    : zoned.toLocalDate().equals(today.plusDays(1))
                    ? getString(R.string.relative_day_tomorrow) : zoned.toLocalDate().toString();
            return day + " " + zoned.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm"));
        } catch (Exception ignored) {
            // The fallback handles the ISO dates produced by date-only pickers.
            try {
                return LocalDate.parse(value).format(DateTimeFormatter.ofPattern(
                        getString(R.string.date_md)));
            } catch (DateTimeParseException fallback) {
                return value;
            }
        }
    }

    /**
     * Empty text when TypeLabels has no resource for the type, so callers can treat the label as
     * optional.
     */
    private String typeLabel(String value) {
        int resource = TypeLabels.resource(value);
        return resource == 0 ? "" : getString(resource);
    }

    /**
     * A full-width, vertically centred text action with a drawable gap, shared by choices and
     * buttons.
     */
    private TextView clarificationAction(String value) {
        TextView action = new TextView(requireContext());
        action.setText(value);
        action.setTextSize(15f);
        com.cyrotor.secretary.ui.ActionUi.text(action);
        action.setPadding(0, dp(10), 0, dp(10));
        action.setCompoundDrawablePadding(dp(8));
        action.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        action.setGravity(Gravity.CENTER_VERTICAL);
        return action;
    }

    /** dp 转像素。 */
    private int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Replaces this operation's rows with a result container. Finished multi-step outcomes get one
     * card per visible action; everything else gets a single card for all of them.
     */
    private void addResultCard(com.cyrotor.secretary.assistant.AssistantOperationResult result,
                               com.cyrotor.secretary.assistant.SecretaryResultModel m) {
        if (getView() == null) return;
        LinearLayout list = getView().findViewById(R.id.threadList);
        // The same key the placeholder and bubbles use, so their rows are removed here; preserved
        // process rows carry a different tag and stay.
        String replyId = com.cyrotor.secretary.assistant.OperationBubbleKey.from(result);
        // Without a key nothing is removed, and the new container is untagged.
        if (!replyId.isBlank()) {
            for (int i = list.getChildCount() - 1; i >= 0; i--) {
                if (replyId.equals(list.getChildAt(i).getTag())) list.removeViewAt(i);
            }
        }
        List<com.cyrotor.secretary.assistant.AssistantActionCardDto> cards =
                com.cyrotor.secretary.assistant.VisibleResultCards.from(result.turn().cards());
        // 已完成的多项操作逐张成卡：仅首张显示回答，仅末张可撤销。
        LinearLayout parent = new LinearLayout(requireContext());
        parent.setOrientation(LinearLayout.VERTICAL);
        // Tagging the container lets upsertAssistantBubble and restoreConfirmationCard find this
        // result later.
        if (!replyId.isBlank()) parent.setTag(replyId);
        // For three finished cards, the first shows the answer, only the last may show undo, and
        // the middle one shows neither.
        if (m.isFinishedOutcome() && cards.size() > 1) {
            for (int i = 0; i < cards.size(); i++) {
                var card = cards.get(i);
                // Each card is parsed into its own model, so its title, meta and detail link
                // describe that action alone.
                var cardModel = com.cyrotor.secretary.assistant.SecretaryResultModel.parse(
                        result.turn(), card);
                // The arguments are primaryCard for index 0 and fallbackSecondary for the last
                // index.
                appendResultCard(parent, result, cardModel, List.of(card), i == 0,
                        i == cards.size() - 1);
            }
        } else {
            // A single card gets both the answer and the undo rights.
            appendResultCard(parent, result, m, cards, true, true);
        }
        // Appended at the end, not at the removed rows' old index.
        list.addView(parent);
        scrollDown();
        paintWelcome();
    }

    /**
     * Builds one result card: title, fields, answer, meta, an optional detail link, and primary
     * and secondary actions whose visibility depends on whether the outcome is finished. A card
     * with no answer, link or actions is not added.
     */
    private void appendResultCard(
            LinearLayout parent, com.cyrotor.secretary.assistant.AssistantOperationResult result,
            com.cyrotor.secretary.assistant.SecretaryResultModel m,
            List<com.cyrotor.secretary.assistant.AssistantActionCardDto> cards,
            boolean primaryCard, boolean fallbackSecondary) {
        // Message drafts have their own card; only the primary card passes the answer along as a
        // reply bubble.
        if ("MESSAGE".equalsIgnoreCase(m.resultType) && !m.resultId.isBlank()) {
            // 消息草稿使用专用卡片。
            addMessageDraftCard(parent, "",
                    m.resultId, primaryCard ? m.answer : "");
            return;
        }
        // Inflated against the parent for layout params, but not attached yet.
        View v = getLayoutInflater().inflate(R.layout.item_secretary_result, parent, false);
        // hideFinishedUndoInTree looks for this flag when locking rollback.
        v.setTag(R.id.tag_finished_result_card, m.isFinishedOutcome());
        View resultBubble = v.findViewById(R.id.resultCard);
        resultBubble.setBackgroundResource(R.drawable.bg_bubble_in);
        resultBubble.setPadding(dp(14), dp(12), dp(14), dp(8));
        TextView titleV = v.findViewById(R.id.resultTitle);
        TextView answerV = v.findViewById(R.id.resultAnswer);
        TextView metaV = v.findViewById(R.id.resultMeta);
        TextView secondaryV = v.findViewById(R.id.resultSecondary);
        // Several actions in one card get per-action headings and a count title.
        boolean many = cards.size() > 1;
        answerV.setMaxWidth(messageContentWidth());
        titleV.setMaxWidth(messageContentWidth() - dp(26));
        metaV.setMaxWidth(messageContentWidth());
        // The title is a count for several actions, a fixed label for checklist drafts, and
        // otherwise the model's title, falling back to its object.
        titleV.setText(many ? getString(R.string.secretary_action_count, cards.size())
                : "CHECKLIST_DRAFT".equals(m.resultType) ? getString(R.string.checklist_open_result) : titleOf(m));
        titleV.setVisibility(titleV.getText().toString().isBlank() ? View.GONE : View.VISIBLE);
        // 逐行列出字段，跳过与标题重复的值。
        LinearLayout info = v.findViewById(R.id.resultFields);
        // Each card's fields are listed under their heading; values equal to the card title or the
        // visible card title are skipped as duplicates.
        for (var card : cards) {
            if (many) {
                TextView heading = new TextView(requireContext());
                heading.setText(card.title().isBlank() ? card.object() : card.title());
                heading.setTextSize(15f);
                heading.setTextColor(requireContext().getColor(R.color.ink));
                heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                heading.setPadding(0, dp(12), 0, dp(4));
                info.addView(heading);
            }
            // A blank value gives no row.
            for (var f : card.fields()) {
                // Compared with the title text actually shown, so a title never appears twice.
                if (f.value().isBlank() || f.value().equals(card.title())
                        || f.value().equals(titleV.getText().toString())) continue;
                TextView tv = new TextView(requireContext());
                tv.setText(f.label() + "  " + f.value());
                tv.setTextSize(14f);
                tv.setMaxWidth(messageContentWidth());
                tv.setSingleLine(false);
                tv.setIncludeFontPadding(false);
                tv.setLineSpacing(dp(2), 1f);
                tv.setTextColor(requireContext().getColor(R.color.muted));
                tv.setPadding(0, dp(3), 0, dp(3));
                info.addView(tv, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        // An empty fields block is hidden so it takes no space.
        info.setVisibility(info.getChildCount() == 0 ? View.GONE : View.VISIBLE);
        // Cards with fields or a detail link take the full message width plus padding.
        if (info.getChildCount() > 0 || m.canOpenDetail()) {
            var resultLp = resultBubble.getLayoutParams();
            resultLp.width = messageContentWidth() + dp(28);
            resultBubble.setLayoutParams(resultLp);
        }
        // Only the primary card shows the answer; the others leave it empty and hidden.
        String renderedAnswer = primaryCard ? DisplayText.userFacing(m.answer) : "";
        answerV.setText(renderedAnswer);
        answerV.setVisibility(renderedAnswer.isBlank() ? View.GONE : View.VISIBLE);
        // With fields, the meta line is the additional follow-up label for these cards; otherwise
        // it comes from metaOf.
        String meta = info.getChildCount() > 0 ? m.additionalFollowUpLabel(cards) : metaOf(m);
        // Finished meta is wrapped in a follow-up or schedule-check label, chosen by whether the
        // operation waits.
        if (m.isFinishedOutcome() && !meta.isBlank()) meta = getString(
                "WAIT_FOR".equals(m.operation)
                        ? com.cyrotor.secretary.R.string.schedule_check_at_label
                        : com.cyrotor.secretary.R.string.follow_up_at_label, meta);
        metaV.setText(meta);
        metaV.setVisibility(meta.isBlank() ? View.GONE : View.VISIBLE);
        // A compact card is narrowed to its widest line of title, meta or answer, but kept wide
        // enough for its action buttons.
        if (info.getChildCount() == 0 && !m.canOpenDetail() && !meta.isBlank()) {
            // 无字段时按正文最长一行收窄气泡，同时为操作按钮留出宽度。
            float needed = Math.max(
                    android.text.Layout.getDesiredWidth(
                            titleV.getText(), titleV.getPaint()),
                    android.text.Layout.getDesiredWidth(meta, metaV.getPaint()));
            if (!renderedAnswer.isBlank()) needed = Math.max(needed, android.text.Layout
                    .getDesiredWidth(renderedAnswer, answerV.getPaint()));
            // Room for buttons: 96 dp for confirm and edit, 48 dp for undo alone, and none for a
            // finished card without undo.
            int actionArea = m.isFinishedOutcome() ? (m.canUndo ? dp(48) : 0) : dp(96);
            var resultLp = resultBubble.getLayoutParams();
            // For example, a widest line of 150 px with undo at density 1 gives min(messageWidth,
            // max(48, 150)) + 28 = 178 px when the message width allows it.
            resultLp.width = Math.min(messageContentWidth(),
                    Math.max(actionArea, (int) Math.ceil(needed))) + dp(28);
            resultBubble.setLayoutParams(resultLp);
        }
        // Primary is confirm until finished; a finished card hides it and uses the reference row
        // to open details.
        TextView primary = v.findViewById(R.id.resultPrimary);
        primary.setText(primaryOf(m));
        // Finished results never show a confirm button.
        primary.setVisibility(m.isFinishedOutcome() ? View.GONE : View.VISIBLE);

        View reference = v.findViewById(R.id.resultReference);
        // The reference row shows only for finished results that can open a detail screen.
        if (m.isFinishedOutcome()) {
            reference.setVisibility(m.canOpenDetail() ? View.VISIBLE : View.GONE);
            if (m.canOpenDetail()) {
                v.findViewById(R.id.resultChevron).setVisibility(View.VISIBLE);
                com.cyrotor.secretary.ui.ActionUi.card(reference);
                reference.setContentDescription(
                        getString(R.string.view_detail) + "，" + titleV.getText());
                // The reference row goes through onPrimary, which opens details for finished
                // kinds.
                reference.setOnClickListener(x -> onPrimary(result, m, primary, secondaryV));
            }
        }
        com.cyrotor.secretary.ui.ActionUi.text(primary);
        com.cyrotor.secretary.ui.ActionUi.text(secondaryV, com.cyrotor.secretary.R.color.muted);
        secondaryV.setText(secondaryOf(m));
        // For a finished result, undo shows only on the last card, and only if undo is allowed;
        // unfinished cards always show edit.
        secondaryV.setVisibility(m.isFinishedOutcome() && (!fallbackSecondary || !m.canUndo)
                ? View.GONE : View.VISIBLE);
        LinearLayout actions = v.findViewById(R.id.resultActions);
        // The action row is hidden when both buttons are hidden.
        actions.setVisibility(primary.getVisibility() == View.GONE
                && secondaryV.getVisibility() == View.GONE ? View.GONE : View.VISIBLE);
        primary.setOnClickListener(x -> onPrimary(result, m, primary, secondaryV));
        secondaryV.setOnClickListener(x -> onSecondary(result, m, primary, secondaryV));
        // With no answer, link or actions the card is not added, even if it has a title or fields.
        if (answerV.getVisibility() == View.GONE
                && reference.getVisibility() == View.GONE
                && actions.getVisibility() == View.GONE) return;
        // Added to the container that addResultCard later attaches to the thread.
        parent.addView(v);
    }

    /** 插入消息草稿卡，回答非空时在卡片前附一条回答气泡。 */
    private void addMessageDraftCard(
            LinearLayout parent, String replyId, String draftId, String reply) {
        // A draft card cannot work without an API client, so a missing one is treated as an error.
        ApiClient api = getActivity() instanceof HomeHost host ? host.api() : null;
        if (api == null) {
            throw new IllegalStateException("message draft requires an api client");
        }
        MessageDraftCardView card = new MessageDraftCardView(requireContext(),
                api, draftId);
        int horizontal = Math.round(16 * getResources().getDisplayMetrics().density);
        card.setPadding(horizontal,
                Math.round(8 * getResources().getDisplayMetrics().density), horizontal,
                Math.round(8 * getResources().getDisplayMetrics().density));
        LinearLayout wrapper = new LinearLayout(requireContext());
        wrapper.setOrientation(LinearLayout.VERTICAL);
        // addMessageDraftCard's caller passes a blank id here, so the wrapper stays untagged; the
        // outer result container carries the operation tag.
        if (!replyId.isBlank()) wrapper.setTag(replyId);
        String replyText = DisplayText.userFacing(reply);
        // The reply is shown as its own incoming bubble above the draft card, and only when it is
        // non-blank.
        if (!replyText.isBlank()) {
            View bubble = getLayoutInflater().inflate(R.layout.item_bubble, wrapper, false);
            TextView text = bubble.findViewById(R.id.bubbleText);
            text.setText(replyText);
            text.setTextColor(requireContext().getColor(R.color.ink));
            text.setBackgroundResource(R.drawable.bg_bubble_in);
            text.setMaxWidth(messageContentWidth());
            text.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
            text.setPadding(dp(14), dp(12), dp(14), dp(12));
            wrapper.addView(bubble);
        }
        wrapper.addView(card);
        parent.addView(wrapper);
        scrollDown();
        paintWelcome();
    }

    /**
     * For finished kinds, opens the result's detail screen; otherwise confirms the pending job.
     * While confirming, both buttons are disabled and dimmed until restoreConfirmationCard or a
     * new render.
     */
    private void onPrimary(com.cyrotor.secretary.assistant.AssistantOperationResult result,
                           com.cyrotor.secretary.assistant.SecretaryResultModel m,
                           TextView primary,
                           TextView secondary) {
        if (!(getActivity() instanceof HomeHost host)) return;
        // Both finished kinds open details through the host with the operation and result
        // identifiers.
        if (m.kind == com.cyrotor.secretary.assistant.SecretaryResultModel.Kind.REMINDER_DONE
                || m.kind == com.cyrotor.secretary.assistant.SecretaryResultModel.Kind.DONE) {
            host.openSecretaryDetail(
                    result.turn().operationId(),
                    m.resultType, m.resultId, m.title);
            return;
        }
        // Disabled before calling the host, so a second tap cannot confirm twice.
        primary.setEnabled(false);
        primary.setAlpha(0.55f);
        primary.setText(R.string.secretary_confirming);
        if (secondary != null) {
            secondary.setEnabled(false);
            secondary.setAlpha(0.55f);
        }
        // The host performs the confirmation; on failure it is expected to call
        // restoreConfirmationCard.
        host.confirmSecretaryJob(result);
    }

    /** 把待确认卡片的按钮恢复为可点按。 */
    public void restoreConfirmationCard(
            com.cyrotor.secretary.assistant.AssistantOperationResult result) {
        // Re-enables the confirm and edit buttons of a pending card after a failed confirmation. A
        // result that does not parse, a blank key, or a result that needs no confirmation leaves
        // the card unchanged.
        if (getView() == null || result == null) return;
        String operationId;
        com.cyrotor.secretary.assistant.SecretaryResultModel m;
        try {
            operationId = com.cyrotor.secretary.assistant.OperationBubbleKey.from(result);
            m = com.cyrotor.secretary.assistant.SecretaryResultModel.parse(result.turn());
        } catch (RuntimeException ignored) {
            return;
        }
        // Only confirmation cards have buttons worth restoring.
        if (operationId.isBlank() || !m.needConfirm) return;
        LinearLayout list = getView().findViewById(R.id.threadList);
        // The newest row with the operation's tag is restored, then the search stops.
        for (int i = list.getChildCount() - 1; i >= 0; i--) {
            View card = list.getChildAt(i);
            if (!operationId.equals(card.getTag())) continue;
            TextView primary = card.findViewById(R.id.resultPrimary);
            TextView secondary = card.findViewById(R.id.resultSecondary);
            if (primary != null) {
                primary.setText(primaryOf(m));
                primary.setEnabled(true);
                primary.setAlpha(1f);
            }
            // The secondary button is restored only if visible, so a hidden button stays hidden.
            if (secondary != null && secondary.getVisibility() == View.VISIBLE) {
                secondary.setText(secondaryOf(m));
                secondary.setEnabled(true);
                secondary.setAlpha(1f);
            }
            return;
        }
    }

    /**
     * For finished kinds, starts an undo; otherwise it is the edit action, which asks the host to
     * prefer clarification next and opens the keyboard.
     */
    private void onSecondary(com.cyrotor.secretary.assistant.AssistantOperationResult result,
                             com.cyrotor.secretary.assistant.SecretaryResultModel m,
                             TextView primary,
                             TextView secondary) {
        if (!(getActivity() instanceof HomeHost host)) return;
        if (m.kind == com.cyrotor.secretary.assistant.SecretaryResultModel.Kind.REMINDER_DONE
                || m.kind == com.cyrotor.secretary.assistant.SecretaryResultModel.Kind.DONE) {
            // Both buttons are greyed and the primary shows the undo wording while the host works,
            // so the undo cannot be sent twice.
            paintActionsDone(primary, secondary, getString(R.string.undo));
            host.undoSecretaryJob(result);
            return;
        }
        // Edit is routed through clarification: the next typed message is treated as a
        // clarification.
        host.preferClarifyNext();
        showKeyboard();
    }

    /** 撤销中 → 置灰两端按钮，避免重复点击。 */
    private void paintActionsDone(TextView primary, TextView secondary, String labelIfDone) {
        // Dimmed to 0.4, lower than the 0.55 used while confirming, and muted in colour.
        int muted = requireContext().getColor(R.color.muted);
        primary.setEnabled(false);
        secondary.setEnabled(false);
        primary.setAlpha(0.4f);
        secondary.setAlpha(0.4f);
        primary.setTextColor(muted);
        secondary.setTextColor(muted);
        if (labelIfDone != null && !labelIfDone.isBlank()) primary.setText(labelIfDone);
    }

    /**
     * A blank title falls back to the result's object.
     */
    private String titleOf(com.cyrotor.secretary.assistant.SecretaryResultModel m) {
        return m.title.isBlank() ? m.object : m.title;
    }

    /**
     * Finished results show only their follow-up label; pending ones combine understanding,
     * impact, next step and follow-up through DetailHierarchy.
     */
    private String metaOf(com.cyrotor.secretary.assistant.SecretaryResultModel m) {
        if (m.isFinishedOutcome()) return m.followUpLabel;
        return com.cyrotor.secretary.ui.today.DetailHierarchy.resultMeta(
                m.understanding, m.impact, m.nextStep, m.followUpLabel);
    }

    /**
     * Finished results offer view detail; pending ones offer confirm.
     */
    private int primaryOf(com.cyrotor.secretary.assistant.SecretaryResultModel m) {
        return m.isFinishedOutcome() ? R.string.view_detail : R.string.confirm;
    }
    /**
     * Finished results offer undo; pending ones offer edit.
     */
    private int secondaryOf(com.cyrotor.secretary.assistant.SecretaryResultModel m) {
        return m.isFinishedOutcome() ? R.string.undo : R.string.edit;
    }

    /** 秘书回执时间：今天只显时分，非今天带月日。 */
    private String formatWhen(String iso) {
        // Blank input and the literal text "null" both give an empty string, with no formatting.
        if (iso == null || iso.isBlank() || "null".equals(iso)) return "";
        try {
            java.time.Instant t = java.time.Instant.parse(iso);
            var zone = getActivity() instanceof HomeHost host
                    ? com.cyrotor.secretary.session.AccountZones.of(host.session())
                    : com.cyrotor.secretary.shared.ProductDefaults.DEFAULT_TIME_ZONE;
            var hm = DateTimeFormatter.ofPattern(getString(R.string.time_hm))
                    .withZone(zone);
            // Today is taken from the account session when there is one, otherwise from the
            // fallback zone's id, both against the UTC clock.
            LocalDate today = getActivity() instanceof HomeHost host
                    ? com.cyrotor.secretary.session.AccountZones.today(host.session(),
                    java.time.Clock.systemUTC())
                    : com.cyrotor.secretary.session.AccountZones.today(zone.getId(),
                    java.time.Clock.systemUTC());
            // A time on today's date in the account's zone gets the today template with hours and
            // minutes; any other date gets month and day too.
            if (t.atZone(zone).toLocalDate().equals(today)) {
                return getString(R.string.secretary_today_time, hm.format(t));
            }
            return DateTimeFormatter.ofPattern(getString(R.string.date_md_hm))
                    .withZone(zone).format(t);
        } catch (Exception e) {
            // An unparsable instant gives the time-unavailable text rather than an empty string.
            return getString(R.string.time_unavailable);
        }
    }

    /** 空对话时显示欢迎区；有文件引用时改为材料提示。 */
    private void paintWelcome() {
        // Shows the welcome block only on an empty thread without a context header. Its greeting
        // and example chips switch to material wording when a file reference is pending, and to a
        // time-of-day greeting otherwise.
        if (getView() == null) return;
        LinearLayout list = getView().findViewById(R.id.threadList);
        View welcome = getView().findViewById(R.id.welcomeBlock);
        boolean empty = list.getChildCount() == 0;
        boolean hasContext = getView().findViewById(R.id.conversationContext).getVisibility() == View.VISIBLE;
        // Hidden as soon as any row exists or the context header is shown.
        welcome.setVisibility(empty && !hasContext ? View.VISIBLE : View.GONE);
        // Texts are refreshed only while the thread is empty; otherwise they are not visible.
        if (!empty) return;
        // The reference bar's visibility decides whether the examples are about the pending file.
        boolean material = getView().findViewById(R.id.referenceBar).getVisibility() == View.VISIBLE;
        ((TextView) getView().findViewById(R.id.welcomeBody)).setText(
                material ? R.string.material_conversation_hint : R.string.secretary_welcome);
        ((TextView) getView().findViewById(R.id.exampleReminder)).setText(
                material ? R.string.material_example_summary : R.string.secretary_example_reminder);
        ((TextView) getView().findViewById(R.id.exampleLedger)).setText(
                material ? R.string.material_example_requirements : R.string.secretary_example_ledger);
        ((TextView) getView().findViewById(R.id.exampleAsk)).setText(
                material ? R.string.material_example_review : R.string.secretary_example_ask);

        // Material mode uses its own greeting and skips the time-of-day choice.
        if (material) {
            ((TextView) getView().findViewById(R.id.welcomeGreeting))
                    .setText(R.string.material_conversation_title);
            return;
        }
        // Greeting periods are computed in the account's zone, falling back to the product
        // default.
        var zone = getActivity() instanceof HomeHost host
                ? com.cyrotor.secretary.session.AccountZones.of(host.session())
                : com.cyrotor.secretary.shared.ProductDefaults.DEFAULT_TIME_ZONE;
        // SecretaryGreeting maps the current time in that zone to one of three periods, each with
        // its own greeting string.
        var period = SecretaryGreeting.at(
                Clock.systemUTC(), zone);
        TextView greeting = getView().findViewById(R.id.welcomeGreeting);
        greeting.setText(
                switch (period) {
                    case MORNING -> R.string.secretary_greeting_morning;
                    case AFTERNOON -> R.string.secretary_greeting_afternoon;
                    case EVENING -> R.string.secretary_greeting_evening;
                });
    }

    /** 更新提示行；默认引导「按住说话」时隐藏，错误改用通知展示。 */
    private void setHint(String text, boolean error) {
        // Shows a non-error status in the hint row. The resting prompts are hidden, and errors
        // appear as an activity notice instead of in the row.
        if (getView() == null) return;
        // Runs first so that every hint change also brings the send or stop icon up to date.
        paintStop();
        TextView hint = getView().findViewById(R.id.hintText);
        // Blank text means the resting prompt.
        String display = text == null || text.isBlank()
                ? getString(R.string.hold_to_talk) : text;
        // The voice prompts already appear on the mic button, so repeating them in the hint row is
        // avoided.
        boolean normalPrompt = getString(R.string.hold_to_talk).equals(display)
                || getString(R.string.hold_to_talk).equals(display)
                || getString(R.string.hold_to_speak).equals(display);
        if (normalPrompt) {
            hint.setVisibility(View.GONE);
            return;
        }
        // Errors never stay in the hint row; the notice is skipped while the activity is finishing
        // or destroyed.
        if (error) {
            hint.setVisibility(View.GONE);
            // Showing a notice during teardown could attach UI to a dead window, so it is skipped
            // then.
            if (getActivity() != null && !getActivity().isFinishing()
                    && !getActivity().isDestroyed()) {
                // 错误以 Activity 级通知展示。
                AppNotice.show(getActivity(), display, true);
            }
            return;
        }
        // Non-error statuses, such as voice transients, appear in muted text.
        hint.setText(display);
        hint.setTextColor(requireContext().getColor(R.color.muted));
        hint.setVisibility(View.VISIBLE);
    }

    /** 发送按钮：处理中显示停止，否则显示发送。 */
    private void paintStop() {
        // Shows stop while busy and send otherwise, with matching accessibility text.
        if (getView() == null) return;
        ImageButton button = getView().findViewById(R.id.sendAskButton);
        button.setImageResource(busy
                ? R.drawable.ic_stop : R.drawable.ic_arrow_up);
        button.setContentDescription(getString(
                busy ? R.string.assistant_stop : R.string.send));
        // Busy forces the send actions visible so stop can always be reached; when idle their
        // visibility is left to the composer.
        if (busy) {
            getView().findViewById(R.id.sendActions).setVisibility(View.VISIBLE);
        }
    }

    /** 按住录音按钮的按压态。 */
    private void setMicHeld(boolean held) {
        // Shows the hold button as pressed while held; on release the resting label comes back.
        if (getView() == null) return;
        TextView mic = getView().findViewById(R.id.voiceButton);
        if (mic == null) return;
        mic.setPressed(held);
        // Any recognizing label is replaced once the hold ends.
        if (!held) mic.setText(R.string.hold_to_speak);
    }

    /**
     * True for the three labels shown while a finger is down.
     */
    private boolean isHoldLabel(String label) {
        return getString(R.string.release_to_send).equals(label)
                || getString(R.string.release_to_cancel).equals(label)
                || getString(R.string.slide_to_edit).equals(label);
    }

    /**
     * Jumps the thread to the bottom.
     */
    private void scrollDown() {
        if (getView() == null) return;
        ScrollView sv = getView().findViewById(R.id.threadScroll);
        // Posted so the scroll runs after rows just added have been laid out; otherwise it would
        // stop short of them.
        sv.post(() -> sv.fullScroll(View.FOCUS_DOWN));
    }

    /**
     * Same dp-to-pixel rounding as dp.
     */
    private int briefDp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Releases everything tied to this view: pending hint reveals, rendered turns, view
     * references, the voice controller and the input history binding. The next onViewCreated then
     * starts from a clean state.
     */
    @Override
    public void onDestroyView() {
        // Hint runnables touch the placeholder, so they must not fire after the view is gone.
        cancelWaitHints();
        renderedTurns.clear();
        lastMessageEdit = null;
        pendingBubble = null;
        submittingUserBubble = null;
        // The controller holds the old voice button and must be released with it.
        if (voice != null) voice.destroy();
        // Unbinds the same tree that onViewCreated bound.
        if (inputHistory != null) {
            inputHistory.unbindTree(getView());
            inputHistory = null;
        }
        super.onDestroyView();
    }

    /**
     * The executor lives with the fragment, not its view, so it is shut down only here. Results
     * posted back check for a view before painting.
     */
    @Override
    public void onDestroy() {
        // Stops accepting new lookups; a lookup already running finishes and posts its result.
        io.shutdown();
        super.onDestroy();
    }

    /** 提交澄清选择；completed 回报是否成功。 */
    public interface ClarificationHandler {
        /**
         * ref and actionId identify a candidate choice and are empty for field-only submissions;
         * values maps "actionId.fieldId" keys to chosen values. completed must be called, because
         * the controls stay disabled until it reports false.
         */
        void submit(String ref, String actionId,
                    Map<String, String> values,
                    Consumer<Boolean> completed);
    }
}
