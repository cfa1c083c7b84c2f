/*
 * Blocks a second user's ledger invitations and then lifts the block from the invitation settings
 * page, against a signed-in server. The test blocks through the invitation's id, checks that a new
 * invite is refused, and waits for the blocked sender's name on the page. It then taps unblock,
 * waits for the empty message, and checks that a fresh invite is accepted as PENDING.
 */
package com.cyrotor.secretary.ui.life;

import static com.cyrotor.secretary.SignedInApp.await;
import static com.cyrotor.secretary.ui.life.LifeHubPageTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Intent;
import android.view.View;

import com.cyrotor.secretary.BuildConfig;
import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.network.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A blocked sender is listed from the server; unblocking lets that sender invite again. */
@RunWith(RobolectricTestRunner.class)
public class LedgerInvitationSettingsActivityTest {
    @Test
    public void unblockedSenderMayInviteAgain() throws Exception {
        var context = RuntimeEnvironment.getApplication();
        try (SignedInApp app = SignedInApp.start()) {
            // Registers a second account and builds a separate client with its token, so it can
            // send invitations.
            ApiClient lee = new ApiClient(BuildConfig.API_BASE_URL,
                    LedgerSharingActivityTest.register(app, "13700000001", "老李").accessToken(), "Asia/Shanghai");
            // As the inbox's block action does.
            app.session.api().blockLedgerInvitation(lee.inviteLedgerShare("13912345678", "聚餐", "").id());
            // While blocked, the server refuses any new invitation from that sender.
            assertThrows(ApiClient.ApiErrorException.class, () -> lee.inviteLedgerShare("13912345678", "聚餐", ""));
            // As the inbox's settings button opens it.
            var settings = Robolectric.buildActivity(LedgerInvitationSettingsActivity.class,
                    new Intent(context, LedgerInvitationSettingsActivity.class)).setup().get();
            View root = settings.getWindow().getDecorView();
            await("the blocked sender", () -> find(root, "老李") != null);
            // There is a single blocked sender, so the first unblock control is the one found.
            find(root, context.getString(R.string.ledger_invitation_unblock)).performClick();
            await("no one blocked", () -> find(root, context.getString(R.string.ledger_invitation_blocked_empty)) != null);
            assertEquals("PENDING", lee.inviteLedgerShare("13912345678", "聚餐", "").status());
        }
    }
}
