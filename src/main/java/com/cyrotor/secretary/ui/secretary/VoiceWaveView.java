/*
 * Draws 15 rounded bars, centred in the view, whose heights follow a recording level from 0 to 1.
 * setLevel clamps each sample and lets the bars fall gradually, setActive switches to a low idle
 * height, and setErrorTint changes the colour; each setter redraws.
 */
package com.cyrotor.secretary.ui.secretary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.cyrotor.secretary.R;

/**
 * 纯 View 绘制的录音电平波形。
 */
public final class VoiceWaveView extends View {

    private static final int BAR_COUNT = 15;
    private static final float BAR_WIDTH_DP = 4;
    private static final float BAR_GAP_DP = 5;
    private static final float MIN_BAR_DP = 5;
    private static final float MAX_BAR_DP = 51;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float level;
    private boolean active = true;

    public VoiceWaveView(Context context) {
        this(context, null);
    }

    public VoiceWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(context.getColor(R.color.voiceRecordingText));
    }

    public void setActive(boolean active) {
        this.active = active;
        if (!active) {
            level = 0f;
        }
        invalidate();
    }

    public void setErrorTint(boolean error) {
        paint.setColor(getContext().getColor(error ? R.color.voiceRecordingCancelAccent : R.color.voiceRecordingText));
        invalidate();
    }

    public void setLevel(float level) {
        float next = Math.max(0f, Math.min(1f, level));
        // Peak hold with decay: a silent sample after 1.0 gives 0.62, then 0.38 on the next one.
        this.level = Math.max(next, this.level * 0.62f);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float barWidth = BAR_WIDTH_DP * density;
        float gap = BAR_GAP_DP * density;
        float totalWidth = BAR_COUNT * barWidth + (BAR_COUNT - 1) * gap;
        // The row is 130dp wide (15×4 + 14×5) and is centred horizontally.
        float left = (getWidth() - totalWidth) / 2f;
        // Active bars never drop below 0.14, so the wave stays visible during silence.
        float activeLevel = active ? Math.max(0.14f, level) : 0.08f;
        for (int index = 0; index < BAR_COUNT; index++) {
            // BAR_COUNT / 2 is the integer 7. At level 1, the centre bar is 5 + 46 = 51dp, and bar
            // 0 (wiggle 0.68, envelope 5/12) is about 18dp.
            float center = Math.abs(index - BAR_COUNT / 2) / 12f;
            float envelope = 1f - center;
            float wiggle = index % 2 == 0 ? 0.68f : 1f;
            float heightDp = MIN_BAR_DP + (MAX_BAR_DP - MIN_BAR_DP) * activeLevel * (wiggle * envelope);
            float barHeight = heightDp * density;
            float x = left + index * (barWidth + gap);
            float y = (getHeight() - barHeight) / 2f;
            canvas.drawRoundRect(x, y, x + barWidth, y + barHeight, barWidth / 2f, barWidth / 2f, paint);
        }
    }
}
