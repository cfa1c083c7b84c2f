/*
 * Checks invitation codes in both directions between the signed-in account and a friend account
 * made through the API. The page's own six-character code is used when the friend registers, so a
 * freshly opened page counts one record. Then the friend's personal code is redeemed on the page,
 * and the friend's invitation list grows to one.
 */
package com.cyrotor.secretary.ui.settings;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrotor.secretary.BuildConfig;
import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.network.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The invitation page shows its reward in credits; a friend who signs up with its code appears in its records; a friend's code redeemed there is recorded for the friend. */
@RunWith(RobolectricTestRunner.class)
public class InvitationActivityTest {
    @Test
    public void invitationCodesWorkBothWays() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            InvitationActivity page = Robolectric.buildActivity(InvitationActivity.class).setup().get();
            TextView code = page.findViewById(R.id.accountPlanInvitationCode);
            // The code comes from the server, so the wait needs both visibility and exactly six
            // characters.
            SignedInApp.await("own code", () -> code.getVisibility() == View.VISIBLE && code.length() == 6);
            // The reward is the trial's days and credits, in the credits the plan screen shows (200 for the trial).
            assertEquals(page.getString(R.string.invitation_reward_description, 7, "200"),
                    ((TextView) page.findViewById(R.id.accountPlanInvitationHint)).getText().toString());

            // The test backend accepts this token as proof of the number, and numberProof below
            // exchanges it for a proof token.
            app.backend.verifyPhoneToken("friend-token", "13800001111");
            ApiClient friend = new ApiClient(BuildConfig.API_BASE_URL, "", "Asia/Shanghai");
            // The last argument is the page's own code, which ties the friend's sign-up to this
            // account.
            String token = friend.registerPhoneSession(friend.numberProof("friend-token", null).proofToken(),
                    "friend-pass-1", "小李", "friend-phone", code.getText().toString()).accessToken();
            // The client is rebuilt with the new access token, because the first one was made with
            // none.
            friend = new ApiClient(BuildConfig.API_BASE_URL, token, "Asia/Shanghai");

            // A new page is opened so the records are fetched after the friend registered.
            InvitationActivity again = Robolectric.buildActivity(InvitationActivity.class).setup().get();
            TextView records = again.findViewById(R.id.invitationRecordsHead);
            SignedInApp.await("record", () -> again.getString(R.string.invitation_records_count, 1).contentEquals(records.getText()));
            ((EditText) again.findViewById(R.id.accountPlanInvitationInput)).setText(friend.personalInvitationCode().code());
            again.findViewById(R.id.accountPlanInvitationRedeem).performClick();
            EditText input = again.findViewById(R.id.accountPlanInvitationInput);
            // The input is cleared once the redeem is handled, so the test waits for that.
            SignedInApp.await("redeemed", () -> input.length() == 0);
            // The count is read through the friend's client, so it shows the redemption on the
            // friend's side.
            assertEquals(1, friend.invitations().size());
        }
    }
}
