package com.cyrotor.secretary.ui.life;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

/** Formats due values as calendar days and times in a given zone. */
public final class DueWhen {
    private DueWhen() {}

    /** Formats the value's calendar day, with the year only when it differs from today's. */
    public static String date(String raw, ZoneId zone, LocalDate today, String sameYearPattern, String otherYearPattern) {
        LocalDate day = day(raw, zone);
        // A value or today that cannot be read formats as an empty string.
        String pattern = day == null || today == null
                ? null
                : day.getYear() == today.getYear() ? sameYearPattern : otherYearPattern;
        if (pattern == null || pattern.isBlank()) return "";
        // An invalid pattern throws from ofPattern; it is caught here and yields "".
        try { return day.format(DateTimeFormatter.ofPattern(pattern)); }
        catch (Exception ignored) { return ""; }
    }

    /** Formats the instant in the given zone as date and time. */
    public static String dateTime(String raw, ZoneId zone, LocalDate today, String sameYearPattern, String otherYearPattern, String timePattern) {
        Instant value = instant(raw);
        if (value == null || zone == null || today == null) return "";
        if (timePattern == null || timePattern.isBlank()) return "";
        LocalDate day = value.atZone(zone).toLocalDate();
        String datePattern = day.getYear() == today.getYear() ? sameYearPattern : otherYearPattern;
        if (datePattern == null || datePattern.isBlank()) return "";
        try {
            // The zone is required because an Instant has no calendar fields of its own.
            return DateTimeFormatter.ofPattern(datePattern + " " + timePattern)
                    .withZone(zone)
                    .format(value);
        } catch (Exception ignored) { return ""; }
    }

    /** Whole days from today to the value's calendar day. */
    public static Long daysUntil(String raw, ZoneId zone, LocalDate today) {
        LocalDate day = day(raw, zone);
        // The result is negative for past days: yesterday gives -1. It is null when either day is
        // unknown.
        return day == null || today == null ? null : ChronoUnit.DAYS.between(today, day);
    }

    /** Instants resolve to their day in the zone; other values are read as an ISO date prefix. */
    static LocalDate day(String raw, ZoneId zone) {
        Instant instant = instant(raw);
        // With no zone, an instant string falls through and yields the date written in its text.
        if (instant != null && zone != null) return instant.atZone(zone).toLocalDate();
        if (raw == null || raw.isBlank()) return null;
        try {
            String value = raw.trim();
            int time = value.indexOf('T');
            // Keeps the text before 'T', then at most the first 10 characters, so trailing text
            // after a yyyy-MM-dd date is ignored.
            if (time > 0) value = value.substring(0, time);
            if (value.length() >= 10) value = value.substring(0, 10);
            return LocalDate.parse(value);
        } catch (Exception ignored) { return null; }
    }

    /**
     * Only ISO-8601 instant text parses; anything else is null.
     */
    static Instant instant(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            return Instant.parse(raw.trim());
        } catch (Exception ignored) {
            return null;
        }
    }
}
