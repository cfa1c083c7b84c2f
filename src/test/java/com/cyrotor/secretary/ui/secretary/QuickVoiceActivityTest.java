package com.cyrotor.secretary.ui.secretary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The quick voice card sends what it heard as a request of its own, which the job history then lists. */
@RunWith(RobolectricTestRunner.class)
public class QuickVoiceActivityTest {
    @Test
    public void spokenRequestIsSentAndListed() throws Exception {
        SignedInApp.hearing();
        try (SignedInApp app = SignedInApp.start()) {
            QuickVoiceActivity card = Robolectric.buildActivity(QuickVoiceActivity.class).setup().get();
            assertTranslucent(card);
            TextView heard = card.findViewById(R.id.quickVoiceTranscript);
            SignedInApp.await("partial transcript", () -> heard.getText().toString().matches("正在听 \\d+ 秒"));
            card.findViewById(R.id.quickVoiceSend).performClick();
            assertTrue(card.isFinishing());

            JobHistoryActivity history = Robolectric.buildActivity(JobHistoryActivity.class).setup().get();
            LinearLayout rows = history.findViewById(R.id.pageList);
            // Listed once transcribed: the history is reloaded each second until then (a newer load drops an older one).
            long[] asked = {System.currentTimeMillis()};
            SignedInApp.await("sent request listed", () -> {
                boolean listed = rows.getChildCount() == 1 && ((TextView) rows.getChildAt(0).findViewById(R.id.titleText))
                        .getText().toString().matches("语音 \\d+\\.\\d 秒");
                if (!listed && System.currentTimeMillis() - asked[0] > 1000) {
                    asked[0] = System.currentTimeMillis();
                    history.findViewById(R.id.pageFilterFirst).performClick();
                }
                return listed;
            });
        }
    }

    /** The activity's theme gives it a see-through window, so what lies behind it shows. */
    static void assertTranslucent(Activity activity) {
        TypedValue value = new TypedValue();
        assertTrue(activity.getTheme().resolveAttribute(android.R.attr.windowIsTranslucent, value, true) && value.data != 0);
        assertTrue(activity.getTheme().resolveAttribute(android.R.attr.windowBackground, value, true));
        assertEquals(Color.TRANSPARENT, value.data);
    }
}
