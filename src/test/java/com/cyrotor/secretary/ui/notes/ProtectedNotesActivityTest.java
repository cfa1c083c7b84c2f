/*
 * Opens the protected notes folder from the notes tool on a device marked secure. It passes the
 * identity check through a shadowed BiometricPrompt and writes a note in the folder. The note must
 * then be listed there after a reload, but it must be absent from the open notes the API returns.
 * The shadow stands in for the whole prompt, so no user input or real sensor is involved.
 */
package com.cyrotor.secretary.ui.notes;

import static com.cyrotor.secretary.ui.notes.NoteEditorActivityTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import android.view.View;
import android.widget.EditText;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.ui.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.concurrent.Executor;

/** The protected folder opens after the device key signs the server's challenge; its notes stay apart. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProtectedNotesActivityTest.PassingPrompt.class)
public class ProtectedNotesActivityTest {
    /** The device's prompt: the user passes it at once and it hands back the CryptoObject it was given. */
    @Implements(BiometricPrompt.class)
    public static class PassingPrompt {
        /**
         * Replaces the four-argument authenticate and ignores the cancellation signal.
         */
        @Implementation
        protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
                                    BiometricPrompt.AuthenticationCallback callback) {
            // AuthenticationResult is built by reflection, since apps cannot create it, and
            // success is reported on the given executor. The same CryptoObject is passed back so
            // the caller can go on to use it.
            executor.execute(() -> callback.onAuthenticationSucceeded(ReflectionHelpers.callConstructor(
                    BiometricPrompt.AuthenticationResult.class, ClassParameter.from(BiometricPrompt.CryptoObject.class, crypto),
                    ClassParameter.from(int.class, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC))));
        }
    }

    @Test
    public void verifiedFolderTakesANoteKeptOutOfTheOpenList() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            // The keyguard is marked secure before any screen is built, so the notes tool sees a
            // secure device from the start.
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
            app.session.saveSelectedTool("NOTES");
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            home.findViewById(R.id.navTools).performClick();
            View list = home.findViewById(R.id.notesList);
            SignedInApp.await("protected folder listed", () -> find(list, "受保护文件夹「重要资料」") != null);
            find(list, "受保护文件夹「重要资料」").performClick();
            Intent open = shadowOf(home).getNextStartedActivity();
            assertEquals(ProtectedNotesActivity.class.getName(), open.getComponent().getClassName());

            ActivityController<ProtectedNotesActivity> folder = Robolectric.buildActivity(ProtectedNotesActivity.class, open).setup();
            View rows = folder.get().findViewById(R.id.pageList);
            // Tapping the verify row runs the shadowed prompt, and the empty-folder text then
            // marks the folder as opened.
            find(rows, "验证身份后查看").performClick();
            SignedInApp.await("folder opened", () -> find(rows, "没有受保护的笔记") != null);
            find(folder.get().getWindow().getDecorView(), "新建笔记").performClick();
            Intent create = shadowOf(folder.get()).getNextStartedActivity();
            NewNoteActivity editor = Robolectric.buildActivity(NewNoteActivity.class, create).setup().get();
            ((EditText) editor.findViewById(R.id.noteTitleInput)).setText("银行卡");
            ((EditText) editor.findViewById(R.id.noteInput)).setText("尾号 0427");
            editor.findViewById(R.id.noteSave).performClick();
            SignedInApp.await("protected note saved", editor::isFinishing);

            // Pausing and resuming the folder makes it reload, so the new note has to come back
            // from the server.
            folder.pause().resume();
            SignedInApp.await("protected note listed from the server", () -> find(rows, "银行卡") != null);
            // onServerNow reads the open notes, so a null here shows that the protected note is
            // kept out of them.
            assertNull(NoteEditorActivityTest.onServerNow(app, "尾号 0427"));
        }
    }
}
