/*
 * Builds sync intervals around a given instant, and every one of them ends 31 days later.
 * Schedules look back one day and device calendars look back one hour, while deviceEventCutoff
 * gives the earliest device event time to keep. Window's constructor rejects null or
 * non-increasing bounds.
 */
package com.cyrotor.secretary.shared;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

/** Time windows used when syncing schedules and device calendars. */
public final class SyncTimeWindows {

    private static final Duration DEVICE_CALENDAR_LOOKBACK = Duration.ofHours(1);
    private static final Duration SCHEDULE_LOOKBACK = Duration.ofDays(1);

    private SyncTimeWindows() {
    }

    public static Window schedules(Instant now) {
        Objects.requireNonNull(now, "now");
        // For example, a now of 10:00 on day 1 gives from 10:00 on day 0 and to 10:00 on day 32.
        return new Window(now.minus(SCHEDULE_LOOKBACK), now.plus(Duration.ofDays(31)));
    }

    public static Window deviceCalendars(Instant now) {
        Objects.requireNonNull(now, "now");
        return new Window(now.minus(DEVICE_CALENDAR_LOOKBACK), now.plus(Duration.ofDays(31)));
    }

    public static Instant deviceEventCutoff(Instant now) {
        return Objects.requireNonNull(now, "now").minus(ProductDefaults.SCHEDULE_PAST_TOLERANCE);
    }

    /**
     * A non-empty time interval; {@code from} must precede {@code to}.
     */
    public record Window(Instant from, Instant to) {

        public Window {
            Objects.requireNonNull(from, "from");
            Objects.requireNonNull(to, "to");
            // Equal bounds are rejected too, so a window is never empty.
            if (!from.isBefore(to)) {
                throw new IllegalArgumentException("sync window must be increasing");
            }
        }
    }
}
