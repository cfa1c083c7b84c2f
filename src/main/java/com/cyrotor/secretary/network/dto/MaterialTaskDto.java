/*
 * Decodes and encodes material tasks: a type, a status, a 0–100 progress, a display name, an
 * optional material link, error details and up to four timestamps. decode hands the key check to
 * ResponseFields.require, checks progress, then reads every field with MaterialDto's helpers, so
 * bad values fail as IllegalStateException. decodeList wraps each row failure with its index.
 * encode writes all twelve keys, with absent optional values written as JSON null, so encoded
 * output keeps every key.
 */
package com.cyrotor.secretary.network.dto;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MaterialTaskDto {
    private static final Set<String> FIELDS = Set.of(
            "id", "taskType", "status", "progress", "displayName", "materialId", "errorCode",
            "errorMessage", "createdAt", "startedAt", "finishedAt", "updatedAt");
    private final String id;
    private final Type taskType;
    private final Status status;
    private final int progress;
    private final String displayName;
    private final String materialId;
    private final String errorCode;
    private final String errorMessage;
    private final Instant createdAt;
    private final Instant startedAt;
    private final Instant finishedAt;
    private final Instant updatedAt;

    private MaterialTaskDto(String id, Type taskType, Status status, int progress,
                            String displayName, String materialId, String errorCode,
                            String errorMessage, Instant createdAt, Instant startedAt,
                            Instant finishedAt, Instant updatedAt) {
        this.id = id;
        this.taskType = taskType;
        this.status = status;
        this.progress = progress;
        this.displayName = displayName;
        this.materialId = materialId;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.createdAt = createdAt;
        this.startedAt = startedAt;
        this.finishedAt = finishedAt;
        this.updatedAt = updatedAt;
    }

    public enum Type { IMPORT_FILE, IMPORT_TEXT, IMPORT_URL, REVIEW }
    public enum Status {
        WAITING, PROCESSING, DOWNLOADABLE, FAILED, CANCELLED;
        /**
         * visibleInList is true only for WAITING, PROCESSING and FAILED, so DOWNLOADABLE and
         * CANCELLED give false.
         */
        public boolean visibleInList() { return this == WAITING || this == PROCESSING || this == FAILED; }
        /**
         * inProgress is narrower: FAILED is visible in the list yet not in progress.
         */
        public boolean inProgress() { return this == WAITING || this == PROCESSING; }
    }

    public static MaterialTaskDto decode(JSONObject value) {
        // The five keys in this set are exactly the ones read below with nullableText or
        // nullableInstant, which turn a missing or JSON null value into a Java null.
        ResponseFields.require(value, FIELDS,
                Set.of("materialId", "errorCode", "errorMessage", "startedAt", "finishedAt"),
                "material task");
        int progress = MaterialDto.requiredInteger(value, "progress");
        // Progress must be an exact integer percentage: 0 and 100 pass, while 101 or -1 fail, and
        // 50.5 has already failed in requiredInteger.
        if (progress < 0 || progress > 100) {
            throw new IllegalStateException("material task progress is out of range");
        }
        // id and displayName are trimmed and must be non-blank. The enums need exact constant
        // names, and createdAt and updatedAt must both be present and parseable.
        return new MaterialTaskDto(
                MaterialDto.requiredText(value, "id"),
                MaterialDto.requiredEnum(Type.class,
                        MaterialDto.requiredToken(value, "taskType"), "taskType"),
                MaterialDto.requiredEnum(Status.class,
                        MaterialDto.requiredToken(value, "status"), "status"),
                progress,
                MaterialDto.requiredText(value, "displayName"),
                MaterialDto.nullableText(value, "materialId"),
                MaterialDto.nullableText(value, "errorCode"),
                MaterialDto.nullableText(value, "errorMessage"),
                MaterialDto.requiredInstant(value, "createdAt"),
                MaterialDto.nullableInstant(value, "startedAt"),
                MaterialDto.nullableInstant(value, "finishedAt"),
                MaterialDto.requiredInstant(value, "updatedAt"));
    }

    public static List<MaterialTaskDto> decodeList(JSONArray values) {
        if (values == null) {
            throw new IllegalStateException("material tasks response is missing");
        }
        // The list is presized to the array length, and the result is returned as an unmodifiable
        // copy.
        ArrayList<MaterialTaskDto> result = new ArrayList<>(values.length());
        for (int i = 0; i < values.length(); i++) {
            // Non-object elements, including JSON null, are rejected with the same message the
            // wrapped decode errors use, so only the cause tells the two cases apart.
            JSONObject row = values.optJSONObject(i);
            if (row == null) {
                throw new IllegalStateException("material task row is invalid at " + i);
            }
            try {
                // Unlike in MaterialDto.decodeList, rows are not checked for repeated ids.
                result.add(decode(row));
            } catch (RuntimeException error) {
                throw new IllegalStateException("material task row is invalid at " + i, error);
            }
        }
        return List.copyOf(result);
    }

    public static JSONArray encodeList(List<MaterialTaskDto> values) {
        if (values == null) {
            throw new IllegalArgumentException("material tasks are required");
        }
        JSONArray result = new JSONArray();
        for (MaterialTaskDto value : values) {
            // Null entries are refused before encode would dereference them.
            if (value == null) {
                throw new IllegalArgumentException("material tasks cannot contain null");
            }
            result.put(value.encode());
        }
        return result;
    }

    public JSONObject encode() {
        try {
            // MaterialDto.nullable and instant() write JSON null instead of passing a Java null,
            // which org.json's put would treat as removing the key.
            return new JSONObject()
                    .put("id", id).put("taskType", taskType.name()).put("status", status.name())
                    .put("progress", progress).put("displayName", displayName)
                    .put("materialId", MaterialDto.nullable(materialId))
                    .put("errorCode", MaterialDto.nullable(errorCode))
                    .put("errorMessage", MaterialDto.nullable(errorMessage))
                    .put("createdAt", createdAt.toString())
                    .put("startedAt", instant(startedAt))
                    .put("finishedAt", instant(finishedAt))
                    .put("updatedAt", updatedAt.toString());
        } catch (JSONException error) {
            throw new IllegalStateException("could not encode material task", error);
        }
    }

    private static Object instant(Instant value) {
        // toString produces ISO-8601 text that nullableInstant parses back to the same instant.
        return value == null ? JSONObject.NULL : value.toString();
    }

    public String id() {
        return id;
    }

    public Status status() {
        return status;
    }

    public Type taskType() {
        return taskType;
    }

    public String displayName() {
        return displayName;
    }

    public String materialId() {
        return materialId;
    }

    public int progress() {
        return progress;
    }

    public Instant createdAt() {
        return createdAt;
    }

    public String errorCode() {
        return errorCode;
    }

    public String errorMessage() {
        return errorMessage;
    }

    public Instant finishedAt() {
        return finishedAt;
    }

    public Instant startedAt() {
        return startedAt;
    }

    public Instant updatedAt() {
        return updatedAt;
    }
}
