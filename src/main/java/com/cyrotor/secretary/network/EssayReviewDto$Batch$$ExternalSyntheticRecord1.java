/*
 * Combines five objects into one int hash by folding each in as h * 31 + Objects.hashCode(x), so a
 * null adds 0.
 */
package com.cyrotor.secretary.network;

import java.util.Objects;

public final class EssayReviewDto$Batch$$ExternalSyntheticRecord1 {
    public static int m(Object o, Object o1, Object o2, Object o3, Object o4) {
        return (((Objects.hashCode(o) * 31 + Objects.hashCode(o1)) * 31 + Objects.hashCode(o2)) * 31
                + Objects.hashCode(o3)) * 31 + Objects.hashCode(o4);
    }
}
