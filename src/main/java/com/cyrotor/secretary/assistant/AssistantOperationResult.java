/*
 * Pairs a trimmed, non-blank correlation ID with an assistant turn, and refuses to build unless
 * the turn is safe to act on and has an operationId and a version.
 */
package com.cyrotor.secretary.assistant;

/** Immutable assistant turn paired with its correlation ID. */
public record AssistantOperationResult(String correlationId, AssistantTurnDto turn) {

    public AssistantOperationResult {
        String normalizedCorrelationId = correlationId == null ? "" : correlationId.trim();
        if (normalizedCorrelationId.isBlank()) {
            throw new IllegalStateException("assistant result correlation ID is missing");
        }
        if (turn == null || !turn.safeToActOn() || turn.operationId().isBlank() || turn.version() == null) {
            throw new IllegalStateException("assistant result turn identity is invalid");
        }
        // The trimmed value replaces the component, so the accessor returns it without surrounding
        // whitespace.
        correlationId = normalizedCorrelationId;
    }
}
