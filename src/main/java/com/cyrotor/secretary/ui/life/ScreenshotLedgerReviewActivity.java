/*
 * Shows the rows of one screenshot ledger result so the user can pick which to save, fill in
 * missing dates, choose a ledger book, then confirm or discard. onCreate restores the user's
 * choices and builds the page shell, and onResume starts load. load fetches the review and the
 * active books on a worker thread, then on the UI thread runs reconcileSelection and render to
 * rebuild all row views. Row and day checkboxes change selected and approvedDuplicates, and
 * updateButtons copies that state back onto the checkboxes and the confirm button. submit sends
 * the selection and finishWith records the receipt; the busy flag keeps load and submit from
 * overlapping and blocks input while either runs.
 */
package com.cyrotor.secretary.ui.life;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.data.LedgerSyncWorker;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.ApiErrorMessages;
import com.cyrotor.secretary.network.dto.LedgerBookDto;
import com.cyrotor.secretary.session.ScreenshotLedgerResults;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.CenteredDialog;
import com.cyrotor.secretary.ui.WheelDateTimePicker;
import com.cyrotor.secretary.widget.SecretaryWidgetProvider;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public final class ScreenshotLedgerReviewActivity extends LedgerSubpageActivity {
    /**
     * Checked in onActivityResult: an OK result with this code reloads the review, but only if
     * none has loaded yet.
     */
    private static final int REQUEST_LEDGER_BOOK = 7101;

    private SessionStore session;
    /**
     * Captured once at creation; available() compares it with the current account so callbacks
     * that arrive after an account switch are ignored.
     */
    private String account;
    private ScrollView scroll;
    private LinearLayout rows;
    private TextView error;
    private TextView confirm;
    private ImageButton more;
    /**
     * Null until the first successful load; many methods read null as "not loaded yet", and
     * onResume keeps reloading until it is set.
     */
    private ApiClient.ScreenshotReview review;
    /**
     * Holds only books whose sharing has not ended; when empty the book row cannot be tapped.
     */
    private List<LedgerBookDto> books = List.of();
    private String resultId;
    /**
     * Blank means no explicit choice; load copies the review's book in only while this is blank,
     * so a restored or picked book survives reloads.
     */
    private String selectedBookId = "";
    private String selectedBookName = "";
    /**
     * Scroll offset reapplied after the next render and then reset to 0.
     */
    private int restoredScroll;
    /**
     * True while a load or submit thread is running; click handlers and pickDate return early
     * while it is set.
     */
    private boolean busy;
    /**
     * Makes the default preselection in reconcileSelection run once per review, including across
     * activity recreation.
     */
    private boolean selectionInitialized;
    private boolean submitting;
    /**
     * Row ids the user has chosen to save; submit still sends them in the review's row order.
     */
    private final LinkedHashSet<String> selected = new LinkedHashSet<>();
    /**
     * Dates the user picked for rows that have no occurredDate, keyed by row id and stored as ISO
     * strings from LocalDate.toString.
     */
    private final Map<String, String> dates = new HashMap<>();
    /**
     * POSSIBLE duplicate rows the user explicitly checked; reconcileSelection keeps this a subset
     * of selected.
     */
    private final LinkedHashSet<String> approvedDuplicates = new LinkedHashSet<>();
    /**
     * Rebuilt on every render so that updateButtons only touches the views currently on screen.
     */
    private final Map<ApiClient.ScreenshotReviewRow, CheckBox> rowChecks = new LinkedHashMap<>();
    private final Map<String, CheckBox> dayChecks = new HashMap<>();
    /**
     * Keys are ISO date strings, which sort lexically in date order, so the reversed comparator
     * lists the latest day first.
     */
    private final Map<String, List<ApiClient.ScreenshotReviewRow>> groups =
        new TreeMap<>(Comparator.reverseOrder());

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        session = new SessionStore(this);
        account = session.accountId();
        resultId = getIntent().getStringExtra("resultId");
        // Without a result id or a login there is nothing to review; the return stops the views
        // from being built.
        if (resultId == null || !session.isLoggedIn()) { finish(); return; }
        // Only the user's choices are restored; the review itself is not saved and is fetched
        // again by onResume.
        if (saved != null) {
            ArrayList<String> keys = saved.getStringArrayList("selected");
            if (keys != null) selected.addAll(keys);
            ArrayList<String> approved = saved.getStringArrayList("approvedDuplicates");
            if (approved != null) approvedDuplicates.addAll(approved);
            selectionInitialized = saved.getBoolean("selectionInitialized");
            Bundle saved_dates = saved.getBundle("dates");
            if (saved_dates != null) {
                for (String key : saved_dates.keySet()) dates.put(key, saved_dates.getString(key));
            }
            // The empty default keeps the later isBlank checks free of nulls.
            selectedBookId = saved.getString("selectedBookId", "");
            selectedBookName = saved.getString("selectedBookName", "");
            restoredScroll = saved.getInt("scroll");
        }
        setupPage(R.string.smart_ledger_review_page_title);
        more = findViewById(R.id.ledgerPageAction);
        more.setImageResource(R.drawable.ic_more_vert);
        more.setContentDescription(getString(R.string.more));
        more.setVisibility(View.VISIBLE);
        // The overflow menu has a single entry, which asks before discarding the whole result.
        more.setOnClickListener(view -> {
            PopupMenu menu = new PopupMenu(this, more, android.view.Gravity.END);
            menu.getMenu().add(R.string.smart_ledger_review_discard)
                .setOnMenuItemClickListener(item -> {
                    askDiscard();
                    return true;
                });
            menu.show();
        });

        LinearLayout content = column();
        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        rows = column();
        rows.setPadding(dp(20), dp(12), dp(20), dp(20));
        scroll.addView(rows);
        // Height 0 with weight 1 makes the scroll area take the space left above the error text
        // and the footer.
        content.addView(scroll, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        error = label("", 14, R.color.muted);
        error.setPadding(dp(20), 0, dp(20), dp(6));
        error.setVisibility(View.GONE);
        content.addView(error);
        addDivider(content);
        LinearLayout footer = column();
        footer.setPadding(dp(16), dp(10), dp(16), dp(10));
        confirm = label(getString(R.string.smart_ledger_review_save), 16, R.color.ink);
        ActionUi.primary(confirm);
        confirm.setMinHeight(dp(48));
        // When every row is already recorded, allRecorded() is true and the button goes down the
        // discard path, acting as an acknowledgement.
        confirm.setOnClickListener(view -> submit(allRecorded()));
        footer.addView(confirm, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        content.addView(footer);
        body().addView(content, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        // Runs before any review is loaded, so the confirm button and the menu start disabled.
        updateButtons();
    }

    @Override protected void onResume() {
        super.onResume();
        // Loads only while no review is held; a review already on screen is kept when the user
        // comes back.
        if (available() && review == null && !session.needsUnlock()) load("");
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The request code is matched here; the reload still happens only if no review was loaded.
        if (request == REQUEST_LEDGER_BOOK && result == Activity.RESULT_OK
            && available() && review == null) load("");
    }

    @Override protected void onSaveInstanceState(Bundle saved) {
        super.onSaveInstanceState(saved);
        saved.putStringArrayList("selected", new ArrayList<>(selected));
        saved.putStringArrayList("approvedDuplicates", new ArrayList<>(approvedDuplicates));
        saved.putBoolean("selectionInitialized", selectionInitialized);
        Bundle saved_dates = new Bundle();
        // Bundle.putString fits the key-value consumer, so each picked date is copied under its
        // row id.
        dates.forEach(saved_dates::putString);
        saved.putBundle("dates", saved_dates);
        saved.putString("selectedBookId", selectedBookId);
        saved.putString("selectedBookName", selectedBookName);
        // The scroll position is saved only once the scroll view exists.
        if (scroll != null) saved.putInt("scroll", scroll.getScrollY());
    }

    private boolean available() {
        return session != null && !isDestroyed() && !isFinishing()
            && account.equals(session.accountId());
    }

    private void load(String message) {
        // Only one load may run at a time; a second call while busy does nothing.
        if (busy) return;
        busy = true;
        showError(message);
        updateButtons();
        // The progress bar replaces the rows only on the first load; on a reload after a recheck
        // error the old rows stay visible until render runs.
        if (review == null) {
            rows.removeAllViews();
            ProgressBar progress = new ProgressBar(
                this, null, android.R.attr.progressBarStyleHorizontal);
            progress.setIndeterminate(true);
            rows.addView(progress, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(3)));
        }
        ApiClient api = session.api();
        new Thread(() -> {
            try {
                ApiClient.ScreenshotReview loaded = api.screenshotLedgerReview(resultId);
                // A failure to fetch books does not fail the load: it falls back to locally cached
                // books, then to an empty list.
                List<LedgerBookDto> loaded_books = java.util.Collections.emptyList();
                try {
                    // Books whose sharing has ended are dropped and cannot be offered as targets.
                    loaded_books = api.ledgerBooks().stream()
                        .filter(book -> book.sharingEndedAt() == null)
                        .toList();
                } catch (Exception ignored) {
                    try {
                        loaded_books = api.localReadsOnly().ledgerBooks().stream()
                            .filter(book -> book.sharingEndedAt() == null)
                            .toList();
                    } catch (Exception ignored_cache) { }
                }
                List<LedgerBookDto> final_books = loaded_books;
                runOnUiThread(() -> {
                    // The activity may have finished or the account changed while the thread ran.
                    if (!available()) return;
                    busy = false;
                    // A review with no rows has nothing to choose, so the result is handed
                    // straight to finishWith.
                    if (loaded.rows().isEmpty()) finishWith(loaded.result());
                    else {
                        review = loaded;
                        // An empty book list keeps the previous one, so a failed refresh does not
                        // hide the book picker.
                        if (!final_books.isEmpty()) books = final_books;
                        // Fills in the review's default book only when the user has not already
                        // chosen or restored one.
                        if (selectedBookId.isBlank()) {
                            selectedBookId = loaded.bookId() == null
                                ? ""
                                : loaded.bookId();
                            selectedBookName = loaded.result().bookName();
                        }
                        // Selection is pruned before render so the new checkboxes show only valid
                        // choices.
                        reconcileSelection();
                        render();
                    }
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    if (!available()) return;
                    busy = false;
                    showError(ApiErrorMessages.resolve(this, exception));
                    // With nothing loaded yet, the rows area becomes a tap-to-retry button; with a
                    // review on screen only the error text appears.
                    if (review == null) {
                        rows.removeAllViews();
                        TextView retry = label(getString(R.string.tap_to_refresh), 15,
                            R.color.ink);
                        retry.setMinHeight(dp(48));
                        retry.setGravity(android.view.Gravity.CENTER);
                        ActionUi.text(retry);
                        retry.setOnClickListener(view -> load(""));
                        rows.addView(retry);
                    }
                    updateButtons();
                });
            }
        }, "ScreenshotLedgerReview").start();
    }

    /**
     * The duplicate field drives the row state: RECORDED means it is already saved, POSSIBLE means
     * it may repeat an existing entry.
     */
    private static boolean recorded(ApiClient.ScreenshotReviewRow row) {
        return "RECORDED".equals(row.duplicate());
    }

    private static boolean possibleDuplicate(ApiClient.ScreenshotReviewRow row) {
        return "POSSIBLE".equals(row.duplicate());
    }

    /**
     * A row is ready only when it has a date and no duplicate marker; dateless and POSSIBLE rows
     * go to the manual section.
     */
    private static boolean ready(ApiClient.ScreenshotReviewRow row) {
        return !row.occurredDate().isBlank() && row.duplicate().isEmpty();
    }

    /**
     * False while nothing is loaded; true when every row is already recorded.
     */
    private boolean allRecorded() {
        return review != null && review.rows().stream().allMatch(
            ScreenshotLedgerReviewActivity::recorded);
    }

    private void reconcileSelection() {
        // Drops ids that are no longer in the review, are now recorded, or are POSSIBLE without
        // approval; for example a restored selection {a, b} where b is now RECORDED becomes {a}.
        selected.removeIf(key -> review.rows().stream().noneMatch(row ->
            row.id().equals(key) && !recorded(row)
                && (!possibleDuplicate(row) || approvedDuplicates.contains(key))));
        // Approvals for rows that are no longer selected are dropped.
        approvedDuplicates.retainAll(selected);
        if (selectionInitialized) return;
        // Counts the distinct non-blank dates among rows still to save; ready rows are preselected
        // only when that count is exactly 1.
        long visible_days = review.rows().stream()
            .filter(row -> !recorded(row))
            .map(ApiClient.ScreenshotReviewRow::occurredDate)
            .filter(date -> !date.isBlank())
            .distinct()
            .count();
        // For example, rows on one day plus one dateless row give a count of 1, so the dated ready
        // rows are checked; rows on two days give 2, so none are checked.
        if (visible_days == 1) {
            review.rows().stream()
                .filter(ScreenshotLedgerReviewActivity::ready)
                .forEach(row -> selected.add(row.id()));
        }
        // Set even when nothing was preselected, so later reloads leave the user's choice alone.
        selectionInitialized = true;
    }

    private void render() {
        // Everything is rebuilt from scratch, and the view maps are cleared so none keep views
        // that are no longer shown.
        rows.removeAllViews();
        groups.clear();
        rowChecks.clear();
        dayChecks.clear();
        LinearLayout target = new LinearLayout(this);
        target.setGravity(android.view.Gravity.CENTER_VERTICAL);
        target.setMinimumHeight(dp(48));
        target.setPadding(0, dp(4), 0, dp(12));
        TextView label = label(getString(R.string.ledger_book), 14, R.color.muted);
        target.addView(label, new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        String book_name = effectiveBookName();
        TextView book = label(
            book_name.isBlank() ? getString(R.string.smart_ledger_review_book_missing) : book_name,
            16, R.color.ink);
        book.setGravity(android.view.Gravity.END);
        // The book can be changed only while something remains to save and at least one book is
        // available.
        boolean can_change = !allRecorded() && !books.isEmpty();
        if (can_change) {
            book.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0, 0, R.drawable.ic_chevron_right, 0);
            book.setCompoundDrawablePadding(dp(4));
            ActionUi.row(target);
            target.setOnClickListener(view -> {
                if (busy) return;
                LedgerBookPicker.show(this, books, selectedBookId, chosen -> {
                    selectedBookId = chosen.id();
                    selectedBookName = chosen.name();
                    // Keeps the current scroll offset so the rebuilt list does not jump back to
                    // the top.
                    restoredScroll = scroll.getScrollY();
                    render();
                });
            });
        }
        target.addView(book, new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 2));
        rows.addView(target);
        addDivider(rows);

        ArrayList<ApiClient.ScreenshotReviewRow> manual = new ArrayList<>();
        int saved = 0;
        // Ready rows are grouped by date, recorded rows are only counted, and the rest, dateless
        // or POSSIBLE, go to the manual section.
        for (ApiClient.ScreenshotReviewRow row : review.rows()) {
            if (ready(row)) groups.computeIfAbsent(
                row.occurredDate(), unused -> new ArrayList<>()).add(row);
            else if (recorded(row)) saved++;
            else manual.add(row);
        }
        // The reversed TreeMap draws the day groups latest first.
        groups.forEach(this::renderGroup);
        if (!manual.isEmpty()) {
            TextView section = sectionLabel(getString(R.string.smart_ledger_review_manual));
            rows.addView(section);
            manual.forEach(row -> renderRow(row, true));
            addDivider(rows);
        }
        if (saved > 0) {
            TextView note = label(getString(
                R.string.smart_ledger_review_already_saved, saved), 14, R.color.muted);
            note.setPadding(0, dp(12), 0, dp(8));
            rows.addView(note);
        }
        updateButtons();
        // Posting waits until the new views have been laid out; resetting stops later renders from
        // scrolling again.
        if (restoredScroll > 0) {
            int target_scroll = restoredScroll;
            scroll.post(() -> scroll.scrollTo(0, target_scroll));
            restoredScroll = 0;
        }
    }

    private TextView sectionLabel(String text) {
        TextView section = label(text, 14, R.color.muted);
        section.setGravity(android.view.Gravity.CENTER_VERTICAL);
        section.setMinHeight(dp(36));
        section.setPadding(0, dp(8), 0, 0);
        return section;
    }

    private void renderGroup(String date, List<ApiClient.ScreenshotReviewRow> group) {
        LinearLayout header = new LinearLayout(this);
        header.setGravity(android.view.Gravity.CENTER_VERTICAL);
        TextView label = sectionLabel(displayDate(date));
        header.addView(label, new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // A select-all box appears only for days with two or more rows; a single row has just its
        // own box.
        if (group.size() > 1) {
            CheckBox box = checkbox();
            dayChecks.put(date, box);
            header.addView(box, new LinearLayout.LayoutParams(dp(44), dp(44)));
            View.OnClickListener toggle = view -> {
                if (busy) return;
                // If every row of the day is selected the toggle clears them all, otherwise it
                // selects them all; with 2 of 3 selected, a tap selects all 3.
                boolean selected_all = group.stream().allMatch(row -> selected.contains(row.id()));
                group.forEach(row -> changeSelected(row, !selected_all));
                updateButtons();
            };
            box.setOnClickListener(toggle);
            header.setOnClickListener(toggle);
        }
        rows.addView(header);
        group.forEach(row -> renderRow(row, false));
        addDivider(rows);
    }

    private CheckBox checkbox() {
        CheckBox box = new CheckBox(this);
        StateListDrawable buttons = new StateListDrawable();
        buttons.addState(new int[] { android.R.attr.state_checked },
            getDrawable(R.drawable.ic_choice_checked));
        buttons.addState(new int[] { },
            getDrawable(R.drawable.ic_choice_unchecked));
        // The default button image is removed and a checked/unchecked state-list drawable is
        // placed at the end of the box instead.
        box.setButtonDrawable(null);
        box.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, buttons, null);
        box.setPadding(0, 0, dp(4), 0);
        return box;
    }

    /**
     * Checking a POSSIBLE row counts as approving it as a duplicate; unchecking any row withdraws
     * that approval.
     */
    private void changeSelected(ApiClient.ScreenshotReviewRow row, boolean included) {
        if (included) {
            selected.add(row.id());
            if (possibleDuplicate(row)) approvedDuplicates.add(row.id());
        } else {
            selected.remove(row.id());
            approvedDuplicates.remove(row.id());
        }
    }

    private void renderRow(ApiClient.ScreenshotReviewRow row, boolean manual) {
        LinearLayout item = new LinearLayout(this);
        item.setGravity(android.view.Gravity.CENTER_VERTICAL);
        item.setMinimumHeight(dp(57));
        LinearLayout text = column();
        text.setPadding(0, dp(8), dp(8), dp(8));
        // A blank note falls back to a label for the entry type: income, refund, or expense for
        // any other type.
        String note = row.note().isBlank() ? getString(
            "INCOME".equals(row.entryType()) ? R.string.income
                : "REFUND".equals(row.entryType()) ? R.string.refund : R.string.expense)
            : row.note();
        text.addView(label(note, 16, R.color.ink));
        boolean needs_date = row.occurredDate().isBlank();
        // A row with no date of its own uses the date the user picked, or blank if none was
        // picked.
        String row_date = needs_date
            ? dates.getOrDefault(row.id(), "")
            : row.occurredDate();
        ArrayList<String> details = new ArrayList<>();
        // The refund label goes in the details only when a note is shown in its place, so it never
        // appears twice.
        if ("REFUND".equals(row.entryType()) && !row.note().isBlank())
            details.add(getString(R.string.refund));
        // Day groups already show their date in the header, so only manual rows show a date in
        // their details.
        if (manual && !row_date.isBlank()) details.add(displayDate(row_date));
        if (!row.time().isBlank()) details.add(row.time());
        if (possibleDuplicate(row)) details.add(getString(R.string.smart_ledger_review_duplicate));
        if (row_date.isBlank()) details.add(getString(R.string.smart_ledger_review_choose_date));
        if (!details.isEmpty()) {
            TextView detail = label(String.join(" · ", details), 13, R.color.muted);
            text.addView(detail);
            // Once a dateless row has a picked date, its detail line becomes a tappable target for
            // changing that date.
            if (needs_date && !row_date.isBlank()) {
                detail.setMinHeight(dp(40));
                detail.setGravity(android.view.Gravity.CENTER_VERTICAL);
                detail.setContentDescription(getString(
                    R.string.smart_ledger_review_choose_date) + " " + displayDate(row_date));
                detail.setOnClickListener(view -> pickDate(row));
            }
        }
        item.addView(text, new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        item.addView(label(money(row), 16, R.color.ink));
        // A row still without a date gets an arrow instead of a checkbox, so it can only be
        // selected by picking a date.
        if (row_date.isBlank()) {
            ImageView arrow = new ImageView(this);
            arrow.setImageResource(R.drawable.ic_chevron_left);
            arrow.setRotation(180);
            arrow.setColorFilter(getColor(R.color.muted));
            arrow.setScaleType(ImageView.ScaleType.CENTER);
            item.addView(arrow, new LinearLayout.LayoutParams(dp(44), dp(44)));
            item.setOnClickListener(view -> pickDate(row));
        } else {
            CheckBox box = checkbox();
            box.setContentDescription(note + " " + money(row));
            rowChecks.put(row, box);
            item.addView(box, new LinearLayout.LayoutParams(dp(44), dp(44)));
            View.OnClickListener toggle = view -> {
                if (busy) return;
                changeSelected(row, !selected.contains(row.id()));
                updateButtons();
            };
            box.setOnClickListener(toggle);
            item.setOnClickListener(toggle);
        }
        TypedValue touch = new TypedValue();
        if (getTheme().resolveAttribute(
            android.R.attr.selectableItemBackground, touch, true))
            item.setBackgroundResource(touch.resourceId);
        rows.addView(item);
    }

    private void pickDate(ApiClient.ScreenshotReviewRow row) {
        if (busy) return;
        // The review's today is the upper bound; picking a later date is refused.
        LocalDate today = LocalDate.parse(review.today());
        // The wheel opens on the date picked earlier, or on the review's today.
        LocalDate current = LocalDate.parse(dates.getOrDefault(row.id(), review.today()));
        WheelDateTimePicker.showDate(this, current, chosen -> {
            // On a future date only the error is shown; the row's date and selection stay as they
            // were.
            if (chosen.isAfter(today)) {
                showError(getString(R.string.smart_ledger_review_future_date));
                return;
            }
            showError("");
            dates.put(row.id(), chosen.toString());
            // Picking a valid date also selects the row, then render redraws it with a checkbox.
            changeSelected(row, true);
            restoredScroll = scroll.getScrollY();
            render();
        });
    }

    private String effectiveBookName() {
        // An explicit choice wins; otherwise the name comes from the review's result.
        if (!selectedBookName.isBlank()) return selectedBookName;
        return review == null ? "" : review.result().bookName();
    }

    private void updateButtons() {
        if (confirm == null) return;
        // The label order is: saving, then acknowledge when everything is recorded, then plain
        // save when nothing is selected, else the selected count.
        if (submitting) confirm.setText(R.string.smart_ledger_review_saving);
        else if (allRecorded()) confirm.setText(R.string.smart_ledger_result_acknowledge);
        else if (selected.isEmpty()) confirm.setText(R.string.smart_ledger_review_save);
        else confirm.setText(getString(
            R.string.smart_ledger_review_confirm, selected.size()));
        // Enabled when idle and loaded, and either everything is recorded or at least one row is
        // selected and a book name is known.
        confirm.setEnabled(!busy && review != null && (allRecorded()
            || (!selected.isEmpty() && !effectiveBookName().isBlank())));
        confirm.setAlpha(confirm.isEnabled() ? 1 : 0.5f);
        more.setEnabled(!busy && review != null);
        rowChecks.forEach((row, box) -> {
            box.setEnabled(!busy);
            box.setChecked(selected.contains(row.id()));
        });
        dayChecks.forEach((date, box) -> {
            // Every key in dayChecks came from groups in the same render, so the lookup always
            // finds the day's rows.
            boolean selected_all = groups.get(date).stream().allMatch(row -> selected.contains(row.id()));
            box.setChecked(selected_all);
            box.setContentDescription(getString(selected_all
                    ? R.string.smart_ledger_review_clear_day
                    : R.string.smart_ledger_review_select_day,
                displayDate(date)));
            box.setEnabled(!busy);
        });
    }

    private void askDiscard() {
        // Discarding is refused while a load or submit runs or before any review exists.
        if (busy || review == null) return;
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.smart_ledger_review_discard)
            .setMessage(R.string.smart_ledger_review_discard_message)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.smart_ledger_review_discard,
                (dialog_view, which) -> submit(true))
            .create();
        CenteredDialog.show(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setTextColor(getColor(R.color.ink));
    }

    private void submit(boolean discard) {
        // A discard may go ahead with the button disabled; any other submit needs confirm to be
        // enabled.
        if (busy || review == null || !discard && !confirm.isEnabled()) return;
        // Each selection takes the picked date if one exists, else the row's own date, plus
        // whether the user approved it as a duplicate.
        List<ApiClient.ScreenshotSelection> chosen = discard ? List.of()
            : review.rows().stream()
                .filter(row -> selected.contains(row.id()))
                .map(row -> new ApiClient.ScreenshotSelection(
                    row.id(), dates.getOrDefault(row.id(), row.occurredDate()),
                    approvedDuplicates.contains(row.id())))
                .toList();
        busy = true;
        submitting = true;
        showError("");
        updateButtons();
        ApiClient api = session.api();
        new Thread(() -> {
            try {
                ApiClient.ScreenshotLedgerReceipt receipt =
                    api.confirmScreenshotLedger(resultId, chosen,
                        discard ? "" : selectedBookId);
                // The success path does not check available(); finishWith checks the login and the
                // account itself.
                runOnUiThread(() -> finishWith(receipt));
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    if (!available()) return;
                    busy = false;
                    submitting = false;
                    String message = ApiErrorMessages.resolve(this, exception);
                    // A recheck error reloads the review and shows its message; since the review
                    // is held, the old rows stay until the new ones render and reconcileSelection
                    // prunes the selection.
                    if (exception instanceof ApiClient.ApiErrorException
                        && "LEDGER_SCREENSHOT_RECHECK".equals(
                        ((ApiClient.ApiErrorException) exception).code())) load(message);
                    else {
                        showError(message);
                        updateButtons();
                    }
                });
            }
        }, "ScreenshotLedgerConfirm").start();
    }

    private void finishWith(ApiClient.ScreenshotLedgerReceipt receipt) {
        // Results are dropped if the user logged out or switched accounts while the request ran.
        if (!session.isLoggedIn() || !account.equals(session.accountId())) return;
        Context application = getApplicationContext();
        ScreenshotLedgerResults.Item receipts =
            ScreenshotLedgerResults.fromReceipt(application, resultId, receipt);
        ScreenshotLedgerResults results =
            new ScreenshotLedgerResults(session, account);
        // If the results store rejects the receipt, the page just closes without the notification,
        // widget or sync steps.
        if (!results.resolveReview(receipts)) {
            if (available()) finish();
            return;
        }
        session.notifyBusinessChange();
        SecretaryWidgetProvider.refreshAppearance(application);
        // A background ledger sync is requested only when entries were actually saved, not for a
        // discard.
        if (!receipt.discarded()) LedgerSyncWorker.request(application, true);
        if (available()) finish();
    }

    private void showError(String value) {
        error.setText(value);
        // A blank message hides the error line instead of leaving an empty gap.
        error.setVisibility(value.isBlank() ? View.GONE : View.VISIBLE);
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private TextView label(String value, int sp, int color) {
        TextView text = new TextView(this);
        text.setText(value);
        text.setTextSize(sp);
        text.setTextColor(getColor(color));
        return text;
    }

    private void addDivider(LinearLayout parent) {
        View divider = new View(this);
        divider.setBackgroundResource(R.drawable.row_divider);
        parent.addView(divider, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
    }

    private static String money(ApiClient.ScreenshotReviewRow row) {
        // Income and refund show a plus sign and everything else a minus sign; BigDecimal with
        // scale 2 turns cents into yuan, so 1234 cents of expense reads "−¥12.34".
        boolean credit = "INCOME".equals(row.entryType())
            || "REFUND".equals(row.entryType());
        return (credit ? "+¥" : "−¥")
            + BigDecimal.valueOf(row.amountCents(), 2).toPlainString();
    }

    private String displayDate(String value) {
        LocalDate date = LocalDate.parse(value);
        // The year is compared with the review's today, not the device clock, and is left out for
        // dates in that year.
        boolean this_year = date.getYear() == LocalDate.parse(review.today()).getYear();
        return date.format(DateTimeFormatter.ofPattern(
            this_year ? "M月d日" : "yyyy年M月d日",
            Locale.SIMPLIFIED_CHINESE));
    }
}
