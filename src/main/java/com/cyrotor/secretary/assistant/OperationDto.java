/*
 * Decodes assistant history rows from JSON into immutable operation records, and fails with
 * IllegalStateException on the first malformed row. Status, text and creation time come from
 * AssistantJobDto.decode applied to the same object. The other fields are read here through three
 * strict helpers: required text must be a non-blank string, optional text may be absent or null
 * and then becomes an empty string, and the archived flag must be a real JSON boolean. All text
 * read here is trimmed.
 */
package com.cyrotor.secretary.assistant;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OperationDto {
    /**
     * id and operationId are both required and are stored separately. The history page checks
     * operationId against its selection scope.
     */
    private final String id;
    private final String operationId;
    /**
     * jobId and the other optional text fields hold an empty string, never null, when the JSON
     * omits them.
     */
    private final String jobId;
    private final String text;
    private final OperationStatusDto status;
    private final boolean archived;
    private final Instant createdAt;
    private final String displayTitle;
    private final String statusLabel;
    private final String actionLabel;
    private final String attentionType;
    private final String reason;
    private final String nextStep;
    private final String resultRoute;

    /**
     * The constructor is private, so every instance comes from decode and has passed its checks.
     */
    private OperationDto(String id, String operationId, String jobId, String text,
                         OperationStatusDto status, boolean archived, Instant createdAt,
                         String displayTitle, String statusLabel, String actionLabel,
                         String attentionType, String reason, String nextStep, String resultRoute) {
        this.id = id;
        this.operationId = operationId;
        this.jobId = jobId;
        this.text = text;
        this.status = status;
        this.archived = archived;
        this.createdAt = createdAt;
        this.displayTitle = displayTitle;
        this.statusLabel = statusLabel;
        this.actionLabel = actionLabel;
        this.attentionType = attentionType;
        this.reason = reason;
        this.nextStep = nextStep;
        this.resultRoute = resultRoute;
    }

    public static List<OperationDto> decodeList(JSONArray values) {
        if (values == null) {
            throw new IllegalStateException("assistant history response is missing");
        }
        // The list is presized to the array length, and one bad row fails the whole list. The
        // result is an unmodifiable copy.
        final List<OperationDto> decoded = new ArrayList<>(values.length());
        for (int index = 0; index < values.length(); index++) {
            final JSONObject value = values.optJSONObject(index);
            if (value == null) {
                throw new IllegalStateException("assistant history row is invalid");
            }
            decoded.add(decode(value));
        }
        return List.copyOf(decoded);
    }

    public static OperationDto decode(JSONObject value) {
        if (value == null) {
            throw new IllegalStateException("assistant history row is missing");
        }
        final AssistantJobDto envelope = AssistantJobDto.decode(value);
        // An unrecognised envelope status rejects the row before the row's own fields are read
        // here.
        if (!envelope.status().known()) {
            throw new IllegalStateException("assistant history status is unknown");
        }
        // The stored status is the envelope's presentation status, not the wire status checked
        // above.
        final OperationStatusDto status = envelope.presentationStatus();
        final Instant createdAt = envelope.createdAt();
        return new OperationDto(
                requiredText(value, "id"),
                requiredText(value, "operationId"),
                optionalText(value, "jobId"),
                envelope.text(),
                status,
                requiredBoolean(value, "archived"),
                createdAt,
                requiredText(value, "displayTitle"),
                optionalText(value, "statusLabel"),
                requiredText(value, "actionLabel"),
                optionalText(value, "attentionType"),
                optionalText(value, "reason"),
                optionalText(value, "nextStep"),
                optionalText(value, "resultRoute")
        );
    }

    public String id() {
        return id;
    }

    public String operationId() {
        return operationId;
    }

    public String jobId() {
        return jobId;
    }

    public String text() {
        return text;
    }

    public OperationStatusDto status() {
        return status;
    }

    public boolean archived() {
        return archived;
    }

    public Instant createdAt() {
        return createdAt;
    }

    public String displayTitle() {
        return displayTitle;
    }

    public String statusLabel() {
        return statusLabel;
    }

    public String actionLabel() {
        return actionLabel;
    }

    public String attentionType() {
        return attentionType;
    }

    public String reason() {
        return reason;
    }

    public String nextStep() {
        return nextStep;
    }

    public String resultRoute() {
        return resultRoute;
    }

    private static String requiredText(JSONObject value, String key) {
        final Object raw = value.opt(key);
        // Blankness is checked before trimming, so "  Draft  " is stored as "Draft" while "   "
        // throws.
        if (raw instanceof String text && !text.isBlank()) return text.trim();
        throw new IllegalStateException("assistant history field is missing: " + key);
    }

    private static String optionalText(JSONObject value, String key) {
        // A key present as JSON null is treated like a missing key, not as an invalid value.
        if (!value.has(key) || value.isNull(key)) return "";
        final Object raw = value.opt(key);
        // A present non-string value, such as a number, fails here instead of being converted.
        if (!(raw instanceof String text)) {
            throw new IllegalStateException("assistant history field is invalid: " + key);
        }
        return text.trim();
    }

    private static boolean requiredBoolean(JSONObject value, String key) {
        final Object raw = value.opt(key);
        // Only a JSON boolean passes, so the string "true" and the number 1 are both rejected.
        if (!(raw instanceof Boolean flag)) {
            throw new IllegalStateException("assistant history field is invalid: " + key);
        }
        return flag;
    }
}
