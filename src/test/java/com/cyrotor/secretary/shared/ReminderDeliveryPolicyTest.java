package com.cyrotor.secretary.shared;

import static org.junit.Assert.*;

import java.time.Instant;
import java.time.ZoneOffset;

import org.junit.Test;

/** Reminder delivery: the 27-minute retry window and delivery moved past quiet hours. */
public class ReminderDeliveryPolicyTest {
    @Test
    public void retryWindowIsHalfOpenFromTheFireTime() {
        long fire = Instant.parse("2024-05-10T12:00:00Z").toEpochMilli();
        assertTrue(ReminderDeliveryPolicy.withinRetryWindow(fire, fire));
        assertTrue(ReminderDeliveryPolicy.withinRetryWindow(fire, fire + 27 * 60_000 - 1));
        assertFalse(ReminderDeliveryPolicy.withinRetryWindow(fire, fire + 27 * 60_000));
        assertFalse(ReminderDeliveryPolicy.withinRetryWindow(fire, fire - 1));
        // No fire time.
        assertFalse(ReminderDeliveryPolicy.withinRetryWindow(0, 1000));
    }

    @Test
    public void deliveryInsideQuietHoursMovesToTheirEnd() {
        assertEquals(Instant.parse("2024-05-11T08:00:00Z"), ReminderDeliveryPolicy.afterQuietHours(
                Instant.parse("2024-05-10T23:00:00Z"), "22:00", "08:00", ZoneOffset.UTC));
        assertEquals(Instant.parse("2024-05-10T08:00:00Z"), ReminderDeliveryPolicy.afterQuietHours(
                Instant.parse("2024-05-10T07:00:00Z"), "22:00", "08:00", ZoneOffset.UTC));
        Instant noon = Instant.parse("2024-05-10T12:00:00Z");
        assertEquals(noon, ReminderDeliveryPolicy.afterQuietHours(noon, "22:00", "08:00", ZoneOffset.UTC));
    }
}
