/*
 * Folds a boolean, three ints and six objects into one hash, multiplying by 31 before each term.
 * Argument order changes the result, and a null object adds 0.
 */
package com.cyrotor.secretary.network;

import java.util.Objects;

public final class EssayReviewDto$Feedback$$ExternalSyntheticRecord0 {
    public static int m(boolean z, int i, int i1, int i2, Object o, Object o1, Object o2, Object o3, Object o4,
            Object o5) {
        return ((((((((Boolean.hashCode(z) * 31 + i) * 31 + i1) * 31 + i2) * 31 + Objects.hashCode(o)) * 31
                + Objects.hashCode(o1)) * 31 + Objects.hashCode(o2)) * 31 + Objects.hashCode(o3)) * 31
                + Objects.hashCode(o4)) * 31 + Objects.hashCode(o5);
    }
}
