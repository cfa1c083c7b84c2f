/*
 * Creates a shared book from the sharing form, giving it a name and a phone to invite, then signs
 * a second account in on the same app and accepts the invitation from its inbox. Finally it opens
 * the hub in LEDGER mode on the book id returned by the accept. register makes that second account
 * by marking its phone token verified on app.backend and registering through a separate ApiClient.
 * The "bookId" extra of the form's result intent links creation, acceptance and the hub.
 */
package com.cyrotor.secretary.ui.life;

import static com.cyrotor.secretary.SignedInApp.await;
import static com.cyrotor.secretary.ui.life.LifeHubPageTest.find;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.cyrotor.secretary.BuildConfig;
import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.dto.AuthApiDtos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A book shared from the form reaches the other account's inbox, which joins it and opens it. */
@RunWith(RobolectricTestRunner.class)
public class LedgerSharingActivityTest {
    @Test
    public void sharedBookIsInvitedAcceptedAndOpened() throws Exception {
        var context = RuntimeEnvironment.getApplication();
        try (SignedInApp app = SignedInApp.start()) {
            // The invited account is registered before the form is filled, so the phone typed
            // below already belongs to an account.
            AuthApiDtos.Session lee = register(app, "13700000001", "老李");
            var form = Robolectric.buildActivity(LedgerSharingActivity.class, LedgerSharingActivity.create(context))
                    .setup().get();
            View root = form.getWindow().getDecorView();
            ((EditText) find(root, context.getString(R.string.ledger_name_optional))).setText("家庭");
            ((EditText) find(root, context.getString(R.string.ledger_share_phone))).setText("137 0000 0001");
            find(root, context.getString(R.string.ledger_group_create_invite)).performClick();
            // The form finishing marks the book as created. Its result intent then carries the new
            // id read on the next line.
            await("created", form::isFinishing);
            String bookId = shadowOf(form).getResultIntent().getStringExtra("bookId");
            // The invited account signs in on this device and answers from its inbox.
            Thread signIn = new Thread(() -> app.session.login("137****0001", lee.userId(), lee.accessToken(),
                    lee.refreshToken(), lee.timezone(), lee.expiresAt().toEpochMilli()));
            signIn.start();
            signIn.join();
            var inbox = Robolectric.buildActivity(LedgerSharingActivity.class,
                    LedgerSharingActivity.invitations(context)).setup().get();
            View cards = inbox.getWindow().getDecorView();
            // The invitation card is found by the book name typed in the form.
            await("the invitation", () -> find(cards, "家庭") != null);
            find(cards, context.getString(R.string.ledger_share_accept)).performClick();
            await("joined", inbox::isFinishing);
            // The id returned by accepting must equal the id returned by creating, so the
            // invitation refers to the same book.
            assertEquals(bookId, shadowOf(inbox).getResultIntent().getStringExtra("bookId"));
            // EXTRA_ITEM_ID opens the hub on the shared book rather than the default one, and the
            // wait checks that its name shows.
            var hub = Robolectric.buildActivity(LifeHubActivity.class, new Intent(context, LifeHubActivity.class)
                    .putExtra(LifeHubActivity.EXTRA_MODE, "LEDGER").putExtra(LifeHubActivity.EXTRA_ITEM_ID, bookId))
                    .setup().get();
            await("the shared book", () -> find(hub.getWindow().getDecorView(), "家庭") != null);
        }
    }

    /** Another account on the stand-in, registered as SignedInApp registers its own. */
    static AuthApiDtos.Session register(SignedInApp app, String phone, String name) throws Exception {
        // The token "token-" + phone is marked verified for that phone. The same token is then
        // passed to numberProof, and the proof token it returns is what registerPhoneSession
        // takes.
        app.backend.verifyPhoneToken("token-" + phone, phone);
        // A fresh client, apart from app.session's, so registering the second account leaves the
        // signed-in session as it was.
        ApiClient api = new ApiClient(BuildConfig.API_BASE_URL, "", "Asia/Shanghai");
        return api.registerPhoneSession(api.numberProof("token-" + phone, null).proofToken(),
                "secret-pass-2", name, "device-" + phone, "");
    }
}
