/*
 * Turns person objects from JSON into immutable Java objects and back. decode checks each key
 * against a fixed list and reads every field with a typed reader, decodeList runs it over array
 * rows and names the failing index, and encode and encodeList write instances back as JSON. The
 * constructor is private and decode is its only caller, so every instance has passed those checks
 * and its required fields are never null. Optional text is kept exactly as sent, including empty
 * or padded strings, while required text is trimmed.
 */
package com.cyrotor.secretary.network.dto;

import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Typed view of one backend person snapshot. */
public final class PersonDto {

    /**
     * Every key decode accepts; encode writes all fifteen, so its output passes
     * requireKnownFields.
     */
    private static final Set<String> FIELDS = Set.of("id", "name", "alias", "relationshipType",
            "self", "importance", "birthday", "lunarBirthday", "preferences", "taboos", "notes",
            "noContact", "archived", "statusLabel", "updatedAt");

    private final String id;
    private final String name;
    private final String alias;
    private final String relationshipType;
    private final boolean self;
    private final int importance;
    private final LocalDate birthday;
    private final boolean lunarBirthday;
    private final String preferences;
    private final String taboos;
    private final String notes;
    private final boolean noContact;
    private final boolean archived;
    private final String statusLabel;
    private final Instant updatedAt;

    private PersonDto(final String id, final String name, final String alias,
            final String relationshipType, final boolean self, final int importance,
            final LocalDate birthday, final boolean lunarBirthday, final String preferences,
            final String taboos, final String notes, final boolean noContact,
            final boolean archived, final String statusLabel, final Instant updatedAt) {
        this.id = id;
        this.name = name;
        this.alias = alias;
        this.relationshipType = relationshipType;
        this.self = self;
        this.importance = importance;
        this.birthday = birthday;
        this.lunarBirthday = lunarBirthday;
        this.preferences = preferences;
        this.taboos = taboos;
        this.notes = notes;
        this.noContact = noContact;
        this.archived = archived;
        this.statusLabel = statusLabel;
        this.updatedAt = updatedAt;
    }

    /**
     * Required: id, name and statusLabel as non-blank strings, the four flags as JSON booleans,
     * importance as a whole int and updatedAt as an instant. alias, birthday, preferences, taboos
     * and notes may be absent or null.
     */
    public static PersonDto decode(final JSONObject object) {
        if (object == null) {
            throw new IllegalStateException("person response is missing");
        }
        requireKnownFields(object);
        // relationshipType is the one optional field whose key must be present: JSON null is
        // accepted, but a missing key fails here, before nullableText could turn it into null.
        if (!object.has("relationshipType")) {
            throw new IllegalStateException("person response is missing relationshipType");
        }
        return new PersonDto(
                requiredText(object, "id"),
                requiredText(object, "name"),
                nullableText(object, "alias"),
                nullableText(object, "relationshipType"),
                requiredBoolean(object, "self"),
                requiredInteger(object, "importance"),
                nullableDate(object, "birthday"),
                requiredBoolean(object, "lunarBirthday"),
                nullableText(object, "preferences"),
                nullableText(object, "taboos"),
                nullableText(object, "notes"),
                requiredBoolean(object, "noContact"),
                requiredBoolean(object, "archived"),
                requiredText(object, "statusLabel"),
                requiredInstant(object, "updatedAt"));
    }

    /**
     * Rows that are not objects, or that fail decode, raise IllegalStateException naming their
     * index, with the cause kept; the result is an unmodifiable list.
     */
    public static List<PersonDto> decodeList(final JSONArray array) {
        if (array == null) {
            throw new IllegalStateException("people response is missing");
        }
        final List<PersonDto> people = new ArrayList<>(array.length());
        for (int index = 0; index < array.length(); index++) {
            final JSONObject row = array.optJSONObject(index);
            if (row == null) {
                throw new IllegalStateException("people response contains an invalid row at " + index);
            }
            try {
                people.add(decode(row));
            } catch (final RuntimeException error) {
                throw new IllegalStateException("people response contains an invalid row at " + index, error);
            }
        }
        return List.copyOf(people);
    }

    /**
     * A null list or null row is a caller error and raises IllegalArgumentException; rows keep
     * their order in the array.
     */
    public static JSONArray encodeList(final List<PersonDto> people) {
        if (people == null) {
            throw new IllegalArgumentException("people are required");
        }
        final JSONArray array = new JSONArray();
        for (final PersonDto person : people) {
            if (person == null) {
                throw new IllegalArgumentException("people cannot contain null rows");
            }
            array.put(person.encode());
        }
        return array;
    }

    /**
     * Optional values go out as JSON null through nullableJson, so every key is present, which
     * decode needs for relationshipType. JSONException from put is rethrown unchecked, so callers
     * need no throws clause.
     */
    public JSONObject encode() {
        try {
            return new JSONObject()
                    .put("id", id)
                    .put("name", name)
                    .put("alias", nullableJson(alias))
                    .put("relationshipType", nullableJson(relationshipType))
                    .put("self", self)
                    .put("importance", importance)
                    .put("birthday", nullableJson(birthday == null ? null : birthday.toString()))
                    .put("lunarBirthday", lunarBirthday)
                    .put("preferences", nullableJson(preferences))
                    .put("taboos", nullableJson(taboos))
                    .put("notes", nullableJson(notes))
                    .put("noContact", noContact)
                    .put("archived", archived)
                    .put("statusLabel", statusLabel)
                    .put("updatedAt", updatedAt.toString());
        } catch (final JSONException error) {
            throw new IllegalStateException("could not encode person snapshot", error);
        }
    }

    /**
     * Stops at the first key not in FIELDS; missing keys are left to the field readers.
     */
    private static void requireKnownFields(final JSONObject object) {
        final Iterator<String> names = object.keys();
        while (names.hasNext()) {
            final String name = names.next();
            if (!FIELDS.contains(name)) {
                throw new IllegalStateException("person response contains an unknown field: " + name);
            }
        }
    }

    /**
     * Only a JSON string with non-whitespace content passes, and it is returned trimmed.
     */
    private static String requiredText(final JSONObject object, final String field) {
        final Object value = object.opt(field);
        if (!(value instanceof String text) || text.trim().isEmpty()) {
            throw new IllegalStateException("person field is missing or invalid: " + field);
        }
        return text.trim();
    }

    /**
     * An absent key or JSON null gives null. Any string, even empty or all spaces, is returned
     * untrimmed, and a non-string value fails.
     */
    private static String nullableText(final JSONObject object, final String field) {
        if (!object.has(field) || object.isNull(field)) {
            return null;
        }
        final Object value = object.opt(field);
        if (!(value instanceof String text)) {
            throw new IllegalStateException("person field is invalid: " + field);
        }
        return text;
    }

    /**
     * nullableText keeps empty strings, so a birthday of "" reaches LocalDate.parse and fails
     * instead of reading as null.
     */
    private static LocalDate nullableDate(final JSONObject object, final String field) {
        final String text = nullableText(object, field);
        if (text == null) {
            return null;
        }
        try {
            return LocalDate.parse(text);
        } catch (final RuntimeException error) {
            throw new IllegalStateException("person date is invalid: " + field, error);
        }
    }

    /**
     * Reads the ISO-8601 instant form that Instant.toString writes in encode. Missing text and
     * parse errors are both reported as an invalid timestamp, with the cause kept.
     */
    private static Instant requiredInstant(final JSONObject object, final String field) {
        try {
            return Instant.parse(requiredText(object, field));
        } catch (final RuntimeException error) {
            throw new IllegalStateException("person timestamp is invalid: " + field, error);
        }
    }

    /**
     * Examples: 5 and 5.0 give 5. 5.5 fails because its double value differs from longValue 5.
     * 3000000000 is whole but above Integer.MAX_VALUE, so it fails the range check.
     */
    private static int requiredInteger(final JSONObject object, final String field) {
        final Object value = object.opt(field);
        if (!(value instanceof Number number)) {
            throw new IllegalStateException("person field is invalid: " + field);
        }
        final long integer = number.longValue();
        if (integer < Integer.MIN_VALUE
                || integer > Integer.MAX_VALUE
                || number.doubleValue() != integer) {
            throw new IllegalStateException("person field is invalid: " + field);
        }
        return (int) integer;
    }

    /**
     * Only JSON true or false pass; the strings "true" and "false", and numbers, fail.
     */
    private static boolean requiredBoolean(final JSONObject object, final String field) {
        final Object value = object.opt(field);
        if (!(value instanceof Boolean bool)) {
            throw new IllegalStateException("person field is invalid: " + field);
        }
        return bool;
    }

    /**
     * Keeps a null optional value as an explicit JSON null key instead of dropping it.
     */
    private static Object nullableJson(final String value) {
        return value == null ? JSONObject.NULL : value;
    }

    /**
     * alias, relationshipType, birthday, preferences, taboos and notes may return null; id, name,
     * statusLabel and updatedAt were set by decode's required readers.
     */
    public String id() { return id; }
    public String name() { return name; }
    public String alias() { return alias; }
    public boolean self() { return self; }
    public String relationshipType() { return relationshipType; }
    public int importance() { return importance; }
    public LocalDate birthday() { return birthday; }
    public boolean lunarBirthday() { return lunarBirthday; }
    public String preferences() { return preferences; }
    public String taboos() { return taboos; }
    public String notes() { return notes; }
    public boolean noContact() { return noContact; }
    public boolean archived() { return archived; }
    public String statusLabel() { return statusLabel; }
    public Instant updatedAt() { return updatedAt; }

}
