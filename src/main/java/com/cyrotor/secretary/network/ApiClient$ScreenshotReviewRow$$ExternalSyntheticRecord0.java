/*
 * Combines a long and six nullable objects into one hash. The long goes through Long.hashCode,
 * which folds its high and low halves, and each object is then added after multiplying by 31.
 */
package com.cyrotor.secretary.network;

import java.util.Objects;

public final class ApiClient$ScreenshotReviewRow$$ExternalSyntheticRecord0 {
    public static int hashValues(long amountCents, Object id, Object entryType, Object note, Object occurredDate, Object time, Object duplicate) {
        return (((((((((((Long.hashCode(amountCents) * 31) + Objects.hashCode(id)) * 31) + Objects.hashCode(entryType)) * 31) + Objects.hashCode(note)) * 31) + Objects.hashCode(occurredDate)) * 31) + Objects.hashCode(time)) * 31) + Objects.hashCode(duplicate);
    }
}
