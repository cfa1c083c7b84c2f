/*
 * Combines four floats into one hash, taking Float.hashCode of each and folding them with
 * multiplier 31.
 */
package com.cyrotor.secretary.network;

public final class EssayReviewDto$Bounds$$ExternalSyntheticRecord0 {
    public static int m(float f, float f1, float f2, float f3) {
        return ((Float.hashCode(f) * 31 + Float.hashCode(f1)) * 31 + Float.hashCode(f2)) * 31 + Float.hashCode(f3);
    }
}
