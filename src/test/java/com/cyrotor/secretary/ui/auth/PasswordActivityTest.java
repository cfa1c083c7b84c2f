/*
 * Walks the change-password path from the settings screen of a signed-in session. PasswordActivity
 * reads the account's number from the server, the carrier check proves it, and the new password is
 * entered twice. The page then signs the session out and starts LoginActivity with the
 * passwordChanged flag. The test ends by signing in with the new password through a separate
 * ApiClient.
 */
package com.cyrotor.secretary.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.alicom.fusion.auth.AlicomFusionBusiness;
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

/**
 * Changing the password from settings starts from the account's own number (read from the server, not
 * editable); once the number is verified the new password replaces the old one and sign-in follows.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordActivityTest {
    @Test
    public void passwordIsChangedForTheAccountsOwnNumber() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            settings.findViewById(R.id.passwordCell).performClick();
            PasswordActivity page = Robolectric.buildActivity(PasswordActivity.class,
                    shadowOf(settings).getNextStartedActivity()).setup().get();
            EditText phone = page.findViewById(R.id.passwordPhone);
            // Submit stays disabled until the number has been read from the server, so its enabled
            // state marks the end of that load.
            SignedInApp.await("phone", () -> page.findViewById(R.id.passwordSubmit).isEnabled());
            assertEquals("13912345678", phone.getText().toString());
            // The number field is not focusable, so the user cannot type in a different number.
            assertFalse(phone.isFocusable());

            page.findViewById(R.id.passwordSubmit).performClick();
            // Idling lets the consent dialog show before its positive button is pressed.
            shadowOf(Looper.getMainLooper()).idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The token is registered for the account's own number, so the check matches and the
            // new-password form opens.
            app.backend.verifyPhoneToken("reset-token", "13912345678");
            SignedInApp.await("number check", () -> AlicomFusionBusiness.completeVerification("reset-token"));
            EditText next = page.findViewById(R.id.passwordNew);
            SignedInApp.await("new password form", next::isShown);
            next.setText("new-pass-22");
            ((EditText) page.findViewById(R.id.passwordRepeat)).setText("new-pass-22");
            page.findViewById(R.id.passwordSubmit).performClick();
            Intent[] login = {null};
            // After the change the page starts LoginActivity; the intent is caught inside the
            // lambda through the one-element array.
            SignedInApp.await("sign-in", () -> (login[0] = shadowOf(page).getNextStartedActivity()) != null);
            assertEquals(LoginActivity.class.getName(), login[0].getComponent().getClassName());
            assertTrue(login[0].getBooleanExtra("passwordChanged", false));
            assertFalse(app.session.isLoggedIn());
            // Signing in with the new password, outside the app's session, proves the server
            // replaced the old one.
            new ApiClient(BuildConfig.API_BASE_URL, "", "Asia/Shanghai").loginPhoneSession("13912345678", "new-pass-22", "phone");
        }
    }
}
