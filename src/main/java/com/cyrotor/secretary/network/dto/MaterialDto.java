/*
 * Holds one material's metadata as an immutable object and converts it to and from JSON. decode
 * runs the key check through ResponseFields.require, validates size and version, then reads each
 * field with the package-private helpers below; those helpers turn every bad value into an
 * IllegalStateException that names the field. decodeList adds the row index to errors and rejects
 * repeated ids. encode and encodeList write the same twelve keys back, with null optional text
 * written as JSON null. MaterialReadDto and MaterialTaskDto reuse the helpers, so changing their
 * rules changes those decoders as well.
 */
package com.cyrotor.secretary.network.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MaterialDto {
    /**
     * These are the twelve keys a material object may carry, and encode writes exactly these.
     */
    private static final Set<String> FIELDS = Set.of(
            "id", "sourceType", "sourceName", "originalFilename", "mimeType", "sizeBytes",
            "format", "status", "latestVersion", "statusReason", "createdAt", "updatedAt");
    private final String id;
    private final SourceType sourceType;
    private final String sourceName;
    private final String originalFilename;
    private final String mimeType;
    private final long sizeBytes;
    private final Format format;
    private final Status status;
    private final int latestVersion;
    private final String statusReason;
    private final Instant createdAt;
    private final Instant updatedAt;

    private MaterialDto(String id, SourceType sourceType, String sourceName,
                        String originalFilename, String mimeType, long sizeBytes, Format format,
                        Status status, int latestVersion, String statusReason, Instant createdAt,
                        Instant updatedAt) {
        this.id = id;
        this.sourceType = sourceType;
        this.sourceName = sourceName;
        this.originalFilename = originalFilename;
        this.mimeType = mimeType;
        this.sizeBytes = sizeBytes;
        this.format = format;
        this.status = status;
        this.latestVersion = latestVersion;
        this.statusReason = statusReason;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    public enum SourceType { FILE, TEXT, URL }
    public enum Format { TXT, MARKDOWN, HTML, DOCX, XLS, XLSX, PDF, PPTX, IMAGE }
    public enum Status {
        READY, READ_ONLY, PENDING_REVIEW, REVIEWING, REJECTED, REVIEW_FAILED, BLOCKED;
        /**
         * usable() is true only for READY and READ_ONLY. Every review or rejection state, and
         * BLOCKED, counts as not usable.
         */
        public boolean usable() { return this == READY || this == READ_ONLY; }
    }

    public static MaterialDto decode(JSONObject value) {
        // originalFilename and mimeType are passed as a separate set. They are also the only
        // fields read with nullableText, which returns null for a missing or JSON null value.
        ResponseFields.require(value, FIELDS, Set.of("originalFilename", "mimeType"), "material");
        // Size and version are read before the constructor call so the sign check can run. Zero
        // passes, so an empty material at version 0 is valid.
        long size = requiredLong(value, "sizeBytes");
        int version = requiredInteger(value, "latestVersion");
        if (size < 0 || version < 0) {
            throw new IllegalStateException("material has a negative size or version");
        }
        return new MaterialDto(
                requiredText(value, "id"),
                requiredEnum(SourceType.class, requiredToken(value, "sourceType"), "sourceType"),
                requiredText(value, "sourceName"),
                nullableText(value, "originalFilename"),
                nullableText(value, "mimeType"),
                size,
                requiredEnum(Format.class, requiredToken(value, "format"), "format"),
                requiredEnum(Status.class, requiredToken(value, "status"), "status"),
                version,
                requiredText(value, "statusReason"),
                requiredInstant(value, "createdAt"),
                requiredInstant(value, "updatedAt"));
    }

    public static List<MaterialDto> decodeList(JSONArray values) {
        if (values == null) {
            throw new IllegalStateException("materials response is missing");
        }
        List<MaterialDto> result = new ArrayList<>(values.length());
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < values.length(); i++) {
            JSONObject row = values.optJSONObject(i);
            if (row == null) {
                throw new IllegalStateException("materials contains an invalid row at " + i);
            }
            try {
                MaterialDto material = decode(row);
                // Ids are compared after requiredText trims them, so "m1" and " m1" count as the
                // same id. The error is thrown inside the try, so it also gets the row index.
                if (!ids.add(material.id())) {
                    throw new IllegalStateException("materials contains duplicate ids");
                }
                result.add(material);
            } catch (RuntimeException error) {
                throw new IllegalStateException("material row is invalid at " + i, error);
            }
        }
        return List.copyOf(result);
    }

    public static JSONArray encodeList(List<MaterialDto> values) {
        if (values == null) {
            throw new IllegalArgumentException("materials are required");
        }
        JSONArray result = new JSONArray();
        for (MaterialDto value : values) {
            // Null entries are refused up front rather than failing with a NullPointerException in
            // encode.
            if (value == null) {
                throw new IllegalArgumentException("materials cannot contain null");
            }
            result.put(value.encode());
        }
        return result;
    }

    public JSONObject encode() {
        try {
            // nullable() keeps originalFilename and mimeType as keys holding JSON null, because
            // org.json's put drops a key when given a Java null. Instant.toString gives ISO-8601
            // text that requiredInstant parses back to the same instant.
            return new JSONObject()
                    .put("id", id)
                    .put("sourceType", sourceType.name())
                    .put("sourceName", sourceName)
                    .put("originalFilename", nullable(originalFilename))
                    .put("mimeType", nullable(mimeType))
                    .put("sizeBytes", sizeBytes)
                    .put("format", format.name())
                    .put("status", status.name())
                    .put("latestVersion", latestVersion)
                    .put("statusReason", statusReason)
                    .put("createdAt", createdAt.toString())
                    .put("updatedAt", updatedAt.toString());
        } catch (JSONException error) {
            throw new IllegalStateException("could not encode material", error);
        }
    }

    /**
     * Stricter than a whitelist: it rejects any key not in fields and also any listed key that is
     * absent. A key holding JSON null still counts as present, because has() only checks that the
     * key exists.
     */
    static void requireFields(JSONObject value, Set<String> fields, String label) {
        if (value == null) {
            throw new IllegalStateException(label + " response is missing");
        }
        for (Iterator<String> keys = value.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!fields.contains(key)) {
                throw new IllegalStateException(label + " contains an unknown field: " + key);
            }
        }
        for (String field : fields) {
            if (!value.has(field)) {
                throw new IllegalStateException(label + " is missing " + field);
            }
        }
    }

    static String requiredText(JSONObject value, String field) {
        Object raw = value.opt(field);
        // Blank text such as "   " is rejected, and surrounding whitespace is stripped from the
        // returned value.
        if (!(raw instanceof String text) || text.trim().isEmpty()) {
            throw new IllegalStateException("invalid material " + field);
        }
        return text.trim();
    }

    /**
     * Unlike requiredText, this neither trims nor rejects whitespace, so " READY" reaches
     * requiredEnum unchanged and fails there.
     */
    static String requiredToken(JSONObject value, String field) {
        Object raw = value.opt(field);
        if (!(raw instanceof String text) || text.isEmpty()) {
            throw new IllegalStateException("invalid material " + field);
        }
        return text;
    }

    static String nullableText(JSONObject value, String field) {
        // isNull is true both when the key is missing and when it holds JSON null. An empty string
        // comes back as an empty string.
        if (value.isNull(field)) {
            return null;
        }
        Object raw = value.opt(field);
        if (!(raw instanceof String text)) {
            throw new IllegalStateException("invalid material " + field);
        }
        return text;
    }

    static int requiredInteger(JSONObject value, String field) {
        Object raw = value.opt(field);
        if (!(raw instanceof Number number)) {
            throw new IllegalStateException("invalid material " + field);
        }
        try {
            // Going through BigDecimal rejects fractions and overflow. 7.0 gives 7, but 7.5 or
            // 2147483648 throw ArithmeticException, which is rethrown below.
            return new BigDecimal(number.toString()).intValueExact();
        } catch (RuntimeException error) {
            throw new IllegalStateException("invalid material " + field, error);
        }
    }

    static long requiredLong(JSONObject value, String field) {
        Object raw = value.opt(field);
        if (!(raw instanceof Number number)) {
            throw new IllegalStateException("invalid material " + field);
        }
        try {
            // Uses the same exact conversion for longs, so a value beyond Long.MAX_VALUE or one
            // with a fractional part fails instead of being rounded or truncated.
            return new BigDecimal(number.toString()).longValueExact();
        } catch (RuntimeException error) {
            throw new IllegalStateException("invalid material " + field, error);
        }
    }

    static boolean requiredBoolean(JSONObject value, String field) {
        Object raw = value.opt(field);
        // Only a JSON boolean passes; the string "true" or the number 1 is rejected.
        if (!(raw instanceof Boolean result)) {
            throw new IllegalStateException("invalid material " + field);
        }
        return result;
    }

    static Instant requiredInstant(JSONObject value, String field) {
        try {
            // requiredText trims first, so spaces around a timestamp are tolerated. Blank text and
            // unparsable text both end as IllegalStateException.
            return Instant.parse(requiredText(value, field));
        } catch (RuntimeException error) {
            throw new IllegalStateException("invalid material " + field, error);
        }
    }

    static Instant nullableInstant(JSONObject value, String field) {
        // A missing key or JSON null gives null. An empty string is not null and fails in
        // Instant.parse.
        String raw = nullableText(value, field);
        if (raw == null) {
            return null;
        }
        try {
            return Instant.parse(raw);
        } catch (RuntimeException error) {
            throw new IllegalStateException("invalid material " + field, error);
        }
    }

    static <T extends Enum<T>> T requiredEnum(Class<T> type, String raw, String field) {
        try {
            // Enum.valueOf needs the exact constant name, so any difference in case fails.
            return Enum.valueOf(type, raw);
        } catch (RuntimeException error) {
            throw new IllegalStateException("invalid material " + field, error);
        }
    }

    static Object nullable(String value) {
        return value == null ? JSONObject.NULL : value;
    }

    public String id() {
        return id;
    }

    public String sourceName() {
        return sourceName;
    }

    public SourceType sourceType() {
        return sourceType;
    }

    public String mimeType() {
        return mimeType;
    }

    public String originalFilename() {
        return originalFilename;
    }

    public long sizeBytes() {
        return sizeBytes;
    }

    public Format format() {
        return format;
    }

    public int latestVersion() {
        return latestVersion;
    }

    public Status status() {
        return status;
    }

    public String statusReason() {
        return statusReason;
    }

    public Instant createdAt() {
        return createdAt;
    }

    public Instant updatedAt() {
        return updatedAt;
    }
}
