/*
 * Record for a note folder, with helpers that write a list of folders to a JSON array and read one
 * back. decodeList requires string id, name and both timestamps, rejects a blank id or name, and
 * treats a missing protectedFolder as false.
 */
package com.cyrotor.secretary.network.dto;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public record NoteFolderDto(
        String id,
        String name,
        boolean protectedFolder,
        Instant createdAt,
        Instant updatedAt) {
    /**
     * Timestamps are written as ISO text so that Instant.parse in decodeList can read them back.
     */
    public static JSONArray encodeList(List<NoteFolderDto> folders) throws JSONException {
        JSONArray rows = new JSONArray();
        for (NoteFolderDto folder : folders) {
            rows.put(new JSONObject()
                    .put("id", folder.id())
                    .put("name", folder.name())
                    .put("protectedFolder", folder.protectedFolder())
                    .put("createdAt", folder.createdAt().toString())
                    .put("updatedAt", folder.updatedAt().toString()));
        }
        return rows;
    }

    public static List<NoteFolderDto> decodeList(JSONArray rows) throws JSONException {
        ArrayList<NoteFolderDto> result = new ArrayList<>();
        for (int index = 0; index < rows.length(); index++) {
            // getJSONObject and getString throw JSONException when an element is not an object or
            // a key is missing or not text.
            JSONObject row = rows.getJSONObject(index);
            String id = row.getString("id");
            String name = row.getString("name");
            // Blank means empty or whitespace only; such rows stop the whole list with
            // IllegalStateException.
            if (id.isBlank() || name.isBlank()) throw new IllegalStateException("Invalid note folder");
            result.add(new NoteFolderDto(
                    id,
                    name,
                    row.optBoolean("protectedFolder"),
                    Instant.parse(row.getString("createdAt")),
                    Instant.parse(row.getString("updatedAt"))));
        }
        return List.copyOf(result);
    }
}
