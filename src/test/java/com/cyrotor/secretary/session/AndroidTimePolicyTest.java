/*
 * Checks the time helpers behind the reminder picker, the wait postpone and the expiry picker in
 * the New York zone, across daylight-saving changes.
 */
package com.cyrotor.secretary.session;

import static org.junit.Assert.assertEquals;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.junit.Test;

public class AndroidTimePolicyTest {
    private static final ZoneId NY = ZoneId.of("America/New_York");

    /**
     * Reads a New York wall-clock time and turns it into an instant.
     */
    private static Instant at(String local) {
        return LocalDateTime.parse(local).atZone(NY).toInstant();
    }

    @Test
    public void reminderSeedIsAnHourLaterOnTheMinute() {
        // One hour on from 09:15:42.5 gives 10:15, with seconds and fraction dropped.
        assertEquals(LocalDateTime.parse("2024-05-01T10:15"),
                AndroidTimePolicy.reminderPickerSeed(at("2024-05-01T09:15:42.5"), NY));
    }

    @Test
    public void postponeAddsTwentyFourHoursAcrossDst() {
        // Spring-forward falls within the 24 hours, so exactly 24 elapsed hours after 12:00 reads
        // 13:00 on the wall clock.
        assertEquals(LocalDateTime.parse("2024-03-10T13:00"), ZonedDateTime.ofInstant(
                AndroidTimePolicy.postponeWait(at("2024-03-09T12:00")), NY).toLocalDateTime());
    }

    @Test
    public void expirySeedKeepsWallClockAcrossDst() {
        // One month on keeps the wall time 12:34, even though the clock shift falls in between;
        // seconds are dropped.
        assertEquals(LocalDateTime.parse("2024-03-31T12:34"),
                AndroidTimePolicy.expiryPickerSeed(at("2024-03-01T12:34:56"), NY));
    }
}
