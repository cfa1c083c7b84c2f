/*
 * Builds the guide activity from an intent carrying a row id and two string resources, and checks
 * that the guide text is shown. It then taps the open-settings action. The guide must finish with
 * RESULT_OK and hand back the row id under the same extra key it was given.
 */
package com.cyrotor.secretary.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The guide hands the row it was opened for back to ReminderPermissionActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReminderPermissionGuideActivityTest {
    @Test
    public void openSettingsReturnsTheRowId() {
        var context = RuntimeEnvironment.getApplication();
        // The intent ReminderPermissionActivity builds for its badge row.
        Intent intent = new Intent(context, ReminderPermissionGuideActivity.class)
                .putExtra("permission", R.id.permissionBadge)
                .putExtra("title", R.string.reminder_permission_badge)
                .putExtra("guide", R.string.reminder_guide_badge);
        // Try-with-resources closes the controller, which tears the activity down after the
        // checks.
        try (var controller = Robolectric.buildActivity(ReminderPermissionGuideActivity.class, intent).setup()) {
            Activity activity = controller.get();
            var root = activity.getWindow().getDecorView();
            // Text is searched from the whole decor view, so it matches wherever the guide places
            // it.
            assertTrue(SignedInApp.text(root, context.getString(R.string.reminder_guide_badge)) != null);
            SignedInApp.text(root, context.getString(R.string.permission_open_settings)).performClick();
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            // A missing extra gives the default 0, which fails here because resource ids are never
            // 0.
            assertEquals(R.id.permissionBadge, shadowOf(activity).getResultIntent().getIntExtra("permission", 0));
        }
    }
}
