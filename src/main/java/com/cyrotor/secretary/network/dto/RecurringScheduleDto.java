/*
 * Turns a recurring-schedule JSON object into an immutable value, checking every field, and can
 * write it back out as JSON. decode first calls ResponseFields.require to check the key set, then
 * reads each field through private helpers that throw IllegalStateException on a wrong type, range
 * or format. decodeList runs decode on each array element and adds the row index to any failure.
 * encode writes the same sixteen keys, with JSON null for absent optional values and day numbers
 * joined by commas in the form parseDays reads.
 */
package com.cyrotor.secretary.network.dto;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RecurringScheduleDto {
    /**
     * The complete key set a schedule object may carry; any other key fails decode, and every key
     * here outside decode's nullable list must be present.
     */
    private static final Set<String> FIELDS = Set.of(
            "id", "title", "detail", "timezone", "timeOfDay", "ruleType", "intervalValue",
            "daysOfWeek", "dayOfMonth", "ruleLabel", "status", "statusLabel", "nextRunAt",
            "holidayCalendarYear", "matterId", "completionPolicy");

    private final String id;
    private final String title;
    private final String detail;
    private final ZoneId timezone;
    private final LocalTime timeOfDay;
    private final RuleType ruleType;
    private final int intervalValue;
    private final List<DayOfWeek> daysOfWeek;
    private final Integer dayOfMonth;
    private final String ruleLabel;
    private final Status status;
    private final String statusLabel;
    private final Instant nextRunAt;
    private final Integer holidayCalendarYear;
    private final String matterId;
    private final CompletionPolicy completionPolicy;

    private RecurringScheduleDto(
            String id,
            String title,
            String detail,
            ZoneId timezone,
            LocalTime timeOfDay,
            RuleType ruleType,
            int intervalValue,
            List<DayOfWeek> daysOfWeek,
            Integer dayOfMonth,
            String ruleLabel,
            Status status,
            String statusLabel,
            Instant nextRunAt,
            Integer holidayCalendarYear,
            String matterId,
            CompletionPolicy completionPolicy) {
        this.id = id;
        this.title = title;
        this.detail = detail;
        this.timezone = timezone;
        this.timeOfDay = timeOfDay;
        this.ruleType = ruleType;
        this.intervalValue = intervalValue;
        // List.copyOf gives an unmodifiable list, so callers of daysOfWeek() cannot change the
        // stored days; it also rejects a null list or null elements.
        this.daysOfWeek = List.copyOf(daysOfWeek);
        this.dayOfMonth = dayOfMonth;
        this.ruleLabel = ruleLabel;
        this.status = status;
        this.statusLabel = statusLabel;
        this.nextRunAt = nextRunAt;
        this.holidayCalendarYear = holidayCalendarYear;
        this.matterId = matterId;
        this.completionPolicy = completionPolicy;
    }

    public static RecurringScheduleDto decode(JSONObject value) {
        // Only these five keys may be absent; the others must exist. This checks presence only, so
        // a required key holding JSON null passes here and fails later in requiredText or
        // requiredInteger.
        ResponseFields.require(value, FIELDS, Set.of(
                "detail", "dayOfMonth", "nextRunAt", "holidayCalendarYear", "matterId"),
                "recurring schedule");
        ZoneId zone;
        try {
            // ZoneId.of takes region IDs or offsets such as "+08:00". requiredText's own
            // IllegalStateException is also a RuntimeException, so a missing or blank value is
            // rewrapped here as "timezone is invalid".
            zone = ZoneId.of(requiredText(value, "timezone"));
        } catch (RuntimeException error) {
            throw new IllegalStateException(
                    "recurring schedule timezone is invalid", error);
        }

        LocalTime time;
        try {
            // LocalTime.parse takes ISO local times such as "09:30" or "09:30:15"; a missing value
            // is rewrapped the same way as timezone.
            time = LocalTime.parse(requiredText(value, "timeOfDay"));
        } catch (RuntimeException error) {
            throw new IllegalStateException(
                    "recurring schedule timeOfDay is invalid", error);
        }
        // Names must match the enum constants exactly, including case, after requiredText trims
        // them.
        RuleType type = enumValue(RuleType.class, requiredText(value, "ruleType"), "ruleType");
        Status status = enumValue(Status.class, requiredText(value, "status"), "status");
        Instant next = nullableInstant(value, "nextRunAt");
        // Only an ACTIVE schedule must have a next run time; PAUSED and COMPLETED schedules may
        // leave nextRunAt null or absent.
        if (status == Status.ACTIVE && next == null) {
            throw new IllegalStateException("active recurring schedule is missing nextRunAt");
        }
        // The range bounds are inclusive. None of the rule fields is checked against ruleType, and
        // daysOfWeek is required for every rule type.
        Integer holidayYear = nullableInteger(value, "holidayCalendarYear", 0, 9999);
        // Java evaluates these arguments left to right, so when several fields are bad, the first
        // failing one in this order names the error.
        return new RecurringScheduleDto(
                requiredText(value, "id"),
                requiredText(value, "title"),
                nullableText(value, "detail"),
                zone,
                time,
                type,
                requiredInteger(value, "intervalValue", 1, 365),
                parseDays(requiredText(value, "daysOfWeek")),
                nullableInteger(value, "dayOfMonth", 1, 31),
                requiredText(value, "ruleLabel"),
                status,
                requiredText(value, "statusLabel"),
                next,
                holidayYear,
                nullableText(value, "matterId"),
                enumValue(CompletionPolicy.class, requiredText(value, "completionPolicy"),
                        "completionPolicy"));
    }

    /**
     * A null array is a missing response. An empty array yields an empty list.
     */
    public static List<RecurringScheduleDto> decodeList(JSONArray values) {
        if (values == null) {
            throw new IllegalStateException("recurring schedules response is missing");
        }
        List<RecurringScheduleDto> schedules = new ArrayList<>(values.length());
        for (int index = 0; index < values.length(); index++) {
            // optJSONObject returns null for any element that is not an object, such as a string
            // or JSON null, so that row fails with its index.
            JSONObject row = values.optJSONObject(index);
            if (row == null) {
                throw new IllegalStateException(
                        "recurring schedules contain an invalid row at " + index);
            }
            // Wraps the row's error with its zero-based position; a bad third element reports "at
            // 2" and keeps the original error as the cause.
            try {
                schedules.add(decode(row));
            } catch (RuntimeException error) {
                throw new IllegalStateException(
                        "recurring schedules contain an invalid row at " + index, error);
            }
        }
        return List.copyOf(schedules);
    }

    public JSONObject encode() {
        try {
            // Monday, Wednesday and Friday become "1,3,5". This is the ascending ISO numbering
            // that parseDays checks.
            String days = daysOfWeek.stream().map(day -> Integer.toString(day.getValue()))
                    .collect(Collectors.joining(","));
            // A null Java value passed to org.json's put removes the key. That is why the optional
            // fields are written as JSONObject.NULL, which keeps each key present.
            return new JSONObject()
                    .put("id", id)
                    .put("title", title)
                    .put("detail", nullableJson(detail))
                    .put("timezone", timezone.getId())
                    .put("timeOfDay", timeOfDay.toString())
                    .put("ruleType", ruleType.name())
                    .put("intervalValue", intervalValue)
                    .put("daysOfWeek", days)
                    .put("dayOfMonth", dayOfMonth == null ? JSONObject.NULL : dayOfMonth)
                    .put("ruleLabel", ruleLabel)
                    .put("status", status.name())
                    .put("statusLabel", statusLabel)
                    .put("nextRunAt", nullableJson(nextRunAt == null ? null : nextRunAt.toString()))
                    .put("holidayCalendarYear", holidayCalendarYear == null
                            ? JSONObject.NULL : holidayCalendarYear)
                    .put("matterId", nullableJson(matterId))
                    .put("completionPolicy", completionPolicy.name());
        } catch (JSONException error) {
            // JSONException from put is rethrown unchecked, as the decode paths do with their
            // errors.
            throw new IllegalStateException("could not encode recurring schedule", error);
        }
    }

    // Expects comma-separated ISO day numbers (1 = Monday) in strictly ascending order.
    private static List<DayOfWeek> parseDays(String value) {
        // A blank value is refused before splitting, so an empty day list can never be stored.
        if (value.isBlank()) {
            throw new IllegalStateException("recurring schedule daysOfWeek is missing");
        }
        // Insertion order follows the ascending input, so the stored list stays ordered
        // Monday-first.
        LinkedHashSet<DayOfWeek> days = new LinkedHashSet<>();
        int previous = 0;
        // The -1 limit keeps trailing empty parts, so "1,2," yields an empty last part that fails
        // parseInt instead of being silently dropped.
        for (String part : value.split(",", -1)) {
            int number;
            try {
                // parseInt does not trim, so "1, 3" fails on the space before 3.
                number = Integer.parseInt(part);
            } catch (NumberFormatException error) {
                throw new IllegalStateException(
                        "recurring schedule daysOfWeek is invalid", error);
            }
            // Starting from previous = 0, "1,3,5" passes. "3,1" fails at 1 because 1 <= 3, and
            // "2,2" fails as a duplicate.
            if (number < 1 || number > 7 || number <= previous) {
                throw new IllegalStateException("recurring schedule daysOfWeek is invalid");
            }
            previous = number;
            days.add(DayOfWeek.of(number));
        }
        return List.copyOf(days);
    }

    private static String requiredText(JSONObject value, String field) {
        Object raw = value.opt(field);
        // opt returns JSONObject.NULL for JSON null and null for an absent key; neither is a
        // String, so both are rejected, as are numbers and blank text.
        if (!(raw instanceof String) || ((String) raw).trim().isEmpty()) {
            throw new IllegalStateException("recurring schedule field is missing or invalid: " + field);
        }
        // The value is returned trimmed, so "  Weekly  " is stored as "Weekly".
        return ((String) raw).trim();
    }

    private static String nullableText(JSONObject value, String field) {
        // An absent or JSON-null field gives null. A present value must be a String but is kept
        // untrimmed, and may even be empty, unlike requiredText.
        if (!value.has(field) || value.isNull(field)) {
            return null;
        }
        Object raw = value.opt(field);
        if (!(raw instanceof String)) {
            throw new IllegalStateException("recurring schedule field is invalid: " + field);
        }
        return (String) raw;
    }

    private static int requiredInteger(JSONObject value, String field, int min, int max) {
        Object raw = value.opt(field);
        // The double/int comparison rejects fractions (2.5 versus 2) and longs outside int range,
        // whose intValue wraps. The bounds are inclusive, so intervalValue 0 fails and 365 passes.
        if (!(raw instanceof Number)
                || ((Number) raw).doubleValue() != ((Number) raw).intValue()
                || ((Number) raw).intValue() < min
                || ((Number) raw).intValue() > max) {
            throw new IllegalStateException("recurring schedule field is invalid: " + field);
        }
        return ((Number) raw).intValue();
    }

    private static Integer nullableInteger(JSONObject value, String field, int min, int max) {
        // An absent or null field gives null; any present value follows requiredInteger's rules.
        if (!value.has(field) || value.isNull(field)) {
            return null;
        }
        return requiredInteger(value, field, min, max);
    }

    private static Instant nullableInstant(JSONObject value, String field) {
        // The text must be in the form Instant.parse accepts, which is the form Instant.toString
        // writes in encode.
        String raw = nullableText(value, field);
        if (raw == null) {
            return null;
        }
        try {
            return Instant.parse(raw);
        } catch (RuntimeException error) {
            throw new IllegalStateException(
                    "recurring schedule timestamp is invalid: " + field, error);
        }
    }

    private static <T extends Enum<T>> T enumValue(
            Class<T> type, String value, String field) {
        try {
            // Enum.valueOf throws IllegalArgumentException for an unknown name; the message quotes
            // the received value.
            return Enum.valueOf(type, value);
        } catch (IllegalArgumentException error) {
            throw new IllegalStateException(
                    "recurring schedule " + field + " is invalid: " + value, error);
        }
    }

    private static Object nullableJson(String value) {
        return value == null ? JSONObject.NULL : value;
    }

    /**
     * The constant names are the wire strings, since decode uses Enum.valueOf and encode writes
     * name().
     */
    public enum RuleType { DAILY, INTERVAL_DAYS, WEEKLY, MONTHLY, WORKDAY, REST_DAY, LEGAL_HOLIDAY }

    public enum Status { ACTIVE, PAUSED, COMPLETED }

    public enum CompletionPolicy { PER_OCCURRENCE, STOP_ON_COMPLETE }

    public String id() { return id; }
    public String title() { return title; }
    public String detail() { return detail; }
    public ZoneId timezone() { return timezone; }
    public LocalTime timeOfDay() { return timeOfDay; }
    public RuleType ruleType() { return ruleType; }
    public int intervalValue() { return intervalValue; }
    public List<DayOfWeek> daysOfWeek() { return daysOfWeek; }
    public Integer dayOfMonth() { return dayOfMonth; }
    public String ruleLabel() { return ruleLabel; }
    public Status status() { return status; }
    public String statusLabel() { return statusLabel; }
    public Instant nextRunAt() { return nextRunAt; }
    public Integer holidayCalendarYear() { return holidayCalendarYear; }
    public String matterId() { return matterId; }
    public CompletionPolicy completionPolicy() { return completionPolicy; }
}
