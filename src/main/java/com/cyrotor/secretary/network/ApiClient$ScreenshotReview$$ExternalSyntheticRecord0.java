package com.cyrotor.secretary.network;

import java.util.Objects;

public final class ApiClient$ScreenshotReview$$ExternalSyntheticRecord0 {
    /**
     * The result depends on order, so swapping two arguments generally changes it. A null argument
     * contributes 0.
     */
    public static int hashValues(Object allowBackgroundStart, Object ocrInProgress, Object batteryObserver, Object controlSemaphore) {
        return (((((Objects.hashCode(allowBackgroundStart) * 31) + Objects.hashCode(ocrInProgress)) * 31) + Objects.hashCode(batteryObserver)) * 31) + Objects.hashCode(controlSemaphore);
    }
}
