/*
 * Strictly decodes one special date linked to a person from a JSON object. decode rejects a null
 * object or any key outside FIELDS. It then reads fields through small private readers that throw
 * IllegalStateException, checking advanceDays against a 0 to 90 range before building the record.
 */
package com.cyrotor.secretary.network.dto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public record SpecialDateDto(String id, String personId, String label, LocalDate date,
                             OccasionDto.CalendarType calendarType, boolean repeatAnnually, int advanceDays) {
    private static final Set<String> FIELDS = Set.of("id", "personId", "label", "date",
            "calendarType", "repeatAnnually", "advanceDays");

    public static SpecialDateDto decode(JSONObject value) {
        if (value == null) throw invalid("special date response is missing");
        for (Iterator<String> keys = value.keys(); keys.hasNext(); ) {
            // Unlike the other checks, this message does not name the offending key.
            if (!FIELDS.contains(keys.next())) throw invalid("special date has an unknown field"); }
        String personId = optionalText(value, "personId");
        OccasionDto.CalendarType type;
        // Constant names must match exactly, and the parse error is kept as the cause.
        try { type = OccasionDto.CalendarType.valueOf(required(value, "calendarType")); }
        catch (RuntimeException error) { throw new IllegalStateException("special date calendar type is invalid", error); }
        LocalDate date;
        // LocalDate.parse takes ISO yyyy-MM-dd text only; text with a time part fails.
        try { date = LocalDate.parse(required(value, "date")); }
        catch (RuntimeException error) { throw new IllegalStateException("special date date is invalid", error); }
        int advance = integer(value, "advanceDays");
        // Bounds are inclusive: 90 passes, while 91 and -1 fail.
        if (advance < 0 || advance > 90) throw invalid("special date advance days are invalid");
        // id, label and repeatAnnually are checked last, so errors in earlier fields are reported
        // first.
        return new SpecialDateDto(required(value, "id"), personId, required(value, "label"), date,
                type, bool(value, "repeatAnnually"), advance);
    }

    private static String required(JSONObject value, String field) {
        Object raw = value.opt(field);
        // Blank text is rejected, but non-blank text is returned untrimmed.
        if (!(raw instanceof String result) || result.isBlank()) {
            throw invalid("special date " + field + " is invalid");
        }
        return result;
    }

    private static String optionalText(JSONObject value, String field) {
        if (!value.has(field) || value.isNull(field)) {
            return null;
        }
        Object raw = value.opt(field);
        if (!(raw instanceof String result)) {
            throw invalid("special date " + field + " is invalid");
        }
        return result;
    }

    // Accepts only numbers that are exact ints (no fraction, no overflow).
    private static int integer(JSONObject value, String field) {
        Object raw = value.opt(field);
        if (!(raw instanceof Number number)) {
            throw invalid("special date " + field + " is invalid");
        }
        // Because the number goes through its string form, 7.0 passes as 7. A value of 7.5, or one
        // beyond int range, throws and is reported without a cause.
        try { return new BigDecimal(number.toString()).intValueExact(); }
        catch (RuntimeException error) { throw invalid("special date " + field + " is invalid"); }
    }

    private static boolean bool(JSONObject value, String field) {
        Object raw = value.opt(field);
        if (!(raw instanceof Boolean result)) {
            throw invalid("special date " + field + " is invalid");
        }
        return result;
    }

    private static IllegalStateException invalid(String message) {
        // Callers throw the returned exception themselves.
        return new IllegalStateException(message);
    }
}
