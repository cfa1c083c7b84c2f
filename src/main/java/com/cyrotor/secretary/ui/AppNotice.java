/*
 * Shows one transient message bar at the bottom of an Activity's or Dialog's content frame,
 * optionally with a single action button. Every showing entry checks its input and moves onto the
 * main thread through a shared main-looper Handler before reaching attach. attach removes any
 * earlier notice found by the string tag, builds the bar, fades it in and schedules an
 * auto-dismiss. The bottom margin is recomputed from insets, the keyboard, a toolbar and dialog
 * buttons, both when insets arrive and on every global layout. The pending auto-dismiss Runnable
 * is kept as a view tag, so replacement or manual dismissal can cancel it.
 */
package com.cyrotor.secretary.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.cyrotor.secretary.R;

public final class AppNotice {
    /**
     * Marks the notice view inside the content frame; attach removes any existing one first, so
     * each frame shows at most one.
     */
    private static final String TAG = "app-notice";
    /**
     * Plain notices stay 4 seconds; notices given a label stay 5.5 seconds.
     */
    private static final long DURATION = 4000L;
    private static final long ACTION_DURATION = 5500L;
    /**
     * Used both to post work from other threads and to schedule auto-dismissal; removeCallbacks
     * only works through this same handler.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private AppNotice() {
    }

    public static void show(Activity activity, String message, boolean error) {
        show(activity, message, error, null, null);
    }

    /** 沿 ContextWrapper 链向下查找宿主 Activity，找不到时返回 null。 */
    private static Activity activityOf(Context ctx) {
        while (ctx instanceof ContextWrapper wrapper) {
            if (wrapper instanceof Activity activity) return activity;
            ctx = wrapper.getBaseContext();
        }
        return null;
    }

    /**
     * A context with no Activity underneath, such as the application context, resolves to null,
     * and the notice is then dropped.
     */
    public static void show(Context context, String message, boolean error) {
        show(activityOf(context), message, error, null, null);
    }

    /** 在 dialog 自身窗口的 content 视图中显示 notice。 */
    public static void show(Dialog dialog, String message, boolean error) {
        if (dialog == null || message == null || message.isBlank()) return;
        // The dialog may close before a posted run arrives, so showing state and window are
        // checked again inside the Runnable.
        Runnable display = () -> {
            if (!dialog.isShowing() || dialog.getWindow() == null) return;
            ViewGroup content = dialog.getWindow().findViewById(android.R.id.content);
            if (content == null) return;
            attach(dialog.getContext(), content, message, error, null, null);
        };
        // On the main thread the notice attaches immediately; from any other thread it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) display.run();
        else MAIN.post(display);
    }

    public static void show(Activity activity, View anchor, View cardView, String message, boolean error) {
        show(activity, message, error, null, null);
    }

    /**
     * Non-error notice with a button; the button appears only when both label and action are
     * given.
     */
    public static void action(Activity activity, String message, String label, Runnable action) {
        show(activity, message, false, label, action);
    }

    /** 红色错误 notice，附带一个操作按钮。 */
    public static void errorAction(Activity activity, String message, String label, Runnable action) {
        show(activity, message, true, label, action);
    }

    /**
     * Same main-thread handoff and re-checks as the Dialog show, but with the red error background
     * and an action button.
     */
    public static void errorAction(Dialog dialog, String message, String label, Runnable action) {
        if (dialog == null || message == null || message.isBlank()) return;
        Runnable display = () -> {
            if (!dialog.isShowing() || dialog.getWindow() == null) return;
            ViewGroup content = dialog.getWindow().findViewById(android.R.id.content);
            if (content == null) return;
            attach(dialog.getContext(), content, message, true, label, action);
        };
        if (Looper.myLooper() == Looper.getMainLooper()) display.run();
        else MAIN.post(display);
    }

    public static void action(Activity activity, View anchor, View cardView, String message, String label, Runnable action) {
        show(activity, message, false, label, action);
    }

    /**
     * Animates out the current notice and cancels its timer; does nothing when none is showing.
     */
    public static void dismiss(Activity activity) {
        if (activity == null) return;
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) return;
        View notice = content.findViewWithTag(TAG);
        if (notice != null) dismiss(content, notice);
    }

    private static void show(Activity activity, String message, boolean error, String label, Runnable action) {
        // Blank or null messages are ignored; lifecycle checks wait until attach, because a posted
        // run may arrive after the Activity finishes.
        if (activity == null || message == null || message.isBlank()) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            attach(activity, message, error, label, action);
        } else {
            MAIN.post(() -> attach(activity, message, error, label, action));
        }
    }

    private static void attach(Activity activity, String message, boolean error, String label, Runnable action) {
        // A finishing or destroyed Activity gets no notice, which guards posted runs that arrive
        // late.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) return;
        attach(activity, content, message, error, label, action);
    }

    /**
     * The context may be a dialog's context as well as an Activity; it is used only for views,
     * colors and sizes.
     */
    private static void attach(Context activity, ViewGroup content, String message, boolean error, String label, Runnable action) {
        View previous = content.findViewWithTag(TAG);
        // The earlier notice is removed at once, without animation, and its timer is cancelled
        // first so no stale callback keeps pointing at the removed view.
        if (previous != null) {
            cancelAuto(previous);
            content.removeView(previous);
        }

        LinearLayout notice = new LinearLayout(activity);
        notice.setTag(TAG);
        notice.setOrientation(LinearLayout.HORIZONTAL);
        notice.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(activity.getColor(error ? R.color.noticeDanger : R.color.noticeBackground));
        background.setCornerRadius(dp(activity, 12));
        notice.setBackground(background);
        int horizontal = dp(activity, 16);
        notice.setPadding(horizontal, dp(activity, 13), horizontal, dp(activity, 13));

        TextView text = new TextView(activity);
        text.setText(message);
        text.setTextColor(activity.getColor(R.color.noticeText));
        text.setTextSize(15);
        text.setMaxLines(3);
        // Zero width with weight 1 lets the message take the remaining row width while the action
        // keeps its natural width.
        notice.addView(text, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        if (label != null && !label.isBlank() && action != null) {
            TextView actionView = new TextView(activity);
            actionView.setText(label);
            // Gives the action a ripple background, the minimum touch size and a color that turns
            // muted when disabled.
            ActionUi.text(actionView, R.color.noticeText);
            actionView.setGravity(Gravity.CENTER);
            actionView.setTextSize(15);
            actionView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            // Padding is set after the style call so the background's padding does not replace
            // this 16dp gap from the message.
            actionView.setPadding(dp(activity, 16), 0, 0, 0);
            // The action runs before the dismissal starts, and the dismissal also cancels the
            // auto-dismiss timer.
            actionView.setOnClickListener(v -> {
                action.run();
                dismiss(content, notice);
            });
            notice.addView(actionView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        // Tapping anywhere else on the bar dismisses it early.
        notice.setOnClickListener(v -> dismiss(content, notice));

        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        int margin = dp(activity, 14);
        // 底边距随系统栏、输入法、工具栏与对话框按钮的位置更新。
        WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(content);
        // Root insets can be null before the view is attached; noticeBottomGap then counts no
        // system inset until the listeners update it.
        int toastBottomMargin = noticeBottomGap(content, rootInsets, margin);
        layout.setMargins(
                margin,
                0,
                margin,
                toastBottomMargin);
        ViewCompat.setOnApplyWindowInsetsListener(notice, (view, insets) -> {
            // The cast relies on the FrameLayout params set when the notice is added.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
            lp.bottomMargin = noticeBottomGap(content, insets, margin);
            view.setLayoutParams(lp);
            return insets;
        });
        content.addView(notice, layout);
        notice.setElevation(dp(activity, 4));
        // Asks for an insets pass now, so the listener above runs once the notice is in the
        // hierarchy.
        ViewCompat.requestApplyInsets(notice);
        // Screen readers announce the message without interrupting current speech.
        notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        ViewTreeObserver observer = content.getViewTreeObserver();
        // Catches changes that insets do not report, such as the toolbar appearing or dialog
        // buttons moving. Params are set only when the margin changes, since each set triggers
        // another layout and this listener again.
        ViewTreeObserver.OnGlobalLayoutListener observeButtons = () -> {
            FrameLayout.LayoutParams activeToast = (FrameLayout.LayoutParams) notice.getLayoutParams();
            int nextMargin = noticeBottomGap(content, ViewCompat.getRootWindowInsets(content), margin);
            if (activeToast.bottomMargin != nextMargin) {
                activeToast.bottomMargin = nextMargin;
                notice.setLayoutParams(activeToast);
            }
        };
        observer.addOnGlobalLayoutListener(observeButtons);
        notice.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                // The observer is fetched again and checked alive, because a ViewTreeObserver
                // obtained earlier can become dead.
                ViewTreeObserver current = view.getViewTreeObserver();
                if (current.isAlive()) current.removeOnGlobalLayoutListener(observeButtons);
            }
        });
        // Starts transparent and 10dp low, then slides up and fades in over 180ms.
        notice.setAlpha(0f);
        notice.setTranslationY(dp(activity, 10));
        notice.animate().alpha(1f).translationY(0f).setDuration(180).start();
        // 自动关闭句柄存入 tag，替换或手动关闭时据此取消。
        Runnable auto = () -> dismiss(content, notice);
        notice.setTag(R.id.appNoticeDismiss, auto);
        // The duration depends only on whether a label was passed: a label without an action still
        // gets 5500ms although no button is shown.
        MAIN.postDelayed(auto, label == null ? DURATION : ACTION_DURATION);
    }

    /** 底边距：系统栏/输入法与工具栏的占用，和对话框按钮占用中取较大者，再加默认间距。 */
    private static int noticeBottomGap(ViewGroup content, WindowInsetsCompat insets, int defaultMargin) {
        // The keyboard usually covers the navigation bar, so the larger of the two bottoms is used
        // rather than their sum.
        int systemBottom = insets == null
                ? 0
                : Math.max(
                        ActionUi.safeInsets(insets).bottom,
                        insets.getInsets(WindowInsetsCompat.Type.ime()).bottom);
        View audioBar = content.findViewById(R.id.input_history_toolbar);
        if (audioBar != null && audioBar.getVisibility() == View.VISIBLE) {
            // Before its first layout the toolbar's height is 0, so the declared height is also
            // consulted; negative values such as MATCH_PARENT are clamped to 0.
            int barHeight = Math.max(audioBar.getHeight(),
                    audioBar.getLayoutParams() == null ? 0 : audioBar.getLayoutParams().height);
            systemBottom += Math.max(0, barHeight);
        }
        int[] rootLocation = new int[2];
        content.getLocationInWindow(rootLocation);
        int reservedBottom = 0;
        // Measures how far each visible dialog button's top sits above the content bottom, in
        // window coordinates. Example: content 1000px tall at y=200 with a button top at y=1100
        // reserves 100px; with margin 28px and systemBottom 48px the gap is 28 + max(48, 100) =
        // 128px.
        for (int id : new int[]{android.R.id.button1, android.R.id.button2, android.R.id.button3}) {
            View button = content.findViewById(id);
            // Hidden or not-yet-measured buttons would give meaningless positions, so they are
            // skipped.
            if (button == null || !button.isShown() || button.getHeight() == 0) continue;
            int[] buttonLocation = new int[2];
            button.getLocationInWindow(buttonLocation);
            reservedBottom = Math.max(reservedBottom,
                    content.getHeight() - (buttonLocation[1] - rootLocation[1]));
        }
        return defaultMargin + Math.max(systemBottom, reservedBottom);
    }

    private static void cancelAuto(View notice) {
        Object auto = notice.getTag(R.id.appNoticeDismiss);
        // Only a Runnable stored by attach is cancelled; a view without one is left alone.
        if (auto instanceof Runnable r) MAIN.removeCallbacks(r);
    }

    private static void dismiss(ViewGroup content, View notice) {
        // The timer is cancelled first. A notice already removed or moved elsewhere is not
        // animated again.
        cancelAuto(notice);
        if (notice.getParent() != content) return;
        notice.animate()
                .alpha(0f)
                .translationY(dp(notice.getContext(), 10))
                .setDuration(150)
                .withEndAction(() -> {
                    // Checked again because a replacement or another dismissal may remove the view
                    // during the 150ms fade.
                    if (notice.getParent() == content) content.removeView(notice);
                })
                .start();
    }

    private static int dp(Context context, int value) {
        // Converts dp to pixels and rounds, for example 12dp at density 2.75 gives 33px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
