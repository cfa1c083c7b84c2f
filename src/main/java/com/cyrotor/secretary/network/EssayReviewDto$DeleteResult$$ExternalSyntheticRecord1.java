/*
 * Hashes two booleans as hash(z) * 31 + hash(z1). For example, (true, false) gives 1231 * 31 +
 * 1237 = 39398.
 */
package com.cyrotor.secretary.network;

public final class EssayReviewDto$DeleteResult$$ExternalSyntheticRecord1 {
    public static int m(boolean z, boolean z1) {
        return Boolean.hashCode(z) * 31 + Boolean.hashCode(z1);
    }
}
