/*
 * Turns JSON rows into immutable material version records and turns records back into JSON.
 * decodeList runs each row through decode, then checks that the rows form one unbroken chain:
 * numbered 0, 1, 2 and so on, with ORIGINAL first and GENERATED after it. Field checks and parsing
 * go through static helpers on MaterialDto, and encode and encodeList write the four fields back
 * out.
 */
package com.cyrotor.secretary.network.dto;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Immutable material version metadata. */
public final class MaterialVersionDto {
    public enum Kind { ORIGINAL, GENERATED }
    /**
     * The exact key set passed to MaterialDto.requireFields for each version row.
     */
    private static final Set<String> FIELDS = Set.of("id", "version", "kind", "createdAt");
    private final String id;
    private final int version;
    private final Kind kind;
    private final Instant createdAt;
    private MaterialVersionDto(String id, int version, Kind kind, Instant createdAt) {
        this.id = id; this.version = version; this.kind = kind; this.createdAt = createdAt;
    }

    public static MaterialVersionDto decode(JSONObject value) {
        MaterialDto.requireFields(value, FIELDS, "material version");
        int version = MaterialDto.requiredInteger(value, "version");
        // Negative numbers are rejected here, before decodeList checks the order of the rows.
        if (version < 0) {
            throw new IllegalStateException("material version is negative");
        }
        return new MaterialVersionDto(MaterialDto.requiredText(value, "id"), version,
            MaterialDto.requiredEnum(Kind.class, MaterialDto.requiredToken(value, "kind"), "kind"),
            MaterialDto.requiredInstant(value, "createdAt"));
    }
    /**
     * Unlike the matter list decoder, a null or empty array is an error here, so at least the
     * original version must be present.
     */
    public static List<MaterialVersionDto> decodeList(JSONArray values) {
        if (values == null || values.length() == 0) {
            throw new IllegalStateException("material versions are missing");
        }
        List<MaterialVersionDto> out = new ArrayList<>(values.length());
        // Starting at -1 forces the first row to be version 0. For example, 0, 1, 2 passes, but 0,
        // 2 fails at index 1 because 2 is not 0 + 1.
        int previous = -1;
        for (int index = 0; index < values.length(); index++) {
            JSONObject row = values.optJSONObject(index);
            if (row == null) {
                throw new IllegalStateException("material version row is invalid at " + index);
            }
            // Any failure in this block is rethrown with the row index, including the order and
            // kind checks below, so the specific reason is kept as the exception's cause.
            try {
                MaterialVersionDto item = decode(row);
                if (item.version() != previous + 1) {
                    throw new IllegalStateException("material versions are not contiguous");
                }
                if (index == 0 && item.kind() != Kind.ORIGINAL) {
                    throw new IllegalStateException("first material version is not original");
                }
                if (index > 0 && item.kind() != Kind.GENERATED) {
                    throw new IllegalStateException("later material version is not generated");
                }
                out.add(item);
                previous = item.version();
            } catch (RuntimeException invalid) {
                throw new IllegalStateException("material version row is invalid at " + index, invalid);
            }
        }
        // The returned list is unmodifiable, so callers cannot reorder the chain that was just
        // checked.
        return List.copyOf(out);
    }

    public static JSONArray encodeList(List<MaterialVersionDto> values) {
        JSONArray result = new JSONArray();
        for (MaterialVersionDto value : values) {
            result.put(value.encode());
        }
        return result;
    }

    /**
     * Kind is written as its enum constant name and createdAt as ISO-8601 text from
     * Instant.toString.
     */
    public JSONObject encode() {
        try {
            return new JSONObject().put("id", id).put("version", version)
                .put("kind", kind.name()).put("createdAt", createdAt.toString());
        } catch (JSONException failure) {
            throw new IllegalStateException("could not encode material version", failure);
        }
    }

    public Instant createdAt() { return createdAt; }

    public String id() { return id; }

    public Kind kind() { return kind; }

    public int version() { return version; }
}
