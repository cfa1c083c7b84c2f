/*
 * Parses a stored calendar status string into OK or FAILED, and raises IllegalStateException for
 * null, empty or unrecognised text.
 */
package com.cyrotor.secretary.ui.matter;

public enum CalendarAccountStatusDto {
    OK,
    FAILED;

    public static CalendarAccountStatusDto require(String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalStateException("calendar status is missing");
        }
        try {
            // valueOf is case-sensitive, so "ok" fails and is rethrown with the original error
            // kept as its cause.
            return CalendarAccountStatusDto.valueOf(value);
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException("calendar status is invalid: " + value, e);
        }
    }
}
