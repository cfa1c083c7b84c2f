/*
 * Decodes and encodes search hits that carry a type, id, title, creation time and snippet. decode
 * first rejects any key outside FIELDS and then reads each field as a string, so a missing key or
 * a non-string value fails at the read, not at the key check. Every decode failure is reported as
 * IllegalStateException. decodeList applies decode to each array element, and encodeList writes
 * the records back with the same five keys.
 */
package com.cyrotor.secretary.network.dto;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public record LifeSearchDto(Type type, String id, String title, String createdAt, String snippet) {
    /**
     * These are the only keys allowed. fields() checks that no other key appears, but it does not
     * check that these keys are present.
     */
    private static final Set<String> FIELDS = Set.of(
            "type", "id", "title", "createdAt", "snippet"
    );

    public enum Type {
        PERSON,
        NOTE,
        FILE,
        MATTER,
        SCHEDULE,
        LEDGER,
        WAIT,
        EXPIRY,
        LIST,
        DECISION,
        SELF,
        EVENT,
        RULE,
        LEDGER_BOOK,
        PERSON_MEMORY,
        RECURRING,
        OCCASION
    }

    public static LifeSearchDto decode(JSONObject value) {
        fields(value);
        Type type;
        try {
            // valueOf is case-sensitive and needs an exact constant name, so "note" or "NOTE "
            // ends here as an unknown type.
            type = Type.valueOf(requiredText(value, "type"));
        } catch (RuntimeException error) {
            throw new IllegalStateException("life search type is unknown", error);
        }
        String at = requiredText(value, "createdAt");
        // An empty createdAt is accepted as it is. Any other value must parse as an ISO-8601
        // instant, yet the original string is what gets stored.
        if (!at.isEmpty()) {
            try {
                Instant.parse(at);
            } catch (RuntimeException error) {
                throw new IllegalStateException("life search timestamp is invalid", error);
            }
        }
        return new LifeSearchDto(type, requiredText(value, "id"),
                requiredText(value, "title"), at,
                requiredText(value, "snippet"));
    }

    public JSONObject encode() {
        try {
            return new JSONObject().put("type", type.name()).put("id", id)
                    .put("title", title).put("createdAt", createdAt)
                    .put("snippet", snippet);
        } catch (JSONException error) {
            throw new IllegalStateException("could not encode life search result", error);
        }
    }

    public static List<LifeSearchDto> decodeList(JSONArray values) {
        if (values == null) {
            throw new IllegalStateException("life search response is missing");
        }
        List<LifeSearchDto> result = new ArrayList<>();
        for (int i = 0; i < values.length(); i++) {
            // optJSONObject yields null for a non-object element such as a string or JSON null,
            // and that element is rejected here before decode runs.
            JSONObject item = values.optJSONObject(i);
            if (item == null) {
                throw new IllegalStateException("life search item is invalid");
            }
            result.add(decode(item));
        }
        return List.copyOf(result);
    }

    public static JSONArray encodeList(List<LifeSearchDto> values) {
        JSONArray result = new JSONArray();
        for (LifeSearchDto value : values) {
            result.put(value.encode());
        }
        return result;
    }

    private static void fields(JSONObject value) {
        if (value == null) {
            throw new IllegalStateException("life search item is missing");
        }
        for (Iterator<String> keys = value.keys(); keys.hasNext(); ) {
            if (!FIELDS.contains(keys.next())) {
                throw new IllegalStateException(
                        "life search item contains an unknown field");
            }
        }
    }

    private static String requiredText(JSONObject value, String key) {
        Object raw = value.opt(key);
        // Only real strings pass. Empty strings are allowed here, unlike in
        // MaterialDto.requiredText, while JSON null and numbers fail.
        if (!(raw instanceof String text)) {
            throw new IllegalStateException("invalid life search " + key);
        }
        return text;
    }
}
