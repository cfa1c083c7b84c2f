/*
 * Applies a shared look and touch behavior to existing Android views by changing them in place, so
 * a style applied later overrides properties an earlier one set. Most public styles pass through
 * the private apply step. That step strips a Button's default tint, foreground, caps and state
 * animator, and sets a background drawable. It also gives TextViews a color list that turns muted
 * when disabled and enforces the touch_min dimension as a minimum size. Row, icon and card styles
 * use the theme's selectable-item ripple, found through theme attribute resolution.
 */
package com.cyrotor.secretary.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.cyrotor.secretary.R;

public final class ActionUi {
    /**
     * Holds static helpers only and is never instantiated.
     */
    private ActionUi() {
    }

    /**
     * Returns one Insets covering both the system bars and the display cutout; AppNotice reads its
     * bottom edge to keep notices clear of them.
     */
    public static Insets safeInsets(WindowInsetsCompat insets) {
        return insets.getInsets(WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout());
    }

    /**
     * Layers the primary background and ink text color from apply with a fixed text size, centered
     * medium typeface and 16dp by 12dp padding; at density 2.0 that padding is 32px sideways and
     * 24px vertically.
     */
    public static void primary(View view) {
        apply(view, R.drawable.bg_action_primary, R.color.ink, true);
        if (view instanceof TextView textView) {
            // getDimension already returns pixels, so the PX unit keeps the size from being scaled
            // a second time.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    view.getResources().getDimension(R.dimen.operation_text_size));
            textView.setGravity(Gravity.CENTER);
            textView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            textView.setIncludeFontPadding(false);
        }
        // apply and the instanceof check both accept null; this guard keeps the padding step from
        // throwing. Padding is set after the background so any padding carried by the background
        // drawable does not replace it.
        if (view != null) {
            float density = view.getResources().getDisplayMetrics().density;
            view.setPadding(Math.round(16 * density), Math.round(12 * density),
                    Math.round(16 * density), Math.round(12 * density));
        }
    }

    /**
     * Both text styles share the bg_action_text background and differ only in the enabled text
     * color.
     */
    public static void text(View view) {
        text(view, R.color.ink);
    }

    public static void danger(View view) {
        text(view, R.color.danger);
    }

    /**
     * Reuses the text style, then shows selection through selected state, a medium typeface, a
     * check icon on the end side and a spoken state description. Passing false clears the icon
     * (resource 0) and the description (null), so one view can be toggled back and forth; the view
     * must be non-null.
     */
    public static void choice(TextView view, boolean selected) {
        text(view);
        view.setSelected(selected);
        view.setTypeface(Typeface.create(selected ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0,
                0,
                selected ? R.drawable.ic_check : 0,
                0
        );
        // Adds 8dp between the label and the check icon, for example 24px at density 3.
        view.setCompoundDrawablePadding(Math.round(8 * view.getResources().getDisplayMetrics().density));
        ViewCompat.setStateDescription(view, selected ? view.getContext().getString(R.string.action_selected) : null);
    }

    /**
     * Lets callers pick any enabled text color over the text background; disabled still falls back
     * to muted inside apply.
     */
    public static void text(View view, int textColorRes) {
        apply(view, R.drawable.bg_action_text, textColorRes, true);
    }

    /**
     * Turns a TextView into an icon-only button. The visible text is cleared and the label string
     * resource becomes the content description for screen readers. The icon is placed on the start
     * side, and the view is made square at touch_min.
     */
    public static void headerIcon(TextView view, int iconRes, int contentDescription) {
        icon(view);
        view.setText("");
        view.setContentDescription(view.getContext().getString(contentDescription));
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0);
        view.setGravity(Gravity.CENTER);
        int padding = Math.round(12 * view.getResources().getDisplayMetrics().density);
        view.setPadding(padding, 0, padding, 0);
        // Layout params are edited in place, which does not trigger a new measure pass by itself,
        // so requestLayout makes the new size take effect. A view without params yet keeps only
        // the minimum sizes set by apply.
        if (view.getLayoutParams() != null) {
            view.getLayoutParams().width = touchMin(view.getContext());
            view.getLayoutParams().height = touchMin(view.getContext());
            view.requestLayout();
        }
    }

    /**
     * Uses the theme's bounded ripple as background and leaves the text color alone (0). If the
     * attribute does not resolve, resolveSelectable yields 0 and apply keeps the current
     * background.
     */
    public static void row(View view) {
        if (view == null) {
            return;
        }
        apply(view, resolveSelectable(view.getContext(), false), 0, true);
    }

    public static void quickPress(View view, int backgroundRes) {
        if (view == null) {
            return;
        }
        // Passing 0 for background and color makes apply only set minimum sizes and clickability;
        // the caller's background and a press-feedback foreground are then set directly.
        apply(view, 0, 0, true);
        view.setBackgroundResource(backgroundRes);
        view.setForeground(ContextCompat.getDrawable(view.getContext(), R.drawable.bg_action_quick_press));
    }

    /**
     * Puts the ripple in the foreground rather than the background, so the card keeps its own
     * background. Unlike apply, it sets only a minimum height, not a minimum width.
     */
    public static void card(View view) {
        if (view == null) {
            return;
        }
        view.setForeground(resolveDrawable(view.getContext(), false));
        view.setMinimumHeight(touchMin(view.getContext()));
        view.setClickable(true);
        view.setFocusable(true);
    }

    /**
     * Styles a record as a separate card. It sets the brief background and clips children to its
     * outline, gives side margins in dp plus an 8dp gap below, and hides the internal cell
     * divider. For example, horizontalMarginDp 16 at density 3 gives 48px on each side and 24px
     * below.
     */
    public static void recordCard(View view, int horizontalMarginDp) {
        view.setBackgroundResource(R.drawable.bg_secretary_brief);
        view.setClipToOutline(true);
        ViewGroup.LayoutParams raw = view.getLayoutParams();
        // Existing LinearLayout params are edited in place and keep their weight and gravity;
        // otherwise fresh full-width, wrap-height params are built.
        LinearLayout.LayoutParams layout = raw instanceof LinearLayout.LayoutParams typed
                ? typed
                : new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        float density = view.getResources().getDisplayMetrics().density;
        int horizontal = Math.round(horizontalMarginDp * density);
        layout.setMargins(horizontal, 0, horizontal, Math.round(8 * density));
        view.setLayoutParams(layout);
        View divider = view.findViewById(R.id.cellDivider);
        if (divider != null) {
            divider.setVisibility(View.GONE);
        }
        // Runs last so the ripple foreground sits over the background set above.
        card(view);
    }

    public static void icon(View view) {
        if (view == null) {
            return;
        }
        // The borderless ripple is not clipped to the view's bounds, which suits small icon
        // targets.
        apply(view, resolveSelectable(view.getContext(), true), 0, true);
    }

    /**
     * Makes the view a non-interactive label: no click or focus, no background and a single muted
     * color instead of the enabled/disabled list apply uses.
     */
    public static void status(View view) {
        if (view == null) {
            return;
        }
        view.setClickable(false);
        view.setFocusable(false);
        view.setBackground(null);
        if (view instanceof TextView textView) {
            textView.setTextColor(view.getContext().getColor(R.color.muted));
        }
    }

    /**
     * Shared core of the styles. A background or color resource of 0 means leave that property
     * unchanged, and a null view is ignored.
     */
    private static void apply(View view, int backgroundRes, int textColorRes, boolean interactive) {
        if (view == null) {
            return;
        }
        // A Button's default tint, state animator elevation and all-caps text would otherwise
        // override the custom background and text.
        if (view instanceof Button button) {
            button.setBackgroundTintList(null);
            button.setForeground(null);
            button.setAllCaps(false);
            button.setStateListAnimator(null);
        }
        if (backgroundRes != 0) {
            view.setBackgroundResource(backgroundRes);
        }
        if (textColorRes != 0 && view instanceof TextView textView) {
            // The first matching state set wins: a disabled view gets muted, and the empty set
            // matches every other state with the requested color.
            textView.setTextColor(new ColorStateList(
                    new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]},
                    new int[]{
                            view.getContext().getColor(R.color.muted),
                            view.getContext().getColor(textColorRes)
                    }
            ));
        }
        // Minimum height always applies; minimum width, click and focus only for interactive
        // views.
        view.setMinimumHeight(touchMin(view.getContext()));
        if (interactive) {
            view.setMinimumWidth(touchMin(view.getContext()));
            view.setClickable(true);
            view.setFocusable(true);
        }
    }

    /**
     * Resolves the theme attribute, following references, to a drawable resource id. It returns 0
     * when the context is null or the theme lacks the attribute, and apply treats 0 as no change.
     */
    private static int resolveSelectable(Context context, boolean borderless) {
        if (context == null) {
            return 0;
        }
        TypedValue value = new TypedValue();
        int attribute = borderless
                ? android.R.attr.selectableItemBackgroundBorderless
                : android.R.attr.selectableItemBackground;
        return context.getTheme().resolveAttribute(attribute, value, true)
                ? value.resourceId
                : 0;
    }

    /**
     * Same lookup as resolveSelectable, but loads the drawable itself for use as a foreground; a
     * null result simply clears the foreground.
     */
    private static Drawable resolveDrawable(Context context, boolean borderless) {
        if (context == null) {
            return null;
        }
        TypedValue value = new TypedValue();
        int attribute = borderless
                ? android.R.attr.selectableItemBackgroundBorderless
                : android.R.attr.selectableItemBackground;
        if (!context.getTheme().resolveAttribute(attribute, value, true)) {
            return null;
        }
        return ContextCompat.getDrawable(context, value.resourceId);
    }

    /**
     * Minimum touch size in whole pixels, read from the touch_min dimension.
     */
    private static int touchMin(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.touch_min);
    }
}
