/*
 * Opens SettingsActivity with the check-update extra while the backend has no release. It waits
 * for the unavailable message to appear in the window and then checks that no dialog was shown.
 */
package com.cyrotor.secretary.update;

import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.ui.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** With no release on the server, checking for an update says so and nothing is offered. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdatePromptTest {
    @Test
    public void noReleaseNothingOffered() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                    SettingsActivity.class).putExtra(SettingsActivity.EXTRA_CHECK_UPDATE, true)).setup().get();
            String none = s.getString(R.string.app_update_unavailable);
            // Searching from the decor view covers the whole window, not only the content layout.
            SignedInApp.await("answer", () -> SignedInApp.text(s.getWindow().getDecorView(), none) != null);
            // No dialog was ever shown, so no update prompt was offered.
            assertNull(ShadowDialog.getLatestDialog());
        }
    }
}
