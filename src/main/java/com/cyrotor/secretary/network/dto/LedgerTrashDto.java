/*
 * Turns a JSON array of trashed ledger rows into an unmodifiable list of records, each holding an
 * id, name, shared flag and two parsed instants.
 */
package com.cyrotor.secretary.network.dto;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public record LedgerTrashDto(String id, String name, boolean shared, Instant deletedAt, Instant purgeAt) {
    public static List<LedgerTrashDto> decodeList(JSONArray rows) throws JSONException {
        ArrayList<LedgerTrashDto> result = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            // Missing or mistyped keys throw JSONException from the getters, but a bad timestamp
            // throws DateTimeParseException from Instant.parse instead.
            result.add(new LedgerTrashDto(row.getString("id"), row.getString("name"), row.getBoolean("shared"),
                    Instant.parse(row.getString("deletedAt")),
                    Instant.parse(row.getString("purgeAt"))));
        }
        return List.copyOf(result);
    }
}
