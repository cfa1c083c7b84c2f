/*
 * Shows confirmation dialogs, popup menus and centred choice sheets for actions tagged with a
 * role, and routes every chosen action through invoke, which decides whether a confirmation comes
 * first. The ask overloads fill in defaults and converge on one builder that colours the confirm
 * button by role. menu and choose drop unlabeled actions and pass the rest to invoke. showGuide
 * and choose share actionDialog for the titled sheet with its close control.
 */
package com.cyrotor.secretary.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.cyrotor.secretary.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Role-aware, platform-consistent action selection.
 */
public final class ConfirmAction {
    private ConfirmAction() {}

    /**
     * DESTRUCTIVE changes colours and forces confirmation; PRIMARY and SECONDARY are handled alike
     * by the code here.
     */
    public enum Role { PRIMARY, SECONDARY, DESTRUCTIVE }

    public static final class Action {
        public final String label;
        public final Role role;
        /** Shown to the reader before execution; optional for ordinary actions. */
        public final String confirmationMessage;
        /**
         * A null run makes invoke return without doing anything.
         */
        public final Runnable run;
        public Action(String l, Role r, Runnable run) {
            this(l, r, null, run);
        }
        public Action(String l, Role r, String confirmationMessage, Runnable run) {
            label = l;
            // A null role falls back to SECONDARY, so later role checks never see null.
            role = r == null ? Role.SECONDARY : r;
            this.confirmationMessage = confirmationMessage;
            this.run = run;
        }
        public static Action of(String l, Role r, Runnable run) { return new Action(l, r, run); }
        public static Action of(String l, Role r, String confirmationMessage, Runnable run) {
            return new Action(l, r, confirmationMessage, run);
        }
    }

    public static void ask(Context ctx, String message, String confirmLabel, Runnable onConfirm) {
        ask(ctx, message, confirmLabel, Role.PRIMARY, onConfirm);
    }
    public static void ask(Context ctx, String message, String confirmLabel, Role role, Runnable onConfirm) {
        ask(ctx, null, message, confirmLabel, role, onConfirm);
    }
    public static void ask(Context ctx, String title, String message,
                           String confirmLabel, Role role, Runnable onConfirm) {
        // The cancel label defaults to the localised cancel_sheet string.
        ask(ctx, title, message, confirmLabel, ctx.getString(R.string.cancel_sheet), role, onConfirm);
    }
    public static void ask(Context ctx, String title, String message, String confirmLabel,
                           String cancelLabel, Role role, Runnable onConfirm) {
        // Cancel has no listener and only closes the dialog; confirm calls onConfirm directly, so
        // it must not be null.
        AlertDialog.Builder b = new AlertDialog.Builder(ctx)
                .setNegativeButton(cancelLabel, null)
                .setPositiveButton(confirmLabel, (d, w) -> onConfirm.run());
        // A null or blank title or message is left off entirely rather than shown empty.
        if (title != null && !title.isBlank()) b.setTitle(title);
        if (message != null && !message.isBlank()) b.setMessage(message);
        AlertDialog d = b.create();
        CenteredDialog.show(d);
        // Colours are applied after showing because AlertDialog creates its button views when the
        // dialog is first shown.
        int confirmColor = role == Role.DESTRUCTIVE ? R.color.danger : R.color.ink;
        d.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ctx.getColor(confirmColor));
        d.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ctx.getColor(R.color.muted));
    }

    public static void menu(View anchor, Action... actions) {
        PopupMenu p = new PopupMenu(anchor.getContext(), anchor, Gravity.END);
        List<Action> items = new ArrayList<>();
        for (Action a : actions) {
            if (a != null && a.label != null && !a.label.isBlank()) {
                items.add(a);
                // The item id is the action's index in items and the order is that index plus one,
                // so skipped entries leave no gaps; e.g. actions A, null, B give ids 0 and 1.
                p.getMenu().add(Menu.NONE, items.size() - 1, items.size(), a.label);
            }
        }
        p.setOnMenuItemClickListener(item -> {
            int i = item.getItemId();
            // The bounds check ignores any id not produced above; returning true marks the click
            // as handled either way.
            if (i >= 0 && i < items.size()) invoke(anchor.getContext(), items.get(i));
            return true;
        });
        p.show();
    }

    public static void choose(Context ctx, String title, Action... actions) {
        CenteredDialog dialog = actionDialog(ctx, title);
        LinearLayout items = dialog.findViewById(R.id.actionChoicesItems);
        for (Action action : actions) {
            if (action == null || action.label == null || action.label.isBlank()) continue;
            TextView choice = new TextView(ctx);
            int textColor = action.role == Role.DESTRUCTIVE ? R.color.danger : R.color.ink;
            ActionUi.text(choice, textColor);
            choice.setText(action.label);
            choice.setTextSize(16f);
            choice.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            // Dismissing before invoke keeps a confirmation dialog from being stacked on top of
            // this sheet.
            choice.setOnClickListener(v -> {
                dialog.dismiss();
                invoke(ctx, action);
            });
            items.addView(choice, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        dialog.show();
    }

    /** Presents feature guidance and its single action on the centred sheet. */
    public static void showGuide(Context ctx, int titleRes, int descriptionRes,
                                  int actionRes, Runnable onAction) {
        // The guide reuses the choices sheet and makes its description view visible, which choose
        // never does.
        CenteredDialog dialog = actionDialog(ctx, ctx.getString(titleRes));
        TextView description = dialog.findViewById(R.id.actionChoicesDescription);
        description.setText(descriptionRes);
        description.setVisibility(View.VISIBLE);
        androidx.appcompat.widget.AppCompatButton tip =
                new androidx.appcompat.widget.AppCompatButton(ctx);
        ActionUi.text(tip);
        tip.setBackgroundResource(R.drawable.bg_guide_action);
        tip.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ctx.getResources().getDimension(R.dimen.form_label_size));
        tip.setTypeface(android.graphics.Typeface.DEFAULT);
        tip.setGravity(Gravity.CENTER);
        float density = ctx.getResources().getDisplayMetrics().density;
        // Converts dp to pixels; at density 2.0 the horizontal inset is 24 px and the vertical one
        // 16 px.
        int inset = Math.round(12f * density);
        int insetY = Math.round(8f * density);
        tip.setPaddingRelative(inset, insetY, inset, insetY);
        tip.setText(actionRes);
        tip.setOnClickListener(v -> {
            dialog.dismiss();
            onAction.run();
        });
        LinearLayout.LayoutParams tipParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tipParams.gravity = Gravity.CENTER_HORIZONTAL;
        tipParams.topMargin = Math.round(4f * density);
        LinearLayout items = dialog.findViewById(R.id.actionChoicesItems);
        items.addView(tip, tipParams);
        dialog.show();
    }

    private static CenteredDialog actionDialog(Context ctx, String title) {
        CenteredDialog dialog = new CenteredDialog(ctx);
        dialog.setContentView(R.layout.dialog_action_choices);
        // Touching outside or the close view dismisses the sheet without running any action.
        dialog.setCanceledOnTouchOutside(true);
        TextView heading = dialog.findViewById(R.id.actionChoicesTitle);
        // A null or blank title falls back to R.string.more.
        heading.setText(title != null && !title.isBlank()
                ? title : ctx.getString(R.string.more));
        View close = dialog.findViewById(R.id.actionChoicesClose);
        close.setOnClickListener(v -> dialog.dismiss());
        return dialog;
    }

    /** Confirms destructive or explicitly requested actions before execution. */
    public static void invoke(Context ctx, Action action) {
        if (action == null || action.run == null) return;
        String message = action.confirmationMessage;
        // Confirmation is required for any destructive action and for any action with a non-blank
        // message; e.g. a SECONDARY action without a message runs at once.
        if (action.role == Role.DESTRUCTIVE || (message != null && !message.isBlank())) {
            if (message == null || message.isBlank()) {
                // Destructive actions without a message of their own get a generic question
                // formatted with the action label.
                message = ctx.getString(R.string.confirm_action_question,
                        action.label);
            }
            // The confirm button reuses the action's label and role, so a destructive action's
            // confirm text shows in the danger colour.
            ask(ctx, message, action.label, action.role, action.run);
        } else {
            action.run.run();
        }
    }
}
