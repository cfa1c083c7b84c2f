package com.cyrotor.secretary.ui.essay;

public final class EssayReviewExporterLineHash {
    /**
     * The fields must match Line.equals. Boolean hashes fold in as 1231 for true and 1237 for
     * false.
     */
    public static int hash(boolean booleanValue, int intValue, int intValue2, Object objectValue) {
    
            return ((((java.lang.Boolean.hashCode(booleanValue) * 31) + intValue) *
            31) + intValue2) * 31 + java.util.Objects.hashCode(objectValue);
    }
}
