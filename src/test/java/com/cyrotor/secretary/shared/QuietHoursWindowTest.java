package com.cyrotor.secretary.shared;

import static org.junit.Assert.*;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;

import org.junit.Test;

/** Quiet hours: half-open daily window, override until its end, next change. */
public class QuietHoursWindowTest {
    private static final ZoneId UTC = ZoneOffset.UTC;

    private static Instant at(String time) {
        return Instant.parse("2024-05-10T" + time + ":00Z");
    }

    @Test
    public void dailyWindowIsHalfOpenAndWrapsMidnight() {
        assertTrue(QuietHoursWindow.contains("22:00", "08:00", at("23:00"), UTC));
        assertTrue(QuietHoursWindow.contains("22:00", "08:00", at("07:59"), UTC));
        assertFalse(QuietHoursWindow.contains("22:00", "08:00", at("08:00"), UTC));
        assertFalse(QuietHoursWindow.contains("22:00", "08:00", at("12:00"), UTC));
        assertTrue(QuietHoursWindow.contains("09:00", "17:00", at("09:00"), UTC));
        assertFalse(QuietHoursWindow.contains("09:00", "17:00", at("17:00"), UTC));
        assertFalse(QuietHoursWindow.contains("", "08:00", at("07:00"), UTC));
        assertFalse(QuietHoursWindow.contains("08:00", "08:00", at("08:00"), UTC));
    }

    @Test
    public void overrideDecidesUntilItsEnd() {
        assertTrue(QuietHoursWindow.contains("22:00", "08:00", at("13:00"), true, at("12:00"), UTC));
        assertFalse(QuietHoursWindow.contains("22:00", "08:00", at("23:30"), false, at("23:00"), UTC));
        // From its end on, the daily window applies again.
        assertTrue(QuietHoursWindow.contains("22:00", "08:00", at("23:30"), false, at("23:30"), UTC));
    }

    @Test
    public void nextTransitionIsTheNextDailyBoundary() {
        assertEquals(at("22:00"), QuietHoursWindow.nextTransition("22:00", "08:00", at("12:00"), UTC));
        assertEquals(at("08:00").plusSeconds(86400),
                QuietHoursWindow.nextTransition("22:00", "08:00", at("23:30"), UTC));
        assertNull(QuietHoursWindow.nextTransition("", "", at("12:00"), UTC));
        assertNull(QuietHoursWindow.nextTransition("08:00", "08:00", at("12:00"), UTC));
    }

    @Test
    public void overrideChangesAtItsEndOnlyIfTheStateFlips() {
        // Quiet until 13:00, then the daily window (not quiet at 13:00) takes over.
        assertEquals(at("13:00"), QuietHoursWindow.nextTransition("22:00", "08:00", at("13:00"), true, at("12:00"), UTC));
        // Quiet until 23:00, inside the daily window: the next change is its end.
        assertEquals(at("08:00").plusSeconds(86400),
                QuietHoursWindow.nextTransition("22:00", "08:00", at("23:00"), true, at("12:00"), UTC));
    }

    @Test
    public void offsetChangeThatFlipsTheStateIsATransition() {
        // 02:30 does not exist on 31 March 2024 in Berlin: the window starts when clocks jump to 03:00.
        ZoneId berlin = ZoneId.of("Europe/Berlin");
        assertEquals(Instant.parse("2024-03-31T01:00:00Z"),
                QuietHoursWindow.nextTransition("02:30", "06:00", Instant.parse("2024-03-30T23:00:00Z"), berlin));
    }
}
