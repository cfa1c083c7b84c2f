package com.cyrotor.secretary.session;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;

import com.cyrotor.secretary.BuildConfig;
import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.dto.SessionSecurityDto;
import com.cyrotor.secretary.ui.auth.LoginActivity;
import com.cyrotor.secretary.ui.settings.DeviceManagementActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A refused access token is refreshed and the request sent again; once the refresh is refused too, the app goes back to sign-in. */
@RunWith(RobolectricTestRunner.class)
public class SessionExpiryTest {
    @Test
    public void rejectedTokenIsRefreshedOnceThenSignInFollows() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            app.session.login("139****5678", app.session.accountId(), "expired-token", app.session.refreshToken(), "Asia/Shanghai", 0);
            ActivityController<DeviceManagementActivity> page = Robolectric.buildActivity(DeviceManagementActivity.class).setup();
            LinearLayout rows = page.get().findViewById(R.id.pageList);
            SignedInApp.await("list after refresh", () -> rows.getChildCount() == 2);
            assertNotEquals("expired-token", app.session.token());

            // Another device signs this phone out: its tokens, the refresh token included, stop working.
            ApiClient tablet = new ApiClient(BuildConfig.API_BASE_URL, new ApiClient(BuildConfig.API_BASE_URL, "", "Asia/Shanghai")
                    .loginPhoneSession("13912345678", "secret-pass-1", "tablet-2").accessToken(), "Asia/Shanghai");
            for (SessionSecurityDto.Device device : tablet.loginDevices()) if (!device.current()) tablet.revokeLoginDevice(device.id());
            page.pause().resume();
            Intent[] next = {null};
            SignedInApp.await("sign-in", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                    && LoginActivity.class.getName().equals(next[0].getComponent().getClassName()));
            assertTrue(next[0].getBooleanExtra("sessionExpired", false));
            assertFalse(app.session.isLoggedIn());
            assertFalse(app.session.accountId().isBlank());
        }
    }
}
