/*
 * applies() detects Xiaomi, Redmi and POCO devices by manufacturer or brand. ringingAccess reads
 * two Xiaomi op codes for this app's uid and package through a reflectively fetched
 * AppOpsManager.checkOpNoThrow(int, int, String), and maps the two modes to one result. Devices
 * outside that family always get GRANTED without a check.
 */
package com.cyrotor.secretary.ui.settings;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

import java.lang.reflect.Method;

/**
 * Opens Xiaomi Security Center's permission editor and checks Xiaomi's private
 * lock-screen and background-start AppOps reflectively.
 */
public final class XiaomiPermissionSettings {
    private static final int SHOW_WHEN_LOCKED = 10020;
    private static final int BACKGROUND_START_ACTIVITY = 10021;

    public enum RingingAccess { GRANTED, DENIED, UNKNOWN }

    private XiaomiPermissionSettings() {
    }

    public static boolean applies() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)
                || "Redmi".equalsIgnoreCase(Build.BRAND)
                || "POCO".equalsIgnoreCase(Build.BRAND);
    }

    /**
     * Opens Security Center's permission editor for this package.
     */
    public static Intent otherPermissions(Context context) {
        // Targets the Security Center package directly and passes this app's package name as an
        // extra.
        return new Intent("miui.intent.action.APP_PERM_EDITOR")
                .setPackage("com.miui.securitycenter")
                .putExtra("extra_pkgname", context.getPackageName());
    }

    public static RingingAccess ringingAccess(Context context) {
        if (!applies()) {
            return RingingAccess.GRANTED;
        }
        try {
            AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
            // The int-code overload is looked up by name, so its absence throws
            // NoSuchMethodException and the result becomes UNKNOWN.
            Method checkOpNoThrow = AppOpsManager.class.getMethod(
                    "checkOpNoThrow", int.class, int.class, String.class);
            int showOnLockScreen = (Integer) checkOpNoThrow.invoke(
                    appOps, SHOW_WHEN_LOCKED, Process.myUid(), context.getPackageName());
            int backgroundStart = (Integer) checkOpNoThrow.invoke(
                    appOps, BACKGROUND_START_ACTIVITY, Process.myUid(), context.getPackageName());
            // One denied op is enough; allowed plus ignored gives DENIED.
            if (denied(showOnLockScreen) || denied(backgroundStart)) {
                return RingingAccess.DENIED;
            }
            // Any other combination of modes is reported as unknown.
            if (showOnLockScreen == AppOpsManager.MODE_ALLOWED
                    && backgroundStart == AppOpsManager.MODE_ALLOWED) {
                return RingingAccess.GRANTED;
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Reflection failures are reported as unknown.
        }
        return RingingAccess.UNKNOWN;
    }

    private static boolean denied(int mode) {
        // MODE_DEFAULT and any other mode are not counted as denied.
        return mode == AppOpsManager.MODE_IGNORED || mode == AppOpsManager.MODE_ERRORED;
    }
}
