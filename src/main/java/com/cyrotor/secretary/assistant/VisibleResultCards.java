package com.cyrotor.secretary.assistant;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Selects which action cards of a turn are shown. */
public final class VisibleResultCards {
    private VisibleResultCards() {
    }

    /** Drops QUERY cards. Cards naming the same result object collapse into one: the later card
     *  replaces the earlier one at its position. Cards without a result object are all kept. */
    public static List<AssistantActionCardDto> from(List<AssistantActionCardDto> cards) {
        Map<String, Integer> firstIndex = new LinkedHashMap<>();
        List<AssistantActionCardDto> out = new ArrayList<>();
        for (AssistantActionCardDto card : cards) {
            if ("QUERY".equals(card.operation())) continue;
            // Only cards with both a result type and a result id can collapse; all others get an
            // empty key and are kept.
            String key = card.resultType().isBlank() || card.resultId().isBlank()
                ? ""
                : card.resultType() + ":" + card.resultId();
            Integer old = key.isBlank() ? null : firstIndex.get(key);
            if (old == null) {
                // Stores the index in out, not in the input, because skipped QUERY cards shift
                // positions.
                if (!key.isBlank()) firstIndex.put(key, out.size());
                out.add(card);
            } else {
                // Replace in place so the original card order is kept.
                out.set(old, card);
            }
        }
        // Returns an unmodifiable copy. List.copyOf throws if any card is null.
        return List.copyOf(out);
    }
}
