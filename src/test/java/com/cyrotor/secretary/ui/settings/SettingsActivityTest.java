/*
 * Covers two device-side settings. The lock test marks the device secure and turns the lock on
 * through a faked biometric success, then leaves the screen. It checks that a newly built settings
 * screen hides its content until a credential confirmation returns OK. The ringing test turns
 * notifications off, then checks that flipping the switch opens the ringing setup screen and
 * leaves the switch off.
 */
package com.cyrotor.secretary.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.reminder.ReminderRingingSetupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

/** The device-side settings: the app lock and reminder ringing. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test
    public void lockAsksForTheDeviceCredentialAfterTheAppIsLeft() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            ActivityController<SettingsActivity> leaving = Robolectric.buildActivity(SettingsActivity.class).setup();
            SettingsActivity first = leaving.get();
            // Keyguard is made to report a secure device before the lock is turned on.
            shadowOf(first.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
            first.findViewById(R.id.lockCell).performClick();
            // Robolectric completes the pending biometric prompt as a success, and idling runs the
            // callbacks that store the setting.
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(app.session.lockEnabled());
            // Once the lock is on, the cell's label changes to the disable action.
            assertEquals(first.getString(R.string.disable_app_lock), ((TextView) first.findViewById(R.id.lockCell)).getText().toString());
            // Pausing and stopping the first screen is how the test leaves the app.
            leaving.pause().stop();

            ActivityController<SettingsActivity> back = Robolectric.buildActivity(SettingsActivity.class).setup();
            View content = back.get().findViewById(android.R.id.content);
            // The content stays invisible until a credential confirmation comes back.
            assertEquals(View.INVISIBLE, content.getVisibility());
            ShadowActivity.IntentForResult confirm = shadowOf(back.get()).getNextStartedActivityForResult();
            assertNotNull(confirm);
            // Returning RESULT_OK for the confirmation must reveal the content.
            shadowOf(back.get()).receiveResult(confirm.intent, Activity.RESULT_OK, null);
            assertEquals(View.VISIBLE, content.getVisibility());
        }
    }

    @Test
    public void ringingWaitsForItsSetup() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            // With notifications off, turning ringing on is expected to go to setup first.
            shadowOf(s.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
            s.findViewById(R.id.ringingSettingsSwitch).performClick();
            // The switch is enabled again once the tap has been handled, which marks when to check
            // the started screen.
            SignedInApp.await("setup", () -> s.findViewById(R.id.ringingSettingsSwitch).isEnabled());
            assertEquals(ReminderRingingSetupActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
            // The switch stays off while setup has not completed.
            assertFalse(((SwitchCompat) s.findViewById(R.id.ringingSettingsSwitch)).isChecked());
        }
    }
}
