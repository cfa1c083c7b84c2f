/*
 * Parses and writes occasion rows as JSON. decode checks one object strictly, decodeList and
 * decodeBriefing run it over arrays and add the failing row index to errors, and encode and
 * encodeList turn records back into JSON objects. Bad response data raises IllegalStateException,
 * while bad arguments to the encoders raise IllegalArgumentException. The private readers share
 * one rule set: unknown keys fail, required strings must be non-blank and are trimmed, and an
 * optional string that is absent, null or blank is read as null. isExpiredOccurrence looks only at
 * the id, reading a date stored after its last vertical bar.
 */
package com.cyrotor.secretary.network.dto;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Occasion row in which personId and personName are either both set or both null, and relationship
 * is set only when a person is set; decode enforces this, the record constructor does not.
 */
public record OccasionDto(
        String id,
        String label,
        String personId,
        String personName,
        String relationship,
        LocalDate date,
        long daysUntil,
        String source,
        CalendarType calendarType,
        LocalDate calendarDate) {

    /**
     * Every key decode accepts; encode writes exactly these ten, so its output passes
     * requireKnownFields.
     */
    private static final Set<String> FIELDS =
        Set.of("id", "label", "personId", "personName", "relationship", "date", "daysUntil", "source",
            "calendarType", "calendarDate");

    public enum CalendarType { SOLAR, LUNAR }

    /**
     * Reads the text after the last '|' in id as an ISO yyyy-MM-dd date and reports whether it is
     * before today, so an id ending in yesterday's date gives true and one ending in today's gives
     * false. An id with no '|' or an unparseable suffix counts as not expired; id must be
     * non-null.
     */
    public static boolean isExpiredOccurrence(final String id, final LocalDate today) {
        final int separator = id.lastIndexOf('|');
        if (separator < 0) {
            return false;
        }
        try {
            return LocalDate.parse(id.substring(separator + 1)).isBefore(today);
        } catch (final DateTimeParseException ignored) {
            return false;
        }
    }

    public static OccasionDto decode(final JSONObject object) {
        if (object == null) {
            throw new IllegalStateException("occasion response is missing");
        }
        requireKnownFields(object);
        final String id = requiredText(object, "id");
        final String label = requiredText(object, "label");
        final String personId = nullableText(object, "personId");
        final String personName = nullableText(object, "personName");
        final String relationship = nullableText(object, "relationship");
        final LocalDate date = requiredDate(object, "date");
        final long daysUntil = requiredLong(object, "daysUntil");
        final String source = requiredText(object, "source");
        final CalendarType calendarType;
        try {
            // valueOf is case-sensitive, so only SOLAR or LUNAR, after trimming, pass; its
            // IllegalArgumentException is rewrapped to match the other decode failures.
            calendarType = CalendarType.valueOf(requiredText(object, "calendarType"));
        } catch (final IllegalArgumentException error) {
            throw new IllegalStateException("occasion calendarType is invalid", error);
        }
        final LocalDate calendarDate = nullableDate(object, "calendarDate");
        // nullableText has already turned blank text into null, so a personId of "p1" with a
        // personName of spaces fails here as incomplete.
        if ((personId == null) != (personName == null)) {
            throw new IllegalStateException("occasion person identity is incomplete");
        }
        // A row with no person is global and must not carry a relationship.
        if (personId == null && relationship != null) {
            throw new IllegalStateException("global occasion has a person relationship");
        }
        return new OccasionDto(id, label, personId, personName, relationship, date,
            daysUntil, source, calendarType, calendarDate);
    }

    public static List<OccasionDto> decodeList(final JSONArray array) {
        if (array == null) {
            throw new IllegalStateException("occasion list is missing");
        }
        final List<OccasionDto> result = new ArrayList<>(array.length());
        for (int index = 0; index < array.length(); index++) {
            // optJSONObject gives null for an entry that is not an object, such as a string or
            // JSON null.
            final JSONObject row = array.optJSONObject(index);
            if (row == null) {
                throw new IllegalStateException("occasion list contains an invalid row at " + index);
            }
            try {
                result.add(decode(row));
            } catch (final RuntimeException error) {
                throw new IllegalStateException("occasion list contains an invalid row at " + index,
                    error);
            }
        }
        return List.copyOf(result);
    }

    public static List<OccasionDto> decodeBriefing(final JSONObject object, final LocalDate expectedDate) {
        if (object == null) {
            throw new IllegalStateException("briefing response is missing");
        }
        final Set<String> fields = Set.of("date", "occasions", "generalAttention");
        final Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) {
            final String field = iterator.next();
            if (!fields.contains(field)) {
                throw new IllegalStateException("briefing contains an unknown field: " + field);
            }
        }
        final LocalDate date = requiredDate(object, "date");
        // A null expectedDate skips the match, but date must still be present and parse.
        if (expectedDate != null && !expectedDate.equals(date)) {
            throw new IllegalStateException("briefing response date does not match request");
        }
        final JSONArray attention = object.optJSONArray("generalAttention");
        if (attention == null) {
            throw new IllegalStateException("briefing generalAttention is missing");
        }
        // generalAttention is only checked, not returned: each item must be a non-blank string.
        for (int index = 0; index < attention.length(); index++) {
            final Object item = attention.opt(index);
            if (!(item instanceof String value) || value.trim().isEmpty()) {
                throw new IllegalStateException("briefing generalAttention contains an invalid item");
            }
        }
        // A missing or non-array occasions value reaches decodeList as null and fails there.
        return decodeList(object.optJSONArray("occasions"));
    }

    public JSONObject encode() throws Exception {
        // Null optional values are written as JSONObject.NULL rather than left out, so every key
        // is present, and dates use the ISO form that LocalDate.parse reads back.
        return new JSONObject()
            .put("id", id)
            .put("label", label)
            .put("personId", personId == null ? JSONObject.NULL : personId)
            .put("personName", personName == null ? JSONObject.NULL : personName)
            .put("relationship", relationship == null ? JSONObject.NULL : relationship)
            .put("date", date.toString())
            .put("daysUntil", daysUntil)
            .put("source", source)
            .put("calendarType", calendarType.name())
            .put("calendarDate", calendarDate == null ? JSONObject.NULL : calendarDate.toString());
    }

    public static JSONArray encodeList(final List<OccasionDto> values) throws Exception {
        if (values == null) {
            throw new IllegalArgumentException("occasion list is required");
        }
        final JSONArray result = new JSONArray();
        for (final OccasionDto value : values) {
            if (value == null) {
                throw new IllegalArgumentException("occasion row is required");
            }
            result.put(value.encode());
        }
        return result;
    }

    /**
     * Stops at the first key outside FIELDS; missing keys are left to the field readers.
     */
    private static void requireKnownFields(final JSONObject object) {
        final Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) {
            final String field = iterator.next();
            if (!FIELDS.contains(field)) {
                throw new IllegalStateException("occasion contains an unknown field: " + field);
            }
        }
    }

    /**
     * Numbers, booleans, JSON null and absent keys all fail the instanceof check.
     */
    private static String requiredText(final JSONObject object, final String field) {
        final Object value = object.opt(field);
        if (!(value instanceof String text) || text.trim().isEmpty()) {
            throw new IllegalStateException("occasion field is missing or invalid: " + field);
        }
        return text.trim();
    }

    private static String nullableText(final JSONObject object, final String field) {
        if (!object.has(field) || object.isNull(field)) {
            return null;
        }
        final Object value = object.opt(field);
        if (!(value instanceof String text)) {
            throw new IllegalStateException("occasion field is invalid: " + field);
        }
        final String trimmed = text.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * A failure in requiredText or in LocalDate.parse is reported as an invalid date for this
     * field, with the cause attached.
     */
    private static LocalDate requiredDate(final JSONObject object, final String field) {
        try {
            return LocalDate.parse(requiredText(object, field));
        } catch (final RuntimeException error) {
            throw new IllegalStateException("occasion date is invalid: " + field, error);
        }
    }

    private static LocalDate nullableDate(final JSONObject object, final String field) {
        final String text = nullableText(object, field);
        if (text == null) {
            return null;
        }
        try {
            return LocalDate.parse(text);
        } catch (final RuntimeException error) {
            throw new IllegalStateException("occasion date is invalid: " + field, error);
        }
    }

    /**
     * Takes any JSON number with a whole value: 7 and 7.0 both give 7, 7.5 fails because its
     * double value differs from longValue 7, and a numeric string fails the instanceof check.
     */
    private static long requiredLong(final JSONObject object, final String field) {
        final Object value = object.opt(field);
        if (value instanceof Number number
            && Double.isFinite(number.doubleValue())
            && number.doubleValue() == number.longValue()) {
            return number.longValue();
        }
        throw new IllegalStateException("occasion number is invalid: " + field);
    }

}
