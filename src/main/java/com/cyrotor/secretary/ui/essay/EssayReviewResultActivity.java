/*
 * Loads one essay review on a background thread and checks that it is reviewable and that every
 * page is complete. It pairs each page with a photo file and shows one page at a time as a photo
 * with annotations on the canvas. Comments, marks and the overall text are edited in dialogs, and
 * all pages are sent back in one request. Editing works on the in-memory `pages` list, the
 * `selectedPage` index and `overallText`, which only the UI thread changes. Every action returns
 * early or stays disabled until `loadRecord` has filled `pages`, and saving sends back the
 * `revision` read at load time.
 */
package com.cyrotor.secretary.ui.essay;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.EssayReviewDto;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.CenteredDialog;
import com.cyrotor.secretary.ui.ConfirmAction;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class EssayReviewResultActivity extends LockedActivity {
	/**
	 * Carries a page number (matched against `Page.pageNo`, not a list index) in the incoming
	 * intent, in saved state and in the result intent.
	 */
	static final String EXTRA_PAGE_NUMBER = "essayPageNumber";
	private static final String EXTRA_ID = "essayReviewId";
	/**
	 * Filled only on the UI thread by `loadRecord`, in the same order as the review's pages; while
	 * empty, most actions return early.
	 */
	private final List<Page> pages = new ArrayList<>();
	private SessionStore session;
	private String reviewId;
	/**
	 * Revision read at load time and sent back unchanged in the edit request.
	 */
	private int revision;
	/**
	 * When `originalVisible` is true the canvas hides annotations; it is persisted under the
	 * "original" key.
	 */
	private EssayReviewDto.Result result; private boolean originalVisible;
	private String overallText = "";
	/**
	 * Index into `pages`, not a page number; only `showPage` changes it, and only after the photo
	 * has decoded.
	 */
	private int selectedPage;
	/**
	 * Saved instead of the current page while `pages` is still empty, so a state save during
	 * loading keeps the request.
	 */
	private int requestedPageNo = 1;
	private EssayReviewControls controls; private TextView locationHint;
	private LinearLayout unplaced; private EssayAnnotationView canvas;
	private Button save;

	/**
	 * `pageNo` is a page number; when no loaded page has it, the editor opens on the first page.
	 */
	static Intent editorIntent(Context context, String id, int pageNo) {
		return new Intent(context, EssayReviewResultActivity.class)
				.putExtra(EXTRA_ID, id).putExtra(EXTRA_PAGE_NUMBER, pageNo);
	}

	/**
	 * Finishes before `setContentView` when the user is logged out or the id is missing or blank,
	 * so the views stay null; `onDestroy` checks `canvas` for that case.
	 */
	@Override protected void onCreate(Bundle bundle) {
		super.onCreate(bundle); session = new SessionStore(this);
		if (!session.isLoggedIn()) {finish(); return;}
		reviewId = getIntent().getStringExtra(EXTRA_ID);
		if (reviewId == null || reviewId.isBlank()) {finish(); return;}
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		setContentView(R.layout.activity_essay_review_result);
		// Pads the root by the safe insets and consumes them, so child views do not apply them
		// again.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.essayResultRoot), (v, insets) -> {
			Insets safe = ActionUi.safeInsets(insets);
			v.setPadding(safe.left, safe.top, safe.right, safe.bottom);
			return WindowInsetsCompat.CONSUMED;
		});
		controls = findViewById(R.id.essayResultControls);
		locationHint = findViewById(R.id.essayResultLocationHint);
		unplaced = findViewById(R.id.essayResultUnplaced); canvas = findViewById(R.id.essayResultCanvas);
		// Controls get page navigation, a label built from the page number at a list index, and an
		// original-photo toggle that always passes `cycle = true`.
		controls.bind(this::showPage, page -> getString(R.string.essay_review_page_label,
						pages.get(page).pageNo()), on -> showOriginal(on, true));
		// Read before `loadRecord`, so the first `showPage` applies the restored mode.
		originalVisible = bundle != null && bundle.getBoolean("original");
		save = findViewById(R.id.essayResultSave);
		findViewById(R.id.essayResultBack).setOnClickListener(v -> finish());
		save.setOnClickListener(v -> saveChanges());
		findViewById(R.id.essayResultAddIssue).setOnClickListener(v -> addFeedback());
		findViewById(R.id.essayResultOverallEdit).setOnClickListener(v -> showOverallEditor());
		// A negative `mark` means the comment itself was tapped; otherwise it is the mark's index
		// inside that annotation.
		canvas.setOnAnnotationSelectedListener((annotation, mark) -> {
			if (mark < 0) showFeedbackEditor(annotation);
			else showMarkEditor(annotation, mark);
		});
		canvas.setOnAnnotationChangedListener(() -> {
			locationHint.setVisibility(View.GONE); renderFeedbacks();
		});
		ActionUi.icon(findViewById(R.id.essayResultAddIssue));
		ActionUi.text(findViewById(R.id.essayResultOverallEdit));
		ActionUi.primary(save);
		// After a restore, the saved page number takes priority over the intent extra; both
		// default to page 1.
		int initialPage = bundle == null
				? getIntent().getIntExtra(EXTRA_PAGE_NUMBER, 1) : bundle.getInt(EXTRA_PAGE_NUMBER, 1);
		loadRecord(initialPage);
	}

	@Override protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Stores the page number rather than the index, because the reload in `onCreate` maps it
		// back to an index.
		if (!pages.isEmpty()) bundle.putInt(EXTRA_PAGE_NUMBER, pages.get(selectedPage).pageNo());
		else bundle.putInt(EXTRA_PAGE_NUMBER, requestedPageNo);
		bundle.putBoolean("original", originalVisible);
	}

	/**
	 * Network and file work run on a named thread, and every field write happens inside
	 * `runOnUiThread`. Any exception, including the status and page checks below, ends in one
	 * load-failed notice and leaves `pages` unchanged.
	 */
	private void loadRecord(int requestedPage) {
		requestedPageNo = requestedPage;
		setBusy(true);
		new Thread(() -> {
			try {
				ApiClient api = session.api(); EssayReviewDto.Review review =
						api.essayReview(reviewId);
				// Only `REVIEW_READY` and `APPROVED` reviews can be edited here.
				if (review.status() != EssayReviewDto.Status.REVIEW_READY
						&& review.status() != EssayReviewDto.Status.APPROVED)
					throw new IllegalStateException("essay result status is not reviewable");
				// Every page must be `COMPLETE` and have both recognition and review; otherwise
				// the whole load fails. Later code therefore calls `recognition().lines()` without
				// null checks.
				for (EssayReviewDto.Page page : review.pages()) {
					if (page.status() != EssayReviewDto.PageStatus.COMPLETE
							|| page.recognition() == null
							|| page.review() == null)
						throw new IllegalStateException("essay result page is incomplete");
				}
				// Photos are paired with pages by list position.
				List<File> diskPhotos =
						EssayImageFiles.resultPhotos(this, api, review);
				List<Page> built = new ArrayList<>();
				for (int i = 0; i < review.pages().size(); i++) {
					EssayReviewDto.Page page = review.pages().get(i);
					// The editors add to, set in and remove from this feedback list in place.
					built.add(new Page(page.id(), page.pageNo(), diskPhotos.get(i),
							page.recognition(), page.review(), EssayAnnotation.from(page.review())));
				}
				runOnUiThread(() -> {
					revision = review.revision();
					result = review.result();
					pages.clear(); pages.addAll(built); overallText = result.overall();
					int initialIndex = 0;
					// Picks the first page whose number equals the requested one, or index 0. For
					// example, pages 1, 2, 3 with page 5 requested open on page 1.
					for (int i = 0; i < pages.size(); i++) {
						if (pages.get(i).pageNo() == requestedPage) {initialIndex = i; break;}
					}
					showPage(initialIndex);
					setBusy(false);
				});
			} catch (Exception error) {
				runOnUiThread(() -> {
					setBusy(false);
					AppNotice.show(this, getString(R.string.essay_review_load_failed), true);
				});
			}
		}, "essay-review-editor-load").start();
	}

	private void showPage(int index) {
		// Out-of-range indexes are ignored, which also covers an empty list.
		if (index < 0 || index >= pages.size()) return;
		Page page = pages.get(index);
		Bitmap photo;
		// If decoding fails, `selectedPage` and the canvas keep the previous page.
		try {photo = decodeEditorPhoto(page.photo());}
		catch (RuntimeException error) {
			AppNotice.show(this, getString(R.string.essay_review_load_failed), true);
			return;
		}
		selectedPage = index;
		locationHint.setVisibility(View.GONE);
		canvas.setBitmap(photo); renderFeedbacks();
		controls.showPage(index, pages.size());
		// Reapplies the current original/annotated mode with `cycle = false`, so switching pages
		// keeps that mode.
		showOriginal(originalVisible, false);
	}

	private void showOriginal(boolean showOriginal, boolean cycle) {
		originalVisible = showOriginal; canvas.setVisibleAnnotations(!showOriginal);
		controls.showOriginal(showOriginal, cycle);
		if (showOriginal) locationHint.setVisibility(View.GONE);
		updateUnplacedVisibility();
	}

	/**
	 * Decodes in two passes, first reading only the bounds and then decoding with a sample size.
	 * `RGB_565` uses two bytes per pixel and has no alpha.
	 */
	private Bitmap decodeEditorPhoto(File photo) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(photo.getAbsolutePath(), bounds);
		// A missing or unreadable file leaves the bounds at zero or below; the exception raised
		// here is caught as a `RuntimeException` in `showPage`.
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
			throw new IllegalStateException("作文照片无法解码");
		// Double the sample size until the decoded image stays within 5 MP and 2000 px wide.
		int sampleSize = 1;
		// Example: 4000×3000 is 12 MP, so size 1 fails; at size 2 it is 3 MP and exactly 2000
		// wide, so it decodes at 2000×1500. A 6000×4000 photo needs size 4.
		while (((long) bounds.outWidth * bounds.outHeight)
				/ ((long) sampleSize * sampleSize) > 5_000_000L
				|| bounds.outWidth / sampleSize > 2000) sampleSize *= 2;
		BitmapFactory.Options decode = new BitmapFactory.Options();
		decode.inSampleSize = sampleSize;
		decode.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap decoded = BitmapFactory.decodeFile(photo.getAbsolutePath(), decode);
		if (decoded == null) throw new IllegalStateException("作文照片无法解码");
		return decoded;
	}

	/**
	 * Each render first lets `EssayAnnotation.alignUnderlines` adjust the page's feedbacks against
	 * its recognition, then passes the same list to the canvas and rebuilds the unplaced buttons.
	 */
	private void renderFeedbacks() {
		if (pages.isEmpty()) return;
		Page page = pages.get(selectedPage);
		EssayAnnotation.alignUnderlines(page.feedbacks(), page.recognition());
		canvas.setAnnotations(page.feedbacks());
		renderUnplaced(page.feedbacks());
	}

	/**
	 * Adds one button for each comment with text and no number anchor from the renderer, and one
	 * for each mark whose `locationStatus` is not "FOUND". For example, one unanchored comment
	 * plus one mark needing review gives two buttons.
	 */
	private void renderUnplaced(List<EssayAnnotation> annotations) {
		unplaced.removeAllViews();
		for (int i = 0; i < annotations.size(); i++) {
			// Indexes are copied to per-iteration finals so each button's lambda opens its own
			// annotation and mark.
			final int annotation = i; EssayAnnotation item = annotations.get(i);
			if (item.commentPresent && EssayAnnotationRenderer.numberAnchor(item) == null)
				addUnplaced(item.suggestion, () -> showFeedbackEditor(annotation));
			List<EssayAnnotation.Mark> marks = item.marks;
			for (int markIndex = 0; markIndex < marks.size(); markIndex++) {
				EssayAnnotation.Mark mark = marks.get(markIndex);
				int savedMark = markIndex;
				if (!"FOUND".equals(mark.locationStatus))
					addUnplaced(mark.quote, () -> showMarkEditor(annotation, savedMark));
			}
		}
		updateUnplacedVisibility();
	}

	/**
	 * Shows the label inside the unplaced-annotation string on one line, cut with an ellipsis
	 * beyond 240 dp.
	 */
	private void addUnplaced(String label, Runnable edit) {
		Button button = smallButton(getString(
				R.string.essay_review_unplaced_annotation, label));
		button.setTextSize(14); button.setSingleLine(true);
		button.setMaxWidth(dp(240)); button.setEllipsize(TextUtils.TruncateAt.END);
		button.setOnClickListener(v -> edit.run());
		unplaced.addView(button, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	private void updateUnplacedVisibility() {
		// The unplaced row is hidden in original-photo mode, during canvas placement, or when it
		// has no buttons.
		boolean visible = !originalVisible && !canvas.isPlacementMode()
				&& unplaced.getChildCount() > 0;
		findViewById(R.id.essayResultUnplacedScroll)
				.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private void sectionTitle(LinearLayout root, int res) {
		TextView title = new TextView(this); title.setText(res); title.setTextSize(16);
		title.setTextColor(getColor(R.color.ink));
		title.setTypeface(title.getTypeface(), android.graphics.Typeface.BOLD);
		title.setPadding(0, dp(12), 0, dp(8)); root.addView(title);
	}

	/**
	 * Edits only the local `overallText`; nothing is sent until `saveChanges`. Cancel discards the
	 * typed text.
	 */
	private void showOverallEditor() {
		CenteredDialog dialog = new CenteredDialog(this); LinearLayout root = editorPanel();
		sectionTitle(root, R.string.essay_review_overall);
		EditText overall = input(getString(R.string.essay_review_overall),
				overallText, true); overall.setGravity(Gravity.START | Gravity.TOP);
		overall.setMinLines(4); overall.setMaxLines(7); root.addView(overall);
		LinearLayout overallActions = new LinearLayout(this);
		overallActions.setGravity(Gravity.END);
		Button overallCancel = smallButton(getString(R.string.cancel_sheet));
		overallCancel.setOnClickListener(v -> dialog.dismiss()); overallActions.addView(overallCancel);
		Button overallDone = smallButton(getString(R.string.done));
		ActionUi.primary(overallDone); overallActions.addView(overallDone); root.addView(overallActions);
		overallDone.setOnClickListener(v -> {
			String next = overall.getText().toString().trim();
			// Building and encoding a `Result` acts as the validator; any `RuntimeException` is
			// shown as the required-field error and keeps the dialog open.
			try {new EssayReviewDto.Result(next).encode();}
			catch (RuntimeException invalid) {overall.setError(
					getString(R.string.essay_review_overall_required)); return;}
			overallText = next; dialog.dismiss();
		});
		ScrollView scroller = new ScrollView(this); scroller.addView(root);
		dialog.setContentView(scroller); dialog.show();
	}

	private void showFeedbackEditor(int index) {
		// `-1` creates a new comment; an index past the end of the list is ignored.
		if (pages.isEmpty() || index >= pages.get(selectedPage).feedbacks().size()) return;
		// Existing annotations are copied so that cancel leaves the list untouched. A new one
		// starts as a `CONTENT` comment with no text and no marks.
		EssayAnnotation draft = index < 0 ? new EssayAnnotation(
				EssayReviewDto.FeedbackCategory.CONTENT, "", Collections.emptyList())
				: pages.get(selectedPage).feedbacks().get(index).copy();
		draft.pageNo = pages.get(selectedPage).pageNo();
		List<EssayReviewDto.RecognizedLine> sourceLines =
				pages.get(selectedPage).recognition().lines();
		// A new comment initially spans from the first recognized line to the last.
		if (index < 0 && !sourceLines.isEmpty()) {
			draft.fromLineNo = sourceLines.get(0).lineNo();
			draft.toLineNo = sourceLines.get(sourceLines.size() - 1).lineNo();
		}
		CenteredDialog dialog = new CenteredDialog(this); LinearLayout root = editorPanel();
		sectionTitle(root, R.string.essay_review_comments);
		// The spinner position and `FeedbackCategory.ordinal()` are mapped both ways, so the
		// category string array must follow the enum order.
		Spinner category = choices(getResources().getStringArray(
				R.array.essay_feedback_categories), draft.category.ordinal());
		EditText suggestion = input(getString(R.string.essay_review_suggestion_hint),
				draft.suggestion, true); suggestion.setMinLines(3);
		root.addView(category); root.addView(suggestion);
		String[] labels = sourceLines.stream()
				.map(EssayReviewDto.RecognizedLine::text).toArray(String[]::new);
		// `lineIndex` falls back to position 0 when the line number is not among the recognized
		// lines.
		Spinner from = choices(labels, lineIndex(sourceLines, draft.fromLineNo));
		Spinner to = choices(labels, lineIndex(sourceLines, draft.toLineNo));
		// With no recognized lines the range spinners are not shown, and `capture` leaves the line
		// numbers as they are.
		if (!sourceLines.isEmpty()) {
			sectionTitle(root, R.string.essay_review_comment_from);
			root.addView(from); sectionTitle(root, R.string.essay_review_comment_to);
			root.addView(to);
		}
		// Copies the widgets into the draft. When the line range changes, or the draft has no
		// anchor bounds yet, the anchor moves to the bounds of the "from" line with status
		// "READY"; an unchanged range keeps the existing bounds.
		Runnable capture = () -> {
			draft.category = EssayReviewDto.FeedbackCategory.values()[
					category.getSelectedItemPosition()];
			draft.suggestion = suggestion.getText().toString().trim();
			if (!sourceLines.isEmpty()) {
				int nextStart = sourceLines.get(from.getSelectedItemPosition()).lineNo();
				int nextEnd = sourceLines.get(to.getSelectedItemPosition()).lineNo();
				if (draft.anchorBounds == null || nextStart != draft.fromLineNo
						|| nextEnd != draft.toLineNo) {
					EssayReviewDto.Bounds bounds = sourceLines.get(
							from.getSelectedItemPosition()).bounds();
					draft.anchorStatus = "READY";
					draft.anchorBounds = new RectF(bounds.left(), bounds.top(),
							bounds.right(), bounds.bottom());
				}
				draft.fromLineNo = nextStart; draft.toLineNo = nextEnd;
			}
		};
		LinearLayout actions = new LinearLayout(this); actions.setGravity(Gravity.END);
		// Delete exists only for existing comments and acts on the live list through
		// `removeComment`, not on the draft.
		if (index >= 0) {
			Button delete = smallButton(getString(R.string.delete));
			actions.addView(delete);
			delete.setOnClickListener(v -> {
				EssayAnnotation.removeComment(pages.get(selectedPage).feedbacks(), index);
				dialog.dismiss(); renderFeedbacks();
			});
		}
		Button cancel = smallButton(getString(R.string.cancel_sheet));
		Button done = smallButton(getString(R.string.done));
		ActionUi.primary(done); actions.addView(cancel); actions.addView(done);
		root.addView(actions);
		cancel.setOnClickListener(v -> dialog.dismiss());
		done.setOnClickListener(v -> {
			capture.run();
			if (!validateFeedback(draft, suggestion)) return;
			if (draft.fromLineNo > draft.toLineNo) {
				AppNotice.show(dialog,
						getString(R.string.essay_review_line_range_invalid), true);
				return;
			}
			commitFeedback(index, draft);
			dialog.dismiss();
		});
		ScrollView scroller = new ScrollView(this); scroller.setFillViewport(true);
		scroller.addView(root); dialog.setContentView(scroller); dialog.show();
	}

	/**
	 * A blank suggestion is rejected only when the annotation carries a comment.
	 */
	private boolean validateFeedback(EssayAnnotation item, EditText input) {
		if (item.commentPresent && item.suggestion.isBlank()) {
			input.setError(getString(R.string.essay_review_suggestion_required));
			input.requestFocus();
			return false;
		}
		return true;
	}

	/**
	 * Writes into the current page's live list. An item with neither comment nor marks is removed,
	 * `index < 0` appends, and any other index replaces. Returns the item's position, or -1 after
	 * removal, and re-renders.
	 */
	private int commitFeedback(int index, EssayAnnotation item) {
		List<EssayAnnotation> all = pages.get(selectedPage).feedbacks();
		if (!item.commentPresent && item.marks.isEmpty()) all.remove(index);
		else if (index < 0) {index = all.size(); all.add(item);}
		else all.set(index, item);
		renderFeedbacks(); return item.commentPresent || !item.marks.isEmpty() ? index : -1;
	}

	/**
	 * Returns the position of the first line with that number, or 0 when none matches.
	 */
	private int lineIndex(List<EssayReviewDto.RecognizedLine> lines, int lineNo) {
		for (int i = 0; i < lines.size(); i++) if (lines.get(i).lineNo() == lineNo) return i;
		return 0;
	}

	private void addFeedback() {
		if (pages.isEmpty()) return;
		// Both choices start a new item by passing -1 indexes.
		ConfirmAction.choose(this, getString(R.string.essay_review_add_annotation),
				ConfirmAction.Action.of(getString(R.string.essay_review_comments),
						ConfirmAction.Role.SECONDARY, () -> showFeedbackEditor(-1)),
				ConfirmAction.Action.of(getString(R.string.essay_review_marks),
						ConfirmAction.Role.SECONDARY, () -> showMarkEditor(-1, -1)));
	}

	/**
	 * Forces annotations visible, puts the canvas into placement for that mark and shows the hint.
	 * Because the canvas is now in placement mode, the unplaced row hides.
	 */
	private void startPlacement(int annotation, int mark) {
		showOriginal(false, true); canvas.startPlacement(annotation, mark);
		locationHint.setVisibility(View.VISIBLE); updateUnplacedVisibility();
	}

	/**
	 * `(-1, -1)` creates a new mark in a new annotation. Otherwise the annotation is copied, and
	 * the list changes only through done or delete, via `commitFeedback`. The line, quote and
	 * occurrence together locate the marked text.
	 */
	private void showMarkEditor(int annotationIndex, int markIndex) {
		List<EssayReviewDto.RecognizedLine> lines = pages.get(selectedPage).recognition().lines();
		if (lines.isEmpty()) {
			AppNotice.show(this, getString(R.string.essay_review_source_missing), true);
			return;
		}
		EssayAnnotation annotation = annotationIndex < 0 ? null
				: pages.get(selectedPage).feedbacks().get(annotationIndex).copy();
		int pageNo = pages.get(selectedPage).pageNo();
		EssayAnnotation.Mark existing = markIndex < 0 ? null : annotation.marks.get(markIndex);
		String[] kinds = getResources().getStringArray(R.array.essay_mark_kinds);
		// A one-element array so the menu lambdas can change it; it indexes both the `kinds`
		// strings and `MarkKind.values()`, so the two must align.
		int[] kind = {existing == null ? 0 : existing.kind.ordinal()};
		int lineIndex = 0;
		for (int i = 0; i < lines.size(); i++) if (existing != null && lines.get(i).lineNo() == existing.lineNo) lineIndex = i;
		Spinner line = choices(lines.stream().map(EssayReviewDto.RecognizedLine::text)
				.toArray(String[]::new), lineIndex);
		EditText quote = input(getString(R.string.essay_review_quote_hint),
				existing == null ? lines.get(lineIndex).text() : existing.quote, true);
		EditText replacement = input(getString(R.string.essay_review_replacement),
				existing == null ? "" : existing.replacement, true);
		EditText explanation = input(getString(R.string.optional),
				existing != null ? existing.explanation : "", true);
		explanation.setMaxLines(4);
		// Position 0 means "BEFORE" and 1 means "AFTER"; "AFTER" is the default.
		Spinner placement = choices(getResources().getStringArray(R.array.essay_insert_positions),
				existing != null && "BEFORE".equals(existing.placement) ? 0 : 1);
		// A placeholder adapter that `refreshOccurrence` replaces.
		Spinner occurrence = choices(new String[]{getString(R.string.essay_review_occurrence, 1)}, 0);
		LinearLayout root = editorPanel(); root.setPadding(dp(20), 0, dp(20), dp(4));
		Button mode = markSelector(kinds[kind[0]]);
		mode.setCompoundDrawablesRelativeWithIntrinsicBounds(
				0, 0, R.drawable.ic_chevron_down, 0);
		root.addView(markFieldRow(R.string.essay_review_mark_style, mode));
		Button toggle = markSelector(quote.getText().toString());
		root.addView(markFieldRow(R.string.essay_review_mark_source, toggle));
		LinearLayout sourceFields = new LinearLayout(this); sourceFields.setOrientation(LinearLayout.VERTICAL);
		line.setMinimumHeight(dp(48)); sourceFields.addView(line);
		sourceFields.addView(quote);
		occurrence.setMinimumHeight(dp(48)); sourceFields.addView(occurrence);
		root.addView(sourceFields);
		toggle.setOnClickListener(v -> showMarkSource(toggle, sourceFields,
				sourceFields.getVisibility() != View.VISIBLE));
		// Source fields start expanded for new marks and for marks whose `anchorStatus` is not
		// "VERIFIED".
		showMarkSource(toggle, sourceFields,
				existing == null || !"VERIFIED".equals(existing.anchorStatus));
		root.addView(replacement); placement.setMinimumHeight(dp(48)); root.addView(placement);
		TextView noteLabel = markLabel(R.string.essay_review_mark_explanation);
		noteLabel.setPadding(0, dp(12), 0, dp(6));
		explanation.setId(View.generateViewId()); noteLabel.setLabelFor(explanation.getId());
		root.addView(noteLabel); root.addView(explanation);
		// Counts matches of the trimmed quote in the selected line, stepping one code point past
		// each hit, so overlapping matches count: "aa" in "aaa" gives 2. Rebuilds the list with
		// max(1, count) labels, keeps the selection clamped to the new list, and shows the spinner
		// only when count > 1.
		Runnable refreshOccurrence = () -> {
			String text = lines.get(line.getSelectedItemPosition()).text();
			String expected = quote.getText().toString().trim();
			int count = 0;
			for (int at = 0; !expected.isEmpty();) {
				int found = text.indexOf(expected, at);
				if (found < 0) break; count++; at = found + Character.charCount(
						text.codePointAt(found));
			}
			List<String> labels = new ArrayList<>();
			for (int i = 1; i <= Math.max(1, count); i++) labels.add(
					getString(R.string.essay_review_occurrence, i));
			int selected = occurrence.getSelectedItemPosition();
			occurrence.setAdapter(new ArrayAdapter<>(this,
					android.R.layout.simple_spinner_dropdown_item, labels));
			occurrence.setSelection(Math.max(0, Math.min(selected, labels.size() - 1)));
			occurrence.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
		};
		quote.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence value, int start, int before, int count) {
				// Every quote edit updates the toggle text (a placeholder when empty) and the
				// occurrence choices.
				toggle.setText(TextUtils.isEmpty(value) ? getString(R.string.essay_review_choose_source) : value);
				refreshOccurrence.run();
			}
			@Override public void afterTextChanged(Editable value) {}
		});
		// Remembers the starting line so the spinner's initial selection callback does not
		// overwrite an existing mark's quote; only a real line change resets the quote to the new
		// line's text.
		final int[] previousLine = {lineIndex};
		line.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override public void onNothingSelected(AdapterView<?> parent) {}
			@Override public void onItemSelected(AdapterView<?> parent, View picked,
					int position, long id) {
				if (position != previousLine[0]) {
					previousLine[0] = position;
					quote.setText(lines.get(position).text());
				}
			}
		});
		// The replacement field is shown for `INSERT` and `CIRCLE_REPLACE`; placement is shown
		// only for `INSERT`.
		Runnable refreshKind = () -> {
			EssayReviewDto.MarkKind selected = EssayReviewDto.MarkKind.values()[kind[0]];
			mode.setText(kinds[kind[0]]);
			replacement.setVisibility(selected == EssayReviewDto.MarkKind.INSERT
					|| selected == EssayReviewDto.MarkKind.CIRCLE_REPLACE ? View.VISIBLE : View.GONE);
			placement.setVisibility(selected == EssayReviewDto.MarkKind.INSERT
					? View.VISIBLE : View.GONE);
		};
		refreshKind.run();
		ConfirmAction.Action[] modes = new ConfirmAction.Action[kinds.length];
		for (int i = 0; i < kinds.length; i++) {
			int option = i;
			modes[i] = ConfirmAction.Action.of(kinds[i], ConfirmAction.Role.SECONDARY, () -> {
				kind[0] = option; refreshKind.run();
			});
		}
		mode.setOnClickListener(v -> ConfirmAction.menu(mode, modes));
		refreshOccurrence.run();
		// Restores the saved 1-based occurrence after `refreshOccurrence` has built the list,
		// clamped to the available count.
		if (existing != null) occurrence.setSelection(Math.max(0,
				Math.min(existing.occurrence - 1, occurrence.getCount() - 1)));
		ScrollView scroller = new ScrollView(this); scroller.addView(root);
		// The positive button gets a null listener here and its real listener after `show`.
		// Validation failures can then return without the dialog closing by itself.
		AlertDialog.Builder editor = new AlertDialog.Builder(this)
				.setTitle(markIndex < 0 ? R.string.essay_review_add_mark
						: R.string.essay_review_edit_mark)
				.setView(scroller)
				.setNegativeButton(R.string.cancel_sheet, null)
				.setPositiveButton(R.string.done, null);
		// Removes the mark from the copy and commits it; if no comment and no marks remain,
		// `commitFeedback` removes the whole annotation.
		if (markIndex >= 0) editor.setNeutralButton(R.string.delete, (dialog, which) -> {
			annotation.marks.remove(markIndex);
			commitFeedback(annotationIndex, annotation);
		});
		AlertDialog dialog = editor.create(); CenteredDialog.show(dialog);
		Button done = dialog.getButton(AlertDialog.BUTTON_POSITIVE); ActionUi.primary(done);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getColor(R.color.muted));
		if (markIndex >= 0) dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(getColor(R.color.muted));
		// Finds the start of the chosen occurrence with the same search as `refreshOccurrence`.
		// For example, "bc" in "abcabc", occurrence 2: the first hit is at 1, the search resumes
		// at 2, and the second hit is at 4. An empty or mismatched quote reopens the source fields
		// with an error.
		done.setOnClickListener(v -> {
			EssayReviewDto.RecognizedLine selectedLine = lines.get(line.getSelectedItemPosition());
			String selectedQuote = quote.getText().toString().trim();
			int selectedOccurrence = occurrence.getSelectedItemPosition() + 1;
			int start = -1; int at = 0;
			for (int i = 0; i < selectedOccurrence; i++) {
				start = selectedQuote.isEmpty() ? -1
						: selectedLine.text().indexOf(selectedQuote, at);
				if (start < 0) break; at = start + Character.charCount(
						selectedLine.text().codePointAt(start));
			}
			if (start < 0) {
				showMarkSource(toggle, sourceFields, true);
				quote.setError(getString(R.string.essay_review_quote_mismatch));
				quote.requestFocus(); return;
			}
			EssayReviewDto.MarkKind selected = EssayReviewDto.MarkKind.values()[kind[0]];
			boolean replaces = selected == EssayReviewDto.MarkKind.CIRCLE_REPLACE
					|| selected == EssayReviewDto.MarkKind.INSERT;
			String nextReplacement = replaces ? replacement.getText().toString().trim() : "";
			if (replaces && nextReplacement.isEmpty()) {
				replacement.setError(getString(R.string.essay_review_replacement_required));
				replacement.requestFocus();
				return;
			}
			// A new mark starts with a small default rectangle from 0.45 to 0.55. An existing mark
			// is rebuilt from its DTO, so fields not assigned below carry over.
			EssayAnnotation.Mark next = existing == null ? new EssayAnnotation.Mark(selected,
					selectedLine.lineNo(), selectedQuote, nextReplacement, new RectF(.45f, .45f, .55f, .55f))
					: new EssayAnnotation.Mark(existing.toDto(pageNo));
			// New marks always count as changed. A changed line, quote or occurrence sets
			// `LOCATION_REVIEW_REQUIRED`, which lists the mark as unplaced and starts placement
			// after the dialog closes.
			boolean anchorChanged = existing == null || next.lineNo != selectedLine.lineNo()
					|| !next.quote.equals(selectedQuote) || next.occurrence != selectedOccurrence;
			next.kind = selected; next.lineNo = selectedLine.lineNo(); next.quote = selectedQuote;
			next.replacement = nextReplacement;
			next.placement = selected == EssayReviewDto.MarkKind.INSERT
					? placement.getSelectedItemPosition() == 0 ? "BEFORE" : "AFTER" : "ON";
			next.pageNo = pageNo; next.occurrence = selectedOccurrence;
			next.explanation = explanation.getText().toString().trim();
			// Offsets count code points, not UTF-16 units: for "😀ab" and quote "ab", start is 2 in
			// chars, giving `startChar` 1 and `endChar` 3.
			next.startChar = selectedLine.text().codePointCount(0, start);
			next.endChar = next.startChar + selectedQuote.codePointCount(
					0, selectedQuote.length());
			next.anchorStatus = "VERIFIED";
			if (anchorChanged) next.locationStatus = "LOCATION_REVIEW_REQUIRED";
			int targetAnnotation = annotationIndex;
			if (markIndex < 0) {
				// A new mark is wrapped in a new annotation and appended; `commitFeedback` returns
				// its index, and the mark sits at index 0.
				EssayAnnotation created = EssayAnnotation.forMark(next, pageNo);
				targetAnnotation = commitFeedback(-1, created);
			}
			else {
				annotation.marks.set(markIndex, next);
				// When the annotation has no comment of its own, its suggestion is rebuilt from
				// the marks' non-blank explanations, one per line.
				if (!annotation.commentPresent) annotation.suggestion = annotation.marks.stream()
						.map(mark -> mark.explanation).filter(text -> !text.isBlank())
						.collect(Collectors.joining("\n"));
				targetAnnotation = commitFeedback(annotationIndex, annotation);
			}
			dialog.dismiss();
			// Placement uses the index returned by `commitFeedback`, which points to where the
			// annotation now sits.
			if (!"FOUND".equals(next.locationStatus)) {
				startPlacement(targetAnnotation, markIndex < 0 ? 0 : markIndex);
			}
		});
	}

	/**
	 * Styles a button as a left-aligned, single-line selector field.
	 */
	private Button markSelector(String label) {
		Button button = smallButton(label);
		button.setSingleLine(true);
		button.setEllipsize(TextUtils.TruncateAt.END);
		button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		button.setPaddingRelative(dp(8), 0, dp(4), 0);
		button.setCompoundDrawablePadding(dp(8));
		button.setTextSize(15);
		button.setTypeface(button.getTypeface(),
				android.graphics.Typeface.NORMAL);
		return button;
	}

	/**
	 * The label is fixed at 56 dp and the field takes the rest of the row through weight 1;
	 * `setLabelFor` links the label to the field for accessibility.
	 */
	private LinearLayout markFieldRow(int labelId, View field) {
		LinearLayout row = new LinearLayout(this);
		row.setGravity(Gravity.CENTER_VERTICAL);
		TextView label = markLabel(labelId);
		field.setId(View.generateViewId());
		label.setLabelFor(field.getId());
		row.addView(label,
				new LinearLayout.LayoutParams(dp(56), ViewGroup.LayoutParams.WRAP_CONTENT));
		row.addView(field, new LinearLayout.LayoutParams(
				0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		return row;
	}

	private TextView markLabel(int labelId) {
		TextView label = new TextView(this);
		label.setText(labelId);
		label.setTextSize(14);
		label.setTextColor(getColor(R.color.muted));
		return label;
	}

	/**
	 * Keeps the field visibility, chevron direction and selected state of the toggle in step.
	 */
	private void showMarkSource(Button toggle, View fields, boolean expanded) {
		fields.setVisibility(expanded ? View.VISIBLE : View.GONE);
		toggle.setCompoundDrawablesRelativeWithIntrinsicBounds(
				0, 0, expanded ? R.drawable.ic_chevron_up
						: R.drawable.ic_chevron_down, 0);
		toggle.setCompoundDrawablePadding(dp(8));
		toggle.setSelected(expanded);
	}

	private LinearLayout editorPanel() {
		LinearLayout panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL);
		panel.setPadding(dp(20), dp(16), dp(20), dp(20)); return panel;
	}

	/**
	 * `selected` must be a valid position for `labels`.
	 */
	private Spinner choices(String[] labels, int selected) {
		Spinner spinner = new Spinner(this);
		spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
		spinner.setSelection(selected); return spinner;
	}

	/**
	 * Encodes every page's feedbacks to JSON before any network call; an encode error shows a
	 * notice and sends nothing. The current page number is recorded so the caller gets it back in
	 * the result intent.
	 */
	private void saveChanges() {
		if (pages.isEmpty()) return;
		int currentPage = pages.get(selectedPage).pageNo();
		List<EssayReviewDto.PageEdit> edits = new ArrayList<>();
		try {
			for (Page page : pages) {
				EssayReviewDto.PageReview review = new EssayReviewDto.PageReview(
						page.feedbacks().stream().map(item -> item.toDto(page.pageNo())).toList());
				String reviewJson = review.encode();
				edits.add(new EssayReviewDto.PageEdit(page.id(), reviewJson));
			}
		} catch (RuntimeException error) {
			AppNotice.show(this, getString(R.string.essay_review_result_invalid), true);
			return;
		}
		EssayReviewDto.EditRequest request = new EssayReviewDto.EditRequest(
				revision, new EssayReviewDto.Result(overallText), edits);
		setBusy(true);
		new Thread(() -> {
			try {
				session.api().updateEssayReview(reviewId, request);
				runOnUiThread(() -> {
					setResult(RESULT_OK,
							new Intent().putExtra(EXTRA_PAGE_NUMBER, currentPage));
					finish();
				});
			} catch (Exception error) {
				runOnUiThread(() -> {
					setBusy(false);
					// A server error with code `ESSAY_REVISION_CONFLICT` gets its own message;
					// every other failure shows the invalid-result message. The edits stay in
					// memory for a retry.
					int message = error instanceof ApiClient.ApiErrorException api
							&& api.code().equals("ESSAY_REVISION_CONFLICT")
							? R.string.essay_review_revision_conflict
							: R.string.essay_review_result_invalid;
					AppNotice.show(this, getString(message), true);
				});
			}
		}, "essay-review-editor-save").start();
	}

	/**
	 * Inflates the shared input template; `flow` switches it to multi-line text input.
	 */
	private EditText input(String hint, String value, boolean flow) {
		EditText result = (EditText) getLayoutInflater().inflate(R.layout.input_note, null, false);
		result.setHint(hint); result.setText(value); result.setSingleLine(!flow);
		if (flow) result.setInputType(android.text.InputType.TYPE_CLASS_TEXT
				| android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		result.setTextColor(getColor(R.color.ink)); result.setHintTextColor(getColor(R.color.muted));
		return result;
	}

	private Button smallButton(String text) {
		Button button = new Button(this); ActionUi.text(button);
		button.setText(text); button.setMinHeight(dp(48)); return button;
	}

	/**
	 * Actions are enabled only when not busy and pages are loaded, so a failed first load leaves
	 * editing disabled.
	 */
	private void setBusy(boolean busy) {
		findViewById(R.id.essayResultLoading).setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
		boolean ready = !busy && !pages.isEmpty();
		int[] actions = {R.id.essayResultSave, R.id.essayResultAddIssue, R.id.essayResultOverallEdit};
		for (int action : actions) findViewById(action).setEnabled(ready);
		for (int i = 0; i < unplaced.getChildCount(); i++) unplaced.getChildAt(i).setEnabled(ready);
		controls.setEnabled(ready); canvas.setEnabled(ready);
	}

	@Override protected void onDestroy() {
		// Releases the canvas bitmap; the null check covers an `onCreate` that finished early.
		if (canvas != null) canvas.clearBitmap();
		super.onDestroy();
	}

	/**
	 * Converts dp to whole pixels: 48 dp at density 2.75 gives 132 px.
	 */
	private int dp(float value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	/**
	 * `feedbacks` is the working list that the editors change in place; `review` keeps the loaded
	 * review and is not updated, because saving builds new reviews from `feedbacks`.
	 */
	private record Page(String id, int pageNo, File photo, EssayReviewDto.Recognition recognition,
			EssayReviewDto.PageReview review, List<EssayAnnotation> feedbacks) {}
}
