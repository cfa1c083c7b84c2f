/*
 * Decodes one search hit from JSON, requiring id and type while allowing title and snippet to be
 * absent; the constructor trims every field and turns null into an empty string.
 */
package com.cyrotor.secretary.assistant;

import org.json.JSONObject;

/** One assistant search result. */
public record AssistantSearchHitDto(String id, String type, String title, String snippet) {
    public AssistantSearchHitDto {
        id = clean(id);
        type = clean(type);
        title = clean(title);
        snippet = clean(snippet);
    }

    /**
     * Throws IllegalStateException when id or type is absent, JSON null or blank.
     */
    static AssistantSearchHitDto decode(JSONObject value) {
        String id = required(value, "id");
        String type = required(value, "type");
        String title = optional(value, "title");
        String snippet = optional(value, "snippet");
        return new AssistantSearchHitDto(id, type, title, snippet);
    }

    private static String required(JSONObject value, String key) {
        String text = optional(value, key);
        if (text.isBlank()) throw new IllegalStateException("assistant search hit is missing " + key);
        return text;
    }

    /**
     * A missing key or JSON null gives "", and any other non-string value throws; required builds
     * on this, so it fails on absent fields and on blank ones alike.
     */
    private static String optional(JSONObject value, String key) {
        if (!value.has(key) || value.isNull(key)) return "";
        Object raw = value.opt(key);
        if (!(raw instanceof String text)) {
            throw new IllegalStateException("assistant search hit field is invalid: " + key);
        }
        return text.trim();
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
