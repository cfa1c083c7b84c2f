/*
 * Hashes four nullable objects in argument order with the multiply-by-31 chain, so swapping
 * arguments changes the result.
 */
package com.cyrotor.secretary.network;

import java.util.Objects;

public final class ApiClient$ScreenshotReview$$ExternalSyntheticRecord0 {
    public static int hashValues(Object bookId, Object today, Object rows, Object result) {
        return (((((Objects.hashCode(bookId) * 31) + Objects.hashCode(today)) * 31) + Objects.hashCode(rows)) * 31) + Objects.hashCode(result);
    }
}
