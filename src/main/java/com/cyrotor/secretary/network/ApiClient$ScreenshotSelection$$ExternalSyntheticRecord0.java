package com.cyrotor.secretary.network;

import java.util.Objects;

public final class ApiClient$ScreenshotSelection$$ExternalSyntheticRecord0 {
    /**
     * A true flag starts at 1231 and a false one at 1237 before mixing.
     */
    public static int hashValues(boolean receiver, Object mediaProjection, Object controlSemaphore) {
        return (((Boolean.hashCode(receiver) * 31) + Objects.hashCode(mediaProjection)) * 31) + Objects.hashCode(controlSemaphore);
    }
}
