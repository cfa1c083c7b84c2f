package com.cyrotor.secretary.network.dto;

import com.cyrotor.secretary.ui.life.EventMemoryStatusDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An event the secretary remembers about a person: what was to be done (actionText), what came of
 * it (resultText) and the words it came from. Unknown keys are rejected; only id, status and
 * statusLabel are required.
 */
public record EventMemoryDto(
        String id,
        String personId,
        String actionText,
        String resultText,
        String sourceText,
        EventMemoryStatusDto.Status status,
        String statusLabel) {
    private static final Set<String> FIELDS = Set.of("id", "personId", "actionText", "resultText",
            "sourceText", "status", "statusLabel");
    private static final Set<String> NULLABLE = Set.of("personId", "actionText", "resultText",
            "sourceText");

    public static EventMemoryDto decode(JSONObject value) {
        ResponseFields.require(value, FIELDS, NULLABLE, "event memory");
        return new EventMemoryDto(
                StrictJsonDto.nonBlank(value, "id", "event memory"),
                StrictJsonDto.optionalString(value, "personId", "event memory"),
                StrictJsonDto.optionalString(value, "actionText", "event memory"),
                StrictJsonDto.optionalString(value, "resultText", "event memory"),
                StrictJsonDto.optionalString(value, "sourceText", "event memory"),
                EventMemoryStatusDto.require(value, "status", "event memory"),
                StrictJsonDto.string(value, "statusLabel", "event memory"));
    }

    /** Any bad row fails the whole list, naming its index. */
    public static List<EventMemoryDto> decodeList(JSONArray values) {
        if (values == null) throw new IllegalStateException("event memory list is missing");
        List<EventMemoryDto> result = new ArrayList<>(values.length());
        for (int index = 0; index < values.length(); index++) {
            try {
                result.add(decode(values.optJSONObject(index)));
            } catch (RuntimeException error) {
                throw new IllegalStateException(
                        "event memory list contains an invalid row at " + index, error);
            }
        }
        return List.copyOf(result);
    }
}
