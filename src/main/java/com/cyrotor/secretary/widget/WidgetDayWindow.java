/*
 * Computes the account-zone date for an instant, plus the epoch-millisecond starts of that day,
 * the next day and the day after, which bound half-open ranges for today and tomorrow.
 */
package com.cyrotor.secretary.widget;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Objects;

public record WidgetDayWindow(LocalDate today, long fromMillis, long toMillis, long tomorrowToMillis) {
    public static WidgetDayWindow from(Instant now, ZoneId zone) {
        Objects.requireNonNull(now, "now");
        Objects.requireNonNull(zone, "zone");
        LocalDate today = now.atZone(zone).toLocalDate();
        return new WidgetDayWindow(today, startOfDay(today, zone), startOfDay(today.plusDays(1), zone), startOfDay(today.plusDays(2), zone));
    }

    /**
     * Uses the zone's real start of day, so a day is not assumed to last exactly 24 hours across
     * offset changes.
     */
    private static long startOfDay(LocalDate day, ZoneId zone) {
        return day.atStartOfDay(zone).toInstant().toEpochMilli();
    }
}
