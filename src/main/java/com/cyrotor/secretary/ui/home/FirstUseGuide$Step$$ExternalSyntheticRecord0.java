/*
 * Hashes two ints and one object into a single code with multiplier 31; a null object adds 0.
 */
package com.cyrotor.secretary.ui.home;

import java.util.Objects;

public final /* synthetic */ class FirstUseGuide$Step$$ExternalSyntheticRecord0 {
    public static /* synthetic */ int m(int title, int detail, Object target) {
        return (title * 31 + detail) * 31 + Objects.hashCode(target);
    }
}
