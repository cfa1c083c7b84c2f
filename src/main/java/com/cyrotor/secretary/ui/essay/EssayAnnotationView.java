/*
 * Shows a page bitmap with essay annotations drawn over it and turns touch into zoom, pan, mark
 * dragging, mark placement and selection. The page is fit-centered in the view, then scaled by
 * zoom (1 to 4) and shifted by panX/panY. displayedImageRect computes that rectangle, and drawing,
 * hit testing, dragging and placement all convert through it, because mark bounds are kept as
 * fractions of the page. onTouchEvent feeds both gesture detectors first and then runs its own
 * state machine over the pointer-tracking, drag-target and tap fields. Dragging or placing a mark
 * changes the Mark object in place and is reported through the change listener.
 */
package com.cyrotor.secretary.ui.essay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

public class EssayAnnotationView extends View {
    public interface OnAnnotationSelectedListener { void onAnnotationSelected(int group, int mark); }
    public interface OnAnnotationChangedListener { void onAnnotationChanged(); }
    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 4f;

    /**
     * Result of a hit test: group and mark indices, with number set when a group's number label
     * was hit; for a label the mark may be -1 (see numbered).
     */
    private record Target(int group, int mark, boolean number) {}

    private Bitmap bitmap;
    private final List<EssayAnnotation> annotations = new ArrayList<>();
    private OnAnnotationSelectedListener selectionListener;
    private OnAnnotationChangedListener changeListener;
    /**
     * Index of the selected annotation group, or -1; the renderer receives it to highlight that
     * group.
     */
    private int selected = -1;
    /**
     * Last position used for incremental pan and drag deltas: one pointer's position, or the
     * centroid of all pointers while several are down.
     */
    private float previousX;
    private float previousY;
    /**
     * Where the first pointer went down; the distance from here decides whether the gesture still
     * counts as a tap.
     */
    private float downX;
    private float downY;
    /**
     * Set once the gesture stops being a tap, either by moving past slop or by adding a second
     * finger. It blocks tap handling on ACTION_UP and triggers the change callback after a mark
     * drag.
     */
    private boolean moving;
    /**
     * Pointer followed for single-finger moves, so lifting one finger of several does not make the
     * tracked position jump.
     */
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    private boolean visible = true;
    /**
     * While placementMode is on, the next tap sets the bounds of mark placementMark in group
     * placementGroup instead of selecting anything.
     */
    private boolean placementMode;
    private int placementGroup = -1;
    private int placementMark = -1;
    private float zoom = MIN_ZOOM;
    private float panX;
    private float panY;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    /**
     * True when the scale detector changed zoom during the current event. zoomAround has then
     * already moved the page with the pinch focus, so ACTION_MOVE skips its own pan to avoid
     * applying the movement twice.
     */
    private boolean scaledThisEvent;
    /**
     * Set by a double tap so that its ACTION_UP is not also handled as a single tap; it is reset
     * at each ACTION_DOWN.
     */
    private boolean doubleTapConsumed;
    private final int touchSlop;
    /**
     * Mark being dragged, chosen at ACTION_DOWN; -1 when the touch started off a mark or on a
     * number label.
     */
    private int movingGroup = -1;
    private int movingMark = -1;

    public EssayAnnotationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override public boolean onScale(ScaleGestureDetector detector) {
                        // Passing previousX/Y as the old focus makes the page follow the pinch
                        // centroid as well as scale: the page point under the previous centroid
                        // ends up under the new focus.
                        scaledThisEvent = zoomAround(detector.getScaleFactor(), detector.getFocusX(),
                                detector.getFocusY(), previousX, previousY);
                        return true;
                    }
                });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // GestureDetector only reports later taps and double taps for a gesture whose down
            // event was accepted, so this returns true.
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                // With a click listener set, a confirmed single tap on the page becomes a click.
                return hasOnClickListeners() && isEnabled() && bitmap != null && !moving && performClick();
            }
            @Override public boolean onDoubleTap(MotionEvent e) {
                doubleTapConsumed = true; toggleZoomAt(e.getX(), e.getY()); return true;
            }
            @Override public boolean onDoubleTapEvent(MotionEvent e) { return true; }
        });
    }

    public void setOnAnnotationSelectedListener(OnAnnotationSelectedListener value) { selectionListener = value; }
    public void setOnAnnotationChangedListener(OnAnnotationChangedListener value) { changeListener = value; }

    public void setBitmap(Bitmap value) { setBitmap(value, MIN_ZOOM); }
    void setBitmap(Bitmap value, float fittedZoom) {
        // A replaced bitmap is recycled, so the view takes ownership of bitmaps handed to it;
        // passing the same bitmap again keeps it alive.
        if (bitmap != null && bitmap != value && !bitmap.isRecycled()) bitmap.recycle();
        bitmap = value;
        // fittedZoom is clamped to 1..4, so 6 becomes 4, and the pan is reset so the new page
        // starts centered.
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, fittedZoom));
        panX = 0f; panY = 0f;
        invalidate();
    }

    float zoom() { return zoom; }
    void toggleZoom() { toggleZoomAt(getWidth() / 2f, getHeight() / 2f); }

    private void toggleZoomAt(float x, float y) {
        // At minimum zoom the factor doubles the zoom; otherwise it returns to 1, for example 1/3
        // at zoom 3. The tap point is both the old and the new focus, so the pixel under it stays
        // put.
        float factor = zoom <= MIN_ZOOM ? 2f : MIN_ZOOM / zoom;
        zoomAround(factor, x, y, x, y);
    }

    public void setVisibleAnnotations(boolean value) {
        visible = value;
        // Placement is abandoned while annotations are hidden.
        if (!value) cancelPlacement();
        invalidate();
    }

    public void setAnnotations(List<EssayAnnotation> value) {
        cancelPlacement();
        annotations.clear();
        if (value != null) annotations.addAll(value);
        // Keeps the selection in range for the new list: selected 5 with 3 groups becomes 2, an
        // empty list gives -1, and -1 stays -1.
        selected = annotations.isEmpty() ? -1 : Math.min(selected, annotations.size() - 1);
        invalidate();
    }

    public void startPlacement(int group, int mark) {
        // Out-of-range indices are ignored and leave the mode unchanged. The group is selected so
        // that it stays highlighted while the view waits for the tap.
        if (group < 0 || group >= annotations.size() || mark < 0
                || mark >= annotations.get(group).marks.size()) return;
        selected = group;
        placementGroup = group;
        placementMark = mark;
        placementMode = true;
        invalidate();
    }

    public void clearBitmap() {
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
        bitmap = null;
        invalidate();
    }

    public boolean isPlacementMode() { return placementMode; }

    private void cancelPlacement() {
        placementMode = false;
        placementMark = -1;
        placementGroup = -1;
        invalidate();
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Pan limits depend on the view size, so they are applied again after a resize.
        clampPan();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF bounds = displayedImageRect();
        if (bitmap != null) {
            Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(bitmap, null, bounds, imagePaint);
            // Annotations are drawn only over a present bitmap and only while visible, inside the
            // displayed rectangle so they zoom and pan with the page.
            if (visible) EssayAnnotationRenderer.drawAnnotations(canvas, bounds, annotations, selected);
        }
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        scaledThisEvent = false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) doubleTapConsumed = false;
        // Both detectors run before the switch, so scaledThisEvent and doubleTapConsumed already
        // reflect this event when the cases below read them.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN -> {
                activePointerId = event.getPointerId(0);
                downX = previousX = event.getX(0);
                downY = previousY = event.getY(0);
                moving = false;
                // A touch that starts on a mark, not on a number label, makes that mark the drag
                // target. The drag itself waits in ACTION_MOVE until the finger passes touch slop.
                Target hit = targetAt(displayedImageRect(), downX, downY);
                movingGroup = hit != null && !hit.number() ? hit.group() : -1;
                movingMark = movingGroup >= 0 ? hit.mark() : -1;
                // Only a zoomed page keeps the parent from intercepting drags.
                requestParentIntercept(zoom > MIN_ZOOM);
                return true;
            }
            case MotionEvent.ACTION_POINTER_DOWN -> {
                moving = true;
                movingMark = -1;
                movingGroup = -1;  // pinch supersedes single-mark editing
                requestParentIntercept(true);
                // Tracking switches to the centroid, so the next multi-finger move pans by how far
                // the centroid moves.
                previousX = centroidX(event);
                previousY = centroidY(event);
                return true;
            }
            case MotionEvent.ACTION_POINTER_UP -> {
                moving = true;
                int raised = event.getActionIndex();
                // If the primary pointer lifts, tracking moves to another pointer. previousX/Y are
                // reset to the remaining pointer, or their centroid, so the page does not jump.
                int replacement = raised == 0 ? 1 : 0;
                activePointerId = event.getPointerId(replacement);
                int remaining = event.getPointerCount() - 1;
                // The centroid still includes the lifted pointer, so it is removed. Three pointers
                // at x 0, 30 and 60 have centroid 30; lifting the one at 60 gives (30*3 - 60)/2 =
                // 15. With one pointer left, that pointer's own position is used.
                previousX = remaining > 1
                        ? (centroidX(event) * (remaining + 1) - event.getX(raised)) / remaining
                        : event.getX(replacement);
                previousY = remaining > 1
                        ? (centroidY(event) * (remaining + 1) - event.getY(raised)) / remaining
                        : event.getY(replacement);
                return true;
            }
            case MotionEvent.ACTION_MOVE -> {
                // Two or more fingers pan by centroid movement, except when a pinch already zoomed
                // and placed the page in this event.
                if (event.getPointerCount() > 1) {
                    requestParentIntercept(true);
                    float centerX = centroidX(event);
                    float centerY = centroidY(event);
                    if (!scaledThisEvent) {
                        panX += centerX - previousX;
                        panY += centerY - previousY;
                        clampPan();
                        invalidate();
                    }
                    previousX = centerX;
                    previousY = centerY;
                    moving = true;
                    return true;
                }
                // Falls back to index 0 if the tracked pointer is not in this event.
                int index = event.findPointerIndex(activePointerId);
                if (index < 0) index = 0;
                float x = event.getX(index);
                float y = event.getY(index);
                // A mark drag starts only after the finger passes touch slop from the down point;
                // once moving is set it continues without checking slop again.
                if (movingGroup >= 0 && movingMark >= 0
                        && (moving || Math.hypot(x - downX, y - downY) > touchSlop)) {
                    moving = true;
                    RectF base = displayedImageRect();
                    EssayAnnotation.Mark mark = annotations.get(movingGroup).marks.get(movingMark);
                    // Pixel deltas are divided by the displayed page size to become page
                    // fractions; the Math.max(1, ...) avoids dividing by zero when no page is
                    // shown. For example, a 50 px move on a 1000 px wide page moves the mark by
                    // 0.05.
                    float width = Math.max(1f, base.width());
                    float height = Math.max(1f, base.height());
                    mark.bounds.offset((x - previousX) / width, (y - previousY) / height);
                    // A dragged mark counts as located, which also makes it hittable in targetAt.
                    mark.locationStatus = "FOUND";
                    // Push the mark back inside the page if it crossed an edge.
                    float shiftX = mark.bounds.left < 0f ? -mark.bounds.left
                            : mark.bounds.right > 1f ? 1f - mark.bounds.right : 0f;
                    float shiftY = mark.bounds.top < 0f ? -mark.bounds.top
                            : mark.bounds.bottom > 1f ? 1f - mark.bounds.bottom : 0f;
                    // Example: left at -0.02 shifts the mark by +0.02, keeping its size.
                    mark.bounds.offset(shiftX, shiftY);
                    previousX = x;
                    previousY = y;
                    invalidate();
                    requestParentIntercept(true);
                    return true;
                }
                // When zoomed, one finger pans the page after touch slop and ancestors are kept
                // from intercepting; at minimum zoom the parent may take the gesture.
                if (zoom > MIN_ZOOM) {
                    requestParentIntercept(true);
                    if (!moving && Math.hypot(x - downX, y - downY) > touchSlop) moving = true;
                    if (moving) {
                        panX += x - previousX;
                        panY += y - previousY;
                        clampPan();
                        invalidate();
                    }
                } else {
                    requestParentIntercept(false);
                    // Past a small distance the gesture no longer counts as a tap.
                    if (Math.hypot(x - downX, y - downY) > dp(8f)) moving = true;
                }
                previousX = x;
                previousY = y;
                return true;
            }
            case MotionEvent.ACTION_UP -> {
                requestParentIntercept(false);
                // A tap is handled here only when no click listener is set, because
                // onSingleTapConfirmed turns taps into clicks otherwise. It also requires a
                // gesture that never moved, was not a double tap, and lifted within 12 dp of the
                // down point.
                if (!hasOnClickListeners() && !moving && !doubleTapConsumed
                        && Math.hypot(event.getX() - downX, event.getY() - downY) < dp(12f))
                    handleTap(event.getX(), event.getY());
                // A mark drag is reported once, on lift, rather than on every move.
                if (moving && movingGroup >= 0 && changeListener != null) changeListener.onAnnotationChanged();
                movingMark = -1;
                movingGroup = -1;
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                return true;
            }
            case MotionEvent.ACTION_CANCEL -> {
                requestParentIntercept(false);
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                // A cancelled gesture clears moving and the drag target, so neither a tap nor a
                // change callback follows.
                moving = false;
                movingMark = -1;
                movingGroup = -1;
                return true;
            }
        }
        return true;
    }

    /**
     * Scales about a focus point and returns whether the zoom actually changed. The page point
     * that was at (oldX, oldY) lands at (focusX, focusY). The factor is cut to the 1..4 range, so
     * at zoom 4 a factor of 1.5 applies 1 and returns false.
     */
    private boolean zoomAround(float factor, float focusX, float focusY, float oldX, float oldY) {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) return false;
        RectF before = displayedImageRect();
        float newZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom * factor));
        float applied = newZoom / zoom;
        if (Math.abs(applied - 1f) < 0.0001f) return false;
        float width = before.width() * applied;
        float height = before.height() * applied;
        // Keep the page pixel under the gesture/double-tap fixed.
        float left = focusX + (before.left - oldX) * applied;
        float top = focusY + (before.top - oldY) * applied;
        zoom = newZoom;
        // Pan is stored relative to the centered position, so the new left/top are turned back
        // into pan by subtracting where a centered page of this size would sit. Example: a 1000 px
        // view, page left 0, focus 500, factor 2 gives left -500 and fitLeft -500, so panX is 0.
        float fitLeft = (getWidth() - width) / 2f;
        float fitTop = (getHeight() - height) / 2f;
        panX = left - fitLeft;
        panY = top - fitTop;
        clampPan();
        invalidate();
        return true;
    }

    private void clampPan() {
        // Without a page or a view size, or at minimum zoom, the page is always centered.
        if (bitmap == null || getWidth() == 0 || getHeight() == 0 || zoom <= MIN_ZOOM) {
            panX = 0f;
            panY = 0f;
            return;
        }
        // Uses the same fit scale as displayedImageRect, so the limits match the zoomed page size
        // on screen.
        float base = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        float width = bitmap.getWidth() * base * zoom;
        float height = bitmap.getHeight() * base * zoom;
        panX = clampAxis(panX, getWidth(), width);
        panY = clampAxis(panY, getHeight(), height);
    }

    /**
     * Limits the pan on one axis, and centers a page that is no larger than the viewport. Example:
     * with a 1000 px viewport and a 2000 px page, fitStart is -500, so the pan ranges over
     * -500..500. A pan of 500 puts the page's left edge at 0, and -500 puts its right edge at
     * 1000.
     */
    private float clampAxis(float value, float viewportSize, float imageSize) {
        if (imageSize <= viewportSize) return 0f;
        float fitStart = (viewportSize - imageSize) / 2f;
        // Allow exactly enough travel to reveal either page edge, but no more.
        float minimum = viewportSize - fitStart - imageSize;
        float maximum = -fitStart;
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * With true, ancestors may not intercept the rest of this touch stream; false hands that
     * choice back to them.
     */
    private void requestParentIntercept(boolean disallow) {
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(disallow);
    }

    /**
     * Mean pointer position, used as the anchor for pan and pinch.
     */
    private float centroidX(MotionEvent event) {
        float total = 0f;
        for (int i = 0; i < event.getPointerCount(); i++) total += event.getX(i);
        return total / event.getPointerCount();
    }

    private float centroidY(MotionEvent event) {
        float total = 0f;
        for (int i = 0; i < event.getPointerCount(); i++) total += event.getY(i);
        return total / event.getPointerCount();
    }

    /**
     * Either completes a pending placement or selects the annotation under the tap. Selection
     * needs a selection listener, and a miss changes nothing.
     */
    private void handleTap(float x, float y) {
        RectF bounds = displayedImageRect();
        if (placementMode) {
            if (!bounds.contains(x, y)) return;  // ignore taps outside the displayed page
            // The tap point becomes the mark's center, in page fractions.
            float centerX = (x - bounds.left) / bounds.width();
            float centerY = (y - bounds.top) / bounds.height();
            // Half sizes aim at 48 x 22 px on screen, bounded in page fractions: a 1000 px wide
            // page gives 48/1000 = 0.048, capped to 0.045, and a 2000 px page gives 0.024. Near an
            // edge the box is clipped rather than shifted, so it can come out smaller.
            float halfWidth = Math.max(0.018f, Math.min(0.045f,
                    48f / Math.max(1f, bounds.width())));
            float halfHeight = Math.max(0.008f, Math.min(0.025f,
                    22f / Math.max(1f, bounds.height())));
            float left = Math.max(0f, centerX - halfWidth);
            float top = Math.max(0f, centerY - halfHeight);
            float right = Math.min(1f, centerX + halfWidth);
            float bottom = Math.min(1f, centerY + halfHeight);
            if (placementGroup < 0 || placementMark < 0 || placementGroup >= annotations.size()
                    || placementMark >= annotations.get(placementGroup).marks.size()) return;
            EssayAnnotation.Mark mark = annotations.get(placementGroup).marks.get(placementMark);
            mark.bounds = new RectF(left, top, right, bottom);
            mark.locationStatus = "FOUND";
            placementMode = false;
            placementMark = -1;
            placementGroup = -1;
            invalidate();
            if (changeListener != null) changeListener.onAnnotationChanged();
            return;
        }
        Target hit = targetAt(bounds, x, y);
        if (hit != null && selectionListener != null) {
            // The whole group becomes selected, while the listener also receives the mark index,
            // which is -1 for a label in a commented group.
            selected = hit.group();
            invalidate();
            selectionListener.onAnnotationSelected(hit.group(), hit.mark());
        }
    }

    /**
     * Hit test in view coordinates, returning null while hidden, while placing, or without a page.
     * A point inside a number label wins at once. Otherwise the nearest located mark or label
     * within 12 dp wins, measured from the mark's touch rectangle or the circle's edge, so a point
     * inside a mark has distance 0.
     */
    private Target targetAt(RectF bounds, float x, float y) {
        if (!visible || placementMode || bounds.isEmpty()) return null;
        List<EssayAnnotationRenderer.NumberLabel> labels =
                EssayAnnotationRenderer.numberLabels(bounds, annotations);
        // A direct hit on a number label wins over any mark underneath it.
        for (EssayAnnotationRenderer.NumberLabel label : labels)
            if (label.contains(x, y)) return numbered(label);
        float best = dp(12f);
        Target result = null;
        // Walking from the last group and mark with a strict < keeps the first candidate at a
        // given distance, so among overlapping marks the highest indices win.
        for (int group = annotations.size() - 1; group >= 0; group--) {
            List<EssayAnnotation.Mark> marks = annotations.get(group).marks;
            for (int mark = marks.size() - 1; mark >= 0; mark--) {
                EssayAnnotation.Mark value = marks.get(mark);
                if (!"FOUND".equals(value.locationStatus)) continue;  // only located marks can be hit
                RectF marker = EssayAnnotationRenderer.markTouchBounds(bounds, value);
                float dx = Math.max(0f, Math.max(marker.left - x, x - marker.right));
                float dy = Math.max(0f, Math.max(marker.top - y, y - marker.bottom));
                float distance = (float) Math.hypot(dx, dy);
                if (distance < best) {
                    best = distance;
                    result = new Target(group, mark, false);
                }
            }
        }
        // Number labels also get a touch margin around their circle.
        for (EssayAnnotationRenderer.NumberLabel label : labels) {
            // Distance from the circle's edge; a label must be strictly closer than the best mark
            // to replace it.
            float distance = (float) Math.hypot(x - label.x(), y - label.y()) - label.radius();
            if (distance < best) {
                best = distance;
                result = numbered(label);
            }
        }
        return result;
    }

    /**
     * In a group without a comment, the label stands for the group's first located mark;
     * otherwise, or when no mark is located, the mark is -1. number=true keeps ACTION_DOWN from
     * starting a drag on it.
     */
    private Target numbered(EssayAnnotationRenderer.NumberLabel label) {
        EssayAnnotation item = annotations.get(label.group());
        if (!item.commentPresent) {
            for (int index = 0; index < item.marks.size(); index++) {
                if ("FOUND".equals(item.marks.get(index).locationStatus))
                    return new Target(label.group(), index, true);
            }
        }
        return new Target(label.group(), -1, true);
    }

    /**
     * Fit-center scale times zoom, offset by pan; the rectangle is empty without a page or a view
     * size. Example: a 1080x1920 view and a 2160x2880 bitmap give scale min(0.5, 0.667) = 0.5,
     * which at zoom 1 and no pan places a 1080x1440 page at top 240.
     */
    private RectF displayedImageRect() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) return new RectF();
        float scale = Math.min(getWidth() / (float) bitmap.getWidth(),
                getHeight() / (float) bitmap.getHeight()) * zoom;
        float width = bitmap.getWidth() * scale;
        float height = bitmap.getHeight() * scale;
        float left = (getWidth() - width) / 2f + panX;
        float top = (getHeight() - height) / 2f + panY;
        return new RectF(left, top, left + width, top + height);
    }

    /**
     * Converts dp to pixels with the display density, so tap distances keep the same physical size
     * on every screen.
     */
    private float dp(float value) { return value * getResources().getDisplayMetrics().density; }
}
