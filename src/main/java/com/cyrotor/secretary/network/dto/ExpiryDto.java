package com.cyrotor.secretary.network.dto;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One expiry record: something that runs out at dueAt and is reminded of leadDays before. Unknown
 * keys are rejected; kind, sourceText and reminderFireAt may be absent or null.
 */
public record ExpiryDto(
        String id,
        String title,
        String kind,
        Instant dueAt,
        int leadDays,
        String sourceText,
        Instant reminderFireAt,
        Status status,
        String statusLabel) {
    private static final Set<String> FIELDS = Set.of("id", "title", "kind", "dueAt", "leadDays",
            "sourceText", "reminderFireAt", "status", "statusLabel");
    private static final Set<String> NULLABLE = Set.of("kind", "sourceText", "reminderFireAt");

    public enum Status {
        ACTIVE, CANCELLED;

        /** Exact constant names only; null, empty and unknown values throw IllegalStateException. */
        public static Status require(String raw) {
            if (raw == null || raw.isEmpty()) throw new IllegalStateException("expiry status is missing");
            try {
                return valueOf(raw);
            } catch (IllegalArgumentException error) {
                throw new IllegalStateException("expiry status is invalid: " + raw, error);
            }
        }
    }

    /** leadDays must be zero or more; zero means the reminder falls on the due day. */
    public static ExpiryDto decode(JSONObject value) {
        ResponseFields.require(value, FIELDS, NULLABLE, "expiry");
        int leadDays = StrictJsonDto.intValue(value, "leadDays", "expiry");
        if (leadDays < 0) throw StrictJsonDto.invalid("expiry leadDays is invalid");
        return new ExpiryDto(
                StrictJsonDto.nonBlank(value, "id", "expiry"),
                StrictJsonDto.nonBlank(value, "title", "expiry"),
                StrictJsonDto.optionalString(value, "kind", "expiry"),
                StrictJsonDto.instant(value, "dueAt", "expiry"),
                leadDays,
                StrictJsonDto.optionalString(value, "sourceText", "expiry"),
                StrictJsonDto.optionalInstant(value, "reminderFireAt", "expiry"),
                Status.require(StrictJsonDto.string(value, "status", "expiry")),
                StrictJsonDto.string(value, "statusLabel", "expiry"));
    }

    /** Any bad row fails the whole list, naming its index. */
    public static List<ExpiryDto> decodeList(JSONArray values) {
        if (values == null) throw new IllegalStateException("expiry list is missing");
        List<ExpiryDto> result = new ArrayList<>(values.length());
        for (int index = 0; index < values.length(); index++) {
            try {
                result.add(decode(values.optJSONObject(index)));
            } catch (RuntimeException error) {
                throw new IllegalStateException("expiry list contains an invalid row at " + index, error);
            }
        }
        return List.copyOf(result);
    }
}
