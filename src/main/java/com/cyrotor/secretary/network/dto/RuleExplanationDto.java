/*
 * Reads a two-field rule explanation from JSON. It rejects a null object, any unknown key and any
 * value that is not non-blank text; this type has no encoder.
 */
package com.cyrotor.secretary.network.dto;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public record RuleExplanationDto(String scope, String explain) {
    private static final Set<String> FIELDS = Set.of("scope", "explain");

    public static RuleExplanationDto decode(JSONObject value) {
        if (value == null) throw new IllegalStateException("rule explanation is missing");
        // The unknown-key error leaves out the key's name, unlike the other decoders.
        Iterator<String> keys = value.keys();
        while (keys.hasNext()) {
            if (!FIELDS.contains(keys.next())) {
                throw new IllegalStateException("rule explanation has an unknown field");
            }
        }
        return new RuleExplanationDto(
                required(value, "scope"), required(value, "explain"));
    }

    private static String required(JSONObject value, String field) {
        Object raw = value.opt(field);
        // A valid value is returned untrimmed, unlike the trimming required-text readers in the
        // other decoders. A missing key, JSON null or a number all fail here.
        if (raw instanceof String && !((String) raw).isBlank()) return (String) raw;
        throw new IllegalStateException("rule explanation " + field + " is invalid");
    }
}
