/*
 * Provides help buttons that open a dialog showing a title and a details message. It can either
 * create an info icon button or bind the same behaviour onto an existing view.
 */
package com.cyrotor.secretary.ui.tools;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.CenteredDialog;

import java.util.function.Supplier;

public final class ToolHelp {

    private ToolHelp() {}

    public static ImageButton icon(
            Context context, int title, Supplier<CharSequence> details) {
        var button = new ImageButton(context);
        button.setImageResource(R.drawable.ic_invitation_info);
        // 12dp, converted with the display density and rounded to whole pixels.
        int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
        button.setPadding(padding, padding, padding, padding);
        bind(button, title, details);
        return button;
    }

    public static void bind(
            View button, int title, Supplier<CharSequence> details) {
        var context = button.getContext();
        ActionUi.icon(button);
        button.setContentDescription(context.getString(title));
        button.setOnClickListener(view -> {
            // details is read on every click, so the message reflects the state at the moment the
            // dialog opens.
            var dialog = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(details.get())
                    .setPositiveButton(R.string.confirm, null)
                    .create();
            CenteredDialog.show(dialog);
            // The positive button is looked up only after the dialog is shown, because AlertDialog
            // creates its buttons then. Its null listener simply dismisses the dialog.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setTextColor(context.getColor(R.color.ink));
        });
    }
}
