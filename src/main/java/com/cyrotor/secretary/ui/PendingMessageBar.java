/*
 * Shows the queued messages inside the composer's own layout and rebuilds the list whenever paint
 * is run. attach looks for the vertical LinearLayout that holds the input, inserts a hidden bar
 * above the input's row, and registers paint with the queue only while the bar is in a window.
 * paint rebuilds every row from queue.messages() and shows the bar only when at least one row
 * exists. Buttons are added per message as canSendNow and editable allow, and each button acts on
 * the queue through the message id.
 */
package com.cyrotor.secretary.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.assistant.ConversationMessageQueue;
import com.cyrotor.secretary.assistant.PendingMessageStore;

/**
 * Lists the messages waiting in the conversation queue just above the composer. Each row can be
 * sent now, taken back into the input for editing, or removed, as far as the queue allows.
 */
public final class PendingMessageBar {
    private PendingMessageBar() {
    }

    public static void attach(Activity activity, EditText input, ConversationMessageQueue queue) {
        if (activity == null || input == null || queue == null) return;
        // The bar goes into the nearest vertical column holding the input, just above the input's
        // row.
        View row = input;
        ViewParent parent = input.getParent();
        // The walk climbs through every group that is not a vertical LinearLayout, so row ends as
        // the column's direct child; an input placed directly in the column stays its own row.
        while (parent instanceof ViewGroup group
                && !(group instanceof LinearLayout column && column.getOrientation() == LinearLayout.VERTICAL)) {
            row = group;
            parent = group.getParent();
        }
        // If the parent chain leaves ViewGroups before a vertical LinearLayout turns up, nothing
        // is added and the queue is never observed.
        if (!(parent instanceof LinearLayout column)) return;
        LinearLayout bar = new LinearLayout(activity);
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setVisibility(View.GONE);
        // Inserting at the row's index moves the row down one place, so the bar sits right above
        // it; -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        column.addView(bar, column.indexOfChild(row), new LinearLayout.LayoutParams(-1, -2));
        Runnable paint = () -> paint(activity, bar, input, queue);
        // Observation follows window attachment: a detached bar is passed to unobserve and
        // observed again when it is attached anew.
        bar.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) { queue.observe(bar, paint); }

            @Override public void onViewDetachedFromWindow(View view) { queue.unobserve(bar); }
        });
        // The listener is added after addView, so if the column was already in a window the attach
        // event has already passed; this call covers that case.
        if (bar.isAttachedToWindow()) queue.observe(bar, paint);
    }

    private static void paint(Activity activity, LinearLayout bar, EditText input, ConversationMessageQueue queue) {
        // Each paint starts from an empty bar, so rows for messages no longer in queue.messages()
        // disappear.
        bar.removeAllViews();
        for (PendingMessageStore.Message message : queue.messages()) {
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int pad = dp(activity, 12);
            row.setPadding(pad, 0, dp(activity, 4), 0);
            TextView text = new TextView(activity);
            text.setText(message.text());
            text.setSingleLine(true);
            text.setEllipsize(TextUtils.TruncateAt.END);
            text.setTextSize(14);
            text.setTextColor(activity.getColor(R.color.muted));
            row.addView(text, new LinearLayout.LayoutParams(0, -2, 1f));
            // A row shows between none and three actions; a message that is neither sendable nor
            // editable shows only its text.
            if (queue.canSendNow(message.id())) {
                row.addView(action(activity, "立即发送", () -> queue.sendNow(message.id())));
            }
            if (queue.editable(message.id())) {
                row.addView(action(activity, activity.getString(R.string.edit), () -> {
                    // The text goes back to the composer and leaves the queue.
                    input.setText(message.text());
                    // Puts the cursor at the end of the restored text.
                    input.setSelection(input.length());
                    // The text is copied into the input before the message is removed from the
                    // queue.
                    queue.remove(message.id());
                    input.requestFocus();
                }));
                row.addView(action(activity, activity.getString(R.string.delete), () -> queue.remove(message.id())));
            }
            bar.addView(row, new LinearLayout.LayoutParams(-1, -2));
        }
        // GONE rather than INVISIBLE, so an empty queue takes no space above the composer.
        bar.setVisibility(bar.getChildCount() == 0 ? View.GONE : View.VISIBLE);
    }

    private static TextView action(Activity activity, String label, Runnable run) {
        TextView action = new TextView(activity);
        action.setText(label);
        action.setTextSize(13);
        action.setGravity(Gravity.CENTER);
        ActionUi.text(action);
        // The clicked view is ignored and the given action simply runs.
        action.setOnClickListener(view -> run.run());
        return action;
    }

    private static int dp(Activity activity, int value) {
        // Converts dp to pixels with the display density; 12 dp at density 2.75 gives 33 px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
