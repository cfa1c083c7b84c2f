/*
 * Hashes a boolean, then two nullable objects, multiplying by 31 before each addition; false
 * contributes 1237 and true 1231.
 */
package com.cyrotor.secretary.network;

import java.util.Objects;

public final class ApiClient$ScreenshotSelection$$ExternalSyntheticRecord0 {
    public static int hashValues(boolean approvedDuplicate, Object id, Object occurredDate) {
        return (((Boolean.hashCode(approvedDuplicate) * 31) + Objects.hashCode(id)) * 31) + Objects.hashCode(occurredDate);
    }
}
