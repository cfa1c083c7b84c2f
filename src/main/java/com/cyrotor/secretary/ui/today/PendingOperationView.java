/*
 * Binds a PendingOperationUiModel onto the Today next-step text and its header. Each bind first
 * resets the row's styling. It then takes the first matching branch: loading, load failure,
 * server-side processing, server-side failure, nothing blocking, or a blocking clarify or confirm.
 * The last branch becomes a tappable card that resumes the turn through
 * PendingOperationCoordinator. The bind returns true when the row is shown and false when it is
 * hidden or cannot be bound; clear hides the row outright.
 */
package com.cyrotor.secretary.ui.today;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.DisplayText;

/** Binds a pending assistant operation to the Today next-step row. */
public final class PendingOperationView {
    private PendingOperationView() {}

    /**
     * Looks up nextText and nextHead on the activity. A null activity or model returns false
     * without touching any view.
     */
    public static boolean bindModel(Activity activity, PendingOperationUiModel model, Runnable retry) {
        if (activity == null || model == null) return false;
        TextView next = activity.findViewById(R.id.nextText);
        return bindModel(activity, model, retry, next, activity.findViewById(R.id.nextHead));
    }

    public static boolean bindModel(
        Activity activity, PendingOperationUiModel model, Runnable retry, TextView next, View head
    ) {
        if (activity == null || model == null || next == null) return false;
        // The header is set to the related-conversation title up front. Only the hidden branch
        // sets it back to next_step.
        if (head instanceof TextView label) label.setText(R.string.related_conversation);
        // The same TextView is reused across binds, and actionEntry adds a background drawable,
        // padding, a chevron and a two-line limit. Without this reset, an earlier card style would
        // carry over onto plain status text.
        next.setForeground(null);
        next.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        next.setContentDescription(null);
        next.setMaxLines(Integer.MAX_VALUE);
        next.setEllipsize(null);
        next.setPadding(0, 0, 0, 0);
        if (model.loading()) {
            next.setText(model.statusLabelRes());
            next.setVisibility(View.VISIBLE);
            ActionUi.status(next);
            next.setOnClickListener(null);
            if (head != null) head.setVisibility(View.VISIBLE);
            return true;
        }
        if (model.loadFailed()) {
            // With a retry callback, the row shows the retry wording and becomes a card that runs
            // it. Without one, it shows the plain status label and cannot be tapped.
            next.setText(retry == null ? model.statusLabelRes() : R.string.pending_status_load_failed_retry);
            next.setVisibility(View.VISIBLE);
            ActionUi.status(next);
            next.setOnClickListener(retry == null ? null : v -> retry.run());
            if (retry != null) actionEntry(next);
            if (head != null) head.setVisibility(View.VISIBLE);
            return true;
        }
        if (model.state() == PendingOperationUiModel.State.PROCESSING) {
            next.setText(model.primaryLabelRes());
            next.setVisibility(View.VISIBLE);
            ActionUi.status(next);
            next.setOnClickListener(null);
            if (head != null) head.setVisibility(View.VISIBLE);
            return true;
        }
        // Only server-reported failures reach here, since loadFailed was handled above. The row is
        // tappable only if the model holds a response to resume.
        if (model.state() == PendingOperationUiModel.State.FAILED) {
            next.setText(model.primaryLabelRes());
            next.setVisibility(View.VISIBLE);
            ActionUi.status(next);
            next.setOnClickListener(model.response() == null
                ? null
                : v -> PendingOperationCoordinator.resumeTurn(activity, model.response()));
            if (model.response() != null) actionEntry(next);
            if (head != null) head.setVisibility(View.VISIBLE);
            return true;
        }
        // This catches NONE, and also a blocking state whose operationId is blank. The row and
        // header are hidden and false is returned.
        if (!model.blocksAction()) {
            if (head instanceof TextView label) label.setText(R.string.next_step);
            next.setOnClickListener(null);
            next.setText("");
            next.setVisibility(View.GONE);
            if (head != null) head.setVisibility(View.GONE);
            return false;
        }
        // A blank message falls back to the action's primary label; any other message passes
        // through DisplayText.cleanTechnical first.
        next.setText(model.message().isBlank()
            ? activity.getString(model.primaryLabelRes())
            : DisplayText.cleanTechnical(model.message()));
        next.setVisibility(View.VISIBLE);
        if (head != null) head.setVisibility(View.VISIBLE);
        actionEntry(next);
        // Only this branch sets the ink text colour; the status branches leave colour to
        // ActionUi.status.
        next.setTextColor(activity.getColor(R.color.ink));
        next.setOnClickListener(v -> PendingOperationCoordinator.resumeTurn(activity, model.response()));
        return true;
    }

    /** Styles the entry as a tappable card with a trailing chevron. */
    private static void actionEntry(TextView entry) {
        int pad = entry.getResources().getDimensionPixelSize(R.dimen.card_pad);
        entry.setBackgroundResource(R.drawable.bg_today_card);
        ActionUi.card(entry);
        entry.setPadding(pad, pad, pad, pad);
        entry.setMaxLines(2);
        entry.setEllipsize(TextUtils.TruncateAt.END);
        entry.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_chevron_right, 0);
        entry.setCompoundDrawableTintList(entry.getContext().getColorStateList(R.color.muted));
        entry.setCompoundDrawablePadding(pad);
        entry.setContentDescription(entry.getText());
    }

    /**
     * Hides the row and header and drops the click listener and drawables. Unlike bindModel, it
     * does not reset padding, line limits or the background.
     */
    public static void clear(Activity activity) {
        if (activity == null) return;
        TextView next = activity.findViewById(R.id.nextText);
        if (next == null) return;
        next.setForeground(null);
        next.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        next.setOnClickListener(null);
        next.setText("");
        next.setVisibility(View.GONE);
        View head = activity.findViewById(R.id.nextHead);
        if (head != null) head.setVisibility(View.GONE);
    }
}
