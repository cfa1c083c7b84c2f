/*
 * Combines four ints and sixteen objects into a single int hash that depends on the order of its
 * arguments.
 */
package com.cyrotor.secretary.network;

import java.util.Objects;

public final class EssayReviewDto$Review$$ExternalSyntheticRecord0 {
    public static int m(int i, int i1, int i2, int i3, Object o, Object o1, Object o2, Object o3, Object o4, Object o5,
            Object o6, Object o7, Object o8, Object o9, Object o10, Object o11, Object o12, Object o13, Object o14,
            Object o15) {
        // Each term is added after multiplying the running value by 31, starting from i. The ints
        // are added directly and each object through Objects.hashCode, so nulls add 0. Overflow
        // wraps silently, which only scrambles the bits further.
        return ((((((((((((((((((i * 31 + i1) * 31 + i2) * 31 + i3) * 31 + Objects.hashCode(o)) * 31
                + Objects.hashCode(o1)) * 31 + Objects.hashCode(o2)) * 31 + Objects.hashCode(o3)) * 31
                + Objects.hashCode(o4)) * 31 + Objects.hashCode(o5)) * 31 + Objects.hashCode(o6)) * 31
                + Objects.hashCode(o7)) * 31 + Objects.hashCode(o8)) * 31 + Objects.hashCode(o9)) * 31
                + Objects.hashCode(o10)) * 31 + Objects.hashCode(o11)) * 31 + Objects.hashCode(o12)) * 31
                + Objects.hashCode(o13)) * 31 + Objects.hashCode(o14)) * 31 + Objects.hashCode(o15);
    }
}
