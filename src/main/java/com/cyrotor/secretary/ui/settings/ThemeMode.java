/*
 * Stores the chosen night mode as an AppCompatDelegate mode value in private preferences, with
 * follow-system as the default. applySaved applies the stored mode only if it differs from the
 * current default. save writes synchronously; on success it refreshes widgets and posts the mode
 * change to the main thread. dark resolves the mode to an effective dark or light appearance.
 */
package com.cyrotor.secretary.ui.settings;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;

import com.cyrotor.secretary.widget.SecretaryWidgetProvider;

public final class ThemeMode {
    private static final String PREFS = "astra-appearance";
    private static final String KEY = "nightMode";

    private ThemeMode() {
    }

    public static int saved(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt(KEY, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    public static void applySaved(Context context) {
        int mode = saved(context);
        if (AppCompatDelegate.getDefaultNightMode() != mode) {
            AppCompatDelegate.setDefaultNightMode(mode);
        }
    }

    public static void save(Context context, int mode) {
        Context app = context.getApplicationContext();
        // An unchanged mode returns early, with no write, widget refresh or mode change.
        if (saved(app) == mode) return;
        // commit writes synchronously and reports failure; when it fails, widgets and the mode are
        // left as they were.
        if (!app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putInt(KEY, mode).commit()) {
            return;
        }
        // Refresh widgets for the new appearance, then apply the mode on the main thread.
        SecretaryWidgetProvider.refreshAppearance(app);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (AppCompatDelegate.getDefaultNightMode() != mode) {
                AppCompatDelegate.setDefaultNightMode(mode);
            }
        });
    }

    public static boolean dark(Context context) {
        int mode = saved(context);
        if (mode == AppCompatDelegate.MODE_NIGHT_YES) return true;
        if (mode == AppCompatDelegate.MODE_NIGHT_NO) return false;
        // Any mode other than explicit yes or no, such as follow-system, falls back to the night
        // bit of the current configuration.
        return (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }
}
