/*
 * Rewrites old calendar links, stored as "cal:" plus schedule id in the settings preferences, into
 * origin URIs on the matching device calendar events, then deletes those entries. The work runs
 * under the DeviceCalendar class lock. It needs calendar permission and a non-blank account id,
 * and it returns early when no legacy key exists.
 */
package com.cyrotor.secretary.calendar;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.CalendarContract;

import com.cyrotor.secretary.data.LocalSchedule;
import com.cyrotor.secretary.data.SecretaryDatabase;
import com.cyrotor.secretary.reminder.LocalReminderStore;

import java.util.List;
import java.util.Map;

/** Moves preference-stored calendar links to Android Calendar event origins. */
public final class CalendarLinkMigration {
    private CalendarLinkMigration() {
    }

    public static void apply(Context context, String accountId) {
        // Shares the DeviceCalendar lock so the scan and commit are not
        // interleaved with other device calendar work.
        synchronized (DeviceCalendar.class) { migrate(context, accountId); }
    }

    private static void migrate(Context context, String accountId) {
        if (!DeviceCalendar.permitted(context) || accountId == null || accountId.isBlank()) return;
        SharedPreferences prefs = context.getSharedPreferences("astra-settings", Context.MODE_PRIVATE);
        Map<String, ?> saved = prefs.getAll();
        if (saved.keySet().stream().noneMatch(key -> key.startsWith("cal:") || key.startsWith("calEvent:")))
            return;
        // Only this account's schedules are visited, so entries belonging to other accounts'
        // schedules stay in place.
        List<LocalSchedule> schedules = SecretaryDatabase.get(context).schedules().allForAccount(accountId);
        SharedPreferences.Editor edit = prefs.edit();
        for (LocalSchedule schedule : schedules) {
            String scheduleId = LocalReminderStore.scheduleId(schedule.id);
            String priorKey = "cal:" + scheduleId;
            Object prior = saved.get(priorKey);
            // Non-string or blank values are skipped and left stored.
            if (!(prior instanceof String eventId) || eventId.isBlank()) continue;
            ContentValues origin = new ContentValues();
            origin.put(CalendarContract.Events.CUSTOM_APP_URI,
                    CalendarSyncPolicy.eventOrigin(accountId, scheduleId));
            // A non-numeric event id throws NumberFormatException and ends the run before commit:
            // event updates already sent remain, but no key is removed.
            context.getContentResolver().update(ContentUris.withAppendedId(
                    CalendarContract.Events.CONTENT_URI, Long.parseLong(eventId)), origin, null, null);
            // Removes the link entry together with the reverse entry keyed by the event id.
            edit.remove(priorKey).remove("calEvent:" + eventId);
        }
        // commit() writes synchronously, so a failed save surfaces as an exception.
        if (!edit.commit()) throw new IllegalStateException("calendar link migration could not be saved");
    }
}
