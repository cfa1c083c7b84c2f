/*
 * Simulates press-and-hold on the voice button with raw MotionEvents. The down event opens a
 * recording overlay, and the test waits for the overlay's live transcript line. It then moves onto
 * the overlay's edit target and releases there, and expects the final transcript in the composer.
 */
package com.cyrotor.secretary.ui.secretary;

import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.ui.home.ConversationWindowActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Speech held on the secretary's voice button streams to the realtime service; its transcript is put in the composer. */
@RunWith(RobolectricTestRunner.class)
public class SecretaryVoiceTest {
    @Test
    public void heldVoiceIsTranscribedIntoTheComposer() throws Exception {
        SignedInApp.hearing();
        try (SignedInApp app = SignedInApp.start()) {
            ConversationWindowActivity window = Robolectric.buildActivity(ConversationWindowActivity.class).setup().get();
            View voice = window.findViewById(R.id.voiceButton);
            // All three events share this down time, since one gesture needs one, and their event
            // times step by 1 ms so move and up follow the down.
            long down = SystemClock.uptimeMillis();
            voice.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
            // The overlay is reached through a tag stored on the decor view under the overlay id,
            // not through findViewById.
            View overlay = (View) window.getWindow().getDecorView().getTag(R.id.voiceRecordingOverlay);
            TextView heard = overlay.findViewById(R.id.voiceRecordingTranscript);
            // A whole-second listening counter in the overlay shows that recording is live before
            // the finger moves.
            SignedInApp.await("partial transcript", () -> heard.getText().toString().matches("正在听 \\d+ 秒"));
            // Slide onto the overlay's edit target and let go.
            Rect edit = new Rect();
            // The global rectangle of the edit target supplies the coordinates passed to the move
            // and up events.
            overlay.findViewById(R.id.voiceRecordingEdit).getGlobalVisibleRect(edit);
            voice.dispatchTouchEvent(MotionEvent.obtain(down, down + 1, MotionEvent.ACTION_MOVE, edit.exactCenterX(), edit.exactCenterY(), 0));
            voice.dispatchTouchEvent(MotionEvent.obtain(down, down + 2, MotionEvent.ACTION_UP, edit.exactCenterX(), edit.exactCenterY(), 0));
            EditText composer = window.findViewById(R.id.askInput);
            // The composer receives a seconds count with one decimal place, such as 2.4, unlike
            // the overlay's whole-second counter.
            SignedInApp.await("transcript in composer", () -> composer.getText().toString().matches("语音 \\d+\\.\\d 秒"));
            // isShown also requires every ancestor to be visible, so the release must leave the
            // composer on screen.
            assertTrue(composer.isShown());
        }
    }
}
