/*
 * Lists the clarification control types; supports matches an exact, case-sensitive constant name
 * and returns false for any unknown string.
 */
package com.cyrotor.secretary.shared;

public enum ClarificationControlType {
    ENUM,
    DATE,
    DATE_TIME,
    TEXT;

    public static boolean supports(String value) {
        for (ClarificationControlType type : values()) {
            if (type.name().equals(value)) {
                return true;
            }
        }
        return false;
    }
}
