package com.cyrotor.secretary.network;

import java.util.Objects;

public final class ApiClient$LedgerCategory$$ExternalSyntheticRecord0 {
    /**
     * Combines as ((a * 31) + b) * 31 + c, and a null argument contributes 0.
     */
    public static int hashValues(Object allowBackgroundStart, Object ocrInProgress, Object batteryObserver) {
        return (((Objects.hashCode(allowBackgroundStart) * 31) + Objects.hashCode(ocrInProgress)) * 31) + Objects.hashCode(batteryObserver);
    }
}
