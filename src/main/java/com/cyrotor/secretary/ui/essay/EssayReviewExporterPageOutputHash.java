package com.cyrotor.secretary.ui.essay;

public final class EssayReviewExporterPageOutputHash {
    /**
     * The fields must match PageOutput.equals. The boolean goes first, then pageNo, then the file.
     */
    public static int hash(boolean booleanValue, int intValue, Object objectValue) {
    
            return ((java.lang.Boolean.hashCode(booleanValue) * 31) + intValue) *
            31 + java.util.Objects.hashCode(objectValue);
    }
}
