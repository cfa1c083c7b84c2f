/*
 * Builds and shows a modal dialog where the user picks which period of a shared ledger to view,
 * and reports the choice through Listener. show lays out two tabs: a cycle panel with the
 * current-cycle card and the settled history, and a date panel whose day/month/year chips drive a
 * DateFields wheel. One-element arrays hold the chosen tab and scope so click lambdas can change
 * them. The dialog appears at once with a progress bar while an Executor task fetches settlements,
 * and the live split when a settled cycle is being viewed, then posts back to the UI thread to
 * fill the list. Every selection path dismisses the dialog before calling the listener.
 */
package com.cyrotor.secretary.ui.life;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.network.dto.LedgerSharingDto;
import com.cyrotor.secretary.session.AccountZones;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.CenteredDialog;
import com.cyrotor.secretary.ui.WheelDateTimePicker;

import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Shared-ledger period picker modal.
 *
 * <p>Lets the user choose which period of the shared ledger to view: the
 * current settlement cycle, any settled past cycle, or a day/month/year
 * range picked with {@link WheelDateTimePicker.DateFields}.
 */
final class SharedLedgerPeriodPicker {

    /** Receives the chosen period type, anchor date and settlement id (empty when none). */
    interface Listener {
        /**
         * periodType is one of "CYCLE", "DAY", "MONTH" or "YEAR" from the callers in this class;
         * cycle choices always pass today's date as the anchor, and an empty settlementId means
         * the open cycle rather than a settled one.
         */
        void onSelected(String periodType, LocalDate periodAnchor, String settlementId);
    }

    /**
     * Only static helpers live here, so the constructor is private and the class is never
     * instantiated.
     */
    private SharedLedgerPeriodPicker() {
    }

    /**
     * Runs on the UI thread, since it builds views and shows the dialog directly; only the network
     * fetch near the end goes to io. The current* arguments decide the starting tab, the
     * pre-selected chip, the check marks and the wheel's starting date.
     */
    static void show(Activity activity,
                     SessionStore session,
                     Executor io,
                     String bookId,
                     LedgerSharingDto.Split currentSplit,
                     String currentPeriodType,
                     LocalDate currentPeriodAnchor,
                     String currentSettlementId,
                     Listener listener) {
        CenteredDialog dialog = new CenteredDialog(activity);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        // dp converts density-independent units to pixels; at density 2.75, dp(20) = round(55.0) =
        // 55.
        body.setPadding(dp(activity, 20), dp(activity, 8), dp(activity, 20), dp(activity, 16));

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = text(activity, activity.getString(R.string.ledger_cycle_picker_title), 18, R.color.ink);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setGravity(Gravity.CENTER_VERTICAL);
        // Width 0 with weight 1 lets the title take all space left after the fixed 48dp close
        // button.
        header.addView(title, new LinearLayout.LayoutParams(0, dp(activity, 48), 1));
        ImageButton close = new ImageButton(activity);
        close.setImageResource(R.drawable.ic_close);
        close.setContentDescription(activity.getString(R.string.close));
        ActionUi.icon(close);
        close.setOnClickListener(v -> dialog.dismiss());
        header.addView(close, new LinearLayout.LayoutParams(dp(activity, 48), dp(activity, 48)));
        body.addView(header);

        LinearLayout tabTrack = new LinearLayout(activity);
        tabTrack.setBackgroundResource(R.drawable.bg_search);
        int pad = dp(activity, 2);
        tabTrack.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams tabParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 44));
        tabParams.topMargin = dp(activity, 4);
        tabParams.bottomMargin = dp(activity, 14);
        body.addView(tabTrack, tabParams);
        TextView cycleTab = segmentTab(activity, activity.getString(R.string.ledger_cycle_tab));
        TextView dateTab = segmentTab(activity, activity.getString(R.string.ledger_cycle_date_tab));
        // Both tabs use width 0 and weight 1, so they split the track evenly whatever their label
        // lengths.
        tabTrack.addView(cycleTab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        tabTrack.addView(dateTab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        // Cycle panel: the current open cycle (live totals) plus the settled
        // history below it.
        LinearLayout cyclePanel = new LinearLayout(activity);
        cyclePanel.setOrientation(LinearLayout.VERTICAL);
        String userId = session.accountId();
        // today is computed once, in the account's zone, when the dialog opens; every "CYCLE"
        // result below reuses it as the anchor even if the dialog stays open past midnight.
        LocalDate today = AccountZones.today(session, Clock.systemUTC());
        ZoneId zone = AccountZones.of(session);
        // True when the caller is currently showing a settled cycle; then currentSplit holds that
        // cycle's numbers, not the open cycle's.
        boolean viewingSettled = currentSplit != null && currentSplit.viewingSettlement() != null;
        // The open cycle counts as selected only for a CYCLE period with no settlement id, where
        // null and blank both mean none.
        boolean currentSelected = "CYCLE".equals(currentPeriodType)
                && (currentSettlementId == null || currentSettlementId.isBlank());
        LinearLayout currentContainer = new LinearLayout(activity);
        currentContainer.setOrientation(LinearLayout.VERTICAL);
        cyclePanel.addView(currentContainer);
        // When a settled cycle is being viewed, its split must not be shown as live totals, so the
        // card first renders with no split (the hint text) and is redrawn once the background
        // fetch returns the open cycle's split.
        LedgerSharingDto.Split liveSplit = viewingSettled ? null : currentSplit;
        renderCurrentCycleCard(activity, currentContainer, liveSplit, userId, currentSelected,
                () -> {
                    dialog.dismiss();
                    listener.onSelected("CYCLE", today, "");
                });
        TextView sectionTitle = text(activity, activity.getString(R.string.ledger_settlement_history_title), 13, R.color.muted);
        sectionTitle.setPadding(dp(activity, 2), dp(activity, 16), 0, dp(activity, 8));
        cyclePanel.addView(sectionTitle);

        // A scroll area so many settled cycles never push the picker off-screen.
        NestedScrollView listScroll = new NestedScrollView(activity);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        listScroll.addView(list);
        // Cap for the history list height, 38% of the screen height; on a 2400px-tall display that
        // is round(912.0) = 912px. It is applied only later, once more than three settlements are
        // known.
        int listMaxHeight = Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.38f);
        // -1 is MATCH_PARENT; height starts as WRAP_CONTENT so a short list takes only the space
        // it needs.
        cyclePanel.addView(listScroll, new LinearLayout.LayoutParams(-1, WRAP_CONTENT));
        ProgressBar loading = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        loading.setIndeterminate(true);
        // A thin indeterminate bar stands in the list until the fetch finishes;
        // list.removeAllViews in the callback removes it.
        list.addView(loading, new LinearLayout.LayoutParams(-1, dp(activity, 3)));

        // Date panel: day/month/year precision chips + the exact field set that
        // precision needs.
        LinearLayout datePanel = new LinearLayout(activity);
        datePanel.setOrientation(LinearLayout.VERTICAL);
        LinearLayout scopeRow = new LinearLayout(activity);
        scopeRow.setGravity(Gravity.CENTER_VERTICAL);
        String[] scopes = { "DAY", "MONTH", "YEAR" };
        int[] scopeLabels = { R.string.ledger_day, R.string.ledger_month, R.string.ledger_year };
        // Holds the chosen precision. A starting period of DAY or YEAR is kept, and anything else
        // (MONTH, CYCLE or null) starts at MONTH. It is an array so the chip lambdas can change
        // it.
        String[] scope = {
                "DAY".equals(currentPeriodType) || "YEAR".equals(currentPeriodType)
                        ? currentPeriodType : "MONTH"
        };
        // With no current anchor, the wheel starts at today in the account's zone.
        WheelDateTimePicker.DateFields fields = new WheelDateTimePicker.DateFields(activity,
                currentPeriodAnchor == null ? today : currentPeriodAnchor);
        TextView[] scopeChips = new TextView[scopes.length];
        // Repaints every chip from scope[0] and switches the wheel's precision to match. Whatever
        // typeChoice sets, the text size and padding here are applied after it. Any scope other
        // than YEAR or MONTH maps to DAY precision.
        Runnable refreshScopeChips = () -> {
            for (int i = 0; i < scopeChips.length; i++) {
                LedgerEntryActivity.typeChoice(scopeChips[i], scopes[i].equals(scope[0]));
                scopeChips[i].setTextSize(14);
                scopeChips[i].setPadding(dp(activity, 4), 0, dp(activity, 4), 0);
            }
            fields.precision("YEAR".equals(scope[0])
                    ? WheelDateTimePicker.Precision.YEAR
                    : "MONTH".equals(scope[0]) ? WheelDateTimePicker.Precision.MONTH
                    : WheelDateTimePicker.Precision.DAY);
        };
        for (int i = 0; i < scopes.length; i++) {
            // A final copy of i is needed because the click lambda captures it; the loop variable
            // itself changes.
            final int index = i;
            TextView chip = new TextView(activity);
            chip.setText(scopeLabels[i]);
            chip.setTextSize(14);
            chip.setGravity(Gravity.CENTER);
            scopeChips[i] = chip;
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(0, dp(activity, 44), 1);
            // Only chips after the first get a start margin, so the row keeps flush outer edges
            // with 6dp gaps between chips.
            if (i > 0) {
                params.setMarginStart(dp(activity, 6));
            }
            scopeRow.addView(chip, params);
            chip.setOnClickListener(v -> {
                scope[0] = scopes[index];
                refreshScopeChips.run();
            });
        }
        datePanel.addView(scopeRow);
        datePanel.addView(fields.view());
        // Must run after all chips exist and are stored in scopeChips, or the loop inside would
        // hit null entries.
        refreshScopeChips.run();
        LinearLayout actionRow = new LinearLayout(activity);
        actionRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams actionParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WRAP_CONTENT);
        actionParams.topMargin = dp(activity, 12);
        datePanel.addView(actionRow, actionParams);
        TextView backToCurrent = text(activity, activity.getString(R.string.ledger_cycle_return_current), 14, R.color.muted);
        ActionUi.row(backToCurrent);
        backToCurrent.setPadding(dp(activity, 12), dp(activity, 10), dp(activity, 12), dp(activity, 10));
        backToCurrent.setMinHeight(dp(activity, 44));
        backToCurrent.setGravity(Gravity.CENTER);
        // Same result as tapping the current-cycle card: the open cycle anchored at today, with no
        // settlement id.
        backToCurrent.setOnClickListener(v -> {
            dialog.dismiss();
            listener.onSelected("CYCLE", today, "");
        });
        actionRow.addView(backToCurrent);
        View actionSpacer = new View(activity);
        actionRow.addView(actionSpacer, new LinearLayout.LayoutParams(0, 1, 1));
        TextView confirm = text(activity, activity.getString(R.string.confirm), 15, R.color.ink);
        ActionUi.primary(confirm);
        confirm.setMinWidth(dp(activity, 88));
        confirm.setMinHeight(dp(activity, 44));
        // Reports the chosen precision and the wheel's date. For example, MONTH scope with a date
        // in June yields ("MONTH", that date, ""), and the listener is left to interpret the
        // anchor at that precision.
        confirm.setOnClickListener(v -> {
            dialog.dismiss();
            listener.onSelected(scope[0], fields.value(), "");
        });
        actionRow.addView(confirm);

        body.addView(cyclePanel);
        body.addView(datePanel);
        // The date tab opens first for any period type other than CYCLE, including null; CYCLE
        // opens the cycle tab.
        boolean[] showDate = { !"CYCLE".equals(currentPeriodType) };
        // Keeps the tab styling and the panel visibility in step; exactly one panel is VISIBLE and
        // the other GONE, so the hidden one takes no space.
        Runnable syncPanels = () -> {
            styleSegment(cycleTab, !showDate[0]);
            styleSegment(dateTab, showDate[0]);
            cyclePanel.setVisibility(showDate[0] ? View.GONE : View.VISIBLE);
            datePanel.setVisibility(showDate[0] ? View.VISIBLE : View.GONE);
        };
        cycleTab.setOnClickListener(v -> {
            showDate[0] = false;
            syncPanels.run();
        });
        dateTab.setOnClickListener(v -> {
            showDate[0] = true;
            syncPanels.run();
        });
        // Applies the starting tab before the dialog is shown, so both panels never appear
        // together.
        syncPanels.run();

        dialog.setContentView(body);
        // Tapping outside closes the dialog without calling the listener.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        // Loads the settlement history, plus the live split when a settled
        // cycle is currently being viewed, off the UI thread.
        io.execute(() -> {
            // Defaults used if the calls throw: an empty list with failed set, which the UI turns
            // into the load-failed message.
            List<LedgerSharingDto.Settlement> loaded = List.of();
            LedgerSharingDto.Split viewingSplit = null;
            boolean failed = false;
            try {
                loaded = session.api().sharedLedgerSettlements(bookId);
                if (viewingSettled) {
                    // This second call runs only when a settled cycle is on screen, to get the
                    // open cycle's live split for the top card.
                    viewingSplit = session.api().sharedLedgerBook(bookId).split();
                }
            } catch (Exception e) {
                // If the history call succeeded but the book call threw, loaded still holds the
                // settlements, so the list renders normally and only the top card keeps its hint
                // text.
                failed = true;
            }
            // Effectively final copies are needed because the UI-thread lambda captures them and
            // the originals are reassigned above.
            List<LedgerSharingDto.Settlement> settlements = loaded;
            LedgerSharingDto.Split live = viewingSplit;
            boolean loadFailed = failed;
            activity.runOnUiThread(() -> {
                // The user may have closed the dialog while the fetch ran; in that case the
                // now-unused views are not touched.
                if (!dialog.isShowing()) {
                    return;
                }
                // Redraws the top card with live totals, replacing the placeholder that
                // renderCurrentCycleCard drew with a null split.
                if (live != null) {
                    renderCurrentCycleCard(activity, currentContainer, live, userId, currentSelected,
                            () -> {
                                dialog.dismiss();
                                listener.onSelected("CYCLE", today, "");
                            });
                }
                list.removeAllViews();
                // An empty list shows either the load-failed text or the empty-history text,
                // depending on whether the fetch threw; with a failure and nothing loaded, the
                // failure message wins.
                if (settlements.isEmpty()) {
                    TextView empty = text(activity, activity.getString(loadFailed ? R.string.load_failed : R.string.ledger_settlement_history_empty),
                            13, R.color.muted);
                    empty.setGravity(Gravity.CENTER);
                    empty.setPadding(dp(activity, 8), dp(activity, 16), dp(activity, 8), dp(activity, 12));
                    list.addView(empty, new LinearLayout.LayoutParams(-1, -2));
                    return;
                }
                for (int i = 0; i < settlements.size(); i++) {
                    LedgerSharingDto.Settlement settlement = settlements.get(i);
                    // A settled row gets the check mark only for a CYCLE period whose settlement
                    // id matches exactly; with a null currentSettlementId no row is selected.
                    boolean selected = "CYCLE".equals(currentPeriodType)
                            && settlement.id().equals(currentSettlementId);
                    // settledCycleCard sets its own layout params with an 8dp bottom margin, and
                    // addView without params keeps those, which spaces the rows.
                    list.addView(settledCycleCard(activity, settlement, userId, zone, selected,
                            () -> {
                                dialog.dismiss();
                                listener.onSelected("CYCLE", today, settlement.id());
                            }));
                }
                // Up to three rows keep WRAP_CONTENT height; from four on, the scroll view is
                // fixed at listMaxHeight and the rest scroll.
                if (settlements.size() > 3) {
                    ViewGroup.LayoutParams params = listScroll.getLayoutParams();
                    params.height = listMaxHeight;
                    listScroll.setLayoutParams(params);
                }
            });
        });
    }

    // The current open cycle's row: status tag, transfer summary and, when a
    // split is known, its live total.
    private static void renderCurrentCycleCard(Activity activity,
                                               LinearLayout container,
                                               LedgerSharingDto.Split split,
                                               String userId,
                                               boolean selected,
                                               Runnable onSelect) {
        // Clears the container first so a second call, as from the fetch callback, replaces the
        // earlier card instead of adding another.
        container.removeAllViews();
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackgroundResource(R.drawable.bg_secretary_brief);
        card.setClipToOutline(true);
        card.setPadding(dp(activity, 14), dp(activity, 12), dp(activity, 14), dp(activity, 12));
        ActionUi.card(card);
        card.setOnClickListener(v -> onSelect.run());

        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);
        LinearLayout titleRow = new LinearLayout(activity);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = text(activity, activity.getString(R.string.ledger_cycle_current), 15, R.color.ink);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        titleRow.addView(title);
        // A split with a pending settlement shows the pending tag; otherwise, including a null
        // split, it shows the active tag.
        boolean pending = split != null && split.pendingSettlement() != null;
        TextView badge = tag(activity, activity.getString(pending
                ? R.string.ledger_cycle_pending_tag : R.string.ledger_cycle_active_tag));
        LinearLayout.LayoutParams badgeParams =
                new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        badgeParams.setMarginStart(dp(activity, 8));
        titleRow.addView(badge, badgeParams);
        text.addView(titleRow);

        String subLine;
        // Three cases: no split yet shows the switch hint; a split with zero total and no
        // transfers shows the empty text; otherwise a one-line transfer summary from
        // LedgerSplitView.
        if (split == null) {
            subLine = activity.getString(R.string.ledger_cycle_switch_current_hint);
        } else if (split.totalCents() == 0 && split.transfers().isEmpty()) {
            subLine = activity.getString(R.string.ledger_settlement_empty_error);
        } else {
            subLine = LedgerSplitView.transferCompact(activity, split, userId);
        }
        TextView sub = text(activity, subLine, 12, R.color.muted);
        sub.setSingleLine(true);
        sub.setEllipsize(TextUtils.TruncateAt.END);
        sub.setPadding(0, dp(activity, 4), 0, 0);
        text.addView(sub);
        card.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        // The amount column is added only when a split is known, so the placeholder card has no
        // total.
        if (split != null) {
            TextView amount = text(activity, LedgerSplitView.money(split.totalCents()), 15, R.color.ink);
            amount.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            amount.setPadding(dp(activity, 10), 0, 0, 0);
            card.addView(amount);
        }
        // The check mark goes last in the row, after the text block and any amount.
        if (selected) {
            ImageView check = new ImageView(activity);
            check.setImageResource(R.drawable.ic_check);
            LinearLayout.LayoutParams checkParams =
                    new LinearLayout.LayoutParams(dp(activity, 18), dp(activity, 18));
            checkParams.setMarginStart(dp(activity, 8));
            card.addView(check, checkParams);
        }
        container.addView(card, new LinearLayout.LayoutParams(-1, WRAP_CONTENT));
    }

    // Settled-cycle row: title = the cycle note, falling back to the covered
    // date range; sub = range · entry count · transfer summary; end stack =
    // total and the settled tag.
    private static View settledCycleCard(Activity activity,
                                         LedgerSharingDto.Settlement settlement,
                                         String userId,
                                         ZoneId zone,
                                         boolean selected,
                                         Runnable onSelect) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackgroundResource(R.drawable.bg_secretary_brief);
        card.setClipToOutline(true);
        card.setPadding(dp(activity, 14), dp(activity, 12), dp(activity, 14), dp(activity, 12));
        ActionUi.card(card);
        card.setOnClickListener(v -> onSelect.run());
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; these params are set on the card itself
        // because the caller adds it without its own params.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(activity, 8);
        card.setLayoutParams(params);

        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);
        // Computed even when a note exists, because the sub-line may still prefix it.
        String range = cycleDateRange(settlement, zone);
        // A blank note counts as no note, so the title falls back to the date range.
        boolean hasNote = settlement.note() != null && !settlement.note().isBlank();
        TextView title = text(activity, hasNote ? settlement.note() : range, 15, R.color.ink);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(title);
        String transferCompact = LedgerSplitView.transferCompact(activity, settlement.split(), userId);
        // The range goes in the sub-line only when the title is the note and the range is
        // non-blank. Without a note the title already shows the range, so the sub-line is just
        // entry count · transfers. For example, note "Trip", range "3月1日–3月5日" and 12 entries
        // gives "3月1日–3月5日 · <12-entry text> · <transfers>".
        String subLine = hasNote && !range.isBlank()
                ? range + " · "
                + activity.getString(R.string.ledger_metric_entry_count_value, settlement.entryCount())
                + " · " + transferCompact
                : activity.getString(R.string.ledger_metric_entry_count_value, settlement.entryCount())
                + " · " + transferCompact;
        TextView sub = text(activity, subLine, 12, R.color.muted);
        sub.setSingleLine(true);
        sub.setEllipsize(TextUtils.TruncateAt.END);
        sub.setPadding(0, dp(activity, 4), 0, 0);
        text.addView(sub);
        card.addView(text, new LinearLayout.LayoutParams(0, -2, 1));

        LinearLayout tail = new LinearLayout(activity);
        tail.setOrientation(LinearLayout.VERTICAL);
        tail.setGravity(Gravity.END);
        tail.setPadding(dp(activity, 10), 0, 0, 0);
        // The end column stacks the total over the settled tag, right-aligned by the END gravity.
        TextView total = text(activity, LedgerSplitView.money(settlement.totalCents()), 15, R.color.ink);
        total.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        tail.addView(total);
        TextView settled = text(activity, activity.getString(R.string.ledger_cycle_settled_tag), 11, R.color.muted);
        settled.setPadding(0, dp(activity, 2), 0, 0);
        tail.addView(settled);
        card.addView(tail);

        if (selected) {
            ImageView check = new ImageView(activity);
            check.setImageResource(R.drawable.ic_check);
            LinearLayout.LayoutParams checkParams =
                    new LinearLayout.LayoutParams(dp(activity, 18), dp(activity, 18));
            checkParams.setMarginStart(dp(activity, 8));
            card.addView(check, checkParams);
        }
        return card;
    }

    /**
     * Same note-or-range choice as the settled card's title, for callers that need only the title
     * text.
     */
    static String cycleTitle(LedgerSharingDto.Settlement settlement, ZoneId zone) {
        if (settlement.note() != null && !settlement.note().isBlank()) {
            return settlement.note();
        }
        return cycleDateRange(settlement, zone);
    }

    static String cycleDateRange(LedgerSharingDto.Settlement settlement, ZoneId zone) {
        // periodFrom and periodTo are parsed as ISO dates; blank or malformed values become null
        // instead of throwing.
        LocalDate from = parseDate(settlement.periodFrom());
        LocalDate to = parseDate(settlement.periodTo());
        // With no usable start date, the settlement time in the account zone stands in as a
        // one-day range.
        if (from == null && settlement.settledAt() != null) {
            from = settlement.settledAt().atZone(zone).toLocalDate();
        }
        // A missing end date makes the range a single day.
        if (to == null) {
            to = from;
        }
        // Neither a start date nor a settlement time is available, so there is no label; the
        // settled card then skips the range in its sub-line.
        if (from == null) {
            return "";
        }
        int thisYear = LocalDate.now(zone).getYear();
        // The year is shown when the range crosses a year or its start is not in the current year.
        // A range from 3月1日 to 3月15日 of this year gives needYear false.
        boolean needYear = from.getYear() != to.getYear() || from.getYear() != thisYear;
        // Chinese-style date patterns; "yyyy年M月d日" includes the year and "M月d日" omits it.
        DateTimeFormatter full = DateTimeFormatter.ofPattern(needYear ? "yyyy年M月d日" : "M月d日");
        if (from.equals(to)) {
            return from.format(full);
        }
        // The end keeps its year only when it differs from the start's. A range from 12月30日 of
        // last year to 1月2日 of this year renders as the full start with year, an en dash, then the
        // end with its year too; a range within last year shows the year only on the start.
        DateTimeFormatter shortForm = DateTimeFormatter.ofPattern(
                from.getYear() == to.getYear() ? "M月d日" : "yyyy年M月d日");
        return from.format(full) + "–" + to.format(shortForm);
    }

    private static LocalDate parseDate(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            // LocalDate.parse expects ISO yyyy-MM-dd; a malformed value throws
            // DateTimeParseException, a RuntimeException, caught below.
            return LocalDate.parse(value);
        } catch (RuntimeException exception) {
            return null;
        }
    }

    private static TextView segmentTab(Activity activity, String text) {
        TextView tab = text(activity, text, 14, R.color.ink);
        tab.setGravity(Gravity.CENTER);
        ActionUi.row(tab);
        // Reset after ActionUi.row so the tab's height comes from the 44dp track and its padding,
        // not from any minimum that helper may set.
        tab.setMinimumHeight(0);
        return tab;
    }

    private static void styleSegment(TextView tab, boolean selected) {
        tab.setSelected(selected);
        tab.setBackgroundResource(selected ? R.drawable.bg_membership_period_selected : android.R.color.transparent);
        tab.setTypeface(Typeface.create(selected ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        // Screen readers announce the selected-state string on the active tab; passing null clears
        // it from the other tab.
        ViewCompat.setStateDescription(tab, selected ? tab.getContext().getString(R.string.action_selected) : null);
    }

    static TextView tag(Activity activity, String text) {
        TextView tag = text(activity, text, 11, R.color.muted);
        tag.setBackgroundResource(R.drawable.bg_tag_mist);
        tag.setPadding(dp(activity, 7), dp(activity, 2), dp(activity, 7), dp(activity, 2));
        // Dropping font padding keeps the small tag tight within its 2dp vertical padding.
        tag.setIncludeFontPadding(false);
        return tag;
    }

    private static TextView text(Activity activity, String value, int sp, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        // color is a color resource id resolved through the activity, not an ARGB value.
        view.setTextColor(activity.getColor(color));
        return view;
    }

    private static int dp(Activity activity, int value) {
        // Math.round rounds halves up, so dp(2) at density 2.75 is round(5.5) = 6 pixels.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

}
