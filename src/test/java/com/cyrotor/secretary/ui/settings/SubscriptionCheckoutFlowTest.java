package com.cyrotor.secretary.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.cyrotor.secretary.session.PurchaseSessionStore;
import com.cyrotor.secretary.session.ScreenTestSupport;
import com.cyrotor.secretary.session.SessionStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Preparing a checkout saves the purchase the payment page resumes, and nothing else. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SubscriptionCheckoutFlowTest {
    static String order(String id, String status, String checkoutUrl) {
        return "{\"id\":\"" + id + "\",\"orderNo\":\"N-" + id + "\",\"planId\":\"plan-1\",\"provider\":\"qianxun\","
                + "\"providerOrderId\":null,\"amountCents\":1990,\"monthlyQuotaUnits\":100,"
                + "\"billingPeriodMonths\":1,\"status\":\"" + status + "\",\"expiresAt\":\"2099-01-01T00:00:00Z\","
                + "\"paidAt\":null,\"refundedAt\":null,\"createdAt\":\"2024-01-01T00:00:00Z\","
                + "\"updatedAt\":\"2024-01-01T00:00:00Z\",\"checkoutUrl\":"
                + (checkoutUrl == null ? "null" : "\"" + checkoutUrl + "\"") + "}";
    }

    @Test
    public void newOrderIsSavedForThePaymentPageAndItsPickupGoesToTheServer() throws Exception {
        var context = RuntimeEnvironment.getApplication();
        try (var server = ScreenTestSupport.start(context, "acct-1")) {
            server.answer("POST", "/api/v1/billing/orders",
                            order("o-1", "CREATED", "https://www.qianxun1688.com/links/plus"))
                    .answer("GET", "/api/v1/account/phone", "{\"phone\":\"13800138000\"}")
                    .answer("PUT", "/api/v1/billing/orders/o-1/pickup", "{}");
            String id = SubscriptionCheckoutFlow.prepare(context, new SessionStore(context).api(),
                    "acct-1", "plan-1", "plus-month", false);
            assertEquals("o-1", id);
            var saved = new PurchaseSessionStore(context).load("acct-1", "o-1");
            assertEquals("13800138000", saved.getString("contact"));
            assertEquals("https://www.qianxun1688.com/links/plus", saved.getString("checkoutUrl"));
            assertTrue(server.received("POST /api/v1/billing/orders {\"planCode\":\"plus-month\""));
            assertTrue(server.received("PUT /api/v1/billing/orders/o-1/pickup"));
        }
    }

    @Test
    public void aCheckoutPageOutsideTheMerchantIsRefused() throws Exception {
        var context = RuntimeEnvironment.getApplication();
        try (var server = ScreenTestSupport.start(context, "acct-1")) {
            server.answer("POST", "/api/v1/billing/orders", order("o-2", "CREATED", "https://pay.elsewhere.test/x"))
                    .answer("GET", "/api/v1/account/phone", "{\"phone\":\"13800138000\"}");
            try {
                SubscriptionCheckoutFlow.prepare(context, new SessionStore(context).api(),
                        "acct-1", "plan-1", "plus-month", false);
                fail("an untrusted checkout page was accepted");
            } catch (IllegalStateException expected) {
                assertNull(new PurchaseSessionStore(context).load("acct-1", "o-2"));
            }
        }
    }
}
