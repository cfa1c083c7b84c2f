/*
 * Provides one static helper that combines six values into a single hash code, treating null as
 * zero.
 */
package com.cyrotor.secretary.session;

public final class ScreenshotLedgerResults$Item$$ExternalSyntheticRecord0 {
    public static int combineHashes(
            Object f1, Object f2, Object f3, Object f4, Object f5, Object f6) {
        // Each step multiplies by 31 and adds the next hash, so (1, 2, null, …) gives 31*1+2 = 33,
        // then 33*31+0 = 1023, and so on.
        int result = java.util.Objects.hashCode(f1);
        result = 31 * result + java.util.Objects.hashCode(f2);
        result = 31 * result + java.util.Objects.hashCode(f3);
        result = 31 * result + java.util.Objects.hashCode(f4);
        result = 31 * result + java.util.Objects.hashCode(f5);
        result = 31 * result + java.util.Objects.hashCode(f6);
        return result;
    }

}
