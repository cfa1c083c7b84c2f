/*
 * A ViewPager with a fixed geometry of two offscreen pages each side, side padding and a negative
 * page margin. positionCard is applied as the page transformer during scrolls and again after
 * every layout, so cards are placed even without a scroll. Callers mark the current card with
 * selectCard, which raises it, hides the other cards' content and removes them from accessibility.
 * onMeasure sets the pager height to the tallest visible page.
 */
package com.cyrotor.secretary.ui.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

/**
 * Keeps the selected card in front while stacking neighbouring cards behind
 * it. Every card is measured so the pager height stays stable when the
 * selection changes.
 */
public final class MembershipPlanPager extends ViewPager {
    public MembershipPlanPager(final Context context, final AttributeSet attributes) {
        super(context, attributes);
        // Keeps two pages on each side attached so the stacked neighbours exist to draw.
        setOffscreenPageLimit(2);
        setClipToPadding(false);
        setPadding(dp(26), 0, dp(26), 0);
        // A negative margin makes adjacent pages overlap by 16dp.
        setPageMargin(-dp(16));
        setPageTransformer(false, this::positionCard);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    private void positionCard(final View page, final float position) {
        // Clamped to 1 so the division cannot be by zero before the view has a width.
        final int contentWidth = Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight());
        // The raw position counts from the left edge including padding; subtracting paddingLeft
        // over contentWidth makes 0 mean the card is centred.
        final float viewportPosition = position - (float) getPaddingLeft() / contentWidth;
        final float distance = Math.abs(viewportPosition);
        // 0 at the centre, peaks at 1 one card away, back to 0 two cards away; distance 0.5 gives
        // 0.5.
        final float stackRatio = Math.max(0f, 1f - Math.abs(distance - 1f));
        final float visualRadius = Math.max(0, contentWidth - dp(13)) * stackRatio;
        // Pulls each neighbour back toward the centre, opposite to its offset, by up to
        // contentWidth minus 13dp, so it sits almost under the centred card.
        page.setTranslationX(-Math.copySign(visualRadius, viewportPosition));
        // Beyond one card away the depth effect stops growing: at most 2.5% shorter and 6dp lower.
        final float depthRatio = Math.min(1f, distance);
        // Scaling pivots 36dp from the top, so the shrink is taken mostly from the bottom.
        page.setPivotY(dp(36));
        page.setScaleY(1f - 0.025f * depthRatio);
        page.setTranslationY(dp(6) * depthRatio);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        final int contentWidth = Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight());
        for (int index = 0; index < getChildCount(); index++) {
            final View page = getChildAt(index);
            // Uses the same position formula ViewPager uses for the transformer.
            positionCard(page, (float) (page.getLeft() - getScrollX()) / contentWidth);
        }
    }

    public void selectCard(final View page, final boolean selected) {
        page.setSelected(selected);
        // 4dp of elevation draws the selected card above its overlapping neighbours.
        page.setTranslationZ(selected ? dp(4) : 0f);
        page.setImportantForAccessibility(selected
                ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
                : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        if (page instanceof ViewGroup) {
            final ViewGroup card = (ViewGroup) page;
            for (int index = 0; index < card.getChildCount(); index++) {
                // Only direct children are faded, so an unselected card still shows its own
                // background behind the selected one.
                card.getChildAt(index).setAlpha(selected ? 1f : 0f);
            }
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // A first pass at a fixed 320dp height lets ViewPager set its measured width; the height
        // is replaced below.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(dp(320), MeasureSpec.EXACTLY));
        final int pageWidth = Math.max(
                0,
                getMeasuredWidth() - getPaddingLeft() - getPaddingRight());
        int pageHeight = 0;
        for (int index = 0; index < getChildCount(); index++) {
            final View page = getChildAt(index);
            if (page.getVisibility() == GONE) {
                continue;
            }
            // Each page gets exactly the content width and unlimited height; GONE pages are
            // skipped.
            page.measure(MeasureSpec.makeMeasureSpec(pageWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            pageHeight = Math.max(pageHeight, page.getMeasuredHeight());
        }
        // Final height is the tallest page plus vertical padding, e.g. 900px tallest and no
        // padding gives exactly 900px.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                pageHeight + getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY));
    }

    private int dp(final int value) {
        // Rounds to the nearest pixel, e.g. 26dp at density 2.75 is 71.5, so 72px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
