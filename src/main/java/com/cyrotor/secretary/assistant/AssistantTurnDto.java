/*
 * Decodes one assistant response JSON object into a turn whose fields are all final. decode first
 * rejects context fields sent at the top level, then reads a required status and an optional
 * operation id that must come with a positive version. Every other field goes through small
 * helpers that turn an absent or JSON-null key into an empty string, null or false, and throw
 * IllegalStateException when the JSON type is wrong. The status label is read from the nested
 * arguments object, and cards, steps, arguments and result are decoded by their own types. The
 * accessors return these values, and primaryResultId and safeToActOn derive answers from them.
 */
package com.cyrotor.secretary.assistant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AssistantTurnDto {
    private final OperationStatusDto status;
    private final String operationId;
    /**
     * Null when the response has no version, or a JSON-null one; otherwise a whole number of at
     * least 1.
     */
    private final Integer version;
    private final String code;
    private final String message;
    /**
     * Kept as a Boolean so that an absent flag stays null and can be told apart from an explicit
     * false, unlike retryable, which defaults to false.
     */
    private final Boolean needConfirm;
    private final String action;
    private final String kind;
    /**
     * Filled from arguments.statusLabel(), because decode refuses a top-level statusLabel key.
     */
    private final String statusLabel;
    private final String nextStep;
    private final String followUpAt;
    private final String followUpLabel;
    private final String error;
    private final String errorCode;
    private final String failureStage;
    private final boolean retryable;
    private final String targetType;
    private final String targetId;
    private final String sourceText;
    private final List<ProcessStep> steps;
    private final List<AssistantActionCardDto> cards;
    private final AssistantTurnArgumentsDto arguments;
    private final AssistantTurnResultDto result;

    private AssistantTurnDto(OperationStatusDto status, String operationId, Integer version, String code,
            String message, Boolean needConfirm, String action, String kind, String statusLabel, String nextStep,
            String followUpAt, String followUpLabel, String error, String errorCode, String failureStage,
            boolean retryable, String targetType, String targetId, String sourceText, List<ProcessStep> steps,
            List<AssistantActionCardDto> cards, AssistantTurnArgumentsDto arguments, AssistantTurnResultDto result) {
        this.status = status;
        this.operationId = operationId;
        this.version = version;
        this.code = code;
        this.message = message;
        this.needConfirm = needConfirm;
        this.action = action;
        this.kind = kind;
        this.statusLabel = statusLabel;
        this.nextStep = nextStep;
        this.followUpAt = followUpAt;
        this.followUpLabel = followUpLabel;
        this.error = error;
        this.errorCode = errorCode;
        this.failureStage = failureStage;
        this.retryable = retryable;
        this.targetType = targetType;
        this.targetId = targetId;
        this.sourceText = sourceText;
        this.steps = steps;
        // cards already arrives as an unmodifiable copy from optionalCards, and List.copyOf would
        // throw on a null list or a null element.
        this.cards = List.copyOf(cards);
        this.arguments = arguments;
        this.result = result;
    }

    public static AssistantTurnDto decode(JSONObject value) {
        if (value == null) throw new IllegalStateException("assistant operation response is missing");

        // Any of these keys at the top level fails the whole decode before anything else is read,
        // so a response like {"status":"s","contextId":"c"} throws.
        for (String field : List.of(
                "conversationId",
                "contextType",
                "contextId",
                "statusLabel"
        )) {
            if (value.has(field)) throw new IllegalStateException("assistant response field belongs in arguments: " + field);
        }
        // Status is checked for presence first, so a response without a usable status fails before
        // the operation id or version is looked at.
        String rawStatus = requiredCanonicalStatus(value, "status");
        String operationId = optionalString(value, "operationId");
        Integer version = optionalPositiveInteger(value, "version");
        // An operation id needs its version: {"status":"s","operationId":"op1"} throws here, while
        // a response with neither key passes with "" and null.
        if (!operationId.isBlank() && version == null) {
            throw new IllegalStateException("assistant operation version is missing");
        }
        // Arguments are decoded before the constructor call because the status label argument is
        // taken from them.
        AssistantTurnArgumentsDto arguments = optionalArguments(value);
        return new AssistantTurnDto(
                OperationStatusDto.fromWire(rawStatus),
                operationId,
                version,
                optionalString(value, "code"),
                optionalString(value, "message"),
                optionalBooleanValue(value, "needConfirm"),
                optionalString(value, "action"),
                optionalString(value, "kind"),
                arguments.statusLabel(),
                optionalString(value, "nextStep"),
                optionalString(value, "followUpAt"),
                optionalString(value, "followUpLabel"),
                optionalString(value, "error"),
                optionalString(value, "errorCode"),
                optionalString(value, "failureStage"),
                optionalBoolean(value, "retryable"),
                optionalString(value, "targetType"),
                optionalString(value, "targetId"),
                optionalString(value, "sourceText"),
                optionalSteps(value),
                optionalCards(value),
                arguments,
                optionalResult(value)
        );
    }

    public OperationStatusDto status() { return status; }
    public String operationId() { return operationId; }
    /**
     * optionalString never returns null, so a blank id here means the key was absent, null or
     * whitespace only.
     */
    public String requireOperationId() {
        if (operationId.isBlank()) throw new IllegalStateException("assistant operation id is missing");
        return operationId;
    }
    public Integer version() { return version; }
    public String code() { return code; }
    public String message() { return message; }
    public Boolean needConfirm() { return needConfirm; }
    public String action() { return action; }
    public String kind() { return kind; }
    public String statusLabel() { return statusLabel; }
    public String nextStep() { return nextStep; }
    public String followUpAt() { return followUpAt; }
    public String followUpLabel() { return followUpLabel; }
    public String error() { return error; }
    public String errorCode() { return errorCode; }
    public String failureStage() { return failureStage; }
    public boolean retryable() { return retryable; }
    public String targetType() { return targetType; }
    public String targetId() { return targetId; }
    public String sourceText() { return sourceText; }
    public List<ProcessStep> steps() { return steps; }
    public List<AssistantActionCardDto> cards() { return cards; }
    public AssistantTurnArgumentsDto arguments() { return arguments; }
    /**
     * Receipts come only from the arguments object; there is no top-level receipts field.
     */
    public List<ActionReceiptDto> actionReceipts() { return arguments.actionReceipts(); }
    public AssistantTurnResultDto result() { return result; }

    /**
     * The result's own id wins when it is non-blank. Otherwise the receipts are scanned in order,
     * and each receipt's refs in order, and the first non-blank ref id is returned. When nothing
     * matches, the method returns "" rather than null.
     */
    public String primaryResultId() {
        if (result != null && !result.id().isBlank()) return result.id();
        for (ActionReceiptDto receipt : actionReceipts()) {
            for (ActionReceiptDto.ResultRef ref : receipt.resultRefs()) {
                if (!ref.id().isBlank()) return ref.id();
            }
        }
        return "";
    }

    /**
     * True only when the status reports itself as known and not job-only.
     */
    public boolean safeToActOn() { return status.known() && !status.jobOnly(); }

    /**
     * A missing or JSON-null steps key gives an empty list; any value other than an array, such as
     * an object or a string, throws instead of being ignored.
     */
    static List<ProcessStep> optionalSteps(JSONObject value) {
        if (!value.has("steps") || value.isNull("steps")) return Collections.emptyList();
        Object raw = value.opt("steps");
        if (!(raw instanceof JSONArray)) throw new IllegalStateException("assistant response field is invalid: steps");
        return ProcessStep.decodeList((JSONArray) raw);
    }

    private static List<AssistantActionCardDto> optionalCards(JSONObject value) {
        if (!value.has("cards") || value.isNull("cards")) return Collections.emptyList();
        Object rawCards = value.opt("cards");
        if (!(rawCards instanceof JSONArray)) {
            throw new IllegalStateException("assistant response field is invalid: cards");
        }
        JSONArray rows = (JSONArray) rawCards;
        List<AssistantActionCardDto> cards = new ArrayList<>(rows.length());
        for (int i = 0; i < rows.length(); i++) {
            // optJSONObject returns null for a non-object element, so one bad element such as a
            // number rejects the whole card list.
            JSONObject card = rows.optJSONObject(i);
            if (card == null) throw new IllegalStateException("assistant response contains an invalid card");
            cards.add(AssistantActionCardDto.decode(card));
        }
        return List.copyOf(cards);
    }

    private static AssistantTurnArgumentsDto optionalArguments(JSONObject value) {
        if (!value.has("arguments") || value.isNull("arguments")) return AssistantTurnArgumentsDto.empty();
        Object rawArguments = value.opt("arguments");
        if (!(rawArguments instanceof JSONObject)) {
            throw new IllegalStateException("assistant response field is invalid: arguments");
        }
        return AssistantTurnArgumentsDto.decode((JSONObject) rawArguments);
    }

    /**
     * An absent key gives null here, and a present JSON null also ends as null because
     * AssistantTurnResultDto.decode maps JSONObject.NULL to null.
     */
    private static AssistantTurnResultDto optionalResult(JSONObject value) {
        return value.has("result") ? AssistantTurnResultDto.decode(value.opt("result")) : null;
    }

    /**
     * Returns the value trimmed and rejects a non-string or a blank string, so "  x " gives "x"
     * and "   " throws.
     */
    static String requiredString(JSONObject value, String key) {
        Object raw = value.opt(key);
        if (raw instanceof String && !((String) raw).isBlank()) return ((String) raw).trim();
        throw new IllegalStateException("assistant response is missing " + key);
    }

    /**
     * Unlike requiredString, this neither trims nor rejects whitespace, so a status of " " passes
     * through unchanged; only a non-string or an empty string throws.
     */
    static String requiredCanonicalStatus(JSONObject value, String key) {
        Object raw = value.opt(key);
        if (raw instanceof String && !((String) raw).isEmpty()) return (String) raw;
        throw new IllegalStateException("assistant response is missing " + key);
    }

    /**
     * Absent and JSON null both give "", a string is returned trimmed, and any other JSON type,
     * such as the number 5, throws.
     */
    static String optionalString(JSONObject value, String key) {
        if (!value.has(key) || value.isNull(key)) return "";
        Object raw = value.opt(key);
        if (!(raw instanceof String)) throw new IllegalStateException("assistant response field is invalid: " + key);
        return ((String) raw).trim();
    }

    private static Integer optionalPositiveInteger(JSONObject value, String key) {
        if (!value.has(key) || value.isNull(key)) return null;
        Object raw = value.opt(key);
        if (!(raw instanceof Number)) throw new IllegalStateException("assistant response field is invalid: " + key);
        Number number = (Number) raw;
        // Comparing the double with its int truncation catches both fractions and overflow: 2.5
        // gives 2.5 against 2, and 3000000000 wraps when narrowed to an int, so both throw. 3
        // passes; 0 and negative numbers fail the second test.
        double doubleValue = number.doubleValue();
        int integerValue = number.intValue();
        if (doubleValue != integerValue || integerValue <= 0) {
            throw new IllegalStateException("assistant response field is invalid: " + key);
        }
        return integerValue;
    }

    /**
     * Missing or null gives false, so callers cannot tell an absent retryable from an explicit
     * false.
     */
    private static boolean optionalBoolean(JSONObject value, String key) {
        if (!value.has(key) || value.isNull(key)) return false;
        Object raw = value.opt(key);
        if (!(raw instanceof Boolean)) throw new IllegalStateException("assistant response field is invalid: " + key);
        return (Boolean) raw;
    }

    private static Boolean optionalBooleanValue(JSONObject value, String key) {
        if (!value.has(key) || value.isNull(key)) return null;
        Object raw = value.opt(key);
        if (!(raw instanceof Boolean)) throw new IllegalStateException("assistant response field is invalid: " + key);
        return (Boolean) raw;
    }
}
