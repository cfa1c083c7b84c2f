/*
 * Turns a JSON object describing an app release into an immutable record, and throws
 * IllegalStateException on any problem rather than returning partial data. decode first rejects
 * any key outside the fixed field set, then reads each field through typed helpers, then checks
 * rules across fields before building the record. No state is kept between calls.
 */
package com.cyrotor.secretary.network.dto;

import org.json.JSONObject;

public record AppReleaseDto(
        int versionCode, String versionName, String sha256, long sizeBytes, String notes,
        String apkPath, boolean mandatory
) {
    /**
     * A key missing from this set makes decode fail, so a new field must be listed here before a
     * response may carry it.
     */
    private static final java.util.Set<String> FIELDS = java.util.Set.of(
            "versionCode", "versionName", "sha256", "sizeBytes", "notes", "apkPath", "mandatory");

    public static AppReleaseDto decode(JSONObject o) {
        if (o == null) throw new IllegalStateException("app release response is missing");
        java.util.Iterator<String> keys = o.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!FIELDS.contains(key)) {
                throw new IllegalStateException("app release contains an unknown field: " + key);
            }
        }
        int code = integer(o, "versionCode");
        long size = longValue(o, "sizeBytes");
        String name = text(o, "versionName", false);
        String sha = text(o, "sha256", false);
        String path = text(o, "apkPath", false);
        // Only notes may be absent or null, in which case it becomes an empty string.
        String notes = text(o, "notes", true);
        Object mandatoryValue = o.opt("mandatory");
        // Only a JSON boolean passes, so the string "true" or the number 1 is rejected.
        if (!(mandatoryValue instanceof Boolean mandatory)) {
            throw new IllegalStateException("app release mandatory is missing or invalid");
        }
        // The hash must be exactly 64 hex digits of either case, and the path must be absolute,
        // such as "/apk/a.apk".
        if (code <= 0 || size <= 0 || !sha.matches("(?i)[0-9a-f]{64}")
                || !path.startsWith("/") || name.isBlank()) {
            throw new IllegalStateException("app release manifest is invalid");
        }
        return new AppReleaseDto(code, name, sha, size, notes, path, mandatory);
    }

    private static int integer(JSONObject o, String field) {
        Object value = o.opt(field);
        // A whole value passes, so 3.0 gives 3, while 3.5 fails; 3000000000 is outside int range,
        // changes under intValue and also fails.
        if (value instanceof Number number
                && Double.isFinite(number.doubleValue())
                && number.doubleValue() == number.intValue()) {
            return number.intValue();
        }
        throw new IllegalStateException("app release " + field + " is invalid");
    }

    private static long longValue(JSONObject o, String field) {
        Object value = o.opt(field);
        if (value instanceof Number number
                && Double.isFinite(number.doubleValue())
                && number.doubleValue() == number.longValue()) {
            return number.longValue();
        }
        throw new IllegalStateException("app release " + field + " is invalid");
    }

    private static String text(JSONObject o, String field, boolean optional) {
        // Trimming happens later, so a blank versionName becomes "" and is caught by the isBlank
        // check in decode.
        if (!o.has(field) || o.isNull(field)) {
            if (optional) return "";
            throw new IllegalStateException("app release " + field + " is missing");
        }
        Object value = o.opt(field);
        if (!(value instanceof String text)) {
            throw new IllegalStateException("app release " + field + " is invalid");
        }
        return text.trim();
    }
}
