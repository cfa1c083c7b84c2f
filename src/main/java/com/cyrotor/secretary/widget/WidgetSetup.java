/*
 * Tells whether any desk widget is placed, checks which launcher package is the default home, and
 * picks localized placement instructions for the device family. The family comes from the
 * lowercased manufacturer and brand strings. `Guide` carries the chosen display name and path
 * text.
 */
package com.cyrotor.secretary.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.cyrotor.secretary.R;

import java.util.Locale;

/** Detection and guided placement for the Home-screen desk widget. */
public final class WidgetSetup {
    /**
     * Static helpers only; never instantiated.
     */
    private WidgetSetup() {}

    /**
     * @return whether at least one desk widget is currently placed.
     */
    public static boolean isAdded(Context context) {
        // Counts placed instances of `SecretaryWidgetProvider`. A null array is treated the same
        // as an empty one.
        int[] ids = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, SecretaryWidgetProvider.class));
        return ids != null && ids.length > 0;
    }

    /**
     * The intent that resolves to the device's home-screen launcher.
     */
    static Intent homeIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    }

    /**
     * @return whether the device's default launcher is MIUI Home.
     */
    static boolean usesXiaomiLauncher(Context context) {
        // With MATCH_DEFAULT_ONLY the default handler for the home intent is asked for; a null
        // result or missing activity info yields false.
        ResolveInfo home = context.getPackageManager()
                .resolveActivity(homeIntent(), PackageManager.MATCH_DEFAULT_ONLY);
        return home != null && home.activityInfo != null
                && "com.miui.home".equals(home.activityInfo.packageName);
    }

    static Guide guide(Context context) {
        // Both fields are joined and lowercased with the root locale, so matching ignores case and
        // the user's language. For example, a manufacturer "ABC" and brand "Def" give "abc def".
        String maker = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);
        // The checks run in a fixed order and the first match wins, so a string holding tokens
        // from two families gets the earlier family's guide.
        if (contains(maker, "huawei")) {
            return new Guide(context.getString(R.string.widget_guide_huawei_name),
                    context.getString(R.string.widget_guide_huawei_path));
        }
        if (contains(maker, "honor")) {
            return new Guide(context.getString(R.string.widget_guide_honor_name),
                    context.getString(R.string.widget_guide_honor_path));
        }
        if (contains(maker, "xiaomi", "redmi", "poco")) {
            return new Guide(context.getString(R.string.widget_guide_xiaomi_name),
                    context.getString(R.string.widget_guide_xiaomi_path));
        }
        if (contains(maker, "oppo", "oneplus", "realme")) {
            return new Guide(context.getString(R.string.widget_guide_oppo_name),
                    context.getString(R.string.widget_guide_oppo_path));
        }
        if (contains(maker, "vivo", "iqoo")) {
            return new Guide(context.getString(R.string.widget_guide_vivo_name),
                    context.getString(R.string.widget_guide_vivo_path));
        }
        if (contains(maker, "samsung")) {
            return new Guide(context.getString(R.string.widget_guide_samsung_name),
                    context.getString(R.string.widget_guide_samsung_path));
        }
        // Used when no family token matches, including empty build strings.
        return new Guide(context.getString(R.string.widget_guide_android_name),
                context.getString(R.string.widget_guide_android_path));
    }

    /**
     * Substring test: any option appearing anywhere in the value counts, whether inside the
     * manufacturer or the brand part.
     */
    private static boolean contains(String value, String... options) {
        for (String option : options) {
            if (value.contains(option)) return true;
        }
        return false;
    }

    /** One device-family installation path. */
    record Guide(String name, String path) {}
}
