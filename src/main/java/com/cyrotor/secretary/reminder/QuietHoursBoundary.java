/*
 * Keeps one alarm set for the next quiet-hours boundary. schedule asks the session for the next
 * transition and sets or cancels that alarm; onReceive stops ringing if quiet hours have begun,
 * refreshes the widget, then calls schedule again, so each firing arms the next boundary.
 */
package com.cyrotor.secretary.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.widget.SecretaryWidgetProvider;

import java.time.Instant;

/** Stops ringing and refreshes the widget at quiet-hours boundaries, then arms the next boundary. */
public final class QuietHoursBoundary extends BroadcastReceiver {

    public static void schedule(Context context) {
        var alarms = context.getSystemService(AlarmManager.class);
        // A fixed request code with FLAG_UPDATE_CURRENT means every call refers to the same
        // pending alarm, so setting replaces it and cancel finds it.
        var intent = PendingIntent.getBroadcast(context, 4203,
                new Intent(context, QuietHoursBoundary.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        var session = new SessionStore(context);
        // A logged-out session or no next transition cancels any armed boundary alarm.
        Instant next = session.isLoggedIn()
                ? session.nextQuietHoursTransition(Instant.now())
                : null;
        if (next == null) {
            alarms.cancel(intent);
            return;
        }
        try {
            // From Android 12, without exact-alarm permission, the alarm falls back to an inexact
            // set, as it does on a SecurityException; RTC does not wake a sleeping device.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarms.canScheduleExactAlarms()) {
                alarms.set(AlarmManager.RTC, next.toEpochMilli(), intent);
            } else {
                alarms.setExact(AlarmManager.RTC, next.toEpochMilli(), intent);
            }
        } catch (SecurityException unavailable) {
            alarms.set(AlarmManager.RTC, next.toEpochMilli(), intent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Ringing is stopped only when the current time is inside quiet hours; the widget refresh
        // and re-arm happen at every boundary.
        if (new SessionStore(context).inQuietHours(Instant.now())) {
            ReminderRinging.stopForQuietHours(context);
        }
        SecretaryWidgetProvider.refreshAppearance(context);
        schedule(context);
    }
}
