/*
 * Maps a wire status string to one of four follow-up states by exact, case-sensitive name. PENDING
 * and ASKED still await an answer; DONE and CANCELLED do not.
 */
package com.cyrotor.secretary.assistant;

public enum AssistantFollowUpStatusDto {
    PENDING,
    ASKED,
    DONE,
    CANCELLED;

    public static AssistantFollowUpStatusDto fromWire(String value) {
        if (value == null || value.isBlank()) {
            throw new IllegalStateException("assistant follow-up status is missing");
        }
        try {
            return valueOf(value);
        } catch (IllegalArgumentException error) {
            throw new IllegalStateException("assistant follow-up status is unknown: " + value, error);
        }
    }

    public boolean awaitsAnswer() {
        return this == PENDING || this == ASKED;
    }
}
