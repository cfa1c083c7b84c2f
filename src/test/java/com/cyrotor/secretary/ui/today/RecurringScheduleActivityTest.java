package com.cyrotor.secretary.ui.today;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A recurring rule made by the secretary is listed with its rule and next run, and pausing it sticks. */
@RunWith(RobolectricTestRunner.class)
public class RecurringScheduleActivityTest {
    @Test
    public void listsTheRuleAndPausesIt() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            app.session.api().commitAssistantActDto("RECURRING", "NEW", "CREATE", new JSONObject()
                    .put("title", "倒垃圾").put("ruleType", "WEEKLY").put("daysOfWeek", "1,4").put("timeOfDay", "20:00"));
            RecurringScheduleActivity page = Robolectric.buildActivity(RecurringScheduleActivity.class).setup().get();
            ViewGroup rows = page.findViewById(R.id.pageList);
            SignedInApp.await("the rule", () -> rows.getChildCount() == 1);
            assertEquals("倒垃圾", ((TextView) rows.getChildAt(0).findViewById(R.id.titleText)).getText().toString());
            String meta = ((TextView) rows.getChildAt(0).findViewById(R.id.metaText)).getText().toString();
            assertTrue(meta, meta.startsWith("每周 1,4 20:00 · 20:00 · 进行中 · 下次 "));

            rows.getChildAt(0).performClick();
            // ConfirmAction's menu (androidx PopupMenu) shows a list popup: 问一下, 暂停, 删除.
            View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            ListView choices = menu instanceof ListView list ? list : (ListView) ((ViewGroup) menu).getChildAt(0);
            choices.performItemClick(null, 1, 1);
            SignedInApp.await("paused", () -> ((TextView) rows.getChildAt(0).findViewById(R.id.metaText))
                    .getText().toString().equals("每周 1,4 20:00 · 20:00 · 已暂停"));
        }
    }
}
