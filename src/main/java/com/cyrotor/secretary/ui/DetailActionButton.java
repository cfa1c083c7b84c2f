/*
 * Stacks an icon above a centred label in a vertical layout and reports itself to accessibility
 * services as one button whose text is the label. Both inner views are excluded from
 * accessibility, so the parent node is the one announced. The node reads the label each time it is
 * initialised, so setText changes reach both the screen and accessibility.
 */
package com.cyrotor.secretary.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import com.cyrotor.secretary.R;

/**
 * Icon-and-label control mapped as a framework button rather than a text row.
 */
public final class DetailActionButton extends LinearLayout {
    private final ImageView icon;
    private final TextView label;

    /**
     * Only the two-argument constructor exists, the one used by layout inflation.
     */
    public DetailActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        icon = new ImageView(context);
        // The icon tint is set once here, so every drawable later passed to setAction is drawn in
        // the ink colour.
        icon.setImageTintList(ContextCompat.getColorStateList(context, R.color.ink));
        icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        Resources resources = getResources();
        int iconSize = resources.getDimensionPixelSize(R.dimen.nav_icon);
        addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));

        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(context.getColor(R.color.ink));
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.nav_label_size));
        label.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.topMargin = resources.getDimensionPixelSize(R.dimen.nav_label_gap);
        addView(label, labelParams);
    }

    public void setAction(CharSequence value, @DrawableRes int iconRes) {
        icon.setImageResource(iconRes);
        setText(value);
    }

    public void setText(CharSequence value) { label.setText(value); }
    public CharSequence getText() { return label.getText(); }

    @Override public CharSequence getAccessibilityClassName() {
        // Reporting Button's class name makes accessibility services describe this layout as a
        // button.
        return Button.class.getName();
    }

    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Copying the label text onto the node is needed because the label view itself is hidden
        // from accessibility.
        info.setText(label.getText());
    }
}
