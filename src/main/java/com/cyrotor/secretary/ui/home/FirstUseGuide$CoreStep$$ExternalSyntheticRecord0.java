/*
 * Combines four int values into one hash code, multiplying the running total by 31 before each
 * added value.
 */
package com.cyrotor.secretary.ui.home;

public final /* synthetic */ class FirstUseGuide$CoreStep$$ExternalSyntheticRecord0 {
    public static /* synthetic */ int m(int page, int target, int title, int detail) {
        return ((page * 31 + target) * 31 + title) * 31 + detail;
    }
}
