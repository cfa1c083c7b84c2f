/*
 * Builds a collapsible card for one shared-expense split. The card has a header row with a title
 * and the viewer's net balance, and a details panel listing transfers and a member/paid/share
 * table. The constructor builds every child view once. Later clicks on the header only flip the
 * panel's visibility, chevron and accessibility state through showDetails, then report the new
 * state to the caller's callback. The static helpers turn the same split into one-line or
 * multi-line strings for use outside the view. They share displayName and money, so the viewer
 * always reads as the "me" string and amounts use one format.
 */
package com.cyrotor.secretary.ui.life;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.network.dto.LedgerSharingDto;
import com.cyrotor.secretary.ui.ActionUi;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

final class LedgerSplitView extends LinearLayout {
    /**
     * Kept so the helpers can resolve strings and colors and create child views; it is the context
     * passed to the constructor.
     */
    private final Context context;

    /**
     * Uses the default group settlement title; expanded sets the panel's initial state and
     * onExpansionChanged receives each later toggle.
     */
    LedgerSplitView(Context context, LedgerSharingDto.Split split, String myUserId,
                    boolean expanded, Consumer<Boolean> onExpansionChanged) {
        this(context, split, myUserId, R.string.ledger_group_settlement, expanded, onExpansionChanged);
    }

    LedgerSplitView(Context context, LedgerSharingDto.Split split, String myUserId, int titleRes,
                    boolean expanded, Consumer<Boolean> onExpansionChanged) {
        super(context);
        this.context = context;
        setOrientation(VERTICAL);

        LinearLayout head = new LinearLayout(context);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setMinimumHeight(dp(48));
        ActionUi.row(head);
        TextView title = text(context.getString(titleRes), 16, R.color.ink);
        head.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        TextView balance = text(balance(split, myUserId), 16, R.color.ink);
        balance.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        balance.setGravity(Gravity.END);
        // Leaves room between the balance text and the chevron drawable that showDetails places at
        // its end.
        balance.setCompoundDrawablePadding(dp(6));
        head.addView(balance, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(head);

        LinearLayout details = new LinearLayout(context);
        details.setOrientation(VERTICAL);
        details.setPadding(0, dp(6), 0, dp(6));
        addView(details);
        // Transfers involving the viewer come first.
        List<LedgerSharingDto.Transfer> transfers = split.transfers().stream()
                .sorted(Comparator.comparing(t -> !t.payerId().equals(myUserId)
                        && !t.payeeId().equals(myUserId)))
                .toList();
        // The stream sort is stable and false orders before true in the key, so transfers touching
        // the viewer keep their list order ahead of the rest.
        for (LedgerSharingDto.Transfer transfer : transfers) {
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(8), 0, dp(8));
            row.addView(text(context.getString(R.string.ledger_share_direction,
                    displayName(context, myUserId, transfer.payerId(), transfer.payer()),
                    displayName(context, myUserId, transfer.payeeId(), transfer.payee())),
                    15, R.color.ink), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            TextView transferAmount = text(money(transfer.amountCents()), 16, R.color.ink);
            transferAmount.setPadding(dp(12), 0, 0, 0);
            row.addView(transferAmount);
            details.addView(row);
        }
        // The divider appears only when at least one transfer row sits above the member table.
        if (!transfers.isEmpty()) {
            View divider = new View(context);
            divider.setBackgroundResource(R.drawable.row_divider);
            LayoutParams dividerParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(1));
            dividerParams.topMargin = dp(8);
            dividerParams.bottomMargin = dp(8);
            details.addView(divider, dividerParams);
        }
        // Header row of the table; passing true switches its cells to the muted color.
        addMemberRow(details, context.getString(R.string.ledger_group_member),
                context.getString(R.string.ledger_group_paid),
                context.getString(R.string.ledger_group_share), true);
        // Same ordering rule as the transfers: the viewer's row first, the others in list order.
        for (LedgerSharingDto.Member member : split.members().stream()
                .sorted(Comparator.comparing(member -> !member.userId().equals(myUserId))).toList()) {
            addMemberRow(details, displayName(context, myUserId, member.userId(), member.name()),
                    money(member.paidCents()), money(member.shareCents()), false);
        }
        // The initial state is applied before the listener is attached, so building the view never
        // calls onExpansionChanged.
        showDetails(head, balance, details, expanded);
        head.setOnClickListener(v -> {
            // The next state is read from the panel's current visibility rather than a field, so
            // it cannot drift from what showDetails last applied.
            boolean nextExpanded = details.getVisibility() != View.VISIBLE;
            showDetails(head, balance, details, nextExpanded);
            onExpansionChanged.accept(nextExpanded);
        });
    }

    private void showDetails(LinearLayout head, TextView balance, LinearLayout details,
                             boolean expanded) {
        details.setVisibility(expanded ? View.VISIBLE : View.GONE);
        balance.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
                expanded ? R.drawable.ic_chevron_up : R.drawable.ic_chevron_down, 0);
        ViewCompat.setStateDescription(head, context.getString(expanded
                ? R.string.ledger_group_collapse : R.string.ledger_group_expand));
    }

    private String balance(LedgerSharingDto.Split split, String myUserId) {
        // A single-member split shows the waiting text instead of a balance.
        if (split.members().size() == 1) return context.getString(R.string.ledger_group_waiting);
        // Net position is paid minus share, and subtractExact throws ArithmeticException on long
        // overflow. A viewer absent from the members yields 0 and so reads as balanced. Example:
        // paid 3000, share 1000 gives 2000, shown as receivable ¥20.
        long delta = split.members().stream()
                .filter(member -> member.userId().equals(myUserId))
                .findFirst()
                .map(member -> Math.subtractExact(member.paidCents(), member.shareCents()))
                .orElse(0L);
        if (delta == 0) return context.getString(R.string.ledger_share_balanced);
        // Positive means the viewer is owed and negative means the viewer owes; absExact turns
        // -1550 into 1550, shown as ¥15.5.
        return context.getString(delta > 0 ? R.string.ledger_group_receivable
                : R.string.ledger_group_payable, money(Math.absExact(delta)));
    }

    private void addMemberRow(LinearLayout details, String name, String paid, String share,
                              boolean header) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(6), 0, dp(6));
        String[] values = {name, paid, share};
        for (String value : values) {
            // The column comes from the row's child count, so the first value is the name column.
            // It keeps start gravity and gets weight 1.4 against 1 for paid and share, about 41%
            // of the width.
            boolean firstColumn = row.getChildCount() == 0;
            TextView cell = text(value, 14, header ? R.color.muted : R.color.ink);
            if (!firstColumn) {
                cell.setGravity(Gravity.END);
                cell.setPadding(dp(4), 0, 0, 0);
            }
            row.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT,
                    firstColumn ? 1.4f : 1f));
        }
        details.addView(row);
    }

    static String displayName(Context context, String myUserId, String userId, String fallback) {
        // myUserId must be non-null because equals is called on it; a match yields the "me"
        // string, anything else returns fallback as given.
        return myUserId.equals(userId) ? context.getString(R.string.ledger_share_me) : fallback;
    }

    /**
     * Builds one compact direction line per transfer, in the split's order, joined by newlines; an
     * empty list yields the balanced text.
     */
    static String transferHeadline(Context context, LedgerSharingDto.Split split, String myUserId) {
        List<LedgerSharingDto.Transfer> transfers = split.transfers();
        if (transfers.isEmpty()) return context.getString(R.string.ledger_share_balanced);
        return transfers.stream()
                .map(transfer -> context.getString(R.string.ledger_settlement_direction_compact,
                        displayName(context, myUserId, transfer.payerId(), transfer.payer()),
                        displayName(context, myUserId, transfer.payeeId(), transfer.payee()),
                        money(transfer.amountCents())))
                .collect(Collectors.joining("\n"));
    }

    /**
     * Same per-transfer text as transferHeadline, but joined with a full-width comma to fit on one
     * line.
     */
    static String transferCompact(Context context, LedgerSharingDto.Split split, String myUserId) {
        List<LedgerSharingDto.Transfer> transfers = split.transfers();
        if (transfers.isEmpty()) return context.getString(R.string.ledger_share_balanced);
        return transfers.stream()
                .map(transfer -> context.getString(R.string.ledger_settlement_direction_compact,
                        displayName(context, myUserId, transfer.payerId(), transfer.payer()),
                        displayName(context, myUserId, transfer.payeeId(), transfer.payee()),
                        money(transfer.amountCents())))
                .collect(Collectors.joining("，"));
    }

    static String memberPaidLine(Context context, LedgerSharingDto.Split split, String myUserId) {
        // The viewer is listed first.
        return split.members().stream()
                .sorted(Comparator.comparing(member -> !member.userId().equals(myUserId)))
                .map(member -> context.getString(R.string.ledger_settlement_member_paid,
                        displayName(context, myUserId, member.userId(), member.name()),
                        money(member.paidCents())))
                .collect(Collectors.joining(" · "));
    }

    static String settlementSummary(Context context, LedgerSharingDto.Split split, long totalCents,
                                    String myUserId) {
        // Puts the formatted total beside transferCompact's one-line text.
        return context.getString(R.string.ledger_settlement_summary_line,
                money(totalCents), transferCompact(context, split, myUserId));
    }

    static String settlementProgress(Context context, LedgerSharingDto.Split split,
                                     int approvedCount, List<String> pendingUserIds,
                                     String myUserId) {
        // The total is the member count, so approvedCount reads as a count out of all members.
        int total = split.members().size();
        // Each pending id becomes the "me" string for the viewer, else the matching member's name.
        // If no member has that id, it becomes the member-record fallback string.
        List<String> pendingNames = pendingUserIds.stream()
                .map(userId -> myUserId.equals(userId) ? context.getString(R.string.ledger_share_me)
                        : split.members().stream()
                        .filter(member -> member.userId().equals(userId))
                        .findFirst()
                        .map(LedgerSharingDto.Member::name)
                        .orElse(context.getString(R.string.ledger_share_member_record)))
                .toList();
        // No pending names gives the ready text; otherwise the names are joined with an
        // ideographic comma after the approved and total counts.
        return pendingNames.isEmpty()
                ? context.getString(R.string.ledger_settlement_progress_ready, approvedCount, total)
                : context.getString(R.string.ledger_settlement_progress_waiting,
                approvedCount, total, String.join("、", pendingNames));
    }

    private TextView text(String value, int sp, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(context.getColor(color));
        return view;
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding; 48 at density 2.75 gives 132.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    // Formats cents as yuan, dropping trailing zeros.
    static String money(long cents) {
        // valueOf(cents, 2) divides by 100 exactly: 1250 gives ¥12.5 and -50 gives ¥-0.5. For
        // 1000, stripTrailingZeros yields exponent form, and toPlainString turns it back into ¥10.
        return "¥" + BigDecimal.valueOf(cents, 2).stripTrailingZeros().toPlainString();
    }
}
