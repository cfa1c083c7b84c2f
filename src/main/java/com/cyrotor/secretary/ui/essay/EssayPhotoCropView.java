/*
 * Shows a page scaled to fit the view with at least a 12dp margin on each side and lets a drag
 * define a crop rectangle in view coordinates. onDraw recomputes imageBounds and scale on each
 * draw, and savedCrop and saveCrop rely on those values. savedCrop and restoreCrop exchange the
 * crop as fractions of the displayed image, which restoreCrop defers converting until the next
 * onDraw. saveCrop maps the rectangle back to bitmap pixels and writes a new page through
 * EssayImageFiles.crop; the view recycles its bitmap when it is replaced or the view is detached.
 */
package com.cyrotor.secretary.ui.essay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.io.File;
import java.io.IOException;

/**
 * Shows a photo and lets the user drag a free-form crop rectangle over it.
 */
final class EssayPhotoCropView extends View {
    private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF imageBounds = new RectF();
    private final RectF cropBounds = new RectF();
    private final EssayImageFiles.Limits imageLimits;
    private Bitmap bitmap;
    /**
     * View pixels per bitmap pixel, set in onDraw; it stays 1 until the first draw.
     */
    private float scale = 1f;
    private float downX;
    private float downY;
    /**
     * previousCrop and hadSelection snapshot the crop at ACTION_DOWN so ACTION_CANCEL can put it
     * back.
     */
    private final RectF previousCrop = new RectF();
    private boolean hadSelection;
    /**
     * When false, the whole displayed image counts as the crop.
     */
    private boolean hasSelection;
    private boolean selecting;
    /**
     * Pending fractions from restoreCrop, applied and cleared in the next onDraw; savedCrop
     * returns them while they are pending.
     */
    private float[] restoredCrop;

    EssayPhotoCropView(Context context, File source, EssayImageFiles.Limits imageLimits) throws IOException {
        super(context);
        this.imageLimits = imageLimits;
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        // decode applies the limits and throws before any bitmap is stored.
        setBitmap(EssayImageFiles.decode(source, imageLimits));
        shadePaint.setColor(0x99000000);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(dp(2));
    }

    void setBitmap(Bitmap next) {
        // The previous bitmap is recycled unless it is the one being set again; any selection is
        // cleared.
        if (bitmap != null && bitmap != next && !bitmap.isRecycled()) bitmap.recycle();
        bitmap = next;
        hasSelection = false;
        selecting = false;
        restoredCrop = null;
        cropBounds.setEmpty();
        invalidate();
    }

    void resetCrop() {
        hasSelection = false;
        selecting = false;
        restoredCrop = null;
        // Uses imageBounds from the last draw; because hasSelection is now false, onDraw resets
        // cropBounds to the image again anyway.
        cropBounds.set(imageBounds);
        invalidate();
    }

    /**
     * Fractions of the displayed image: with imageBounds from 100 to 500 across, a crop left edge
     * at 200 gives 0.25.
     */
    float[] savedCrop() {
        if (restoredCrop != null) return restoredCrop.clone();
        if (!hasSelection || imageBounds.isEmpty()) return null;
        return new float[]{
                (cropBounds.left - imageBounds.left) / imageBounds.width(),
                (cropBounds.top - imageBounds.top) / imageBounds.height(),
                (cropBounds.right - imageBounds.left) / imageBounds.width(),
                (cropBounds.bottom - imageBounds.top) / imageBounds.height()
        };
    }

    void restoreCrop(float[] fractions) {
        // Arrays that are null or not four long are ignored without error.
        if (fractions == null || fractions.length != 4) return;
        restoredCrop = fractions.clone();
        invalidate();
    }

    /**
     * Without a selection the whole image is cropped, which still re-encodes it. Dividing by scale
     * maps view offsets to bitmap pixels: at scale 0.5 with imageBounds.left 50, a crop left edge
     * at 150 becomes pixel 200; EssayImageFiles.crop clamps again and keeps at least one pixel.
     */
    File saveCrop(File current) throws IOException {
        if (bitmap == null || imageBounds.isEmpty()) throw new IOException("图片无法读取");
        RectF crop = hasSelection ? new RectF(cropBounds) : new RectF(imageBounds);
        float left = (crop.left - imageBounds.left) / scale;
        float top = (crop.top - imageBounds.top) / scale;
        float right = (crop.right - imageBounds.left) / scale;
        float bottom = (crop.bottom - imageBounds.top) / scale;
        int safeLeft = Math.max(0, Math.round(left));
        int safeTop = Math.max(0, Math.round(top));
        int safeRight = Math.min(bitmap.getWidth(), Math.round(right));
        int safeBottom = Math.min(bitmap.getHeight(), Math.round(bottom));
        return EssayImageFiles.crop(
                getContext(),
                current,
                safeLeft,
                safeTop,
                safeRight,
                safeBottom,
                imageLimits);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.BLACK);
        if (bitmap == null || bitmap.isRecycled()) return;
        // Example: a 2000x1000 bitmap in a 1000x1000 view at density 1 gives max 976 each way, so
        // scale is min(0.488, 0.976), 0.488.
        float maxWidth = Math.max(1f, getWidth() - dp(24));
        float maxHeight = Math.max(1f, getHeight() - dp(24));
        scale = Math.min(maxWidth / bitmap.getWidth(), maxHeight / bitmap.getHeight());
        float drawWidth = bitmap.getWidth() * scale;
        float drawHeight = bitmap.getHeight() * scale;
        float left = (getWidth() - drawWidth) / 2f;
        float top = (getHeight() - drawHeight) / 2f;
        imageBounds.set(left, top, left + drawWidth, top + drawHeight);
        canvas.drawBitmap(bitmap, null, imageBounds, imagePaint);
        // Restored fractions wait until here because imageBounds is only known once the view has
        // been measured and drawn.
        if (restoredCrop != null) {
            cropBounds.set(
                    imageBounds.left + restoredCrop[0] * drawWidth,
                    imageBounds.top + restoredCrop[1] * drawHeight,
                    imageBounds.left + restoredCrop[2] * drawWidth,
                    imageBounds.top + restoredCrop[3] * drawHeight);
            hasSelection = true;
            restoredCrop = null;
        }
        if (!hasSelection) cropBounds.set(imageBounds);
        else cropBounds.intersect(imageBounds);
        // Four shade bands cover the image outside the crop: full-width strips above and below,
        // then side pieces level with the crop.
        canvas.drawRect(
                imageBounds.left,
                imageBounds.top,
                imageBounds.right,
                cropBounds.top,
                shadePaint);
        canvas.drawRect(
                imageBounds.left,
                cropBounds.bottom,
                imageBounds.right,
                imageBounds.bottom,
                shadePaint);
        canvas.drawRect(
                imageBounds.left,
                cropBounds.top,
                cropBounds.left,
                cropBounds.bottom,
                shadePaint);
        canvas.drawRect(
                cropBounds.right,
                cropBounds.top,
                imageBounds.right,
                cropBounds.bottom,
                shadePaint);
        canvas.drawRect(cropBounds, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false for touches outside the image leaves them to other views.
                if (!imageBounds.contains(event.getX(), event.getY())) return false;
                downX = clampX(event.getX());
                downY = clampY(event.getY());
                previousCrop.set(cropBounds);
                hadSelection = hasSelection;
                selecting = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!selecting) return false;
                updateSelection(event);
                return true;
            case MotionEvent.ACTION_UP:
                if (!selecting) return false;
                updateSelection(event);
                selecting = false;
                // Calls performClick on release to match the accessibility click contract.
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (!selecting) return false;
                selecting = false;
                // A cancelled gesture restores the selection from ACTION_DOWN.
                hasSelection = hadSelection;
                cropBounds.set(previousCrop);
                invalidate();
                return true;
            // Other actions, such as extra pointers, are consumed without changing the crop.
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    private void updateSelection(MotionEvent event) {
        float x = clampX(event.getX());
        float y = clampY(event.getY());
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // Both axes must move at least the touch slop, so a tap or a thin drag leaves the current
        // crop unchanged; with slop 8, moving 50 right and 3 down changes nothing.
        if (Math.abs(x - downX) < slop || Math.abs(y - downY) < slop) return;
        cropBounds.set(Math.min(downX, x), Math.min(downY, y), Math.max(downX, x), Math.max(downY, y));
        hasSelection = true;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // After detaching, onDraw paints only black and saveCrop throws until setBitmap supplies a
        // new bitmap.
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
        bitmap = null;
        super.onDetachedFromWindow();
    }

    private float clampX(float x) {
        return Math.max(imageBounds.left, Math.min(imageBounds.right, x));
    }

    private float clampY(float y) {
        return Math.max(imageBounds.top, Math.min(imageBounds.bottom, y));
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
