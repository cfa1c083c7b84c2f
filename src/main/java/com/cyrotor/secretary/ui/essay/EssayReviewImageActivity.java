/*
 * Shows one essay review as page images and lets the user approve, adjust, reanalyze, save or
 * share it, or recover a failed review by retrying it or replacing an unreadable page photo. Each
 * load increments loadSequence and does network and decoding work on background threads. A result
 * reaches the UI only while its sequence number is still current, so switching essays or starting
 * a newer load discards stale work. A ready or approved review is shown through exported annotated
 * outputs and their source photos. Any other status shows a status panel, or the source photos
 * with a recovery strip, and queued or processing reviews are polled through EssayBatchMonitor
 * until their status changes.
 */
package com.cyrotor.secretary.ui.essay;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.Lifecycle;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.EssayReviewDto;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.CameraAccess;
import com.cyrotor.secretary.ui.ConfirmAction;
import com.cyrotor.secretary.ui.ExternalActivity;
import com.cyrotor.secretary.ui.settings.QuotaUpgradePrompt;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EssayReviewImageActivity extends LockedActivity {
	private static final String EXTRA_ID = "essayReviewId";
	private static final int WRITE_PERMISSION = 781;
	/**
	 * Source photos of a ready review, one per review page in review order; in original mode the
	 * page chooser indexes this list.
	 */
	private final List<SourcePage> sources = new ArrayList<>();
	/**
	 * Exported annotated images of a ready review. An output can be a continuation of a page, so
	 * this list can be longer than sources; in result mode selected indexes it.
	 */
	private final List<EssayReviewExporter.PageOutput> outputs = new ArrayList<>();
	/**
	 * Keyed by essay id, the value is the string resource describing the retry or replacement
	 * running for that essay; putIfAbsent in recoverEssay keeps it to one per essay.
	 */
	private final Map<String, Integer> recoveringEssays = new HashMap<>();
	private SessionStore session;
	private FrameLayout root;
	private String reviewId;
	/**
	 * Index into outputs for a ready review, or into sourceReview.pages() while source photos are
	 * shown.
	 */
	private int selected;
	private boolean original;
	private EssayReviewDto.Status status;
	private boolean loading;
	/**
	 * Page number asked for while a load was running; finishLoad starts one more load for it, and
	 * 0 means none.
	 */
	private int pendingEditorPage;
	private boolean submitting;
	/**
	 * Index of the page being replaced while the capture screen is open, -1 otherwise; saved so a
	 * recreated activity can reopen the capture.
	 */
	private int retakePage = -1;
	/**
	 * Retake index read from saved state; showSourceReview reopens the capture for it once and
	 * then resets it to -1.
	 */
	private int restoreRetakePage = -1;
	/**
	 * Gallery pick that arrived after recreation but before the capture was reopened;
	 * showSourceReview applies it.
	 */
	private Uri restoredPhoto;
	private boolean cameraUnavailable;
	private Integer grade;
	private ProgressBar progress;
	private EssayAnnotationView preview;
	private Button adjust;
	private Button approve;
	private Button save;
	private Button share;
	private Button retry;
	private View more;
	private View detail;
	private View statePanel;
	private TextView stateText;
	private HorizontalScrollView photoStrip;
	private View recovery;
	private TextView recoveryStatus;
	private Button recoveryAction;
	/**
	 * Volatile because loadSourcePhotos reads it from a background thread to stop early; onDestroy
	 * increments it so every pending result is discarded.
	 */
	private volatile int loadSequence;
	private EssayCaptureView capture;
	private EssayBatchMonitor batchMonitor;
	private EssayReviewDto.Batch currentBatch;
	private EssayReviewControls controls;
	private EssayBatchNavigation navigation;
	/**
	 * Non-null only while a non-ready review with pages is shown; it switches showPage and
	 * pageChoiceLabel into source mode.
	 */
	private EssayReviewDto.Review sourceReview;
	/**
	 * Downloaded source photo per page index of sourceReview; an entry stays null until
	 * loadSourcePhotos has fetched that page.
	 */
	private File[] sourcePhotos;

	static Intent detailIntent(Context context, String id) {
		return new Intent(context, EssayReviewImageActivity.class).putExtra(EXTRA_ID, id);
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Prunes the image cache before the session check, so it runs even when the activity
		// finishes at once.
		EssayImageFiles.pruneExpiredCache(this);
		session = new SessionStore(this);
		if (!session.isLoggedIn()) {
			finish();
			return;
		}
		reviewId = getIntent().getStringExtra(EXTRA_ID);
		if (reviewId == null || reviewId.isBlank()) {
			finish();
			return;
		}
		// The intent id is checked first, but saved state wins because switchEssay may have moved
		// to another essay in the batch.
		if (bundle != null) {
			reviewId = bundle.getString(EXTRA_ID, reviewId);
			selected = bundle.getInt("selectedOutput");
			original = bundle.getBoolean("original");
			restoreRetakePage = bundle.getInt("retakePage", -1);
		}
		// Draws edge to edge; the insets listener below pads the root by the safe insets and
		// consumes them so child views are not padded again.
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		root = new FrameLayout(this);
		detail = getLayoutInflater().inflate(R.layout.activity_essay_review_image, root, false);
		root.addView(detail);
		setContentView(root);
		ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
			Insets bars = ActionUi.safeInsets(insets);
			view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
			return WindowInsetsCompat.CONSUMED;
		});
		preview = findViewById(R.id.essayImagePreview);
		// Restores only the zoom; the later setBitmap calls pass preview.zoom(), so the saved zoom
		// carries over to the first image.
		if (bundle != null) preview.setBitmap(null, bundle.getFloat("previewZoom", preview.zoom()));
		progress = findViewById(R.id.essayImageLoading);
		controls = findViewById(R.id.essayImageControls);
		// Toggling original mode re-shows the same selected output, either annotated or as its
		// source photo.
		controls.bind(this::showPage, this::pageChoiceLabel, value -> {
			original = value;
			controls.showOriginal(original, true);
			showOutput(selected);
		});
		controls.showOriginal(original, false);
		adjust = findViewById(R.id.essayImageAdjust);
		approve = findViewById(R.id.essayImageApprove);
		save = findViewById(R.id.essayImageSave);
		share = findViewById(R.id.essayImageShare);
		more = findViewById(R.id.essayImageMore);
		navigation = findViewById(R.id.essayBatchNavigation);
		statePanel = findViewById(R.id.essayImageState);
		stateText = findViewById(R.id.essayImageStateText);
		retry = findViewById(R.id.essayImageRetry);
		photoStrip = findViewById(R.id.essayCapturePhotoStrip);
		recovery = findViewById(R.id.essayImageRecovery);
		recoveryStatus = findViewById(R.id.essayImageRecoveryStatus);
		recoveryAction = findViewById(R.id.essayImageRecoveryAction);
		ActionUi.text(recoveryAction); ActionUi.primary(retry);
		navigation.bind(this::switchEssay);
		ActionUi.text(adjust);
		ActionUi.text(share);
		ActionUi.primary(approve);
		ActionUi.primary(save);
		findViewById(R.id.essayImageBack).setOnClickListener(view -> finish());
		preview.setOnClickListener(view -> preview.toggleZoom());
		adjust.setOnClickListener(view -> openEditor());
		more.setOnClickListener(view -> ConfirmAction.menu(view, ConfirmAction.Action
				.of(getString(R.string.essay_review_reanalyze), ConfirmAction.Role.SECONDARY, this::reanalyze)));
		approve.setOnClickListener(view -> approve());
		save.setOnClickListener(view -> saveToGallery());
		share.setOnClickListener(view -> shareImages());
		// While the capture screen is open, back closes it, except during a submit, when back is
		// ignored.
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				if (capture == null) finish();
				else if (!submitting) closeCapture();
			}
		});
		// Page 0 means no target page, so the load keeps the restored selected output.
		load(0);
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putString(EXTRA_ID, reviewId);
		bundle.putInt("selectedOutput", selected);
		bundle.putBoolean("original", original);
		bundle.putInt("retakePage", retakePage);
		if (preview != null) bundle.putFloat("previewZoom", preview.zoom());
	}

	/**
	 * Resets all per-essay state before loading the chosen essay. It is ignored while submitting
	 * or when the essay is already shown. Clearing loading lets load(0) start at once; the older
	 * load's result is dropped because its sequence number is no longer current.
	 */
	private void switchEssay(EssayReviewDto.Summary summary) {
		String next = summary.id();
		if (submitting || reviewId.equals(next)) return;
		stopObserving();
		reviewId = next;
		status = null;
		selected = 0;
		original = false;
		pendingEditorPage = 0;
		sources.clear();
		outputs.clear();
		sourceReview = null;
		preview.clearBitmap();
		loading = false;
		((TextView) findViewById(R.id.essayImageTitle)).setText(summary.title());
		if (currentBatch != null) navigation.showBatch(currentBatch, next);
		load(0);
	}

	/**
	 * A call made during a running load only records its page. finishLoad reruns only positive
	 * pages, so a load(0) made during a load is dropped.
	 */
	private void load(int targetPage) {
		if (loading) {
			pendingEditorPage = targetPage;
			return;
		}
		loading = true;
		progress.setVisibility(View.VISIBLE);
		statePanel.setVisibility(View.GONE);
		navigation.setEnabled(!submitting && currentBatch != null);
		for (View action : List.of(controls, adjust, approve, save, share, more, preview))
			action.setEnabled(false);
		// The result views are hidden only before the first status is known, so a reload keeps the
		// old image on screen until the new one arrives.
		if (status == null) setResultUiVisible(false);
		// The background thread works from these snapshots, not from the fields, which the UI
		// thread may change meanwhile.
		String requestedId = reviewId;
		int targetOutput = selected;
		boolean targetOriginal = original;
		int request = ++loadSequence;
		// The batch is fetched on its own thread under the same request number, so it is dropped
		// along with a stale load.
		loadBatch(requestedId, request);
		new Thread(() -> {
			try {
				var api = session.api();
				var review = api.essayReview(requestedId);
				runOnUiThread(() -> {
					if (!isCurrent(request)) return;
					((TextView) findViewById(R.id.essayImageTitle)).setText(review.title());
				});
				// A review that is neither ready nor approved shows a status panel when it has no
				// pages, or its source photos otherwise; observePending then polls queued or
				// processing reviews.
				if (review.status() != EssayReviewDto.Status.REVIEW_READY
						&& review.status() != EssayReviewDto.Status.APPROVED) {
					runOnUiThread(() -> {
						if (!isCurrent(request)) return;
						if (review.pages().isEmpty()) showRecordState(review);
						else showSourceReview(review, request, targetPage);
						finishLoad();
						observePending();
					});
					return;
				}
				// A ready review needs every page complete with a review; otherwise the exception
				// sends the load to the failure panel.
				for (var page : review.pages())
					if (page.status() != EssayReviewDto.PageStatus.COMPLETE || page.review() == null)
						throw new IllegalStateException("essay result page is incomplete");
				// resultPhotos yields one file per review page, in the same order as
				// review.pages(), which the loop below relies on.
				var photos = EssayImageFiles.resultPhotos(this, api, review);
				List<SourcePage> localSources = new ArrayList<>();
				List<EssayReviewExporter.PageSource> exportSources = new ArrayList<>();
				for (int i = 0; i < review.pages().size(); i++) {
					var page = review.pages().get(i);
					File photo = photos.get(i);
					var annotations = EssayAnnotation.from(page.review());
					EssayAnnotation.alignUnderlines(annotations, page.recognition());
					localSources.add(new SourcePage(page.pageNo(), photo));
					exportSources.add(new EssayReviewExporter.PageSource(page.pageNo(), photo, annotations));
				}
				var pageOutputs = EssayReviewExporter.export(this, requestedId, review.analysisGenerationId(),
						review.revision(), exportSources, review.result().overall());
				// A target page picks the first output of that page, falling back to 0; otherwise
				// the saved index is clamped to the last output, e.g. selected 5 with 3 outputs
				// gives 2.
				int index = targetPage > 0 ? outputIndexForPage(pageOutputs, targetPage) : Math.min(targetOutput, pageOutputs.size() - 1);
				var target = pageOutputs.get(index);
				int sourceIndex = sourceIndexForPage(localSources, target.pageNo());
				var photo = targetOriginal ? localSources.get(sourceIndex).file() : target.file();
				// Decoding happens here, off the UI thread, and the bitmap is recycled below if
				// the result turns out stale.
				var image = decodePreview(photo);
				if (image == null) throw new IllegalStateException("essay preview could not be decoded");
				runOnUiThread(() -> {
					if (!isCurrent(request)) {
						image.recycle();
						return;
					}
					sourceReview = null;
					sources.clear();
					sources.addAll(localSources);
					outputs.clear();
					outputs.addAll(pageOutputs);
					grade = review.grade();
					status = review.status();
					selected = index;
					setResultUiVisible(true);
					for (View action : List.of(controls, adjust, approve, save, share, more, preview))
						action.setEnabled(true);
					// currentBatch may not have arrived yet; loadBatch updates the approve label
					// later when it does.
					updateActions(currentBatch != null
							&& currentBatch.nextReady(requestedId) != null);
					controls.showOriginal(original, false);
					controls.showModes(true);
					displayPreview(image, sourceIndex);
					finishLoad();
				});
			} catch (Exception ignored) {
				// Any failure in fetching, exporting or decoding ends in a panel whose retry
				// reloads the same target page.
				runOnUiThread(() -> {
					if (!isCurrent(request)) return;
					setResultUiVisible(false);
					showState(R.string.essay_review_load_failed, R.string.essay_review_retry,
							() -> load(targetPage));
					finishLoad();
				});
			}
		}, "essay-review-image-load").start();
	}

	private boolean isCurrent(int request) {
		// A result counts only while the activity is alive and no newer load, essay switch or
		// destroy has incremented loadSequence.
		return !isFinishing() && !isDestroyed() && loadSequence == request;
	}

	/**
	 * A failure here is only logged, so navigation keeps the previous batch, or none. The actions
	 * are refreshed only when the result image is showing and no load is running.
	 */
	private void loadBatch(String requestedId, int request) {
		new Thread(() -> {
			try {
				var batch = session.api().essayBatchForReview(requestedId);
				runOnUiThread(() -> {
					if (!isCurrent(request)) return;
					currentBatch = batch;
					navigation.showBatch(batch, requestedId);
					navigation.setEnabled(!submitting);
					if (!loading && sourceReview == null && preview.getVisibility() == View.VISIBLE) {
						updateActions(batch.nextReady(requestedId) != null);
					}
				});
			} catch (Exception error) {
				Log.w("EssayReview", "Could not load the batch", error);
			}
		}, "essay-review-batch-load").start();
	}

	/**
	 * Runs at most one deferred load, for the page recorded while this load ran.
	 */
	private void finishLoad() {
		loading = false;
		progress.setVisibility(View.INVISIBLE);
		navigation.setEnabled(!submitting);
		int page = pendingEditorPage;
		pendingEditorPage = 0;
		if (page > 0) load(page);
	}

	/**
	 * Also empties and hides the photo strip and hides the recovery strip in both cases;
	 * showSourceReview shows them again itself.
	 */
	private void setResultUiVisible(boolean visible) {
		int state = visible ? View.VISIBLE : View.GONE;
		controls.setVisibility(state); preview.setVisibility(state);
		more.setVisibility(state);
		findViewById(R.id.essayImageActions).setVisibility(state);
		findViewById(R.id.essayImageBody).setBackgroundColor(getColor(visible
				? R.color.mist : R.color.paper));
		photoStrip.setVisibility(View.GONE);
		((LinearLayout) photoStrip.findViewById(R.id.essayCapturePhotos)).removeAllViews();
		recovery.setVisibility(View.GONE);
	}

	/**
	 * Only FAILED gets an action, a retry; queued and processing show their status label, and
	 * anything else shows the generic load failure.
	 */
	private void showRecordState(EssayReviewDto.Review review) {
		sourceReview = null;
		status = review.status(); grade = review.grade();
		setResultUiVisible(false);
		switch (status) {
			case FAILED -> showState(EssayReviewPage.failureMessage(review.failureCode().name()),
					R.string.essay_review_retry, this::retryReview);
			case QUEUED, PROCESSING -> showState(EssayReviewPage.statusLabel(status), 0, null);
			default -> showState(R.string.essay_review_load_failed, 0, null);
		}
	}

	/**
	 * Reuses the result layout but hides the action bar, the menu and the mode switch, so only the
	 * source photos and the recovery strip stay usable.
	 */
	private void showSourceReview(EssayReviewDto.Review review, int request, int targetPage) {
		sourceReview = review;
		status = review.status();
		grade = review.grade();
		setResultUiVisible(true);
		more.setVisibility(View.GONE);
		findViewById(R.id.essayImageActions).setVisibility(View.GONE);
		controls.showModes(false);
		controls.setEnabled(true);
		preview.setEnabled(true);
		var pages = review.pages();
		sourcePhotos = new File[pages.size()];
		// pages is not empty here, since load sends empty reviews to showRecordState.
		selected = Math.min(selected, pages.size() - 1);
		// For a failed review still on its first page, the selection jumps to the first unreadable
		// page, e.g. pages 1 to 3 with page 2 unreadable gives selected 1.
		if (targetPage > 0 || (status == EssayReviewDto.Status.FAILED && selected == 0)) {
			for (int i = 0; i < pages.size(); i++) {
				var page = pages.get(i);
				if (targetPage > 0 ? page.pageNo() == targetPage : needsReplacement(page)) {
					selected = i;
					break;
				}
			}
		}
		// Each thumbnail is tagged with its page id so loadSourcePhotos can find it; tapping an
		// unreadable page also opens the capture for it.
		EssayPhotoStrip.render(photoStrip, pages.size(), (i, image) -> image.setTag(pages.get(i).id()),
				pageIndex -> { showSourcePage(pageIndex); if (needsReplacement(pages.get(pageIndex))) openReplacement(pageIndex); },
				index -> getString(needsReplacement(pages.get(index))
						? R.string.essay_review_replace_page : R.string.essay_review_page_label,
						pages.get(index).pageNo()),
				index -> needsReplacement(pages.get(index)));
		showSourcePage(selected);
		loadSourcePhotos(review, request, selected);
		// The restored retake is used once, and only if that page still needs replacing.
		int pendingPage = restoreRetakePage;
		restoreRetakePage = -1;
		if (pendingPage >= 0 && pendingPage < pages.size() && needsReplacement(pages.get(pendingPage))) {
			openReplacement(pendingPage);
			if (restoredPhoto != null) replacePhoto(null, restoredPhoto);
		}
		restoredPhoto = null;
	}

	private static boolean needsReplacement(EssayReviewDto.Page page) {
		return page.failureCode() == EssayReviewDto.FailureCode.ESSAY_UNREADABLE;
	}

	/**
	 * Downloads pages starting at the selected one and wrapping, e.g. first 2 of 4 gives 2, 3, 0,
	 * 1. It stops once loadSequence changes, and a failed page is only logged. Thumbnails are
	 * decoded with a 240 pixel longest edge, and the selected page also gets a full preview.
	 */
	private void loadSourcePhotos(EssayReviewDto.Review review, int request, int first) {
		new Thread(() -> {
			var api = session.api();
			var pages = review.pages();
			// Start with the selected page, then wrap around the rest.
			for (int offset = 0; offset < pages.size(); offset++) {
				if (loadSequence != request) return;
				int index = (first + offset) % pages.size();
				var page = pages.get(index);
				try {
					var file = EssayImageFiles.resultPhoto(this, api, review, page);
					var image = decodePreview(file, 240);
					runOnUiThread(() -> {
						if (!isCurrent(request)) {
							if (image != null) image.recycle();
							return;
						}
						sourcePhotos[index] = file;
						var view = (ImageView) photoStrip.findViewWithTag(page.id());
						if (view != null) view.setImageBitmap(image);
						else if (image != null) image.recycle();
						if (selected == index) loadSourcePreview(request, index, file);
					});
				} catch (Exception error) {
					Log.w("EssayReview", "Could not load the source photo", error);
				}
			}
		}, "essay-source-photos").start();
	}

	/**
	 * Out-of-range indexes and result mode are ignored. A page whose photo is not downloaded yet
	 * stays blank until loadSourcePhotos fills it.
	 */
	private void showSourcePage(int index) {
		if (sourceReview == null || index < 0 || index >= sourceReview.pages().size()) return;
		selected = index;
		preview.clearBitmap();
		controls.showPage(index, sourceReview.pages().size());
		preview.setContentDescription(getString(R.string.essay_review_page_label,
				sourceReview.pages().get(index).pageNo()));
		paintSourceStatus();
		var photo = sourcePhotos[index];
		if (photo != null) loadSourcePreview(loadSequence, index, photo);
	}

	/**
	 * The decoded image is kept only if the request is current and the same page is still
	 * selected; otherwise it is recycled.
	 */
	private void loadSourcePreview(int request, int index, File photo) {
		new Thread(() -> {
			var image = decodePreview(photo);
			runOnUiThread(() -> {
				if (isCurrent(request) && selected == index) preview.setBitmap(image, preview.zoom());
				else if (image != null) image.recycle();
			});
		}, "essay-source-preview").start();
	}

	/**
	 * Message priority is the running recovery message, then unreadable for the selected page,
	 * then the review's failure, then the status label. The action is offered only for a failed
	 * review with no recovery running: replace when any page is unreadable, else retry.
	 */
	private void paintSourceStatus() {
		boolean failed = status == EssayReviewDto.Status.FAILED;
		int replacement = replacementPage();
		boolean selectedNeedsReplacement = failed && replacement == selected;
		Integer active = recoveringEssays.get(reviewId);
		recovery.setVisibility(View.VISIBLE);
		recoveryStatus.setTextColor(getColor(failed && active == null
				? R.color.danger : R.color.muted));
		recoveryStatus.setText(active != null ? active
				: selectedNeedsReplacement ? R.string.essay_review_photo_unreadable
				: failed ? EssayReviewPage.failureMessage(sourceReview.failureCode().name())
				: EssayReviewPage.statusLabel(status));
		recoveryAction.setVisibility(failed && active == null ? View.VISIBLE : View.GONE);
		if (failed && replacement >= 0) {
			recoveryAction.setText(R.string.essay_review_replace_action);
			recoveryAction.setOnClickListener(value -> openReplacement(replacement));
		} else if (failed) {
			recoveryAction.setText(R.string.essay_review_retry);
			recoveryAction.setOnClickListener(value -> retryReview());
		}
	}

	/**
	 * Prefers the selected page, then the first unreadable page in order; -1 when no page needs
	 * replacing.
	 */
	private int replacementPage() {
		var pages = sourceReview.pages();
		if (needsReplacement(pages.get(selected))) return selected;
		for (int i = 0; i < pages.size(); i++) if (needsReplacement(pages.get(i))) return i;
		return -1;
	}

	/**
	 * Opens at most one capture, and not while submitting or while this essay is already being
	 * recovered. The capture view covers the detail view, which is hidden until closeCapture.
	 */
	private void openReplacement(int index) {
		if (capture != null || submitting || recoveringEssays.containsKey(reviewId)) return;
		retakePage = index;
		cameraUnavailable = false;
		capture = new EssayCaptureView(this, false);
		((TextView) capture.root.findViewById(R.id.essayCaptureTitle)).setText(
				getString(R.string.essay_review_replace_page, sourceReview.pages().get(index).pageNo()));
		capture.root.findViewById(R.id.essayCaptureGrade).setVisibility(View.GONE);
		capture.onClick(R.id.essayCaptureBack, view -> { if (!submitting) closeCapture(); });
		capture.onClick(R.id.essayCaptureGallery, view -> ExternalActivity.launch(this,
				R.string.photo_picker_unavailable,
				() -> replacementGallery.launch(new PickVisualMediaRequest.Builder()
						.setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build())));
		capture.onClick(R.id.essayCaptureShutter, view -> {
			if (CameraAccess.granted(this)) shootReplacement();
			else capture.requestCameraAccess(replacementPermission, replacementSettings);
		});
		detail.setVisibility(View.GONE);
		// Both dimensions are MATCH_PARENT, so the capture fills the root.
		root.addView(capture.root, new FrameLayout.LayoutParams(-1, -1));
		startReplacementPreview();
	}

	/**
	 * Resetting retakePage keeps saved state from reopening the capture after it was closed.
	 */
	private void closeCapture() {
		capture.stop();
		root.removeView(capture.root);
		capture = null;
		retakePage = -1;
		detail.setVisibility(View.VISIBLE);
	}

	/**
	 * Registered as field initializers, so registration happens before the activity starts, as the
	 * Activity Result API requires. A pick that arrives after recreation, before the capture is
	 * back, is kept in restoredPhoto.
	 */
	private final ActivityResultLauncher<PickVisualMediaRequest> replacementGallery =
			registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
				if (uri != null && capture != null) replacePhoto(null, uri);
				else if (uri != null && restoreRetakePage >= 0) restoredPhoto = uri;
			});
	/**
	 * A denial re-renders the capture so it shows the permission message.
	 */
	private final ActivityResultLauncher<String> replacementPermission =
			registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
				CameraAccess.recordResult(this, granted);
				if (granted) startReplacementPreview();
				else renderCapture();
			});
	/**
	 * Coming back from settings restarts the preview only if the capture is still open and camera
	 * access was granted there.
	 */
	private final ActivityResultLauncher<Intent> replacementSettings =
			registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
				if (capture != null && CameraAccess.granted(this)) {
					CameraAccess.recordResult(this, true);
					startReplacementPreview();
				}
			});

	private void startReplacementPreview() {
		if (capture == null) return;
		renderCapture();
		if (!CameraAccess.granted(this)) return;
		capture.start(this::renderCapture, () -> { cameraUnavailable = true; renderCapture(); });
	}

	/**
	 * Status priority is submitting, then camera unavailable, then missing permission; 0 means no
	 * message, and the status line is hidden.
	 */
	private void renderCapture() {
		if (capture == null) return;
		boolean granted = CameraAccess.granted(this);
		int status = submitting ? R.string.essay_review_replacing_photo
				: cameraUnavailable ? R.string.camera_unavailable
				: granted ? 0 : R.string.essay_review_capture_permission;
		capture.render(submitting, granted, true, false, false, false, "", status == 0 ? "" : getString(status));
		capture.root.findViewById(R.id.essayCaptureStatus).setVisibility(status == 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * Photos go to a fresh random file under cache/essay. Submitting stays on during the capture,
	 * and a failed capture deletes the file and re-enables the controls.
	 */
	private void shootReplacement() {
		var dir = new File(getCacheDir(), "essay");
		if (!dir.isDirectory() && !dir.mkdirs()) {
			AppNotice.show(this, getString(R.string.camera_unavailable), true);
			return;
		}
		var output = new File(dir, "camera-" + java.util.UUID.randomUUID() + ".jpg");
		setSubmitting(true); renderCapture();
		capture.takePhoto(output, photo -> replacePhoto(photo, null), () -> {
			output.delete(); setSubmitting(false); renderCapture();
			AppNotice.show(this, getString(R.string.camera_unavailable), true);
		});
	}

	/**
	 * A late callback after the capture closed or the activity ended only deletes the camera file.
	 * The page is read before closeCapture resets retakePage.
	 */
	private void replacePhoto(java.io.File camera, Uri picked) {
		if (isFinishing() || isDestroyed() || capture == null) {
			if (camera != null) camera.delete(); return;
		}
		var page = sourceReview.pages().get(retakePage);
		String sourceId = reviewId;
		closeCapture(); setSubmitting(false);
		// In the background it checks quota, fetches the server image limits, then normalizes the
		// camera file or imports the picked image before uploading. Both temporary files are
		// deleted whatever the outcome, and a second I/O failure reaches finishRecovery.
		recoverEssay(sourceId, R.string.essay_review_replacing_photo, page.pageNo(), () -> {
			java.io.File normalized = null;
			try {
				var api = session.api();
				api.checkModelQuota();
				var config = api.essayReviewConfig();
				var limits = new EssayImageFiles.Limits(config.maxImageBytes(), config.maxImagePixels(),
						config.maxImageDimension(), config.maxNormalizedImageBytes());
				normalized = picked == null ? EssayImageFiles.normalizeFile(this, camera, limits)
						: EssayImageFiles.importUri(this, picked, limits);
				String clientReplaceId = java.util.UUID.randomUUID().toString();
				// One retry with the same client id after an I/O failure.
				try { api.replaceEssayReviewPage(sourceId, page.id(), clientReplaceId, normalized); }
				catch (java.io.IOException firstAttempt) {
					api.replaceEssayReviewPage(sourceId, page.id(), clientReplaceId, normalized);
				}
			} finally {
				if (normalized != null) normalized.delete();
				if (camera != null) camera.delete();
			}
		});
	}

	/**
	 * While a recovery runs for this essay, its message replaces the given one and the retry
	 * button is hidden.
	 */
	private void showState(int message, int actionText, Runnable action) {
		Integer active = recoveringEssays.get(reviewId);
		stateText.setText(active == null ? message : active);
		statePanel.setVisibility(View.VISIBLE);
		retry.setVisibility(action == null || active != null ? View.GONE : View.VISIBLE);
		retry.setEnabled(!submitting);
		if (action != null) retry.setText(actionText);
		retry.setOnClickListener(action == null ? null : view -> action.run());
	}

	private void retryReview() {
		// When the grade is unknown, the user picks one first through EssayGradePicker.
		if (grade == null) EssayGradePicker.show(this, null, this::retryReview);
		else retryReview(grade);
	}

	private void retryReview(int selectedGrade) {
		String sourceId = reviewId;
		recoverEssay(sourceId, R.string.essay_review_submitting_retry, 0, () -> {
			var api = session.api();
			api.checkModelQuota();
			api.retryEssayReview(sourceId, selectedGrade);
		});
	}

	@FunctionalInterface
	private interface RecoveryRequest {
		void run() throws Exception;
	}

	private void recoverEssay(String sourceId, int message, int targetPage, RecoveryRequest request) {
		// A second request for an essay that is already being recovered is ignored.
		if (recoveringEssays.putIfAbsent(sourceId, message) != null) return;
		if (sourceReview != null) paintSourceStatus();
		else showState(message, 0, null);
		new Thread(() -> {
			try {
				request.run();
				runOnUiThread(() -> finishRecovery(sourceId, targetPage, null));
			} catch (Exception error) {
				runOnUiThread(() -> finishRecovery(sourceId, targetPage, error));
			}
		}, "essay-review-recovery").start();
	}

	/**
	 * The entry is removed even if the user moved on, and the reload happens only while the same
	 * essay is shown. Clearing loading forces a fresh load even if one is running. targetPage is
	 * the replaced page number, or 0 for a retry, and it also picks the error message.
	 */
	private void finishRecovery(String sourceId, int targetPage, Exception error) {
		recoveringEssays.remove(sourceId);
		if (isFinishing() || isDestroyed() || !sourceId.equals(reviewId)) return;
		loading = false;
		load(targetPage);
		if (error == null || QuotaUpgradePrompt.showIfNeeded(this, error)) return;
		int problem = error instanceof EssayImageFiles.ImageTooLargeException
				? R.string.essay_review_image_invalid : targetPage > 0
				? R.string.essay_review_replace_failed
				: error instanceof ApiClient.ApiErrorException api
						? EssayReviewPage.failureMessage(api.code())
						: R.string.essay_review_failed;
		AppNotice.show(this, getString(problem), true);
	}

	/**
	 * Only queued and processing reviews are polled. A change between those two updates the status
	 * text; any other status stops polling and reloads. The monitor is resumed only if the
	 * activity is resumed now, and later onResume and onPause drive it.
	 */
	private void observePending() {
		if (status != EssayReviewDto.Status.QUEUED && status != EssayReviewDto.Status.PROCESSING) return;
		String pendingId = reviewId;
		batchMonitor = new EssayBatchMonitor(() -> List.of(session.api().essayBatchForReview(pendingId)),
				batches -> {
					var batch = batches.get(0);
					currentBatch = batch;
					navigation.showBatch(batch, pendingId);
					for (var summary : batch.records()) {
						if (!summary.id().equals(pendingId)) continue;
						if (summary.status() == status) break;
						if (summary.status() == EssayReviewDto.Status.QUEUED
								|| summary.status() == EssayReviewDto.Status.PROCESSING) {
							status = summary.status();
							if (sourceReview == null) stateText.setText(EssayReviewPage.statusLabel(status));
							else paintSourceStatus();
						}
						else { stopObserving(); load(0); }
						break;
					}
				}, error -> Log.w("EssayReview", "Could not refresh essay status", error));
		if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) batchMonitor.resume();
	}

	private void stopObserving() {
		if (batchMonitor == null) return;
		batchMonitor.pause(); batchMonitor = null;
	}

	@Override protected void onResume() { super.onResume(); if (batchMonitor != null) batchMonitor.resume(); }

	@Override protected void onPause() { if (batchMonitor != null) batchMonitor.pause(); super.onPause(); }

	/**
	 * Incrementing loadSequence makes every pending background result recycle or drop itself.
	 */
	@Override protected void onDestroy() {
		if (capture != null) capture.stop();
		loadSequence++;
		if (preview != null) preview.clearBitmap();
		super.onDestroy();
	}

	/**
	 * An approved review offers save and share instead of approve; otherwise the approve label
	 * says it moves to the next ready essay when the batch has one.
	 */
	private void updateActions(boolean hasNext) {
		boolean approved = status == EssayReviewDto.Status.APPROVED;
		adjust.setVisibility(View.VISIBLE);
		approve.setVisibility(approved ? View.GONE : View.VISIBLE);
		approve.setText(hasNext ? R.string.essay_batch_approve_next : R.string.essay_review_approve);
		save.setVisibility(approved ? View.VISIBLE : View.GONE);
		share.setVisibility(approved ? View.VISIBLE : View.GONE);
		more.setEnabled(true);
	}

	private void openEditor() {
		if (outputs.isEmpty()) return;
		// The editor opens on the page number of the selected output, not on its index.
		editor.launch(EssayReviewResultActivity.editorIntent(this, reviewId, outputs.get(selected).pageNo()));
	}

	private final ActivityResultLauncher<Intent> editor =
			registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
				if (result.getResultCode() != RESULT_OK || result.getData() == null) return;
				original = false;
				// The editor returns the edited page number, default 1, and the reload shows that
				// page annotated.
				load(result.getData().getIntExtra("essayPageNumber", 1));
			});

	private void showPage(int index) {
		if (sourceReview != null) { showSourcePage(index); return; }
		// In original mode the chooser index is a source index, so it is mapped to the first
		// output of that page.
		showOutput(original ? outputIndexForPage(outputs, sources.get(index).pageNo()) : index);
	}

	/**
	 * Returns 0 when no output has that page number.
	 */
	private static int outputIndexForPage(List<EssayReviewExporter.PageOutput> pageOutputs, int pageNo) {
		for (int i = 0; i < pageOutputs.size(); i++) {
			if (pageOutputs.get(i).pageNo() == pageNo) return i;
		}
		return 0;
	}

	private String pageChoiceLabel(int index) {
		if (sourceReview != null) return getString(R.string.essay_review_page_label,
				sourceReview.pages().get(index).pageNo());
		if (original) return getString(R.string.essay_review_page_label, sources.get(index).pageNo());
		var output = outputs.get(index);
		// A continuation shows its position and its source page, e.g. index 1 continuing page 1
		// passes 2 and 1.
		return output.continuation()
				? getString(R.string.essay_review_page_continuation, index + 1, output.pageNo())
				: getString(R.string.essay_review_page_label, index + 1);
	}

	/**
	 * Clamps the index and decodes on the UI thread, unlike load, which decodes in the background.
	 */
	private void showOutput(int index) {
		if (outputs.isEmpty()) return;
		selected = Math.max(0, Math.min(index, outputs.size() - 1));
		var output = outputs.get(selected);
		int sourceIndex = sourceIndexForPage(sources, output.pageNo());
		var source = sources.get(sourceIndex);
		var photo = original ? source.file() : output.file();
		displayPreview(decodePreview(photo), sourceIndex);
	}

	private void displayPreview(Bitmap image, int sourceIndex) {
		preview.setContentDescription(getString(R.string.essay_review_zoom_image));
		preview.setBitmap(image, preview.zoom());
		// In original mode the indicator counts source pages; otherwise it counts outputs.
		controls.showPage(original ? sourceIndex : selected, original ? sources.size() : outputs.size());
	}

	private static int sourceIndexForPage(List<SourcePage> sources, int pageNo) {
		for (int i = 0; i < sources.size(); i++) if (sources.get(i).pageNo() == pageNo) return i;
		return 0;
	}

	private Bitmap decodePreview(File file) { return decodePreview(file, 1800); }

	/**
	 * Reads only the bounds, then doubles the sample size until both limits hold. A 4000 by 3000
	 * photo with 1800 gives 2 (3M pixels but a 2000 edge), then 4, so a 1000 by 750 image. RGB_565
	 * drops alpha and uses 2 bytes per pixel.
	 */
	private Bitmap decodePreview(File file, int maxDimension) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
		int sample = 1;
		long pixels = bounds.outWidth * (long) bounds.outHeight;
		// Halve until the image fits both the pixel budget and the longest-edge limit.
		while (pixels / ((long) sample * sample) > 7_000_000L
				|| Math.max(bounds.outWidth, bounds.outHeight) / sample > maxDimension) sample *= 2;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}

	/**
	 * An approval failure is reported and stops here. A failed batch refresh is only logged and
	 * ends in finish. Otherwise it moves to the next ready essay, or finishes.
	 */
	private void approve() {
		setSubmitting(true);
		new Thread(() -> {
			EssayReviewDto.Summary next;
			try {
				session.api().approveEssayReview(reviewId);
			} catch (Exception error) {
				runOnUiThread(() -> actionFailed(error));
				return;
			}
			try {
				next = session.api().essayBatchForReview(reviewId).nextReady(reviewId);
			} catch (Exception error) {
				Log.w("EssayReview", "Could not refresh the batch after approval", error);
				next = null;
			}
			var target = next;
			runOnUiThread(() -> {
				if (isFinishing() || isDestroyed()) return;
				setSubmitting(false);
				if (target != null) switchEssay(target);
				else finish();
			});
		}, "essay-review-approve").start();
	}

	/**
	 * The picker starts from the current grade, and the chosen grade goes to a confirmation
	 * dialog; success finishes the activity.
	 */
	private void reanalyze() { EssayGradePicker.show(this, grade, this::reanalyze); }

	private void reanalyze(int selectedGrade) {
		new AlertDialog.Builder(this).setMessage(EssayGradePicker.label(this, selectedGrade) + "\n\n"
						+ getString(R.string.essay_review_reanalyze_confirm))
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.essay_review_reanalyze, (dialog, which) -> {
					setSubmitting(true);
					new Thread(() -> {
						try {
							session.api().reanalyzeEssayReview(reviewId, selectedGrade);
							runOnUiThread(this::finish);
						} catch (Exception error) {
							runOnUiThread(() -> actionFailed(error));
						}
					}, "essay-review-reanalyze").start();
				}).show();
	}

	private void setSubmitting(boolean value) {
		submitting = value;
		// Navigation stays enabled during a load only when a batch is already known.
		navigation.setEnabled(!value && (!loading || currentBatch != null));
		for (var action : List.of(controls, adjust, approve, save, share, more, preview, retry, recoveryAction)) {
			action.setEnabled(!value);
		}
	}

	/**
	 * A quota error gets the upgrade prompt; an API error gets its code's message, anything else a
	 * generic one.
	 */
	private void actionFailed(Exception error) {
		if (isFinishing() || isDestroyed()) return;
		setSubmitting(false);
		if (QuotaUpgradePrompt.showIfNeeded(this, error)) return;
		int message = error instanceof ApiClient.ApiErrorException api
				? EssayReviewPage.failureMessage(api.code()) : R.string.essay_review_failed;
		AppNotice.show(this, getString(message), true);
	}

	/**
	 * Up to API 28 writing to the gallery needs WRITE_EXTERNAL_STORAGE; once granted,
	 * onRequestPermissionsResult calls this again. The outputs are copied so an essay switch
	 * cannot change the list mid-save. A failure stops the loop, and earlier pages stay saved.
	 */
	private void saveToGallery() {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_PERMISSION);
			return;
		}
		String saveId = reviewId;
		List<EssayReviewExporter.PageOutput> saveOutputs = List.copyOf(outputs);
		new Thread(() -> {
			try {
				for (int index = 0; index < saveOutputs.size(); index++) copyToGallery(saveId, saveOutputs.get(index).file(), index + 1);
				runOnUiThread(() -> AppNotice.show(this, "图片已保存到相册", false));
			} catch (Exception ignored) {
				runOnUiThread(() -> AppNotice.show(this, "保存图片失败", true));
			}
		}, "essay-review-gallery-save").start();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		super.onRequestPermissionsResult(requestCode, permissions, results);
		if (requestCode == WRITE_PERMISSION && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
			saveToGallery();
		}
	}

	/**
	 * From API 29 the entry is created pending under Pictures/allsec, written, then published by
	 * clearing IS_PENDING. The name carries the essay id and a page number counted from 1.
	 */
	private void copyToGallery(String essayId, File source, int page) throws Exception {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "作文批改-" + essayId + "-" + page + ".jpg");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/allsec");
			values.put(MediaStore.Images.Media.IS_PENDING, 1);
		}
		var uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null) throw new IllegalStateException("图片无法创建");
		// Any failure while writing or publishing removes the half-created entry.
		try {
			try (var input = new FileInputStream(source);
					var output = getContentResolver().openOutputStream(uri)) {
				if (output == null) throw new IllegalStateException("图片无法写入");
				input.transferTo(output);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				ContentValues publish = new ContentValues();
				publish.put(MediaStore.Images.Media.IS_PENDING, 0);
				getContentResolver().update(uri, publish, null, null);
			}
		} catch (Exception error) {
			getContentResolver().delete(uri, null, null);
			throw error;
		}
	}

	/**
	 * Shares every output file of the review in one chooser; any failure while building the intent
	 * shows a notice.
	 */
	private void shareImages() {
		try {
			var files = outputs.stream().map(EssayReviewExporter.PageOutput::file).toList();
			startActivity(Intent.createChooser(
					EssayShareIntentFactory.create(this, files), "分享批改图片"));
		} catch (Exception ignored) {
			AppNotice.show(this, "分享图片失败", true);
		}
	}

	/**
	 * One source photo and the page number it belongs to.
	 */
	private record SourcePage(int pageNo, File file) { }
}
