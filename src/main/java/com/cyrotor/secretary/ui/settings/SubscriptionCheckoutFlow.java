/*
 * Prepares a subscription order for the merchant checkout page: it asks the server for an order
 * (or reuses the account's still-open order for the same plan), checks the checkout link, saves
 * the local purchase record that SubscriptionPurchaseActivity resumes from, and hands the pickup
 * credentials to the server. Payment itself is never decided here; the server reports whether an
 * order is paid.
 */
package com.cyrotor.secretary.ui.settings;

import android.content.Context;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.dto.BillingApiDtos;
import com.cyrotor.secretary.session.PurchaseSessionStore;

import java.time.Instant;

/** Order preparation shared by the plan screen and the order detail screen. */
public final class SubscriptionCheckoutFlow {
    private SubscriptionCheckoutFlow() {}

    /**
     * Blocking; call it off the main thread. Returns the id of an order whose purchase record is
     * saved for accountId, ready for SubscriptionPurchaseActivity.resumeIntent. fresh skips the
     * reuse of an open order (buying again from an order that cannot be continued).
     */
    public static String prepare(Context context, ApiClient api, String accountId,
                                 String planId, String planCode, boolean fresh) throws Exception {
        var store = new PurchaseSessionStore(context);
        if (!fresh) {
            var saved = store.pending(accountId, planId);
            if (saved != null) {
                var orderId = saved.getString("orderId");
                var order = api.subscriptionOrder(orderId);
                // Reused only while the server still reports it unpaid and before its expiry.
                if ((order.status() == BillingApiDtos.OrderStatus.CREATED
                        || order.status() == BillingApiDtos.OrderStatus.PAYMENT_PENDING)
                        && order.expiresAt().isAfter(Instant.now())) {
                    return orderId;
                }
                store.clear(accountId, orderId);
            }
        }
        var order = api.createSubscriptionOrder(planCode);
        var checkoutUrl = order.checkoutUrl();
        if (checkoutUrl == null || checkoutUrl.isBlank()) {
            checkoutUrl = api.checkoutSubscriptionOrder(order.id()).checkoutUrl();
        }
        // Only the merchant's own https page may be opened as the checkout.
        if (!QianxunPageAdapter.trusted(checkoutUrl)) {
            throw new IllegalStateException(context.getString(R.string.purchase_payment_unavailable));
        }
        var snapshot = store.begin(accountId, planId, order.id(), checkoutUrl, api.accountPhone());
        // The server keeps the pickup credentials so the order can be recovered on another load.
        api.retainSubscriptionPickup(order.id(), snapshot.getString("contact"),
                snapshot.getString("password"), "", "");
        return order.id();
    }
}
