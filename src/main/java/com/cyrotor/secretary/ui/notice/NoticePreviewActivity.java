/*
 * Shows a preview image of one notice, chosen by the id extra, in a zoomable view that takes the
 * place of the detail scroll area set up by NoticeActivity. The image bytes are fetched and
 * decoded through request and handed to ZoomView, which keeps all pan and zoom state in one image
 * Matrix. fit sets the starting scale, pinch and double tap scale around a point, and drags
 * translate. constrain then pulls the image back so no gap shows at an edge, or centers it along
 * any axis where it is smaller than the view.
 */
package com.cyrotor.secretary.ui.notice;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.cyrotor.secretary.R;

import java.io.IOException;

public final class NoticePreviewActivity extends NoticeActivity {
    private ZoomView image;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The base setup can leave rows null, and in that case nothing further is set up.
        if (rows == null) return;
        title("通知预览");
        View scroll = findViewById(R.id.detailScroll);
        LinearLayout parent = (LinearLayout) scroll.getParent();
        int index = parent.indexOfChild(scroll);
        // The scroll is swapped for the zoom view at the same index with weight 1, so the zoom
        // view fills the space the scroll had.
        parent.removeView(scroll);
        image = new ZoomView();
        image.setContentDescription("可缩放通知预览");
        parent.addView(image, index, new LinearLayout.LayoutParams(-1, 0, 1));
        String id = getIntent().getStringExtra("id");
        request(() -> {
            byte[] encoded = session.api().noticePreview(id);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 stores two bytes per pixel with no alpha, half the memory of the default
            // ARGB_8888.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap decoded = BitmapFactory.decodeByteArray(
                    encoded, 0, encoded.length, options);
            if (decoded == null) throw new IOException("无法读取通知预览");
            return decoded;
        }, image::setImageBitmap);
    }

    private final class ZoomView extends AppCompatImageView {
        private final Matrix matrix = new Matrix();
        private final RectF bounds = new RectF();
        private final ScaleGestureDetector scale;
        private final GestureDetector taps;
        private float zoom = 1f, x, y;
        /**
         * Scale limits in view pixels per image pixel; fit recomputes them for each image and view
         * size.
         */
        private float minimum = 1f, maximum = 4f;
        private boolean moving;

        ZoomView() {
            super(NoticePreviewActivity.this);
            setScaleType(ScaleType.MATRIX);
            setBackgroundColor(getColor(R.color.paper));
            scale = new ScaleGestureDetector(getContext(),
                    new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                        @Override public boolean onScale(ScaleGestureDetector detector) {
                            float next = Math.max(minimum, Math.min(maximum,
                                    zoom * detector.getScaleFactor()));
                            matrix.postScale(next / zoom, next / zoom,
                                    detector.getFocusX(), detector.getFocusY());
                            zoom = next;
                            constrain();
                            return true;
                        }
                    });
            taps = new GestureDetector(getContext(),
                    new GestureDetector.SimpleOnGestureListener() {
                        // Returning true on down lets the detector see the rest of the gesture,
                        // which double-tap detection needs.
                        @Override public boolean onDown(MotionEvent event) { return true; }
                        @Override public boolean onDoubleTap(MotionEvent event) {
                            // A double tap past 1.2× the fit scale resets to fit. Otherwise it
                            // zooms around the tap to at least 2.5× fit, or to fill the width if
                            // that is larger, capped at maximum.
                            if (zoom > minimum * 1.2f) {
                                fit();
                            } else {
                                float target = Math.min(maximum, Math.max(minimum * 2.5f,
                                        getWidth() / (float) getDrawable().getIntrinsicWidth()));
                                matrix.postScale(target / zoom, target / zoom,
                                        event.getX(), event.getY());
                                zoom = target;
                                constrain();
                            }
                            return true;
                        }
                    });
        }

        @Override public void setImageBitmap(Bitmap bitmap) {
            super.setImageBitmap(bitmap);
            // Posted because the view may not be laid out yet. fit returns early while width or
            // height is zero, and onSizeChanged calls it again once the size is known.
            post(this::fit);
        }

        @Override protected void onSizeChanged(int width, int height, int oldWidth,
                int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            fit();
        }

        private void fit() {
            if (getDrawable() == null || getWidth() == 0 || getHeight() == 0) return;
            float drawableWidth = getDrawable().getIntrinsicWidth();
            float drawableHeight = getDrawable().getIntrinsicHeight();
            // minimum shows the whole image. For example, a 1080×1920 view and a 540×2400 image
            // give min(2.0, 0.8) = 0.8 and a maximum of max(6.4, 6.0) = 6.4, with the scaled 432
            // px width centered by a 324 px offset.
            minimum = Math.min(getWidth() / drawableWidth, getHeight() / drawableHeight);
            maximum = Math.max(minimum * 8, getWidth() / drawableWidth * 3);
            zoom = minimum;
            matrix.setScale(zoom, zoom);
            matrix.postTranslate((getWidth() - drawableWidth * zoom) / 2f,
                    (getHeight() - drawableHeight * zoom) / 2f);
            setImageMatrix(matrix);
        }

        private void constrain() {
            if (getDrawable() == null) return;
            bounds.set(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
            matrix.mapRect(bounds);
            float dx = 0, dy = 0;
            // Along each axis, content smaller than the view is centered, and larger content is
            // shifted only enough to close a gap at the left/top or right/bottom edge.
            if (bounds.width() < getWidth()) dx = (getWidth() - bounds.width()) / 2f - bounds.left;
            else if (bounds.left > 0) dx = -bounds.left;
            else if (bounds.right < getWidth()) dx = getWidth() - bounds.right;
            if (bounds.height() < getHeight()) dy = (getHeight() - bounds.height()) / 2f - bounds.top;
            else if (bounds.top > 0) dy = -bounds.top;
            else if (bounds.bottom < getHeight()) dy = getHeight() - bounds.bottom;
            matrix.postTranslate(dx, dy);
            setImageMatrix(matrix);
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            if (getDrawable() == null) return true;
            scale.onTouchEvent(event);
            taps.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN -> {
                    x = event.getX();
                    y = event.getY();
                    moving = true;
                }
                case MotionEvent.ACTION_MOVE -> {
                    // Panning needs one pointer and no pinch in progress. x and y are updated on
                    // every move, so each step translates by the delta since the previous event.
                    if (moving && !scale.isInProgress() && event.getPointerCount() == 1) {
                        matrix.postTranslate(event.getX() - x, event.getY() - y);
                        constrain();
                    }
                    x = event.getX();
                    y = event.getY();
                }
                // Once any finger lifts during a pinch, dragging stays off until the next
                // ACTION_DOWN, so the remaining finger does not make the image jump.
                case MotionEvent.ACTION_POINTER_UP -> moving = false;
                case MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> moving = false;
            }
            return true;
        }
    }
}
