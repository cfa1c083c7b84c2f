package com.cyrotor.secretary.ui.tools;

import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.cyrotor.secretary.R;

/**
 * Tool forms as bottom sheets: a page wrapped over a dimmed backdrop, or a dialog docked to the
 * bottom edge. Both use the rounded sheet surface.
 */
public final class ToolFormSheet {
    private ToolFormSheet() {
    }

    /**
     * Puts content in a sheet at the bottom of a dimmed full-screen frame. Tapping the backdrop
     * runs dismiss. The content gets sheet layout params, so callers may resize it afterwards.
     */
    public static View wrap(View content, Runnable dismiss) {
        FrameLayout frame = new FrameLayout(content.getContext());
        frame.setBackgroundColor(Color.argb(82, 0, 0, 0));
        frame.setClickable(true);
        frame.setOnClickListener(view -> dismiss.run());
        // The sheet keeps its own clicks, so taps inside it never reach the backdrop.
        content.setClickable(true);
        if (content.getBackground() == null) content.setBackgroundResource(R.drawable.bg_tool_sheet);
        frame.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        return frame;
    }

    /** Shows the dialog full width at the bottom of the screen; the keyboard resizes it. */
    public static void show(Dialog dialog) {
        dialog.show();
        Window window = dialog.getWindow();
        if (window == null) return;
        window.setBackgroundDrawableResource(R.drawable.bg_tool_sheet);
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.getDecorView().setElevation(0f);
        window.setDimAmount(0.32f);
        int state = window.getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE;
        window.setSoftInputMode(state | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
}
