package com.cyrotor.secretary.ui.essay;

public final class EssayReviewExporterPageSourceHash {
    /**
     * The fields must match PageSource.equals. Null photo or annotations hash as 0.
     */
    public static int hash(int intValue, Object objectValue, Object objectValue2) {
    
            return (intValue * 31 + java.util.Objects.hashCode(objectValue)) * 31 +
            java.util.Objects.hashCode(objectValue2);
    }
}
