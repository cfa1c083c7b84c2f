/*
 * Maps wire status names to one enum that covers both operation statuses and job statuses. It also
 * answers lifecycle questions, such as whether a status is terminal, waiting for the user,
 * cancellable or confirmable. Each constant carries an OperationUi value and a job-only flag.
 * requireOperation and requireJob narrow the accepted set for each kind of payload.
 */
package com.cyrotor.secretary.assistant;

public enum OperationStatusDto {
    TALK(OperationUi.TALK, false), UNDERSTANDING(OperationUi.UNDERSTANDING, false),
    NEEDS_CLARIFICATION(OperationUi.CLARIFY, false),
    NEEDS_CONFIRMATION(OperationUi.CONFIRM, false),
    EXECUTING(OperationUi.EXECUTING, false), COMPLETED(OperationUi.COMPLETED, false),
    FAILED(OperationUi.FAILED, false), CANCELLED(OperationUi.CANCELLED, false),
    /**
     * The job-only statuses and UNKNOWN have no OperationUi, so operationUi() returns null for
     * them.
     */
    PENDING(null, true), RUNNING(null, true), WAITING_USER(null, true),
    UNKNOWN(null, false);

    private final OperationUi operationUi;
    private final boolean jobOnly;
    OperationStatusDto(OperationUi operationUi, boolean jobOnly) {
        this.operationUi = operationUi; this.jobOnly = jobOnly;
    }
    public static OperationStatusDto fromWire(String value) {
        if (value == null || value.isEmpty()) return UNKNOWN;
        // Matching is exact and case-sensitive, so "COMPLETED" maps to COMPLETED but "completed"
        // maps to UNKNOWN instead of throwing.
        try { return valueOf(value); } catch (IllegalArgumentException ignored) { return UNKNOWN; }
    }
    public static OperationStatusDto requireOperation(String value) {
        OperationStatusDto status = fromWire(value);
        if (!status.known() || status.jobOnly) {
            throw new IllegalStateException("assistant operation status is invalid: " + value);
        }
        return status;
    }
    public static OperationStatusDto requireJob(String value) {
        OperationStatusDto status = fromWire(value);
        // Exactly six statuses are valid for a job, so operation-only statuses such as EXECUTING
        // are rejected.
        if (status != PENDING && status != RUNNING && status != WAITING_USER
                && status != COMPLETED && status != FAILED && status != CANCELLED) {
            throw new IllegalStateException("assistant job status is invalid: " + value);
        }
        return status;
    }
    public boolean known() { return this != UNKNOWN; }
    public boolean jobOnly() { return jobOnly; }
    public OperationUi operationUi() { return operationUi; }
    public boolean waitingForUser() {
        return this == NEEDS_CLARIFICATION || this == NEEDS_CONFIRMATION || this == WAITING_USER;
    }
    public boolean terminal() {
        return this == TALK || this == COMPLETED || this == FAILED || this == CANCELLED;
    }
    public boolean settled() { return terminal() || waitingForUser(); }
    public boolean hasAssistantReceipt() {
        return liveOperation() || this == COMPLETED || this == FAILED || this == TALK;
    }
    /**
     * This differs from hasAssistantReceipt only for FAILED, which has a receipt that does not
     * replace the status.
     */
    public boolean assistantReceiptReplacesStatus() {
        return liveOperation() || this == COMPLETED || this == TALK;
    }
    public boolean liveOperation() {
        return this == UNDERSTANDING || this == NEEDS_CLARIFICATION
                || this == NEEDS_CONFIRMATION || this == EXECUTING;
    }
    /**
     * WAITING_USER does not count as active, although NEEDS_CLARIFICATION and NEEDS_CONFIRMATION
     * do through liveOperation.
     */
    public boolean active() {
        return liveOperation() || this == PENDING || this == RUNNING;
    }
    public boolean canCancel() { return this == UNDERSTANDING || waitingForUser(); }
    public boolean canConfirm() { return this == NEEDS_CONFIRMATION || this == FAILED; }
}
