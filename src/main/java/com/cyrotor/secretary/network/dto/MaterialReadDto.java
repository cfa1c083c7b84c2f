/*
 * Decodes one read result for a material version: ids, version number, format, status, text and
 * filename. All seven keys must be present and no others, which MaterialDto.requireFields
 * enforces. Fields are read with MaterialDto's helpers, so their error messages name a material
 * field.
 */
package com.cyrotor.secretary.network.dto;

import java.util.Set;

import org.json.JSONObject;

public final class MaterialReadDto {
    private static final Set<String> FIELDS = Set.of(
            "materialId", "versionId", "version", "format", "status", "text", "filename");
    private final String materialId;
    private final String versionId;
    private final int version;
    /**
     * Kept as the raw token rather than as MaterialDto.Format, so an unknown format value still
     * decodes.
     */
    private final String format;
    private final MaterialDto.Status status;
    private final String text;
    private final String filename;

    private MaterialReadDto(String materialId, String versionId, int version, String format,
                            MaterialDto.Status status, String text, String filename) {
        this.materialId = materialId;
        this.versionId = versionId;
        this.version = version;
        this.format = format;
        this.status = status;
        this.text = text;
        this.filename = filename;
    }

    public static MaterialReadDto decode(JSONObject value) {
        MaterialDto.requireFields(value, FIELDS, "material read");
        int version = MaterialDto.requiredInteger(value, "version");
        // Version 0 is allowed; only negative versions are refused.
        if (version < 0) {
            throw new IllegalStateException("material read version is negative");
        }
        // text may be empty and is not trimmed, while ids and filename must be non-blank and are
        // trimmed.
        return new MaterialReadDto(
                MaterialDto.requiredText(value, "materialId"),
                MaterialDto.requiredText(value, "versionId"),
                version,
                MaterialDto.requiredToken(value, "format"),
                MaterialDto.requiredEnum(MaterialDto.Status.class,
                        MaterialDto.requiredToken(value, "status"), "status"),
                requiredTextAllowEmpty(value, "text"),
                MaterialDto.requiredText(value, "filename"));
    }

    private static String requiredTextAllowEmpty(JSONObject value, String field) {
        // A JSON null text is not a String and fails here, even though requireFields counted the
        // key as present.
        Object raw = value.opt(field);
        if (!(raw instanceof String text)) {
            throw new IllegalStateException("invalid material read " + field);
        }
        return text;
    }

    public String materialId() {
        return materialId;
    }

    public int version() {
        return version;
    }

    public String versionId() {
        return versionId;
    }

    public String filename() {
        return filename;
    }

    public String format() {
        return format;
    }

    public MaterialDto.Status status() {
        return status;
    }

    public String text() {
        return text;
    }
}
