/*
 * Creates an unpaid subscription order through the session API, then walks the UI from the order
 * list to the order's detail. It follows the detail's lookup action into the purchase web page and
 * cancels the order from the detail's overflow menu. Each screen is built by Robolectric from the
 * intent the previous screen started. Each step waits on shown text before moving on.
 */
package com.cyrotor.secretary.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.network.dto.BillingApiDtos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** An unpaid order is listed, its detail offers the merchant's order lookup, and it can be cancelled. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionOrderDetailActivityTest {
    @Test
    public void unpaidOrderIsShownLookedUpAndCancelled() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            // The id is kept so the last assertion can read the order's status back through the
            // API.
            String id = app.session.api().createSubscriptionOrder("PLUS_MONTH").id();
            SubscriptionOrdersActivity list = Robolectric.buildActivity(SubscriptionOrdersActivity.class).setup().get();
            LinearLayout rows = list.findViewById(R.id.ordersList);
            SignedInApp.await("listed", () -> SignedInApp.text(rows, "Plus 月度") != null);
            // Clicking the first row starts the detail activity; that intent is taken from the
            // list's shadow to build the detail screen.
            rows.getChildAt(0).performClick();
            SubscriptionOrderDetailActivity detail = Robolectric.buildActivity(SubscriptionOrderDetailActivity.class,
                    shadowOf(list).getNextStartedActivity()).setup().get();
            TextView state = detail.findViewById(R.id.orderDetailState);
            SignedInApp.await("unpaid", () -> detail.getString(R.string.purchase_order_pending).contentEquals(state.getText()));

            detail.findViewById(R.id.orderDetailQuery).performClick();
            // A one-element array lets the lambda below store the intent it finds, because a
            // lambda can only capture effectively final locals.
            Intent[] query = {null};
            // Polls until the detail has started an activity and keeps that intent in query[0] for
            // building the purchase page.
            SignedInApp.await("lookup", () -> (query[0] = shadowOf(detail).getNextStartedActivity()) != null);
            SubscriptionPurchaseActivity page = Robolectric.buildActivity(SubscriptionPurchaseActivity.class, query[0]).setup().get();
            // The WebView shadow reports the last URL the page loaded, and that must be the fixed
            // order-lookup address.
            assertEquals("https://www.qianxun1688.com/orderquery",
                    shadowOf((WebView) page.findViewById(R.id.purchaseWeb)).getLastLoadedUrl());

            // The overflow opens a list dialog whose item 0 is clicked, then the positive button
            // of the confirmation dialog that follows. Each getLatestDialog call sees the dialog
            // the previous click opened.
            detail.findViewById(R.id.orderDetailMore).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The state text switching to the cancelled string shows that the detail refreshed
            // after the cancel.
            SignedInApp.await("cancelled", () -> detail.getString(R.string.purchase_order_cancelled).contentEquals(state.getText()));
            // Reading the order by its kept id through the API confirms that it is CANCELLED.
            assertEquals(BillingApiDtos.OrderStatus.CANCELLED, app.session.api().subscriptionOrder(id).status());
        }
    }
}
