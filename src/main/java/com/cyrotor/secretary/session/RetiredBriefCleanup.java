package com.cyrotor.secretary.session;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.work.WorkManager;

/**
 * Runs a one-time cleanup guarded by the retired-daily-brief-v1 flag in astra-settings. It cancels
 * three unique WorkManager jobs and the brief alarm if one is registered, then removes
 * notification 4201 and the daily_brief channel. Next it deletes page snapshots shaped like an old
 * brief, together with their index rows, and removes settings that start with brief prefixes. Any
 * exception is logged and leaves the flag unset, so the next run repeats every step.
 */
public final class RetiredBriefCleanup {
    private RetiredBriefCleanup() {}

    public static void run(Context context) {
        SharedPreferences settings = context.getSharedPreferences("astra-settings", Context.MODE_PRIVATE);
        if (settings.getBoolean("retired-daily-brief-v1", false)) return;
        try {
            WorkManager work = WorkManager.getInstance(context);
            for (String name : new String[]{"daily-brief", "daily-brief-now", "daily-brief-alarm-schedule"}) {
                // Waits up to 10 seconds for each cancellation. A timeout throws, and the whole
                // cleanup is retried on a later run.
                work.cancelUniqueWork(name).getResult().get(10, java.util.concurrent.TimeUnit.SECONDS);
            }
            Intent intent = new Intent().setClassName(context, "com.cyrotor.secretary.reminder.BriefNotificationAlarm");
            // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so nothing is
            // created just to be cancelled.
            PendingIntent alarm = PendingIntent.getBroadcast(context, 4202, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (alarm != null) {
                context.getSystemService(AlarmManager.class).cancel(alarm);
                alarm.cancel();
            }
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.cancel(4201);
            manager.deleteNotificationChannel("daily_brief");

            SessionStore session = new SessionStore(context);
            for (String key : session.secureKeys("page-snapshot:v1:")) {
                // Skips the per-account index records themselves.
                if (key.endsWith(":index")) continue;
                String raw = session.readSecureValue(key); if (raw.isBlank()) continue;
                Object value;
                try { value = new org.json.JSONTokener(raw).nextValue(); } catch (org.json.JSONException ignored) { continue; }
                // Only records with date, updatedAt and a brief object holding sections and
                // version are removed. Every other snapshot is left untouched.
                if (!(value instanceof org.json.JSONObject object) || !object.has("date") || !object.has("updatedAt")) continue;
                org.json.JSONObject legacy = object.optJSONObject("brief");
                if (legacy == null || !legacy.has("sections") || !legacy.has("version")) continue;
                session.removeSecureValue(key);
                // Keeps everything up to the last colon, which is the account prefix. The part
                // after it is the key that the index rows store.
                String prefix = key.substring(0, key.lastIndexOf(':') + 1);
                String rawIndex = session.readSecureValue(prefix + "index");
                if (rawIndex.isBlank()) continue;
                org.json.JSONArray index = new org.json.JSONArray(rawIndex), retained = new org.json.JSONArray();
                for (int i = 0; i < index.length(); i++) {
                    // A row that is not an object throws here, which aborts the cleanup until the
                    // next run.
                    org.json.JSONObject item = index.getJSONObject(i);
                    if (!key.substring(prefix.length()).equals(item.optString("key"))) retained.put(item);
                }
                session.writeSecureValue(prefix + "index", retained.toString());
            }

            SharedPreferences.Editor edit = settings.edit();
            for (String key : settings.getAll().keySet()) {
                if (key.startsWith("brief.") || key.startsWith("brief-notified-state-")) edit.remove(key);
            }
            // The flag is set in the same edit as the removals, and only after every earlier step
            // has succeeded.
            edit.putBoolean("retired-daily-brief-v1", true).apply();
        } catch (Exception error) {
            Log.w("RetiredBriefCleanup", "Daily report cleanup will retry", error);
        }
    }
}
