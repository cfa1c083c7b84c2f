/*
 * Classifies reminders as timed or informational by source, and decides retry eligibility and
 * delivery instants. Informational reminders are placed at a morning time on their date. They are
 * then moved out of quiet hours using QuietHoursWindow, which also decides whether any move is
 * needed.
 */
package com.cyrotor.secretary.shared;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;

public final class ReminderDeliveryPolicy {
    public static final int RETRY_INTERVAL_SECONDS = 300;
    public static final int RING_SECONDS = 180;
    public static final int MAX_RETRY_ATTEMPTS = 3;
    public static final int RETRY_WINDOW_SECONDS = 1620;

    public enum Kind {
        TIMED,
        INFORMATION
    }

    /**
     * All-day items are always INFORMATION; a null source is read as empty and so gives TIMED
     * unless all-day.
     */
    public static Kind forSource(String source, boolean allDay) {
        if (allDay) {
            return Kind.INFORMATION;
        }
        return switch (source == null ? "" : source) {
            case "OCCASION", "EXPIRY", "PLAN", "ICS", "ANDROID", "WAIT" ->
                    Kind.INFORMATION;
            default -> Kind.TIMED;
        };
    }

    // Both arguments are epoch milliseconds.
    public static boolean withinRetryWindow(long originalFireAt, long now) {
        // The window is [fire, fire + 1,620,000 ms); a zero or negative fire time never qualifies,
        // and neither does a now before the fire time.
        return originalFireAt > 0
                && now >= originalFireAt
                && now - originalFireAt < RETRY_WINDOW_SECONDS * 1000L;
    }

    public static Instant informationTime(LocalDate date, LocalTime morning,
                                          String quietStart, String quietEnd, ZoneId zone) {
        Instant scheduled = date.atTime(morning).atZone(zone).toInstant();
        return afterQuietHours(scheduled, quietStart, quietEnd, zone);
    }

    public static Instant afterQuietHours(Instant scheduled, String quietStart,
                                          String quietEnd, ZoneId zone) {
        // Returns the instant unchanged when it falls outside quiet hours or when the window is
        // empty or blank.
        if (!QuietHoursWindow.contains(quietStart, quietEnd, scheduled, zone)) {
            return scheduled;
        }
        var scheduledTime = scheduled.atZone(zone);
        // Moves to the quiet end on the same local date, or to the next day if that is not later.
        // With 22:00–08:00, 23:00 becomes 08:00 the next day, while 07:00 becomes 08:00 the same
        // day.
        var delivery = scheduledTime.toLocalDate().atTime(LocalTime.parse(quietEnd)).atZone(zone);
        if (!delivery.toInstant().isAfter(scheduled)) {
            delivery = delivery.plusDays(1);
        }
        return delivery.toInstant();
    }

    private ReminderDeliveryPolicy() {
    }
}
