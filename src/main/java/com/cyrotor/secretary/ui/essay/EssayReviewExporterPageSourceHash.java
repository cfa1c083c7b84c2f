/*
 * Combines a PageSource's three fields into a hash, folding each in with multiplier 31.
 */
package com.cyrotor.secretary.ui.essay;

public final class EssayReviewExporterPageSourceHash {
    public static int hash(int pageNo, Object photo, Object annotations) {
    
            return (pageNo * 31 + java.util.Objects.hashCode(photo)) * 31 +
            java.util.Objects.hashCode(annotations);
    }
}
