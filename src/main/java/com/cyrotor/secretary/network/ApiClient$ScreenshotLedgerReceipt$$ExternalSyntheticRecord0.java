package com.cyrotor.secretary.network;

import java.util.Objects;

public final class ApiClient$ScreenshotLedgerReceipt$$ExternalSyntheticRecord0 {
    /**
     * The three int arguments enter unchanged as their own hash. Each step multiplies by 31, and
     * int overflow wraps without error.
     */
    public static int hashValues(boolean batteryObserver, int limitOverride, int applicationContext, int allowBackgroundStart, Object executor, Object activeJobs, Object useWallClockTimeOnAbort, Object sleepCondition, Object controlSemaphore) {
        return (((((((((((((((Boolean.hashCode(batteryObserver) * 31) + limitOverride) * 31) + applicationContext) * 31) + allowBackgroundStart) * 31) + Objects.hashCode(executor)) * 31) + Objects.hashCode(activeJobs)) * 31) + Objects.hashCode(useWallClockTimeOnAbort)) * 31) + Objects.hashCode(sleepCondition)) * 31) + Objects.hashCode(controlSemaphore);
    }
}
