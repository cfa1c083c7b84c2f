/*
 * Drives a cold launch of the app under Robolectric against a local SecretaryBackend and prints
 * the visible text of the screen it ends on. The launch intent is built, set up, and then replaced
 * by whatever that screen started, for at most five hops. The backend is stopped in the finally
 * block even when a hop throws. print walks the view tree depth-first, so lines come out in layout
 * order.
 */
package com.cyrotor.secretary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;

import backend.SecretaryBackend;

/**
 * The start (README): starts the backend stand-in where BuildConfig.API_BASE_URL points, then does
 * what the launcher does, starting the app's launcher activity, follows the activities it starts, and
 * prints what the screen shows. Run with: mvn -B -ntp test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // The port is taken from the app's configured URL so the app's own requests reach this
        // server.
        SecretaryBackend backend = SecretaryBackend.start(URI.create(BuildConfig.API_BASE_URL).getPort());
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity screen = null;
            // The cap of five ends a chain of screens that keep starting one another; a null next
            // intent ends the walk earlier.
            for (int hop = 0; launch != null && hop < 5; hop++) {
                screen = Robolectric.buildActivity(
                        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                        .setup().get();
                // Posted work, such as a redirect from the first screen, must run before the next
                // started activity is read.
                shadowOf(Looper.getMainLooper()).idle();
                launch = shadowOf(screen).getNextStartedActivity();
            }
            System.out.println("== " + screen.getClass().getSimpleName());
            print(screen.getWindow().getDecorView());
        } finally {
            backend.stop();
        }
    }

    private static void print(View view) {
        // isShown is false when the view or any ancestor is hidden, so returning here skips the
        // whole subtree.
        if (!view.isShown()) return;
        // EditText is checked first because it is also a TextView; an empty field prints its hint
        // in brackets instead.
        if (view instanceof EditText field) {
            System.out.println("[" + (field.length() > 0 ? field.getText() : field.getHint()) + "]");
        } else if (view instanceof TextView text && text.length() > 0) {
            System.out.println(text.getText());
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
