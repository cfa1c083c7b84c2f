package com.cyrotor.secretary.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.cyrotor.secretary.R;

/**
 * Bar surface with a crest rising in the middle of its top edge to hold the secretary
 * microphone. The flat top sits crestHeight dp below the bounds' top; a crest of 0 or less gives a
 * flat bar. An outlined bar also draws a hairline along its top contour, to part it from the page
 * it overlaps.
 */
public final class SecretaryBarBackground extends Drawable {
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path shape = new Path();
    private final Path contour = new Path();
    private final float crest;
    private final float crestHalfWidth;
    private final boolean outlined;

    public SecretaryBarBackground(Context context, float crestHeightDp, boolean outlined) {
        float density = context.getResources().getDisplayMetrics().density;
        crest = Math.max(0f, crestHeightDp * density);
        // The crest spans the microphone plus one crest height of slope on each side.
        crestHalfWidth = context.getResources().getDimension(R.dimen.secretary_mic_width) / 2f + crest;
        this.outlined = outlined;
        fill.setColor(context.getColor(R.color.surface));
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(density);
        line.setColor(context.getColor(R.color.rowDivider));
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        float top = bounds.top + Math.min(crest, bounds.height());
        float center = bounds.exactCenterX();
        contour.reset();
        contour.moveTo(bounds.left, top);
        if (crest > 0f) {
            contour.lineTo(center - crestHalfWidth, top);
            contour.cubicTo(center - crestHalfWidth / 2f, top, center - crestHalfWidth / 2f, bounds.top, center, bounds.top);
            contour.cubicTo(center + crestHalfWidth / 2f, bounds.top, center + crestHalfWidth / 2f, top, center + crestHalfWidth, top);
        }
        contour.lineTo(bounds.right, top);
        shape.set(contour);
        shape.lineTo(bounds.right, bounds.bottom);
        shape.lineTo(bounds.left, bounds.bottom);
        shape.close();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(shape, fill);
        if (outlined) canvas.drawPath(contour, line);
    }

    @Override
    public void setAlpha(int alpha) {
        fill.setAlpha(alpha);
        line.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fill.setColorFilter(colorFilter);
        line.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
