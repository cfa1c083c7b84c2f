/*
 * Drives the plan screen in a signed-in session from SignedInApp.start(): it opens the activation
 * dialog, enters a code padded with spaces and submits it. The submit button's enabled state
 * signals that the request has finished, and the session API is then asked for the subscription
 * tier.
 */
package com.cyrotor.secretary.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.network.dto.AccountProtocolDto.ServiceTier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** An activation code typed on the plan screen goes to the server, which refuses it; the dialog stays and nothing is granted. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionActivationDialogTest {
    @Test
    public void activationCodeIsRefused() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            AccountPlanActivity plan = Robolectric.buildActivity(AccountPlanActivity.class).setup().get();
            plan.findViewById(R.id.accountPlanActivation).performClick();
            // getLatestDialog returns the dialog the click just opened, so the click has to come
            // first.
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.activationInput)).setText(" ALLSEC-0123456789ABCDEF0123456789ABCDEF ");
            View submit = dialog.findViewById(R.id.activationSubmit);
            submit.performClick();
            // Waits until the submit button is enabled again, which the test treats as the
            // server's answer having arrived; checking before that would look at the dialog
            // mid-request.
            SignedInApp.await("refused", submit::isEnabled);
            assertTrue(dialog.isShowing());
            // The tier is still TRIAL, so the refused code granted nothing.
            assertEquals(ServiceTier.TRIAL, app.session.api().currentSubscription().serviceTier());
        }
    }
}
