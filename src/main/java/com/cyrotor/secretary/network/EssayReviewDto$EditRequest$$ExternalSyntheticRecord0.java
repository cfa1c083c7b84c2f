/*
 * Hashes an int and two objects as (i * 31 + hash(o)) * 31 + hash(o1), where a null object adds 0.
 */
package com.cyrotor.secretary.network;

import java.util.Objects;

public final class EssayReviewDto$EditRequest$$ExternalSyntheticRecord0 {
    public static int m(int i, Object o, Object o1) {
        return (i * 31 + Objects.hashCode(o)) * 31 + Objects.hashCode(o1);
    }
}
