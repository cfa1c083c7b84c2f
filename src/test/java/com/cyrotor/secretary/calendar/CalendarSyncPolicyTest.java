/*
 * Checks CalendarSyncPolicy. eventOrigin builds an origin URI from an account and a schedule,
 * ownedSchedule recovers the schedule only for that same account, and shouldPullEvent skips only
 * well-formed origins the app wrote. sameValues compares two JSON event snapshots field by field,
 * and a deleted marker matches only another deleted marker.
 */
package com.cyrotor.secretary.calendar;

import static org.junit.Assert.*;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/** Device calendar sync: events this app wrote carry its origin and are not pulled back; value comparison. */
public class CalendarSyncPolicyTest {
    private static final String ACCOUNT = "0a3e5b1c-1111-4222-8333-444455556666";
    private static final String SCHEDULE = "7f000000-aaaa-4bbb-8ccc-dddd00000001";
    private static final String OTHER = "0a3e5b1c-1111-4222-8333-444455557777";

    @Test
    public void ownOriginIsRecognisedAndNotPulled() {
        String uri = CalendarSyncPolicy.eventOrigin(ACCOUNT, SCHEDULE);
        assertTrue(uri.startsWith(CalendarSyncPolicy.accountOriginPrefix(ACCOUNT)));
        assertFalse(CalendarSyncPolicy.shouldPullEvent(uri));
        // The account in the URI must match: the same URI checked against another account yields
        // an empty string.
        assertEquals(SCHEDULE, CalendarSyncPolicy.ownedSchedule(uri, ACCOUNT));
        assertEquals("", CalendarSyncPolicy.ownedSchedule(uri, OTHER));
        // A schedule id such as x is refused with IllegalArgumentException before any URI is
        // built.
        assertThrows(IllegalArgumentException.class, () -> CalendarSyncPolicy.eventOrigin(ACCOUNT, "x"));
    }

    @Test
    public void foreignOrMalformedOriginIsPulled() {
        String uri = CalendarSyncPolicy.eventOrigin(ACCOUNT, SCHEDULE);
        // A null or blank value, a foreign web URI, an own origin with a query or an extra
        // segment, a non-UUID schedule and a URI with user info all count as foreign. Each is
        // pulled and owns no schedule.
        for (String foreign : new String[] {null, " ", "https://example.org/e/1", uri + "?x=1", uri + "/extra",
                "allsec://calendar/" + ACCOUNT + "/not-a-uuid", "allsec://u@calendar/" + ACCOUNT + "/" + SCHEDULE}) {
            assertTrue(foreign, CalendarSyncPolicy.shouldPullEvent(foreign));
            assertEquals("", CalendarSyncPolicy.ownedSchedule(foreign, ACCOUNT));
        }
    }

    @Test
    public void sameValuesComparesEveryMutableFieldExactly() throws Exception {
        String base = "{title:'T',detail:'d',location:'',startAt:1700000000000,dueAt:1700000360000}";
        assertTrue(CalendarSyncPolicy.sameValues(new JSONObject(base), new JSONObject(base)));
        // Only dueAt differs, by 60000 ms (1700000420000 minus 1700000360000), and that alone
        // makes the snapshots unequal.
        assertFalse(CalendarSyncPolicy.sameValues(new JSONObject(base),
                new JSONObject(base).put("dueAt", 1700000420000L)));
        // JSON null and the string null are not treated as the same value.
        assertFalse(CalendarSyncPolicy.sameValues(new JSONObject(base).put("detail", JSONObject.NULL),
                new JSONObject(base).put("detail", "null")));
        // Putting a Java null removes location from the JSONObject, and the missing key makes
        // sameValues throw instead of returning false.
        assertThrows(JSONException.class, () -> CalendarSyncPolicy.sameValues(new JSONObject(base),
                new JSONObject(base).put("location", (Object) null)));
    }

    @Test
    public void deletedMatchesOnlyDeleted() throws Exception {
        JSONObject gone = new JSONObject().put("deleted", true);
        assertTrue(CalendarSyncPolicy.sameValues(gone, new JSONObject().put("deleted", true)));
        // A deleted snapshot compared with a live one that has a title counts as different.
        assertFalse(CalendarSyncPolicy.sameValues(gone, new JSONObject("{title:'T'}")));
    }
}
