/*
 * Decodes one page of operation history and checks it against its selection scope, in which every
 * item's operationId must appear in matchingIds.
 */
package com.cyrotor.secretary.assistant;

import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public record OperationHistoryPageDto(List<OperationDto> items, List<String> matchingIds,
                                      int page, boolean hasMore) {
    public static OperationHistoryPageDto decode(JSONObject value) throws Exception {
        final var items = OperationDto.decodeList(value.getJSONArray("items"));
        JSONArray rawIds = value.getJSONArray("matchingIds");
        // Insertion order is kept. add returning false marks a repeated id, which fails the decode
        // in the same way as a blank or non-string entry.
        var ids = new LinkedHashSet<String>();
        for (int index = 0; index < rawIds.length(); index++) {
            Object raw = rawIds.get(index);
            if (!(raw instanceof String text) || text.isBlank() || !ids.add(text)) {
                throw new IllegalStateException("Invalid history selection scope");
            }
        }
        Object pageValue = value.get("page");
        // A fractional page such as 2.5 fails because it differs from its int value 2, and a value
        // beyond int range fails the same comparison. A value of 2.0 is accepted, and negative
        // pages are rejected.
        if (!(pageValue instanceof Number page)
                || page.doubleValue() != page.intValue() || page.intValue() < 0) {
            throw new IllegalStateException("Invalid history page");
        }
        Object hasMoreValue = value.get("hasMore");
        if (!(hasMoreValue instanceof Boolean hasMore)) {
            throw new IllegalStateException("Invalid history continuation");
        }
        if (items.stream().anyMatch(item -> !ids.contains(item.operationId()))) {
            throw new IllegalStateException("History row is outside its selection scope");
        }
        return new OperationHistoryPageDto(items, List.copyOf(ids), page.intValue(), hasMore);
    }
}
