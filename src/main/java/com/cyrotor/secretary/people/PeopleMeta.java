/*
 * Computes small values from people fields using only plain strings and dates: days to the next
 * birthday, days waited since a timestamp, a case-insensitive substring search, and a
 * one-character initial. Both day methods catch any parse failure and return -1.
 */
package com.cyrotor.secretary.people;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

/** Pure derivations over people fields. */
public final class PeopleMeta {
    private PeopleMeta() {}

    /** Days from today to the next birthday; unknown/invalid returns -1. */
    public static int daysUntilBirthday(String birthday, LocalDate today) {
        if (birthday == null || birthday.isBlank() || today == null) return -1;
        try {
            // Only the first 10 characters are used, so a value like "1990-05-20T08:00" still
            // parses as a date. Example: today 2024-06-01 and birthday 1990-05-20 give 2024-05-20,
            // which is past, so the result is 2025-05-20, 353 days away. A birthday that falls
            // today returns 0.
            LocalDate date = LocalDate.parse(birthday.length() >= 10 ? birthday.substring(0, 10) : birthday);
            // withYear turns a Feb 29 birthday into Feb 28 in non-leap years.
            LocalDate next = date.withYear(today.getYear());
            if (next.isBefore(today)) next = date.withYear(today.getYear() + 1);
            return (int) ChronoUnit.DAYS.between(today, next);
        } catch (Exception invalid) {
            return -1;
        }
    }

    /** Whole days waited since createdAt in the supplied zone; bad input returns -1. */
    public static int waitedDays(String createdAt, LocalDate today, ZoneId zone) {
        if (createdAt == null || createdAt.isBlank() || today == null || zone == null) return -1;
        try {
            LocalDate created = Instant.parse(createdAt).atZone(zone).toLocalDate();
            // The date is taken in the given zone, and a createdAt in the future clamps to 0
            // rather than going negative.
            return Math.max(0, (int) ChronoUnit.DAYS.between(created, today));
        } catch (Exception invalid) {
            return -1;
        }
    }

    public static boolean matches(String query, String... fields) {
        // A blank query matches every record, even one with no fields.
        if (query == null || query.isBlank()) return true;
        // Only the query is trimmed; each field is lowercased and searched as it is.
        String needle = query.trim().toLowerCase();
        if (fields == null) return false;
        for (String field : fields) {
            if (field != null && field.toLowerCase().contains(needle)) return true;
        }
        return false;
    }

    public static String initial(String name, String fallback) {
        if (name == null || name.isBlank()) return fallback == null ? "" : fallback;
        // Returns the first UTF-16 unit unchanged; a non-blank name never uses the fallback.
        return name.substring(0, 1);
    }
}
