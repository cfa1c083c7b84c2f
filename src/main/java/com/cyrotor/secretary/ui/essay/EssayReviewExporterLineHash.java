/*
 * Combines a Line's four fields into a hash, folding each in with multiplier 31.
 */
package com.cyrotor.secretary.ui.essay;

public final class EssayReviewExporterLineHash {
    public static int hash(boolean firstLine, int number, int y, Object text) {
    
            return ((((java.lang.Boolean.hashCode(firstLine) * 31) + number) *
            31) + y) * 31 + java.util.Objects.hashCode(text);
    }
}
