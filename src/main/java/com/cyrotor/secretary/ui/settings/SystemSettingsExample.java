/*
 * Draws a cropped region of a bundled system settings screenshot with a red rounded outline around
 * one area. append adds a caption and this view to a parent inside a vertical group. example maps
 * the target id to a drawable, a crop rectangle and a highlight rectangle, both in bitmap pixels.
 * onMeasure gives the view the crop's aspect ratio at the full width offered, and onDraw scales
 * both rectangles to that size. An id without a screenshot makes the constructor throw
 * IllegalArgumentException.
 */
package com.cyrotor.secretary.ui.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.secretary.R;

public final class SystemSettingsExample extends View {
    /**
     * One paint is shared by the bitmap draw and the outline stroke; onDraw puts its style back to
     * FILL afterwards.
     */
    private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Bitmap screenshot;
    private final Rect crop;
    private final Rect highlight;

    private SystemSettingsExample(Context context, int target) {
        super(context);
        Example example = example(target);
        screenshot = BitmapFactory.decodeResource(getResources(), example.resource());
        crop = example.crop();
        highlight = example.highlight();
        // Only the Xiaomi ringing example gets a spoken description; the other images are hidden
        // from accessibility services.
        if (target == R.id.ringingXiaomiPermissions) {
            setContentDescription(context.getString(R.string.reminder_ring_xiaomi_example_description));
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        } else {
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
    }

    /**
     * Uses the generic example caption.
     */
    public static View append(LinearLayout parent, int target) {
        return append(parent, target, R.string.permission_example_caption);
    }

    public static View append(LinearLayout parent, int target, int captionText) {
        Context context = parent.getContext();
        LinearLayout group = new LinearLayout(context);
        group.setOrientation(LinearLayout.VERTICAL);

        TextView caption = new TextView(context);
        caption.setText(captionText);
        caption.setTextColor(context.getColor(R.color.ink));
        caption.setTextSize(16);
        group.addView(caption);

        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // 8dp separates the caption from the image, and 24dp separates the group from what sits
        // above it in the parent.
        imageParams.topMargin = dp(context, 8);
        group.addView(new SystemSettingsExample(context, target), imageParams);

        LinearLayout.LayoutParams groupParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        groupParams.topMargin = dp(context, 24);
        parent.addView(group, groupParams);
        // Returns the whole group, not the image view.
        return group;
    }

    /**
     * Rectangles are left, top, right and bottom in screenshot pixels, and each highlight lies
     * inside its crop; permissionBackground's crop, for example, is 1014 by 557.
     */
    private static Example example(int target) {
        if (target == R.id.permissionNotifications) {
            return new Example(
                    R.drawable.permission_example_notifications,
                    new Rect(0, 0, 1014, 175),
                    new Rect(18, 12, 994, 160));
        }
        if (target == R.id.permissionBadge) {
            return new Example(
                    R.drawable.permission_example_badge,
                    new Rect(0, 0, 1014, 205),
                    new Rect(18, 20, 994, 187));
        }
        if (target == R.id.permissionBanner) {
            return new Example(
                    R.drawable.permission_example_banner,
                    new Rect(0, 0, 1014, 200),
                    new Rect(18, 20, 994, 187));
        }
        if (target == R.id.permissionExact) {
            return new Example(
                    R.drawable.permission_example_exact,
                    new Rect(0, 0, 1014, 180),
                    new Rect(18, 15, 994, 160));
        }
        if (target == R.id.permissionFullscreen) {
            return new Example(
                    R.drawable.permission_example_fullscreen,
                    new Rect(0, 0, 1014, 170),
                    new Rect(18, 18, 994, 155));
        }
        if (target == R.id.permissionBackground) {
            return new Example(
                    R.drawable.permission_example_background,
                    new Rect(33, 733, 1047, 1290),
                    new Rect(58, 851, 455, 983));
        }
        if (target == R.id.permissionWidget) {
            return new Example(
                    R.drawable.permission_example_widget,
                    new Rect(145, 1932, 1070, 2335),
                    new Rect(721, 2169, 1049, 2324));
        }
        if (target == R.id.widgetShortcutPermission) {
            return new Example(
                    R.drawable.permission_example_widget_shortcut,
                    new Rect(0, 0, 1012, 454),
                    new Rect(18, 161, 994, 300));
        }
        if (target == R.id.widgetOtherPermissions) {
            return new Example(
                    R.drawable.permission_example_widget_other,
                    new Rect(0, 0, 1012, 324),
                    new Rect(18, 144, 994, 285));
        }
        if (target == R.id.ringingXiaomiPermissions) {
            return new Example(
                    R.drawable.permission_example_ringing_xiaomi,
                    new Rect(0, 0, 1014, 320),
                    new Rect(18, 8, 994, 309));
        }
        throw new IllegalArgumentException("No system screenshot for " + target);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height follows the crop's ratio and ignores the height spec; a width of 1080 with a 1014
        // by 175 crop gives 1080 × 175 / 1014 = 186.4, rounded to 186.
        int height = Math.round(width * (float) crop.height() / crop.width());
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // One factor serves both axes because the measured height already keeps the crop's ratio.
        float scale = getWidth() / (float) crop.width();
        canvas.drawBitmap(
                screenshot,
                crop,
                new RectF(0, 0, getWidth(), getHeight()),
                imagePaint);

        RectF scaledHighlight = new RectF(highlight);
        // Moves the highlight into crop-relative coordinates before scaling;
        // permissionBackground's highlight becomes 25,118 to 422,250, and at width 2028 (scale 2)
        // it becomes 50,236 to 844,500.
        scaledHighlight.offset(-crop.left, -crop.top);
        scaledHighlight.set(
                scaledHighlight.left * scale,
                scaledHighlight.top * scale,
                scaledHighlight.right * scale,
                scaledHighlight.bottom * scale);
        // Opaque red outline, 2dp wide, with 13dp corner radii.
        imagePaint.setColor(0xffbd272c);
        imagePaint.setStrokeWidth(dp(getContext(), 2));
        imagePaint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(
                scaledHighlight,
                dp(getContext(), 13),
                dp(getContext(), 13),
                imagePaint);
        imagePaint.setStyle(Paint.Style.FILL);
    }

    private static int dp(Context context, int value) {
        // Scales by screen density and rounds to whole pixels.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private record Example(int resource, Rect crop, Rect highlight) {
    }
}
