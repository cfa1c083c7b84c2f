/*
 * Decodes JSON about one subject's cycle tracking into immutable value objects, and rejects any
 * input that breaks the expected shape with IllegalStateException. The public entry points all go
 * through one private decode method. Its detail flag picks the allowed key set, decides whether
 * the records array and createdAt are read, and is stored on the result. Nested records and the
 * prediction have their own helpers, and every helper uses the same small readers for text,
 * booleans, integers, dates, instants and enum names. Any unknown key in a checked object causes
 * rejection, so a response that gains a new field fails to decode until the matching allowed set
 * lists it.
 */
package com.cyrotor.secretary.network.dto;

import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PrivateCycleDto {

    public enum SubjectType {
        SELF,
        PERSON
    }

    public enum RecordStatus {
        VALID,
        SUPERSEDED,
        RETRACTED
    }

    public enum Stability {
        HIGH,
        MEDIUM,
        LOW
    }

    public enum PredictionStatus {
        INSUFFICIENT,
        TENTATIVE,
        ESTIMATED
    }

    /**
     * Allowed top-level keys for a summary payload. This set only limits which keys may appear;
     * whether a key must be present is decided by the reader that decode uses for it.
     */
    private static final Set<String> SUMMARY_FIELDS = Set.of(
            "id",
            "subjectType",
            "personId",
            "subjectName",
            "enabled",
            "displayEnabled",
            "typicalCycleDays",
            "recentRecord",
            "prediction",
            "updatedAt"
    );

    /**
     * Adds records and createdAt to the summary keys, and decode requires both in detail mode.
     */
    private static final Set<String> DETAIL_FIELDS = Set.of(
            "id",
            "subjectType",
            "personId",
            "subjectName",
            "enabled",
            "displayEnabled",
            "typicalCycleDays",
            "recentRecord",
            "records",
            "prediction",
            "createdAt",
            "updatedAt"
    );

    /**
     * When built by decodeRecord, only endDate and supersedesRecordId can be null.
     */
    public record CycleRecord(
            String id,
            LocalDate startDate,
            LocalDate endDate,
            RecordStatus status,
            String supersedesRecordId,
            Instant createdAt
    ) {}

    /**
     * As built by decodePrediction: from and to are either both null or both set, dataCount is
     * zero or more, typicalCycleDays is null or between 15 and 90, and stability is null when
     * absent or blank.
     */
    public record Prediction(
            PredictionStatus status,
            LocalDate from,
            LocalDate to,
            int dataCount,
            Integer typicalCycleDays,
            Stability stability,
            String note
    ) {}

    public record Display(
            String id,
            String subjectName,
            LocalDate cycleStart
    ) {}

    private final String id;
    private final SubjectType subjectType;
    private final String personId;
    private final String subjectName;
    private final boolean enabled;
    private final boolean displayEnabled;
    private final Integer typicalCycleDays;
    private final CycleRecord recentRecord;
    private final List<CycleRecord> records;
    private final Prediction prediction;
    private final Instant createdAt;
    private final Instant updatedAt;
    /**
     * False for summary instances, whose records list is empty and whose createdAt is null.
     */
    private final boolean detail;

    private PrivateCycleDto(String id, SubjectType subjectType, String personId,
                            String subjectName, boolean enabled, boolean displayEnabled,
                            Integer typicalCycleDays, CycleRecord recentRecord,
                            List<CycleRecord> records, Prediction prediction,
                            Instant createdAt, Instant updatedAt, boolean detail) {
        this.id = id;
        this.subjectType = subjectType;
        this.personId = personId;
        this.subjectName = subjectName;
        this.enabled = enabled;
        this.displayEnabled = displayEnabled;
        this.typicalCycleDays = typicalCycleDays;
        this.recentRecord = recentRecord;
        // The copy is immutable and detached from the argument; decodeRecords never adds null,
        // which List.copyOf would reject.
        this.records = records == null ? Collections.emptyList() : List.copyOf(records);
        this.prediction = prediction;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.detail = detail;
    }

    public static PrivateCycleDto decodeSummary(JSONObject value) {
        return decode(value, false);
    }

    public static PrivateCycleDto decodeDetail(JSONObject value) {
        return decode(value, true);
    }

    /**
     * Rows are not checked for unknown keys, and a cycleStart that is not an ISO local date lets
     * the parse exception from LocalDate.parse propagate unwrapped.
     */
    public static List<Display> decodeDisplays(JSONArray rows) {
        List<Display> displays = new ArrayList<>(rows.length());
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.optJSONObject(index);
            if (row == null) {
                throw new IllegalStateException("cycle display is missing");
            }
            displays.add(new Display(
                    requiredText(row, "id"),
                    requiredText(row, "subjectName"),
                    LocalDate.parse(requiredText(row, "cycleStart"))
            ));
        }
        return List.copyOf(displays);
    }

    public static List<PrivateCycleDto> decodeSummaryList(JSONArray values) {
        if (values == null) {
            throw new IllegalStateException("private cycle list is missing");
        }
        List<PrivateCycleDto> result = new ArrayList<>(values.length());
        for (int index = 0; index < values.length(); index++) {
            JSONObject row = values.optJSONObject(index);
            if (row == null) {
                throw new IllegalStateException("private cycle list contains an invalid row at " + index);
            }
            // Any failure in a row is rewrapped with its index and keeps the original as cause, so
            // a bad third row reports index 2.
            try {
                result.add(decodeSummary(row));
            } catch (RuntimeException error) {
                throw new IllegalStateException("private cycle list contains an invalid row at " + index, error);
            }
        }
        return List.copyOf(result);
    }

    private static PrivateCycleDto decode(JSONObject value, boolean detail) {
        if (value == null) {
            throw new IllegalStateException("private cycle response is missing");
        }
        // This check runs first, so a summary payload that carries records or createdAt fails here
        // even if every required field is valid.
        requireKnownFields(value, detail ? DETAIL_FIELDS : SUMMARY_FIELDS, "private cycle");
        String id = requiredText(value, "id");
        SubjectType subjectType = enumValue(
                SubjectType.class, requiredText(value, "subjectType"), "subjectType");
        String personId = nullableText(value, "personId");
        // For SELF a personId may be absent, null or blank. Because nullableText trims, a personId
        // of only spaces becomes empty and is rejected for PERSON.
        if (subjectType == SubjectType.PERSON && (personId == null || personId.isBlank())) {
            throw new IllegalStateException("person private cycle is missing personId");
        }
        String subjectName = requiredText(value, "subjectName");
        boolean enabled = requiredBoolean(value, "enabled");
        boolean displayEnabled = requiredBoolean(value, "displayEnabled");
        Integer typical = nullableTypical(value, "typicalCycleDays");
        // An absent or JSON-null recentRecord gives null. A present value that is not an object
        // makes optJSONObject return null, and decodeRecord then throws.
        CycleRecord recent = value.has("recentRecord") && !value.isNull("recentRecord")
                ? decodeRecord(value.optJSONObject("recentRecord"))
                : null;
        // The records key is read only in detail mode; the field check has already rejected it in
        // summary mode.
        List<CycleRecord> records = detail
                ? decodeRecords(value.optJSONArray("records"))
                : Collections.emptyList();
        // The prediction is required in both modes: an absent or non-object value reaches
        // decodePrediction as null and throws.
        Prediction prediction = decodePrediction(value.optJSONObject("prediction"));
        Instant createdAt = detail ? requiredInstant(value, "createdAt") : null;
        Instant updatedAt = requiredInstant(value, "updatedAt");
        return new PrivateCycleDto(
                id, subjectType, personId, subjectName, enabled, displayEnabled,
                typical, recent, records, prediction, createdAt, updatedAt, detail
        );
    }

    /**
     * An empty array gives an empty list. A non-object row reaches decodeRecord as null and fails,
     * and like every other row failure it is wrapped with its index.
     */
    private static List<CycleRecord> decodeRecords(JSONArray rows) {
        if (rows == null) {
            throw new IllegalStateException("private cycle records are missing");
        }
        List<CycleRecord> result = new ArrayList<>(rows.length());
        for (int index = 0; index < rows.length(); index++) {
            try {
                result.add(decodeRecord(rows.optJSONObject(index)));
            } catch (RuntimeException error) {
                throw new IllegalStateException(
                        "private cycle records contain an invalid row at " + index, error);
            }
        }
        return List.copyOf(result);
    }

    private static CycleRecord decodeRecord(JSONObject value) {
        if (value == null) {
            throw new IllegalStateException("private cycle record is missing");
        }
        // This set is separate from the top-level sets, so an unexpected key inside a record is
        // reported with its own label.
        requireKnownFields(value, Set.of(
                "id", "startDate", "endDate", "status", "supersedesRecordId", "createdAt"
        ), "private cycle record");
        return new CycleRecord(
                requiredText(value, "id"),
                requiredDate(value, "startDate"),
                nullableDate(value, "endDate"),
                enumValue(RecordStatus.class, requiredText(value, "status"), "record.status"),
                nullableText(value, "supersedesRecordId"),
                requiredInstant(value, "createdAt")
        );
    }

    private static Prediction decodePrediction(JSONObject value) {
        if (value == null) {
            throw new IllegalStateException("private cycle prediction is missing");
        }
        requireKnownFields(value, Set.of(
                "status", "from", "to", "dataCount", "typicalCycleDays", "stability", "note"
        ), "private cycle prediction");
        LocalDate from = nullableDate(value, "from");
        LocalDate to = nullableDate(value, "to");
        // Both ends of the range must be present, or neither.
        if ((from == null) != (to == null)) {
            throw new IllegalStateException("private cycle prediction range is incomplete");
        }
        Integer typical = nullableTypical(value, "typicalCycleDays");
        String rawStability = nullableText(value, "stability");
        // A missing, null or blank stability maps to null, so enumValue only sees a non-blank
        // string.
        Stability stability = rawStability == null || rawStability.isBlank()
                ? null
                : enumValue(Stability.class, rawStability, "prediction.stability");
        // Counts arrive as JSON numbers, so requiredInteger accepts 3.0 as 3 and rejects 3.5.
        int count = requiredInteger(value, "dataCount");
        if (count < 0) {
            throw new IllegalStateException("private cycle prediction dataCount is negative");
        }
        return new Prediction(
                enumValue(PredictionStatus.class, requiredText(value, "status"), "prediction.status"),
                from,
                to,
                count,
                typical,
                stability,
                nullableText(value, "note")
        );
    }

    /**
     * Checks only that each present key is allowed; it never checks that a key is present.
     */
    private static void requireKnownFields(JSONObject value, Set<String> allowed, String label) {
        Iterator<String> fields = value.keys();
        while (fields.hasNext()) {
            String field = fields.next();
            if (!allowed.contains(field)) {
                throw new IllegalStateException(label + " contains an unknown field: " + field);
            }
        }
    }

    /**
     * Returns the trimmed value, so " abc " gives "abc". Numbers, booleans and JSON null are not
     * String instances, so they are rejected just like blank text.
     */
    private static String requiredText(JSONObject value, String field) {
        Object raw = value.opt(field);
        if (raw instanceof String text && !text.trim().isEmpty()) return text.trim();
        throw new IllegalStateException("private cycle field is missing or invalid: " + field);
    }

    /**
     * An absent key or JSON null gives null, while an empty string gives "" rather than null. The
     * date and stability callers therefore also treat blank as absent.
     */
    private static String nullableText(JSONObject value, String field) {
        if (!value.has(field) || value.isNull(field)) return null;
        Object raw = value.opt(field);
        if (!(raw instanceof String text)) {
            throw new IllegalStateException("private cycle field is invalid: " + field);
        }
        return text.trim();
    }

    private static boolean requiredBoolean(JSONObject value, String field) {
        Object raw = value.opt(field);
        if (raw instanceof Boolean result) return result;
        throw new IllegalStateException("private cycle field is invalid: " + field);
    }

    /**
     * Accepts any Number that equals its own int value. For example, 7 and 7.0 pass and 7.5 fails.
     * A long of 3000000000 also fails, because intValue wraps it to a different number.
     */
    private static int requiredInteger(JSONObject value, String field) {
        Object raw = value.opt(field);
        if (raw instanceof Number number && number.doubleValue() == number.intValue()) {
            return number.intValue();
        }
        throw new IllegalStateException("private cycle field is invalid: " + field);
    }

    /**
     * Both bounds are inclusive: 15 and 90 pass, and 14 and 91 are rejected.
     */
    private static Integer nullableTypical(JSONObject value, String field) {
        if (!value.has(field) || value.isNull(field)) return null;
        int days = requiredInteger(value, field);
        if (days < 15 || days > 90) {
            throw new IllegalStateException("private cycle field is out of range: " + field);
        }
        return days;
    }

    private static LocalDate requiredDate(JSONObject value, String field) {
        // The catch also wraps the missing-field error from requiredText, so an absent date is
        // reported as an invalid date with the original error as cause.
        try {
            return LocalDate.parse(requiredText(value, field));
        } catch (RuntimeException error) {
            throw new IllegalStateException("private cycle date is invalid: " + field, error);
        }
    }

    private static LocalDate nullableDate(JSONObject value, String field) {
        String raw = nullableText(value, field);
        // A blank date string is treated the same as an absent one.
        if (raw == null || raw.isBlank()) return null;
        try {
            return LocalDate.parse(raw);
        } catch (RuntimeException error) {
            throw new IllegalStateException("private cycle date is invalid: " + field, error);
        }
    }

    private static Instant requiredInstant(JSONObject value, String field) {
        // Instant.parse expects an ISO-8601 instant in UTC form, such as one ending in Z; text
        // with a local offset or no time fails and is wrapped.
        try {
            return Instant.parse(requiredText(value, field));
        } catch (RuntimeException error) {
            throw new IllegalStateException("private cycle timestamp is invalid: " + field, error);
        }
    }

    /**
     * Matching is exact and case-sensitive, so "self" fails where "SELF" passes. Every caller
     * passes a non-null, non-blank name.
     */
    private static <T extends Enum<T>> T enumValue(Class<T> type, String value, String field) {
        try {
            return Enum.valueOf(type, value);
        } catch (IllegalArgumentException error) {
            throw new IllegalStateException("private cycle " + field + " is invalid: " + value, error);
        }
    }

    public String id() {
        return id;
    }

    public String personId() {
        return personId;
    }

    public String subjectName() {
        return subjectName;
    }

    public SubjectType subjectType() {
        return subjectType;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean displayEnabled() {
        return displayEnabled;
    }

    public Integer typicalCycleDays() {
        return typicalCycleDays;
    }

    public CycleRecord recentRecord() {
        return recentRecord;
    }

    public List<CycleRecord> records() {
        return records;
    }

    public Prediction prediction() {
        return prediction;
    }

    public Instant createdAt() {
        return createdAt;
    }

    public Instant updatedAt() {
        return updatedAt;
    }

    /**
     * Tells callers whether records and createdAt were actually decoded or only defaulted.
     */
    public boolean detail() {
        return detail;
    }
}
