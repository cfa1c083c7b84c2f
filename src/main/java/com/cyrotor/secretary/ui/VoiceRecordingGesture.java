package com.cyrotor.secretary.ui;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Hold-to-talk touch handling. Pressing starts a recording (after a long press when a plain tap
 * has its own meaning), moving over the overlay's targets picks send, edit or cancel, and lifting
 * the finger releases with that choice.
 */
public final class VoiceRecordingGesture implements View.OnTouchListener {
    public interface Listener {
        /** Starts recording; false when nothing started (e.g. the permission is being asked). */
        boolean begin();

        boolean isRecording();

        /** True when the transcript fills a text field rather than being sent. */
        boolean isFieldEntry();

        void select(VoiceRecordingOverlay.Action action);

        void release(VoiceRecordingOverlay.Action action);

        void cancel();
    }

    private final VoiceRecordingOverlay overlay;
    private final Listener listener;
    private final boolean tapToEdit;
    private View pressed;
    private boolean started;
    private boolean tapping;
    private float downX;
    private float downY;
    private VoiceRecordingOverlay.Action action = VoiceRecordingOverlay.Action.SEND;
    private final Runnable longPress = () -> {
        tapping = false;
        if (pressed != null) start(pressed);
    };

    public VoiceRecordingGesture(VoiceRecordingOverlay overlay, Listener listener, boolean tapToEdit) {
        this.overlay = overlay;
        this.listener = listener;
        this.tapToEdit = tapToEdit;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN -> {
                if (!view.isEnabled()) return false;
                pressed = view;
                started = false;
                downX = event.getX();
                downY = event.getY();
                view.setPressed(true);
                if (tapToEdit) {
                    tapping = true;
                    view.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                } else {
                    start(view);
                }
            }
            case MotionEvent.ACTION_MOVE -> {
                if (tapping) {
                    int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
                    // A finger that wanders off before the long press is neither a tap nor a hold.
                    if (Math.hypot(event.getX() - downX, event.getY() - downY) > slop) end(view);
                } else if (started && listener.isRecording()) {
                    VoiceRecordingOverlay.Action next = overlay.select(event.getRawX(), event.getRawY());
                    if (next != action) {
                        action = next;
                        listener.select(next);
                    }
                }
            }
            case MotionEvent.ACTION_UP -> {
                boolean tap = tapping;
                boolean release = started && listener.isRecording();
                end(view);
                if (tap) view.performClick();
                else if (release) listener.release(action);
            }
            case MotionEvent.ACTION_CANCEL -> {
                boolean recording = started && listener.isRecording();
                end(view);
                if (recording) listener.cancel();
            }
            default -> {
            }
        }
        return true;
    }

    private void start(View view) {
        action = VoiceRecordingOverlay.Action.SEND;
        if (!listener.begin()) {
            view.setPressed(false);
            return;
        }
        started = true;
        // Scrolling parents must not take the gesture while the finger picks a target.
        if (view.getParent() != null) view.getParent().requestDisallowInterceptTouchEvent(true);
        overlay.show(view, listener.isFieldEntry());
    }

    private void end(View view) {
        view.removeCallbacks(longPress);
        view.setPressed(false);
        tapping = false;
        started = false;
        pressed = null;
    }
}
