/*
 * Static readers that pull one typed value out of a JSONObject and throw an IllegalStateException,
 * built by invalid, when it is absent or of the wrong JSON type. shape checks that an object has
 * only the allowed keys. nonBlank, instant, optionalInstant, enumeration and intValue build on
 * string, optionalString and integer, so most messages take the form "label key is invalid".
 */
package com.cyrotor.secretary.network.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StrictJsonDto {
    private StrictJsonDto() {
    }

    public static JSONObject shape(JSONObject value, String label, String... allowed) {
        if (value == null) {
            throw invalid(label + " object is missing");
        }
        // Set.of throws on duplicate or null names, so allowed must list each key once. The error
        // does not name the offending key.
        Set<String> fields = Set.of(allowed);
        for (Iterator<String> keys = value.keys(); keys.hasNext(); ) {
            if (!fields.contains(keys.next())) {
                throw invalid(label + " contains an unknown field");
            }
        }
        return value;
    }

    public static String string(JSONObject value, String key, String label) {
        Object raw = value == null ? null : value.opt(key);
        // Requires a real JSON string: a number or boolean is not converted, and a missing key or
        // JSON null fails too.
        if (!(raw instanceof String result)) {
            throw invalid(label + " " + key + " is invalid");
        }
        return result;
    }

    public static String nonBlank(JSONObject value, String key, String label) {
        String result = string(value, key, label);
        // Rejects empty and whitespace-only text but returns the value untrimmed.
        if (result.isBlank()) {
            throw invalid(label + " " + key + " is invalid");
        }
        return result;
    }

    public static String optionalString(JSONObject value, String key, String label) {
        // A missing key and JSON null give null. A present non-string value still throws through
        // string.
        return value == null || !value.has(key) || value.isNull(key) ? null : string(value, key, label);
    }

    public static boolean bool(JSONObject value, String key, String label) {
        Object raw = value == null ? null : value.opt(key);
        if (!(raw instanceof Boolean result)) {
            throw invalid(label + " " + key + " is invalid");
        }
        return result;
    }

    public static long integer(JSONObject value, String key, String label) {
        Object raw = value == null ? null : value.opt(key);
        if (!(raw instanceof Number number)) {
            throw invalid(label + " " + key + " is invalid");
        }
        try {
            // Going through the decimal text checks any Number exactly. 3.0 gives 3, while 3.5 or
            // a value past the long range makes longValueExact throw, and a NaN double fails in
            // the BigDecimal constructor.
            return new BigDecimal(number.toString()).longValueExact();
        } catch (RuntimeException error) {
            throw invalid(label + " " + key + " is invalid", error);
        }
    }

    public static int intValue(JSONObject value, String key, String label) {
        long result = integer(value, key, label);
        // For example, 2147483648 is rejected here instead of wrapping to a negative int.
        if (result < Integer.MIN_VALUE || result > Integer.MAX_VALUE) {
            throw invalid(label + " " + key + " is invalid");
        }
        return (int) result;
    }

    public static Instant instant(JSONObject value, String key, String label) {
        try {
            // nonBlank does not trim, so text with surrounding spaces fails in Instant.parse.
            return Instant.parse(nonBlank(value, key, label));
        } catch (RuntimeException error) {
            throw invalid(label + " " + key + " is invalid", error);
        }
    }

    public static Instant optionalInstant(JSONObject value, String key, String label) {
        String raw = optionalString(value, key, label);
        if (raw == null) {
            return null;
        }
        try {
            // An empty string is present and not null, so it reaches Instant.parse and is rejected
            // rather than read as absent.
            return Instant.parse(raw);
        } catch (RuntimeException error) {
            throw invalid(label + " " + key + " is invalid", error);
        }
    }

    public static <E extends Enum<E>> E enumeration(
            JSONObject value, String key, Class<E> type, String label
    ) {
        String raw = nonBlank(value, key, label);
        try {
            return Enum.valueOf(type, raw);
        } catch (RuntimeException error) {
            throw invalid(label + " " + key + " is invalid", error);
        }
    }

    public static JSONArray array(JSONObject value, String key, String label) {
        // optJSONArray returns null both for a missing key and for a value of another type, so
        // both give the same error; object works the same way.
        JSONArray result = value == null ? null : value.optJSONArray(key);
        if (result == null) {
            throw invalid(label + " " + key + " is invalid");
        }
        return result;
    }

    public static JSONObject object(JSONObject value, String key, String label) {
        JSONObject result = value == null ? null : value.optJSONObject(key);
        if (result == null) {
            throw invalid(label + " " + key + " is invalid");
        }
        return result;
    }

    /**
     * Returns rather than throws, so callers write throw invalid(...) and the branch ends for the
     * compiler.
     */
    public static IllegalStateException invalid(String message) {
        return new IllegalStateException(message);
    }

    public static IllegalStateException invalid(String message, Throwable cause) {
        return new IllegalStateException(message, cause);
    }
}
