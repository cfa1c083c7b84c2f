/*
 * Turns assistant status strings, decoded turns and decoded jobs into the UI phases below, and
 * answers yes/no questions about them: waiting on the user, live, cancellable, confirmable,
 * resumable after failure. String statuses go through optionalStatus, which maps null or blank to
 * UNKNOWN and throws on any other value it doesn't recognise, so bad wire data fails loudly
 * instead of picking a default. OperationStatusDto owns the per-status rules. This enum combines
 * the job and operation sides, picks between optimistic and server operation ids, and builds
 * labels and receipt text.
 */
package com.cyrotor.secretary.assistant;

import androidx.annotation.Nullable;

import com.cyrotor.secretary.R;

import org.json.JSONObject;

/**
 * UI phase a turn is shown in. The mapping comes from OperationStatusDto.operationUi(), and the
 * code here treats a null mapping as an unknown status.
 */
public enum OperationUi {
    UNDERSTANDING,
    CLARIFY,
    CONFIRM,
    EXECUTING,
    COMPLETED,
    FAILED,
    CANCELLED,
    TALK;

    public static OperationUi from(JSONObject response) {
        return from(AssistantTurnDto.decode(response));
    }

    /**
     * Unlike waiting, which returns false for a null turn, this throws both on a missing turn and
     * on a status that has no UI phase.
     */
    public static OperationUi from(AssistantTurnDto response) {
        if (response == null) throw new IllegalStateException("assistant response is missing");
        var status = response.status();
        var mapped = status.operationUi();
        if (mapped == null) throw new IllegalStateException("assistant response has unknown status");
        return mapped;
    }

    public static boolean waiting(JSONObject response) {
        return waiting(AssistantTurnDto.decode(response));
    }

    /**
     * A null turn counts as not waiting, but a status with no UI phase still throws before
     * waitingForUser is consulted.
     */
    public static boolean waiting(AssistantTurnDto response) {
        if (response == null) return false;
        var status = response.status();
        if (status.operationUi() == null) throw new IllegalStateException("assistant operation has unknown status");
        return status.waitingForUser();
    }

    public static boolean waiting(String jobStatus, String operationStatus) {
        var job = optionalStatus(jobStatus, "assistant job");
        var operation = optionalStatus(operationStatus, "assistant operation");
        // An operation may not carry a status that only jobs use, so such a pair throws instead of
        // answering.
        if (operation.jobOnly()) {
            throw new IllegalStateException("assistant operation has job-only status: " + operationStatus);
        }
        // A finished job defers to the operation status alone.
        if (job == OperationStatusDto.COMPLETED || job == OperationStatusDto.FAILED
                || job == OperationStatusDto.CANCELLED) return operation.waitingForUser();
        // While the job is still open, either side waiting on the user is enough.
        return job.waitingForUser() || operation.waitingForUser();
    }

    /**
     * Returns false only for a null item; a non-null item is decoded by AssistantJobDto, and its
     * status decides.
     */
    public static boolean waitingJob(JSONObject item) {
        if (item == null) return false;
        var status = AssistantJobDto.decode(item).status();
        return status.waitingForUser();
    }

    /**
     * A null item gives "", which hasOperation then reads as no operation.
     */
    public static String operationId(JSONObject item) {
        return item == null ? "" : AssistantTurnDto.optionalString(item, "operationId");
    }

    public static boolean hasOperation(String operationId) {
        return operationId != null && !operationId.isBlank();
    }

    public static boolean writeSucceeded(JSONObject response) {
        return response != null && writeSucceededTurn(AssistantTurnDto.decode(response));
    }

    public static boolean writeSucceededTurn(AssistantTurnDto response) {
        return response != null
                && hasOperation(response.operationId())
                && response.status() == OperationStatusDto.COMPLETED;
    }

    /**
     * The optimistic id wins whenever it is non-blank, and both ids are trimmed. For example, ("
     * op-1 ", "op-2") gives "op-1", (null, " op-2 ") gives "op-2", and ("", "  ") gives "".
     */
    public static String liveOperationId(String optimisticOperationId, String serverOperationId) {
        if (hasOperation(optimisticOperationId)) return optimisticOperationId.trim();
        return serverOperationId == null || serverOperationId.isBlank() ? "" : serverOperationId.trim();
    }

    public static String liveOperationId(String optimisticOperationId, JSONObject item) {
        return liveOperationId(optimisticOperationId, operationId(item));
    }

    public static boolean settled(String status) {
        return optionalStatus(status, "assistant status").settled();
    }

    public static boolean live(String status) {
        return optionalStatus(status, "assistant status").liveOperation();
    }

    /**
     * Checks run in order: waiting on the user, then a job that is PENDING or RUNNING, then either
     * status being live by itself. Because waiting runs first, a job-only operation status or an
     * unknown status throws here rather than returning false.
     */
    public static boolean live(String jobStatus, String operationStatus) {
        if (waiting(jobStatus, operationStatus)) return true;
        var job = optionalStatus(jobStatus, "assistant job");
        if (job == OperationStatusDto.PENDING || job == OperationStatusDto.RUNNING) return true;
        return live(jobStatus) || live(operationStatus);
    }

    /**
     * Uses active() on the job status rather than liveOperation(), so its answer can differ from
     * live(String) for the same status.
     */
    public static boolean liveJob(JSONObject item) {
        if (item == null) return false;
        var status = AssistantJobDto.decode(item).status();
        return status.active();
    }

    public static boolean canCancel(String status) {
        return optionalStatus(status, "assistant status").canCancel();
    }

    public static boolean confirmable(String status) {
        return optionalStatus(status, "assistant status").canConfirm();
    }

    /**
     * True only for FAILED with a non-blank operation id, since there must be an operation to
     * resume.
     */
    public static boolean resumeFailed(String status, String operationId) {
        return resumeFailed(optionalStatus(status, "assistant status"), operationId);
    }

    public static boolean resumeFailed(OperationStatusDto status, String operationId) {
        return status == OperationStatusDto.FAILED && hasOperation(operationId);
    }

    public static boolean resumeFailed(JSONObject item) {
        return item != null && resumeFailedTurn(AssistantTurnDto.decode(item));
    }

    public static boolean resumeFailedTurn(AssistantTurnDto response) {
        return response != null && resumeFailed(response.status(), response.operationId());
    }

    /**
     * Needs a non-blank context type and id, and a status that isn't live. A blank status becomes
     * UNKNOWN, so OperationStatusDto decides its liveness.
     */
    public static boolean canAsk(String contextType, String contextId, String status) {
        return contextType != null && !contextType.isBlank()
                && contextId != null && !contextId.isBlank()
                && !live(status);
    }

    public static String statusLabel(String contractLabel, String status) {
        return statusLabel(contractLabel, optionalStatus(status, "assistant status"));
    }

    public static boolean resumeFailed(AssistantJobDto job) {
        return job != null && resumeFailed(job.status(), job.operationId());
    }

    /**
     * A non-blank contract label always wins and is returned trimmed. Otherwise a null status
     * becomes UNKNOWN, a status with no UI phase gives "", TALK gives "", and every other phase
     * gets a fixed Chinese label.
     */
    public static String statusLabel(String contractLabel, OperationStatusDto status) {
        var state = status == null ? OperationStatusDto.UNKNOWN : status;
        if (contractLabel != null && !contractLabel.isBlank()) return contractLabel.trim();
        var mapped = state.operationUi();
        if (mapped == null) return "";
        return switch (mapped) {
            case CLARIFY -> "需要补充";
            case UNDERSTANDING -> "正在思考";
            case CONFIRM -> "待确认";
            case EXECUTING -> "正在处理";
            case COMPLETED -> "已完成";
            case FAILED -> "失败";
            case CANCELLED -> "已取消";
            case TALK -> "";
        };
    }

    /**
     * Checks both the code and errorCode fields, because either one may carry the quota signal.
     */
    public static boolean quotaExceeded(AssistantTurnDto response) {
        return response != null && ("QUOTA_EXCEEDED".equals(response.code())
                || "QUOTA_EXCEEDED".equals(response.errorCode()));
    }

    /**
     * Prefers the trimmed error, then the trimmed label, and gives "" when both are null or blank.
     */
    public static String failedReceipt(String displayError, String statusLabel) {
        var error = displayError == null ? "" : displayError.trim();
        if (!error.isBlank()) return error;
        return statusLabel == null ? "" : statusLabel.trim();
    }

    /**
     * With no message, only those three labels are passed through; any other label, such as one
     * for a completed item, gives "".
     */
    public static String itemReceipt(String message, String statusLabel) {
        var text = message == null ? "" : message.trim();
        if (!text.isBlank()) return text;
        var label = statusLabel == null ? "" : statusLabel.trim();
        return "失败".equals(label) || "已跳过".equals(label) || "已撤销".equals(label) ? label : "";
    }

    /**
     * For example, ("Saved", " Call back ") gives "Saved · Call back". A generated text that
     * already contains the step is returned unchanged. The generated text is never trimmed.
     */
    public static String withNextStep(String generated, String next) {
        var text = generated == null ? "" : generated;
        var step = next == null ? "" : next.trim();
        if (step.isBlank() || text.contains(step)) return text;
        return text.isBlank() ? step : text + " · " + step;
    }

    @androidx.annotation.StringRes
    public static int statusLabelRes(String status) {
        return statusLabelRes(optionalStatus(status, "assistant status"));
    }

    /**
     * PENDING and RUNNING are checked before the UI mapping, so they get these resources whatever
     * phase they map to. Null becomes UNKNOWN, and a status with no phase gets status_invalid.
     */
    @androidx.annotation.StringRes
    public static int statusLabelRes(OperationStatusDto status) {
        var state = status == null ? OperationStatusDto.UNKNOWN : status;
        if (state == OperationStatusDto.PENDING) return R.string.assistant_understanding;
        if (state == OperationStatusDto.RUNNING) return R.string.processing;
        var ui = state.operationUi();
        if (ui == null) return R.string.status_invalid;
        return switch (ui) {
            case UNDERSTANDING -> R.string.assistant_understanding;
            case CLARIFY -> R.string.job_waiting;
            case CONFIRM -> R.string.pending_confirm;
            case EXECUTING -> R.string.processing;
            case COMPLETED -> R.string.complete;
            case FAILED -> R.string.job_failed;
            case CANCELLED -> R.string.status_cancelled;
            case TALK -> R.string.job_pending;
        };
    }

    /**
     * The context text is used only in the exception message.
     */
    private static OperationStatusDto optionalStatus(String status, String context) {
        if (status == null || status.isBlank()) return OperationStatusDto.UNKNOWN;
        var parsed = OperationStatusDto.fromWire(status);
        if (parsed.known()) return parsed;
        throw new IllegalStateException(context + " has unknown status: " + status);
    }


    @Nullable
    public static OperationUi fromStatusForUi(String status) {
        return optionalStatus(status, "assistant status").operationUi();
    }


    /**
     * A null status is looked up as UNKNOWN rather than returning null outright.
     */
    @Nullable
    public static OperationUi fromStatusForUi(OperationStatusDto status) {
        return status == null ? OperationStatusDto.UNKNOWN.operationUi() : status.operationUi();
    }
}
