/*
 * Draws a category's mark: bind strips the name and looks through the keyword groups in order for
 * the first keyword the name contains. When one matches, the paired drawable is shown. Otherwise
 * the image is cleared, the name's first code point is kept, and onDraw paints it centred over the
 * view.
 */
package com.cyrotor.secretary.ui.life;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import androidx.appcompat.widget.AppCompatImageView;

import com.cyrotor.secretary.R;

/**
 * A category's mark: the icon of a common spending kind found in its name, otherwise the name's
 * first character. No category shows nothing.
 */
final class LedgerCategoryMark extends AppCompatImageView {
    /**
     * Row i pairs with ICONS[i], so both arrays need the same length and order. Groups are tried
     * in order and the first hit wins.
     */
    private static final String[][] KINDS = {
            {"餐", "饭", "食", "吃", "饮", "咖啡", "外卖"},
            {"交通", "车", "地铁", "公交", "油", "机票", "火车", "出行"},
            {"购物", "超市", "服饰", "日用", "买"},
            {"住", "房", "居家", "水电", "物业"},
            {"礼", "红包", "人情"},
            {"话费", "通讯", "手机", "网费"},
            {"娱乐", "游戏", "电影", "旅游"},
    };
    private static final int[] ICONS = {
            R.drawable.ic_ledger_dining, R.drawable.ic_ledger_transit, R.drawable.ic_ledger_shopping,
            R.drawable.ic_ledger_home, R.drawable.ic_ledger_gift, R.drawable.ic_ledger_phone,
            R.drawable.ic_ledger_entertainment,
    };
    private final Paint letter = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Empty whenever an icon is shown or the name is blank, so onDraw then paints only the image.
     */
    private String initial = "";

    LedgerCategoryMark(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_INSIDE);
        // The mark is decorative; the name text shown beside it carries the meaning for screen
        // readers.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        letter.setColor(context.getColor(R.color.ink));
        letter.setTextAlign(Paint.Align.CENTER);
        letter.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // scaledDensity follows the user's font size setting, unlike the dp sizes of the view
        // itself.
        letter.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
    }

    void bind(String category) {
        String name = category == null ? "" : category.strip();
        int icon = icon(name);
        setImageResource(icon);
        // offsetByCodePoints keeps a surrogate pair whole, so a character outside the BMP is not
        // split into half a char.
        initial = icon != 0 || name.isEmpty() ? "" : name.substring(0, name.offsetByCodePoints(0, 1));
        invalidate();
    }

    /** The icon for the first kind whose keyword the name contains, or 0. */
    static int icon(String name) {
        for (int kind = 0; kind < KINDS.length; kind++) {
            for (String keyword : KINDS[kind]) {
                if (name.contains(keyword)) return ICONS[kind];
            }
        }
        return 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (initial.isEmpty()) return;
        // ascent is negative, so subtracting half of descent+ascent from the centre moves the
        // baseline down until the glyphs sit centred vertically.
        float baseline = getHeight() / 2f - (letter.descent() + letter.ascent()) / 2f;
        canvas.drawText(initial, getWidth() / 2f, baseline, letter);
    }
}
