package com.cyrotor.secretary.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cyrotor.secretary.R;

/**
 * The round secretary microphone of the home dock and the detail action bar. Holding it records
 * (the voice controller drives it); while recording it shows the live microphone glyph.
 */
public final class SecretaryMicrophone extends FrameLayout {
    private final ImageView icon;
    private boolean recording;

    public SecretaryMicrophone(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.drawable.bg_secretary_mic_outline);
        setForeground(context.getDrawable(R.drawable.bg_secretary_mic_feedback));
        setClickable(true);
        setFocusable(true);
        if (getContentDescription() == null) setContentDescription(context.getString(R.string.hold_to_speak));
        icon = new ImageView(context);
        icon.setImageResource(R.drawable.ic_secretary_mic);
        icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        int size = Math.round(28 * getResources().getDisplayMetrics().density);
        addView(icon, new LayoutParams(size, size, Gravity.CENTER));
    }

    public void setRecording(boolean recording) {
        if (this.recording == recording) return;
        this.recording = recording;
        setActivated(recording);
        icon.setImageResource(recording ? R.drawable.ic_mic_on : R.drawable.ic_secretary_mic);
    }
}
