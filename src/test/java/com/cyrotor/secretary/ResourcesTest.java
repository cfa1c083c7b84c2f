/*
 * Formats a few strings with the argument counts and types their callers use and checks that each
 * argument appears in the result. An argument whose type does not match the string's placeholder
 * makes getString throw.
 */
package com.cyrotor.secretary;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Strings whose callers pass format arguments take those arguments, of the callers' types. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {
    @Test
    public void formatStringsTakeTheArgumentsTheirCallersPass() {
        Context context = RuntimeEnvironment.getApplication();
        // 125 seconds splits into 2 minutes and 5 seconds, so the text must contain both digits.
        long seconds = 125L;
        String duration = context.getString(R.string.thinking_duration_minutes, seconds / 60L, seconds % 60L);
        assertTrue(duration, duration.contains("2") && duration.contains("5"));
        String count = context.getString(R.string.material_deleted_count, 3);
        assertTrue(count, count.contains("3"));
        String titled = context.getString(R.string.type_and_title, "日程", "复诊");
        assertTrue(titled, titled.contains("日程") && titled.contains("复诊"));
        String deletion = context.getString(R.string.account_deletion_requested, "5月1日 09:00");
        assertTrue(deletion, deletion.contains("5月1日 09:00"));
    }
}
