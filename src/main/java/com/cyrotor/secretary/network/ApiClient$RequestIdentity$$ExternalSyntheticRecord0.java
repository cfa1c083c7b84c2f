/*
 * Hashes two nullable values as hash(name) * 31 + hash(value); two nulls give 0.
 */
package com.cyrotor.secretary.network;

import java.util.Objects;

public final class ApiClient$RequestIdentity$$ExternalSyntheticRecord0 {
    public static int hashValues(Object name, Object value) {
        return (Objects.hashCode(name) * 31) + Objects.hashCode(value);
    }
}
