/*
 * Combines one boolean and three objects into a single hash using the multiply-by-31 scheme, with
 * null objects counting as zero.
 */
package com.cyrotor.secretary.network.dto;

import java.util.Objects;

public final class DeviceCalendarLinkDto$$ExternalSyntheticRecord0 {
    public static int hashFields(boolean flag, Object first, Object second, Object third) {
        return ((((Boolean.hashCode(flag) * 31) + Objects.hashCode(first)) * 31) + Objects.hashCode(second)) * 31
                + Objects.hashCode(third);
    }
}
