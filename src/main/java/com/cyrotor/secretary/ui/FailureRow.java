/*
 * Builds a clickable horizontal row holding a refresh icon and a bold label. Rows are created only
 * through make, which wires a tap to the caller's callback, and clear later removes every such row
 * from a parent. Padding and margins are converted from dp to pixels using the screen density.
 */
package com.cyrotor.secretary.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.secretary.R;

/** A reusable "Tap to Refresh" row. */
public final class FailureRow extends LinearLayout {
    private FailureRow(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setPadding(0, dp(context, 16), 0, dp(context, 16));
        // Resolves the theme's selectable-item background so the row shows touch feedback; the
        // TypedArray is recycled right after the id is read.
        TypedArray styledAttrs = context.obtainStyledAttributes(
                new int[]{android.R.attr.selectableItemBackground});
        int backgroundResource = styledAttrs.getResourceId(0, 0);
        styledAttrs.recycle();
        setBackgroundResource(backgroundResource);

        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.ic_refresh_ink);
        addView(icon, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView label = new TextView(context);
        label.setText(R.string.tap_to_refresh);
        label.setTextColor(context.getColor(R.color.ink));
        label.setTextSize(13f);
        label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        labelParams.leftMargin = dp(context, 6);
        addView(label, labelParams);
        // Accessibility services read the label text as the row's description.
        setContentDescription(label.getText());
    }

    public static FailureRow make(Context context, Runnable onRefresh) {
        FailureRow row = new FailureRow(context);
        row.setOnClickListener(view -> onRefresh.run());
        return row;
    }

    public static void clear(ViewGroup parent) {
        if (parent == null) {
            return;
        }
        // Iterates from the last child down so removing a view does not shift the indices still to
        // be visited.
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            if (parent.getChildAt(i) instanceof FailureRow) {
                parent.removeViewAt(i);
            }
        }
    }

    private static int dp(Context context, int value) {
        // Rounds to the nearest pixel; at density 2.75, 16 dp gives 44 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
