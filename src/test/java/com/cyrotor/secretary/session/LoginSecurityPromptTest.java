/*
 * Signs the account in again through a separate ApiClient under another device name, then opens
 * SettingsActivity. It waits for a dialog that has the cancel button and the "it was me" text, and
 * clicks that button. It then waits until the dialog has closed and the server lists no login
 * alerts.
 */
package com.cyrotor.secretary.session;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.cyrotor.secretary.BuildConfig;
import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.ui.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A sign-in from another device raises a prompt on an open screen; confirming it was oneself clears the alert on the server. */
@RunWith(RobolectricTestRunner.class)
public class LoginSecurityPromptTest {
    @Test
    public void newDeviceSignInIsPromptedAndAcknowledged() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            new ApiClient(BuildConfig.API_BASE_URL, "", "Asia/Shanghai").loginPhoneSession("13912345678", "secret-pass-1", "tablet-2");
            Robolectric.buildActivity(SettingsActivity.class).setup();
            // A one-element array lets the lambda store the dialog it found for the steps after
            // the wait.
            Dialog[] prompt = {null};
            SignedInApp.await("prompt", () -> (prompt[0] = ShadowDialog.getLatestDialog()) != null
                    && prompt[0].isShowing() && prompt[0].findViewById(R.id.securityDialogCancel) != null);
            assertTrue(SignedInApp.text(prompt[0].getWindow().getDecorView(),
                    prompt[0].getContext().getString(R.string.security_login_is_me)) != null);
            prompt[0].findViewById(R.id.securityDialogCancel).performClick();
            SignedInApp.await("acknowledged", () -> {
                // Any exception counts as "not yet", so a failed API call is simply retried by the
                // await.
                try { return !prompt[0].isShowing() && app.session.api().loginAlerts().isEmpty(); } catch (Exception e) { return false; }
            });
        }
    }
}
