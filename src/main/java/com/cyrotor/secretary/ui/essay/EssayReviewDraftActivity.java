/*
 * Runs the editing screen for one essay-review draft inside a batch: the user picks a grade and
 * title, adds pages from the camera or gallery, reorders, edits or deletes them, then submits.
 * Network and file work runs on one background thread and posts results back with runOnUiThread,
 * while the busy flag and setBusy lock the controls in between. Startup goes through loadConfig,
 * which resolves the batch and image limits and then restores a locally saved upload, loads the
 * server draft through loadDraft, or consumes picked photos. Outside batch capture, pages upload
 * as they are added; in batch capture they stay local until submit queues them through
 * EssayCaptureUploads. Pages not yet uploaded are mirrored into PendingToolInputStore so they can
 * be restored later.
 */
package com.cyrotor.secretary.ui.essay;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.EssayReviewDto;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.session.PendingToolInputStore;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.speech.RealtimeVoiceController;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.CameraAccess;
import com.cyrotor.secretary.ui.CenteredDialog;
import com.cyrotor.secretary.ui.ConfirmAction;
import com.cyrotor.secretary.ui.ExternalActivity;
import com.cyrotor.secretary.ui.input.InputHistoryController;
import com.cyrotor.secretary.ui.settings.QuotaUpgradePrompt;
import com.cyrotor.secretary.ui.tools.ToolFormSheet;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State that must survive recreation is written in onSaveInstanceState and read back near the top
 * of onCreate, where a null bundle means a fresh start from the launching intent.
 */
public class EssayReviewDraftActivity extends LockedActivity {
    static final String EXTRA_RECORD_ID = "essayReviewId";
    static final String EXTRA_RECORD_DAY = "essayRecordDay";
    private static final String BATCH_CAPTURE = "essayBatchCapture";
    private static final String STATE_REVIEW_ID = "essayDraftReviewId";
    private static final String STATE_CREATE_REQUEST_ID = "essayDraftCreateRequestId";
    private static final String STATE_GRADE = "essayDraftGrade";
    private static final String STATE_TITLE = "essayDraftTitle";
    private static final String STATE_TITLE_DIRTY = "essayDraftTitleDirty";
    /**
     * Request code for the photo editor; onActivityResult ignores results carrying any other code.
     */
    private static final int EDITOR_REQUEST = 6041;
    /**
     * Pages in upload order. Background syncs work on a snapshot copy, so edits made while a sync
     * runs do not change the order being sent.
     */
    private final List<PhotoPage> pages = new ArrayList<>();
    /**
     * A single worker thread runs tasks one at a time in submission order. For example, a title
     * save queued after a page sync starts only when the sync has finished.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(task ->
            new Thread(task, "essay-review-draft")
    );
    private SessionStore session;
    private PendingToolInputStore pendingUploads;
    private TextView pageCount;
    private LinearLayout pageRows;
    private Button submit;
    private FrameLayout content;
    private View editorSheet;
    private ProgressBar progress;
    private EditText titleInput;
    private InputHistoryController titleHistory;
    private RealtimeVoiceController titleVoice;
    private EssayReviewDto.Config config;
    private String reviewId;
    private String createRequestId;
    private boolean uploadFailed;
    /**
     * Null means no grade chosen. Saved state stores it as 0, and onCreate turns 0 back into null.
     */
    private Integer grade;
    /**
     * Volatile because the background thread reads it in syncTitleBlocking and captureInput while
     * the text watcher writes it on the UI thread.
     */
    private volatile String draftTitle = "";
    /**
     * Set by any edit to the title field. saveTitleAsync sends the title only while this is set,
     * and a server load or restore overwrites the field only while it is clear.
     */
    private boolean titleDirty;
    private EssayImageFiles.Limits imageLimits;
    private boolean busy;
    private boolean foreground;
    /**
     * Stays 0 until loadConfig applies the config. Until then the page counter shows its initial
     * text and every add check compares against 0, so no photo can be added.
     */
    private int maxPages;
    private ActivityResultLauncher<PickVisualMediaRequest> galleryPicker;
    private boolean cameraUnavailable;
    private ActivityResultLauncher<String> cameraPermission;
    private ActivityResultLauncher<android.content.Intent> cameraSettings;
    private EssayCaptureView captureView;
    private boolean capturing;
    /**
     * -1 means the camera adds a new page; otherwise it holds the index of the page being retaken.
     */
    private int cameraReplaceIndex = -1;
    /**
     * Index of the page opened in the photo editor, or -1 when none is open.
     */
    private int editorIndex = -1;
    /**
     * Gallery picks that wait for consumeGalleryPhotos, which runs once limits are known and no
     * other work is busy.
     */
    private List<Uri> selectedPhotos = List.of();
    private boolean batchCapture;
    private boolean captureGradeConfirmed;
    private boolean openCameraWhenReady;
    private String batchId;
    /**
     * Used only when no batch id is known, to open a new batch. It is kept across recreation, so a
     * repeated open after recreation sends the same id.
     */
    private String batchRequestId;
    private EssayReviewDto.Batch batch;
    private EssayBatchMonitor batchMonitor;
    /**
     * One-based number shown for the next essay in batch capture. It is recomputed from server and
     * queue counts in loadConfig and raised by one per queued capture.
     */
    private long nextCaptureNumber = 1;

    /**
     * Builds an intent that opens an existing draft; the batch is then looked up from the review
     * id in loadConfig.
     */
    static Intent draftInput(Context context, String reviewId) {
        return new Intent(context, EssayReviewDraftActivity.class)
                .putExtra(EXTRA_RECORD_ID, reviewId);
    }

    /**
     * Builds an intent for a batch. When capture is true, the screen opens straight into the
     * camera and pages are queued locally rather than uploaded one by one.
     */
    static Intent batchInput(Context context, String batchId, boolean capture) {
        return new Intent(context, EssayReviewDraftActivity.class)
                .putExtra("essayBatchId", batchId)
                .putExtra(BATCH_CAPTURE, capture);
    }

    /**
     * Counts the photos stored in the local upload draft for a batch. It returns 0 when nothing is
     * stored or when the stored JSON cannot be read.
     */
    static int localPhotoCount(PendingToolInputStore store, String batchId) {
        try {
            JSONObject input = store.read(pendingUploadKey(batchId));
            return input == null ? 0 : input.getJSONArray("photos").length();
        } catch (JSONException | RuntimeException error) {
            Log.w("EssayReviewDraft", "Cannot read upload draft", error);
            return 0;
        }
    }

    /**
     * A null batch id has no stored draft key, so the call does nothing.
     */
    static void clearLocalDraft(PendingToolInputStore store, String batchId) {
        if (batchId != null) store.remove(pendingUploadKey(batchId));
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Prunes expired cached essay images before any page files are created or restored for
        // this screen.
        EssayImageFiles.pruneExpiredCache(this);
        session = new SessionStore(this);
        // Without an account and an active login, the screen closes before any views or background
        // work are set up.
        if (!session.hasAccount() || !session.isLoggedIn()) {
            finish();
            return;
        }
        pendingUploads = new PendingToolInputStore(session);
        // Business writes seen by the session trigger an immediate batch refresh, once a monitor
        // exists.
        session.observeBusinessWrites(this, () -> {
            if (batchMonitor != null) batchMonitor.refresh();
        });
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        var inflated = getLayoutInflater().inflate(R.layout.activity_essay_review_draft, null, false);
        editorSheet = ToolFormSheet.wrap(inflated, this::requestDraftExit);
        // Fixes the sheet at 86% of the screen height. For example, a 2400 px tall display gives
        // round(2064.0) = 2064 px.
        inflated.getLayoutParams().height = Math.round(
                getResources().getDisplayMetrics().heightPixels * 0.86f
        );
        content = new FrameLayout(this);
        content.addView(editorSheet, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(content);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // While the camera overlay is shown, Back leaves the capture; otherwise it goes
                // through the same exit confirmation as the back button.
                if (captureView != null) leaveCapture(); else requestDraftExit();
            }
        });
        // Side and bottom padding follow the system bars, and the bottom uses the larger of the
        // bar and keyboard insets so the title field stays above the keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.essayDraftRoot), (view, insets) -> {
            var bars = ActionUi.safeInsets(insets);
            var ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            view.setPadding(bars.left, 0, bars.right, Math.max(bars.bottom, ime.bottom));
            return WindowInsetsCompat.CONSUMED;
        });

        pageRows = findViewById(R.id.essayDraftPages);
        pageCount = findViewById(R.id.essayDraftPageCount);
        progress = findViewById(R.id.essayDraftProgress);
        submit = findViewById(R.id.essayDraftSubmit);
        titleInput = findViewById(R.id.essayDraftTitle);
        // The restored title is set before the watcher is attached, so restoring it does not mark
        // the title dirty.
        draftTitle = state == null ? "" : state.getString(STATE_TITLE, "");
        titleDirty = state != null && state.getBoolean(STATE_TITLE_DIRTY, false);
        titleInput.setText(draftTitle);
        titleInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                draftTitle = text.toString();
                titleDirty = true;
            }
            @Override public void afterTextChanged(Editable value) {}
        });
        // Losing focus on the title field sends the title to the server if a review exists and the
        // title was changed.
        titleInput.setOnFocusChangeListener((field, focused) -> { if (!focused) saveTitleAsync(); });
        titleHistory = InputHistoryController.attach(findViewById(R.id.essayDraftTitleRow));
        titleVoice = new RealtimeVoiceController(this, session);
        titleVoice.bind(findViewById(R.id.essayDraftTitleVoice), titleInput, titleHistory,
                "ESSAY_TITLE", "NAME", new RealtimeVoiceController.Callback() {
                    @Override public void onError(String message) { AppNotice.show(EssayReviewDraftActivity.this, message, true); }
                });
        ActionUi.text(findViewById(R.id.essayDraftCamera));
        ActionUi.text(findViewById(R.id.essayDraftGallery));
        // Picked photos are only stored here. consumeGalleryPhotos applies them when limits are
        // loaded and nothing is busy, or later after loading finishes.
        galleryPicker = registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(), uris -> {
            if (uris != null && !uris.isEmpty()) {
                selectedPhotos = uris;
                consumeGalleryPhotos();
            }
        });
        // On a fresh start the capture mode comes from the intent; after recreation it comes from
        // saved state, which onSaveInstanceState always writes.
        batchCapture = state == null
                ? getIntent().getBooleanExtra(BATCH_CAPTURE, false)
                : state.getBoolean(BATCH_CAPTURE);
        captureGradeConfirmed = state != null && state.getBoolean("captureGradeConfirmed");
        // A fresh batch-capture start opens the camera once ready. After recreation the saved flag
        // is used, and it is set when the camera was open at save time.
        openCameraWhenReady = state == null
                ? batchCapture
                : state.getBoolean("openCameraWhenReady");
        // The sheet stays hidden while the camera is about to open, so the editor does not flash
        // before the capture overlay appears.
        if (openCameraWhenReady) editorSheet.setVisibility(View.INVISIBLE);

        // A granted camera permission starts the preview right away; the result is also recorded
        // through CameraAccess.
        cameraPermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
            CameraAccess.recordResult(this, granted);
            if (granted) startPreview();
        });
        // After returning from system settings, the preview starts only if the permission is now
        // granted; the result code is not checked.
        cameraSettings = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (CameraAccess.granted(this)) {
                        CameraAccess.recordResult(this, true);
                        startPreview();
                    }
                }
        );
        findViewById(R.id.essayDraftBack).setOnClickListener(view -> requestDraftExit());
        findViewById(R.id.essayDraftCamera).setOnClickListener(view -> takePhoto(-1));
        findViewById(R.id.essayDraftGallery).setOnClickListener(view -> openGallery());
        submit.setOnClickListener(view -> submitDraft(false));
        batchId = state == null ? getIntent().getStringExtra("essayBatchId")
                : state.getString("essayBatchId");
        // A fresh start makes a new id. After recreation the saved id is reused, so a second
        // attempt to open a batch sends the same request id.
        batchRequestId = state == null
                ? UUID.randomUUID().toString()
                : state.getString("essayBatchRequestId");
        ActionUi.primary(submit);
        ActionUi.text(findViewById(R.id.essayDraftBatchEnd));
        findViewById(R.id.essayDraftBatchEnd).setOnClickListener(view -> endBatch());

        reviewId = state == null ? getIntent().getStringExtra(EXTRA_RECORD_ID)
                : state.getString(STATE_REVIEW_ID);
        // The create-request id is sent to createEssayReview. It is kept across recreation and
        // renewed only by resetDraft or a client-side error in ensureReview.
        createRequestId = state == null ? UUID.randomUUID().toString()
                : state.getString(STATE_CREATE_REQUEST_ID);
        // A saved bundle always holds this id, because onSaveInstanceState writes it
        // unconditionally; a missing value means the saved state is unusable.
        if (createRequestId == null || createRequestId.isBlank()) {
            throw new IllegalStateException("essay create request id is missing");
        }
        // A fresh start takes the grade remembered for this account. Restored state maps 0 to
        // null, so a saved grade of 4 comes back as 4 and a saved 0 as no grade.
        grade = state == null
                ? EssayGradePicker.remembered(this, session.accountId())
                : state.getInt(STATE_GRADE, 0) == 0 ? null : state.getInt(STATE_GRADE);
        // Renders the grade and page list before the config arrives. With maxPages still 0 the
        // counter shows its initial text; loadConfig then locks the controls.
        renderGrades();
        renderPages();
        loadConfig();
    }

    /**
     * Writes everything onCreate reads back. A null grade is stored as 0, and the camera-reopen
     * flag is also set when batch capture had the camera open.
     */
    @Override protected void onSaveInstanceState(Bundle state) {
        if (reviewId != null) state.putString(STATE_REVIEW_ID, reviewId);
        state.putString(STATE_CREATE_REQUEST_ID, createRequestId);
        state.putInt(STATE_GRADE, grade == null ? 0 : grade);
        state.putString(STATE_TITLE, draftTitle);
        state.putBoolean(STATE_TITLE_DIRTY, titleDirty);
        state.putString("essayBatchId", batchId);
        state.putString("essayBatchRequestId", batchRequestId);
        state.putBoolean(BATCH_CAPTURE, batchCapture);
        state.putBoolean("captureGradeConfirmed", captureGradeConfirmed);
        state.putBoolean("openCameraWhenReady", openCameraWhenReady || batchCapture && captureView != null);
        super.onSaveInstanceState(state);
    }

    @Override protected void onResume() {
        super.onResume();
        foreground = true;
        if (batchMonitor != null) batchMonitor.resume();
        // Resuming may be the last condition the batch camera was waiting for, so openBatchCamera
        // re-checks all of them.
        openBatchCamera();
    }

    @Override protected void onPause() {
        foreground = false;
        if (batchMonitor != null) batchMonitor.pause();
        // Before leaving the foreground, unuploaded pages are written to the local store and a
        // changed title is sent to the server.
        savePendingUpload();
        saveTitleAsync();
        super.onPause();
    }

    @Override protected void onDestroy() {
        if (titleVoice != null) titleVoice.destroy();
        if (titleHistory != null) titleHistory.destroy();
        // Stops the camera before shutdown. After shutdown, tasks already queued still run, but
        // new ones are rejected; the isShutdown checks elsewhere avoid submitting them.
        hideCapture();
        io.shutdown();
        super.onDestroy();
    }

    /**
     * Downloads a server draft and replaces the local pages with it. Any page that is not
     * UPLOADED, or that already has a recognition or review, makes the whole load fail.
     */
    private void loadDraft(String id) {
        setBusy(true);
        io.execute(() -> {
            try {
                EssayReviewDto.Review review = session.api().essayReview(id);
                if (review.status() != EssayReviewDto.Status.DRAFT) {
                    throw new IllegalStateException("essay draft status is not DRAFT");
                }
                List<PhotoPage> downloaded = new ArrayList<>();
                for (EssayReviewDto.Page page : review.pages()) {
                    if (page.status() != EssayReviewDto.PageStatus.UPLOADED || page.recognition() != null
                            || page.review() != null) {
                        throw new IllegalStateException("essay draft page state is invalid");
                    }
                    byte[] bytes = session.api().essayReviewImage(id, page.id());
                    // Each page image is written to a local file under the current image limits,
                    // named after the server page id.
                    File file = EssayImageFiles.fromBytes(this, "page-" + page.id(), bytes, imageLimits);
                    // A downloaded page uses its server id as request id, through the
                    // four-argument constructor.
                    downloaded.add(new PhotoPage(file, page.id(), page.width(), page.height()));
                }
                runOnUiThread(() -> {
                    reviewId = id;
                    // setText fires the text watcher, which sets titleDirty to true, so the flag
                    // is cleared again to mark the server title as unedited.
                    if (!titleDirty) {
                        titleInput.setText(review.title());
                        titleDirty = false;
                    }
                    grade = review.grade();
                    renderGrades();
                    pages.clear();
                    pages.addAll(downloaded);
                    // A full successful reload shows the local page list matching the server
                    // again, so edits blocked by an uncertain state are allowed again.
                    remotePageStateUncertain = false;
                    renderPages();
                    setBusy(false);
                    // Photos picked while the draft was loading were held back and are applied now
                    // that busy is clear.
                    consumeGalleryPhotos();
                    openBatchCamera();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    // After a failed load the local pages may not match the server, so page edits
                    // and submit stay blocked until a later reload or reset succeeds.
                    remotePageStateUncertain = true;
                    openCameraWhenReady = false;
                    editorSheet.setVisibility(View.VISIBLE);
                    setBusy(false);
                    handleError(error);
                });
            }
        });
    }

    /**
     * Fetches the config and resolves the batch on the background thread. On the UI thread it then
     * decides whether to finish the batch, which draft to show and how to fill its pages. Any
     * failure closes the screen.
     */
    private void loadConfig() {
        setBusy(true);
        io.execute(() -> {
            try {
                EssayReviewDto.Config config = session.api().essayReviewConfig();
                // A known review id finds its batch; otherwise a known batch id is fetched;
                // otherwise a batch is opened with batchRequestId.
                EssayReviewDto.Batch batch = reviewId != null
                        ? session.api().essayBatchForReview(reviewId)
                        : batchId != null
                        ? session.api().essayBatch(batchId)
                        : session.api().openEssayBatch(batchRequestId);
                // Capture counts as possible when not in capture mode, when the batch is already
                // closed, or when EssayCaptureUploads says a failed queue can resume. This only
                // decides whether the finishing toast is shown.
                boolean canCapture = !batchCapture || batch.closedAt() != null
                        || EssayCaptureUploads.resumeAfterFailure(pendingUploads, batch.id());
                runOnUiThread(() -> {
                    this.config = config;
                    this.batch = batch;
                    batchId = this.batch.id();
                    if (isFinishing() || isDestroyed()) return;
                    List<JSONObject> queued = EssayCaptureUploads.items(
                            pendingUploads, batchId);
                    boolean ending = EssayCaptureUploads.isEnding(pendingUploads, batchId);
                    // Restarts the background uploader when the batch is ending or any queued item
                    // has no recorded error.
                    if (ending || queued.stream().anyMatch(item -> !item.has("error"))) {
                        EssayCaptureUploads.schedule(EssayReviewDraftActivity.this,
                                session, batchId);
                    }
                    // A closed or ending batch leaves the screen at once. The toast is shown only
                    // in capture mode when capture cannot resume.
                    if (this.batch.closedAt() != null || ending) {
                        if (!canCapture) {
                            Toast.makeText(EssayReviewDraftActivity.this,
                                    R.string.essay_batch_finishing,
                                    Toast.LENGTH_SHORT).show();
                        }
                        finishBatch();
                        return;
                    }
                    // Drafts already handed to the upload queue are excluded, so they are not
                    // reopened here for editing.
                    List<EssayReviewDto.Summary> unsubmitted = this.batch.records().stream()
                            .filter(item -> item.status() == EssayReviewDto.Status.DRAFT)
                            .filter(item -> queued.stream().noneMatch(pending ->
                                    item.id().equals(pending.optString("review"))))
                            .toList();
                    var displayed = unsubmitted.stream()
                            .filter(item -> item.id().equals(reviewId))
                            .findFirst();
                    // Keeps showing the current review if it is still an open draft; otherwise
                    // picks the last open draft in the batch, or none.
                    EssayReviewDto.Summary restoredDraft = displayed.orElse(unsubmitted.isEmpty()
                            ? null
                            : unsubmitted.get(unsubmitted.size() - 1));
                    // Example: 3 essays submitted and 2 still queued give capture number 6 for the
                    // next essay.
                    nextCaptureNumber = this.batch.submitted() + queued.size() + 1L;
                    // If the current review has already left DRAFT on the server, the local pages,
                    // title and request id are cleared before another draft is chosen.
                    if (reviewId != null && this.batch.records().stream().anyMatch(item ->
                            item.id().equals(reviewId)
                                    && item.status() != EssayReviewDto.Status.DRAFT)) {
                        resetDraft();
                    }
                    reviewId = restoredDraft == null ? null : restoredDraft.id();
                    // A grade already chosen or restored wins over the batch's last grade.
                    if (grade == null && this.batch.lastGrade() != null) {
                        grade = this.batch.lastGrade();
                    }
                    renderGrades();
                    renderBatchSummary();
                    observeBatch();
                    imageLimits = new EssayImageFiles.Limits(
                            config.maxImageBytes(),
                            config.maxImagePixels(),
                            config.maxImageDimension(),
                            config.maxNormalizedImageBytes()
                    );
                    maxPages = config.maxPages();
                    // Restoring the local upload draft must come after reviewId is chosen, because
                    // the stored review id has to match it. When restore succeeds, the server
                    // draft is not downloaded over it.
                    boolean restoredPending = restorePendingUpload();
                    if (!openCameraWhenReady) editorSheet.setVisibility(View.VISIBLE);
                    if (!batchCapture) reportRecordDay();
                    renderPages();
                    setBusy(false);
                    if (!restoredPending && reviewId != null && !reviewId.isBlank()) {
                        loadDraft(reviewId);
                    } else {
                        consumeGalleryPhotos();
                    }
                    if (!config.modelAvailable()) {
                        showMessage(R.string.essay_review_model_unavailable, true);
                    }
                    openBatchCamera();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    setBusy(false);
                    handleError(error);
                    finish();
                });
            }
        });
    }

    /**
     * Opens the capture camera once, after every condition holds together: batch capture, the
     * pending flag, foreground with window focus, config loaded, not busy, no camera open and no
     * unlock needed. Clearing the flag first keeps later calls from reopening it.
     */
    private void openBatchCamera() {
        if (!batchCapture || !openCameraWhenReady || !foreground || busy
                || config == null || captureView != null || isFinishing()
                || isDestroyed() || !hasWindowFocus() || session.needsUnlock()) return;
        openCameraWhenReady = false;
        takePhoto(-1);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) openBatchCamera();
    }

    /**
     * Returns the batch's record day to the caller as RESULT_OK; batch must already be loaded.
     */
    private void reportRecordDay() {
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_RECORD_DAY, batch.recordDay()));
    }

    /**
     * The pending list is emptied before the page limit is checked, so a selection that would
     * exceed the limit is dropped rather than retried.
     */
    private void consumeGalleryPhotos() {
        if (selectedPhotos.isEmpty() || imageLimits == null || busy || isFinishing()
                || isDestroyed()) {
            return;
        }
        List<Uri> uris = selectedPhotos;
        selectedPhotos = List.of();
        // Example: 2 pages on screen and 4 picked against a limit of 5 gives 6 > 5, so the limit
        // notice is shown and nothing is imported.
        if (uris.size() + pages.size() > maxPages) {
            showPageLimit();
            return;
        }
        reportRecordDay();
        onGalleryResult(uris);
    }

    /**
     * Imports all picked images on the background thread. If any image fails, files already
     * imported in this run are deleted and no page is added.
     */
    private void onGalleryResult(List<Uri> uris) {
        if (uris == null || uris.isEmpty() || isFinishing() || isDestroyed()) return;
        if (pages.size() + uris.size() > maxPages) {
            showPageLimit();
            return;
        }
        setBusy(true);
        io.execute(() -> {
            List<PhotoPage> selected = new ArrayList<>();
            try {
                for (Uri uri : uris) {
                    File file = EssayImageFiles.importUri(this, uri, imageLimits);
                    selected.add(new PhotoPage(file, "", 0, 0));
                }
                runOnUiThread(() -> {
                    // If the screen closed during import, the new files are deleted instead of
                    // leaking into the cache.
                    if (isFinishing() || isDestroyed()) {
                        selected.forEach(page -> page.file.delete());
                        return;
                    }
                    pages.addAll(selected);
                    stagePages();
                });
            } catch (Exception error) {
                selected.forEach(page -> page.file.delete());
                runOnUiThread(() -> {
                    setBusy(false);
                    handleImageError(error);
                });
            }
        });
    }

    private void importFile(File captured, int replaceIndex) {
        if (captured == null) return;
        setBusy(true);
        io.execute(() -> {
            try {
                // Normalization may return the same file or a new one. The original is deleted
                // only when a new file replaced it.
                File normalized = EssayImageFiles.normalizeFile(this, captured, imageLimits);
                if (captured != normalized) captured.delete();
                runOnUiThread(() -> acceptPhoto(normalized, replaceIndex));
            } catch (Exception error) {
                captured.delete();
                runOnUiThread(() -> {
                    capturing = false;
                    setBusy(false);
                    handleImageError(error);
                });
            }
        });
    }

    /**
     * Puts a normalized photo in place at replaceIndex, or appends it when the index is out of
     * range. A replaced page already on the server is first deleted there, then swapped locally
     * and re-synced.
     */
    private void acceptPhoto(File normalized, int replaceIndex) {
        capturing = false;
        cameraReplaceIndex = -1;
        if (isFinishing() || isDestroyed()) {
            normalized.delete();
            return;
        }
        setBusy(true);
        if (replaceIndex >= 0 && replaceIndex < pages.size()) {
            PhotoPage old = pages.get(replaceIndex);
            if (!old.remoteId.isBlank() && reviewId != null) {
                setBusy(true);
                io.execute(() -> {
                    try {
                        deletePageOnServerConfirmed(reviewId, old.remoteId);
                        runOnUiThread(() -> {
                            // The page is looked up again by identity because the list may have
                            // changed while the server delete ran. If the page is gone, the new
                            // photo is discarded.
                            int currentIndex = pages.indexOf(old);
                            if (currentIndex < 0) {
                                normalized.delete();
                                setBusy(false);
                                return;
                            }
                            PhotoPage replacement = new PhotoPage(normalized, "", 0, 0);
                            pages.set(currentIndex, replacement);
                            old.file.delete();
                            renderPages();
                            List<PhotoPage> ordered = new ArrayList<>(pages);
                            // Uploads the new page and re-sends the full order, as replacing a
                            // remote page leaves a gap on the server.
                            if (!io.isShutdown()) io.execute(() -> syncPages(ordered));
                        });
                    } catch (Exception error) {
                        normalized.delete();
                        runOnUiThread(() -> {
                            renderPages();
                            setBusy(false);
                            if (remotePageStateUncertain) {
                                showMessage(R.string.essay_review_page_state_uncertain, true);
                            } else {
                                handleError(error);
                            }
                        });
                    }
                });
                return;
            }
            PhotoPage replacement = new PhotoPage(normalized, "", 0, 0);
            pages.set(replaceIndex, replacement);
            old.file.delete();
        } else {
            // In batch capture this check is the only page limit for new shots, since takePhoto
            // skips its limit check in that mode.
            if (pages.size() >= maxPages) {
                normalized.delete();
                setBusy(false);
                showPageLimit();
                return;
            }
            pages.add(new PhotoPage(normalized, "", 0, 0));
        }
        reportRecordDay();
        stagePages();
    }

    /**
     * Batch capture keeps pages local until submit queues them. Otherwise a snapshot of the pages
     * is synced to the server right away.
     */
    private void stagePages() {
        renderPages();
        if (batchCapture) { setBusy(false); return; }
        List<PhotoPage> ordered = new ArrayList<>(pages);
        io.execute(() -> syncPages(ordered));
    }

    /**
     * Steps run in a fixed order: ensureReview supplies the review id the later calls need, the
     * quota is checked only when a new page will upload, then grade, title, page uploads and
     * finally the page order.
     */
    private void syncPages(List<PhotoPage> ordered) {
        try {
            ensureReview();
            if (ordered.stream().anyMatch(page -> page.remoteId.isBlank())) {
                session.api().checkModelQuota();
            }
            syncGradeBlocking();
            syncTitleBlocking();
            uploadPages(ordered);
            syncOrderBlocking(ordered);
            runOnUiThread(() -> {
                uploadFailed = false;
                renderPages();
                setBusy(false);
            });
        } catch (Exception error) {
            runOnUiThread(() -> {
                uploadFailed = true;
                renderPages();
                setBusy(false);
                handleError(error);
            });
        }
    }

    /**
     * Uploads pages without a server id in list order and stores the returned id and size on each
     * page. The progress counts every page, so the second of three shows position 2 of 3 even when
     * the first was already saved.
     */
    private void uploadPages(List<PhotoPage> ordered) throws Exception {
        for (int index = 0; index < ordered.size(); index++) {
            PhotoPage page = ordered.get(index);
            if (!page.remoteId.isBlank()) continue;
            int position = index + 1;
            runOnUiThread(() -> submit.setText(getString(
                    R.string.essay_review_uploading, position, ordered.size()
            )));
            EssayReviewDto.Page uploaded = session.api().uploadEssayReviewPage(
                    reviewId, page.requestId, page.file);
            page.remoteId = uploaded.id();
            page.width = uploaded.width();
            page.height = uploaded.height();
        }
    }

    /**
     * Returns null when a review already exists, so callers must fetch it themselves. A created
     * review is stored at once in the local upload draft so a restart can find it.
     */
    private EssayReviewDto.Review ensureReview() throws Exception {
        if (reviewId != null && !reviewId.isBlank()) return null;
        try {
            var review = session.api().createEssayReview(createRequestId, batchId);
            reviewId = review.id();
            savePendingUpload();
            return review;
        } catch (ApiClient.ApiErrorException error) {
            // For error statuses below 500, the next create uses a fresh request id. For 5xx
            // errors the id is kept, so a retry sends the same one.
            if (error.httpStatus() < 500) createRequestId = UUID.randomUUID().toString();
            throw error;
        }
    }

    /**
     * Sends the order only when every page has a server id. One unuploaded page skips the call
     * entirely.
     */
    private void syncOrderBlocking(List<PhotoPage> ordered) throws Exception {
        List<String> remoteIds = new ArrayList<>();
        for (PhotoPage page : ordered) {
            if (page.remoteId.isBlank()) return;
            remoteIds.add(page.remoteId);
        }
        session.api().orderEssayReviewPages(reviewId, remoteIds);
    }

    /**
     * Validates grade, page state, pages and model first. In batch capture the draft is queued
     * locally; otherwise it creates or updates the review and submits it on the background thread.
     * closeAfterSubmit also closes the batch.
     */
    private void submitDraft(boolean closeAfterSubmit) {
        if (busy) return;
        if (grade == null) {
            showMessage(R.string.essay_review_choose_grade, true);
            return;
        }
        if (remotePageStateUncertain) {
            showMessage(R.string.essay_review_page_state_uncertain, true);
            return;
        }
        if (pages.isEmpty()) {
            showMessage(R.string.essay_review_select_photo, true);
            return;
        }
        if (config == null || !config.modelAvailable()) {
            showMessage(R.string.essay_review_model_unavailable, true);
            return;
        }
        if (batchCapture) { queueCapture(closeAfterSubmit); return; }
        List<PhotoPage> ordered = new ArrayList<>(pages);
        submit.setText(R.string.tool_checking_quota);
        setBusy(true);
        io.execute(() -> {
            EssayReviewDto.Summary accepted = null;
            try {
                // For a new review the quota is checked before creating it. For an existing review
                // it is checked only after the review is confirmed to still be a draft.
                boolean initialSubmission = reviewId == null;
                if (initialSubmission) session.api().checkModelQuota();
                EssayReviewDto.Review created = ensureReview();
                EssayReviewDto.Review review = created != null
                        ? created : session.api().essayReview(reviewId);
                if (review.status() == EssayReviewDto.Status.DRAFT) {
                    if (!initialSubmission) session.api().checkModelQuota();
                    syncGradeBlocking();
                    // A brand-new review skips the rename when the title is blank.
                    if (!initialSubmission || !draftTitle.isBlank()) syncTitleBlocking();
                    uploadPages(ordered);
                    // Ordering is skipped only for a fresh review whose single page has just
                    // uploaded and which had no pages on the server.
                    if (!initialSubmission
                            || ordered.size() > 1
                            || !review.pages().isEmpty()) {
                        syncOrderBlocking(ordered);
                    }
                    review = session.api().submitEssayReview(reviewId);
                }
                // Set before the batch is closed, so if closing fails the catch still records the
                // submission instead of marking the upload as failed.
                accepted = new EssayReviewDto.Summary(
                        review.id(), review.title(), review.grade(), review.status(),
                        review.pages().size(), review.createdAt());
                if (closeAfterSubmit) session.api().closeEssayBatch(batchId);
                EssayReviewDto.Summary submitted = accepted;
                runOnUiThread(() -> {
                    recordSubmission(submitted);
                    setBusy(false);
                    if (closeAfterSubmit) {
                        finishBatch();
                    }
                });
            } catch (Exception error) {
                EssayReviewDto.Summary submitted = accepted;
                runOnUiThread(() -> {
                    if (submitted != null) recordSubmission(submitted);
                    else { uploadFailed = true; renderPages(); }
                    setBusy(false);
                    handleError(error);
                });
            }
        });
    }

    /**
     * Hands the current pages to the upload queue, or null when only closing an empty draft, then
     * restarts the uploader. A queued essay clears the editor and raises the capture number.
     */
    private void queueCapture(boolean closeAfterEnqueue) {
        try {
            EssayCaptureUploads.enqueue(pendingUploads, batchId,
                    pages.isEmpty() ? null : captureInput(), closeAfterEnqueue);
        } catch (JSONException | RuntimeException error) {
            handleError(error);
            return;
        }
        EssayCaptureUploads.schedule(this, session, batchId);
        if (!pages.isEmpty()) {
            nextCaptureNumber++;
            reportRecordDay();
            resetDraft();
        }
        if (closeAfterEnqueue) finishBatch();
    }

    /**
     * Replaces any record with the same id and appends the new summary, keeping the other batch
     * fields.
     */
    private void recordSubmission(EssayReviewDto.Summary summary) {
        ArrayList<EssayReviewDto.Summary> records = new ArrayList<>(batch.records());
        records.removeIf(item -> item.id().equals(summary.id()));
        records.add(summary);
        batch = new EssayReviewDto.Batch(batch.id(), batch.recordDay(), batch.createdAt(),
                batch.closedAt(), List.copyOf(records));
        reportRecordDay();
        resetDraft();
        renderBatchSummary();
        if (batchMonitor != null) batchMonitor.refresh();
    }

    /**
     * A new create-request id is made so the next draft creates a separate review. titleDirty is
     * cleared after setText, because the watcher sets it.
     */
    private void resetDraft() {
        uploadFailed = false;
        reviewId = null;
        createRequestId = UUID.randomUUID().toString();
        pages.clear();
        draftTitle = "";
        titleInput.setText("");
        titleDirty = false;
        remotePageStateUncertain = false;
        renderPages();
    }

    /**
     * Replaces any earlier monitor. Results for a batch other than the current one are ignored,
     * and fetch errors are discarded.
     */
    private void observeBatch() {
        if (batchMonitor != null) batchMonitor.pause();
        String observedBatchId = batchId;
        batchMonitor = new EssayBatchMonitor(
                () -> List.of(session.api().essayBatch(observedBatchId)),
                records -> {
                    if (isFinishing() || isDestroyed()
                            || !observedBatchId.equals(batchId)) { return; }
                    batch = records.get(0);
                    renderBatchSummary();
                    renderCapture();
                },
                error -> {}
        );
        if (foreground) batchMonitor.resume();
    }

    private void renderBatchSummary() {
        if (batch == null) return;
        EssayBatchProgress.render(
                findViewById(R.id.essayDraftBatchCard),
                findViewById(R.id.essayDraftBatchSummary),
                findViewById(R.id.essayDraftBatchProgress),
                batch
        );
    }

    /**
     * Pages on screen are submitted and the batch is closed after them. In capture mode with no
     * pages, a close is queued. Otherwise the batch is closed directly on the server.
     */
    private void endBatch() {
        if (busy || capturing || batchId == null) return;
        if (!pages.isEmpty()) {
            submitDraft(true);
            return;
        }
        if (batchCapture) {
            queueCapture(true);
            return;
        }
        setBusy(true);
        io.execute(() -> {
            try {
                session.api().closeEssayBatch(batchId);
                runOnUiThread(this::finishBatch);
            } catch (Exception error) {
                runOnUiThread(() -> { setBusy(false); handleError(error); });
            }
        });
    }

    private void finishBatch() {
        if (isFinishing() || isDestroyed()) return;
        reportRecordDay();
        finish();
    }

    /**
     * Does nothing while no grade is chosen; the caller must already have a review id.
     */
    private void syncGradeBlocking() throws Exception {
        if (grade != null) session.api().selectEssayReviewGrade(reviewId, grade);
    }

    /**
     * Runs only when a review exists, the title changed and the worker is still running.
     */
    private void saveTitleAsync() {
        if (reviewId == null || !titleDirty || io.isShutdown()) return;
        io.execute(() -> {
            try {
                syncTitleBlocking();
            } catch (Exception error) {
                runOnUiThread(() -> handleError(error));
            }
        });
    }

    /**
     * The title is captured before the request. The server's title is written back only if the
     * user has not typed since, which also clears the dirty flag.
     */
    private void syncTitleBlocking() throws Exception {
        String submitted = draftTitle;
        EssayReviewDto.Review review = session.api().renameEssayReview(reviewId, submitted);
        runOnUiThread(() -> {
            if (draftTitle.equals(submitted)) {
                titleInput.setText(review.title());
                titleDirty = false;
            }
        });
    }

    /**
     * The click listener is set again on each render. Grade changes are refused while busy or
     * while the page state is uncertain.
     */
    private void renderGrades() {
        ((TextView) findViewById(R.id.essayDraftGradeValue)).setText(
                grade == null
                        ? getString(R.string.essay_review_choose_grade)
                        : EssayGradePicker.label(this, grade)
        );
        findViewById(R.id.essayDraftGrades).setOnClickListener(view -> {
            if (busy || remotePageStateUncertain) return;
            chooseGrade(() -> {});
        });
        renderCapture();
    }

    /**
     * The chosen grade is remembered for the account and saved locally. It is synced to the server
     * only when a review exists. after runs right away and does not wait for that sync.
     */
    private void chooseGrade(Runnable after) {
        EssayGradePicker.show(this, grade, selected -> {
            grade = selected;
            EssayGradePicker.remember(this, session.accountId(), selected);
            savePendingUpload();
            renderGrades();
            // Re-applies the current busy value so the submit button reflects the new grade.
            setBusy(busy);
            if (reviewId != null) {
                setBusy(true);
                io.execute(() -> {
                    try {
                        syncGradeBlocking();
                        runOnUiThread(() -> setBusy(false));
                    } catch (Exception error) {
                        runOnUiThread(() -> {
                            setBusy(false);
                            handleError(error);
                        });
                    }
                });
            }
            after.run();
        });
    }

    /**
     * Rebuilds the page list from scratch and saves the local upload draft on each call. In batch
     * capture with the camera open, only the capture strip is refreshed.
     */
    private void renderPages() {
        if (pageRows == null) return;
        savePendingUpload();
        findViewById(R.id.essayDraftUploadFailure)
                .setVisibility(uploadFailed ? View.VISIBLE : View.GONE);
        pageRows.removeAllViews();
        pageCount.setText(maxPages > 0
                ? getString(R.string.essay_review_page_count, pages.size(), maxPages)
                : getString(R.string.essay_review_page_count_initial));
        if (batchCapture && captureView != null) {
            renderCapturePhotos();
            setBusy(busy);
            return;
        }
        for (int index = 0; index < pages.size(); index++) {
            // Each row keeps its own index copy for its click listeners; rows are rebuilt after
            // any change, so the indexes match the current list.
            int pageIndex = index;
            PhotoPage page = pages.get(index);
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setBackgroundResource(R.drawable.bg_essay_review_card);
            row.setPadding(dp(8), dp(6), dp(4), dp(6));
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(100));
            rowParams.bottomMargin = dp(8);
            row.setLayoutParams(rowParams);

            ImageView thumb = new ImageView(this);
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.setContentDescription(getString(
                    R.string.essay_review_page_label, index + 1
            ));
            LinearLayout.LayoutParams thumbParams =
                    new LinearLayout.LayoutParams(dp(64), dp(84));
            thumbParams.setMarginEnd(dp(8));
            row.addView(thumb, thumbParams);
            bindThumbnail(page, thumb);

            LinearLayout text = new LinearLayout(this);
            text.setOrientation(LinearLayout.VERTICAL);
            text.setGravity(Gravity.CENTER_VERTICAL);
            text.setLayoutParams(new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
            TextView pageLabel = new TextView(this);
            pageLabel.setText(getString(
                    R.string.essay_review_page_label, index + 1));
            pageLabel.setTextColor(getColor(R.color.ink));
            pageLabel.setTextSize(14f);
            TextView status = new TextView(this);
            status.setText(page.remoteId.isBlank()
                    ? R.string.essay_review_page_pending
                    : R.string.essay_review_page_saved);
            status.setTextColor(getColor(R.color.muted));
            status.setTextSize(12f);
            text.addView(pageLabel);
            text.addView(status);
            row.addView(text);

            thumb.setOnClickListener(view -> openEditor(pageIndex));
            row.addView(pageAction(R.drawable.ic_edit, R.string.essay_review_photo_edit,
                    view -> openEditor(pageIndex)));
            row.addView(pageAction(R.drawable.ic_more_vert, R.string.more, view -> {
                if (busy || remotePageStateUncertain) return;
                // The menu leaves out Move up on the first page and Move down on the last page;
                // null actions are passed for those.
                ConfirmAction.menu(
                        view,
                        pageIndex > 0 ? ConfirmAction.Action.of(
                                getString(R.string.essay_review_move_up),
                                ConfirmAction.Role.SECONDARY,
                                () -> movePage(pageIndex, -1)) : null,
                        pageIndex < pages.size() - 1
                                ? ConfirmAction.Action.of(
                                getString(R.string.essay_review_move_down),
                                ConfirmAction.Role.SECONDARY,
                                () -> movePage(pageIndex, 1))
                                : null,
                        ConfirmAction.Action.of(
                                getString(R.string.essay_review_delete),
                                ConfirmAction.Role.DESTRUCTIVE,
                                () -> deletePage(pageIndex))
                );
            }));
            pageRows.addView(row);
        }
        setBusy(busy);
    }

    /**
     * Uses the cached bitmap if present; otherwise decodes on the background thread. inSampleSize
     * 8 shrinks each side to one eighth, so a 4000×3000 photo decodes to 500×375.
     */
    private void bindThumbnail(PhotoPage page, ImageView view) {
        if (page.thumbnail != null) {
            view.setImageBitmap(page.thumbnail);
            return;
        }
        if (io.isShutdown()) return;
        io.execute(() -> {
            // Checked again on the worker because an earlier queued task may already have decoded
            // this page.
            if (page.thumbnail == null && page.file.isFile()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 8;
                page.thumbnail = BitmapFactory.decodeFile(
                        page.file.getAbsolutePath(), options);
            }
            Bitmap thumbnail = page.thumbnail;
            if (thumbnail != null) runOnUiThread(() -> {
                if (!isFinishing() && !isDestroyed()) {
                    view.setImageBitmap(thumbnail);
                }
            });
        });
    }

    private View pageAction(int icon, int label, View.OnClickListener click) {
        ImageButton button = new ImageButton(this);
        ActionUi.icon(button);
        button.setImageResource(icon);
        button.setContentDescription(getString(label));
        button.setLayoutParams(new LinearLayout.LayoutParams(dp(48), dp(48)));
        button.setPadding(dp(12), dp(12), dp(12), dp(12));
        button.setOnClickListener(click);
        return button;
    }

    /**
     * Refuses while busy, shooting or retaking, while the page state is uncertain, or for an
     * out-of-range index, and passes the current image limits to the editor.
     */
    private void openEditor(int index) {
        if (busy || capturing || cameraReplaceIndex >= 0
                || remotePageStateUncertain
                || index < 0 || index >= pages.size()) return;
        editorIndex = index;
        Intent intent = new Intent(this, EssayPhotoEditorActivity.class)
                .putExtra("photoFile", pages.get(index).file.getAbsolutePath())
                .putExtra("essayMaxUploadBytes", imageLimits.maxUploadBytes())
                .putExtra("essayMaxPixels", imageLimits.maxPixels())
                .putExtra("essayMaxDimension", imageLimits.maxDimension())
                .putExtra("essayMaxNormalizedBytes", imageLimits.maxNormalizedBytes());
        startActivityForResult(intent, EDITOR_REQUEST);
    }

    @Override protected void onActivityResult(int code, int result, android.content.Intent data) {
        super.onActivityResult(code, result, data);
        // An index that no longer fits the list, for example after a page was removed meanwhile,
        // drops the result.
        if (code != EDITOR_REQUEST || editorIndex < 0 || editorIndex >= pages.size()) return;
        int index = editorIndex;
        editorIndex = -1;
        if (result == RESULT_OK && data != null) {
            String path = data.getStringExtra("photoFile");
            if (path != null) acceptPhoto(new File(path), index);
        } else if (result == 2) {
            // The editor asked to delete the page.
            deletePage(index);
        } else if (result == 1) {
            // The editor asked to retake the page.
            if (batchCapture && captureView != null) {
                // In batch capture with the camera open, a retake reuses the open camera by
                // pointing it at this page.
                cameraReplaceIndex = index;
                renderCapture();
            } else {
                takePhoto(index);
            }
        }
    }

    /**
     * A page that is local only, or that belongs to no review, is removed at once. Otherwise it is
     * removed only after the server confirms the delete.
     */
    private void deletePage(int index) {
        if (busy || remotePageStateUncertain || index < 0 || index >= pages.size()) return;
        PhotoPage page = pages.get(index);
        if (page.remoteId.isBlank() || reviewId == null) {
            pages.remove(index);
            page.file.delete();
            renderPages();
            return;
        }
        setBusy(true);
        io.execute(() -> {
            try {
                deletePageOnServerConfirmed(reviewId, page.remoteId);
                runOnUiThread(() -> {
                    // Removed by identity rather than index, in case the list changed while the
                    // delete ran.
                    pages.remove(page);
                    page.file.delete();
                    renderPages();
                    setBusy(false);
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    setBusy(false);
                    if (remotePageStateUncertain) {
                        showMessage(R.string.essay_review_page_state_uncertain,
                                true);
                    } else {
                        handleError(error);
                    }
                });
            }
        });
    }

    // True when a failed page deletion could not be checked against the server.
    private volatile boolean remotePageStateUncertain;

    /**
     * When the delete call fails, the review is read again. If the page is gone the delete counts
     * as done; if it is still present the delete error is thrown. If even the check fails, the
     * uncertain flag is set and the check error is attached to the delete error.
     */
    private void deletePageOnServerConfirmed(String reviewId, String pageId)
            throws Exception {
        try {
            session.api().deleteEssayReviewPage(reviewId, pageId);
            remotePageStateUncertain = false;
            return;
        } catch (Exception deleteError) {
            try {
                EssayReviewDto.Review review = session.api().essayReview(reviewId);
                boolean stillPresent = review.pages().stream()
                        .anyMatch(page -> page.id().equals(pageId));
                remotePageStateUncertain = false;
                if (!stillPresent) return;
            } catch (Exception verifyError) {
                remotePageStateUncertain = true;
                deleteError.addSuppressed(verifyError);
            }
            throw deleteError;
        }
    }

    /**
     * Example: pages [A, B, C] with movePage(2, -1) removes C to give [A, B], then inserts it at 1
     * to give [A, C, B]. With a review, the list changes only after the server accepts the new
     * order.
     */
    private void movePage(int index, int delta) {
        if (busy || remotePageStateUncertain
                || index < 0 || index >= pages.size()) return;
        int target = index + delta;
        if (target < 0 || target >= pages.size()) return;
        List<PhotoPage> ordered = new ArrayList<>(pages);
        PhotoPage page = ordered.remove(index);
        ordered.add(target, page);
        if (reviewId == null) {
            pages.clear();
            pages.addAll(ordered);
            renderPages();
            return;
        }
        setBusy(true);
        io.execute(() -> {
            try {
                syncOrderBlocking(ordered);
                runOnUiThread(() -> {
                    pages.clear();
                    pages.addAll(ordered);
                    renderPages();
                    setBusy(false);
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    handleError(error);
                    // A failed reorder reloads the draft, so the local order matches the server
                    // again.
                    if (!io.isShutdown()) loadDraft(reviewId);
                });
            }
        });
    }

    /**
     * Opens the camera overlay. The page limit is checked here only outside batch capture for new
     * pages; in batch capture renderCapture's canAdd controls adding.
     */
    private void takePhoto(int replaceIndex) {
        if (busy || captureView != null || replaceIndex >= pages.size()) return;
        if (!batchCapture && replaceIndex < 0 && pages.size() >= maxPages) {
            showPageLimit();
            return;
        }
        cameraReplaceIndex = replaceIndex;
        cameraUnavailable = false;
        captureView = new EssayCaptureView(this, batchCapture);
        captureView.onClick(R.id.essayCaptureBack, view -> leaveCapture());
        captureView.onClick(R.id.essayCaptureShutter, view -> shoot());
        captureView.onClick(R.id.essayCaptureGallery, view -> openGallery());
        captureView.onClick(R.id.essayCaptureGrade, view -> chooseCaptureGrade());
        captureView.onClick(R.id.essayCaptureNext, view -> submitDraft(false));
        captureView.onClick(R.id.essayCaptureEnd, view -> endBatch());
        // When retaking, the gallery button is hidden because the gallery adds pages and cannot
        // replace one.
        if (replaceIndex >= 0) {
            captureView.root.findViewById(R.id.essayCaptureGallery)
                    .setVisibility(View.INVISIBLE);
        }
        editorSheet.setVisibility(View.INVISIBLE);
        content.addView(captureView.root, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        ViewCompat.setOnApplyWindowInsetsListener(captureView.root, (view, insets) -> {
            var bars = ActionUi.safeInsets(insets);
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        ViewCompat.requestApplyInsets(captureView.root);
        renderCapturePhotos();
        startPreview();
        // Batch capture asks for the grade before the first shot unless it was already confirmed.
        if (batchCapture && !captureGradeConfirmed) chooseCaptureGrade();
    }

    private void chooseCaptureGrade() {
        chooseGrade(() -> {
            captureGradeConfirmed = true;
            renderCapture();
        });
    }

    /**
     * The preview starts only with permission. Without it, renderCapture shows the permission
     * text, and the shutter asks for access.
     */
    private void startPreview() {
        if (captureView == null) return;
        renderCapture();
        if (CameraAccess.granted(this)) {
            captureView.start(this::renderCapture, () -> {
                cameraUnavailable = true;
                renderCapture();
                if (batchCapture) {
                    showMessage(R.string.camera_unavailable, true);
                }
            });
        }
    }

    private void renderCapture() {
        if (captureView == null) return;
        boolean cameraAvailable = CameraAccess.granted(this);
        // The first matching state wins, in this order: taking a photo, batch retake, batch
        // position, camera unavailable, no permission, tip. Example: batch mode, number 6, 2
        // pages, limit 5 shows the position text with 6, 2 and 5.
        String stateText = capturing
                ? getString(R.string.essay_review_capture_taking)
                : batchCapture && cameraReplaceIndex >= 0
                ? getString(R.string.essay_review_capture_retake, cameraReplaceIndex + 1)
                : batchCapture
                ? getString(R.string.essay_review_capture_position,
                        nextCaptureNumber, pages.size(), maxPages)
                : cameraUnavailable
                ? getString(R.string.camera_unavailable)
                : !cameraAvailable
                ? getString(R.string.essay_review_capture_permission)
                : getString(R.string.essay_review_photo_tip);
        // In batch capture the grade must also have been confirmed in this capture session.
        boolean hasGrade = grade != null
                && (!batchCapture || captureGradeConfirmed);
        // Retakes are allowed at any page count; new pages only below maxPages.
        boolean canAdd = cameraReplaceIndex >= 0 || pages.size() < maxPages;
        captureView.render(
                busy || capturing || remotePageStateUncertain, cameraAvailable, canAdd,
                hasGrade && !pages.isEmpty(),
                !pages.isEmpty(), cameraReplaceIndex >= 0, hasGrade
                        ? EssayGradePicker.label(this, grade)
                        : getString(R.string.essay_review_capture_select_grade),
                stateText
        );
    }

    private void renderCapturePhotos() {
        captureView.renderPhotos(pages.size(), (index, view) ->
                bindThumbnail(pages.get(index), view), this::openEditor);
    }

    /**
     * In batch capture, Back first cancels a pending retake, then asks to exit the draft. Outside
     * batch capture it just closes the camera.
     */
    private void leaveCapture() {
        if (capturing || busy) return;
        if (batchCapture && cameraReplaceIndex >= 0) {
            cameraReplaceIndex = -1;
            renderCapture();
        } else if (batchCapture) {
            requestDraftExit();
        } else {
            hideCapture();
        }
    }

    private void requestDraftExit() {
        // While the config is still loading, busy is true but config is null, so the user can
        // still leave during startup.
        if (capturing || (busy && config != null)) return;
        // With no pages and no review there is nothing to keep or discard.
        if (pages.isEmpty() && reviewId == null) { finish(); return; }
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.essay_draft_exit)
                .setNegativeButton(R.string.essay_draft_keep,
                        (current, which) -> finish())
                .setPositiveButton(R.string.essay_draft_discard,
                        (current, which) -> discardDraft())
                .create();
        CenteredDialog.show(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(getColor(R.color.danger));
    }

    /**
     * Deletes the server review if one exists, then clears the local draft and page files and
     * closes. Any delete error other than 404 keeps the screen open.
     */
    private void discardDraft() {
        setBusy(true);
        String toDelete = reviewId;
        io.execute(() -> {
            if (toDelete != null) {
                try {
                    session.api().deleteEssayReview(toDelete);
                } catch (Exception error) {
                    // A review that is already gone counts as discarded.
                    if (!(error instanceof ApiClient.ApiErrorException failure)
                            || failure.httpStatus() != 404) {
                        runOnUiThread(() -> {
                            if (isFinishing() || isDestroyed()) return;
                            setBusy(false);
                            handleError(error);
                        });
                        return;
                    }
                }
            }
            clearLocalDraft(pendingUploads, batchId);
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                pages.forEach(page -> page.file.delete());
                pages.clear();
                reviewId = null;
                finish();
            });
        });
    }

    /**
     * Stops the camera before removing its view, and shows the editor sheet again.
     */
    private void hideCapture() {
        if (captureView == null) return;
        captureView.stop();
        content.removeView(captureView.root);
        editorSheet.setVisibility(View.VISIBLE);
        captureView = null;
        cameraReplaceIndex = -1;
    }

    private void openGallery() {
        if (pages.size() >= maxPages) {
            showPageLimit();
            return;
        }
        ExternalActivity.launch(this, R.string.photo_picker_unavailable, () -> galleryPicker.launch(
                new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                        .build()));
    }

    /**
     * Without permission, the shutter requests camera access. In batch capture without a confirmed
     * grade, it asks for the grade instead of shooting.
     */
    private void shoot() {
        if (captureView == null || busy || capturing) return;
        if (!CameraAccess.granted(this)) {
            captureView.requestCameraAccess(cameraPermission, cameraSettings);
            return;
        }
        if (batchCapture && !captureGradeConfirmed) {
            chooseCaptureGrade();
            return;
        }
        File directory = new File(getCacheDir(), "essay");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            showMessage(R.string.camera_unavailable, true);
            return;
        }
        // A random name keeps each shot separate in the essay cache folder, where
        // restorePendingUpload also looks for files.
        File captured = new File(directory, "camera-" + UUID.randomUUID() + ".jpg");
        // Captured before the async shot, because cameraReplaceIndex can change before the
        // callback runs.
        int replaceIndex = cameraReplaceIndex;
        capturing = true;
        renderCapture();
        captureView.takePhoto(captured, file -> {
            if (isFinishing() || isDestroyed()) { file.delete(); return; }
            // Outside batch capture each shot closes the camera; batch capture keeps it open for
            // the next page.
            if (!batchCapture) hideCapture();
            importFile(file, replaceIndex);
        }, () -> {
            captured.delete();
            capturing = false;
            renderCapture();
            showMessage(R.string.camera_unavailable, true);
        });
    }

    /**
     * Also disables the controls while the page state is uncertain. Submit needs pages and a grade
     * as well, and dims to 45% opacity when disabled.
     */
    private void setBusy(boolean value) {
        busy = value;
        if (progress != null) progress.setVisibility(value ? View.VISIBLE : View.GONE);
        boolean enabled = !value && !remotePageStateUncertain;
        if (submit != null) {
            submit.setEnabled(enabled && !pages.isEmpty() && grade != null);
            submit.setAlpha(submit.isEnabled() ? 1f : 0.45f);
            if (!value) submit.setText(R.string.essay_batch_submit);
        }
        if (pageRows != null) setChildrenEnabled(pageRows, enabled);
        setChildrenEnabled(findViewById(R.id.essayDraftGrades), enabled);
        findViewById(R.id.essayDraftGrades).setEnabled(enabled);
        setChildrenEnabled(findViewById(R.id.essayDraftTitleRow), enabled);
        findViewById(R.id.essayDraftBatchEnd).setEnabled(enabled && batchId != null);
        findViewById(R.id.essayDraftCamera).setEnabled(enabled);
        findViewById(R.id.essayDraftGallery).setEnabled(enabled);
        renderCapture();
    }

    private void setChildrenEnabled(ViewGroup parent, boolean enabled) {
        for (int index = 0; index < parent.getChildCount(); index++) {
            View child = parent.getChildAt(index);
            child.setEnabled(enabled);
            if (child instanceof ViewGroup group) {
                setChildrenEnabled(group, enabled);
            }
        }
    }

    /**
     * The size message rounds limits up. For example, 10,485,760 bytes gives 10, and 40,000,000
     * pixels divided by 10,000 gives 4000.
     */
    private void handleImageError(Exception error) {
        if (error instanceof SecurityException
                || error instanceof FileNotFoundException) {
            showMessage(R.string.selected_image_unreadable, true);
        } else if (error instanceof EssayImageFiles.ImageTooLargeException && config != null) {
            showMessage(getString(
                    R.string.essay_review_image_too_large,
                    (int) Math.ceil(config.maxImageBytes() / 1_048_576.0),
                    (int) Math.ceil(config.maxImagePixels() / 10_000.0),
                    config.maxImageDimension()
            ), true);
        } else {
            showMessage(R.string.essay_review_image_invalid, true);
        }
    }

    /**
     * A quota prompt, when shown, replaces every other message. Unknown API codes and non-API
     * errors show the generic save-failed text.
     */
    private void handleError(Exception error) {
        if (QuotaUpgradePrompt.showIfNeeded(this, error)) return;
        int message = R.string.essay_review_draft_save_failed;
        boolean pageLimit = false;
        if (error instanceof ApiClient.ApiErrorException apiError) {
            switch (apiError.code()) {
                case "ESSAY_QUOTA_INSUFFICIENT" -> message = R.string.essay_review_quota_insufficient;
                case "ESSAY_BUSY" -> message = R.string.essay_review_busy;
                case "ESSAY_MODEL_UNAVAILABLE" -> message = R.string.essay_review_model_unavailable;
                case "ESSAY_IMAGE_INVALID" -> message = R.string.essay_review_image_invalid;
                case "ESSAY_RESULT_INVALID" -> message = R.string.essay_review_result_invalid;
                case "ESSAY_BATCH_NOT_FOUND" -> message = R.string.essay_batch_not_found;
                case "ESSAY_BATCH_HAS_DRAFT" -> message = R.string.essay_batch_has_draft;
                case "ESSAY_PAGE_LIMIT" -> pageLimit = true;
            }
        }
        if (pageLimit) showPageLimit(); else showMessage(message, true);
    }

    private void showMessage(int message, boolean error) {
        AppNotice.show(this, getString(message), error);
    }

    private void showMessage(String message, boolean error) {
        AppNotice.show(this, message, error);
    }

    private void showPageLimit() {
        // Nothing is shown before the config loads, since the limit is not yet known.
        if (config == null) return;
        AppNotice.show(this, getString(R.string.essay_review_page_limit,
                config.maxPages()), true);
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static String pendingUploadKey(String batchId) {
        return "essay/" + batchId;
    }

    /**
     * Removes the stored entry when there are no pages, or when every page is uploaded and the
     * last sync did not fail. Otherwise it stores the current draft with the failed flag.
     */
    private void savePendingUpload() {
        if (batchId == null || config == null) return;
        if (pages.isEmpty()
                || !uploadFailed && pages.stream().noneMatch(page -> page.remoteId.isBlank())) {
            pendingUploads.remove(pendingUploadKey(batchId));
            return;
        }
        try {
            pendingUploads.write(pendingUploadKey(batchId),
                    captureInput().put("failed", uploadFailed));
        } catch (JSONException | RuntimeException error) {
            Log.w("EssayReviewDraft", "Cannot save upload draft", error);
        }
    }

    /**
     * Stores only file names, not paths; restore resolves them inside the essay cache folder. A
     * null grade or review id leaves that key out, because org.json's put with null removes it.
     */
    private JSONObject captureInput() throws JSONException {
        JSONArray photos = new JSONArray();
        for (PhotoPage page : pages) {
            photos.put(new JSONObject()
                    .put("file", page.file.getName())
                    .put("request", page.requestId)
                    .put("remote", page.remoteId)
                    .put("width", page.width)
                    .put("height", page.height));
        }
        return new JSONObject()
                .put("review", reviewId)
                .put("request", createRequestId)
                .put("title", draftTitle)
                .put("grade", grade)
                .put("photos", photos);
    }

    /**
     * Restores only when an entry exists, no queued capture has the same create-request id, and
     * its review id matches the current one (empty for none). Any file that is missing or resolves
     * outside the essay cache folder rejects the whole restore.
     */
    private boolean restorePendingUpload() {
        try {
            JSONObject input = pendingUploads.read(pendingUploadKey(batchId));
            if (input == null
                    || EssayCaptureUploads.items(pendingUploads, batchId)
                            .stream().anyMatch(item -> item.optString("request")
                                    .equals(input.optString("request")))
                    || !input.optString("review").equals(reviewId == null ? "" : reviewId)) {
                return false;
            }
            JSONArray photos = input.getJSONArray("photos");
            List<PhotoPage> restored = new ArrayList<>();
            File imageDirectory = new File(getCacheDir(), "essay").getCanonicalFile();
            for (int index = 0; index < photos.length(); index++) {
                JSONObject item = photos.getJSONObject(index);
                File file = new File(imageDirectory, item.getString("file"));
                // Comparing canonical parents rejects names such as one with a parent-directory
                // step that would point outside the folder.
                if (!imageDirectory.equals(file.getCanonicalFile().getParentFile())
                        || !file.isFile()) return false;
                restored.add(new PhotoPage(file, item.getString("remote"),
                        item.getInt("width"), item.getInt("height"),
                        item.getString("request")));
            }
            if (restored.isEmpty()) return false;
            pages.addAll(restored);
            createRequestId = input.getString("request");
            uploadFailed = input.optBoolean("failed");
            if (!titleDirty) {
                titleInput.setText(input.optString("title"));
            }
            // The grade key is present only when a grade had been set, because a null grade is
            // left out when saving.
            if (input.has("grade")) grade = input.getInt("grade");
            renderGrades();
            return true;
        } catch (JSONException | IOException | RuntimeException error) {
            Log.w("EssayReviewDraft", "Cannot restore upload draft", error);
            return false;
        }
    }

    /**
     * Holds a page's local file, its server id (blank until uploaded), its upload request id, its
     * size and a cached thumbnail. The mutable fields are volatile because the background thread
     * writes them during uploads and thumbnail decoding.
     */
    private static final class PhotoPage {
        final File file;
        volatile String remoteId;
        final String requestId;
        PhotoPage(File file, String remoteId, int width, int height) {
            // New local pages get a fresh request id. Pages already on the server reuse their
            // server id as request id.
            this(file, remoteId, width, height, remoteId.isBlank()
                    ? UUID.randomUUID().toString()
                    : remoteId);
        }
        PhotoPage(File file, String remoteId, int width, int height, String requestId) {
            this.file = file;
            this.remoteId = remoteId;
            this.requestId = requestId;
            this.width = width;
            this.height = height;
        }
        volatile int width;
        volatile int height;
        volatile Bitmap thumbnail;
    }
}
