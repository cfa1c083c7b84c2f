/*
 * Decodes a conflict-resolution payload into a record: an optional conflict, decoded by
 * ScheduleDto.Conflict.decode, a revision string, and a list of options. Unlike the checklist
 * DTOs, it uses org.json's throwing getters, so a missing or wrongly typed key raises
 * JSONException, and extra keys are ignored. Each option needs five strings and four instants
 * parsed by Instant.parse.
 */
package com.cyrotor.secretary.network.dto;

import java.time.Instant;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public record ConflictResolutionDto(ScheduleDto.Conflict conflict, String revision, List<Option> options) {
    public record Option(String scheduleId,String title,Instant originalStart,Instant originalEnd,Instant startAt,
                         Instant endAt,String keptTitle) {}
    public static ConflictResolutionDto decode(JSONObject j) throws JSONException {
        var os = new java.util.ArrayList<Option>();
        // getJSONArray throws when "options" is missing; an empty array gives an empty list.
        var arr = j.getJSONArray("options");
        for (int i = 0; i < arr.length(); i++) {
            var o = arr.getJSONObject(i); os.add(new Option(o.getString("scheduleId"),o.getString("title"),
              Instant.parse(o.getString("originalStart")),Instant.parse(o.getString("originalEnd")),
              Instant.parse(o.getString("startAt")),Instant.parse(o.getString("endAt")),o.getString("keptTitle")));
            }
        // isNull is true both for an explicit JSON null and for an absent key, so either one gives
        // a null conflict; revision is still required.
        return new ConflictResolutionDto(j.isNull("conflict")?null:ScheduleDto.Conflict.decode(j.getJSONObject("conflict")),
          j.getString("revision"),List.copyOf(os));
    }
}
