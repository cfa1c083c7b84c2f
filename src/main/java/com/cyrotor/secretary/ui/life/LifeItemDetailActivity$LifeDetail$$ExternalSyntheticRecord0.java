/*
 * Combines one boolean and ten objects into a single int hash, starting from the boolean's hash.
 */
package com.cyrotor.secretary.ui.life;

import java.util.Objects;

public final /* synthetic */ class LifeItemDetailActivity$LifeDetail$$ExternalSyntheticRecord0
{
    public static /* synthetic */ int m(
        boolean n, Object o, Object o2, Object o3, Object o4, Object o5, Object o6, Object o7,
        Object o8, Object o9, Object o10
    ) {
        // Each object is folded in by multiplying the running value by 31 and adding its hash; a
        // null object adds 0.
        return (((((((((Boolean.hashCode(n) * 31 + Objects.hashCode(o)) * 31 + Objects.hashCode(o2)) * 31
                + Objects.hashCode(o3)) * 31 + Objects.hashCode(o4)) * 31 + Objects.hashCode(o5)) * 31
                + Objects.hashCode(o6)) * 31 + Objects.hashCode(o7)) * 31 + Objects.hashCode(o8)) * 31
                + Objects.hashCode(o9)) * 31 + Objects.hashCode(o10);
    }
}
