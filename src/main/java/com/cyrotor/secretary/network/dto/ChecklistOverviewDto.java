/*
 * Decodes checklist summary rows into immutable values, checking that the item counts and the
 * completed flag agree before any value is built. decode reads the three counts and the flag
 * first, then the text fields and the timestamp, all through ChecklistDto's strict helpers.
 * decodeList applies decode to each array element in order and fails at the first bad row. encode
 * writes the same eight keys back.
 */
package com.cyrotor.secretary.network.dto;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChecklistOverviewDto {
    /**
     * Every listed key is read with a required helper, so none may be absent or JSON null.
     */
    private static final Set<String> FIELDS = Set.of(
            "id", "title", "reusable", "totalCount", "doneCount",
            "completed", "openCount", "updatedAt");

    private final String id;
    private final String title;
    private final boolean reusable;
    private final long totalCount;
    private final long doneCount;
    private final boolean completed;
    private final long openCount;
    private final Instant updatedAt;

    private ChecklistOverviewDto(
            String id,
            String title,
            boolean reusable,
            long totalCount,
            long doneCount,
            boolean completed,
            long openCount,
            Instant updatedAt
    ) {
        this.id = id;
        this.title = title;
        this.reusable = reusable;
        this.totalCount = totalCount;
        this.doneCount = doneCount;
        this.completed = completed;
        this.openCount = openCount;
        this.updatedAt = updatedAt;
    }

    public static ChecklistOverviewDto decode(JSONObject value) {
        ChecklistDto.requireFields(value, FIELDS, "checklist overview");
        // requiredLong makes every count a non-negative long, so total - done below cannot
        // overflow.
        final var total = ChecklistDto.requiredLong(value, "totalCount");
        final var done = ChecklistDto.requiredLong(value, "doneCount");
        final var open = ChecklistDto.requiredLong(value, "openCount");
        final var completed = ChecklistDto.requiredBoolean(value, "completed");
        // done must not exceed total, open must equal total - done, and completed must be true
        // exactly when total > 0 and every item is done. For example, total 4, done 4, open 0,
        // completed true passes; total 0 with completed true fails; total 4, done 3, open 2 fails.
        if (done > total || open != total - done
                || completed != (total > 0 && done == total)) {
            throw new IllegalStateException("checklist overview counts are inconsistent");
        }
        // id, title, reusable and updatedAt are checked only after the counts, so a row that fails
        // both ways reports the count error.
        return new ChecklistOverviewDto(
                ChecklistDto.requiredText(value, "id"),
                ChecklistDto.requiredText(value, "title"),
                ChecklistDto.requiredBoolean(value, "reusable"),
                total,
                done,
                completed,
                open,
                ChecklistDto.requiredInstant(value, "updatedAt"));
    }

    public static List<ChecklistOverviewDto> decodeList(JSONArray values) {
        if (values == null) {
            throw new IllegalStateException("checklist overview response is missing");
        }
        final var result = new ArrayList<ChecklistOverviewDto>(values.length());
        for (var index = 0; index < values.length(); index += 1) {
            // A non-object element gives null from optJSONObject and is reported with its index;
            // an empty array gives an empty unmodifiable list.
            final var row = values.optJSONObject(index);
            if (row == null) {
                throw new IllegalStateException("checklist overview row is invalid at " + index);
            }
            result.add(decode(row));
        }
        return List.copyOf(result);
    }

    /**
     * Writes the stored counts unchanged; since they passed the consistency check, the output
     * decodes again.
     */
    public JSONObject encode() {
        try {
            return new JSONObject()
                    .put("id", id)
                    .put("title", title)
                    .put("reusable", reusable)
                    .put("totalCount", totalCount)
                    .put("doneCount", doneCount)
                    .put("completed", completed)
                    .put("openCount", openCount)
                    .put("updatedAt", updatedAt.toString());
        } catch (JSONException error) {
            throw new IllegalStateException("could not encode checklist overview", error);
        }
    }

    public String id() { return id; }
    public String title() { return title; }
    public boolean reusable() { return reusable; }
    public long totalCount() { return totalCount; }
    public long doneCount() { return doneCount; }
    public boolean completed() { return completed; }
    public long openCount() { return openCount; }
    public Instant updatedAt() { return updatedAt; }
}
