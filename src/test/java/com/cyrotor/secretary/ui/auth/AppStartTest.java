/*
 * Checks the sign-in flows from a cold start with no saved session, against a SecretaryBackend
 * that is started before each test and stopped after it. One test signs up a new user through
 * privacy consent, the carrier number check and the name and password form, then reaches home. The
 * other registers an account directly through ApiClient. It then shows that a wrong password is
 * refused and that a reset for a typed number the carrier did not verify is refused, and that the
 * right password still reaches home. The carrier check is completed in the test by registering a
 * token with the backend and calling AlicomFusionBusiness.completeVerification.
 */
package com.cyrotor.secretary.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.cyrotor.secretary.BuildConfig;
import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.home.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;

import backend.SecretaryBackend;
import com.alicom.fusion.auth.AlicomFusionBusiness;

/** The app started from its launcher with no account reaches sign-in; a new user signs up and gets home. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Local server for the app's API calls, started and stopped around each test.
     */
    private SecretaryBackend backend;

    @Before
    public void startServer() {
        // The port comes from API_BASE_URL, so the app, which uses that URL, reaches this server
        // without further setup.
        backend = SecretaryBackend.start(URI.create(BuildConfig.API_BASE_URL).getPort());
    }

    @After
    public void stopServer() {
        backend.stop();
    }

    @Test
    public void newUserSignsUpFromTheLauncherAndReachesHome() throws Exception {
        // With no session, HomeActivity starts LoginActivity instead of staying on home, which the
        // next assertion checks.
        HomeActivity launcher = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent signIn = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), signIn.getComponent().getClassName());

        // A new user signs up: privacy consent, the carrier's number check (the user's SMS code and the
        // carrier's word stand in here), then a name and a password.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, signIn).setup().get();
        // The first submit asks for privacy consent; idling the main looper lets that dialog show
        // before its positive button is taken.
        login.findViewById(R.id.submitButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The backend is told which number the token verifies, so the app's number check resolves
        // to that phone.
        backend.verifyPhoneToken("carrier-token", "13912345678");
        // completeVerification is retried through await until it reports true.
        SignedInApp.await("the number check", () -> AlicomFusionBusiness.completeVerification("carrier-token"));
        // The name and password inputs show only after the number is proven; setting text earlier
        // would fill hidden fields.
        SignedInApp.await("the registration form", () -> login.findViewById(R.id.displayNameInput).isShown());
        ((EditText) login.findViewById(R.id.displayNameInput)).setText("小王");
        ((EditText) login.findViewById(R.id.passwordInput)).setText("secret-pass-1");
        login.findViewById(R.id.submitButton).performClick();
        // A one-element array lets the lambda keep the intent it found, since locals captured by a
        // lambda must be effectively final.
        Intent[] home = new Intent[1];
        SignedInApp.await("home", () -> (home[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(HomeActivity.class.getName(), home[0].getComponent().getClassName());
        HomeActivity signedIn = Robolectric.buildActivity(HomeActivity.class, home[0]).setup().get();
        // Once signed in, HomeActivity starts nothing, unlike the launch without a session that
        // went to sign-in.
        assertNull(shadowOf(signedIn).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordIsRefusedAndAResetNeedsTheCarriersNumber() throws Exception {
        backend.verifyPhoneToken("carrier-token", "13912345678");
        // A separate client with an empty token registers the account outside the UI, so this test
        // starts from an existing user.
        ApiClient api = new ApiClient(BuildConfig.API_BASE_URL, "", "Asia/Shanghai");
        // numberProof trades the carrier token for the proof token that registerPhoneSession
        // requires.
        api.registerPhoneSession(api.numberProof("carrier-token", null).proofToken(), "secret-pass-1", "小王", "d", "");
        HomeActivity launcher = Robolectric.buildActivity(HomeActivity.class).setup().get();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        // Switches sign-in to the phone number and password method.
        login.findViewById(R.id.phoneAuthMethodToggle).performClick();
        ((EditText) login.findViewById(R.id.phoneInput)).setText("13912345678");
        ((EditText) login.findViewById(R.id.passwordInput)).setText("wrong-pass-1");
        login.findViewById(R.id.submitButton).performClick();
        String wrong = login.getString(R.string.api_error_credentials);
        // The refusal shows as the api_error_credentials text somewhere in the window, and the
        // session store stays signed out.
        SignedInApp.await("wrong password", () -> SignedInApp.text(login.getWindow().getDecorView(), wrong) != null);
        assertFalse(new SessionStore(RuntimeEnvironment.getApplication()).isLoggedIn());

        // A reset for a typed number the carrier did not verify is refused.
        login.findViewById(R.id.forgotPhonePassword).performClick();
        // The forgot-password link starts PasswordActivity, which is built from that started
        // intent.
        PasswordActivity reset = Robolectric.buildActivity(PasswordActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        ((EditText) reset.findViewById(R.id.passwordPhone)).setText("13800001111");
        reset.findViewById(R.id.passwordSubmit).performClick();
        // Idling lets the consent dialog show before its positive button is pressed, as in
        // sign-up.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The carrier verifies a different number from the one typed, so the server answers with
        // the phone proof error and the new-password field stays hidden.
        backend.verifyPhoneToken("reset-token", "13912345678");
        SignedInApp.await("the number check", () -> AlicomFusionBusiness.completeVerification("reset-token"));
        String refused = reset.getString(R.string.api_error_phone_proof);
        SignedInApp.await("refusal", () -> SignedInApp.text(reset.getWindow().getDecorView(), refused) != null);
        assertFalse(reset.findViewById(R.id.passwordNew).isShown());
        // Finishing the reset page leaves the login screen in use again with its phone already
        // entered.
        reset.finish();

        ((EditText) login.findViewById(R.id.passwordInput)).setText("secret-pass-1");
        // The same login screen now signs in with the correct password and starts home.
        login.findViewById(R.id.submitButton).performClick();
        Intent[] home = new Intent[1];
        SignedInApp.await("home", () -> (home[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(HomeActivity.class.getName(), home[0].getComponent().getClassName());
    }
}
