package com.cyrotor.secretary.shared;

import static org.junit.Assert.*;

import java.time.Instant;

import org.junit.Test;

/** Sync windows: schedules one day back, device calendars one hour back, both 31 days ahead. */
public class SyncTimeWindowsTest {
    private static final Instant NOW = Instant.parse("2024-05-10T12:00:00Z");

    @Test
    public void windowsReachTheirLookbackAndHorizon() {
        assertEquals(new SyncTimeWindows.Window(Instant.parse("2024-05-09T12:00:00Z"),
                Instant.parse("2024-06-10T12:00:00Z")), SyncTimeWindows.schedules(NOW));
        assertEquals(new SyncTimeWindows.Window(Instant.parse("2024-05-10T11:00:00Z"),
                Instant.parse("2024-06-10T12:00:00Z")), SyncTimeWindows.deviceCalendars(NOW));
        assertEquals(Instant.parse("2024-05-10T11:55:00Z"), SyncTimeWindows.deviceEventCutoff(NOW));
    }

    @Test
    public void windowMustBeIncreasing() {
        assertThrows(IllegalArgumentException.class, () -> new SyncTimeWindows.Window(NOW, NOW));
        assertThrows(IllegalArgumentException.class, () -> new SyncTimeWindows.Window(NOW, NOW.minusSeconds(1)));
    }
}
