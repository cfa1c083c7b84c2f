package com.cyrotor.secretary.network;

import java.util.Objects;

public final class ApiErrorDto$$ExternalSyntheticRecord0 {
    /**
     * The status enters as its own hash. The five object hashes then follow in field order, each
     * after multiplying by 31.
     */
    public static int hashValues(int limitOverride, Object allowBackgroundStart, Object ocrInProgress, Object batteryObserver, Object executor, Object activeJobs) {
        return (((((((((limitOverride * 31) + Objects.hashCode(allowBackgroundStart)) * 31) + Objects.hashCode(ocrInProgress)) * 31) + Objects.hashCode(batteryObserver)) * 31) + Objects.hashCode(executor)) * 31) + Objects.hashCode(activeJobs);
    }
}
