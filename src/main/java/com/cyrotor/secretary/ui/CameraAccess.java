/*
 * Tracks camera permission for an Activity. It checks the grant and stores in private preferences
 * whether the last request was denied. That flag and the rationale check together tell when the
 * system prompt will no longer appear, and a settings intent opens the app's details page.
 * recordResult must be called after each request for requiresSettings to be meaningful.
 */
package com.cyrotor.secretary.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

public final class CameraAccess {
    private static final String PREFERENCES = "camera_access";
    private static final String DENIED = "denied";

    private CameraAccess() {
    }

    public static boolean granted(Activity activity) {
        return activity.checkSelfPermission(android.Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The rationale check is false both before the first request and after a permanent denial; the
     * stored flag separates them, so a never-asked app returns false.
     */
    public static boolean requiresSettings(Activity activity) {
        return activity.getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE)
                .getBoolean(DENIED, false)
                && !activity.shouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA);
    }

    /**
     * 记录最近一次权限请求结果，供 {@link #requiresSettings(Activity)} 判断是否需转到系统设置。
     */
    public static void recordResult(Activity activity, boolean granted) {
        activity.getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE)
                .edit()
                .putBoolean(DENIED, !granted)
                .apply();
    }

    public static Intent settingsIntent(Activity activity) {
        return new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
    }
}
