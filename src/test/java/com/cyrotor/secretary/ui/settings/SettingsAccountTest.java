/*
 * Covers the two ways settings end an account's session. Logout is confirmed in a dialog. The test
 * then checks that the next screen is sign-in, the local session is gone and the old token gets
 * 401. Deletion asks for the password in a dialog: a wrong one leaves the dialog, controls and
 * session in place, while the right one opens sign-in with a deletion time later than now.
 */
package com.cyrotor.secretary.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.cyrotor.secretary.BuildConfig;
import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.ui.auth.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Instant;

/** Logging out and asking for account deletion both end the session on the server and go back to sign-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAccountTest {
    @Test
    public void logoutEndsTheServerSessionAndReturnsToSignIn() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            // The token is kept before logout so it can be tried once the session has ended.
            String token = app.session.token();
            SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            s.findViewById(R.id.logoutCell).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals(LoginActivity.class.getName(), next(s).getComponent().getClassName());
            assertFalse(app.session.isLoggedIn());
            try {
                new ApiClient(BuildConfig.API_BASE_URL, token, "Asia/Shanghai").loginDevices();
                throw new AssertionError("the old token still works");
            } catch (ApiClient.ApiErrorException refused) {
                assertEquals(401, refused.httpStatus());
            }
        }
    }

    @Test
    public void deletionNeedsTheAccountPassword() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            s.findViewById(R.id.deleteCell).performClick();
            // Idling the main looper lets the deletion dialog be shown before it is fetched.
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // The password box is found by walking the dialog's view tree for its first EditText.
            EditText password = field(dialog.getWindow().getDecorView());
            View delete = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            password.setText("not-my-pass");
            delete.performClick();
            // Both controls enabled again shows that the rejected request has finished.
            SignedInApp.await("refused", () -> delete.isEnabled() && password.isEnabled());
            assertTrue(dialog.isShowing());
            assertTrue(app.session.isLoggedIn());
            password.setText("secret-pass-1");
            delete.performClick();
            Intent login = next(s);
            assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
            // The deletion time is an ISO-8601 instant that must lie in the future, so deletion is
            // scheduled rather than done at once.
            assertTrue(Instant.parse(login.getStringExtra("accountDeletionAt")).isAfter(Instant.now()));
            assertFalse(app.session.isLoggedIn());
        }
    }

    /**
     * Polls until the activity has started another screen and returns that intent. An array cell
     * carries it out of the lambda.
     */
    static Intent next(SettingsActivity s) throws InterruptedException {
        Intent[] started = {null};
        SignedInApp.await("next screen", () -> (started[0] = shadowOf(s).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Depth-first search that returns the first EditText under view, or null when there is none.
     * The loop condition rechecks the ViewGroup type, so a leaf ends at once.
     */
    static EditText field(View view) {
        if (view instanceof EditText input) return input;
        for (int i = 0; view instanceof ViewGroup group && i < group.getChildCount(); i++) {
            EditText found = field(group.getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
