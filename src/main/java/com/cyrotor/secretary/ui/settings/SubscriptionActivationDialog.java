/*
 * Lets the user type or paste an activation code and sends it to the server, which decides
 * whether the code pays for a subscription order. Nothing is marked paid here: the dialog only
 * reports the server's answer. The order id and merchant order number are passed along when the
 * caller knows them (a running purchase) and are null or blank otherwise (the plan screen).
 */
package com.cyrotor.secretary.ui.settings;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.databinding.DialogSubscriptionActivationBinding;
import com.cyrotor.secretary.network.ApiErrorMessages;
import com.cyrotor.secretary.network.dto.BillingApiDtos;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.CenteredDialog;

import java.util.function.Consumer;

/** Manual activation-code entry. */
public final class SubscriptionActivationDialog {
    private SubscriptionActivationDialog() {}

    /**
     * code prefills the input. activated runs on the main thread with the server's order after a
     * successful activation, once the dialog is dismissed; it never runs after a failure.
     */
    public static CenteredDialog show(Activity activity, String code, String orderId,
                                      String merchantOrderNo,
                                      Consumer<BillingApiDtos.Order> activated) {
        if (activity.isFinishing() || activity.isDestroyed()) return null;
        var session = new SessionStore(activity);
        // The account is captured now; a result that arrives after a switch is dropped.
        var owner = session.accountId();
        var views = DialogSubscriptionActivationBinding.inflate(activity.getLayoutInflater());
        var dialog = new CenteredDialog(activity);
        dialog.setContentView(views.getRoot());
        if (code != null && !code.isBlank()) {
            views.activationInput.setText(code.trim());
            views.activationInput.setSelection(views.activationInput.length());
        }
        views.activationInput.setHint(R.string.activation_code_hint);
        ActionUi.icon(views.activationClose);
        views.activationClose.setOnClickListener(view -> dialog.dismiss());
        views.activationPaste.setOnClickListener(view -> {
            var pasted = clipboardText(activity);
            if (pasted.isBlank()) {
                AppNotice.show(dialog, activity.getString(R.string.activation_clipboard_empty), true);
                return;
            }
            views.activationInput.setText(pasted);
            views.activationInput.setSelection(views.activationInput.length());
        });
        views.activationQuery.setOnClickListener(view -> {
            dialog.dismiss();
            activity.startActivity(SubscriptionPurchaseActivity.queryIntent(activity,
                    orderId, merchantOrderNo == null ? "" : merchantOrderNo));
        });
        ActionUi.primary(views.activationSubmit);
        views.activationSubmit.setOnClickListener(view -> {
            var value = views.activationInput.getText().toString().trim();
            if (value.isBlank()) {
                views.activationInput.setError(activity.getString(R.string.activation_code_hint));
                return;
            }
            // The button stays disabled while the request runs, so a code is sent once.
            views.activationSubmit.setEnabled(false);
            dialog.setCancelable(false);
            new Thread(() -> {
                try {
                    var order = session.api().activateSubscription(value,
                            orderId, merchantOrderNo == null ? "" : merchantOrderNo);
                    activity.runOnUiThread(() -> {
                        if (activity.isFinishing() || activity.isDestroyed()
                                || !owner.equals(new SessionStore(activity).accountId())) return;
                        dialog.dismiss();
                        activated.accept(order);
                    });
                } catch (Exception error) {
                    activity.runOnUiThread(() -> {
                        if (!dialog.isShowing()) return;
                        views.activationSubmit.setEnabled(true);
                        dialog.setCancelable(true);
                        AppNotice.show(dialog, ApiErrorMessages.resolve(activity, error), true);
                    });
                }
            }, "subscription-activation").start();
        });
        dialog.show();
        return dialog;
    }

    /** The first clip item as text, trimmed; "" when the clipboard is empty or not text. */
    private static String clipboardText(Context context) {
        var clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null || !clipboard.hasPrimaryClip() || clipboard.getPrimaryClip() == null
                || clipboard.getPrimaryClip().getItemCount() == 0) return "";
        var text = clipboard.getPrimaryClip().getItemAt(0).coerceToText(context);
        return text == null ? "" : text.toString().trim();
    }
}
