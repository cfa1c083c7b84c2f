/*
 * Turns a stored timezone string into a ZoneId and reads calendar dates or clock times in it. A
 * null or blank string falls back to the product default zone, while an unparsable one throws
 * IllegalArgumentException. The today overloads replace the clock's zone with the resolved one, so
 * only the clock's instant matters, and they default to the system UTC clock. The session
 * overloads read the string from SessionStore, treating a null session as blank.
 */
package com.cyrotor.secretary.session;

import com.cyrotor.secretary.shared.ProductDefaults;

import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Objects;

/** Resolves the one signed-in account's validated IANA zone into Android calendar dates. */
public final class AccountZones {
    private AccountZones() {}

    public static ZoneId of(String timezone) {
        if (timezone == null || timezone.isBlank()) return ProductDefaults.DEFAULT_TIME_ZONE;
        try {
            // Surrounding whitespace is trimmed first, so " Europe/Paris " resolves like
            // "Europe/Paris".
            return ZoneId.of(timezone.trim());
        } catch (Exception error) {
            throw new IllegalArgumentException("invalid timezone", error);
        }
    }

    public static ZoneId of(SessionStore session) {
        return of(session == null ? null : session.timezone());
    }

    public static LocalDate today(String timezone) {
        return today(timezone, Clock.systemUTC());
    }

    public static LocalDate today(String timezone, Clock clock) {
        Objects.requireNonNull(clock, "clock");
        // Example: 23:30 UTC read in a zone two hours ahead yields the next day's date.
        return LocalDate.now(clock.withZone(of(timezone)));
    }

    public static LocalDate today(SessionStore session) {
        return today(session, Clock.systemUTC());
    }

    public static LocalDate today(SessionStore session, Clock clock) {
        Objects.requireNonNull(clock, "clock");
        return LocalDate.now(clock.withZone(of(session)));
    }

    public static LocalTime localTime(Clock clock, ZoneId zone) {
        Objects.requireNonNull(clock, "clock");
        Objects.requireNonNull(zone, "zone");
        return LocalTime.now(clock.withZone(zone));
    }
}
