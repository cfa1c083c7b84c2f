/*
 * Hashes a boolean, two ints and three objects in order, multiplying by 31 before each added term;
 * a null adds 0.
 */
package com.cyrotor.secretary.network;

import java.util.Objects;

public final class EssayReviewDto$RecognizedSegment$$ExternalSyntheticRecord0 {
    public static int m(boolean z, int i, int i1, Object o, Object o1, Object o2) {
        return ((((Boolean.hashCode(z) * 31 + i) * 31 + i1) * 31 + Objects.hashCode(o)) * 31 + Objects.hashCode(o1))
                * 31 + Objects.hashCode(o2);
    }
}
