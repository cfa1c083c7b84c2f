/*
 * Builds and restyles relationship chips. chip creates a centered text view sized as an equal
 * share of a GridLayout row and passes it through ActionUi.card. It takes only its context from
 * target and never adds the view, so the caller must add it. style switches background and text
 * color between the selected and unselected looks.
 */
package com.cyrotor.secretary.people;

import android.widget.GridLayout;
import android.widget.TextView;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.ui.ActionUi;

/** Presentation-only mounting/styling for the relationship chips. */
public final class RelationshipChips {
    private RelationshipChips() {}

    public static TextView chip(GridLayout target, String label) {
        TextView textView = new TextView(target.getContext());
        textView.setText(label);
        textView.setTextSize(14);
        textView.setGravity(android.view.Gravity.CENTER);
        textView.setPadding(8, 14, 8, 14);
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        // Zero width with column weight 1 makes every chip in a row split the row width equally.
        params.width = 0;
        params.setMargins(4, 4, 4, 4);
        textView.setLayoutParams(params);
        ActionUi.card(textView);
        return textView;
    }

    public static void style(TextView textView, boolean selected) {
        textView.setBackgroundResource(selected ? R.drawable.bg_chip_on : R.drawable.bg_chip);
        textView.setTextColor(textView.getContext().getColor(selected ? R.color.accent : R.color.ink));
    }
}
