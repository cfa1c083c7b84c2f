/*
 * Runs push-to-talk speech recognition: a touch gesture or a direct call starts an attempt, one
 * thread captures 16 kHz mono 16-bit PCM into a send queue and a saved buffer, and a second thread
 * opens a WebSocket, sends a start message, streams the queued chunks and, after release, a finish
 * message. Server events fill a live transcript into an optional text field through
 * InputHistoryController, and a COMPLETE event or a failure ends the attempt on the UI thread.
 * Each attempt carries a generation number; cancel, abandon, destroy and every new attempt bump
 * it, so late threads and callbacks drop their work. The recording and finishing flags mark the
 * capture phase and the wait for a transcript.
 */
package com.cyrotor.secretary.speech;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.VoiceRecordingGesture;
import com.cyrotor.secretary.ui.VoiceRecordingOverlay;
import com.cyrotor.secretary.ui.input.InputHistoryController;
import com.cyrotor.secretary.ui.input.InputHistoryModel;

import java.io.ByteArrayOutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONObject;

public final class RealtimeVoiceController {
    /**
     * Every method has an empty default, so a listener overrides only what it needs.
     * onEditRequested returning true means the receiver took the text for editing and the
     * controller shows no editor of its own.
     */
    public interface Callback {
        default void onPartial(String text) {
        }

        default void onFinal(String text) {
        }

        default void onComplete(String text) {
        }

        default void onAudioComplete(String clientSessionId, byte[] pcm) {
        }

        default void onState(String label) {
        }

        default void onError(String message) {
        }

        default void onHoldReleased() {
        }

        default void onRecordingStarted() {
        }

        default void onLevel(float level) {
        }

        default boolean onEditRequested(String text) {
            return false;
        }
    }

    /**
     * At 16 kHz with 16-bit mono samples, one second of audio is 16000 × 2 = 32,000 bytes.
     */
    private static final int SAMPLE_RATE = 16000;
    /**
     * 3200 bytes is 1600 samples, so a full read is 100 ms of audio; replay also cuts saved audio
     * into pieces of this size.
     */
    private static final int CHUNK_BYTES = 3200;
    /**
     * 16000 × 2 × 200 / 1000 = 6400 bytes, i.e. 200 ms of audio; a release with fewer captured
     * bytes fails as too short, and retry needs at least this much saved.
     */
    private static final long MIN_AUDIO_BYTES = SAMPLE_RATE * 2L * 200 / 1000;
    /**
     * The capture loop releases the recording by itself after 120 s, using whichever action the
     * gesture last selected.
     */
    private static final long MAX_DURATION_MS = 120_000;
    /**
     * Bounds each wait for a READY or AUTH_REQUIRED event; cancel, complete and fail count the
     * latch down early, so this limit is only reached when the server stays silent.
     */
    private static final long READY_WAIT_MS = 325_000;
    /**
     * Handed to the AudioReadWatchdog; when its decision is FAILED for a read that is not
     * negative, the log tags the failure as ZERO_READ_TIMEOUT.
     */
    private static final long ZERO_READ_TIMEOUT_MS = 1_500;
    /**
     * Static, so it is shared by all controllers in the process; replace is given the account and
     * the new session id, and its result travels to the server as replacesSessionId in the start
     * message.
     */
    private static final VoiceSessionOwnership SESSION_OWNERSHIP = new VoiceSessionOwnership();
    private final AppCompatActivity activity;
    private final SessionStore session;
    private final VoiceRecordingOverlay recordingOverlay;
    /**
     * Leaving the foreground cancels any recording and destruction tears the controller down; the
     * observer is removed in destroy and when a completion is handed off.
     */
    private final DefaultLifecycleObserver lifecycleObserver = new DefaultLifecycleObserver() {
        @Override
        public void onStop(LifecycleOwner owner) {
            cancelRecording();
        }

        @Override
        public void onDestroy(LifecycleOwner owner) {
            destroy();
        }
    };
    /**
     * Detaching the bound button from its window cancels the recording so no capture outlives the
     * view that started it.
     */
    private final View.OnAttachStateChangeListener buttonAttachment = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View view) {
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            cancelRecording();
        }
    };
    private View button;
    /**
     * Refreshed from targetSupplier each time a recording starts; null means transcripts go only
     * to the callback and the overlay.
     */
    private EditText target;
    private String pageType = "";
    private String inputId = "";
    private InputHistoryController history;
    private Callback callback;
    private Supplier<EditText> targetSupplier;
    private AlertDialog transcriptEditor;
    /**
     * Snapshot of the field text and the clamped selection taken at recording start; live and
     * final transcripts replace exactly this range, and cancel or failure restores it.
     */
    private String originalText = "";
    private int originalStart;
    private int originalEnd;
    /**
     * Set by handoffCompletion; while true, destroy does nothing, and releaseDetachedCompletion
     * clears it and makes the controller inert.
     */
    private boolean completionDetached;
    /**
     * Volatile because the capture and connect threads read them: recording is true from start
     * until release, finishing from release until the transcript completes or fails.
     */
    private volatile boolean recording;
    private volatile boolean finishing;
    private volatile boolean destroyed;
    /**
     * Set when the gesture ends on EDIT; complete reads and clears it to choose between editing
     * and onComplete.
     */
    private volatile boolean editPending;
    /**
     * Read by the capture thread when the 120 s limit triggers an automatic release.
     */
    private volatile VoiceRecordingOverlay.Action recordingAction = VoiceRecordingOverlay.Action.SEND;
    /**
     * Every begin, retry, cancel, abandon and destroy increments it; threads and queued UI work
     * compare their generation with this value via isCurrent and stop when it differs.
     */
    private final AtomicLong attemptGeneration = new AtomicLong();
    /**
     * Starts as a dummy attempt whose terminal flag is true, so cancel, destroy and the retry
     * checks work before any recording exists.
     */
    private volatile Attempt work = new Attempt(0);

    /**
     * All state of one recording attempt; a new object replaces it for each attempt, while the
     * worker threads keep their own reference, so swapping work never redirects a running thread.
     */
    private static final class Attempt {
        final long generation;
        /**
         * Holds every captured byte, even chunks dropped from the send queue, so a failed attempt
         * can be replayed in full.
         */
        final ByteArrayOutputStream savedAudio = new ByteArrayOutputStream();
        final VoiceTrace trace = new VoiceTrace(UUID.randomUUID().toString());
        /**
         * True means the attempt has ended; beginRecording and retry clear it, and complete and
         * fail switch it back with compareAndSet so only one of them finishes an attempt.
         */
        final AtomicBoolean terminal = new AtomicBoolean(true);
        /**
         * Chunks travel from the capture or replay thread to the connect thread; with full
         * 3200-byte reads the 1,200 slots hold 120 s of audio.
         */
        final ArrayBlockingQueue<byte[]> audioQueue = new ArrayBlockingQueue<>(1_200);
        /**
         * Counted down when the attempt completes, fails or is cancelled; the connect thread waits
         * on it for up to 35 s after sending finish.
         */
        final CountDownLatch completeLatch = new CountDownLatch(1);
        final RealtimeClientTranscriptAssembler finalTranscript = new RealtimeClientTranscriptAssembler();
        /**
         * Replaced for each authorization try; counted down by READY, by an AUTH_REQUIRED error
         * and by anything that ends the attempt.
         */
        volatile CountDownLatch readyLatch;
        /**
         * Read and swapped under the attempt's monitor so the connect thread and closeSocket or
         * cancel never both keep the same socket.
         */
        volatile RealtimeWebSocketClient socket;
        /**
         * True while the replay thread is still feeding the queue, which keeps the streaming loop
         * alive even though recording is false.
         */
        volatile boolean replaying;
        /**
         * Finished text so far, as built by the transcript assembler, plus the current unfinished
         * partial; the live transcript is their concatenation.
         */
        String committedText = "";
        String partialText = "";
        String replacesSessionId = "";

        Attempt(long generation) {
            this.generation = generation;
        }
    }

    /**
     * Latency and throughput counters for one attempt, logged at each stage; a timestamp of 0
     * means the stage has not happened yet.
     */
    private static final class VoiceTrace {
        final String sessionId;
        final long pressedAt = SystemClock.elapsedRealtime();
        final AtomicLong captureStartedAt = new AtomicLong();
        final AtomicLong firstCapturedAt = new AtomicLong();
        final AtomicLong serviceReadyAt = new AtomicLong();
        final AtomicLong firstSentAt = new AtomicLong();
        final AtomicLong lastSentAt = new AtomicLong();
        final AtomicLong releasedAt = new AtomicLong();
        final AtomicLong finishSentAt = new AtomicLong();
        final AtomicLong firstPartialAt = new AtomicLong();
        final AtomicLong firstFinalAt = new AtomicLong();
        final AtomicLong capturedBytes = new AtomicLong();
        final AtomicLong sentBytes = new AtomicLong();
        final AtomicLong capturedFrames = new AtomicLong();
        final AtomicLong sentFrames = new AtomicLong();
        final AtomicLong droppedFrames = new AtomicLong();

        VoiceTrace(String sessionId) {
            this.sessionId = sessionId;
            event("pressed");
        }

        /**
         * Stores the current time only if the slot is still 0 and returns true only for that first
         * call, which is how first-frame and first-result events are logged once.
         */
        boolean mark(AtomicLong slot) {
            return slot.compareAndSet(0, SystemClock.elapsedRealtime());
        }

        void event(String stage) {
            Log.i("RealtimeVoice", "session=" + sessionId + " stage=" + stage
                    + " pressedToCaptureMs=" + elapsed(captureStartedAt.get())
                    + " pressedToFirstFrameMs=" + elapsed(firstCapturedAt.get())
                    + " pressedToReadyMs=" + elapsed(serviceReadyAt.get())
                    + " pressedToFirstSendMs=" + elapsed(firstSentAt.get())
                    + " releaseToLastSendMs=" + elapsedFrom(releasedAt.get(), lastSentAt.get())
                    + " releaseToFinishMs=" + elapsedFrom(releasedAt.get(), finishSentAt.get())
                    + " releaseToFirstPartialMs=" + elapsedFrom(releasedAt.get(), firstPartialAt.get())
                    + " releaseToFirstFinalMs=" + elapsedFrom(releasedAt.get(), firstFinalAt.get())
                    + " capturedFrames=" + capturedFrames.get()
                    + " capturedBytes=" + capturedBytes.get()
                    + " sentFrames=" + sentFrames.get()
                    + " sentBytes=" + sentBytes.get()
                    + " droppedFrames=" + droppedFrames.get());
        }

        /**
         * Returns -1 for a stage not yet reached, otherwise milliseconds since the press clamped
         * at 0; with pressedAt 1000 and captureStartedAt 1040 it gives 40.
         */
        long elapsed(long eventAt) {
            return eventAt <= 0 ? -1 : Math.max(0, eventAt - pressedAt);
        }

        /**
         * Same rule measured from a start mark, so release-based figures stay -1 until both the
         * release and the event have happened.
         */
        long elapsedFrom(long start, long eventAt) {
            return start <= 0 || eventAt <= 0 ? -1 : Math.max(0, eventAt - start);
        }
    }

    /**
     * The overlay is created once per controller and reused by every binding.
     */
    public RealtimeVoiceController(AppCompatActivity activity, SessionStore session) {
        if (activity == null || session == null) throw new IllegalArgumentException("voice session is required");
        this.activity = activity;
        this.session = session;
        recordingOverlay = new VoiceRecordingOverlay(activity);
        activity.getLifecycle().addObserver(lifecycleObserver);
    }

    /**
     * Voice-command binding with no text field and no history.
     */
    public void bind(View button, Callback callback) {
        bind(button, (EditText) null, null, "", "", callback);
    }

    /**
     * Same as bind without a field, but the gesture gets tapToEdit, so a plain tap asks the
     * callback for manual editing with empty text.
     */
    public void bindRecordControl(View button, Callback callback) {
        bind(button, null, null, "", "", callback, true);
    }

    /**
     * Wraps a fixed field in a supplier so both public overloads share one path.
     */
    public void bind(View button, EditText target,
                     InputHistoryController history, String pageType, String inputId, Callback callback) {
        bind(button, () -> target, history, pageType, inputId, callback);
    }

    public void bind(View button, Supplier<EditText> targetSupplier,
                     InputHistoryController history, String pageType, String inputId, Callback callback) {
        bind(button, targetSupplier, history, pageType, inputId, callback, false);
    }

    /**
     * Rebinding first cancels any recording and strips this controller's listeners from the old
     * button. History is bound to the field found now, while later recordings read the supplier
     * again. Clearing destroyed lets invoke and setLabel work again after an earlier destroy.
     */
    private void bind(View button, Supplier<EditText> targetSupplier,
                      InputHistoryController history, String pageType, String inputId,
                      Callback callback, boolean requireExplicitStart) {
        if (button == null) return;
        if (this.button != null) {
            cancelRecording();
            this.button.removeOnAttachStateChangeListener(buttonAttachment);
            this.button.setOnTouchListener(null);
            this.button.setOnClickListener(null);
        }
        this.button = button;
        button.addOnAttachStateChangeListener(buttonAttachment);
        this.targetSupplier = targetSupplier;
        this.target = targetSupplier == null ? null : targetSupplier.get();
        this.history = history;
        if (this.target != null && history != null) {
            history.bind(this.target);
        }
        this.pageType = pageType == null ? "" : pageType.trim();
        this.inputId = inputId == null ? "" : inputId.trim();
        this.callback = callback;
        destroyed = false;
        attachHoldToTalkListener(button, requireExplicitStart);
        setLabel(R.string.hold_to_speak);
    }

    /**
     * tapToEdit both sets a click handler and is passed to the gesture, which reports begin,
     * action changes, release and cancel back to this controller.
     */
    private void attachHoldToTalkListener(View button, boolean tapToEdit) {
        // A plain tap asks for manual editing only on record controls.
        button.setOnClickListener(tapToEdit
                ? v -> invoke(callback -> callback.onEditRequested(""))
                : null);
        button.setOnTouchListener(new VoiceRecordingGesture(recordingOverlay, new VoiceRecordingGesture.Listener() {
            @Override
            public boolean begin() {
                return beginRecording();
            }

            @Override
            public boolean isRecording() {
                return recording;
            }

            @Override
            public boolean isFieldEntry() {
                // Tells the gesture whether the transcript will fill a field, which the gesture
                // may use to present its actions.
                return target != null;
            }

            // Moving across overlay actions updates the stored action and the status text: EDIT
            // and CANCEL get their own hints, SEND falls back to the send or fill label.
            @Override
            public void select(VoiceRecordingOverlay.Action action) {
                recordingAction = action;
                int label = action == VoiceRecordingOverlay.Action.EDIT
                        ? R.string.slide_to_edit
                        : action == VoiceRecordingOverlay.Action.CANCEL
                        ? R.string.release_to_cancel : recordingLabel();
                invoke(callback -> callback.onState(activity.getString(label)));
            }

            @Override
            public void release(VoiceRecordingOverlay.Action action) {
                releaseRecording(action);
            }

            @Override
            public void cancel() {
                cancelRecording();
            }
        }, tapToEdit));
    }

    /**
     * Ignored unless capture is active. CANCEL discards everything; SEND and EDIT both go through
     * finishRecording, EDIT only marking that the final text should be edited.
     */
    private void releaseRecording(VoiceRecordingOverlay.Action action) {
        if (!recording) return;
        recordingOverlay.dismissAnimated();
        if (action == VoiceRecordingOverlay.Action.CANCEL) {
            cancelRecording();
            return;
        }
        editPending = action == VoiceRecordingOverlay.Action.EDIT;
        finishRecording();
        // Report the release of a sent command without waiting for the transcript.
        if (action == VoiceRecordingOverlay.Action.SEND && finishing) invoke(Callback::onHoldReleased);
    }

    /**
     * Also true while waiting for the transcript after release, unlike isCapturing.
     */
    public boolean isRecording() {
        return recording || finishing;
    }

    public boolean isCapturing() {
        return recording;
    }

    public boolean isDetached() {
        return button == null;
    }

    /** Starts recording without an editable text field. */
    public boolean startRecording(Callback callback) {
        this.callback = callback;
        target = null;
        targetSupplier = null;
        destroyed = false;
        return beginRecording();
    }

    /** Ends a programmatically started recording without another touch event. */
    public void submitRecording() {
        if (!recording) return;
        editPending = false;
        finishRecording();
    }

    /**
     * Joins the finished and partial text of the current attempt; committed "turn on " and partial
     * "the light " give "turn on the light".
     */
    public String currentTranscript() {
        String committed = work.committedText == null ? "" : work.committedText;
        String partial = work.partialText == null ? "" : work.partialText;
        return (committed + partial).trim();
    }

    private int recordingLabel() {
        return target == null ? R.string.release_to_send : R.string.voice_release_to_fill;
    }

    private int idleLabel() {
        return R.string.hold_to_speak;
    }

    /**
     * When idle, only the saved audio is dropped, which also ends any retry chance. Otherwise the
     * generation is bumped first so queued callbacks and thread loops from this attempt stop, both
     * latches are released so the connect thread stops waiting, and the socket is taken under the
     * lock and aborted outside it.
     */
    public void cancelRecording() {
        recordingOverlay.dismissAnimated();
        dismissTranscriptEditor();
        if (button != null) button.setPressed(false);
        if (!isRecording()) {
            work.savedAudio.reset();
            releaseDetachedCompletion();
            return;
        }
        attemptGeneration.incrementAndGet();
        editPending = false;
        recording = false;
        finishing = false;
        work.terminal.set(true);
        CountDownLatch ready = work.readyLatch;
        if (ready != null) ready.countDown();
        RealtimeWebSocketClient current;
        synchronized (work) {
            current = work.socket;
            work.socket = null;
        }
        work.completeLatch.countDown();
        if (current != null) current.abort();
        restoreOriginal();
        setLabel(idleLabel());
        work.audioQueue.clear();
        work.savedAudio.reset();
        invoke(callback -> callback.onState(activity.getString(idleLabel())));
        releaseDetachedCompletion();
    }

    /**
     * Returns at once while a completion is handed off, so a released command keeps running after
     * its screen goes away. Otherwise it unhooks the button and lifecycle, bumps the generation,
     * wakes both waits, aborts the socket and drops the callback; destroyed makes invoke and
     * setLabel no-ops.
     */
    public void destroy() {
        if (completionDetached) return;
        recordingOverlay.dismiss();
        dismissTranscriptEditor();
        if (button != null) {
            button.setPressed(false);
            button.removeOnAttachStateChangeListener(buttonAttachment);
            button.setOnTouchListener(null);
            button.setOnClickListener(null);
        }
        activity.getLifecycle().removeObserver(lifecycleObserver);
        attemptGeneration.incrementAndGet();
        destroyed = true;
        work.savedAudio.reset();
        recording = false;
        finishing = false;
        work.terminal.set(true);
        CountDownLatch ready = work.readyLatch;
        if (ready != null) ready.countDown();
        work.completeLatch.countDown();
        RealtimeWebSocketClient current = work.socket;
        if (current != null) current.abort();
        callback = null;
    }

    /**
     * Fails without a microphone permission or after destroy. A still-running attempt is abandoned
     * before a new generation and Attempt are made, and both worker threads get that Attempt
     * directly. terminal is cleared before recording is set, so the threads never see an active
     * recording with an ended attempt.
     */
    private boolean beginRecording() {
        if (destroyed || !hasMic()) return false;
        invoke(Callback::onRecordingStarted);
        dismissTranscriptEditor();
        if (recording || finishing) abandonAttempt();
        long generation = attemptGeneration.incrementAndGet();
        work = new Attempt(generation);
        // The previous session recorded for this account is reported to the server so it can
        // supersede it.
        work.replacesSessionId = SESSION_OWNERSHIP.replace(session.accountId(), work.trace.sessionId);
        captureOriginal();
        work.committedText = "";
        work.partialText = "";
        work.finalTranscript.reset();
        work.audioQueue.clear();
        work.terminal.set(false);
        editPending = false;
        recording = true;
        finishing = false;
        recordingAction = VoiceRecordingOverlay.Action.SEND;
        invoke(callback -> callback.onState(activity.getString(recordingLabel())));
        Attempt attempt = work;
        new Thread(() -> capture(generation, attempt), "realtime-speech-capture").start();
        new Thread(() -> connectAndCapture(generation, attempt), "realtime-speech-connect").start();
        return true;
    }

    /**
     * Detaches this controller from its button and lifecycle while a released
     * command still waits for its completion; the recipient receives the
     * remaining callbacks.
     */
    public void handoffCompletion(Callback recipient) {
        // Precondition: the command must already be released, have no text field, and get a
        // non-null recipient; anything else throws IllegalStateException. The click listener is
        // left on the button.
        if (!finishing || target != null || recipient == null) {
            throw new IllegalStateException("Only a released voice command can be handed off");
        }
        completionDetached = true;
        activity.getLifecycle().removeObserver(lifecycleObserver);
        if (button != null) {
            button.removeOnAttachStateChangeListener(buttonAttachment);
            button.setOnTouchListener(null);
        }
        button = null;
        callback = recipient;
    }

    /**
     * Ends the current attempt without restoring the field or notifying the callback; used before
     * starting or replaying a new one.
     */
    private void abandonAttempt() {
        attemptGeneration.incrementAndGet();
        recording = false;
        finishing = false;
        work.terminal.set(true);
        CountDownLatch ready = work.readyLatch;
        if (ready != null) ready.countDown();
        CountDownLatch complete = work.completeLatch;
        if (complete != null) complete.countDown();
        closeSocket();
        work.audioQueue.clear();
    }

    /**
     * Runs on its own thread for one attempt: up to two handshake tries, where a 401 or an
     * AUTH_REQUIRED event leads to one token refresh and a second rejection expires the token and
     * ends the session. It then streams queued audio, sends finish after release and waits for the
     * transcript. phase names the current step so failConnection can log where it failed.
     */
    private void connectAndCapture(long generation, Attempt attempt) {
        CountDownLatch ready = null;
        String phase = "WebSocket handshake";
        try {
            URI websocketUri = websocketUri();
            String authorization = session.accessTokenForRealtime();
            boolean refreshed = false;
            RealtimeWebSocketClient suppliedSocket = null;
            // Try 0 uses the stored token and try 1 the refreshed one; every path of try 1 either
            // breaks out, returns or throws.
            for (int authorizationAttempt = 0; authorizationAttempt < 2; authorizationAttempt++) {
                // A fresh latch per try keeps a countdown from a rejected try from releasing the
                // next wait.
                ready = new CountDownLatch(1);
                attempt.readyLatch = ready;
                CountDownLatch connectionReady = ready;
                AtomicBoolean authorizationRejected = new AtomicBoolean();
                RealtimeWebSocketClient.Listener listener = new RealtimeWebSocketClient.Listener() {
                    @Override
                    public void onText(String text) {
                        // Events from a superseded attempt are dropped before parsing.
                        if (isCurrent(generation)) {
                            handleServerEvent(text, generation, attempt, authorizationRejected, connectionReady);
                        }
                    }

                    @Override
                    public void onClosed(String reason) {
                        // A close after an authorization rejection is expected, because the loop
                        // closes that socket and retries.
                        if (!isCurrent(generation) || authorizationRejected.get()) return;
                        if (recording || finishing) fail(activity.getString(R.string.voice_connection_closed), generation);
                    }

                    @Override
                    public void onFailure(Exception error) {
                        if (!isCurrent(generation) || authorizationRejected.get()) return;
                        if (recording || finishing) failConnection(error, "WebSocket receive", generation);
                    }
                };
                suppliedSocket = new RealtimeWebSocketClient(websocketUri, "Bearer " + authorization, listener);
                // cancel sets terminal before taking the socket under the same lock, so either it
                // sees this socket and aborts it, or this check sees terminal and closes the
                // socket here.
                synchronized (attempt) {
                    if (!isCurrent(generation) || attempt.terminal.get()) {
                        suppliedSocket.close();
                        return;
                    }
                    attempt.socket = suppliedSocket;
                }
                try {
                    suppliedSocket.connect();
                } catch (RealtimeWebSocketClient.HandshakeException handshakeException) {
                    // Only an HTTP 401 leads to a refresh; any other handshake status goes to
                    // failConnection.
                    if (handshakeException.statusCode() != 401) throw handshakeException;
                    if (refreshed) {
                        session.expireRejectedAccessToken(authorization);
                        throw new ApiClient.SessionExpiredException("刷新后的语音令牌仍被拒绝", handshakeException);
                    }
                    phase = "refreshing expired authorization";
                    suppliedSocket.close();
                    authorization = session.refreshRejectedAccessToken(authorization);
                    refreshed = true;
                    if (!isCurrent(generation) || attempt.terminal.get()) return;
                    phase = "retrying WebSocket handshake";
                    continue;
                }
                if (!isCurrent(generation) || attempt.terminal.get()) {
                    suppliedSocket.close();
                    return;
                }
                // The server may already have rejected the token during the handshake; then no
                // start message is sent and the rejection is handled after the readiness wait.
                if (!authorizationRejected.get()) {
                    JSONObject start = new JSONObject().put("type", "start")
                        .put("sessionId", attempt.trace.sessionId)
                        .put("replacesSessionId", attempt.replacesSessionId)
                        .put("sampleRate", SAMPLE_RATE)
                        .put("languageHint", "zh")
                        .put("pageType", pageType)
                        .put("inputId", inputId);
                    try {
                        suppliedSocket.sendText(start.toString());
                    } catch (Exception startSendException) {
                        // A send that fails because the server closed a rejected connection is
                        // ignored so the refresh path can run.
                        if (!authorizationRejected.get()) throw startSendException;
                    }
                }
                phase = "waiting for speech service readiness";
                // Released by READY, AUTH_REQUIRED, complete, fail or cancel; after a cancel the
                // code below sees terminal and closes the socket.
                if (!ready.await(READY_WAIT_MS, TimeUnit.MILLISECONDS)) {
                    throw new IllegalStateException(activity.getString(R.string.voice_ready_timeout));
                }
                // READY without a rejection ends the handshake loop; a rejection closes this
                // socket and refreshes once, or expires the token if it was already refreshed.
                if (!authorizationRejected.get()) break;
                suppliedSocket.close();
                if (refreshed) {
                    session.expireRejectedAccessToken(authorization);
                    throw new ApiClient.SessionExpiredException("刷新后的语音令牌仍被拒绝");
                }
                phase = "refreshing expired authorization";
                authorization = session.refreshRejectedAccessToken(authorization);
                refreshed = true;
                if (!isCurrent(generation) || attempt.terminal.get()) return;
                phase = "retrying WebSocket handshake";
            }
            RealtimeWebSocketClient socket = suppliedSocket;
            // The socket can close while waiting for readiness, so streaming starts only on an
            // open connection.
            if (socket == null || !socket.isOpen()) {
                throw new IllegalStateException(activity.getString(R.string.voice_connection_closed));
            }
            phase = "streaming audio";
            while (isCurrent(generation) && !attempt.terminal.get()) {
                // The 100 ms timeout makes the loop recheck cancellation regularly; an empty poll
                // keeps waiting while capture or replay may still add audio and ends the loop once
                // neither can.
                byte[] audio = attempt.audioQueue.poll(100, TimeUnit.MILLISECONDS);
                if (audio == null) {
                    if (recording || attempt.replaying) continue;
                    break;
                }
                if (!socket.isOpen()) {
                    throw new IllegalStateException(activity.getString(R.string.voice_connection_closed));
                }
                socket.sendBinary(audio, audio.length);
                long sentAt = SystemClock.elapsedRealtime();
                attempt.trace.mark(attempt.trace.firstSentAt);
                attempt.trace.lastSentAt.set(sentAt);
                attempt.trace.sentBytes.addAndGet(audio.length);
                attempt.trace.sentFrames.incrementAndGet();
                if (attempt.trace.sentFrames.get() == 1) attempt.trace.event("first_frame_sent");
            }
            if (!isCurrent(generation) || attempt.terminal.get()) {
                socket.close();
                return;
            }
            // Capture can stop without a release, for example after a failure; no finish is sent
            // then.
            if (!finishing) return;
            phase = "waiting for transcript";
            if (!socket.isOpen()) {
                throw new IllegalStateException(activity.getString(R.string.voice_connection_closed));
            }
            // Tells the server how long the queue took to drain after release; releasedAt comes
            // from finishRecording or retryRecording.
            attempt.trace.mark(attempt.trace.finishSentAt);
            socket.sendText(new JSONObject()
                    .put("type", "finish")
                    .put("releaseToFinishSendMs", Math.max(0,
                            attempt.trace.finishSentAt.get() - attempt.trace.releasedAt.get()))
                    .toString());
            attempt.trace.event("finish_sent");
            // The latch is counted down by complete, fail or cancel; without any of them within 35
            // s the attempt fails with a response timeout.
            if (!attempt.completeLatch.await(35, TimeUnit.SECONDS)) {
                throw new IllegalStateException(activity.getString(R.string.voice_response_timeout));
            }
        } catch (Exception error) {
            failConnection(error, phase, generation);
        } finally {
            // Clears the latch only if it is still this thread's, so a newer try's latch is left
            // alone.
            if (attempt.readyLatch == ready) attempt.readyLatch = null;
        }
    }

    /**
     * Ignored for old attempts. Maps the exception to a message: a SessionExpiredException or a
     * 401 handshake means expired authorization, then socket timeout, TLS handshake, unknown host
     * or refused connection, and anything else means the service is unavailable. The log holds
     * only the class name and status code.
     */
    private void failConnection(Exception error, String stage, long generation) {
        if (!isCurrent(generation)) return;
        int statusCode = error instanceof RealtimeWebSocketClient.HandshakeException
                ? ((RealtimeWebSocketClient.HandshakeException) error).statusCode() : -1;
        Log.w("RealtimeVoice", "session=" + work.trace.sessionId
                + " stage=connection_failed phase=" + stage
                + " (" + error.getClass().getSimpleName()
                + (statusCode > 0 ? ", HTTP " + statusCode : "") + ")");
        int messageId;
        if (error instanceof ApiClient.SessionExpiredException
                || (error instanceof RealtimeWebSocketClient.HandshakeException && statusCode == 401)) {
            messageId = R.string.voice_auth_expired;
        } else if (error instanceof SocketTimeoutException) {
            messageId = R.string.voice_connection_timeout;
        } else if (error instanceof SSLHandshakeException) {
            messageId = R.string.voice_tls_failed;
        } else if (error instanceof UnknownHostException
                || error instanceof ConnectException) {
            messageId = R.string.voice_connection_failed;
        } else {
            messageId = R.string.voice_service_unavailable;
        }
        fail(activity.getString(messageId), generation);
    }

    /**
     * Runs on its own thread while recording is true for this generation, reading up to 3200 bytes
     * at a time and pushing copies into the send queue and the saved buffer; the recorder and
     * effects are always released on exit.
     */
    private void capture(long generation, Attempt attempt) {
        int minimumBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Twice the platform minimum or two chunks, whichever is larger; a minimum of 1280 bytes
        // gives max(2560, 6400) = 6400.
        int bufferBytes = Math.max(minimumBuffer * 2, CHUNK_BYTES * 2);
        AudioRecord record = null;
        NoiseSuppressor suppressor = null;
        AutomaticGainControl automaticGain = null;
        long startedAt = SystemClock.elapsedRealtime();
        long lastLevelAt = 0;
        AudioReadWatchdog watchdog = new AudioReadWatchdog(ZERO_READ_TIMEOUT_MS);
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferBytes);
            // Falls back to the plain MIC source when the voice-recognition source cannot be
            // initialised.
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferBytes);
            }
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException(activity.getString(R.string.voice_microphone_unavailable));
            }
            // Noise suppression and gain control are enabled only with MODIFY_AUDIO_SETTINGS
            // granted and when the device reports them available.
            boolean captureEnhancementAllowed = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED;
            if (captureEnhancementAllowed && NoiseSuppressor.isAvailable()) {
                suppressor = NoiseSuppressor.create(record.getAudioSessionId());
                if (suppressor != null) suppressor.setEnabled(true);
            }
            if (captureEnhancementAllowed && AutomaticGainControl.isAvailable()) {
                automaticGain = AutomaticGainControl.create(record.getAudioSessionId());
                if (automaticGain != null) automaticGain.setEnabled(true);
            }
            byte[] buffer = new byte[CHUNK_BYTES];
            record.startRecording();
            attempt.trace.mark(attempt.trace.captureStartedAt);
            attempt.trace.event("capture_started");
            RecordingGain gain = new RecordingGain();
            while (recording && isCurrent(generation)) {
                // The time limit counts from thread start, not from the first frame; the release
                // is posted to the UI thread and dropped if the attempt changed meanwhile.
                if (SystemClock.elapsedRealtime() - startedAt >= MAX_DURATION_MS) {
                    activity.runOnUiThread(() -> {
                        if (isCurrent(generation)) releaseRecording(recordingAction);
                    });
                    break;
                }
                int read = record.read(buffer, 0, buffer.length);
                // A FAILED decision for a negative read is logged with the AudioRecord error name;
                // a FAILED decision otherwise is logged as a zero-read timeout; WAIT sleeps 10 ms
                // and reads again.
                AudioReadWatchdog.Decision decision = watchdog.next(read, SystemClock.elapsedRealtime());
                if (decision == AudioReadWatchdog.Decision.FAILED && read < 0) {
                    String code = read == AudioRecord.ERROR_DEAD_OBJECT
                            ? "ERROR_DEAD_OBJECT"
                            : read == AudioRecord.ERROR_INVALID_OPERATION
                            ? "ERROR_INVALID_OPERATION"
                            : read == AudioRecord.ERROR_BAD_VALUE
                            ? "ERROR_BAD_VALUE" : "ERROR_UNKNOWN";
                    Log.w("RealtimeVoice", "session=" + attempt.trace.sessionId
                            + " stage=capture_failed readCode=" + code);
                    fail(activity.getString(R.string.voice_microphone_read_failed), generation);
                    break;
                }
                if (decision == AudioReadWatchdog.Decision.FAILED) {
                    Log.w("RealtimeVoice", "session=" + attempt.trace.sessionId
                            + " stage=capture_failed readCode=ZERO_READ_TIMEOUT");
                    fail(activity.getString(R.string.voice_microphone_read_failed), generation);
                    break;
                }
                if (decision == AudioReadWatchdog.Decision.WAIT) {
                    Thread.sleep(10);
                    continue;
                }
                // Release or cancel can happen during the blocking read, and audio read after that
                // point is not counted or sent.
                if (!isCurrent(generation) || !recording) break;
                attempt.trace.mark(attempt.trace.firstCapturedAt);
                attempt.trace.capturedBytes.addAndGet(read);
                attempt.trace.capturedFrames.incrementAndGet();
                if (attempt.trace.capturedFrames.get() == 1) {
                    attempt.trace.event("first_frame_captured");
                }
                long nowMs = SystemClock.elapsedRealtime();
                // Applied to the shared buffer before the copy, so the chunk holds the buffer as
                // apply left it; its return value only drives the level meter, which is sent at
                // most every 50 ms.
                int amplitude = gain.apply(buffer, read);
                if (nowMs - lastLevelAt >= 50) {
                    lastLevelAt = nowMs;
                    emitLevel(amplitude, generation);
                }
                // A copy per chunk is needed because the read buffer is reused on the next pass.
                byte[] chunk = new byte[read];
                System.arraycopy(buffer, 0, chunk, 0, read);
                attempt.savedAudio.write(chunk, 0, chunk.length);
                // When the queue is full the oldest chunk is dropped and counted, keeping the most
                // recent audio live; the saved buffer still has every byte for a retry.
                while (!attempt.audioQueue.offer(chunk)) {
                    byte[] discarded = attempt.audioQueue.poll();
                    if (discarded == null) {
                        attempt.trace.droppedFrames.incrementAndGet();
                        break;
                    }
                    attempt.trace.droppedFrames.incrementAndGet();
                }
            }
        } catch (Exception error) {
            // Exceptions after a cancel, destroy or new attempt are ignored, since the attempt has
            // already ended.
            if (!destroyed && isCurrent(generation) && (recording || finishing)) {
                fail(activity.getString(R.string.voice_microphone_start_failed), generation);
            }
        } finally {
            if (suppressor != null) suppressor.release();
            if (automaticGain != null) automaticGain.release();
            if (record != null) {
                // stop can throw if recording never started, and the recorder must still be
                // released.
                try {
                    record.stop();
                } catch (Exception ignored) {
                }
                record.release();
            }
        }
    }

    private void finishRecording() {
        finishRecording(attemptGeneration.get());
    }

    /**
     * Runs only once per active recording. Example: a release after 150 ms has 4800 captured
     * bytes, below 6400, so it fails as too short.
     */
    private void finishRecording(long generation) {
        if (destroyed || !isCurrent(generation) || !recording || finishing) return;
        work.trace.mark(work.trace.releasedAt);
        work.trace.event("released");
        if (work.trace.capturedBytes.get() < MIN_AUDIO_BYTES) {
            fail(activity.getString(R.string.voice_recording_too_short), generation);
            return;
        }
        // finishing is set before recording is cleared, so the connect loop never sees both false
        // and stops without sending finish.
        finishing = true;
        recording = false;
        activity.runOnUiThread(() -> {
            if (!isCurrent(generation)) return;
            if (button != null) button.setPressed(false);
        });
        setLabel(R.string.recognizing);
        invoke(generation, callback -> callback.onState(activity.getString(R.string.recognizing)));
    }

    /**
     * Called on the socket's listener thread. PARTIAL replaces the unfinished text, FINAL passes
     * through the assembler, which may reject it by sequence, COMPLETE finishes on the UI thread,
     * and ERROR either marks an authorization rejection or fails the attempt. Unparseable messages
     * fail with an invalid-response error.
     */
    private void handleServerEvent(String json, long generation, Attempt attempt,
                                   AtomicBoolean authorizationRejected, CountDownLatch connectionReady) {
        if (!isCurrent(generation) || attempt.terminal.get()) return;
        try {
            RealtimeSpeechEventDto event = RealtimeSpeechEventDto.decode(new JSONObject(json));
            if (event.type() == RealtimeSpeechEventDto.Type.READY) {
                attempt.trace.mark(attempt.trace.serviceReadyAt);
                attempt.trace.event("service_ready");
                connectionReady.countDown();
            } else if (event.type() == RealtimeSpeechEventDto.Type.PARTIAL) {
                if (attempt.trace.mark(attempt.trace.firstPartialAt)) {
                    attempt.trace.event("first_partial_result");
                }
                String partial = attempt.partialText = event.text();
                activity.runOnUiThread(() -> {
                    if (isCurrent(generation) && !destroyed && !attempt.terminal.get()) renderTemporary();
                });
                invoke(generation, callback -> callback.onPartial(partial));
            } else if (event.type() == RealtimeSpeechEventDto.Type.FINAL) {
                final String finalText = event.text();
                int sequence = event.sequence();
                // Events the assembler does not accept are ignored entirely, including the
                // first-final trace and the callback.
                if (!attempt.finalTranscript.accept(sequence, finalText)) return;
                if (attempt.trace.mark(attempt.trace.firstFinalAt)) {
                    attempt.trace.event("first_final_result");
                }
                attempt.committedText = attempt.finalTranscript.text();
                attempt.partialText = "";
                activity.runOnUiThread(() -> {
                    if (isCurrent(generation) && !destroyed && !attempt.terminal.get()) renderTemporary();
                });
                invoke(generation, callback -> callback.onFinal(finalText));
            } else if (event.type() == RealtimeSpeechEventDto.Type.COMPLETE) {
                String text = event.text();
                activity.runOnUiThread(() -> complete(text, generation));
            } else if (event.type() == RealtimeSpeechEventDto.Type.ERROR) {
                Log.w("RealtimeVoice", "server rejected realtime speech request code=" + event.code());
                if ("AUTH_REQUIRED".equals(event.code())) {
                    // Releases the readiness wait with the rejection flag set, so
                    // connectAndCapture refreshes the token instead of failing.
                    authorizationRejected.set(true);
                    connectionReady.countDown();
                } else {
                    fail(event.message(), generation);
                }
            }
        } catch (Exception error) {
            fail(activity.getString(R.string.voice_response_invalid), generation);
        }
    }

    /**
     * Runs on the UI thread; the compareAndSet makes a completion and a failure mutually
     * exclusive. Blank text reopens terminal so fail can claim it and report no speech. Otherwise
     * the final text replaces the original selection, the socket is aborted, NOTICE_AUDIO pages
     * get the saved PCM, and the text goes to editing or onComplete before the complete latch
     * frees the connect thread.
     */
    private void complete(String text, long generation) {
        if (destroyed || !isCurrent(generation) || !work.terminal.compareAndSet(false, true)) return;
        CountDownLatch ready = work.readyLatch;
        if (ready != null) ready.countDown();
        final String resolved = text == null ? "" : text.trim();
        work.trace.event("final_result");
        if (resolved.isBlank()) {
            work.terminal.set(false);
            fail(activity.getString(R.string.voice_no_speech), generation);
            return;
        }
        recording = false;
        finishing = false;
        boolean editAfterFinal = editPending;
        editPending = false;
        if (!resolved.isBlank()) applyFinal(resolved);
        else restoreOriginal();
        closeSocket();
        work.audioQueue.clear();
        if ("NOTICE_AUDIO".equals(pageType) && !resolved.isBlank()) {
            byte[] audio = work.savedAudio.toByteArray();
            String inputSessionId = work.trace.sessionId;
            invoke(callback -> callback.onAudioComplete(inputSessionId, audio));
        }
        work.savedAudio.reset();
        setLabel(idleLabel());
        recordingOverlay.dismissAnimated();
        invoke(callback -> callback.onState(activity.getString(idleLabel())));
        if (editAfterFinal && !resolved.isBlank()) deliverForEditing(resolved);
        else invoke(callback -> callback.onComplete(resolved));
        CountDownLatch complete = work.completeLatch;
        if (complete != null) complete.countDown();
        releaseDetachedCompletion();
    }

    /**
     * Can be called from any thread; the real work is posted to the UI thread where generation and
     * terminal are checked.
     */
    private void fail(String message, long generation) {
        activity.runOnUiThread(() -> failOnUiThread(message, generation));
    }

    /**
     * Only the first of complete or fail takes effect. Finished text already received is kept in
     * the field while the partial is discarded, and the saved audio is kept so canRetryRecording
     * may allow a retry.
     */
    private void failOnUiThread(String message, long generation) {
        if (destroyed || !isCurrent(generation) || !work.terminal.compareAndSet(false, true)) return;
        work.trace.event("failed");
        work.completeLatch.countDown();
        CountDownLatch ready = work.readyLatch;
        if (ready != null) ready.countDown();
        recording = false;
        finishing = false;
        final String partial = work.committedText == null ? "" : work.committedText.trim();
        // Runs immediately when already on the UI thread, which is where failOnUiThread runs.
        activity.runOnUiThread(() -> {
            if (destroyed || !isCurrent(generation)) return;
            closeSocket();
            if (!partial.isBlank()) applyFinal(partial);
            else restoreOriginal();
            setLabel(R.string.hold_to_speak);
            recordingOverlay.dismissAnimated();
            if (button != null) button.setPressed(false);
            invoke(callback -> callback.onState(activity.getString(idleLabel())));
            invoke(callback -> callback.onError(message == null || message.isBlank()
                    ? activity.getString(R.string.recognize_failed) : message));
            // A handed-off completion stays alive while saved audio could still be retried.
            if (work.savedAudio.size() == 0) releaseDetachedCompletion();
        });
    }

    /**
     * True only after a failed attempt: cancel and complete clear the saved audio, and at least
     * 6400 bytes must remain.
     */
    public boolean canRetryRecording() {
        return !destroyed && !recording && !finishing && work.terminal.get()
                && work.savedAudio.size() >= MIN_AUDIO_BYTES;
    }

    /**
     * Replays the saved audio as a new attempt without the microphone: a replay thread cuts it
     * into 3200-byte pieces for the queue while the connect thread streams them. finishing is set
     * up front, so finish is sent once the queue drains and replaying is false. For 10,000 bytes
     * the pieces are 3200, 3200, 3200 and 400.
     */
    public void retryRecording() {
        if (!canRetryRecording()) return;
        byte[] saved = work.savedAudio.toByteArray();
        abandonAttempt();
        long generation = attemptGeneration.incrementAndGet();
        Attempt attempt = new Attempt(generation);
        work = attempt;
        attempt.savedAudio.write(saved, 0, saved.length);
        attempt.terminal.set(false);
        attempt.replaying = true;
        attempt.trace.mark(attempt.trace.releasedAt);
        attempt.replacesSessionId = SESSION_OWNERSHIP.replace(session.accountId(), attempt.trace.sessionId);
        finishing = true;
        new Thread(() -> {
            try {
                int offset = 0;
                while (offset < saved.length && isCurrent(generation) && !attempt.terminal.get()) {
                    byte[] chunk = Arrays.copyOfRange(saved, offset, Math.min(offset + CHUNK_BYTES, saved.length));
                    // The bounded offer waits for queue space while still checking for
                    // cancellation every 100 ms.
                    while (isCurrent(generation) && !attempt.terminal.get()
                            && !attempt.audioQueue.offer(chunk, 100, TimeUnit.MILLISECONDS)) {
                    }
                    offset += CHUNK_BYTES;
                }
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            } finally {
                // Cleared on every exit so the streaming loop can end when the queue is empty.
                attempt.replaying = false;
            }
        }, "speech-replay-buffer").start();
        new Thread(() -> connectAndCapture(generation, attempt), "speech-replay-connect").start();
    }

    private boolean isCurrent(long generation) {
        return attemptGeneration.get() == generation;
    }

    /**
     * Clamps the selection into the text and orders it; for length 5 and selection (7, 2) it
     * yields 2..5, and a -1 selection becomes 0.
     */
    private void captureOriginal() {
        if (targetSupplier != null) target = targetSupplier.get();
        if (target == null) return;
        originalText = target.getText() == null ? "" : target.getText().toString();
        originalStart = Math.max(0, Math.min(target.getSelectionStart(), originalText.length()));
        originalEnd = Math.max(0, Math.min(target.getSelectionEnd(), originalText.length()));
        if (originalStart > originalEnd) {
            int swap = originalStart;
            originalStart = originalEnd;
            originalEnd = swap;
        }
    }

    /**
     * Shows the spoken text in the overlay while capturing and, with a field and history, puts it
     * in place of the original selection without recording history. Original "abcd", selection
     * 1..3 and spoken "XY" give "aXYd" with the caret at 3.
     */
    private void renderTemporary() {
        String spoken = work.committedText + work.partialText;
        if (recording) recordingOverlay.setTranscript(spoken);
        if (target == null || history == null) return;
        String next = originalText.substring(0, originalStart)
                + spoken + originalText.substring(originalEnd);
        history.replaceSilently(target, next, originalStart + spoken.length(), originalStart + spoken.length());
    }

    private void applyFinal(String text) {
        if (target == null || history == null) return;
        // Restoring the original first makes the history record one VOICE edit from the
        // pre-recording state, not from the last live preview.
        history.replaceSilently(target, originalText, originalStart, originalEnd);
        history.applyEditAt(target, text, originalStart, originalEnd, InputHistoryModel.EditKind.VOICE);
    }

    private void restoreOriginal() {
        if (target != null && history != null) {
            history.replaceSilently(target, originalText, originalStart, originalEnd);
        }
    }

    private URI websocketUri() throws Exception {
        // https becomes wss and any other scheme ws; trailing slashes are cut, so base path
        // "/app/" becomes "/app/api/v1/speech/realtime". Query and fragment of the base are
        // dropped.
        URI base = URI.create(session.serverUrl());
        String scheme = "https".equalsIgnoreCase(base.getScheme()) ? "wss" : "ws";
        String path = base.getPath() == null ? "" : base.getPath();
        while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        return new URI(scheme, base.getUserInfo(), base.getHost(), base.getPort(),
                path + "/api/v1/speech/realtime", null, null);
    }

    /**
     * Without permission it requests it, reports need_mic and returns false; the user must press
     * again after granting.
     */
    private boolean hasMic() {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 20);
        invoke(callback -> callback.onError(activity.getString(R.string.need_mic)));
        return false;
    }

    /**
     * Maps amplitude to 0..1 with a square-root curve: values up to 180 give 0, 9000 and above
     * give 1, and 2385 gives sqrt(2205 / 8820) = 0.5.
     */
    private void emitLevel(int rawAmplitude, long generation) {
        float normalized = (float) Math.sqrt(
                Math.min(1f, Math.max(0, rawAmplitude - 180) / 8_820f)
        );
        activity.runOnUiThread(() -> {
            if (!isCurrent(generation)) return;
            recordingOverlay.setLevel(normalized);
            if (callback != null && !destroyed) callback.onLevel(normalized);
        });
    }

    private void deliverForEditing(String text) {
        // The callback gets the first chance; otherwise a bound field is shown and focused with
        // the keyboard, and only without a field is a dialog built.
        if (callback != null && callback.onEditRequested(text)) return;
        if (target != null && history != null) {
            target.setVisibility(View.VISIBLE);
            target.requestFocus();
            InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
            if (imm != null) target.post(() -> imm.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT));
            return;
        }
        EditText editor = new EditText(activity);
        editor.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editor.setMinLines(3);
        editor.setMaxLines(8);
        editor.setText(text);
        editor.setSelection(editor.length());
        int horizontalPadding = Math.round(24 * activity.getResources().getDisplayMetrics().density);
        FrameLayout container = new FrameLayout(activity);
        container.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        container.addView(editor);
        transcriptEditor = new AlertDialog.Builder(activity)
                .setTitle(R.string.voice_transcript_edit_title)
                .setView(container)
                .setNegativeButton(R.string.cancel_sheet, null)
                .setPositiveButton(R.string.confirm, null)
                .create();
        AlertDialog dialog = transcriptEditor;
        dialog.setOnShowListener(ignored -> {
            // The positive button's listener is set after showing so a blank entry shows an error
            // and keeps the dialog open.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                String edited = editor.getText().toString().trim();
                if (edited.isBlank()) {
                    editor.setError(activity.getString(R.string.please_fill));
                    return;
                }
                dialog.dismiss();
                invoke(callback -> callback.onComplete(edited));
            });
            editor.requestFocus();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                );
            }
        });
        dialog.setOnDismissListener(ignored -> {
            // Clears the field only if it still points at this dialog, so a newer editor is not
            // forgotten.
            if (transcriptEditor == dialog) transcriptEditor = null;
        });
        dialog.show();
    }

    private void dismissTranscriptEditor() {
        if (transcriptEditor != null) transcriptEditor.dismiss();
        transcriptEditor = null;
    }

    /**
     * Posted to the UI thread and skipped if destroyed by then; buttons that are not TextViews get
     * no label.
     */
    private void setLabel(int resId) {
        activity.runOnUiThread(() -> {
            if (destroyed) return;
            if (button instanceof TextView) ((TextView) button).setText(resId);
        });
    }

    /**
     * Takes the socket of the current attempt under its lock and aborts it outside the lock.
     */
    private void closeSocket() {
        RealtimeWebSocketClient socket;
        synchronized (work) {
            socket = work.socket;
            work.socket = null;
        }
        if (socket != null) socket.abort();
    }

    /**
     * Ends a handoff: the controller becomes destroyed and drops the recipient, so later calls do
     * nothing.
     */
    private void releaseDetachedCompletion() {
        if (!completionDetached) return;
        completionDetached = false;
        destroyed = true;
        callback = null;
    }

    /**
     * Checked once when posting and again when run; the callback is read again on the UI thread,
     * so a callback set in between receives the call.
     */
    private void invoke(Consumer<Callback> operation) {
        Callback current = callback;
        if (current == null || destroyed) return;
        activity.runOnUiThread(() -> {
            if (!destroyed && callback != null) operation.accept(callback);
        });
    }

    /**
     * Also drops the call if a new attempt began before it runs, so old partial or final results
     * never reach the callback.
     */
    private void invoke(long generation, Consumer<Callback> operation) {
        Callback current = callback;
        if (current == null || destroyed || !isCurrent(generation)) return;
        activity.runOnUiThread(() -> {
            if (!destroyed && isCurrent(generation) && callback != null) operation.accept(callback);
        });
    }
}
