/*
 * Shows essay review history for the logged-in account. Without an essay batch id in the intent,
 * it lists batches for one day. With that id, it lists the records of that single batch. An
 * EssayBatchMonitor is given loadHistory as its loader, showHistory as its result handler and an
 * error callback. showHistory stores the batches with a per-batch snapshot of local draft pages
 * and pending uploads, then render rebuilds every row from that state. Activity pause and resume
 * pause and resume the monitor, while business writes and returns from input screens call refresh.
 * Rename and delete run on background threads and post their results back with runOnUiThread.
 */
package com.cyrotor.secretary.ui.essay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.EssayReviewDto;
import com.cyrotor.secretary.session.PendingToolInputStore;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.session.ToolLocalStore;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.ConfirmAction;
import com.cyrotor.secretary.ui.NoteEditorDialog;
import com.cyrotor.secretary.ui.WheelDateTimePicker;
import com.cyrotor.secretary.ui.settings.QuotaUpgradePrompt;
import com.cyrotor.secretary.ui.tools.ToolActionBar;
import com.cyrotor.secretary.ui.tools.ToolPage;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class EssayReviewPage extends ToolPage {
    /**
     * Request code passed to startActivityForResult so that onActivityResult only reacts to
     * returns from the essay input screens.
     */
    private static final int INPUT_REQUEST = 5558;

    private SessionStore session;
    private LinearLayout rows;
    private TextView empty, dayFilter;
    private ProgressBar loading;
    private List<EssayReviewDto.Batch> batches = List.of();
    /**
     * Holds one string per entry of batches, in the same order, describing that batch's local
     * draft pages and pending uploads. showHistory compares it to skip renders when nothing
     * changed.
     */
    private List<String> localState = List.of();
    /**
     * An ISO date string from LocalDate.toString, or null. Null makes render pick the latest day
     * that has content.
     */
    private String selectedDay;
    /**
     * Non-null switches the page into single-batch mode, which adds a header, hides sorting and
     * the toolbar, and loads only this batch.
     */
    private String batchId;
    private boolean oldestFirst;
    /**
     * Set by the first showHistory. It stops a late cache restore from overwriting network data
     * and decides whether retryable errors are reported.
     */
    private boolean historyLoaded;
    /**
     * Ensures that only the first loadHistory call tries the local cache.
     */
    private boolean historyRestoreAttempted;
    private EssayBatchMonitor monitor;
    private PendingToolInputStore pendingUploads;
    /**
     * Ids of records whose delete request is still running. It prevents a second request for the
     * same record.
     */
    private final Set<String> deleting = new HashSet<>();

    public EssayReviewPage(AppCompatActivity activity, Fragment fragment, Intent intent) {
        super(activity, fragment, intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys are read back in onCreate, so the sort order and chosen day survive
        // recreation.
        outState.putBoolean("essayOldestFirst", oldestFirst);
        outState.putString("essayDay", selectedDay);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EssayImageFiles.pruneExpiredCache(activity);
        session = new SessionStore(activity);
        // Without saved state, the list sorts newest first and has no fixed day.
        oldestFirst = savedInstanceState != null
            && savedInstanceState.getBoolean("essayOldestFirst");
        selectedDay = savedInstanceState == null
            ? null : savedInstanceState.getString("essayDay");
        batchId = getIntent().getStringExtra("essayBatchId");
        // Returning here leaves pendingUploads, rows and monitor unset. For that reason the
        // lifecycle methods check monitor for null.
        if (!session.hasAccount() || !session.isLoggedIn()) {
            finish();
            return;
        }
        pendingUploads = new PendingToolInputStore(session);
        setContentView(R.layout.activity_essay_review);
        // In single-batch mode, a header with a back button replaces the sort control.
        if (batchId != null) {
            applyPageInsets(findViewById(R.id.essayReviewRoot));
            findViewById(R.id.essayBatchHeader).setVisibility(View.VISIBLE);
            findViewById(R.id.essayBatchBack).setOnClickListener(v -> finish());
            findViewById(R.id.essayReviewSort).setVisibility(View.GONE);
        }
        rows = findViewById(R.id.essayReviewRows);
        dayFilter = findViewById(R.id.essayReviewDay);
        View sortAction = findViewById(R.id.essayReviewSort);
        // Both sort options only re-render the batches already loaded, with no new request.
        sortAction.setOnClickListener(v -> ConfirmAction.menu(v,
            ConfirmAction.Action.of(getString(R.string.essay_review_sort_newest),
                ConfirmAction.Role.SECONDARY, () -> {
                    oldestFirst = false;
                    render();
                }),
            ConfirmAction.Action.of(getString(R.string.essay_review_sort_oldest),
                ConfirmAction.Role.SECONDARY, () -> {
                    oldestFirst = true;
                    render();
                })));
        empty = findViewById(R.id.essayReviewEmpty);
        loading = findViewById(R.id.essayReviewLoading);
        monitor = new EssayBatchMonitor(
            this::loadHistory,
            this::showHistory,
            error -> {
                loading.setVisibility(View.INVISIBLE);
                // Forbidden, not-found and gone responses clear the list, because the history no
                // longer exists for this account.
                if (error instanceof ApiClient.ApiErrorException api
                    && Set.of(403, 404, 410).contains(api.httpStatus())) {
                    showHistory(List.of());
                }
                // Errors are always shown before any data has loaded. After that, an error is
                // shown only when ToolLocalStore.canRetry rejects it, so retryable failures stay
                // silent while old data remains visible.
                if (!historyLoaded || !ToolLocalStore.canRetry(error)) showError(error);
            }
        );
        session.observeBusinessWrites(this, this::refresh);
        // Single-batch mode ends here and gets no toolbar.
        if (batchId != null) return;

        ImageButton calendar = ToolActionBar.icon(activity, R.drawable.ic_nav_today,
            getString(R.string.essay_review_select_day), this::selectDay);
        ImageButton add = ToolActionBar.icon(activity, R.drawable.ic_add,
            getString(R.string.essay_review_new),
            () -> openInput(EssayReviewDraftActivity.batchInput(activity, null, true)));
        add.setId(R.id.essayReviewNew);
        installToolbar(add, List.of(calendar, findViewById(R.id.essayReviewSort)));
    }

    @Override
    protected void onPause() {
        // monitor is null when onCreate finished early for a logged-out session.
        if (monitor != null) monitor.pause();
        super.onPause();
    }

    private List<EssayReviewDto.Batch> loadHistory() throws Exception {
        // On the first load, show locally cached batches before the network result arrives.
        if (!historyRestoreAttempted) {
            historyRestoreAttempted = true;
            var restored = false;
            try {
                var records = batchId == null
                    ? session.api().localReadsOnly().essayBatches()
                    : session.api().localReadsOnly().essayBatches().stream()
                        .filter(batch -> batchId.equals(batch.id())).toList();
                if (batchId == null || !records.isEmpty()) {
                    restored = true;
                    // Posted only if the network result has not already arrived, so stale cached
                    // data never replaces fresh data.
                    runOnUiThread(() -> { if (!historyLoaded) showHistory(records); });
                }
            } catch (Exception ignored) {}
            if (!restored && !historyLoaded) runOnUiThread(() -> {
                if (!historyLoaded) loading.setVisibility(View.VISIBLE);
            });
        }
        // Single-batch mode wraps its one batch in a list, so the rest of the page handles both
        // modes the same way.
        return batchId == null ? session.api().essayBatches()
            : List.of(session.api().essayBatch(batchId));
    }

    private void showHistory(List<EssayReviewDto.Batch> nextBatches) {
        loading.setVisibility(View.INVISIBLE);
        // Each snapshot is the local page count, a colon, and the string form of the pending
        // upload list. A batch with 3 local photos and no uploads therefore gives "3:" followed by
        // the empty list's text.
        var nextLocalState = nextBatches.stream()
            .map(batch -> localDraftPages(batch) + ":"
                + EssayCaptureUploads.items(pendingUploads, batch.id()))
            .toList();
        // Skipped only after a first load, and only when both the batches and the local snapshots
        // compare equal.
        if (historyLoaded && batches.equals(nextBatches) && localState.equals(nextLocalState)) return;
        historyLoaded = true;
        batches = nextBatches;
        localState = nextLocalState;
        render();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (monitor != null) monitor.resume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == INPUT_REQUEST) {
            // A returned record day makes the list jump to the day the input screen worked on.
            if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("essayRecordDay")) {
                selectedDay = data.getStringExtra("essayRecordDay");
            }
            // Re-renders at once so that local drafts and uploads appear, then asks the server for
            // fresh data.
            if (!batches.isEmpty()) render();
            refresh();
        }
    }

    private void openInput(Intent intent) {
        // Ignores taps while the activity is closing or after logout.
        if (!isFinishing() && session.isLoggedIn())
            startActivityForResult(intent, INPUT_REQUEST);
    }

    private void refresh() {
        if (monitor != null) monitor.refresh();
    }

    private void render() {
        rows.removeAllViews();
        // Single-batch mode: the header shows the day and the creation time, and server records,
        // pending uploads and the local draft follow in that order.
        if (batchId != null) {
            if (!batches.isEmpty()) {
                var batch = batches.get(0);
                dayFilter.setText(dayLabel(batch.recordDay()) + " · " + recordTime(batch.createdAt()));
                var pendingItems = EssayCaptureUploads.items(pendingUploads, batch.id());
                for (var record : batch.records()) {
                    // Skips a DRAFT record when some pending upload's "review" field names it,
                    // because that upload row already stands for the record.
                    if (record.status() == EssayReviewDto.Status.DRAFT && !pendingItems.stream()
                        .noneMatch(item -> record.id().equals(item.optString("review")))) continue;
                    rows.addView(recordRow(record, batch.id()));
                }
                for (var item : pendingItems) {
                    // Discarded uploads are hidden unless they failed. A failed upload stays
                    // visible so it can be retried or discarded.
                    if (item.optBoolean("discard") && !item.has("error")) continue;
                    rows.addView(uploadRow(batch.id(), item,
                        batch.submitted() + pendingItems.indexOf(item) + 1L));
                }
                var pages = localDraftPages(batch);
                if (pages > 0) appendLocalDraft(rows, batch, pages);
            }
            empty.setVisibility(rows.getChildCount() == 0 ? View.VISIBLE : View.GONE);
            return;
        }

        // List mode keeps only batches with server records, local draft pages or pending uploads,
        // so empty batches are not shown.
        var filterRecords = batches.stream().filter(batch -> !batch.records().isEmpty()
            || localDraftPages(batch) > 0
            || !EssayCaptureUploads.items(pendingUploads, batch.id()).isEmpty()).toList();
        // ISO date strings sort in date order, so max gives the latest day with content. With no
        // content, it falls back to today in the session time zone.
        String currentDay = selectedDay != null ? selectedDay : filterRecords.stream()
            .map(EssayReviewDto.Batch::recordDay)
            .max(String::compareTo)
            .orElse(LocalDate.now(ZoneId.of(session.timezone())).toString());
        dayFilter.setText(dayLabel(currentDay));
        // Sorts batches by their createdAt strings, and reverses the order for the default
        // newest-first view.
        Comparator<EssayReviewDto.Batch> order = Comparator.comparing(EssayReviewDto.Batch::createdAt);
        var records = filterRecords.stream()
            .filter(batch -> currentDay.equals(batch.recordDay()))
            .sorted(oldestFirst ? order : order.reversed())
            .toList();
        for (var batch : records) rows.addView(batchRow(batch));
        empty.setText(R.string.essay_review_day_empty);
        empty.setVisibility(records.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private View batchRow(EssayReviewDto.Batch batch) {
        var row = activity.getLayoutInflater().inflate(R.layout.item_today_card, rows, false);
        ((TextView) row.findViewById(R.id.titleText)).setText(
            getString(R.string.essay_batch_history_title, recordTime(batch.createdAt())));
        var meta = (TextView) row.findViewById(R.id.metaText);
        meta.setId(R.id.essayBatchSummary);
        var pendingItems = EssayCaptureUploads.items(pendingUploads, batch.id());
        // Hides drafts that a pending upload stands for, the same rule render uses in single-batch
        // mode.
        var records = batch.records().stream()
            .filter(record -> record.status() != EssayReviewDto.Status.DRAFT
                || pendingItems.stream().noneMatch(item ->
                    record.id().equals(item.optString("review")))).toList();
        var uploadFailures = pendingItems.stream().filter(item -> item.has("error")).count();
        var failed = batch.failed() + uploadFailures;
        // Example: 5 submitted, 2 completed, 1 failed, and 3 pending items of which 1 failed. This
        // gives failed = 1 + 1 = 2 and processing = 5 - 2 - 1 + 3 - 1 = 4.
        var processing = batch.submitted() - batch.completed() - batch.failed()
            + pendingItems.size() - uploadFailures;
        var text = getString(R.string.essay_batch_history_count,
            records.size() + pendingItems.size() + (localDraftPages(batch) > 0 ? 1 : 0));
        if (failed > 0) {
            text += " · " + getString(R.string.essay_batch_history_failed, failed);
        }
        if (processing > 0) {
            text += " · " + getString(R.string.essay_batch_history_processing, processing);
        }
        if (records.stream().anyMatch(record -> record.status() == EssayReviewDto.Status.DRAFT)
            || localDraftPages(batch) > 0) {
            text += " · " + getString(R.string.essay_batch_history_draft);
        }
        meta.setText(text);
        // The chevron is decorative and hidden from accessibility, because the whole row handles
        // the tap.
        ImageView action = row.findViewById(R.id.moreAction);
        action.setImageResource(R.drawable.ic_chevron_right);
        action.setBackground(null);
        action.setContentDescription(null);
        action.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        ActionUi.recordCard(row, 0);
        row.setOnClickListener(v -> EssayBatchActivity.open(activity, batch.id()));
        return row;
    }

    private String recordTime(String instantValue) {
        // Parses an ISO-8601 instant and formats it as 24-hour time in the session time zone. A
        // malformed value throws.
        return Instant.parse(instantValue).atZone(ZoneId.of(session.timezone()))
            .format(DateTimeFormatter.ofPattern("HH:mm"));
    }

    private int localDraftPages(EssayReviewDto.Batch batch) {
        // A closed batch never has a local draft.
        if (batch.closedAt() != null) return 0;
        var pendingItems = EssayCaptureUploads.items(pendingUploads, batch.id());
        // Returns 0 while a server DRAFT record exists that no pending upload covers, since that
        // record already represents the draft. Otherwise it returns the count of locally stored
        // photos.
        return batch.records().stream().anyMatch(record ->
            record.status() == EssayReviewDto.Status.DRAFT && pendingItems.stream().noneMatch(item ->
                record.id().equals(item.optString("review"))))
            ? 0
            : EssayReviewDraftActivity.localPhotoCount(pendingUploads, batch.id());
    }

    private void appendLocalDraft(LinearLayout body, EssayReviewDto.Batch batch, int pages) {
        var row = activity.getLayoutInflater().inflate(R.layout.item_today_card, body, false);
        ((TextView) row.findViewById(R.id.titleText)).setText(R.string.essay_draft_unsubmitted);
        ((TextView) row.findViewById(R.id.metaText)).setText(
            getString(R.string.essay_review_record_metadata, pages));
        ActionUi.recordCard(row, 0);
        // Reopens batch input for this existing batch, passing false as the last flag, unlike the
        // true used for a new batch.
        row.setOnClickListener(v -> openInput(EssayReviewDraftActivity.batchInput(
            activity, batch.id(), false)));
        row.findViewById(R.id.moreAction).setOnClickListener(v -> ConfirmAction.menu(v,
            ConfirmAction.Action.of(getString(R.string.essay_draft_discard),
                ConfirmAction.Role.DESTRUCTIVE,
                getString(R.string.essay_draft_discard_message),
                () -> {
                    // Clears the local draft and re-renders at once, without waiting for a server
                    // refresh.
                    EssayReviewDraftActivity.clearLocalDraft(pendingUploads, batch.id());
                    render();
                })));
        body.addView(row);
    }

    private void selectDay() {
        var today = LocalDate.now(ZoneId.of(session.timezone()));
        WheelDateTimePicker.showDate(activity,
            selectedDay == null ? today : LocalDate.parse(selectedDay), day -> {
                selectedDay = day.toString();
                render();
            }, getString(R.string.relative_day_today), () -> {
                selectedDay = today.toString();
                render();
            });
    }

    private String dayLabel(String day) {
        // Formats the date as month and day with the full weekday name in Chinese.
        return LocalDate.parse(day).format(
            DateTimeFormatter.ofPattern("M月d日 EEEE", Locale.CHINESE));
    }

    private View uploadRow(String batchId, JSONObject item, long sequence) {
        var title = item.optString("title");
        // A blank title falls back to a numbered title built from the sequence.
        if (title.isBlank()) {
            title = getString(R.string.essay_capture_upload_title, sequence);
        }
        var pages = item.optJSONArray("photos").length();
        var row = recordCard(title, pages, getString(item.has("error")
            ? R.string.essay_capture_upload_failed : R.string.essay_review_page_pending),
            item.has("error"), false);
        var action = (ImageButton) row.findViewById(R.id.moreAction);
        // Uploads still in progress get no menu. The button is made invisible rather than removed,
        // so rows stay aligned.
        if (!item.has("error")) {
            action.setVisibility(View.INVISIBLE);
            return row;
        }
        var requestId = item.optString("request");
        action.setOnClickListener(v -> ConfirmAction.menu(v,
            ConfirmAction.Action.of(getString(R.string.retry), ConfirmAction.Role.SECONDARY,
                () -> updateUpload(batchId, requestId, item.optBoolean("discard"))),
            ConfirmAction.Action.of(getString(R.string.essay_draft_discard),
                ConfirmAction.Role.DESTRUCTIVE,
                getString(R.string.essay_draft_discard_message),
                () -> updateUpload(batchId, requestId, true))));
        // On a failed upload, tapping anywhere on the row opens the same menu.
        row.setOnClickListener(v -> action.performClick());
        return row;
    }

    private void updateUpload(String batchId, String requestId, boolean discard) {
        try {
            EssayCaptureUploads.update(activity, session, batchId, requestId, discard);
            // render, rather than refresh, is enough here because the change lives in local upload
            // state.
            render();
        } catch (JSONException | RuntimeException error) {
            showError(error);
        }
    }

    private View recordCard(String title, int pages, String status, boolean failed, boolean ready) {
        // Builds a horizontal row with the title and page count filling the width, a status label,
        // and a 48dp more button. The button has the moreAction id so that callers can find it.
        var page = new LinearLayout(activity);
        page.setGravity(Gravity.CENTER_VERTICAL);
        page.setPadding(dp(16), dp(8), dp(4), dp(8));
        ActionUi.recordCard(page, 0);
        var text = new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);
        var name = new TextView(activity);
        name.setText(title);
        name.setTextSize(16);
        name.setTextColor(getColor(R.color.ink));
        name.setMaxLines(1);
        name.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(name);
        var meta = new TextView(activity);
        meta.setTextSize(13);
        meta.setTextColor(getColor(R.color.muted));
        meta.setText(getString(R.string.essay_review_record_metadata, pages));
        meta.setPadding(0, dp(6), 0, 0);
        text.addView(meta);
        page.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        var state = new TextView(activity);
        state.setText(status);
        state.setTextSize(12);
        state.setGravity(Gravity.CENTER);
        state.setPaddingRelative(dp(8), dp(4), dp(8), dp(4));
        if (ready) state.setBackgroundResource(R.drawable.bg_tag_mist);
        // The failed color takes precedence over ready. Only ready records get the tag background.
        state.setTextColor(getColor(failed ? R.color.danger
            : ready ? R.color.ink : R.color.muted));
        page.addView(state, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
        var more = new ImageButton(activity);
        ActionUi.icon(more);
        more.setId(R.id.moreAction);
        more.setImageResource(R.drawable.ic_more_vert);
        more.setContentDescription(getString(R.string.more));
        more.setPadding(dp(12), dp(12), dp(12), dp(12));
        page.addView(more, new LinearLayout.LayoutParams(dp(48), dp(48)));
        return page;
    }

    private View recordRow(EssayReviewDto.Summary record, String batchId) {
        var page = recordCard(record.title(), record.pageCount(),
            getString(statusLabel(record.status())), record.status() == EssayReviewDto.Status.FAILED,
            record.status() == EssayReviewDto.Status.REVIEW_READY);
        page.setOnClickListener(v -> openRecord(record));
        var more = (ImageButton) page.findViewById(R.id.moreAction);
        // Drafts show discard wording in the menu. Other records show delete wording.
        var draft = record.status() == EssayReviewDto.Status.DRAFT;
        more.setOnClickListener(v -> ConfirmAction.menu(more,
            ConfirmAction.Action.of(getString(R.string.essay_review_rename),
                ConfirmAction.Role.SECONDARY, () -> rename(record)),
            ConfirmAction.Action.of(getString(draft
                    ? R.string.essay_draft_discard : R.string.essay_review_delete_record),
                ConfirmAction.Role.DESTRUCTIVE,
                getString(draft ? R.string.essay_draft_discard_message
                    : R.string.essay_review_delete_confirm_message),
                () -> deleteRecord(record, batchId))));
        return page;
    }

    private void rename(EssayReviewDto.Summary record) {
        NoteEditorDialog.show(activity, getString(R.string.essay_review_rename),
            record.title(), getString(R.string.essay_review_title_label), R.string.save, true,
            session, (dialog, text) -> {
                // Titles are limited to 80 code points, so an emoji counts as one. When the limit
                // is exceeded, the save button is enabled again so the user can shorten the title
                // and retry.
                if (text.codePointCount(0, text.length()) > 80) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    AppNotice.show(dialog, getString(R.string.essay_review_title_invalid), true);
                    return;
                }
                // The rename request runs on a separate thread. Success dismisses the dialog and
                // refreshes, while failure keeps the dialog open with an error notice.
                new Thread(() -> {
                    try {
                        session.api().renameEssayReview(record.id(), text);
                        runOnUiThread(() -> { dialog.dismiss(); refresh(); });
                    } catch (Exception error) {
                        runOnUiThread(() -> {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            AppNotice.show(dialog, getString(R.string.essay_review_failed), true);
                        });
                    }
                }, "essay-review-rename").start();
            });
    }

    private void openRecord(EssayReviewDto.Summary record) {
        var id = record.id();
        switch (record.status()) {
            // Drafts reopen the editor for a result, so onActivityResult can re-render. Every
            // other status opens the read-only detail screen.
            case DRAFT -> openInput(EssayReviewDraftActivity.draftInput(activity, id));
            default -> activity.startActivity(EssayReviewImageActivity.detailIntent(activity, id));
        }
    }

    private void deleteRecord(EssayReviewDto.Summary record, String batchId) {
        var id = record.id();
        // add returns false when a delete for this id is already running, so repeated taps send
        // one request.
        if (!deleting.add(id)) return;
        new Thread(() -> {
            try {
                var result = session.api().deleteEssayReview(id);
                if (result.deleted() && record.status() == EssayReviewDto.Status.DRAFT) {
                    // Clears the batch's local draft on the background thread, before the UI
                    // update.
                    EssayReviewDraftActivity.clearLocalDraft(pendingUploads, batchId);
                }
                runOnUiThread(() -> {
                    deleting.remove(id);
                    if (isFinishing() || isDestroyed()) return;
                    // Removes the record from the loaded data at once. In list mode, a closed
                    // batch that becomes empty is dropped as well.
                    if (result.deleted()) showHistory(batches.stream()
                        .map(batch -> batch.id().equals(batchId)
                            ? new EssayReviewDto.Batch(batch.id(), batch.recordDay(),
                                batch.createdAt(), batch.closedAt(),
                                batch.records().stream().filter(row -> !id.equals(row.id())).toList())
                            : batch)
                        .filter(batch -> this.batchId != null || batch.closedAt() == null
                            || !batch.records().isEmpty())
                        .toList());
                    // The notice and the refresh happen even when the server reports nothing
                    // deleted. The message depends on whether cancellation is still pending.
                    AppNotice.show(activity, getString(result.cancellationPending()
                        ? R.string.essay_review_delete_queued
                        : R.string.essay_review_delete_done), false);
                    refresh();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    deleting.remove(id);
                    if (isFinishing() || isDestroyed()) return;
                    showError(error);
                });
            }
        }, "essay-review-delete").start();
    }

    private void showError(Exception error) {
        // A quota prompt, when shown, replaces the error notice.
        if (QuotaUpgradePrompt.showIfNeeded(activity, error)) return;
        var message = R.string.essay_review_failed;
        if (error instanceof ApiClient.ApiErrorException api) message = failureMessage(api.code());
        AppNotice.show(activity, getString(message), true);
    }

    static int failureMessage(String code) {
        // Maps API error codes to messages, with unknown codes getting the generic failure
        // message.
        return switch (code) {
            case "ESSAY_IMAGE_INVALID", "ESSAY_UNREADABLE" ->
                R.string.essay_review_image_invalid;
            case "ESSAY_MODEL_TIMEOUT" -> R.string.essay_review_model_timeout;
            case "ESSAY_MODEL_RATE_LIMITED" -> R.string.essay_review_model_rate_limited;
            case "ESSAY_MODEL_CONNECTION_FAILED" ->
                R.string.essay_review_model_connection_failed;
            case "ESSAY_MODEL_REJECTED" -> R.string.essay_review_model_rejected;
            case "ESSAY_MODEL_UNAVAILABLE" -> R.string.essay_review_model_unavailable;
            case "ESSAY_RESULT_INVALID" -> R.string.essay_review_result_invalid;
            case "ESSAY_BUSY" -> R.string.essay_review_busy;
            case "ESSAY_BATCH_HAS_DRAFT" -> R.string.essay_batch_has_draft;
            case "ESSAY_BATCH_NOT_FOUND" -> R.string.essay_batch_not_found;
            case "ESSAY_QUOTA_INSUFFICIENT" -> R.string.essay_review_quota_insufficient;
            default -> R.string.essay_review_failed;
        };
    }

    static int statusLabel(EssayReviewDto.Status status) {
        // Gives each review status its own label.
        return switch (status) {
            case DRAFT -> R.string.essay_review_status_draft;
            case QUEUED -> R.string.essay_review_status_queued;
            case PROCESSING -> R.string.essay_review_status_processing;
            case REVIEW_READY -> R.string.essay_review_status_review_ready;
            case APPROVED -> R.string.essay_review_status_approved;
            case FAILED -> R.string.essay_review_status_failed;
        };
    }

    private int dp(float value) {
        // Converts dp to pixels with rounding. For example, a density of 2.75 turns 16dp into
        // 44px.
        return Math.round(getResources().getDisplayMetrics().density * value);
    }
}
