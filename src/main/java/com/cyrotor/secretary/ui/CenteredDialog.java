/*
 * Gives dialogs one common window: card background, centered, no decor elevation, width capped,
 * light dim and resizing for the keyboard. The subclass reapplies these settings on every onStart,
 * and AlertDialogs get them through show. showInput builds an input dialog whose button listeners
 * are attached only after it is shown, so its positive button does not close it automatically.
 */
package com.cyrotor.secretary.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.cyrotor.secretary.R;

import java.util.function.Consumer;

/** 居中对话框：统一窗口背景、居中显示、去除阴影并限制宽度。 */
public final class CenteredDialog extends AppCompatDialog {
    /**
     * The no-title feature is requested in the constructor, before any content is set, because
     * window features cannot be requested afterward.
     */
    public CenteredDialog(Context context) {
        super(context);
        // 无标题窗口。
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onStart() {
        // Runs on every start, so a dialog shown again gets the same window settings.
        super.onStart();
        applyWindow(this);
    }

    /**
     * Window settings are applied after dialog.show(), once the dialog has been created, so they
     * are layered on top of its own setup.
     */
    public static void show(AlertDialog dialog) {
        dialog.show();
        applyWindow(dialog);
    }

    /** 带可选说明文字的单输入框对话框，确认按钮点击后不自动关闭。 */
    public static void showInput(
            Context context,
            int titleRes,
            String message,
            int positiveRes,
            boolean dangerousPositive,
            EditText input,
            Consumer<AlertDialog> positiveAction) {
        showInput(context, titleRes, message, positiveRes, dangerousPositive, input,
                positiveAction, 0, null);
    }

    public static void showInput(
            Context context,
            int titleRes,
            String message,
            int positiveRes,
            boolean dangerousPositive,
            EditText input,
            Consumer<AlertDialog> positiveAction,
            int neutralRes,
            Consumer<AlertDialog> neutralAction) {
        // The body has 24dp sides and 8dp top padding. The input view is added directly, so it
        // must not already have a parent.
        float density = context.getResources().getDisplayMetrics().density;
        int horizontal = Math.round(24 * density);
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(horizontal, Math.round(8 * density), horizontal, 0);
        // A null message skips the hint entirely; an empty string still adds an empty hint view.
        if (message != null) {
            TextView hint = new TextView(context);
            hint.setText(message);
            hint.setTextSize(14);
            hint.setTextColor(context.getColor(R.color.muted));
            LinearLayout.LayoutParams hintLayout = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            hintLayout.bottomMargin = Math.round(12 * density);
            body.addView(hint, hintLayout);
        }
        body.addView(input, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // Positive and neutral buttons start with null listeners and get their own click handlers
        // once shown. That bypasses the automatic dismissal, so positiveAction must close the
        // dialog itself; Cancel keeps the default close.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setView(body)
                .setNegativeButton(R.string.cancel_sheet, null)
                .setPositiveButton(positiveRes, null);
        if (neutralRes != 0) {
            builder.setNeutralButton(neutralRes, null);
        }
        AlertDialog dialog = builder.create();
        // getButton only returns the buttons after the dialog is shown, which is why they are
        // wired in this listener.
        dialog.setOnShowListener(shown -> {
            Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positive.setTextColor(context.getColor(
                    dangerousPositive ? R.color.danger : R.color.ink));
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setTextColor(context.getColor(R.color.muted));
            positive.setOnClickListener(v -> positiveAction.accept(dialog));
            // A nonzero neutralRes requires a non-null neutralAction, as it is wired without a
            // check.
            if (neutralRes != 0) {
                Button neutral = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                neutral.setTextColor(context.getColor(R.color.muted));
                neutral.setOnClickListener(v -> neutralAction.accept(dialog));
            }
        });
        show(dialog);
    }

    private static void applyWindow(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window == null) return;
        DisplayMetrics metrics = dialog.getContext().getResources().getDisplayMetrics();
        // The margin is 48dp but at most a quarter of the screen width, and the width is capped at
        // 400dp. At 1080px and density 3 the margin is 144px and the width 936px; at 480px and
        // density 1 the width is 400px.
        int margin = Math.min(Math.round(48 * metrics.density), metrics.widthPixels / 4);
        int width = Math.min(
                metrics.widthPixels - margin,
                Math.round(400 * metrics.density));
        window.setBackgroundDrawableResource(R.drawable.bg_today_card);
        window.getDecorView().setElevation(0f);
        window.setGravity(Gravity.CENTER);
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setDimAmount(0.32f);
        // Keeps the state bits of the soft input mode and replaces the adjust bits with resize, so
        // the dialog shrinks above the keyboard.
        int state = window.getAttributes().softInputMode
                & WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE;
        window.setSoftInputMode(state | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
}
