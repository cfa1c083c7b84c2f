/*
 * Decodes account preference JSON objects into typed values with strict checks, throwing
 * IllegalStateException on any mismatch. Each decoder first calls requireFields so the object
 * holds exactly its expected keys, then checks each value's type and range. Clock fields pass
 * through parseClock, which normalizes them to hour and minute, and quiet hours must have both
 * bounds or neither.
 */
package com.cyrotor.secretary.network.dto;

import java.time.Instant;
import java.time.LocalTime;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

/** Decoders for account preference responses. */
public final class AccountPreferencesDto {
    private AccountPreferencesDto() {
    }

    /**
     * decodeQuietHours guarantees start and end are both null or both set, so checking start alone
     * is enough to tell whether quiet hours are on.
     */
    public record QuietHours(String start, String end) {
        public boolean enabled() {
            return start != null;
        }
    }

    public record QuietMode(boolean quiet, Instant until) {
    }

    /**
     * quiet must be a JSON boolean, so the string "true" is rejected; until is JSON null for no
     * expiry or an ISO instant, and any parse failure becomes an invalid expiry error.
     */
    public static QuietMode decodeQuietMode(JSONObject value) {
        requireFields(value, Set.of("quiet", "until"), "quiet mode");
        Object quiet = value.opt("quiet");
        if (!(quiet instanceof Boolean)) throw invalid("quiet mode state");
        try {
            return new QuietMode(
                    (Boolean) quiet,
                    value.isNull("until") ? null : Instant.parse(value.getString("until")));
        } catch (Exception error) {
            throw invalid("quiet mode expiry");
        }
    }

    public static QuietHours decodeQuietHours(JSONObject value) {
        requireFields(value, Set.of("start", "end"), "quiet hours");
        String start = nullableClock(value, "start");
        String end = nullableClock(value, "end");
        // Example: start "22:00" with end null makes one side null and the other not, so it
        // throws.
        if ((start == null) != (end == null)) {
            throw invalid("quiet hours bounds are incomplete");
        }
        return new QuietHours(start, end);
    }

    public static String decodeReminderTime(JSONObject value) {
        requireFields(value, Set.of("time"), "default reminder time");
        return requiredClock(value, "time");
    }

    public static String decodeMorningDefaultTime(JSONObject value) {
        requireFields(value, Set.of("time"), "morning default time");
        return requiredClock(value, "time");
    }

    /**
     * Example: 30 and 30.0 decode to 30; 30.5 fails because 30.5 differs from its int value 30;
     * 1e10 fails because intValue clamps it to Integer.MAX_VALUE; 300 fails the 5 to 240 range.
     */
    public static int decodeTravelMinutes(JSONObject value) {
        requireFields(value, Set.of("minutes"), "default travel time");
        Object minutes = value.opt("minutes");
        if (!(minutes instanceof Number)) throw invalid("travel minutes");
        Number number = (Number) minutes;
        if (!Double.isFinite(number.doubleValue())
                || number.doubleValue() != number.intValue()) {
            throw invalid("travel minutes");
        }
        int minutesValue = number.intValue();
        if (minutesValue < 5 || minutesValue > 240) {
            throw invalid("travel minutes out of range");
        }
        return minutesValue;
    }

    /**
     * An absent key or JSON null gives null (quiet hours off); any other value must pass
     * parseClock.
     */
    private static String nullableClock(JSONObject value, String field) {
        return value.has(field) && !value.isNull(field)
                ? parseClock(value.opt(field), field) : null;
    }

    private static String requiredClock(JSONObject value, String field) {
        if (!value.has(field) || value.isNull(field)) throw invalid(field + " is missing");
        return parseClock(value.opt(field), field);
    }

    private static String parseClock(Object value, String field) {
        if (!(value instanceof String)) throw invalid(field);
        String text = (String) value;
        if (text.isBlank()) throw invalid(field);
        try {
            // Seconds and nanos are zeroed so "07:30:45" becomes "07:30"; LocalTime.parse needs
            // two-digit hours, so "7:30" fails and is wrapped with the field name.
            return LocalTime.parse(text.trim()).withSecond(0).withNano(0).toString();
        } catch (RuntimeException error) {
            throw new IllegalStateException("account preference " + field + " is invalid", error);
        }
    }

    /**
     * Every key must be in allowed, and since a set has no duplicates, a key count equal to the
     * set size then means all expected keys are present. Example: {} for the set {time} passes the
     * loop but fails as incomplete.
     */
    private static void requireFields(JSONObject value, Set<String> allowed, String name) {
        if (value == null) throw invalid(name + " is missing");
        Iterator<String> keys = value.keys();
        while (keys.hasNext()) {
            String field = keys.next();
            if (!allowed.contains(field)) {
                throw invalid(name + " contains an unknown field: " + field);
            }
        }
        if (value.length() != allowed.size()) throw invalid(name + " is incomplete");
    }

    private static IllegalStateException invalid(String field) {
        return new IllegalStateException(
                "account preference response is invalid: " + field);
    }
}
