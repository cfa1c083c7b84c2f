/*
 * Combines a PageOutput's three fields into a hash, folding each in with multiplier 31.
 */
package com.cyrotor.secretary.ui.essay;

public final class EssayReviewExporterPageOutputHash {
    public static int hash(boolean continuation, int pageNo, Object file) {
    
            return ((java.lang.Boolean.hashCode(continuation) * 31) + pageNo) *
            31 + java.util.Objects.hashCode(file);
    }
}
