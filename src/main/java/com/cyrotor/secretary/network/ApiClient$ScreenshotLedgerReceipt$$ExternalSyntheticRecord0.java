/*
 * Folds nine values into one hash in a fixed order, multiplying by 31 between steps. The three
 * ints are added as they are, the boolean goes through Boolean.hashCode, the objects go through
 * Objects.hashCode, and int overflow wraps.
 */
package com.cyrotor.secretary.network;

import java.util.Objects;

public final class ApiClient$ScreenshotLedgerReceipt$$ExternalSyntheticRecord0 {
    public static int hashValues(boolean discarded, int savedCount, int skippedCount, int reviewCount, Object entryId, Object entry, Object bookId, Object bookName, Object assistantJobId) {
        return (((((((((((((((Boolean.hashCode(discarded) * 31) + savedCount) * 31) + skippedCount) * 31) + reviewCount) * 31) + Objects.hashCode(entryId)) * 31) + Objects.hashCode(entry)) * 31) + Objects.hashCode(bookId)) * 31) + Objects.hashCode(bookName)) * 31) + Objects.hashCode(assistantJobId);
    }
}
