/*
 * Decodes one checklist item, or an array of them, into immutable values and encodes an item back
 * to JSON. It reuses ChecklistDto's strict helpers: unknown keys are rejected, and all six fields
 * must be present and well typed. sortOrder arrives as a non-negative long and is narrowed to int
 * only after a range check. decodeList decodes rows in order and stops at the first bad row.
 */
package com.cyrotor.secretary.network.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChecklistItemDto {
    /**
     * None of these fields is read with nullableText, so every one of them must be present.
     */
    private static final Set<String> FIELDS = Set.of(
            "id", "title", "done", "version", "statusLabel", "sortOrder");

    private final String id;
    private final String title;
    private final boolean done;
    private final long version;
    private final String statusLabel;
    private final int sortOrder;

    private ChecklistItemDto(
            String id,
            String title,
            boolean done,
            long version,
            String statusLabel,
            int sortOrder
    ) {
        this.id = id;
        this.title = title;
        this.done = done;
        this.version = version;
        this.statusLabel = statusLabel;
        this.sortOrder = sortOrder;
    }

    public static ChecklistItemDto decode(JSONObject value) {
        ChecklistDto.requireFields(value, FIELDS, "checklist item");
        // Read before the other fields so the range check happens before the cast below.
        // requiredLong already rejects negatives, so only the upper bound matters: 2147483647 is
        // kept and 2147483648 is rejected, so the cast cannot wrap.
        final var order = ChecklistDto.requiredLong(value, "sortOrder");
        if (order > Integer.MAX_VALUE) {
            throw new IllegalStateException("invalid sortOrder");
        }
        return new ChecklistItemDto(
                ChecklistDto.requiredText(value, "id"),
                ChecklistDto.requiredText(value, "title"),
                ChecklistDto.requiredBoolean(value, "done"),
                ChecklistDto.requiredLong(value, "version"),
                ChecklistDto.requiredText(value, "statusLabel"),
                (int) order);
    }

    public static List<ChecklistItemDto> decodeList(JSONArray values) {
        if (values == null) {
            throw new IllegalStateException("checklist items response is missing");
        }
        final var result = new ArrayList<ChecklistItemDto>(values.length());
        for (var index = 0; index < values.length(); index += 1) {
            // optJSONObject gives null for an element that is not an object, such as a string or
            // JSON null, and the error reports that element's index; an empty array gives an empty
            // list.
            final var row = values.optJSONObject(index);
            if (row == null) {
                throw new IllegalStateException("checklist item row is invalid at " + index);
            }
            result.add(decode(row));
        }
        // List.copyOf makes the returned list unmodifiable.
        return List.copyOf(result);
    }

    /**
     * Writes all six keys; because decode built this value, passing the output back to decode
     * succeeds.
     */
    public JSONObject encode() {
        try {
            return new JSONObject()
                    .put("id", id)
                    .put("title", title)
                    .put("done", done)
                    .put("version", version)
                    .put("statusLabel", statusLabel)
                    .put("sortOrder", sortOrder);
        } catch (JSONException error) {
            throw new IllegalStateException("could not encode checklist item", error);
        }
    }

    public String id() { return id; }
    public String title() { return title; }
    public boolean done() { return done; }
    public long version() { return version; }
    public String statusLabel() { return statusLabel; }
    public int sortOrder() { return sortOrder; }
}
