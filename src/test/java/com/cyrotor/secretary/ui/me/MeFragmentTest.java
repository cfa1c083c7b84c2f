/*
 * Opens the Me tab of the home screen and waits for the signed-in test account's name and
 * membership line to show.
 */
package com.cyrotor.secretary.ui.me;

import android.widget.TextView;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.ui.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Me tab shows the signed-in account's name and the plan the server reports (the sign-up trial). */
@RunWith(RobolectricTestRunner.class)
public class MeFragmentTest {
    @Test
    public void meTabShowsTheAccountAndItsTrial() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            home.findViewById(R.id.navMe).performClick();
            // The plan line must start with the trial copy and end with the quota text formatted
            // with 100, so both parts are checked without fixing what lies between them.
            String trial = home.getString(R.string.ui_me_copy_001), left = home.getString(R.string.me_membership_quota_left, 100);
            SignedInApp.await("name and plan", () -> {
                // Both views are looked up inside the poll, because the tab's content may not
                // exist yet; the null check on name covers that.
                TextView name = home.findViewById(R.id.profileName), plan = home.findViewById(R.id.membershipSubtitle);
                return name != null && "小王".contentEquals(name.getText()) && plan.getText().toString().startsWith(trial)
                        && plan.getText().toString().endsWith(left);
            });
        }
    }
}
