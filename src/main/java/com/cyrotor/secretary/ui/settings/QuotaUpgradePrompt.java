/*
 * Decides whether an exception is a quota or subscription API error and, if so, shows a dialog
 * offering to open the plan screen. The open dialog is kept as a tag on the window's decor view,
 * which blocks a second prompt in that window and is cleared when that same dialog is dismissed.
 * Anything else returns false so the caller can handle the error itself.
 */
package com.cyrotor.secretary.ui.settings;

import android.app.Activity;
import android.widget.TextView;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.ui.CenteredDialog;

/** Upgrade prompt for quota and subscription errors. */
public final class QuotaUpgradePrompt {
    private QuotaUpgradePrompt() {}

    public static boolean showIfNeeded(Activity activity, Exception error) {
        if (!(error instanceof ApiClient.ApiErrorException api)) return false;
        // SUBSCRIPTION_REQUIRED maps to true and swaps in the plan-required title and body;
        // QUOTA_EXCEEDED maps to false and keeps the layout's own text; any other code maps to
        // null and shows nothing.
        var quota = switch (api.code()) {
            case "QUOTA_EXCEEDED" -> false;
            case "SUBSCRIPTION_REQUIRED" -> true;
            default -> null;
        };
        if (quota == null) return false;
        show(activity, quota);
        return true;
    }

    private static void show(Activity activity, boolean subscriptionRequired) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        var root = activity.getWindow().getDecorView();
        // Only one prompt per window at a time.
        if (root.getTag(R.id.quotaUpgradePrompt) instanceof CenteredDialog existing && existing.isShowing()) return;
        var dialog = new CenteredDialog(activity);
        dialog.setContentView(R.layout.dialog_quota_upgrade);
        if (subscriptionRequired) {
            ((TextView) dialog.findViewById(R.id.quotaPromptTitle)).setText(R.string.quota_plan_required);
            ((TextView) dialog.findViewById(R.id.quotaPromptBody)).setText(R.string.quota_plan_required_description);
        }
        dialog.findViewById(R.id.quotaPromptLater).setOnClickListener(view -> dialog.dismiss());
        dialog.findViewById(R.id.quotaPromptPlans).setOnClickListener(view -> {
            dialog.dismiss();
            activity.startActivity(AccountPlanActivity.quotaIntent(activity));
        });
        root.setTag(R.id.quotaUpgradePrompt, dialog);
        dialog.setOnDismissListener(ignored -> {
            // Clears the tag only if it still points at this dialog, so dismissing an older prompt
            // never drops a newer prompt's entry.
            if (root.getTag(R.id.quotaUpgradePrompt) == dialog) root.setTag(R.id.quotaUpgradePrompt, null);
        });
        dialog.show();
    }
}
