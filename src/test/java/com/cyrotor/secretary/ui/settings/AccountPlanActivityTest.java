package com.cyrotor.secretary.ui.settings;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.network.dto.AccountProtocolDto.ServiceTier;
import com.cyrotor.secretary.network.dto.BillingApiDtos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The plan screen shows the trial's quota and usage; buying Plus makes an order that stays unpaid,
 * and only once it is paid (as a test alone may do) does the screen show Plus.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountPlanActivityTest {
    @Test
    public void buyingLeavesAnUnpaidOrderAndOnlyAPaidOneGrantsPlus() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            AccountPlanActivity screen = Robolectric.buildActivity(AccountPlanActivity.class).setup().get();
            TextView tier = screen.findViewById(R.id.accountPlanSubscription);
            SignedInApp.await("trial", () -> screen.getString(R.string.ui_me_copy_001).contentEquals(tier.getText()));
            assertEquals(screen.getString(R.string.account_plan_usage, 100),
                    ((TextView) screen.findViewById(R.id.accountPlanUsage)).getText().toString());
            View plus = screen.findViewById(R.id.accountPlanPager).findViewWithTag(AccountPlanActivity.PlanOption.PLUS);
            plus.findViewById(R.id.accountPlanPlanAction).performClick();
            List<BillingApiDtos.Order>[] orders = new List[1];
            SignedInApp.await("order", () -> {
                try {
                    orders[0] = app.session.api().subscriptionOrders();
                    return orders[0].size() == 1 && orders[0].get(0).status() == BillingApiDtos.OrderStatus.PAYMENT_PENDING;
                } catch (Exception e) { return false; }
            });
            assertEquals("plan-plus-1m", orders[0].get(0).planId());
            assertEquals(ServiceTier.TRIAL, app.session.api().currentSubscription().serviceTier());

            app.backend.markOrderPaid(orders[0].get(0).id());
            AccountPlanActivity paid = Robolectric.buildActivity(AccountPlanActivity.class).setup().get();
            TextView now = paid.findViewById(R.id.accountPlanSubscription);
            SignedInApp.await("plus", () -> paid.getString(R.string.account_plan_plus_title).contentEquals(now.getText()));
        }
    }
}
