/*
 * Maps an order's status to the string resource shown as its state, treating an unpaid order past
 * its expiry as expired.
 */
package com.cyrotor.secretary.ui.settings;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.network.dto.BillingApiDtos;

import java.time.Instant;

final class SubscriptionOrderStatusUi {
    private SubscriptionOrderStatusUi() {
    }

    static int label(BillingApiDtos.Order order, Instant now) {
        return switch (order.status()) {
            // An unpaid order past expiresAt reads as expired even though its server status is not
            // EXPIRED.
            case CREATED, PAYMENT_PENDING -> order.expiresAt().isAfter(now)
                    ? R.string.purchase_order_pending : R.string.purchase_order_expired;
            case PAID -> R.string.purchase_order_paid;
            case CANCELLED -> R.string.purchase_order_cancelled;
            case REFUNDED -> R.string.purchase_order_refunded;
            case EXPIRED -> R.string.purchase_order_expired;
        };
    }
}
