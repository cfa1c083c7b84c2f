package com.cyrotor.secretary.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.network.dto.BillingApiDtos;
import com.cyrotor.secretary.session.ScreenTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The dialog sends the code and hands the server's order to the caller. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SubscriptionActivationDialogTest {
    @Test
    public void codeGoesToTheServerAndItsOrderReachesTheCaller() throws Exception {
        var context = RuntimeEnvironment.getApplication();
        try (var server = ScreenTestSupport.start(context, "acct-1");
             var controller = Robolectric.buildActivity(AppCompatActivity.class).setup()) {
            server.answer("POST", "/api/v1/billing/activations",
                    SubscriptionCheckoutFlowTest.order("o-9", "PAID", null));
            BillingApiDtos.Order[] activated = {null};
            // As AccountPlanActivity opens it: no code, no order.
            var dialog = SubscriptionActivationDialog.show(controller.get(), "", null, "",
                    order -> activated[0] = order);
            ((EditText) dialog.findViewById(R.id.activationInput)).setText(" ALLSEC-0123 ");
            dialog.findViewById(R.id.activationSubmit).performClick();
            ScreenTestSupport.await(() -> activated[0] != null);
            assertEquals("o-9", activated[0].id());
            assertFalse(dialog.isShowing());
            assertTrue(server.received("POST /api/v1/billing/activations {\"code\":\"ALLSEC-0123\""));
        }
    }
}
