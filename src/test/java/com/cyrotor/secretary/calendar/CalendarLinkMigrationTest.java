/*
 * Seeds an old schedule-to-event link in the astra-settings preferences, saves the matching
 * schedule and runs CalendarLinkMigration.apply for one account. With calendar permission, both
 * keys of this account's pair are removed and event 42 gets an update setting its custom app URI
 * to the schedule's origin. The unrelated cal:other key stays. Without permission, the old link
 * key is left in place.
 */
package com.cyrotor.secretary.calendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.provider.CalendarContract;

import com.cyrotor.secretary.data.LocalSchedule;
import com.cyrotor.secretary.data.SecretaryDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Old preference links move to event origins, for this account only and only with calendar permission. */
@RunWith(RobolectricTestRunner.class)
public class CalendarLinkMigrationTest {
    private static final String ACCOUNT = "0a3e5b1c-1111-4222-8333-444455556666";
    private static final String SCHEDULE = "7f000000-aaaa-4bbb-8ccc-dddd00000001";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("astra-settings", 0);

    /** Old links, then the migration off the main thread, as callers run it. */
    private void migrate() throws Exception {
        // The keys cal:<schedule> and calEvent:42 point both ways between schedule and event, and
        // cal:other names no saved schedule, so it must survive.
        prefs.edit().putString("cal:" + SCHEDULE, "42").putString("calEvent:42", SCHEDULE)
                .putString("cal:other", "7").commit();
        // The save and the migration share one worker thread, and join makes the assertions below
        // see the finished result.
        Thread t = new Thread(() -> {
            SecretaryDatabase.get(app).schedules().save(
                    new LocalSchedule(SCHEDULE, ACCOUNT, "T", 1L, 1L, "PENDING", true, "", null));
            CalendarLinkMigration.apply(app, ACCOUNT);
        });
        t.start();
        t.join();
    }

    @Test
    public void ownLinksBecomeEventOriginsAndOthersStay() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        migrate();
        assertFalse(prefs.contains("cal:" + SCHEDULE));
        assertFalse(prefs.contains("calEvent:42"));
        assertTrue(prefs.contains("cal:other"));
        // This is the first update the shadow content resolver recorded, and its URI is the events
        // URI with id 42 appended.
        var update = shadowOf(app.getContentResolver()).getUpdateStatements().get(0);
        assertEquals(CalendarContract.Events.CONTENT_URI + "/42", update.getUri().toString());
        assertEquals(CalendarSyncPolicy.eventOrigin(ACCOUNT, SCHEDULE),
                update.getContentValues().getAsString(CalendarContract.Events.CUSTOM_APP_URI));
    }

    @Test
    public void withoutPermissionLinksStay() throws Exception {
        // No permission is granted in this test, so the migration leaves the old link key where it
        // was.
        migrate();
        assertTrue(prefs.contains("cal:" + SCHEDULE));
    }
}
