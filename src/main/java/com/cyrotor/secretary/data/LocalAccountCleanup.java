/*
 * Removes one account's data from the device: its note key, conversion drafts, notice-import cache
 * files, follow-up notifications, ringing reminders, schedules with their alarms, and per-account
 * settings keys. It also applies the calendar link migration for that account. Orphan schedules
 * are deleted on every call, even when no account id is given.
 */
package com.cyrotor.secretary.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyrotor.secretary.calendar.CalendarLinkMigration;
import com.cyrotor.secretary.reminder.AlarmScheduler;
import com.cyrotor.secretary.reminder.FollowUpNotifications;
import com.cyrotor.secretary.reminder.ReminderRinging;
import com.cyrotor.secretary.session.NoteDeviceKey;
import com.cyrotor.secretary.ui.conversion.ConversionDraftFiles;

import java.io.File;
import java.util.ArrayList;

public final class LocalAccountCleanup {
  private LocalAccountCleanup() {}

  public static void clear(Context context, String accountId) {
    context = context.getApplicationContext();
    SecretaryDatabase database = SecretaryDatabase.get(context);
    database.schedules().deleteOrphans();
    // A null or blank id stops after the orphan sweep, since every later step is keyed by account.
    if (accountId == null || accountId.isBlank()) return;
    NoteDeviceKey.clear(accountId);
    ConversionDraftFiles.clear(context, accountId);
    // Characters other than letters, digits, '_' and '-' become '_', so "a.b@c" maps to folder
    // "a_b_c".
    File drafts = new File(context.getCacheDir(),
        "notice-import/" + accountId.replaceAll("[^A-Za-z0-9_-]", "_"));
    File[] files = drafts.listFiles();
    // listFiles gives null when the folder is absent; only plain files are removed before the
    // folder delete.
    if (files != null) for (File file : files) if (file.isFile()) file.delete();
    drafts.delete();
    CalendarLinkMigration.apply(context, accountId);
    FollowUpNotifications.clear(context, accountId);
    // Alarms are cancelled from a copy of the account's rows, because deleteByAccount then removes
    // the ids they need.
    for (LocalSchedule schedule : new ArrayList<>(database.schedules().allForAccount(accountId))) {
      AlarmScheduler.cancel(context, schedule.id);
    }
    ReminderRinging.clear(context, accountId);
    database.schedules().deleteByAccount(accountId);
    SharedPreferences prefs = context.getSharedPreferences("astra-settings", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    // Only exact key matches are removed, so another account's keys with a shared prefix stay.
    for (String key : prefs.getAll().keySet()) {
      if (key != null && key.equals("calendarSync." + accountId)) editor.remove(key);
      if (("quietStart:" + accountId).equals(key)
          || ("quietEnd:" + accountId).equals(key)
          || ("quietMode:" + accountId).equals(key)
          || ("quietModeUntil:" + accountId).equals(key)
          || ("quietDuration:" + accountId).equals(key)) editor.remove(key);
    }
    editor.apply();
  }
}
