/*
 * Decodes one assistant job row, or an array of rows, from a JSONObject into an immutable value,
 * and throws IllegalStateException for malformed fields instead of defaulting them. decode reads
 * the identity and the two statuses first and cross-checks them, then reads every other field
 * through strict typed helpers; an absent or JSON-null field becomes null or an empty list. After
 * decoding, safeToActOn, resultTurn and presentationStatus make decisions from the stored
 * operationId, version and statuses. resultTurn also parses the stored result text as a nested
 * turn and checks that it belongs to the same operation.
 */
package com.cyrotor.secretary.assistant;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable, strictly decoded assistant job.
 */
public final class AssistantJobDto {
    private final String id;
    /**
     * Built from the required status field by OperationStatusDto.fromWire; decode checks it
     * against the job or operation set only when it is known.
     */
    private final OperationStatusDto status;
    /**
     * UNKNOWN when the operationStatus field is blank; decode rejects that combination whenever
     * operationId is non-blank.
     */
    private final OperationStatusDto operationStatus;
    private final String operationId;
    /**
     * Null when absent and positive when present; decode requires it whenever operationId is
     * non-blank, because resultTurn compares it with the nested turn's version.
     */
    private final Integer version;
    private final String result;
    private final String text;
    private final String error;
    private final String model;
    /**
     * This field and retryable are tri-state: null means the key was absent or JSON null, not
     * false.
     */
    private final Boolean archived;
    private final Instant createdAt;
    private final String code;
    private final String statusLabel;
    private final String nextStep;
    private final String followUpAt;
    private final String followUpLabel;
    private final String jobId;
    private final String displayTitle;
    private final String actionLabel;
    private final String attentionType;
    private final String reason;
    private final String sourcePreview;
    private final String errorCode;
    private final String failureStage;
    private final Boolean retryable;
    private final String targetType;
    private final String targetId;
    private final String resultRoute;
    private final String outcomeKind;
    /**
     * Holds trimmed strings and is empty, never null, when the goalIds key is absent or JSON null.
     */
    private final List<String> goalIds;
    /**
     * Null when absent, otherwise a whole number of zero or more.
     */
    private final Long workspaceVersion;
    private final List<ActionReceiptDto> executionReceipts;
    private final List<AssistantGoalCardDto> activeGoals;
    private final String agentStage;
    private final List<ProcessStep> steps;

    private AssistantJobDto(String id, OperationStatusDto status, OperationStatusDto operationStatus,
            String operationId, Integer version, String result, String text, String error, String model,
            Boolean archived, Instant createdAt, String code, String statusLabel, String nextStep,
            String followUpAt, String followUpLabel, String jobId, String displayTitle, String actionLabel,
            String attentionType, String reason, String sourcePreview, String errorCode,
            String failureStage, Boolean retryable, String targetType, String targetId,
            String resultRoute, String outcomeKind, List<String> goalIds, Long workspaceVersion,
            List<ActionReceiptDto> executionReceipts,
            List<AssistantGoalCardDto> activeGoals,
            String agentStage, List<ProcessStep> steps) {
        this.id = id;
        this.status = status;
        this.operationStatus = operationStatus;
        this.operationId = operationId;
        this.version = version;
        this.result = result;
        this.text = text;
        this.error = error;
        this.model = model;
        this.archived = archived;
        this.createdAt = createdAt;
        this.code = code;
        this.statusLabel = statusLabel;
        this.nextStep = nextStep;
        this.followUpAt = followUpAt;
        this.followUpLabel = followUpLabel;
        this.jobId = jobId;
        this.displayTitle = displayTitle;
        this.actionLabel = actionLabel;
        this.attentionType = attentionType;
        this.reason = reason;
        this.sourcePreview = sourcePreview;
        this.errorCode = errorCode;
        this.failureStage = failureStage;
        this.retryable = retryable;
        this.targetType = targetType;
        this.targetId = targetId;
        this.resultRoute = resultRoute;
        this.outcomeKind = outcomeKind;
        // List.copyOf makes each stored list unmodifiable and throws NullPointerException on a
        // null list or a null element, so later changes to the argument lists cannot reach this
        // object.
        this.goalIds = List.copyOf(goalIds);
        this.workspaceVersion = workspaceVersion;
        this.executionReceipts = List.copyOf(executionReceipts);
        this.activeGoals = List.copyOf(activeGoals);
        this.agentStage = agentStage;
        this.steps = List.copyOf(steps);
    }

    public static AssistantJobDto decode(JSONObject value) {
        if (value == null) throw new IllegalStateException("assistant job response is missing");
        String id = AssistantTurnDto.requiredString(value, "id");
        String rawStatus = AssistantTurnDto.requiredCanonicalStatus(value, "status");
        String operationId = AssistantTurnDto.optionalString(value, "operationId");
        String rawOperationStatus = AssistantTurnDto.optionalString(value, "operationStatus");

        // Only a known status goes through the job-or-operation check below; the blank test lets
        // an omitted operationStatus become UNKNOWN instead of going through requireOperation.
        OperationStatusDto status = OperationStatusDto.fromWire(rawStatus);
        OperationStatusDto operationStatus = rawOperationStatus.isBlank()
                ? OperationStatusDto.UNKNOWN
                : OperationStatusDto.requireOperation(rawOperationStatus);

        if (status.known()) {
            String explicitJobId = AssistantTurnDto.optionalString(value, "jobId");
            // The raw status is checked with requireJob when the row has no operationId or its
            // jobId equals its id, and with requireOperation otherwise. Example: id "j1", jobId
            // "j1", operationId "op" uses requireJob; id "j1", jobId "j2", operationId "op" uses
            // requireOperation.
            if (operationId.isBlank() || id.equals(explicitJobId)) {
                OperationStatusDto.requireJob(rawStatus);
            } else {
                OperationStatusDto.requireOperation(rawStatus);
            }
        }

        Integer version = optionalPositiveInteger(value, "version");
        // A non-blank operationId demands both a version and a known operationStatus, so each job
        // tied to an operation carries the identity that safeToActOn and resultTurn rely on.
        if (!operationId.isBlank() && version == null) {
            throw new IllegalStateException("assistant job operation version is missing");
        }
        if (!operationId.isBlank() && !operationStatus.known()) {
            throw new IllegalStateException("assistant job operation status is missing");
        }

        // The remaining fields are optional and passed in constructor order; the local typed
        // helpers throw on a present value of the wrong type, which aborts the whole decode.
        return new AssistantJobDto(
                id,
                status,
                operationStatus,
                operationId,
                version,
                AssistantTurnDto.optionalString(value, "result"),
                AssistantTurnDto.optionalString(value, "text"),
                AssistantTurnDto.optionalString(value, "error"),
                AssistantTurnDto.optionalString(value, "model"),
                optionalBoolean(value, "archived"),
                optionalInstant(value, "createdAt"),
                AssistantTurnDto.optionalString(value, "code"),
                AssistantTurnDto.optionalString(value, "statusLabel"),
                AssistantTurnDto.optionalString(value, "nextStep"),
                AssistantTurnDto.optionalString(value, "followUpAt"),
                AssistantTurnDto.optionalString(value, "followUpLabel"),
                AssistantTurnDto.optionalString(value, "jobId"),
                AssistantTurnDto.optionalString(value, "displayTitle"),
                AssistantTurnDto.optionalString(value, "actionLabel"),
                AssistantTurnDto.optionalString(value, "attentionType"),
                AssistantTurnDto.optionalString(value, "reason"),
                AssistantTurnDto.optionalString(value, "sourcePreview"),
                AssistantTurnDto.optionalString(value, "errorCode"),
                AssistantTurnDto.optionalString(value, "failureStage"),
                optionalBoolean(value, "retryable"),
                AssistantTurnDto.optionalString(value, "targetType"),
                AssistantTurnDto.optionalString(value, "targetId"),
                AssistantTurnDto.optionalString(value, "resultRoute"),
                AssistantTurnDto.optionalString(value, "outcomeKind"),
                optionalStringList(value, "goalIds"),
                optionalNonNegativeLong(value, "workspaceVersion"),
                optionalReceipts(value),
                optionalGoals(value),
                AssistantTurnDto.optionalString(value, "agentStage"),
                AssistantTurnDto.optionalSteps(value)
        );
    }

    /**
     * Decodes rows in order into an unmodifiable list; a row that is not a JSON object, so
     * optJSONObject returns null, or a row that fails decode aborts the whole list, and callers
     * never get a partial result.
     */
    public static List<AssistantJobDto> decodeList(JSONArray values) {
        if (values == null) throw new IllegalStateException("assistant job list is missing");
        List<AssistantJobDto> jobs = new ArrayList<>(values.length());
        for (int i = 0; i < values.length(); i++) {
            JSONObject value = values.optJSONObject(i);
            if (value == null) throw new IllegalStateException("assistant job list contains an invalid row");
            jobs.add(decode(value));
        }
        return List.copyOf(jobs);
    }

    public String id() { return id; }
    public OperationStatusDto status() { return status; }
    public OperationStatusDto operationStatus() { return operationStatus; }
    public String operationId() { return operationId; }
    public Integer version() { return version; }
    public String result() { return result; }
    public String text() { return text; }
    public String error() { return error; }
    public String model() { return model; }
    public Boolean archived() { return archived; }
    public Instant createdAt() { return createdAt; }
    public String code() { return code; }
    public String statusLabel() { return statusLabel; }
    public String nextStep() { return nextStep; }
    public String followUpAt() { return followUpAt; }
    public String followUpLabel() { return followUpLabel; }
    public String jobId() { return jobId; }
    public String displayTitle() { return displayTitle; }
    public String actionLabel() { return actionLabel; }
    public String attentionType() { return attentionType; }
    public String reason() { return reason; }
    public String sourcePreview() { return sourcePreview; }
    public String errorCode() { return errorCode; }
    public String failureStage() { return failureStage; }
    public Boolean retryable() { return retryable; }
    public String targetType() { return targetType; }
    public String targetId() { return targetId; }
    public String resultRoute() { return resultRoute; }
    public String outcomeKind() { return outcomeKind; }
    public List<String> goalIds() { return goalIds; }
    public Long workspaceVersion() { return workspaceVersion; }
    public List<ActionReceiptDto> executionReceipts() { return executionReceipts; }
    public List<AssistantGoalCardDto> activeGoals() { return activeGoals; }
    public String agentStage() { return agentStage; }
    public List<ProcessStep> steps() { return steps; }

    /**
     * True only for a job tied to an operation whose job status is known and neither PENDING nor
     * RUNNING, and whose operation status is known and not job-only. Example: operationId "op"
     * with status RUNNING gives false whatever operationStatus holds.
     */
    public boolean safeToActOn() {
        return !operationId.isBlank()
                && status.known()
                && status != OperationStatusDto.PENDING
                && status != OperationStatusDto.RUNNING
                && operationStatus.known()
                && !operationStatus.jobOnly();
    }

    public AssistantTurnDto resultTurn() {
        // Null means there is nothing to unpack: no operation, or a blank result text.
        if (operationId.isBlank() || result.isBlank()) return null;
        try {
            // result holds JSON text for a nested turn, which is accepted only when its
            // operationId and version equal this job's, so a turn from another operation or
            // another version is rejected. Example: job version 3 with turn version 2 throws.
            AssistantTurnDto turn = AssistantTurnDto.decode(new JSONObject(result));
            if (!operationId.equals(turn.operationId()) || version == null || !version.equals(turn.version())) {
                throw new IllegalStateException("assistant job result does not match its operation identity");
            }
            return turn;
        } catch (JSONException error) {
            throw new IllegalStateException("assistant job result is invalid", error);
        }
    }

    /**
     * Prefers the known operation status once the job has settled; a failed job stays failed.
     */
    public OperationStatusDto presentationStatus() {
        // Example: status FAILED with a known operationStatus still returns FAILED, and a settled
        // status with an UNKNOWN operationStatus returns the job status.
        if (status.settled() && status != OperationStatusDto.FAILED && operationStatus.known()) {
            return operationStatus;
        }
        return status;
    }

    private static List<ActionReceiptDto> optionalReceipts(JSONObject value) {
        // An absent executionReceipts array yields an empty list; a present one goes to
        // ActionReceiptDto.decodeList.
        JSONArray receipts = optionalArray(value, "executionReceipts");
        return receipts == null ? List.of() : ActionReceiptDto.decodeList(receipts);
    }

    private static List<AssistantGoalCardDto> optionalGoals(JSONObject value) {
        JSONArray goals = optionalArray(value, "activeGoals");
        if (goals == null) return List.of();
        List<AssistantGoalCardDto> decoded = new ArrayList<>(goals.length());
        // Each element must be a JSON object; one invalid row fails the whole job decode.
        for (int index = 0; index < goals.length(); ++index) {
            JSONObject goal = goals.optJSONObject(index);
            if (goal == null) throw new IllegalStateException("assistant job activeGoals contains an invalid row");
            decoded.add(AssistantGoalCardDto.decode(goal));
        }
        return List.copyOf(decoded);
    }

    private static List<String> optionalStringList(JSONObject value, String key) {
        JSONArray values = optionalArray(value, key);
        if (values == null) return List.of();
        List<String> strings = new ArrayList<>(values.length());
        for (int index = 0; index < values.length(); ++index) {
            Object item = values.opt(index);
            // Each element must be a JSON string, so numbers and JSON-null elements are rejected;
            // values are trimmed, so " g1 " is stored as "g1".
            if (!(item instanceof String string)) {
                throw new IllegalStateException("assistant job " + key + " is invalid");
            }
            strings.add(string.trim());
        }
        return List.copyOf(strings);
    }

    private static JSONArray optionalArray(JSONObject value, String key) {
        // Absent and JSON-null keys both return null; any other value that is not an array throws
        // rather than being ignored.
        if (!value.has(key) || value.isNull(key)) return null;
        Object field = value.opt(key);
        if (!(field instanceof JSONArray array)) {
            throw new IllegalStateException("assistant job " + key + " is invalid");
        }
        return array;
    }

    private static Integer optionalPositiveInteger(JSONObject value, String key) {
        if (!value.has(key) || value.isNull(key)) return null;
        Object field = value.opt(key);
        // Comparing doubleValue with intValue rejects fractions and values outside int range.
        // Example: 2.5 gives 2, which differs, so it is rejected; 3000000000 wraps on intValue and
        // is rejected; 4.0 passes as 4; zero and negatives fail the last test.
        if (!(field instanceof Number number) || !Double.isFinite(number.doubleValue())
                || number.doubleValue() != number.intValue() || number.intValue() <= 0) {
            throw new IllegalStateException("assistant job " + key + " is invalid");
        }
        return number.intValue();
    }

    private static Long optionalNonNegativeLong(JSONObject value, String key) {
        if (!value.has(key) || value.isNull(key)) return null;
        Object field = value.opt(key);
        // Same check in long range, but zero is allowed: 0 passes, while -1 and 1.5 are rejected.
        if (!(field instanceof Number number) || !Double.isFinite(number.doubleValue())
                || number.doubleValue() != number.longValue() || number.longValue() < 0) {
            throw new IllegalStateException("assistant job " + key + " is invalid");
        }
        return number.longValue();
    }

    private static Boolean optionalBoolean(JSONObject value, String key) {
        if (!value.has(key) || value.isNull(key)) return null;
        Object field = value.opt(key);
        // Only a real JSON boolean passes; the string "true" or a number is rejected.
        if (!(field instanceof Boolean flag)) {
            throw new IllegalStateException("assistant job " + key + " is invalid");
        }
        return flag;
    }

    private static Instant optionalInstant(JSONObject value, String key) {
        String raw = AssistantTurnDto.optionalString(value, key);
        // Blank text counts as absent; any other text must parse with Instant.parse as an ISO-8601
        // instant, and a parse failure is rethrown with the field name.
        if (raw.isBlank()) return null;
        try {
            return Instant.parse(raw);
        } catch (RuntimeException error) {
            throw new IllegalStateException("assistant job " + key + " is invalid", error);
        }
    }
}
