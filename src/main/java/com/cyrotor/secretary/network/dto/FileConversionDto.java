/*
 * Decodes the server's JSON for file conversion jobs into records, either one object or a whole
 * array. decode passes the object to ResponseFields.require, checks the status against four known
 * values, and requires both names for a READY job before building the record. decodeList runs
 * decode on each element and rethrows any failure with the row's index. busy separates jobs still
 * waiting or running from READY and FAILED ones.
 */
package com.cyrotor.secretary.network.dto;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One file conversion job. status is QUEUED, PROCESSING, READY or FAILED; a READY job names its
 * output file. The result is kept until expiresAt.
 */
public record FileConversionDto(
        String id,
        String sourceName,
        String sourceFormat,
        String targetFormat,
        String status,
        String errorMessage,
        String outputName,
        String downloadName,
        Instant expiresAt) {
    /**
     * Keys passed to ResponseFields.require; the nine names match the record's components one to
     * one.
     */
    private static final Set<String> FIELDS = Set.of("id", "sourceName", "sourceFormat",
            "targetFormat", "status", "errorMessage", "outputName", "downloadName", "expiresAt");
    /**
     * Of the nine keys, only these three are passed as nullable, and they are read with
     * optionalString below.
     */
    private static final Set<String> NULLABLE = Set.of("errorMessage", "outputName", "downloadName");
    private static final Set<String> STATUSES = Set.of("QUEUED", "PROCESSING", "READY", "FAILED");

    public static FileConversionDto decode(JSONObject value) {
        ResponseFields.require(value, FIELDS, NULLABLE, "file conversion");
        String status = StrictJsonDto.nonBlank(value, "status", "file conversion");
        // Set.contains is case-sensitive, so a status such as ready or Ready is rejected here
        // rather than stored.
        if (!STATUSES.contains(status)) throw StrictJsonDto.invalid("file conversion status is invalid: " + status);
        // Both names are read before the constructor call because the READY check needs them; the
        // same values are then reused as arguments.
        String outputName = StrictJsonDto.optionalString(value, "outputName", "file conversion");
        String downloadName = StrictJsonDto.optionalString(value, "downloadName", "file conversion");
        // Only a finished job can be saved, and saving needs both names.
        if ("READY".equals(status) && (outputName == null || outputName.isBlank()
                || downloadName == null || downloadName.isBlank())) {
            throw StrictJsonDto.invalid("file conversion output is missing");
        }
        // Arguments follow the component order. errorMessage is optional for every status, FAILED
        // included.
        return new FileConversionDto(
                StrictJsonDto.nonBlank(value, "id", "file conversion"),
                StrictJsonDto.nonBlank(value, "sourceName", "file conversion"),
                StrictJsonDto.nonBlank(value, "sourceFormat", "file conversion"),
                StrictJsonDto.nonBlank(value, "targetFormat", "file conversion"),
                status,
                StrictJsonDto.optionalString(value, "errorMessage", "file conversion"),
                outputName,
                downloadName,
                StrictJsonDto.instant(value, "expiresAt", "file conversion"));
    }

    /** Any bad row fails the whole list, naming its index. */
    public static List<FileConversionDto> decodeList(JSONArray values) {
        // A missing array is an error, not an empty list; an empty JSONArray gives an empty list.
        if (values == null) throw new IllegalStateException("file conversion list is missing");
        List<FileConversionDto> result = new ArrayList<>(values.length());
        for (int index = 0; index < values.length(); index++) {
            try {
                // optJSONObject gives null for an element that is not an object, so a row such as
                // 42 in [{...}, 42] reaches decode as null.
                result.add(decode(values.optJSONObject(index)));
            } catch (RuntimeException error) {
                // The decode error is kept as the cause, so the index and the field-level message
                // both survive.
                throw new IllegalStateException(
                        "file conversion list contains an invalid row at " + index, error);
            }
        }
        // The returned list is unmodifiable.
        return List.copyOf(result);
    }

    /** Still queued or converting, so the page keeps polling quickly. */
    public boolean busy() {
        // Calling equals on the literal means a null status, possible through the public
        // constructor, gives false instead of throwing.
        return "QUEUED".equals(status) || "PROCESSING".equals(status);
    }
}
