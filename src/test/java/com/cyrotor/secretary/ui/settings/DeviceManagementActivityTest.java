/*
 * Opens a second session for the same account through a bare ApiClient with an empty token. It
 * then signs that session out from the devices page, using the row's action and a confirmation
 * dialog. Success is checked two ways: the list shrinks, and the server refuses the removed
 * session's access token with 401.
 */
package com.cyrotor.secretary.ui.settings;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.LinearLayout;

import com.cyrotor.secretary.BuildConfig;
import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.dto.AuthApiDtos;
import com.cyrotor.secretary.network.dto.SessionSecurityDto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The devices page lists this phone and another signed-in device; signing the other out ends its session. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagementActivityTest {
    @Test
    public void otherDeviceIsListedAndSignedOut() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            // A phone login made with no token under another device id opens a second session.
            AuthApiDtos.Session tablet = new ApiClient(BuildConfig.API_BASE_URL, "", "Asia/Shanghai")
                    .loginPhoneSession("13912345678", "secret-pass-1", "tablet-2");
            for (SessionSecurityDto.LoginAlert alert : app.session.api().loginAlerts()) app.session.api().acknowledgeLoginAlert(alert.id());
            DeviceManagementActivity page = Robolectric.buildActivity(DeviceManagementActivity.class).setup().get();
            LinearLayout rows = page.findViewById(R.id.pageList);
            // The label says two devices while the wait is for three children, so one child of the
            // list is not a device row.
            SignedInApp.await("two devices", () -> rows.getChildCount() == 3);
            SignedInApp.text(rows, page.getString(R.string.security_device_logout)).performClick();
            Dialog confirm = ShadowDialog.getLatestDialog();
            confirm.findViewById(R.id.securityDialogAction).performClick();
            // Two children then means one device is left, and the confirmation dialog must have
            // closed.
            SignedInApp.await("one device", () -> rows.getChildCount() == 2 && !confirm.isShowing());
            try {
                // This call must throw, and reaching the next line fails the test.
                new ApiClient(BuildConfig.API_BASE_URL, tablet.accessToken(), "Asia/Shanghai").loginDevices();
                throw new AssertionError("the signed-out device still works");
            } catch (ApiClient.ApiErrorException refused) {
                assertEquals(401, refused.httpStatus());
            }
        }
    }
}
