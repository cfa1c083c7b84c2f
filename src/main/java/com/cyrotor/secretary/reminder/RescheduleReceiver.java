/*
 * On any broadcast it re-arms the quiet-hours boundary, refreshes widget appearance, then restores
 * or syncs reminders.
 */
package com.cyrotor.secretary.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyrotor.secretary.widget.SecretaryWidgetProvider;

public class RescheduleReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        QuietHoursBoundary.schedule(context);
        SecretaryWidgetProvider.refreshAppearance(context);
        ReminderBootstrap.restoreOrSync(context);
    }
}
