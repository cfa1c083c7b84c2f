/*
 * Hashes three nullable values in order, multiplying the running result by 31 before each
 * addition.
 */
package com.cyrotor.secretary.network;

import java.util.Objects;

public final class ApiClient$LedgerCategory$$ExternalSyntheticRecord0 {
    public static int hashValues(Object id, Object entryType, Object name) {
        return (((Objects.hashCode(id) * 31) + Objects.hashCode(entryType)) * 31) + Objects.hashCode(name);
    }
}
