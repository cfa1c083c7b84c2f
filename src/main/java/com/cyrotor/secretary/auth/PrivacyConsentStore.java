/*
 * Keeps one boolean in private preferences recording that the user agreed to the phone sign-in SDK
 * notice, and gates work behind it. ensure() runs the callback at once when the flag is set;
 * otherwise it shows a dialog whose accept button stores the flag and then runs the callback.
 */
package com.cyrotor.secretary.auth;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.cyrotor.secretary.R;

/** Stores the user's consent to the phone-authentication SDK disclosure. */
public final class PrivacyConsentStore {
    private static final String PREFS = "privacy_consent", KEY_AUTH_SDK = "auth_sdk_v1";

    private PrivacyConsentStore() {}

    public static boolean accepted(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_AUTH_SDK, false);
    }

    /** Runs afterAccepted at once if consent was given, otherwise only after the user accepts the dialog. */
    public static void ensure(Activity activity, Runnable afterAccepted) {
        if (accepted(activity)) {
            if (afterAccepted != null) afterAccepted.run();
            return;
        }
        // Cancel has no listener, so the dialog just closes, nothing is stored and the callback
        // never runs; the dialog therefore appears again next time.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.auth_privacy_consent_title)
                .setMessage(R.string.auth_privacy_consent_message)
                .setNegativeButton(R.string.cancel_sheet, null)
                .setPositiveButton(R.string.auth_privacy_consent_continue, (dialog, which) -> {
                    activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                            .edit().putBoolean(KEY_AUTH_SDK, true).apply();
                    if (afterAccepted != null) afterAccepted.run();
                })
                .show();
    }
}
