/*
 * Folds five ints and nine objects into one hash. The ints are added as they are and each object
 * adds Objects.hashCode, so null adds 0. Each step multiplies by 31, and int overflow simply wraps
 * around.
 */
package com.cyrotor.secretary.network;

import java.util.Objects;

public final class EssayReviewDto$Mark$$ExternalSyntheticRecord0 {
    public static int m(int i, int i1, int i2, int i3, int i4, Object o, Object o1, Object o2, Object o3, Object o4,
            Object o5, Object o6, Object o7, Object o8) {
        return ((((((((((((i * 31 + i1) * 31 + i2) * 31 + i3) * 31 + i4) * 31 + Objects.hashCode(o)) * 31
                + Objects.hashCode(o1)) * 31 + Objects.hashCode(o2)) * 31 + Objects.hashCode(o3)) * 31
                + Objects.hashCode(o4)) * 31 + Objects.hashCode(o5)) * 31 + Objects.hashCode(o6)) * 31
                + Objects.hashCode(o7)) * 31 + Objects.hashCode(o8);
    }
}
