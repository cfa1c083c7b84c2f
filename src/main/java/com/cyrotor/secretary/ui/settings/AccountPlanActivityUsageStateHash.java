/*
 * Combines the usage flags, counts and cycle end into one hash by multiplying by 31 before each
 * next field, in the order UsageState.hashCode passes them.
 */
package com.cyrotor.secretary.ui.settings;

import java.util.Objects;

public final class AccountPlanActivityUsageStateHash {
    private AccountPlanActivityUsageStateHash() {}

    public static int hash(final boolean belowOnePercent,
                           final boolean available,
                           final int remainingPercentage,
                           final long availableUnits,
                           final long totalUnits,
                           final long reservedUnits,
                           final Object cycleEnd) {
        int result = Boolean.hashCode(belowOnePercent);
        result = 31 * result + Boolean.hashCode(available);
        // The percentage is an int and is added directly; the long counts go through
        // Long.hashCode, which folds their high and low 32 bits together.
        result = 31 * result + remainingPercentage;
        result = 31 * result + Long.hashCode(availableUnits);
        result = 31 * result + Long.hashCode(totalUnits);
        result = 31 * result + Long.hashCode(reservedUnits);
        // A null cycle end contributes 0.
        result = 31 * result + Objects.hashCode(cycleEnd);
        return result;
    }
}
