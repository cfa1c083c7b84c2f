/*
 * Walks the subscription flow against the signed-in test backend. The plan screen first shows the
 * trial tier and usage. The Plus page's action starts a purchase activity whose intent carries a
 * server order id, and the test reads that order back through the API to check its plan and the
 * URL the purchase WebView loads. Backing out leaves the order pending, the tier unchanged and the
 * order listed as pending. A new plan screen shows Plus only after the backend marks the order
 * paid.
 */
package com.cyrotor.secretary.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.network.dto.AccountProtocolDto.ServiceTier;
import com.cyrotor.secretary.network.dto.BillingApiDtos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The plan screen shows the trial's quota and usage; buying Plus opens the merchant's page for a new
 * order, which stays unpaid (待支付) after backing out, and only once it is paid (as a test alone may
 * do) does the screen show Plus.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountPlanActivityTest {
    @Test
    public void buyingLeavesAnUnpaidOrderAndOnlyAPaidOneGrantsPlus() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            AccountPlanActivity screen = Robolectric.buildActivity(AccountPlanActivity.class).setup().get();
            TextView tier = screen.findViewById(R.id.accountPlanSubscription);
            // The tier label is filled in after a server call, so it is polled.
            SignedInApp.await("trial", () -> screen.getString(R.string.ui_me_copy_001).contentEquals(tier.getText()));
            assertEquals(screen.getString(R.string.account_plan_usage, 100),
                    ((TextView) screen.findViewById(R.id.accountPlanUsage)).getText().toString());
            // Plan pages are found by tag rather than by position, so their order in the pager
            // does not matter.
            View plus = screen.findViewById(R.id.accountPlanPager).findViewWithTag(AccountPlanActivity.PlanOption.PLUS);
            plus.findViewById(R.id.accountPlanPlanAction).performClick();
            // A one-element array lets the lambda hand out the started intent, since captured
            // locals must be effectively final.
            Intent[] started = {null};
            SignedInApp.await("purchase", () -> (started[0] = shadowOf(screen).getNextStartedActivity()) != null);
            // Fetching the order by the extra's id checks that a real order was created, not just
            // that a screen opened.
            BillingApiDtos.Order order = app.session.api().subscriptionOrder(started[0].getStringExtra("orderId"));
            assertEquals("plan-plus-1m", order.planId());
            // The purchase activity is built from the exact intent the plan screen started, so it
            // sees the same extras.
            SubscriptionPurchaseActivity page = Robolectric.buildActivity(SubscriptionPurchaseActivity.class, started[0]).setup().get();
            // The loaded page is keyed by the order number, not by the order id used above.
            assertEquals("https://www.qianxun1688.com/links/" + order.orderNo(),
                    shadowOf((WebView) page.findViewById(R.id.purchaseWeb)).getLastLoadedUrl());
            // Back is sent through the OnBackPressedDispatcher, as the system would send it, and
            // must finish the page.
            page.getOnBackPressedDispatcher().onBackPressed();
            assertTrue(page.isFinishing());
            // Leaving the page neither pays nor cancels the order: it stays pending and the tier
            // stays trial.
            assertEquals(BillingApiDtos.OrderStatus.PAYMENT_PENDING, app.session.api().subscriptionOrder(order.id()).status());
            assertEquals(ServiceTier.TRIAL, app.session.api().currentSubscription().serviceTier());
            screen.findViewById(R.id.accountPlanOrders).performClick();
            SubscriptionOrdersActivity list = Robolectric.buildActivity(SubscriptionOrdersActivity.class,
                    shadowOf(screen).getNextStartedActivity()).setup().get();
            LinearLayout rows = list.findViewById(R.id.ordersList);
            // The row's meta text must end with the separator and the localized pending label. The
            // instanceof pattern also yields false while no row exists yet.
            SignedInApp.await("listed", () -> rows.findViewById(R.id.metaText) instanceof TextView meta
                    && meta.getText().toString().endsWith(" · " + list.getString(R.string.purchase_order_pending)));

            // Payment happens only on the test backend, and a new screen is built so the tier is
            // loaded after it.
            app.backend.markOrderPaid(order.id());
            AccountPlanActivity paid = Robolectric.buildActivity(AccountPlanActivity.class).setup().get();
            TextView now = paid.findViewById(R.id.accountPlanSubscription);
            SignedInApp.await("plus", () -> paid.getString(R.string.account_plan_plus_title).contentEquals(now.getText()));
        }
    }
}
