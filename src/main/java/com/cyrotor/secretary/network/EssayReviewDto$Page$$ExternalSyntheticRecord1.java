/*
 * Folds three ints and then five objects into one hash with multiplier 31. Null objects add 0, and
 * swapping two arguments usually changes the result.
 */
package com.cyrotor.secretary.network;

import java.util.Objects;

public final class EssayReviewDto$Page$$ExternalSyntheticRecord1 {
    public static int m(int i, int i1, int i2, Object o, Object o1, Object o2, Object o3, Object o4) {
        return ((((((i * 31 + i1) * 31 + i2) * 31 + Objects.hashCode(o)) * 31 + Objects.hashCode(o1)) * 31
                + Objects.hashCode(o2)) * 31 + Objects.hashCode(o3)) * 31 + Objects.hashCode(o4);
    }
}
