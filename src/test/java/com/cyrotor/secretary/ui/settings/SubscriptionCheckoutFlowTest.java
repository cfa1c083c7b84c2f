package com.cyrotor.secretary.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;

import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.network.dto.BillingApiDtos;
import com.cyrotor.secretary.session.PurchaseSessionStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** A checkout page that is not the merchant's own is refused: nothing is saved to resume, and the order stays unpaid. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionCheckoutFlowTest {
    @Test
    public void checkoutOutsideTheMerchantIsRefused() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            Context context = RuntimeEnvironment.getApplication();
            try {
                SubscriptionCheckoutFlow.prepare(context, app.session.api(), app.session.accountId(),
                        "plan-pro-1m", "PRO_MONTH", false);
                fail("the stand-in's own checkout page was accepted");
            } catch (IllegalStateException expected) {
                List<BillingApiDtos.Order> orders = app.session.api().subscriptionOrders();
                assertEquals(BillingApiDtos.OrderStatus.PAYMENT_PENDING, orders.get(0).status());
                assertNull(new PurchaseSessionStore(context).load(app.session.accountId(), orders.get(0).id()));
            }
        }
    }
}
