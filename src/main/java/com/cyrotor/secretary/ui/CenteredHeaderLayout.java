/*
 * Arranges a header as a leading view, a title and trailing views, sizing the title from whatever
 * width the wider action side leaves so it can sit at the exact horizontal centre. onMeasure must
 * run first. It records each side's width only through the children's measured sizes. onLayout
 * then reads those sizes to pin the leading and trailing views to the padded edges and the title
 * to the middle. A child's position, not its type, decides its role, so views must be added in
 * that order.
 */
package com.cyrotor.secretary.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays out a leading child (index 0), a centred title (index 1) and trailing children
 * (index 2 onward). Each action side is measured first; the title then receives the
 * remaining width, keeping clear of the wider side on both edges, and is laid out at the
 * true centre. RTL reverses which physical side each action occupies.
 */
public class CenteredHeaderLayout extends ViewGroup {
    public CenteredHeaderLayout(Context context) { super(context); }
    public CenteredHeaderLayout(Context context, AttributeSet attrs) { super(context, attrs); }
    public CenteredHeaderLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec size is taken as the header's width, so under EXACTLY or AT_MOST the header
        // claims the whole offered width.
        int maxW = MeasureSpec.getSize(widthMeasureSpec);
        int usableW = Math.max(0, maxW - getPaddingLeft() - getPaddingRight());
        int maxH = 0;
        int sideLeft = 0;
        int sideRight = 0;
        // Leading (index 0) and trailing (index 2 onward): measure first.
        for (int i = 0; i < getChildCount(); i++) {
            if (i == 1) continue;
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            // Index 0 is the only leading child; every other measured index adds to the trailing
            // total, so several trailing views stack their widths.
            if (i == 0) sideLeft += w; else sideRight += w;
            maxH = Math.max(maxH, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }
        // The title absorbs whatever width remains, reaching neither side's space.
        if (getChildCount() > 1 && getChildAt(1).getVisibility() != GONE) {
            View title = getChildAt(1);
            MarginLayoutParams lp = (MarginLayoutParams) title.getLayoutParams();
            // Doubling the wider side reserves the same room on both edges; e.g. usable 360,
            // leading 48 and trailing 96 give 360 - 192 = 168 minus the title margins, clamped at
            // 0 when the actions already fill the width.
            int buttonWidth = Math.max(sideLeft, sideRight);
            int titleWidth = Math.max(0, usableW - buttonWidth * 2 - lp.leftMargin - lp.rightMargin);
            // The title always spans that band, so a short title does not shrink it and its own
            // gravity decides where the text sits inside.
            title.measure(
                    MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY),
                    getChildMeasureSpec(heightMeasureSpec,
                            getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin,
                            lp.height));
            maxH = Math.max(maxH, title.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }
        int height = getPaddingTop() + maxH + getPaddingBottom();
        setMeasuredDimension(resolveSize(maxW, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        // 'end' = logical trailing, 'start' = logical leading; physical side flips in RTL.
        int endOffset = 0;
        // Walking from the last child backwards lets endOffset grow from the outer edge inward, so
        // the highest index sits outermost and earlier trailing views line up beside it.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            // Each child is centred vertically within the padded height; its top and bottom
            // margins play no part here.
            int childTop = getPaddingTop()
                    + (height - getPaddingTop() - getPaddingBottom() - child.getMeasuredHeight()) / 2;
            int childLeft;
            if (i == 1) {
                // Centres against the full view width; e.g. width 400 and a title 168 wide give a
                // left edge of 116.
                childLeft = (width - child.getMeasuredWidth()) / 2; // true centre
            } else if (i == 0) {
                childLeft = rtl
                        ? width - getPaddingRight() - lp.rightMargin - child.getMeasuredWidth()
                        : getPaddingLeft() + lp.leftMargin;
            } else {
                childLeft = rtl
                        ? getPaddingLeft() + endOffset + lp.leftMargin
                        : width - getPaddingRight() - endOffset - lp.rightMargin
                                - child.getMeasuredWidth();
                // Only trailing views advance endOffset, so the leading view and the title never
                // push other children.
                endOffset += child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            }
            child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(),
                    childTop + child.getMeasuredHeight());
        }
    }

    /**
     * Every path hands out MarginLayoutParams, which keeps the casts in onMeasure and onLayout
     * valid.
     */
    @Override protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }
    @Override public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }
    @Override protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }
    @Override protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }
}
