/*
 * Checks the values PeopleMeta computes for the people list against one fixed today: days until
 * the next birthday, whole days a wait has lasted in a given zone, and search matching. The cases
 * expect unparseable dates to give -1 rather than throw.
 */
package com.cyrotor.secretary.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;

import org.junit.Test;

/** People list values: days to a birthday, days waited, search. */
public class PeopleMetaTest {
    private final LocalDate today = LocalDate.of(2027, 5, 14);

    @Test
    public void birthdayCountsToItsNextOccurrence() {
        // A time suffix is ignored, and the birthday itself counts as 0. Since the 13th has
        // already passed this year, the next one is a year away; that span holds no 29 February,
        // so it is 365 days. Slashed input gives -1.
        assertEquals(0, PeopleMeta.daysUntilBirthday("1990-05-14T08:00", today));
        assertEquals(1, PeopleMeta.daysUntilBirthday("1990-05-15", today));
        assertEquals(365, PeopleMeta.daysUntilBirthday("1990-05-13", today));
        assertEquals(-1, PeopleMeta.daysUntilBirthday("1990/05/14", today));
    }

    @Test
    public void leapDayBirthdayIsFeb28OnlyInCommonYears() {
        // In a year without 29 February the birthday falls on 28 February, so that day counts as
        // 0. From 1 March the next one is 29 February of the leap year, 365 days on.
        assertEquals(0, PeopleMeta.daysUntilBirthday("2000-02-29", LocalDate.of(2027, 2, 28)));
        assertEquals(365, PeopleMeta.daysUntilBirthday("2000-02-29", LocalDate.of(2027, 3, 1)));
    }

    @Test
    public void waitedDaysAreZoneDaysNeverNegative() {
        // 20:00 UTC is 04:00 the next day in Shanghai (UTC+8), so there it is one day before today
        // but two days in UTC. A creation time after today clamps to 0, and a bare date without a
        // time gives -1.
        String created = "2027-05-12T20:00:00Z";
        assertEquals(1, PeopleMeta.waitedDays(created, today, ZoneId.of("Asia/Shanghai")));
        assertEquals(2, PeopleMeta.waitedDays(created, today, ZoneOffset.UTC));
        assertEquals(0, PeopleMeta.waitedDays("2027-06-01T00:00:00Z", today, ZoneOffset.UTC));
        assertEquals(-1, PeopleMeta.waitedDays("2027-05-12", today, ZoneOffset.UTC));
    }

    @Test
    public void searchIsTrimmedCaseFreeBlankMatchesAll() {
        // A blank query matches even with no fields. The query is trimmed and compared without
        // case, and null fields are skipped.
        assertTrue(PeopleMeta.matches(" ", (String[]) null));
        assertTrue(PeopleMeta.matches(" WANG ", null, "Xiao Wang"));
        assertFalse(PeopleMeta.matches("li", "Xiao Wang", null));
    }
}
