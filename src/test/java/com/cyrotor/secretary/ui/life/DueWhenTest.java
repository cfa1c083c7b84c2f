/*
 * Tests text helpers for due values: date and dateTime format a stored date or instant against
 * today's date in a zone, and daysUntil counts days. The first pattern is used within today's year
 * and the second for any other year. Values that cannot be read, and patterns that cannot be
 * parsed, give empty text or null instead of throwing.
 */
package com.cyrotor.secretary.ui.life;

import static com.cyrotor.secretary.ui.life.DueWhen.*;
import static org.junit.Assert.*;

import java.time.*;

import org.junit.Test;

public class DueWhenTest {
    static final ZoneId SH = ZoneId.of("Asia/Shanghai");
    static final LocalDate TODAY = LocalDate.of(2026, 3, 5);

    @Test
    public void dateShowsYearOnlyWhenOtherAndInstantsResolveInZone() {
        // 20:00 UTC is 04:00 the next day at UTC+8, so the day shown is March 6.
        assertEquals("3-6", date("2026-03-05T20:00:00Z", SH, TODAY, "M-d", "y-M-d"));
        // With no zone, the day shown matches the UTC date of the instant.
        assertEquals("3-5", date("2026-03-05T20:00:00Z", null, TODAY, "M-d", "y-M-d"));
        // The year 2027 is not today's 2026, so the year pattern is used, and text after the date
        // is ignored.
        assertEquals("2027-1-2", date("2027-01-02 extra", SH, TODAY, "M-d", "y-M-d"));
    }

    @Test
    public void unreadableValuesOrPatternsGiveEmptyText() {
        assertEquals("", date("soon", SH, TODAY, "M-d", "y-M-d"));
        // The brace is reserved in java.time patterns, so this pattern cannot be built.
        assertEquals("", date("2026-03-05", SH, TODAY, "M-d {", "y-M-d"));
        // A date-only value has no time of day to format.
        assertEquals("", dateTime("2026-03-05", SH, TODAY, "M-d", "y-M-d", "HH:mm"));
    }

    @Test
    public void dateTimeFormatsTheInstantInTheZone() {
        // 15:30 UTC is 23:30 at UTC+8 on the same day, in 2025, so the year pattern is used.
        assertEquals("2025-12-31 23:30", dateTime("2025-12-31T15:30:00Z", SH, TODAY, "M-d", "y-M-d", "HH:mm"));
    }

    @Test
    public void daysUntilCountsCalendarDaysAndIsNullWhenUnknown() {
        // March 4 is one calendar day before today's March 5.
        assertEquals(Long.valueOf(-1), daysUntil("2026-03-04", SH, TODAY));
        assertNull(daysUntil("x", SH, TODAY));
    }
}
