/*
 * Parses a follow-up notification snapshot from JSON and returns an immutable item list. Any
 * malformed row rejects the whole snapshot instead of being skipped.
 */
package com.cyrotor.secretary.assistant;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public record FollowUpNotificationsDto(boolean quiet, List<Item> items, Long refreshAfterSeconds) {
    public record Item(String operationId, String title, String question, boolean unread) {
    }

    public static FollowUpNotificationsDto decode(JSONObject value) {
        if (value == null || !(value.opt("quiet") instanceof Boolean quiet)
                || value.optJSONArray("items") == null) {
            throw new IllegalStateException("follow-up snapshot is invalid");
        }
        var items = new ArrayList<Item>();
        var identifiers = new HashSet<String>();
        JSONArray array = value.optJSONArray("items");
        for (int index = 0; index < array.length(); index++) {
            JSONObject row = array.optJSONObject(index);
            if (row == null) {
                throw new IllegalStateException("follow-up notification is invalid");
            }
            String identifier = required(row, "operationId");
            // Operation ids must be unique within one snapshot, and a repeated id fails the
            // decode.
            if (!identifiers.add(identifier)) {
                throw new IllegalStateException("duplicate follow-up notification");
            }
            // unread defaults to true when the row has no unread field.
            items.add(new Item(identifier, required(row, "title"), required(row, "question"),
                    row.optBoolean("unread", true)));
        }
        // refreshAfterSeconds becomes null when the key is absent or JSON null. A present value is
        // read with optLong, so {"refreshAfterSeconds": 30} yields 30.
        return new FollowUpNotificationsDto(quiet, List.copyOf(items), value.isNull("refreshAfterSeconds")
                ? null : Long.valueOf(value.optLong("refreshAfterSeconds")));
    }

    private static String required(JSONObject value, String key) {
        Object raw = value.opt(key);
        // Unlike the history decoder, this returns the accepted text without trimming it.
        if (raw instanceof String text && !text.isBlank()) return text;
        throw new IllegalStateException("follow-up notification " + key + " is missing");
    }
}
