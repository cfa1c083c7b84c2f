/*
 * Turns a JSON object into an immutable answer with its evidence strings, confirmation flag and
 * sources. decode reads each field through the required helpers, which throw an
 * IllegalStateException built by invalid when a field is absent or of the wrong type. It then
 * hands the values to the canonical constructor, which trims the answer and copies both lists.
 */
package com.cyrotor.secretary.assistant;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Decoded answer to an assistant question, with its evidence and sources.
 */
public record AssistantQuestionResponseDto(
        String answer, List<String> evidence, boolean needsConfirmation,
        List<AssistantEvidenceDto> sources) {
    /**
     * Runs on every construction, whether decoded or direct: a null answer becomes an empty
     * string, and List.copyOf makes both lists unmodifiable and throws on a null list or a null
     * element.
     */
    public AssistantQuestionResponseDto {
        answer = clean(answer);
        evidence = List.copyOf(evidence);
        sources = List.copyOf(sources);
    }

    public static AssistantQuestionResponseDto decode(JSONObject value) {
        if (value == null) throw invalid("response is missing");
        String answer = requiredText(value, "answer");
        List<String> evidence = requiredTextList(value, "evidence");
        boolean needsConfirmation = requiredBoolean(value, "needsConfirmation");
        List<AssistantEvidenceDto> sources = AssistantEvidenceDto.decodeList(
                requiredArray(value, "sources"));
        return new AssistantQuestionResponseDto(
                answer, evidence, needsConfirmation, sources);
    }

    /**
     * Rejects non-string and blank items instead of skipping them, so ["a", " "] fails at index 1;
     * accepted items are trimmed.
     */
    private static List<String> requiredTextList(JSONObject value, String key) {
        JSONArray rows = requiredArray(value, key);
        List<String> decoded = new ArrayList<>(rows.length());
        for (int i = 0; i < rows.length(); i++) {
            Object raw = rows.opt(i);
            if (!(raw instanceof String text) || text.isBlank()) {
                throw invalid(key + " contains an invalid item at " + i);
            }
            decoded.add(text.trim());
        }
        return List.copyOf(decoded);
    }

    private static JSONArray requiredArray(JSONObject value, String key) {
        Object raw = value.opt(key);
        if (!(raw instanceof JSONArray rows)) {
            throw invalid(key + " is missing or invalid");
        }
        return rows;
    }

    private static String requiredText(JSONObject value, String key) {
        Object raw = value.opt(key);
        // Accepts only a non-blank JSON string; a number, a boolean or JSON null under the key
        // fails.
        if (raw instanceof String text && !text.isBlank()) return text.trim();
        throw invalid(key + " is missing or invalid");
    }

    private static boolean requiredBoolean(JSONObject value, String key) {
        Object raw = value.opt(key);
        if (raw instanceof Boolean flag) return flag;
        throw invalid(key + " is missing or invalid");
    }

    private static IllegalStateException invalid(String detail) {
        return new IllegalStateException("assistant question response " + detail);
    }

    /**
     * Trims the answer again, which matters only for direct construction because decode already
     * trimmed it.
     */
    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
