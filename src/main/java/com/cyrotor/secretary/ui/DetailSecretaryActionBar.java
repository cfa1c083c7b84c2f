/*
 * Splits a bar into a leading rail, a central microphone view and a trailing rail, giving every
 * action on both rails the same slot width derived from the bar width. onFinishInflate must run
 * before any setter: it captures the three inflated children and adds the hidden trailing action
 * and the reserved placeholders. Each onMeasure recomputes the slot width, rail weights and
 * padding, and how many placeholders the shorter rail shows.
 */
package com.cyrotor.secretary.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyrotor.secretary.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Equal action slots on both sides of the microphone. Placeholders fill slots missing on
 * one side so the microphone stays centred instead of neighbours shifting inward.
 */
public final class DetailSecretaryActionBar extends LinearLayout {
    public record Action(int label, int icon, OnClickListener listener) {}

    private static final int SLOTS_PER_SIDE = 2;
    /**
     * Holds only the buttons added by setLeadingActions, so replacing them leaves the placeholders
     * and any other rail children in place.
     */
    private final List<View> leadingActions = new ArrayList<>();
    private LinearLayout before;
    private LinearLayout after;
    private View microphone;
    private DetailActionButton trailingAction;
    private View[] beforePlaceholders;
    private View[] afterPlaceholders;

    public DetailSecretaryActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The crest height dimension is divided by density, turning pixels back into dp before it
        // reaches the background.
        SecretaryBarBackground background = new SecretaryBarBackground(context,
                getResources().getDimension(R.dimen.detail_secretary_bar_crest_height)
                        / getResources().getDisplayMetrics().density,
                false);
        setBackground(background);
    }

    public void setLeadingActions(List<Action> actions) {
        // Earlier leading buttons are removed first, so calling again replaces rather than
        // appends; new buttons follow the placeholders at the front of the rail.
        leadingActions.forEach(before::removeView);
        leadingActions.clear();
        for (Action action : actions) {
            DetailActionButton button = (DetailActionButton) LayoutInflater.from(getContext())
                    .inflate(R.layout.item_detail_action, before, false);
            button.setAction(getResources().getText(action.label()), action.icon());
            button.setOnClickListener(action.listener());
            before.addView(button);
            leadingActions.add(button);
        }
        requestLayout();
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        // The inflated layout must hold the leading rail, microphone and trailing rail in this
        // order, or the casts fail.
        before = (LinearLayout) getChildAt(0);
        microphone = getChildAt(1);
        after = (LinearLayout) getChildAt(2);
        trailingAction = (DetailActionButton) LayoutInflater.from(getContext())
                .inflate(R.layout.item_detail_action, after, false);
        trailingAction.setId(R.id.detailTrailingAction);
        trailingAction.setVisibility(GONE);
        // The trailing action is added before the placeholders, so afterPlaceholders become the
        // last children of the trailing rail, while beforePlaceholders are inserted at index 0 of
        // the leading rail.
        after.addView(trailingAction);
        beforePlaceholders = addPlaceholders(before, true);
        afterPlaceholders = addPlaceholders(after, false);
    }

    /** Shows the trailing action, or hides it when the listener is null. */
    public void setTrailingAction(int label, int iconRes, OnClickListener listener) {
        if (listener != null) {
            // With a null listener the old label and icon stay, but the view is hidden.
            trailingAction.setAction(getResources().getText(label), iconRes);
        }
        trailingAction.setOnClickListener(listener);
        trailingAction.setVisibility(listener == null ? GONE : VISIBLE);
    }

    public boolean hasTrailingAction() {
        return trailingAction.getVisibility() == VISIBLE;
    }

    public void setTrailingActionEnabled(boolean enabled) {
        trailingAction.setEnabled(enabled);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maximumWidth = getResources()
                .getDimensionPixelSize(R.dimen.detail_secretary_bar_max_width);
        int width = Math.min(maximumWidth, MeasureSpec.getSize(widthMeasureSpec));
        int crestWidth = microphone.getLayoutParams().width;
        int flankWidth = (width - crestWidth) / 2;
        int gap = getResources().getDimensionPixelSize(R.dimen.detail_secretary_action_gap);
        int maximumActionWidth = getResources()
                .getDimensionPixelSize(R.dimen.detail_secretary_action_width);
        // E.g. width 400, microphone 80 and gap 16 give flank 160 and slots of (160 - 16) / 2 = 72
        // px, capped at the action-width dimension; a negative remainder clamps to 0.
        int slotWidth = Math.min(maximumActionWidth,
                Math.max(0, flankWidth - gap) / SLOTS_PER_SIDE);
        boolean hasCrest = microphone.getVisibility() != GONE;
        configureRail(before, hasCrest, 0, gap);
        configureRail(after, hasCrest, gap, 0);

        // Difference in visible actions between the rails; the shorter rail shows that
        // many placeholders so the microphone stays centred.
        int weightedButtons = 0;
        if (hasCrest) {
            // The leading range skips the placeholders at its start and the trailing range stops
            // before those at its end, so only real visible actions count; e.g. two leading and
            // one trailing give 1.
            weightedButtons = countActions(before, beforePlaceholders.length,
                    before.getChildCount()) - countActions(after, 0,
                    after.getChildCount() - afterPlaceholders.length);
        }
        // A positive difference shows that many placeholders on the trailing rail and none on the
        // leading one, and a negative one the reverse; without the microphone the difference stays
        // 0 and all placeholders hide.
        sizeRail(before, beforePlaceholders, -weightedButtons, slotWidth);
        sizeRail(after, afterPlaceholders, weightedButtons, slotWidth);
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
    }

    private static void configureRail(LinearLayout rail, boolean hasCrest, int leadingPadding,
                                      int trailingPadding) {
        LayoutParams parameters = (LayoutParams) rail.getLayoutParams();
        // With the microphone visible, both rails split the leftover width equally through weight
        // 1; without it they wrap their content.
        parameters.width = hasCrest ? 0 : LayoutParams.WRAP_CONTENT;
        parameters.weight = hasCrest ? 1f : 0f;
        // Relative padding places the gap on the side facing the microphone, the end of the
        // leading rail and the start of the trailing one.
        rail.setPaddingRelative(hasCrest ? leadingPadding : 0, 0,
                hasCrest ? trailingPadding : 0, 0);
    }

    private View[] addPlaceholders(LinearLayout rail, boolean atStart) {
        View[] placeholders = new View[SLOTS_PER_SIDE];
        int minimumSize = getResources().getDimensionPixelSize(R.dimen.touch_min);
        int iconSize = getResources().getDimensionPixelSize(R.dimen.nav_icon);
        // Vertical padding centres a nav_icon glyph in a touch_min-tall slot; e.g. 48 and 24 leave
        // 12 px above and below.
        int iconInset = (minimumSize - iconSize) / 2;
        for (int index = 0; index < placeholders.length; index++) {
            ImageView placeholder = new ImageView(getContext());
            placeholder.setImageResource(R.drawable.ic_tool_reserved);
            placeholder.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            placeholder.setPadding(0, iconInset, 0, iconInset);
            placeholder.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            placeholder.setAlpha(0.45f);
            placeholder.setVisibility(GONE);
            LayoutParams parameters = new LayoutParams(0, minimumSize);
            parameters.gravity = Gravity.CENTER_VERTICAL;
            rail.addView(placeholder,
                    atStart ? 0 : rail.getChildCount(), parameters);
            placeholders[index] = placeholder;
        }
        return placeholders;
    }

    private static int countActions(LinearLayout rail, int start, int endExclusive) {
        int count = 0;
        for (int index = start; index < endExclusive; index++) {
            if (rail.getChildAt(index).getVisibility() != GONE) count++;
        }
        return count;
    }

    private static void sizeRail(LinearLayout rail, View[] placeholders, int missing,
                                 int slotWidth) {
        for (int index = 0; index < placeholders.length; index++) {
            placeholders[index].setVisibility(index < missing ? VISIBLE : GONE);
        }
        for (int index = 0; index < rail.getChildCount(); index++) {
            LayoutParams parameters = (LayoutParams) rail.getChildAt(index).getLayoutParams();
            // Every child, placeholders included, gets the same fixed width and no weight, so
            // slots line up across both rails.
            parameters.width = slotWidth;
            parameters.weight = 0f;
        }
    }
}
