/*
 * Decodes evidence items from JSON into a record of seven trimmed strings. The decode path
 * requires type, title and summary to be non-blank and lets the other fields default to empty.
 * decodeList passes each array element through decode and fails the whole list on any bad row.
 * Every decoding error is an IllegalStateException whose message starts with "assistant evidence".
 */
package com.cyrotor.secretary.assistant;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public record AssistantEvidenceDto(
        String type,
        String title,
        String date,
        String summary,
        String location,
        String targetType,
        String targetId
) {
    /**
     * Only normalizes: null becomes "" and other values are trimmed. A directly built record may
     * therefore have blank required fields, which only decode rejects.
     */
    public AssistantEvidenceDto {
        type = clean(type);
        title = clean(title);
        date = clean(date);
        summary = clean(summary);
        location = clean(location);
        targetType = clean(targetType);
        targetId = clean(targetId);
    }

    static AssistantEvidenceDto decode(JSONObject value) {
        return new AssistantEvidenceDto(
                required(value, "type"),
                required(value, "title"),
                optional(value, "date"),
                required(value, "summary"),
                optional(value, "location"),
                optional(value, "targetType"),
                optional(value, "targetId")
        );
    }

    /**
     * A non-object row, such as a string or a JSON null, throws. An empty array gives an empty,
     * unmodifiable list.
     */
    public static List<AssistantEvidenceDto> decodeList(JSONArray value) {
        if (value == null) {
            throw new IllegalStateException("assistant evidence list is missing");
        }
        ArrayList<AssistantEvidenceDto> result = new ArrayList<>(value.length());
        for (int index = 0; index < value.length(); index++) {
            JSONObject element = value.optJSONObject(index);
            if (element == null) {
                throw invalid("list contains an invalid row");
            }
            result.add(decode(element));
        }
        return List.copyOf(result);
    }

    private static String required(JSONObject value, String name) {
        String result = optional(value, name);
        if (result.isBlank()) {
            throw invalid(name + " is missing");
        }
        return result;
    }

    /**
     * Absent and JSON-null fields both become "". Numbers and booleans are rejected, not converted
     * to text.
     */
    private static String optional(JSONObject value, String name) {
        if (!value.has(name) || value.isNull(name)) {
            return "";
        }
        Object raw = value.opt(name);
        if (!(raw instanceof String text)) {
            throw invalid(name + " is invalid");
        }
        return text.trim();
    }

    /**
     * Returns the exception instead of throwing it, so callers write throw invalid(...) and the
     * compiler sees that the branch ends.
     */
    private static IllegalStateException invalid(String detail) {
        return new IllegalStateException("assistant evidence " + detail);
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
