/*
 * Converts one schedule item, and lists of them, between org.json objects and an immutable
 * snapshot that carries nested reminder and conflict rows and serves as reminder state. Decoding
 * is strict. Each object is first checked against an allow-list of keys, and then each field is
 * read by a small typed helper that throws IllegalStateException on a missing, blank or wrongly
 * typed value. A malformed row therefore fails as a whole rather than yielding partial data.
 * decodeList wraps each row's failure with that row's index, and encode and encodeList write the
 * same key names back, using JSON null for absent optional values, so their output can be decoded
 * again.
 */
package com.cyrotor.secretary.network.dto;

import com.cyrotor.secretary.reminder.LocalReminderStatus;
import com.cyrotor.secretary.reminder.LocalScheduleStatus;
import com.cyrotor.secretary.reminder.ScheduleReminderState;
import com.cyrotor.secretary.shared.OccasionStage;
import com.cyrotor.secretary.shared.ReminderDeliveryPolicy;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come only from decode, because the constructor is private. Every decoded instance has
 * a non-null deliveryKind, timezone, status and itemType, and non-null lists of reminders and
 * conflicts.
 */
public final class ScheduleDto implements ScheduleReminderState {
    /**
     * Allow-list for the top-level keys. Any response key not named here makes decode throw, so a
     * new response field must be added here as well as read in decode. encode must also write only
     * names from this set, or its own output will not decode.
     */
    private static final Set<String> FIELDS = Set.of(
            "id",
            "personId",
            "matterId",
            "calendarId",
            "recurringRuleId",
            "recurrenceDate",
            "calendarName",
            "calendarStatus",
            "itemType",
            "title",
            "detail",
            "location",
            "sourceText",
            "startAt",
            "dueAt",
            "timezone",
            "status",
            "statusLabel",
            "priority",
            "reminders",
            "reminderNeedsReselect",
            "reminderTriggered",
            "conflicts",
            "waitingCondition",
            "followUpAt",
            "occasionStage",
            "deliveryKind",
            "allDay");

    private final String id;
    private final String personId;
    private final String matterId;
    /**
     * Not final, like occasionStage and deliveryKind, because decode assigns these three after the
     * constructor has run and before it returns the instance.
     */
    private boolean allDay;
    private final String calendarId;
    private final String recurringRuleId;
    private final LocalDate recurrenceDate;
    private final String calendarName;
    private final CalendarDto.Status calendarStatus;
    private final ItemType itemType;
    private final String title;
    private final String detail;
    private final String location;
    private final String sourceText;
    private final Instant startAt;
    private final Instant dueAt;
    /**
     * Always a valid zone. decode parses the id before construction, and encode writes getId back,
     * which ZoneId.of accepts on the next decode.
     */
    private final ZoneId timezone;
    private final LocalScheduleStatus status;
    private final String statusLabel;
    private final String waitingCondition;
    private final Instant followUpAt;
    /**
     * Checked by requiredInteger only to be a whole number that fits in an int. No other bound is
     * applied.
     */
    private final int priority;
    private final List<Reminder> reminders;
    private final boolean reminderNeedsReselect;
    private final boolean reminderTriggered;
    private final List<Conflict> conflicts;
    /**
     * Null when the response omits occasionStage or sends JSON null. deliveryKind and allDay, by
     * contrast, must be present.
     */
    private OccasionStage occasionStage;
    private ReminderDeliveryPolicy.Kind deliveryKind;


    public ReminderDeliveryPolicy.Kind deliveryKind() { return deliveryKind; }
    public boolean allDay() { return allDay; }
    public OccasionStage occasionStage() { return occasionStage; }

/**
 * Takes values that the decode helpers have already checked, and does no validation of its own
 * beyond copying the two lists. Any new way of building an instance must apply the same checks
 * first.
 */
private ScheduleDto(
            String id,
            String personId,
            String matterId,
            String calendarId,
            String recurringRuleId,
            LocalDate recurrenceDate,
            String calendarName,
            CalendarDto.Status calendarStatus,
            ItemType itemType,
            String title,
            String detail,
            String location,
            String sourceText,
            Instant startAt,
            Instant dueAt,
            ZoneId timezone,
            LocalScheduleStatus status,
            String statusLabel,
            String waitingCondition,
            Instant followUpAt,
            int priority,
            List<Reminder> reminders,
            boolean reminderNeedsReselect,
            boolean reminderTriggered,
            List<Conflict> conflicts
    ) {
        this.id = id;
        this.personId = personId;
        this.matterId = matterId;
        this.calendarId = calendarId;
        this.recurringRuleId = recurringRuleId;
        this.recurrenceDate = recurrenceDate;
        this.calendarName = calendarName;
        this.calendarStatus = calendarStatus;
        this.itemType = itemType;
        this.title = title;
        this.detail = detail;
        this.location = location;
        this.sourceText = sourceText;
        this.startAt = startAt;
        this.dueAt = dueAt;
        this.timezone = timezone;
        this.status = status;
        this.statusLabel = statusLabel;
        this.waitingCondition = waitingCondition;
        this.followUpAt = followUpAt;
        this.priority = priority;
        // List.copyOf gives unmodifiable lists, so the getters can hand them out without callers
        // changing the snapshot. It also throws if a list or an element is null.
        this.reminders = List.copyOf(reminders);
        this.reminderNeedsReselect = reminderNeedsReselect;
        this.reminderTriggered = reminderTriggered;
        this.conflicts = List.copyOf(conflicts);
    }

    /**
     * Decodes one schedule object. Every failure reaches the caller as IllegalStateException,
     * either thrown directly by a helper or wrapping a parse error.
     */
    public static ScheduleDto decode(JSONObject value) {
        if (value == null) throw new IllegalStateException("schedule response is missing");
        requireKnownFields(value, FIELDS, "schedule");
        // The timezone is read and parsed before any other field, so a bad zone is reported ahead
        // of other field errors. ZoneId.of throws a DateTimeException, which is a
        // RuntimeException, for unknown or malformed ids, and that exception is wrapped here.
        String timezone = requiredText(value, "timezone");
        final ZoneId parsedZone;
        try {
            parsedZone = ZoneId.of(timezone);
        } catch (RuntimeException error) {
            throw new IllegalStateException("schedule timezone is invalid", error);
        }
        // Arguments are evaluated left to right, so when several fields are bad the exception
        // names the first one in this order. Optional fields accept either a missing key or JSON
        // null. Required text must be a non-blank string and is stored trimmed.
        ScheduleDto result = new ScheduleDto(
                requiredText(value, "id"),
                nullableText(value, "personId"),
                nullableText(value, "matterId"),
                nullableText(value, "calendarId"),
                nullableText(value, "recurringRuleId"),
                nullableDate(value, "recurrenceDate"),
                nullableText(value, "calendarName"),
                nullableCalendarStatus(value),
                ItemType.require(requiredText(value, "itemType")),
                requiredText(value, "title"),
                nullableText(value, "detail"),
                nullableText(value, "location"),
                nullableText(value, "sourceText"),
                nullableInstant(value, "startAt"),
                nullableInstant(value, "dueAt"),
                parsedZone,
                LocalScheduleStatus.requireRemote(requiredText(value, "status"), "schedule status"),
                requiredText(value, "statusLabel"),
                nullableText(value, "waitingCondition"),
                nullableInstant(value, "followUpAt"),
                requiredInteger(value, "priority"),
                decodeReminders(value.optJSONArray("reminders")),
                requiredBoolean(value, "reminderNeedsReselect"),
                requiredBoolean(value, "reminderTriggered"),
                decodeConflicts(value.optJSONArray("conflicts"))
        );
        // occasionStage is optional, but a value that is present must match a constant name
        // exactly, case included; otherwise valueOf throws IllegalArgumentException. deliveryKind
        // must match the same way, and allDay must be a real JSON boolean.
        String stage = nullableText(value, "occasionStage");
        result.occasionStage = stage == null ? null : OccasionStage.valueOf(stage);
        result.deliveryKind = ReminderDeliveryPolicy.Kind.valueOf(requiredText(value, "deliveryKind"));
        result.allDay = requiredBoolean(value, "allDay");
        return result;
    }

    public static List<ScheduleDto> decodeList(JSONArray values) {
        if (values == null) {
            throw new IllegalStateException("schedules response is missing");
        }
        List<ScheduleDto> schedules = new ArrayList<>(values.length());
        // Rows are decoded in order, and the first failure stops the whole list. For example, a
        // bad third row throws "invalid row at 2" with the decode error as its cause, so the
        // caller never receives a partial list.
        for (int index = 0; index < values.length(); index += 1) {
            JSONObject row = values.optJSONObject(index);
            if (row == null) {
                throw new IllegalStateException("schedules response contains an invalid row at " + index);
            }
            try {
                schedules.add(decode(row));
            } catch (RuntimeException error) {
                throw new IllegalStateException("schedules response contains an invalid row at " + index, error);
            }
        }
        // Returns an unmodifiable list.
        return List.copyOf(schedules);
    }

    /**
     * Serializes schedules with the response fields read back by {@link #decodeList(JSONArray)}.
     */
    public static JSONArray encodeList(List<ScheduleDto> schedules) {
        // A null list or null element is a caller error and so throws IllegalArgumentException,
        // whereas bad response data throws IllegalStateException.
        if (schedules == null) throw new IllegalArgumentException("schedules are required");
        JSONArray values = new JSONArray();
        for (ScheduleDto schedule : schedules) {
            if (schedule == null) throw new IllegalArgumentException("schedules cannot contain null rows");
            // Each row goes through encode. A schedule decoded from a response is therefore
            // written back with the same keys, its trimmed required text, and its timestamps in
            // Instant.toString form.
            values.put(schedule.encode());
        }
        return values;
    }

    public JSONObject encode() {
        try {
            JSONArray reminderValues = new JSONArray();
            for (Reminder reminder : reminders) reminderValues.put(reminder.encode());
            JSONArray conflictValues = new JSONArray();
            for (Conflict conflict : conflicts) conflictValues.put(conflict.encode());
            // deliveryKind, itemType, timezone and status are dereferenced without null checks,
            // which relies on decode always setting them. Optional values pass through
            // nullableJson, so absent ones keep their key with an explicit JSON null, which decode
            // reads the same as a missing key. Instants and dates are written with toString in
            // ISO-8601 form, which Instant.parse and LocalDate.parse read back.
            return new JSONObject()
                    .put("deliveryKind", deliveryKind.name())
                    .put("allDay", allDay)
                    .put("occasionStage", nullableJson(occasionStage == null ? null : occasionStage.name()))
                    .put("id", id)
                    .put("personId", nullableJson(personId))
                    .put("matterId", nullableJson(matterId))
                    .put("calendarId", nullableJson(calendarId))
                    .put("recurringRuleId", nullableJson(recurringRuleId))
                    .put("recurrenceDate", nullableJson(recurrenceDate == null ? null : recurrenceDate.toString()))
                    .put("calendarName", nullableJson(calendarName))
                    .put("calendarStatus", nullableJson(calendarStatus == null ? null : calendarStatus.name()))
                    .put("itemType", itemType.name())
                    .put("title", title)
                    .put("detail", nullableJson(detail))
                    .put("location", nullableJson(location))
                    .put("sourceText", nullableJson(sourceText))
                    .put("startAt", nullableJson(startAt == null ? null : startAt.toString()))
                    .put("dueAt", nullableJson(dueAt == null ? null : dueAt.toString()))
                    .put("timezone", timezone.getId())
                    .put("status", status.name())
                    .put("statusLabel", statusLabel)
                    .put("waitingCondition", nullableJson(waitingCondition))
                    .put("followUpAt", nullableJson(followUpAt == null ? null : followUpAt.toString()))
                    .put("priority", priority)
                    .put("reminders", reminderValues)
                    .put("reminderNeedsReselect", reminderNeedsReselect)
                    .put("reminderTriggered", reminderTriggered)
                    .put("conflicts", conflictValues);
        } catch (JSONException error) {
            // put declares the checked JSONException. Wrapping it here means callers see an
            // unchecked IllegalStateException, in the same way as decode failures.
            throw new IllegalStateException("could not encode schedule snapshot", error);
        }
    }

    /**
     * optJSONArray returns null both for a missing key and for a value that is not an array, so
     * both fail as "missing". An empty array is allowed and yields an empty list. Errors from
     * Reminder.decode carry no reminder index; decodeList adds only the schedule row index.
     */
    private static List<Reminder> decodeReminders(JSONArray values) {
        if (values == null) throw new IllegalStateException("schedule reminders are missing");
        List<Reminder> reminders = new ArrayList<>(values.length());
        for (int index = 0; index < values.length(); index += 1) {
            JSONObject row = values.optJSONObject(index);
            if (row == null) {
                throw new IllegalStateException("schedule reminders contain an invalid row at " + index);
            }
            reminders.add(Reminder.decode(row));
        }
        return List.copyOf(reminders);
    }

    /**
     * Follows the same rules as decodeReminders: the array must be present but may be empty, and
     * each element must be a JSON object. Conflict.decode errors are passed through unwrapped.
     */
    private static List<Conflict> decodeConflicts(JSONArray values) {
        if (values == null) throw new IllegalStateException("schedule conflicts are missing");
        List<Conflict> conflicts = new ArrayList<>(values.length());
        for (int index = 0; index < values.length(); index += 1) {
            JSONObject row = values.optJSONObject(index);
            if (row == null) {
                throw new IllegalStateException("schedule conflicts contain an invalid row at " + index);
            }
            conflicts.add(Conflict.decode(row));
        }
        return List.copyOf(conflicts);
    }

    /**
     * Checks only that no extra keys appear. It does not check that required keys exist; the field
     * readers do that. The label lets the schedule, reminder and conflict decoders share this
     * check with distinct messages.
     */
    private static void requireKnownFields(JSONObject value, Set<String> allowed, String label) {
        Iterator<String> fields = value.keys();
        while (fields.hasNext()) {
            String field = fields.next();
            if (!allowed.contains(field)) {
                throw new IllegalStateException(label + " response contains an unknown field: " + field);
            }
        }
    }

    /**
     * Only a JSON string passes. Numbers, booleans, JSON null and text that is empty after
     * trimming all fail. The result is trimmed, so "  Lunch " is stored as "Lunch".
     */
    private static String requiredText(JSONObject value, String field) {
        Object raw = value.opt(field);
        if (!(raw instanceof String text) || text.trim().isEmpty()) {
            throw new IllegalStateException("schedule field is missing or invalid: " + field);
        }
        return text.trim();
    }

    /**
     * A missing key and JSON null both give null, and any other non-string value fails. Unlike
     * requiredText, the text is returned untrimmed and may be empty.
     */
    private static String nullableText(JSONObject value, String field) {
        if (!value.has(field) || value.isNull(field)) return null;
        Object raw = value.opt(field);
        if (!(raw instanceof String text)) {
            throw new IllegalStateException("schedule field is invalid: " + field);
        }
        return text;
    }

    /**
     * Expects the ISO-8601 instant form that Instant.parse accepts. A parse failure becomes
     * IllegalStateException naming the field, and a missing key or null yields null.
     */
    private static Instant nullableInstant(JSONObject value, String field) {
        String raw = nullableText(value, field);
        if (raw == null) return null;
        try {
            return Instant.parse(raw);
        } catch (RuntimeException error) {
            throw new IllegalStateException("schedule timestamp is invalid: " + field, error);
        }
    }

    /**
     * Follows the same pattern as nullableInstant, but for a calendar date parsed by
     * LocalDate.parse.
     */
    private static LocalDate nullableDate(JSONObject value, String field) {
        String raw = nullableText(value, field);
        if (raw == null) return null;
        try {
            return LocalDate.parse(raw);
        } catch (RuntimeException error) {
            throw new IllegalStateException("schedule date is invalid: " + field, error);
        }
    }

    /**
     * An absent calendarStatus stays null. A present one is handed to CalendarDto.Status.require
     * for conversion.
     */
    private static CalendarDto.Status nullableCalendarStatus(JSONObject value) {
        String raw = nullableText(value, "calendarStatus");
        return raw == null ? null : CalendarDto.Status.require(raw);
    }

    /**
     * Accepts any JSON number that is a whole value within int range. For example, 7 and 7.0 both
     * pass as 7. 7.5 fails because its longValue, 7, differs from 7.5 as a double, and 3000000000
     * fails the range check. A numeric string such as "7" fails because it is not a Number.
     */
    private static int requiredInteger(JSONObject value, String field) {
        Object raw = value.opt(field);
        if (!(raw instanceof Number number)) {
            throw new IllegalStateException("schedule field is invalid: " + field);
        }
        long result = number.longValue();
        if (result < Integer.MIN_VALUE || result > Integer.MAX_VALUE || number.doubleValue() != (double) result) {
            throw new IllegalStateException("schedule field is invalid: " + field);
        }
        return (int) result;
    }

    /**
     * Only a real JSON boolean passes. The string "true" or the number 1 is rejected.
     */
    private static boolean requiredBoolean(JSONObject value, String field) {
        Object raw = value.opt(field);
        if (!(raw instanceof Boolean result)) {
            throw new IllegalStateException("schedule field is invalid: " + field);
        }
        return result;
    }

    /**
     * Maps null to JSONObject.NULL so that put writes an explicit null. Passing plain null to put
     * would remove the key instead.
     */
    private static Object nullableJson(String value) {
        return value == null ? JSONObject.NULL : value;
    }

    public String id() {
        return id;
    }

    public String personId() {
        return personId;
    }

    public String matterId() {
        return matterId;
    }

    public String calendarId() {
        return calendarId;
    }

    public String recurringRuleId() {
        return recurringRuleId;
    }

    public LocalDate recurrenceDate() {
        return recurrenceDate;
    }

    public String calendarName() {
        return calendarName;
    }

    public CalendarDto.Status calendarStatus() {
        return calendarStatus;
    }

    public ItemType itemType() {
        return itemType;
    }

    public String title() {
        return title;
    }

    public String detail() {
        return detail;
    }

    public String location() {
        return location;
    }

    public String sourceText() {
        return sourceText;
    }

    public Instant startAt() {
        return startAt;
    }

    public Instant dueAt() {
        return dueAt;
    }

    public ZoneId timezone() {
        return timezone;
    }

    public LocalScheduleStatus status() {
        return status;
    }

    public String statusLabel() {
        return statusLabel;
    }

    public String waitingCondition() {
        return waitingCondition;
    }

    public Instant followUpAt() {
        return followUpAt;
    }

    public int priority() {
        return priority;
    }

    /**
     * Returns the unmodifiable list built in the constructor, so callers cannot alter the snapshot
     * through it.
     */
    @Override
    public List<Reminder> reminders() {
        return reminders;
    }

    public boolean reminderNeedsReselect() {
        return reminderNeedsReselect;
    }

    @Override
    public boolean reminderTriggered() {
        return reminderTriggered;
    }

    public List<Conflict> conflicts() {
        return conflicts;
    }

    /**
     * Response values must match these constant names exactly, case included.
     */
    public enum ItemType {
        EVENT,
        TODO,
        PROMISE,
        WAITING,
        PREPARATION;

        /**
         * Separates missing from invalid. Null or blank input gives the "missing" message, and any
         * other unmatched name gives the "invalid" one, with valueOf's exception as the cause.
         */
        static ItemType require(String value) {
            if (value == null || value.isBlank()) {
                throw new IllegalStateException("schedule itemType is missing");
            }
            try {
                return ItemType.valueOf(value);
            } catch (IllegalArgumentException error) {
                throw new IllegalStateException("schedule itemType is invalid: " + value, error);
            }
        }
    }

    /**
     * One reminder row of a schedule. It is immutable, and its private decode is the only way it
     * is created.
     */
    public static final class Reminder implements ScheduleReminderState.Occurrence {
        /**
         * Allow-list for reminder keys. An extra key fails the whole schedule, just as at the top
         * level.
         */
        private static final Set<String> FIELDS = Set.of("id", "fireAt", "message", "status");
        private final String id;
        private final Instant fireAt;
        private final String message;
        private final LocalReminderStatus status;

        private Reminder(String id, Instant fireAt, String message, LocalReminderStatus status) {
            this.id = id;
            this.fireAt = fireAt;
            this.message = message;
            this.status = status;
        }

        private static Reminder decode(JSONObject value) {
            requireKnownFields(value, FIELDS, "schedule reminder");
            // fireAt is read outside the try, so a missing or blank fireAt fails with the plain
            // field message. An unparseable fireAt, or any problem with id, message or status, is
            // wrapped as "schedule reminder is invalid" instead.
            String fireAt = requiredText(value, "fireAt");
            final String id;
            final String message;
            final LocalReminderStatus status;
            try {
                id = requiredText(value, "id");
                Instant instant = Instant.parse(fireAt);
                message = requiredText(value, "message");
                status = LocalReminderStatus.require(requiredText(value, "status"), "reminder status");
                return new Reminder(id, instant, message, status);
            } catch (RuntimeException error) {
                throw new IllegalStateException("schedule reminder is invalid", error);
            }
        }

        /**
         * Writes exactly the four allow-listed keys. All four are required on decode, so none of
         * them goes through nullableJson.
         */
        private JSONObject encode() throws JSONException {
            return new JSONObject()
                    .put("id", id)
                    .put("fireAt", fireAt.toString())
                    .put("message", message)
                    .put("status", status.name());
        }

        public String id() {
            return id;
        }

        @Override
        public Instant fireAt() {
            return fireAt;
        }

        public String message() {
            return message;
        }

        @Override
        public LocalReminderStatus status() {
            return status;
        }
    }

    /**
     * A clash between two schedule items, called left and right. Each side has an id and title,
     * and optionally start and end instants.
     */
    public static final class Conflict {
        private static final Set<String> FIELDS = Set.of(
                "leftId",
                "leftTitle",
                "rightId",
                "rightTitle",
                "leftAt",
                "rightAt",
                "leftEnd",
                "rightEnd",
                "calendarName",
                "conflictType",
                "suggestion",
                "defaultTransitionMinutes");
        private final String leftId;
        private final String leftTitle;
        private final String rightId;
        private final String rightTitle;
        private final Instant leftAt;
        private final Instant rightAt;
        private final Instant leftEnd;
        private final Instant rightEnd;
        private final String calendarName;
        private final Type conflictType;
        private final String suggestion;
        private final int defaultTransitionMinutes;

        private Conflict(
                String leftId,
                String leftTitle,
                String rightId,
                String rightTitle,
                Instant leftAt,
                Instant rightAt,
                Instant leftEnd,
                Instant rightEnd,
                String calendarName,
                Type conflictType,
                String suggestion,
                int defaultTransitionMinutes) {
            this.leftId = leftId;
            this.leftTitle = leftTitle;
            this.rightId = rightId;
            this.rightTitle = rightTitle;
            this.leftAt = leftAt;
            this.rightAt = rightAt;
            this.leftEnd = leftEnd;
            this.rightEnd = rightEnd;
            this.calendarName = calendarName;
            this.conflictType = conflictType;
            // suggestion is never null after construction. A missing or null suggestion becomes an
            // empty string, so encode writes "" and a round trip yields "" rather than null.
            this.suggestion = suggestion == null ? "" : suggestion;
            this.defaultTransitionMinutes = defaultTransitionMinutes;
        }

        /**
         * Public, unlike Reminder.decode, and its errors are not wrapped, so each one names the
         * failing field directly. calendarName, suggestion and the four instants are optional.
         * Both ids, both titles, conflictType and defaultTransitionMinutes are required.
         */
        public static Conflict decode(JSONObject value) {
            requireKnownFields(value, FIELDS, "schedule conflict");
            return new Conflict(
                    requiredText(value, "leftId"),
                    requiredText(value, "leftTitle"),
                    requiredText(value, "rightId"),
                    requiredText(value, "rightTitle"),
                    nullableInstant(value, "leftAt"),
                    nullableInstant(value, "rightAt"),
                    nullableInstant(value, "leftEnd"),
                    nullableInstant(value, "rightEnd"),
                    nullableText(value, "calendarName"),
                    Type.require(requiredText(value, "conflictType")),
                    nullableText(value, "suggestion"),
                    requiredInteger(value, "defaultTransitionMinutes")
            );
        }

        /**
         * Optional instants and calendarName are written as explicit JSON null when absent.
         * suggestion is always written as a string, because the constructor replaces null with an
         * empty string.
         */
        private JSONObject encode() throws JSONException {
            return new JSONObject()
                    .put("leftId", leftId)
                    .put("leftTitle", leftTitle)
                    .put("rightId", rightId)
                    .put("rightTitle", rightTitle)
                    .put("leftAt", nullableJson(leftAt == null ? null : leftAt.toString()))
                    .put("rightAt", nullableJson(rightAt == null ? null : rightAt.toString()))
                    .put("leftEnd", nullableJson(leftEnd == null ? null : leftEnd.toString()))
                    .put("rightEnd", nullableJson(rightEnd == null ? null : rightEnd.toString()))
                    .put("calendarName", nullableJson(calendarName))
                    .put("conflictType", conflictType.name())
                    .put("suggestion", suggestion)
                    .put("defaultTransitionMinutes", defaultTransitionMinutes);
        }

        public String leftId() {
            return leftId;
        }

        public String leftTitle() {
            return leftTitle;
        }

        public String rightId() {
            return rightId;
        }

        public String rightTitle() {
            return rightTitle;
        }

        public Instant leftAt() {
            return leftAt;
        }

        public Instant rightAt() {
            return rightAt;
        }

        public Instant leftEnd() {
            return leftEnd;
        }

        public Instant rightEnd() {
            return rightEnd;
        }

        public String calendarName() {
            return calendarName;
        }

        public Type conflictType() {
            return conflictType;
        }

        public String suggestion() {
            return suggestion;
        }

        public int defaultTransitionMinutes() {
            return defaultTransitionMinutes;
        }

        public enum Type {
            DUPLICATE,
            OVERLAP,
            TRAVEL_TIME,
            INSUFFICIENT_GAP;

            /**
             * Has no blank check, unlike ItemType.require, because decode passes only non-blank
             * text from requiredText. An unmatched name becomes IllegalStateException with
             * valueOf's exception as its cause.
             */
            static Type require(String value) {
                try {
                    return Type.valueOf(value);
                } catch (IllegalArgumentException error) {
                    throw new IllegalStateException("schedule conflictType is invalid: " + value, error);
                }
            }
        }
    }
}
