/*
 * Decodes one assistant action card from an org.json object into an immutable value object,
 * throwing IllegalStateException for any shape it does not accept. decode first resolves the
 * required kind, then reads top-level text and boolean entries through shared helpers, and turns
 * the fields, options and conflicts arrays into nested records. The nested "after" object is read
 * four times, each reader taking a disjoint set of keys: plain scalars, arrays of scalars, arrays
 * of objects, and reminder minutes. Absent or JSON-null text becomes "", absent booleans stay
 * null, and absent arrays or maps become empty. The private constructor copies every collection
 * into unmodifiable form, so a decoded card cannot change afterwards.
 */
package com.cyrotor.secretary.assistant;

import com.cyrotor.secretary.shared.ClarificationControlType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Built only through decode, since the constructor is private; every String component is non-null
 * and trimmed, and every collection is unmodifiable.
 */
public final class AssistantActionCardDto {

    /**
     * Matched against the card's "kind" text by exact, case-sensitive name, so the JSON must spell
     * these constants exactly.
     */
    public enum Kind {
        CONFIRM,
        CLARIFY,
        RESULT,
        REFINE,
        AUTHORIZE
    }

    private final Kind kind;
    private final String actionId;
    private final String type;
    private final String operation;
    private final String title;
    private final String understanding;
    private final String object;
    private final String impact;
    private final String evidence;
    private final String question;
    private final String nextStep;
    private final String followUpAt;
    private final String followUpLabel;
    private final String resultType;
    private final String resultId;
    private final String resultTitle;
    private final String resultRoute;
    private final String beforeTime;
    private final String afterTime;
    private final String timezone;
    /**
     * Boxed so that null means the key was absent or JSON null, which is different from an
     * explicit false.
     */
    private final Boolean optional;
    private final Boolean canUndo;
    private final Boolean selected;
    private final Boolean requiresConfirmation;
    /**
     * Never null: a missing array becomes an empty list, not null.
     */
    private final List<Field> fields;
    private final List<Option> options;
    private final List<Conflict> conflicts;
    private final List<String> missingFields;
    /**
     * Scalar entries of "after", turned into text. Keys keep the order the JSON object's iterator
     * gave.
     */
    private final Map<String, String> actionValues;
    /**
     * Arrays of scalars from "after", keyed by the fixed names in actionScalarArrays and kept in
     * that list's order, not the JSON order.
     */
    private final Map<String, List<String>> actionScalarArrays;
    /**
     * Arrays of flat objects from "after", under the keys "events", "calendars", "answers" and
     * "steps" only.
     */
    private final Map<String, List<ActionValueObject>> actionObjectArrays;
    /**
     * Whole, non-negative minute counts taken from after.reminders.
     */
    private final List<Integer> reminderMinutes;

    /**
     * Reads the card in a fixed order and throws IllegalStateException at the first problem, so a
     * bad card never yields a partial result. A null argument fails at once with "assistant action
     * card card is missing".
     */
    public static AssistantActionCardDto decode(final JSONObject value) {
        if (value == null) {
            throw invalid("card is missing");
        }
        final Kind kind;
        try {
            // A missing or blank kind throws from requiredText with its own message and is not
            // caught here, because only IllegalArgumentException is caught. A present but unknown
            // name such as "confirm" fails valueOf and is reported as an invalid kind.
            kind = Kind.valueOf(requiredText(value, "kind"));
        } catch (IllegalArgumentException exception) {
            throw new IllegalStateException("assistant card kind is invalid", exception);
        }
        // Java evaluates the arguments left to right. If "after" is present but not an object,
        // actionValues throws "after is invalid" first. The three later "after" readers repeat the
        // same check on their own, so each one still stands alone if the order changes.
        return new AssistantActionCardDto(
                kind,
                optionalText(value, "actionId"),
                optionalText(value, "type"),
                optionalText(value, "operation"),
                optionalText(value, "title"),
                optionalText(value, "understanding"),
                optionalText(value, "object"),
                optionalText(value, "impact"),
                optionalText(value, "evidence"),
                optionalText(value, "question"),
                optionalText(value, "nextStep"),
                optionalText(value, "followUpAt"),
                optionalText(value, "followUpLabel"),
                optionalText(value, "resultType"),
                optionalText(value, "resultId"),
                optionalText(value, "resultTitle"),
                optionalText(value, "resultRoute"),
                optionalText(value, "beforeTime"),
                optionalText(value, "afterTime"),
                optionalText(value, "timezone"),
                optionalBoolean(value, "optional"),
                optionalBoolean(value, "canUndo"),
                optionalBoolean(value, "selected"),
                optionalBoolean(value, "requiresConfirmation"),
                fields(value),
                options(value),
                conflicts(value),
                optionalStringList(value, "missingFields"),
                actionValues(value),
                actionScalarArrays(value),
                actionObjectArrays(value),
                reminderMinutes(value));
    }

    /**
     * Takes the decoded parts and makes defensive, unmodifiable copies of them.
     */
    private AssistantActionCardDto(
            final Kind kind,
            final String actionId,
            final String type,
            final String operation,
            final String title,
            final String understanding,
            final String object,
            final String impact,
            final String evidence,
            final String question,
            final String nextStep,
            final String followUpAt,
            final String followUpLabel,
            final String resultType,
            final String resultId,
            final String resultTitle,
            final String resultRoute,
            final String beforeTime,
            final String afterTime,
            final String timezone,
            final Boolean optional,
            final Boolean canUndo,
            final Boolean selected,
            final Boolean requiresConfirmation,
            final List<Field> fields,
            final List<Option> options,
            final List<Conflict> conflicts,
            final List<String> missingFields,
            final Map<String, String> actionValues,
            final Map<String, List<String>> actionScalarArrays,
            final Map<String, List<ActionValueObject>> actionObjectArrays,
            final List<Integer> reminderMinutes
    ) {
        this.kind = kind;
        this.actionId = actionId;
        this.type = type;
        this.operation = operation;
        this.title = title;
        this.understanding = understanding;
        this.object = object;
        this.impact = impact;
        this.evidence = evidence;
        this.question = question;
        this.nextStep = nextStep;
        this.followUpAt = followUpAt;
        this.followUpLabel = followUpLabel;
        this.resultType = resultType;
        this.resultId = resultId;
        this.resultTitle = resultTitle;
        this.resultRoute = resultRoute;
        this.beforeTime = beforeTime;
        this.afterTime = afterTime;
        this.timezone = timezone;
        this.optional = optional;
        this.canUndo = canUndo;
        this.selected = selected;
        this.requiresConfirmation = requiresConfirmation;
        // List.copyOf throws on a null list or a null element. The decode helpers always pass
        // non-null lists with non-null elements.
        this.fields = List.copyOf(fields);
        this.options = List.copyOf(options);
        this.conflicts = List.copyOf(conflicts);
        this.missingFields = List.copyOf(missingFields);
        // Copying into a LinkedHashMap before wrapping keeps the insertion order, and it keeps the
        // stored map apart from the caller's map.
        final Map<String, String> copiedValues = new LinkedHashMap<>(actionValues);
        this.actionValues = Collections.unmodifiableMap(copiedValues);
        final Map<String, List<String>> copiedScalarArrays = new LinkedHashMap<>();
        // Each inner list is copied as well, so neither the outer map nor its lists can be
        // modified through the accessors.
        actionScalarArrays.forEach((key, rows) -> copiedScalarArrays.put(key, List.copyOf(rows)));
        this.actionScalarArrays = Collections.unmodifiableMap(copiedScalarArrays);
        final Map<String, List<ActionValueObject>> copiedArrays = new LinkedHashMap<>();
        actionObjectArrays.forEach((key, rows) -> copiedArrays.put(key, List.copyOf(rows)));
        this.actionObjectArrays = Collections.unmodifiableMap(copiedArrays);
        this.reminderMinutes = List.copyOf(reminderMinutes);
    }

    public Kind kind() { return kind; }
    public String actionId() { return actionId; }
    public String type() { return type; }
    public String operation() { return operation; }
    public String title() { return title; }
    public String understanding() { return understanding; }
    public String object() { return object; }
    public String impact() { return impact; }
    public String evidence() { return evidence; }
    public String question() { return question; }
    public String nextStep() { return nextStep; }
    public String followUpAt() { return followUpAt; }
    public String followUpLabel() { return followUpLabel; }
    public String resultType() { return resultType; }
    public String resultId() { return resultId; }
    public String resultTitle() { return resultTitle; }
    public String resultRoute() { return resultRoute; }
    public String beforeTime() { return beforeTime; }
    public String afterTime() { return afterTime; }
    public String timezone() { return timezone; }
    public Boolean optional() { return optional; }
    public Boolean canUndo() { return canUndo; }
    public Boolean selected() { return selected; }
    public Boolean requiresConfirmation() { return requiresConfirmation; }
    public List<Field> fields() { return fields; }
    public List<Option> options() { return options; }
    public List<Conflict> conflicts() { return conflicts; }
    public List<String> missingFields() { return missingFields; }
    public Map<String, String> actionValues() { return actionValues; }
    public Map<String, List<String>> actionScalarArrays() { return actionScalarArrays; }
    public Map<String, List<ActionValueObject>> actionObjectArrays() { return actionObjectArrays; }
    public List<Integer> reminderMinutes() { return reminderMinutes; }

    /**
     * Each row must match one of two schemas, a choice row that asks for an answer or a summary
     * row that shows a value; a row that matches neither fails the whole card. For example,
     * {"id":"when","label":"When","controlType":"DATE"} is a choice row,
     * {"label":"Title","value":"Lunch"} is a summary row, and {"id":"x","label":"X","value":"v"}
     * throws.
     */
    private static List<Field> fields(final JSONObject card) {
        final JSONArray rows = optionalArray(card, "fields");
        if (rows == null) return List.of();
        final List<Field> fields = new ArrayList<>(rows.length());
        for (int index = 0; index < rows.length(); index++) {
            final JSONObject row = rows.optJSONObject(index);
            if (row == null) {
                throw invalid("field row is invalid");
            }
            // The label is required in both schemas. options and optionIds are parsed before the
            // branch, so a non-string entry in either one throws even on a summary row.
            final String id = optionalText(row, "id");
            final String label = requiredText(row, "label");
            final List<String> options = optionalStringList(row, "options");
            final String value = optionalText(row, "value");
            final List<String> optionIds = optionalStringList(row, "optionIds");
            // The test is whether the "value" key exists, not whether it holds anything.
            // {"label":"Note","value":null} therefore counts as a summary row with value "", while
            // a row with a blank id and no value key throws.
            if (!id.isBlank() && row.has("controlType") && !row.has("value")) {
                final String controlType = requiredText(row, "controlType");
                // The accepted set of control types is decided by
                // ClarificationControlType.supports. A blank controlType has already thrown inside
                // requiredText.
                if (!ClarificationControlType.supports(controlType)) {
                    throw invalid("field control type is invalid");
                }
                // ENUM choices pair optionIds with options by index. For example, options
                // ["Work","Home"] need exactly two optionIds, and an ENUM with no options is
                // rejected.
                if ("ENUM".equals(controlType) && (options.isEmpty() || optionIds.size() != options.size())) {
                    throw invalid("enum field options are invalid");
                }
                // A choice row carries no answer yet, so value is "" and uncertain is false.
                fields.add(new Field(
                        id,
                        label,
                        "",
                        false,
                        options,
                        optionIds,
                        optionalText(row, "actionId"),
                        optionalText(row, "actionType"),
                        optionalText(row, "actionTitle"),
                        controlType,
                        optionalText(row, "suggestedDate"),
                        optionalText(row, "defaultTime")));
            } else if (options.isEmpty() && id.isBlank() && row.has("value")) {
                // uncertain is true only for a JSON boolean true; an absent key, null or false all
                // give false. The controlType "SUMMARY" is set here and is not read from the row.
                fields.add(new Field(
                        "",
                        label,
                        value,
                        optionalBoolean(row, "uncertain") == Boolean.TRUE,
                        List.of(),
                        List.of(),
                        "",
                        "",
                        "",
                        "SUMMARY",
                        "",
                        ""));
            } else {
                // Any other combination, such as a non-blank id together with a value key, or
                // options on a row without an id, is rejected.
                throw invalid("field row does not match the summary or choice schema");
            }
        }
        return List.copyOf(fields);
    }

    /**
     * Only label is required on each option row; every other key defaults to "" when absent or
     * null.
     */
    private static List<Option> options(final JSONObject card) {
        final JSONArray rows = optionalArray(card, "options");
        if (rows == null) return List.of();
        final List<Option> options = new ArrayList<>(rows.length());
        for (int index = 0; index < rows.length(); index++) {
            final JSONObject row = rows.optJSONObject(index);
            if (row == null) {
                throw invalid("option row is invalid");
            }
            options.add(new Option(
                    optionalText(row, "optionId"),
                    optionalText(row, "actionId"),
                    optionalText(row, "actionType"),
                    optionalText(row, "actionTitle"),
                    optionalText(row, "ref"),
                    requiredText(row, "label"),
                    optionalText(row, "title"),
                    optionalText(row, "time"),
                    optionalText(row, "status"),
                    optionalText(row, "detail"),
                    optionalText(row, "itemType")));
        }
        return List.copyOf(options);
    }

    /**
     * conflictType and existingTitle are required; the time range and suggestion may be absent.
     */
    private static List<Conflict> conflicts(final JSONObject card) {
        final JSONArray rows = optionalArray(card, "conflicts");
        if (rows == null) return List.of();
        final List<Conflict> conflicts = new ArrayList<>(rows.length());
        for (int index = 0; index < rows.length(); index++) {
            final JSONObject row = rows.optJSONObject(index);
            if (row == null) {
                throw invalid("schedule conflict is invalid");
            }
            conflicts.add(new Conflict(
                    requiredText(row, "conflictType"),
                    requiredText(row, "existingTitle"),
                    optionalText(row, "existingAt"),
                    optionalText(row, "existingEnd"),
                    optionalText(row, "suggestion")));
        }
        return List.copyOf(conflicts);
    }

    /**
     * Accepts only JSON strings, trimming each one. A number such as 5 inside the array throws
     * instead of being turned into text.
     */
    private static List<String> optionalStringList(final JSONObject value, final String key) {
        final JSONArray rows = optionalArray(value, key);
        if (rows == null) return List.of();
        final List<String> result = new ArrayList<>(rows.length());
        for (int index = 0; index < rows.length(); index++) {
            final Object raw = rows.opt(index);
            if (!(raw instanceof String)) {
                throw invalid(key + " contains a non-string value");
            }
            result.add(((String) raw).trim());
        }
        return List.copyOf(result);
    }

    /**
     * Collects the scalar entries of "after" as text. Arrays and objects are allowed only under
     * the keys that the other "after" readers consume.
     */
    private static Map<String, String> actionValues(final JSONObject card) {
        if (!card.has("after") || card.isNull("after")) return Map.of();
        final Object raw = card.opt("after");
        if (!(raw instanceof JSONObject)) throw invalid("after is invalid");
        final JSONObject values = (JSONObject) raw;
        final Map<String, String> result = new LinkedHashMap<>();
        for (final Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            // The skip list must match what the array readers read. A key read by
            // actionScalarArrays or actionObjectArrays but missing here would reach the scalar
            // check and throw, and "reminders" is left to reminderMinutes.
            final String key = keys.next();
            // Array-valued keys are decoded by the dedicated readers below.
            if ("conflicts".equals(key)
                    || "reminders".equals(key)
                    || "events".equals(key)
                    || "calendars".equals(key)
                    || "answers".equals(key)
                    || "steps".equals(key)
                    || scalarArrayField(key)) {
                continue;
            }
            final Object item = values.opt(key);
            // Null entries are dropped, so a key with a null value is simply absent from the map.
            if (item == null || item == JSONObject.NULL) continue;
            // Strings are stored as given; unlike the other readers, this one does not trim them.
            if (item instanceof String) {
                result.put(key, (String) item);
            } else if (item instanceof Number && Double.isFinite(((Number) item).doubleValue())) {
                result.put(key, ((Number) item).toString());
            } else if (item instanceof Boolean) {
                result.put(key, Boolean.toString((Boolean) item));
            } else {
                // A nested object or array under a key that no reader handles fails the card
                // rather than being dropped.
                throw invalid("after field is not a scalar: " + key);
            }
        }
        return result;
    }

    /**
     * Reads only the eight listed keys, in that fixed order. Each must be a JSON array of scalars,
     * and each element becomes text the same way as in actionValues.
     */
    private static Map<String, List<String>> actionScalarArrays(final JSONObject card) {
        if (!card.has("after") || card.isNull("after")) return Map.of();
        final Object rawAfter = card.opt("after");
        if (!(rawAfter instanceof JSONObject)) throw invalid("after is invalid");
        final JSONObject after = (JSONObject) rawAfter;
        final Map<String, List<String>> result = new LinkedHashMap<>();
        // These names must match scalarArrayField exactly. A key listed here but not there makes
        // actionValues throw on the array, and a key listed there but not here is silently skipped
        // by both readers.
        for (final String key : List.of(
                "calendarNames",
                "reminderOffsetsMinutes",
                "recurrenceDays",
                "items",
                "objectTypes",
                "requestedFields",
                "fieldKeys",
                "stepNumbers")) {
            // An absent or null key is left out of the map instead of being stored as an empty
            // list.
            if (!after.has(key) || after.isNull(key)) continue;
            final Object rawValues = after.opt(key);
            if (!(rawValues instanceof JSONArray)) {
                throw invalid("after." + key + " is not an array");
            }
            final JSONArray rows = (JSONArray) rawValues;
            final List<String> values = new ArrayList<>(rows.length());
            for (int index = 0; index < rows.length(); index++) {
                // A JSON null element shows up here as JSONObject.NULL, which is not a String,
                // Number or Boolean, so it ends in the non-scalar error.
                final Object raw = rows.opt(index);
                if (raw instanceof String) {
                    // Unlike top-level "after" strings, array strings are trimmed.
                    values.add(((String) raw).trim());
                } else if (raw instanceof Number && Double.isFinite(((Number) raw).doubleValue())) {
                    values.add(((Number) raw).toString());
                } else if (raw instanceof Boolean) {
                    values.add(Boolean.toString((Boolean) raw));
                } else {
                    throw invalid("after." + key + " contains a non-scalar value");
                }
            }
            result.put(key, List.copyOf(values));
        }
        return result;
    }

    /**
     * actionValues uses this to skip the same keys that actionScalarArrays reads.
     */
    private static boolean scalarArrayField(final String key) {
        return "calendarNames".equals(key)
                || "reminderOffsetsMinutes".equals(key)
                || "recurrenceDays".equals(key)
                || "items".equals(key)
                || "objectTypes".equals(key)
                || "requestedFields".equals(key)
                || "fieldKeys".equals(key)
                || "stepNumbers".equals(key);
    }

    /**
     * Each of the four keys must hold an array of flat JSON objects. Each object becomes a map
     * from field name to text; null fields are dropped and strings are trimmed.
     */
    private static Map<String, List<ActionValueObject>> actionObjectArrays(final JSONObject card) {
        if (!card.has("after") || card.isNull("after")) return Map.of();
        final Object rawAfter = card.opt("after");
        if (!(rawAfter instanceof JSONObject)) throw invalid("after is invalid");
        final JSONObject after = (JSONObject) rawAfter;
        final Map<String, List<ActionValueObject>> result = new LinkedHashMap<>();
        for (final String key : List.of("events", "calendars", "answers", "steps")) {
            if (!after.has(key) || after.isNull(key)) continue;
            final Object rawRows = after.opt(key);
            if (!(rawRows instanceof JSONArray)) {
                throw invalid("after." + key + " is not an array");
            }
            final JSONArray rows = (JSONArray) rawRows;
            final List<ActionValueObject> decodedRows = new ArrayList<>(rows.length());
            for (int index = 0; index < rows.length(); index++) {
                // optJSONObject gives null for any element that is not an object, including a
                // string or a nested array, so such an element fails the card.
                final JSONObject row = rows.optJSONObject(index);
                if (row == null) {
                    throw invalid("after." + key + " contains an invalid item");
                }
                final Map<String, String> values = new LinkedHashMap<>();
                for (final Iterator<String> fields = row.keys(); fields.hasNext(); ) {
                    final String field = fields.next();
                    final Object raw = row.opt(field);
                    // Skipping nulls means a field sent as null is absent from the row's map
                    // rather than mapped to "".
                    if (raw == null || raw == JSONObject.NULL) continue;
                    if (raw instanceof String) {
                        values.put(field, ((String) raw).trim());
                    } else if (raw instanceof Number && Double.isFinite(((Number) raw).doubleValue())) {
                        values.put(field, ((Number) raw).toString());
                    } else if (raw instanceof Boolean) {
                        values.put(field, Boolean.toString((Boolean) raw));
                    } else {
                        // Each row must be flat: a nested object or array inside a row throws,
                        // naming both the array key and the field.
                        throw invalid("after." + key + " contains a non-scalar field: " + field);
                    }
                }
                // ActionValueObject copies the map again, so this local map is not shared with the
                // result.
                decodedRows.add(new ActionValueObject(values));
            }
            result.put(key, List.copyOf(decodedRows));
        }
        return result;
    }

    /**
     * Each reminder must be a whole, non-negative number that fits in an int. For example, 15 and
     * 15.0 both give 15, while 2.5 (2.5 is not 2), -5, and 3000000000 (its int conversion does not
     * round-trip) all throw.
     */
    private static List<Integer> reminderMinutes(final JSONObject card) {
        if (!card.has("after") || card.isNull("after")) return List.of();
        final Object rawAfter = card.opt("after");
        if (!(rawAfter instanceof JSONObject)) throw invalid("after is invalid");
        final JSONObject after = (JSONObject) rawAfter;
        // Because actionValues skips this key, an absent or null "reminders" leaves no trace in
        // the card except an empty list.
        if (!after.has("reminders") || after.isNull("reminders")) return List.of();
        final Object rawReminders = after.opt("reminders");
        if (!(rawReminders instanceof JSONArray)) throw invalid("after.reminders is invalid");
        final JSONArray rows = (JSONArray) rawReminders;
        final List<Integer> values = new ArrayList<>(rows.length());
        for (int index = 0; index < rows.length(); index++) {
            final Object item = rows.opt(index);
            // Comparing doubleValue with intValue rejects fractions, and it also rejects values
            // outside the int range, whose int conversion does not equal the original.
            if (!(item instanceof Number)
                    || !Double.isFinite(((Number) item).doubleValue())
                    || ((Number) item).doubleValue() != ((Number) item).intValue()
                    || ((Number) item).intValue() < 0) {
                throw invalid("after.reminders contains an invalid value");
            }
            values.add(((Number) item).intValue());
        }
        return List.copyOf(values);
    }

    /**
     * Returns null rather than an empty array when the key is absent or null, so callers can tell
     * "no list" apart from a real array. A present value of any other type throws.
     */
    private static JSONArray optionalArray(final JSONObject value, final String key) {
        if (!value.has(key) || value.isNull(key)) return null;
        final Object raw = value.opt(key);
        if (!(raw instanceof JSONArray)) {
            throw invalid(key + " is not an array");
        }
        return (JSONArray) raw;
    }

    /**
     * Only a real JSON boolean is accepted; a string such as "true" throws instead of being
     * converted.
     */
    private static Boolean optionalBoolean(final JSONObject value, final String key) {
        if (!value.has(key) || value.isNull(key)) return null;
        final Object raw = value.opt(key);
        if (!(raw instanceof Boolean)) {
            throw invalid(key + " is not a boolean");
        }
        return (Boolean) raw;
    }

    /**
     * A blank value counts as missing, so "   " fails with the same message as an absent key, for
     * example "assistant action card missing label".
     */
    private static String requiredText(final JSONObject value, final String key) {
        final String text = optionalText(value, key);
        if (text.isBlank()) {
            throw invalid("missing " + key);
        }
        return text;
    }

    /**
     * Absent and JSON null both give "". A number or boolean under a text key throws and is not
     * converted.
     */
    private static String optionalText(final JSONObject value, final String key) {
        if (!value.has(key) || value.isNull(key)) {
            return "";
        }
        final Object raw = value.opt(key);
        if (!(raw instanceof String)) {
            throw invalid(key + " is not a string");
        }
        // Every accepted string is trimmed, so callers compare values with no surrounding
        // whitespace.
        return ((String) raw).trim();
    }

    /**
     * Returns the exception instead of throwing it. Callers write "throw invalid(...)" so the
     * compiler sees that control stops there.
     */
    private static IllegalStateException invalid(final String detail) {
        return new IllegalStateException("assistant action card " + detail);
    }

    /**
     * Turns null into "" and trims, so the record components below are never null.
     */
    private static String clean(final String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * The explicit canonical constructor normalizes every component through clean, so a record
     * built outside decode also holds only non-null, trimmed text.
     */
    public record Option(
            String optionId,
            String actionId,
            String actionType,
            String actionTitle,
            String ref,
            String label,
            String title,
            String time,
            String status,
            String detail,
            String itemType
    ) {

        public Option(
                final String optionId,
                final String actionId,
                final String actionType,
                final String actionTitle,
                final String ref,
                final String label,
                final String title,
                final String time,
                final String status,
                final String detail,
                final String itemType
        ) {
            this.optionId = clean(optionId);
            this.actionId = clean(actionId);
            this.actionType = clean(actionType);
            this.actionTitle = clean(actionTitle);
            this.ref = clean(ref);
            this.label = clean(label);
            this.title = clean(title);
            this.time = clean(time);
            this.status = clean(status);
            this.detail = clean(detail);
            this.itemType = clean(itemType);
        }

        public String optionId() { return optionId; }
        public String actionId() { return actionId; }
        public String actionType() { return actionType; }
        public String actionTitle() { return actionTitle; }
        public String ref() { return ref; }
        public String label() { return label; }
        public String title() { return title; }
        public String time() { return time; }
        public String status() { return status; }
        public String detail() { return detail; }
        public String itemType() { return itemType; }
    }

    /**
     * Holds either a choice row or a summary row; controlType tells them apart, and "SUMMARY"
     * marks the summary form.
     */
    public record Field(
            String id,
            String label,
            String value,
            boolean uncertain,
            List<String> options,
            List<String> optionIds,
            String actionId,
            String actionType,
            String actionTitle,
            String controlType,
            String suggestedDate,
            String defaultTime
    ) {

        public Field(
                final String id,
                final String label,
                final String value,
                final boolean uncertain,
                final List<String> options,
                final List<String> optionIds,
                final String actionId,
                final String actionType,
                final String actionTitle,
                final String controlType,
                final String suggestedDate,
                final String defaultTime
        ) {
            this.id = clean(id);
            this.label = clean(label);
            this.value = clean(value);
            this.uncertain = uncertain;
            // List.copyOf makes the option lists immutable and throws on a null list or a null
            // entry.
            this.options = List.copyOf(options);
            this.optionIds = List.copyOf(optionIds);
            this.actionId = clean(actionId);
            this.actionType = clean(actionType);
            this.actionTitle = clean(actionTitle);
            this.controlType = clean(controlType);
            this.suggestedDate = clean(suggestedDate);
            this.defaultTime = clean(defaultTime);
        }

        public String id() { return id; }
        public String label() { return label; }
        public String value() { return value; }
        public boolean uncertain() { return uncertain; }
        public List<String> options() { return options; }
        public List<String> optionIds() { return optionIds; }
        public String actionId() { return actionId; }
        public String actionType() { return actionType; }
        public String actionTitle() { return actionTitle; }
        public String controlType() { return controlType; }
        public String suggestedDate() { return suggestedDate; }
        public String defaultTime() { return defaultTime; }
    }

    /**
     * Describes one scheduling clash that the card reports. Like the other records, every
     * component is cleaned, so absent times become "".
     */
    public record Conflict(
            String conflictType,
            String existingTitle,
            String existingAt,
            String existingEnd,
            String suggestion
    ) {

        public Conflict(
                final String conflictType,
                final String existingTitle,
                final String existingAt,
                final String existingEnd,
                final String suggestion
        ) {
            this.conflictType = clean(conflictType);
            this.existingTitle = clean(existingTitle);
            this.existingAt = clean(existingAt);
            this.existingEnd = clean(existingEnd);
            this.suggestion = clean(suggestion);
        }

        public String conflictType() { return conflictType; }
        public String existingTitle() { return existingTitle; }
        public String existingAt() { return existingAt; }
        public String existingEnd() { return existingEnd; }
        public String suggestion() { return suggestion; }
    }

    /**
     * The constructor copies the given map before wrapping it, so later changes to the caller's
     * map do not show through fields(). The key order of the copied map is kept.
     */
    public record ActionValueObject(Map<String, String> fields) {
        public ActionValueObject(final Map<String, String> fields) {
            this.fields = Collections.unmodifiableMap(new LinkedHashMap<>(fields));
        }
        public Map<String, String> fields() { return fields; }
    }
}
