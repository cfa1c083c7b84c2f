/*
 * Decides whether an instant falls inside a daily quiet window given as ISO local-time strings,
 * and finds the next instant where that answer flips. The window includes its start and excludes
 * its end. It wraps past midnight when the start is later than the end, and it is empty when
 * either bound is blank or both are equal. An optional override forces a fixed answer until
 * overrideUntil. The override variants check that first and otherwise defer to the plain window
 * methods, which all rely on containsLocalTime.
 */
package com.cyrotor.secretary.shared;

import j$.time.DesugarLocalTime;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;

public final class QuietHoursWindow {
    private QuietHoursWindow() {
    }

    public static boolean contains(String start, String end, Instant overrideUntil,
            boolean overrideActive, Instant instant, ZoneId zone) {
        // Before overrideUntil the override flag decides outright; at or after it, the configured
        // window decides.
        if (overrideUntil != null && instant.isBefore(overrideUntil)) {
            return overrideActive;
        }
        return contains(start, end, instant, zone);
    }

    public static Instant nextTransition(String start, String end, Instant overrideUntil,
                                         boolean overrideActive, Instant after, ZoneId zone) {
        if (overrideUntil != null && after.isBefore(overrideUntil)) {
            // When the override ends at overrideUntil, the window's own state there may differ
            // from the forced state. If it does, that instant is itself a flip; if not, the search
            // continues strictly after it.
            boolean overrideActiveAt = contains(start, end, overrideUntil, zone);
            return overrideActiveAt != overrideActive
                    ? overrideUntil
                    : nextTransition(start, end, overrideUntil, zone);
        }
        return nextTransition(start, end, after, zone);
    }

    /**
     * Returns null for an empty window, because the state can then never change.
     */
    public static Instant nextTransition(String start, String end, Instant after, ZoneId zone) {
        if (start == null || start.isBlank() || end == null || end.isBlank()) {
            return null;
        }
        LocalTime from = LocalTime.parse(start);
        LocalTime to = LocalTime.parse(end);
        if (from.equals(to)) {
            return null;
        }
        Instant boundary = null;
        var localDate = after.atZone(zone).toLocalDate();
        // Check both daily boundaries over three days, using both offsets when a local time falls in an overlap.
        for (int day = 0; day < 3; day++) {
            for (LocalTime time : new LocalTime[] { from, to }) {
                var candidateZoned = localDate.plusDays(day).atTime(time).atZone(zone);
                for (Instant candidate : new Instant[] {
                        candidateZoned.toInstant(), candidateZoned.withLaterOffsetAtOverlap().toInstant() }) {
                    // Only instants strictly after 'after' count, so a boundary exactly at 'after'
                    // is skipped and a later one is returned.
                    if (!candidate.isAfter(after)) {
                        continue;
                    }
                    // A candidate counts only if the state one nanosecond earlier differs, which
                    // drops times that resolved to an instant with no real flip. The earliest
                    // surviving candidate is kept.
                    if (contains(start, end, candidate.minusNanos(1), zone)
                            != contains(start, end, candidate, zone)
                            && (boundary == null || candidate.isBefore(boundary))) {
                        boundary = candidate;
                    }
                }
            }
        }
        // An offset change of the zone can itself move an instant into or out of the window.
        var zoneTransition = zone.getRules().nextTransition(after);
        if (zoneTransition != null && (boundary == null || zoneTransition.getInstant().isBefore(boundary))
                && contains(start, end, zoneTransition.getInstant().minusNanos(1), zone)
                != contains(start, end, zoneTransition.getInstant(), zone)) {
            return zoneTransition.getInstant();
        }
        return boundary;
    }

    public static boolean contains(String start, String end, Instant instant, ZoneId zone) {
        return containsLocalTime(start, end, DesugarLocalTime.ofInstant(instant, zone));
    }

    /**
     * A preferred time outside the window is kept, and one inside is moved to the window end. With
     * 22:00–08:00, 23:00 becomes 08:00, 12:00 stays 12:00, and null stays null.
     */
    public static LocalTime outsideDailyWindow(String start, String end, LocalTime preferredTime) {
        if (preferredTime == null) {
            return null;
        }
        if (!containsLocalTime(start, end, preferredTime)) {
            return preferredTime;
        }
        return LocalTime.parse(end);
    }

    private static boolean containsLocalTime(String start, String end, LocalTime time) {
        if (start == null || start.isBlank() || end == null || end.isBlank() || time == null) {
            return false;
        }
        LocalTime from = LocalTime.parse(start);
        LocalTime to = LocalTime.parse(end);
        if (from.equals(to)) {
            return false;
        }
        if (from.isBefore(to)) {
            return !time.isBefore(from) && time.isBefore(to);
        }
        // In a wrapping window such as 22:00–08:00, 23:30 and 07:59 are inside, but 08:00 and
        // 12:00 are not.
        return !time.isBefore(from) || time.isBefore(to);
    }
}
