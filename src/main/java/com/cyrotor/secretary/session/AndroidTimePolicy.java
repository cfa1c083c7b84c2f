/*
 * Computes default times relative to the current instant: a reminder start one hour ahead, a wait
 * postponed by one day, and picker seeds in the account zone. Seeds are truncated to whole minutes
 * so pickers open on a clean minute value.
 */
package com.cyrotor.secretary.session;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Objects;

/** Produces account-local time defaults that lie after the current time. */
public final class AndroidTimePolicy {
    private static final Duration REMINDER_LEAD = Duration.ofHours(1);
    private static final Duration WAIT_POSTPONE = Duration.ofDays(1);
    private static final Duration EXPIRY_PICKER_LEAD = Duration.ofDays(30);

    private AndroidTimePolicy() {}

    public static Instant reminderStart(Instant now) {
        return Objects.requireNonNull(now, "current time is required").plus(REMINDER_LEAD);
    }

    /**
     * Example: now at 10:15:42 local gives a seed of 11:15:00.
     */
    public static LocalDateTime reminderPickerSeed(Instant now, ZoneId zone) {
        return Objects.requireNonNull(now, "current time is required").plus(REMINDER_LEAD)
                .atZone(Objects.requireNonNull(zone, "account timezone is required"))
                .toLocalDateTime()
                .withSecond(0)
                .withNano(0);
    }

    /**
     * Adds exactly 24 hours to the instant, not one calendar day in a zone.
     */
    public static Instant postponeWait(Instant now) {
        return Objects.requireNonNull(now, "current time is required").plus(WAIT_POSTPONE);
    }

    /**
     * The 30 days are added to the local date-time, not the instant, so a daylight-saving change
     * in between keeps the same wall-clock time.
     */
    public static LocalDateTime expiryPickerSeed(Instant now, ZoneId zone) {
        return Objects.requireNonNull(now, "current time is required")
                .atZone(Objects.requireNonNull(zone, "account timezone is required"))
                .toLocalDateTime()
                .plus(EXPIRY_PICKER_LEAD)
                .withSecond(0)
                .withNano(0);
    }
}
