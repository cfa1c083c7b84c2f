package com.cyrotor.secretary.ui.life;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.session.ScreenTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Blocked invitation senders are listed and can be unblocked; the server's answer is shown. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LedgerInvitationSettingsActivityTest {
    @Test
    public void unblockingASenderShowsTheServersNewList() throws Exception {
        var context = RuntimeEnvironment.getApplication();
        try (var server = ScreenTestSupport.start(context, "acct-1")) {
            server.answer("GET", "/api/v1/ledgers/shares/preferences",
                            "{\"accepting\":true,\"blocked\":[{\"userId\":\"u-2\",\"name\":\"小王\"}]}")
                    .answer("DELETE", "/api/v1/ledgers/shares/preferences/blocked/u-2",
                            "{\"accepting\":true,\"blocked\":[]}");
            // As SettingsActivity opens it.
            try (var controller = Robolectric.buildActivity(LedgerInvitationSettingsActivity.class,
                    new Intent(context, LedgerInvitationSettingsActivity.class)).setup()) {
                View root = controller.get().getWindow().getDecorView();
                ScreenTestSupport.await(() -> ScreenTestSupport.text(root, "小王") != null);
                ScreenTestSupport.text(root, context.getString(R.string.ledger_invitation_unblock)).performClick();
                ScreenTestSupport.await(() -> ScreenTestSupport.text(root,
                        context.getString(R.string.ledger_invitation_blocked_empty)) != null);
                assertTrue(ScreenTestSupport.text(root, "小王") == null);
            }
        }
    }
}
