/*
 * Maps wire status text to a constant by exact, case-sensitive name, so "open" is rejected. Null,
 * empty or unknown text becomes IllegalStateException.
 */
package com.cyrotor.secretary.network.dto;

public enum StickyNoteStatusDto {
    OPEN,
    ARCHIVED;

    public static StickyNoteStatusDto require(String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalStateException("note status is missing");
        }
        try {
            return valueOf(value);
        } catch (IllegalArgumentException error) {
            throw new IllegalStateException("note status is invalid: " + value, error);
        }
    }
}
