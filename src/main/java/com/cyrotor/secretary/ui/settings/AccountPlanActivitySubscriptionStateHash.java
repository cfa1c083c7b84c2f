/*
 * Combines a subscription's five fields into one hash by multiplying by 31 before each next field;
 * null fields, as in SubscriptionState.NONE, contribute 0 through Objects.hashCode.
 */
package com.cyrotor.secretary.ui.settings;

import java.util.Objects;

public final class AccountPlanActivitySubscriptionStateHash {
    private AccountPlanActivitySubscriptionStateHash() {}

    public static int hash(final Object planId,
                           final Object kind,
                           final Object status,
                           final Object cycleEnd,
                           final Object serviceTier) {
        int result = Objects.hashCode(planId);
        result = 31 * result + Objects.hashCode(kind);
        result = 31 * result + Objects.hashCode(status);
        result = 31 * result + Objects.hashCode(cycleEnd);
        result = 31 * result + Objects.hashCode(serviceTier);
        return result;
    }
}
