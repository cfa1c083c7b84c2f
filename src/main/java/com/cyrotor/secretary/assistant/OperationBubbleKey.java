/*
 * Derives a prefixed bubble key from an operation id, and uses an empty string when there is no
 * usable id.
 */
package com.cyrotor.secretary.assistant;

/** Builds keys for assistant operation bubbles. */
public final class OperationBubbleKey {
    public static final String PREFIX = "assistant-operation:";

    private OperationBubbleKey() {
    }

    public static String from(AssistantOperationResult result) {
        return result == null ? "" : fromOperationId(result.turn().operationId());
    }

    public static String fromOperationId(String operationId) {
        String trimmed = operationId == null ? "" : operationId.trim();
        // The id is trimmed first, so " op-7 " gives "assistant-operation:op-7", while a blank id
        // gives "".
        return trimmed.isBlank() ? "" : PREFIX + trimmed;
    }
}
