/*
 * Builds a horizontal bar with the primary "create" view in the middle and the secondary views
 * split across two weighted rails on either side. The constructor moves every given view into the
 * bar, and pads an odd count of secondaries with a reserved placeholder so both rails hold the
 * same number of cells. onSizeChanged computes the left rail outline once per size, and onDraw
 * strokes that outline twice, the second time mirrored. While the bar is attached, a global layout
 * listener hides the whole bar whenever none of the given actions is visible.
 */
package com.cyrotor.secretary.ui.tools;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;

import java.util.ArrayList;
import java.util.List;

/**
 * Action bar with a centred primary action flanked by rails of secondary actions.
 *
 * <p>The rail outline is drawn as an open U-shaped stroke on the left and mirrored to the right,
 * leaving the middle open for the primary action.
 */
public final class ToolActionBar extends LinearLayout {

    /**
     * Appends a bar holding the primary action and the given secondary actions to the parent.
     */
    public static void append(LinearLayout parent, View create, List<View> choices) {
        // The bar is built before its layout params because its own resources supply the height,
        // the top gap and the dp margins.
        var bar = new ToolActionBar(parent.getContext(), create, choices);
        var params = new LayoutParams(LayoutParams.MATCH_PARENT, bar.barHeight());
        params.setMargins(bar.dp(16), bar.gap(), bar.dp(16), 0);
        parent.addView(bar, params);
    }

    /**
     * Holds the secondaries plus the primary, but never the reserved placeholder, so the
     * visibility check ignores the padding cell.
     */
    private final List<View> actions;

    private final boolean hasSecondaryActions;
    private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path railPath = new Path();
    /**
     * Kept in a field so the same listener instance can be removed in onDetachedFromWindow.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener visibility = this::updateVisibility;

    ToolActionBar(Context context, View create, List<View> choices) {
        super(context);
        setId(R.id.toolActionBar);
        var fixedActions = new ArrayList<>(choices);
        fixedActions.add(create);
        actions = List.copyOf(fixedActions);
        setGravity(Gravity.CENTER);
        hasSecondaryActions = !choices.isEmpty();
        // Without secondary actions there is no outline, so drawing is skipped and railPath stays
        // empty.
        setWillNotDraw(!hasSecondaryActions);
        outline.setColor(context.getColor(R.color.cardStroke));
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(dp(1));
        outline.setStrokeCap(Paint.Cap.ROUND);
        // Cells pair up so the central create button is exactly centred: an odd inventory is
        // padded with a reserved action instead of skewing the rail to one side.
        var slots = new ArrayList<>(choices);
        // Example: three secondaries become four slots, left is 2, and the right rail gets the
        // third choice plus the placeholder. With zero choices, slots stays empty and no rails are
        // added.
        if (slots.size() % 2 != 0) {
            slots.add(reserved(context));
        }
        int left = slots.size() / 2;
        if (hasSecondaryActions) {
            // Zero width with weight 1 lets the two rails split the space left beside the
            // fixed-size primary, and END alignment pushes the left cells against it.
            addView(rail(slots.subList(0, left), Gravity.END),
                    new LayoutParams(0, dp(48), 1));
        }
        // addView throws if a view still has a parent, so each view is first removed from its
        // previous one.
        detach(create);
        create.setTag(R.id.toolPrimaryAction, Boolean.TRUE);
        ActionUi.icon(create);
        create.setBackgroundResource(R.drawable.bg_tool_create);
        ActionUi.card(create);
        create.setClipToOutline(true);
        if (create instanceof ImageView image) {
            image.setPadding(dp(14), dp(14), dp(14), dp(14));
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        if (create instanceof TextView textCreate) {
            // Index 0 of the relative array is the start drawable. Its bounds are set before it is
            // reassigned because setCompoundDrawablesRelative keeps a drawable's own bounds.
            var icon = textCreate.getCompoundDrawablesRelative()[0];
            if (icon != null) {
                icon.setBounds(0, 0, dp(36), dp(36));
                textCreate.setCompoundDrawablesRelative(icon, null, null, null);
            }
            textCreate.setPadding(dp(14), 0, dp(14), 0);
        }
        // The primary is a square with the bar's full height, while the rails are only 48dp tall.
        addView(create, new LayoutParams(barHeight(), barHeight()));
        if (hasSecondaryActions) {
            addView(rail(slots.subList(left, slots.size()), Gravity.START),
                    new LayoutParams(0, dp(48), 1));
        }
    }

    /**
     * Placeholder action for a tool that is still in development; tapping it shows a notice.
     */
    public static ImageButton reserved(Context context) {
        var action = new ImageButton(context);
        action.setImageResource(R.drawable.ic_tool_reserved);
        action.setScaleType(ImageView.ScaleType.CENTER);
        // The placeholder is dimmed, and its click only shows a notice; it never opens a tool.
        action.setAlpha(0.6f);
        action.setContentDescription("预留工具");
        action.setTooltipText("正在开发中");
        ActionUi.icon(action);
        action.setOnClickListener(v -> AppNotice.show(context, "正在开发中", false));
        return action;
    }

    private LinearLayout rail(List<View> choices, int alignment) {
        var cells = new LinearLayout(getContext());
        // align the row's cells toward the primary action
        cells.setGravity(alignment | Gravity.CENTER_VERTICAL);
        for (var extra : choices) {
            detach(extra);
            extra.setBackgroundResource(R.drawable.bg_bar_item_feedback);
            // Each cell is a fixed 48dp square, filling the rail's height.
            cells.addView(extra, new LayoutParams(dp(48), dp(48)));
        }
        return cells;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (!hasSecondaryActions) {
            return;
        }
        float centre = width / 2f;
        // inset by half a stroke so the outline stays inside the view's bounds
        float inset = outline.getStrokeWidth() / 2f;
        // Example at density 1 with a height of 64 px: inset is 0.5, top is 8.5 and bottom is
        // 55.5, so the outline is a 48dp band centred vertically.
        float top = inset + (height - dp(48)) / 2f;
        float bottom = height - top;
        float radius = dp(12);
        // The open ends stop 17dp short of the centre on each side.
        float leftEdge = centre - dp(17);
        // rewind clears the previous outline but keeps its storage, so every resize rebuilds the
        // path from scratch.
        railPath.rewind();
        railPath.moveTo(leftEdge, top);
        // With forceMoveTo false, each arcTo first draws a straight line from the current point.
        // The path therefore runs along the top, around the top-left corner, down the left side
        // and around the bottom-left corner.
        railPath.arcTo(inset, top, inset + radius * 2, top + radius * 2, 270f, -90f, false);
        railPath.arcTo(inset, bottom - radius * 2, inset + radius * 2, bottom, 180f, -90f, false);
        railPath.lineTo(leftEdge, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(railPath, outline);
        canvas.save();
        // Translating by the width and then flipping x reflects the same path onto the right half.
        canvas.translate(getWidth(), 0f);
        canvas.scale(-1f, 1f);
        canvas.drawPath(railPath, outline);
        canvas.restore();
    }

    private static void detach(View child) {
        var parent = child.getParent();
        if (parent instanceof ViewGroup group) {
            group.removeView(child);
        }
    }

    private void updateVisibility() {
        // One visible action is enough to keep the bar shown; the bar becomes GONE only when every
        // action is hidden.
        boolean visible = actions.stream().anyMatch(action -> action.getVisibility() == VISIBLE);
        setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(visibility);
        // Called directly so the bar matches its actions as soon as it is attached, before any
        // layout callback arrives.
        updateVisibility();
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalLayoutListener(visibility);
        super.onDetachedFromWindow();
    }

    /** Creates an ink-tinted icon button with the given description and click action. */
    public static ImageButton icon(Context context, int drawable, String action, Runnable listener) {
        var button = new ImageButton(context);
        button.setImageResource(drawable);
        button.setImageTintList(ColorStateList.valueOf(context.getColor(R.color.ink)));
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setContentDescription(action);
        button.setTooltipText(action);
        ActionUi.icon(button);
        button.setOnClickListener(view -> listener.run());
        return button;
    }

    private int barHeight() {
        return getResources().getDimensionPixelSize(R.dimen.tool_action_bar_height);
    }

    private int gap() {
        return getResources().getDimensionPixelSize(R.dimen.tool_action_bar_gap);
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: at density 2.75, dp(17) is 46.75, which becomes 47.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
