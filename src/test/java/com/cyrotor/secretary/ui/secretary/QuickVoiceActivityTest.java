package com.cyrotor.secretary.ui.secretary;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.session.ScreenTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/** The quick voice card sends what it heard as a request of its own, which the job history then lists. */
@RunWith(RobolectricTestRunner.class)
public class QuickVoiceActivityTest {
    @Test
    public void spokenRequestIsSentAndListed() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try { Thread.sleep(size / 32); } catch (InterruptedException ignored) { }
                for (int i = offset; i < offset + size; i++) data[i] = (byte) (i % 64);
                return size;
            }
        });
        try (SignedInApp app = SignedInApp.start()) {
            QuickVoiceActivity card = Robolectric.buildActivity(QuickVoiceActivity.class).setup().get();
            TextView heard = card.findViewById(R.id.quickVoiceTranscript);
            SignedInApp.await("partial transcript", () -> heard.getText().toString().matches("正在听 \\d+ 秒"));
            card.findViewById(R.id.quickVoiceSend).performClick();
            assertTrue(card.isFinishing());

            JobHistoryActivity history = Robolectric.buildActivity(JobHistoryActivity.class).setup().get();
            LinearLayout rows = history.findViewById(R.id.pageList);
            SignedInApp.await("sent request listed", () -> {
                if (rows.getChildCount() == 0) history.findViewById(R.id.pageFilterFirst).performClick();
                return rows.getChildCount() == 1 && ((TextView) rows.getChildAt(0).findViewById(R.id.titleText))
                        .getText().toString().matches("语音 \\d+\\.\\d 秒");
            });
        } finally {
            ShadowAudioRecord.clearSource();
        }
    }
}
