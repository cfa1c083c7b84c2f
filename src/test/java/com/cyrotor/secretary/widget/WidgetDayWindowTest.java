package com.cyrotor.secretary.widget;

import static org.junit.Assert.*;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Test;

/** The widget's today/tomorrow ranges start at the account zone's real midnights. */
public class WidgetDayWindowTest {
    private static final ZoneId NEW_YORK = ZoneId.of("America/New_York");

    @Test
    public void todayIsTheAccountZoneDate() {
        // 03:00 UTC on 10 March is still the evening of 9 March in New York.
        var window = WidgetDayWindow.from(Instant.parse("2024-03-10T03:00:00Z"), NEW_YORK);
        assertEquals(LocalDate.of(2024, 3, 9), window.today());
        assertEquals(Instant.parse("2024-03-09T05:00:00Z").toEpochMilli(), window.fromMillis());
    }

    @Test
    public void daysFollowOffsetChanges() {
        // Clocks spring forward on 10 March 2024: that day lasts 23 hours.
        var window = WidgetDayWindow.from(Instant.parse("2024-03-10T16:00:00Z"), NEW_YORK);
        assertEquals(Instant.parse("2024-03-10T05:00:00Z").toEpochMilli(), window.fromMillis());
        assertEquals(Instant.parse("2024-03-11T04:00:00Z").toEpochMilli(), window.toMillis());
        assertEquals(Instant.parse("2024-03-12T04:00:00Z").toEpochMilli(), window.tomorrowToMillis());
    }
}
