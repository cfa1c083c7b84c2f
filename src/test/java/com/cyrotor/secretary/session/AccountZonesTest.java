/*
 * Checks how AccountZones turns an account's zone text into a ZoneId, and how it takes today's
 * date and the time of day in that zone.
 */
package com.cyrotor.secretary.session;

import static org.junit.Assert.*;

import com.cyrotor.secretary.shared.ProductDefaults;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;

import org.junit.Test;

public class AccountZonesTest {
    @Test
    public void blankZoneFallsBackButUnknownThrows() {
        // Blank and null fall back to the product default, and surrounding spaces are trimmed. An
        // unknown region throws IllegalArgumentException rather than falling back.
        assertEquals(ProductDefaults.DEFAULT_TIME_ZONE, AccountZones.of(" "));
        assertEquals(ProductDefaults.DEFAULT_TIME_ZONE, AccountZones.of((String) null));
        assertEquals(ZoneId.of("Europe/Paris"), AccountZones.of(" Europe/Paris "));
        assertThrows(IllegalArgumentException.class, () -> AccountZones.of("Mars/Base"));
    }

    @Test
    public void todayIsTakenInTheAccountZone() {
        // The instant is 20:00 UTC. Tokyo at UTC+9 is at 05:00 on the next day, so its date is one
        // day ahead of UTC's and its time is 05:00. The clock's own -5 offset plays no part.
        Clock clock = Clock.fixed(Instant.parse("2024-01-01T20:00:00Z"), ZoneOffset.ofHours(-5));
        assertEquals(LocalDate.parse("2024-01-02"), AccountZones.today("Asia/Tokyo", clock));
        assertEquals(LocalDate.parse("2024-01-01"), AccountZones.today("UTC", clock));
        assertEquals(LocalTime.of(5, 0), AccountZones.localTime(clock, ZoneId.of("Asia/Tokyo")));
    }
}
