/*
 * Decodes a matter plan JSON object into an immutable record, checking each field and also rules
 * that span fields, and encodes it back in the same shape. decode hands the object and its key
 * sets to ResponseFields.require, reads the scalar fields, and walks the steps array in order.
 * Only after all steps are read does it check the rule tying status to the plan's id, version and
 * steps. Steps must be numbered 1, 2, 3 in array order and have distinct ids. Small helpers turn
 * every bad value into an IllegalStateException that names the key.
 */
package com.cyrotor.secretary.network.dto;

import com.cyrotor.secretary.ui.matter.ScheduleItemTypeDto;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Closed decoding boundary for a matter plan.
 *
 * <p>An empty plan (status {@code NONE}) has a null id, zero version and no steps; any other
 * plan has a non-blank id and a positive version.
 */
public record MatterPlanDto(
        String id,
        String matterId,
        String title,
        int version,
        Status status,
        boolean editable,
        List<Step> steps,
        Instant createdAt) {

    /**
     * Plan state. {@code NONE} means no plan exists.
     */
    public enum Status { NONE, DRAFT, ACCEPTED }

    /**
     * A step's status decides whether its scheduleId may be blank and which item-type check
     * applies to it.
     */
    public enum StepStatus { PENDING, ACCEPTED, COMPLETED, CANCELLED, REMOVED }

    /** A contiguously numbered plan step. */
    public record Step(
            int number,
            String id,
            String title,
            Instant startAt,
            ScheduleItemTypeDto.Type itemType,
            String dependsOn,
            String reason,
            StepStatus status,
            String scheduleId) {}

    /**
     * Key sets for the plan object and for each step row, passed to ResponseFields.require.
     */
    private static final Set<String> FIELDS = Set.of("id", "matterId", "title", "version", "status",
            "editable", "steps", "createdAt");
    private static final Set<String> STEP_FIELDS = Set.of("number", "id", "title", "startAt",
            "itemType", "dependsOn", "reason", "status", "scheduleId");

    public static MatterPlanDto decode(JSONObject value) {
        ResponseFields.require(value, FIELDS, Set.of("id"), "matter plan");
        // A JSON null id maps to null. Any other value must be a string; a blank string passes
        // here but fails later unless the status is NONE.
        String id = value.isNull("id") ? null : text(value, "id");
        String matterId = nonblank(value, "matterId");
        String title = nonblank(value, "title");
        // Read exactly through integer(), so 2.0 gives 2 while 2.5 fails.
        int version = integer(value, "version");
        Status status = enumeration(Status.class, value, "status");
        // Only a JSON boolean passes; the string "true" fails.
        if (!(value.opt("editable") instanceof Boolean editable))
            throw invalid("editable");
        // optJSONArray gives null for a missing or non-array value.
        JSONArray rows = value.optJSONArray("steps");
        if (rows == null)
            throw invalid("steps");
        List<Step> steps = new ArrayList<>();
        // Holds the step ids seen so far; add returns false on a repeat, which marks a duplicate.
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            ResponseFields.require(row, STEP_FIELDS, Set.of(), "plan step");
            int number = integer(row, "number");
            String stepId = nonblank(row, "id");
            // Numbers 1, 2, 4 fail at index 2 because 4 != 3. Two rows both with id "a" fail on
            // the second row. Both cases are reported as "step identity".
            if (number != i + 1 || !ids.add(stepId)) throw invalid("step identity");
            StepStatus stepStatus = enumeration(StepStatus.class, row, "status");
            // The scheduleId key must hold a string, but the string may be empty.
            String schedule = text(row, "scheduleId");
            // Only pending or completed steps may lack a schedule id.
            if (schedule.isBlank() && stepStatus != StepStatus.PENDING && stepStatus != StepStatus.COMPLETED)
                throw invalid("scheduleId");
            // Pending steps must use a matter-plan item type; other steps may carry any schedule item type.
            steps.add(new Step(number, stepId, nonblank(row, "title"), instant(row, "startAt"),
                    stepStatus == StepStatus.PENDING
                            ? ScheduleItemTypeDto.requireMatterPlanType(nonblank(row, "itemType"))
                            : ScheduleItemTypeDto.require(nonblank(row, "itemType")),
                    text(row, "dependsOn"), text(row, "reason"),
                    stepStatus, schedule));
        }
        // Checked after the steps, so step errors are reported first. NONE with a null id, version
        // 0 and no steps passes. NONE with version 1 fails as "empty plan". DRAFT with id "" fails
        // as "plan identity".
        if (status == Status.NONE) {
            if (id != null || version != 0 || !steps.isEmpty()) throw invalid("empty plan");
        } else if (id == null || id.isBlank() || version < 1) {
            throw invalid("plan identity");
        }
        // createdAt is read last, so a bad value is reported only when everything else is valid.
        // List.copyOf makes the step list unmodifiable.
        return new MatterPlanDto(id, matterId, title, version, status, editable,
                List.copyOf(steps), instant(value, "createdAt"));
    }

    /**
     * Encodes the plan in the shape read by {@link #decode(JSONObject)}.
     */
    public JSONObject encode() {
        // Step numbers are written as held, not renumbered. A null id is written as JSON null so
        // that the key stays present.
        try {
            JSONArray rows = new JSONArray();
            for (Step step : steps) {
                rows.put(new JSONObject().put("number", step.number()).put("id", step.id())
                        .put("title", step.title()).put("startAt", step.startAt().toString())
                        .put("itemType", step.itemType().name())
                        .put("dependsOn", step.dependsOn()).put("reason", step.reason())
                        .put("status", step.status().name())
                        .put("scheduleId", step.scheduleId()));
            }
            return new JSONObject()
                    .put("id", id == null ? JSONObject.NULL : id).put("matterId", matterId)
                    .put("title", title).put("version", version).put("status", status.name())
                    .put("editable", editable).put("steps", rows)
                    .put("createdAt", createdAt.toString());
        } catch (Exception e) {
            // Any exception becomes an IllegalStateException, including a NullPointerException
            // from a null field in a record built directly rather than through decode.
            throw new IllegalStateException("cannot encode plan", e);
        }
    }

    private static String text(JSONObject value, String key) {
        // There is no trimming or coercion: a missing value, a null or a number all fail.
        if (!(value.opt(key) instanceof String text)) throw invalid(key);
        return text;
    }

    private static String nonblank(JSONObject value, String key) {
        String text = text(value, key);
        if (text.isBlank()) throw invalid(key);
        return text;
    }

    private static int integer(JSONObject value, String key) {
        if (!(value.opt(key) instanceof Number number)) throw invalid(key);
        try {
            // Goes through the number's text into BigDecimal, so conversion is exact: 3.0 passes,
            // while 3000000000 and 1.5 fail intValueExact.
            return new BigDecimal(number.toString()).intValueExact();
        } catch (RuntimeException e) {
            throw invalid(key);
        }
    }

    private static Instant instant(JSONObject value, String key) {
        try {
            // A missing or blank value and a bad format are all reported under the key.
            return Instant.parse(nonblank(value, key));
        } catch (RuntimeException e) {
            throw invalid(key);
        }
    }

    private static <T extends Enum<T>> T enumeration(Class<T> type, JSONObject value, String key) {
        try {
            // Constant names must match exactly and are case-sensitive.
            return Enum.valueOf(type, text(value, key));
        } catch (RuntimeException e) {
            throw invalid(key);
        }
    }

    private static IllegalStateException invalid(String key) {
        // Returns the exception rather than throwing it, so that call sites write "throw
        // invalid(...)" and the compiler sees the branch end. The message names only the key.
        return new IllegalStateException("invalid matter plan " + key);
    }
}
