/*
 * Holds the optional arguments of an assistant turn, decoded leniently from JSON. Absent or null
 * fields become empty strings, false or empty lists, while a field that is present with the wrong
 * type throws IllegalStateException. decode builds the instance through the private constructor,
 * which copies the three lists, and sets activeJobId afterwards. hasSentFile and
 * effectiveAttachmentId combine contextType, contextId and attachmentMaterialId to decide which
 * material, if any, was attached to the turn.
 */
package com.cyrotor.secretary.assistant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Arguments attached to an assistant turn. A null object decodes to {@link #empty()}.
 */
public final class AssistantTurnArgumentsDto {

    private final String conversationId;
    /**
     * The only mutable field; decode assigns it after construction, and empty() leaves it as "".
     */
    private String activeJobId = "";
    private final String segment;
    private final String contextType;
    private final String contextId;
    private final String intent;
    private final String statusLabel;
    private final boolean followUpQuestion;
    private final boolean rollbackLocked;
    private final String attachmentMaterialId;
    private final String attachmentName;
    private final List<String> evidence;
    private final List<AssistantEvidenceDto> sources;
    private final List<ActionReceiptDto> actionReceipts;
    /**
     * True for instances from decode and false for empty(), which lets callers tell absent
     * arguments from arguments that are all empty.
     */
    private final boolean present;

    private AssistantTurnArgumentsDto(String conversationId, String segment, String contextType,
                                      String contextId, String intent, String statusLabel,
                                      boolean followUpQuestion, boolean rollbackLocked,
                                      String attachmentMaterialId, String attachmentName,
                                      List<String> evidence, List<AssistantEvidenceDto> sources,
                                      List<ActionReceiptDto> actionReceipts, boolean present) {
        this.conversationId = conversationId;
        this.segment = segment;
        this.contextType = contextType; this.contextId = contextId; this.intent = intent;
        this.statusLabel = statusLabel;
        this.followUpQuestion = followUpQuestion; this.rollbackLocked = rollbackLocked;
        this.attachmentMaterialId = attachmentMaterialId; this.attachmentName = attachmentName;
        // List.copyOf makes the lists unmodifiable and throws on a null list or element.
        this.evidence = List.copyOf(evidence); this.sources = List.copyOf(sources);
        this.actionReceipts = List.copyOf(actionReceipts); this.present = present;
    }

    public static AssistantTurnArgumentsDto empty() {
        return new AssistantTurnArgumentsDto("", "", "", "", "", "", false, false, "", "",
                Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), false);
    }

    static AssistantTurnArgumentsDto decode(JSONObject value) {
        if (value == null) return empty();
        // Only a JSON true counts for the two flags, so the string "true", a number or an absent
        // key gives false; evidence strings are trimmed but may be blank.
        AssistantTurnArgumentsDto result = new AssistantTurnArgumentsDto(
                text(value, "conversationId"),
                text(value, "segment"), text(value, "contextType"),
                text(value, "contextId"), text(value, "intent"), text(value, "statusLabel"),
                Boolean.TRUE.equals(value.opt("followUpQuestion")),
                Boolean.TRUE.equals(value.opt("rollbackLocked")),
                text(value, "attachmentMaterialId"), text(value, "attachmentName"),
                stringList(value, "evidence"), evidence(value), receipts(value), true);
        result.activeJobId = text(value, "activeJobId");
        return result;
    }

    public String conversationId() { return conversationId; }
    public String activeJobId() { return activeJobId; }
    public String segment() { return segment; }
    public String contextType() { return contextType; }
    public String contextId() { return contextId; }
    public String intent() { return intent; }
    public String statusLabel() { return statusLabel; }
    public boolean followUpQuestion() { return followUpQuestion; }
    public boolean rollbackLocked() { return rollbackLocked; }
    public String attachmentMaterialId() { return attachmentMaterialId; }
    public String attachmentName() { return attachmentName; }

    /**
     * Uses attachmentMaterialId when it is set, otherwise contextId. Example: contextType MATERIAL
     * with contextId m1 and no attachment gives true; contextId NEW or COLLECTION, in any case,
     * gives false; an attachment id a7 gives true whatever the context type.
     */
    public boolean hasSentFile() {
        String id = attachmentMaterialId.isBlank() ? contextId : attachmentMaterialId;
        return ("MATERIAL".equalsIgnoreCase(contextType) || !attachmentMaterialId.isBlank())
                && !id.isBlank()
                && !"COLLECTION".equalsIgnoreCase(id)
                && !"NEW".equalsIgnoreCase(id);
    }

    /**
     * An explicit attachment id is returned as it is even when hasSentFile rejects it, for example
     * NEW; otherwise contextId is returned only when hasSentFile accepts it.
     */
    public String effectiveAttachmentId() {
        return !attachmentMaterialId.isBlank() ? attachmentMaterialId
                : hasSentFile() ? contextId : "";
    }
    public List<String> evidence() { return evidence; }
    public List<AssistantEvidenceDto> sources() { return sources; }
    public List<ActionReceiptDto> actionReceipts() { return actionReceipts; }
    public boolean present() { return present; }

    /**
     * Action receipts come from the items key, not from a key named after them.
     */
    private static List<ActionReceiptDto> receipts(JSONObject value) {
        JSONArray rows = array(value, "items");
        return rows == null ? Collections.emptyList()
                : ActionReceiptDto.decodeList(rows);
    }

    private static List<AssistantEvidenceDto> evidence(JSONObject value) {
        JSONArray rows = array(value, "sources");
        return rows == null ? Collections.emptyList()
                : AssistantEvidenceDto.decodeList(rows);
    }

    /**
     * Every item must be a string; a single non-string item fails the whole list.
     */
    private static List<String> stringList(JSONObject value, String key) {
        JSONArray rows = array(value, key);
        if (rows == null) return Collections.emptyList();
        List<String> result = new ArrayList<>(rows.length());
        for (int i = 0; i < rows.length(); i++) {
            Object item = rows.opt(i);
            if (!(item instanceof String text)) {
                throw invalid(key + " contains a non-string value");
            }
            result.add(text.trim());
        }
        return List.copyOf(result);
    }

    /**
     * Returns null for an absent or JSON-null key so callers can substitute an empty list; a
     * present non-array throws.
     */
    private static JSONArray array(JSONObject value, String key) {
        if (!value.has(key) || value.isNull(key)) return null;
        Object raw = value.opt(key);
        if (!(raw instanceof JSONArray rows)) {
            throw invalid(key + " is not an array");
        }
        return rows;
    }

    /**
     * Trims the string; numbers or booleans under the key throw instead of being converted.
     */
    private static String text(JSONObject value, String key) {
        if (!value.has(key) || value.isNull(key)) return "";
        Object raw = value.opt(key);
        if (!(raw instanceof String text)) throw invalid(key + " is not a string");
        return text.trim();
    }

    private static IllegalStateException invalid(String detail) {
        return new IllegalStateException("assistant turn arguments " + detail);
    }
}
