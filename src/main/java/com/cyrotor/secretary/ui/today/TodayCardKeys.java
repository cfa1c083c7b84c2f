/*
 * Builds a card key from the kind name, a colon and the trimmed id, or returns an empty string
 * when the card, its kind or its id is missing or blank.
 */
package com.cyrotor.secretary.ui.today;

/** Shared identity key for a desk card. */
public final class TodayCardKeys {

    private TodayCardKeys() {}

    public static String key(TodayCard item) {
        if (item == null) return "";
        String id = item.id() == null ? "" : item.id().trim();
        if (item.kind() == null || id.isBlank()) return "";
        return item.kind().name() + ":" + id;
    }
}
