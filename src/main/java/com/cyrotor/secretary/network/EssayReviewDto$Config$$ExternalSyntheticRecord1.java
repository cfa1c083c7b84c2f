/*
 * Hashes a boolean, five ints and two longs in that order. Ints are added as they are, the others
 * through their hashCode methods, each step multiplying by 31.
 */
package com.cyrotor.secretary.network;

public final class EssayReviewDto$Config$$ExternalSyntheticRecord1 {
    public static int m(boolean z, int i, int i1, int i2, int i3, int i4, long l, long l1) {
        return ((((((Boolean.hashCode(z) * 31 + i) * 31 + i1) * 31 + i2) * 31 + i3) * 31 + i4) * 31 + Long.hashCode(l))
                * 31 + Long.hashCode(l1);
    }
}
