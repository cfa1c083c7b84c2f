package com.cyrotor.secretary.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.cyrotor.secretary.BuildConfig;
import com.cyrotor.secretary.R;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.ui.home.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;

import backend.SecretaryBackend;

/** The app started from its launcher with no account reaches sign-in, and a new user gets home. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private SecretaryBackend backend;

    @Before
    public void startServer() {
        backend = SecretaryBackend.start(URI.create(BuildConfig.API_BASE_URL).getPort());
    }

    @After
    public void stopServer() {
        backend.stop();
    }

    @Test
    public void newUserSignsInFromTheLauncherAndReachesHome() throws Exception {
        HomeActivity launcher = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent signIn = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), signIn.getComponent().getClassName());

        // A new account: the carrier's sign-in service vouches for the number, then it registers.
        backend.verifyPhoneToken("carrier-token", "13912345678");
        ApiClient api = new ApiClient(BuildConfig.API_BASE_URL, "", "Asia/Shanghai");
        api.registerPhoneSession(api.numberProof("carrier-token", null).proofToken(),
                "secret-pass-1", "小王", "device-1", "");

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, signIn).setup().get();
        login.findViewById(R.id.phoneAuthMethodToggle).performClick();
        ((EditText) login.findViewById(R.id.phoneInput)).setText("139 1234 5678");
        ((EditText) login.findViewById(R.id.passwordInput)).setText("secret-pass-1");
        login.findViewById(R.id.submitButton).performClick();
        Intent home = null;
        for (long end = System.currentTimeMillis() + 20_000; home == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            home = shadowOf(login).getNextStartedActivity();
        }
        assertNotNull("sign-in did not reach home", home);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        HomeActivity signedIn = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        assertNull(shadowOf(signedIn).getNextStartedActivity());
    }
}
