/*
 * Creates a weekly rule through the session API, then checks its row on RecurringScheduleActivity
 * and pauses it from the row's popup menu. A second rule is added by typing it into the
 * conversation screen opened from the page's action button. The activity controller is kept so the
 * page can be paused while the conversation screen works and resumed afterwards. After that resume
 * the list shows both rules.
 */
package com.cyrotor.secretary.ui.today;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.ui.home.ConversationWindowActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A recurring rule made by the secretary is listed with its rule and next run, and pausing it sticks; one told to
 * the secretary from the page's add is listed as it was said.
 */
@RunWith(RobolectricTestRunner.class)
public class RecurringScheduleActivityTest {
    @Test
    public void listsTheRulePausesItAndAddsOneSaid() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            app.session.api().commitAssistantActDto("RECURRING", "NEW", "CREATE", new JSONObject()
                    .put("title", "倒垃圾").put("ruleType", "WEEKLY").put("daysOfWeek", "1,4").put("timeOfDay", "20:00"));
            // The controller is kept, not just the activity, because the page's lifecycle is
            // driven by hand later.
            var controller = Robolectric.buildActivity(RecurringScheduleActivity.class).setup();
            RecurringScheduleActivity page = controller.get();
            ViewGroup rows = page.findViewById(R.id.pageList);
            // One row means the committed rule has loaded.
            SignedInApp.await("the rule", () -> rows.getChildCount() == 1);
            assertEquals("倒垃圾", ((TextView) rows.getChildAt(0).findViewById(R.id.titleText)).getText().toString());
            String meta = ((TextView) rows.getChildAt(0).findViewById(R.id.metaText)).getText().toString();
            // Only the start of the meta line is fixed, because the tail after it holds the next
            // run, which depends on the current time.
            assertTrue(meta, meta.startsWith("每周 1,4 20:00 · 20:00 · 进行中 · 下次 "));

            rows.getChildAt(0).performClick();
            // ConfirmAction's menu (androidx PopupMenu) shows a list popup: 问一下, 暂停, 删除.
            View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            // The popup's content view is either the ListView itself or a container whose first
            // child is the ListView, so both shapes are handled.
            ListView choices = menu instanceof ListView list ? list : (ListView) ((ViewGroup) menu).getChildAt(0);
            // Position 1 clicks the second entry of that menu.
            choices.performItemClick(null, 1, 1);
            // A paused rule's meta line ends at its status with no next-run part, so the whole
            // line can be compared exactly.
            SignedInApp.await("paused", () -> ((TextView) rows.getChildAt(0).findViewById(R.id.metaText))
                    .getText().toString().equals("每周 1,4 20:00 · 20:00 · 已暂停"));

            page.findViewById(R.id.actionButton).performClick();
            // Pausing here and resuming once the rule is made puts the page through the same cycle
            // as returning from the conversation screen. The list shows the new rule only after
            // that resume.
            controller.pause();
            ConversationWindowActivity secretary = Robolectric.buildActivity(ConversationWindowActivity.class,
                    shadowOf(page).getNextStartedActivity()).setup().get();
            ((EditText) secretary.findViewById(R.id.askInput)).setText("每周二晚上8点健身");
            secretary.findViewById(R.id.sendAskButton).performClick();
            // The result card appearing marks the typed rule as created.
            SignedInApp.await("rule made", () -> secretary.findViewById(R.id.resultCard) != null);
            controller.resume();
            SignedInApp.await("the new rule", () -> rows.getChildCount() == 2);
            String added = ((TextView) rows.getChildAt(1).findViewById(R.id.metaText)).getText().toString();
            // The typed rule comes back in the same form as the one committed directly: weekday 2
            // at 20:00, active, with a next run.
            assertTrue(added, added.startsWith("每周 2 20:00 · 20:00 · 进行中 · 下次 "));
        }
    }
}
