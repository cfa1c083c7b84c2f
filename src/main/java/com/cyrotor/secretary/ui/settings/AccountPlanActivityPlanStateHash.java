/*
 * Combines a plan's seven fields into one hash, starting from the price and multiplying by 31
 * before adding each next field, in the order PlanState.hashCode passes them; it uses the same
 * fields as PlanState.equals, so equal plans hash alike.
 */
package com.cyrotor.secretary.ui.settings;

import java.util.Objects;

public final class AccountPlanActivityPlanStateHash {
    private AccountPlanActivityPlanStateHash() {}

    public static int hash(final long priceCents,
                           final long months,
                           final long quotaUnits,
                           final Object id,
                           final Object code,
                           final Object name,
                           final Object tier) {
        int result = Long.hashCode(priceCents);
        result = 31 * result + Long.hashCode(months);
        result = 31 * result + Long.hashCode(quotaUnits);
        // Objects.hashCode gives 0 for null, so missing text fields still hash.
        result = 31 * result + Objects.hashCode(id);
        result = 31 * result + Objects.hashCode(code);
        result = 31 * result + Objects.hashCode(name);
        result = 31 * result + Objects.hashCode(tier);
        return result;
    }
}
