package com.cyrotor.secretary.network;

import java.util.Objects;

public final class ApiClient$ScreenshotReviewRow$$ExternalSyntheticRecord0 {
    /**
     * The long folds to int by XORing its high and low 32 bits, so 1L gives 1. The six object
     * hashes follow.
     */
    public static int hashValues(long notificationCommandReceived, Object allowBackgroundStart, Object ocrInProgress, Object batteryObserver, Object controlSemaphore, Object sleepCondition, Object limitOverride) {
        return (((((((((((Long.hashCode(notificationCommandReceived) * 31) + Objects.hashCode(allowBackgroundStart)) * 31) + Objects.hashCode(ocrInProgress)) * 31) + Objects.hashCode(batteryObserver)) * 31) + Objects.hashCode(controlSemaphore)) * 31) + Objects.hashCode(sleepCondition)) * 31) + Objects.hashCode(limitOverride);
    }
}
