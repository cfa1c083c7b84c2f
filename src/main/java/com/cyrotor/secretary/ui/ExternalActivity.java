/*
 * Runs a caller-supplied activity start and turns a missing or forbidden target into a logged
 * warning plus an on-screen notice, reporting success as a boolean.
 */
package com.cyrotor.secretary.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.util.Log;

/** Launches another app's activity, showing a notice when it is unavailable. */
public final class ExternalActivity {
    private ExternalActivity() {
    }

    /**
     * errorMessage is a string resource id, resolved through the activity before the notice is
     * shown.
     */
    public static boolean launch(Activity activity, int errorMessage, Runnable start) {
        try {
            start.run();
            return true;
        } catch (ActivityNotFoundException | SecurityException error) {
            Log.w("ExternalActivity", "System activity unavailable", error);
            AppNotice.show(activity, activity.getString(errorMessage), true);
            return false;
        }
    }
}
