/*
 * Hashes a boolean, an int and three objects in order, multiplying by 31 before each added term.
 */
package com.cyrotor.secretary.network;

import java.util.Objects;

public final class EssayReviewDto$RecognizedLine$$ExternalSyntheticRecord0 {
    public static int m(boolean z, int i, Object o, Object o1, Object o2) {
        return (((Boolean.hashCode(z) * 31 + i) * 31 + Objects.hashCode(o)) * 31 + Objects.hashCode(o1)) * 31
                + Objects.hashCode(o2);
    }
}
