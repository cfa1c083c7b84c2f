/*
 * Builds a dialog that lists every tool under its group heading, following the declaration order
 * of both enums. Tiles are laid out in one or two columns depending on screen width and font
 * scale. Each tile dismisses the dialog and passes its tool to the single callback. The tile
 * matching selected gets a tinted background, a check mark and a spoken selected state.
 */
package com.cyrotor.secretary.ui.tools;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.CenteredDialog;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Dialog listing the workbench tools by group; reports the chosen tool through a single callback.
 */
final class ToolPicker {

    private final Context context;
    private final Tool selected;
    private final Consumer<Tool> onSelect;
    private final CenteredDialog dialog;

    /** Shows the picker and returns the live dialog, so the caller can track/dismiss it. */
    static CenteredDialog show(Context context, Tool selected, Consumer<Tool> onSelect) {
        // The constructor fully builds the content, so the dialog is complete before it is shown.
        var picker = new ToolPicker(context, selected, onSelect);
        picker.dialog.show();
        return picker.dialog;
    }

    private ToolPicker(Context context, Tool selected, Consumer<Tool> onSelect) {
        this.context = context;
        this.selected = selected;
        this.onSelect = onSelect;
        dialog = new CenteredDialog(context);
        dialog.setContentView(R.layout.dialog_action_choices);
        dialog.setCanceledOnTouchOutside(true);
        var title = (TextView) dialog.findViewById(R.id.actionChoicesTitle);
        title.setText(R.string.switch_tool);
        ViewCompat.setAccessibilityHeading(title, true);
        dialog.findViewById(R.id.actionChoicesClose).setOnClickListener(v -> dialog.dismiss());

        // Two columns only when the screen is wide enough for them at the current font scale.
        var configuration = context.getResources().getConfiguration();
        float componentScale = Math.max(1f, configuration.fontScale);
        // Example: at font scale 1.0 the threshold is 344dp, so a 360dp screen gets two columns.
        // At 1.3 the threshold is 432.8dp and the same screen gets one. Scales below 1 are
        // clamped, so the threshold never drops below 344dp.
        int columns = configuration.screenWidthDp >= 296f * componentScale + 48f ? 2 : 1;

        var items = (LinearLayout) dialog.findViewById(R.id.actionChoicesItems);
        for (var group : Tool.Group.values()) {
            // The filter keeps Tool declaration order within a group, and a group with no tools
            // gets no heading.
            var ofGroup = Arrays.stream(Tool.values()).filter(tool -> tool.group == group).collect(Collectors.toList());
            if (!ofGroup.isEmpty()) {
                addGroup(items, group, ofGroup, columns);
            }
        }
    }

    private void addGroup(
            LinearLayout items, Tool.Group group, List<Tool> tools, int columns) {
        var heading = new TextView(context);
        heading.setText(group.label);
        heading.setTextSize(13);
        heading.setTextColor(context.getColor(R.color.muted));
        ViewCompat.setAccessibilityHeading(heading, true);
        var headingParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The heading added to an empty list sits flush at the top; every later heading is pushed
        // down by 16dp.
        headingParams.topMargin = items.getChildCount() == 0 ? 0 : dp(16);
        headingParams.bottomMargin = dp(6);
        items.addView(heading, headingParams);
        // Tools are chunked into rows of `columns` entries. Four tools make two rows with two
        // columns, or four rows with one.
        for (int start = 0; start < tools.size(); start += columns) {
            var row = new LinearLayout(context);
            row.setBaselineAligned(false);
            // The weight sum equals the column count, so a final row with fewer tiles keeps each
            // tile at the usual width instead of stretching it.
            row.setWeightSum(columns);
            var rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (start > 0) {
                rowParams.topMargin = dp(8);
            }
            items.addView(row, rowParams);
            for (int column = start; column < Math.min(start + columns, tools.size()); column++) {
                // Zero width with weight 1 splits the row evenly, and MATCH_PARENT height gives
                // tiles in the same row equal height.
                var params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                if (column > start) {
                    params.setMarginStart(dp(8));
                }
                row.addView(tile(tools.get(column)), params);
            }
        }
    }

    private View tile(Tool tool) {
        final boolean isSelected = tool == selected;
        var tile = new LinearLayout(context);
        tile.setGravity(Gravity.CENTER_VERTICAL);
        tile.setPaddingRelative(dp(10), dp(8), dp(10), dp(8));
        tile.setBackgroundResource(R.drawable.bg_secretary_brief);
        // The background must inflate to a GradientDrawable or the cast fails. mutate confines the
        // colour change to this tile rather than to other drawables loaded from the same resource.
        if (isSelected) {
            // A mist wash marks the current tool.
            ((GradientDrawable) tile.getBackground().mutate())
                    .setColor(context.getColor(R.color.mist));
        }
        tile.setClipToOutline(true);
        ActionUi.card(tile);
        tile.setMinimumHeight(dp(54));
        tile.setSelected(isSelected);
        // Selection is announced as state rather than spoken inside the label.
        tile.setFocusable(true);
        tile.setContentDescription(context.getString(tool.label));
        ViewCompat.setStateDescription(
                tile, isSelected ? context.getString(R.string.action_selected) : null);
        tile.setOnClickListener(v -> {
            // The callback always runs with the picker already dismissed.
            dialog.dismiss();
            onSelect.accept(tool);
        });
        tile.addView(icon(tool.icon), new LinearLayout.LayoutParams(dp(22), dp(22)));
        var label = new TextView(context);
        label.setText(tool.label);
        label.setTextSize(15);
        label.setTextColor(context.getColor(R.color.ink));
        // The tile is the control: the label (and the check below) must not be a second,
        // competing accessibility target.
        label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        var labelParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        labelParams.setMarginStart(dp(8));
        tile.addView(label, labelParams);
        if (isSelected) {
            // Only the current tool gets the 14dp check, placed after its label.
            var check = new LinearLayout.LayoutParams(dp(14), dp(14));
            check.setMarginStart(dp(4));
            tile.addView(icon(R.drawable.ic_check), check);
        }
        return tile;
    }

    private ImageView icon(int drawable) {
        var icon = new ImageView(context);
        icon.setImageResource(drawable);
        icon.setImageTintList(ColorStateList.valueOf(context.getColor(R.color.ink)));
        // Icons are decorative; the tile's content description already names the tool.
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return icon;
    }

    private int dp(int value) {
        // Same rounding as the action bar: the dp value times the density, rounded to the nearest
        // pixel.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
