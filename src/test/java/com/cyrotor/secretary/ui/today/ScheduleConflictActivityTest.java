/*
 * Makes two schedules half an hour apart on the same day, two days out, and finds the conflict
 * card the Today desk shows for them. It opens ScheduleConflictActivity from that card and applies
 * the proposed move. The HomeActivity controller is kept so the desk can be paused and resumed
 * afterwards to reload it. Cards and buttons are found by their shown text with TodayDeskTest's
 * helpers.
 */
package com.cyrotor.secretary.ui.today;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.ui.home.HomeActivity;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Two overlapping schedules put a conflict on the desk; its screen moves one and the conflict is gone. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleConflictActivityTest {
    @Test
    public void deskConflictOpensAndApplyingTheMoveResolvesIt() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            ZoneId zone = ZoneId.of("Asia/Shanghai");
            LocalDate day = LocalDate.now(zone).plusDays(2);
            // Starts at 10:00 and 10:30 put both on the desk as one conflict titled with the two
            // names joined by a slash.
            for (String[] schedule : new String[][]{{"评审会", "10:00"}, {"客户电话", "10:30"}}) {
                app.session.api().commitAssistantActDto("SCHEDULE", "NEW", "CREATE", new JSONObject()
                        .put("title", schedule[0]).put("itemType", "TODO").put("reminderOffsetsMinutes", new JSONArray().put(0))
                        .put("startAt", day.atTime(LocalTime.parse(schedule[1])).atZone(zone).toInstant().toString()));
            }
            var home = Robolectric.buildActivity(HomeActivity.class).setup();
            View root = home.get().findViewById(R.id.todayScroll);
            SignedInApp.await("conflict on the desk", () -> TodayDeskTest.text(root, "评审会 / 客户电话") != null);
            TodayDeskTest.row(TodayDeskTest.text(root, "评审会 / 客户电话")).performClick();
            // The card's click starts the conflict screen, built from the intent taken off the
            // home shadow.
            Intent opened = shadowOf(home.get()).getNextStartedActivity();
            ScheduleConflictActivity conflict = Robolectric.buildActivity(ScheduleConflictActivity.class, opened).setup().get();
            View content = conflict.findViewById(R.id.conflictContent);
            // The apply button is looked for by its text, which appears only once a move has been
            // proposed.
            SignedInApp.await("a proposed move", () -> TodayDeskTest.text(content, conflict.getString(R.string.conflict_apply)) != null);
            TodayDeskTest.text(content, conflict.getString(R.string.conflict_apply)).performClick();
            // The resolved text on the conflict screen confirms that the move was applied.
            SignedInApp.await("resolved", () -> TodayDeskTest.text(content, conflict.getString(R.string.schedule_conflict_resolved)) != null);

            // Cycling home through pause and resume makes the desk reload, after which the
            // conflict title must no longer be shown.
            home.pause().resume();
            SignedInApp.await("desk without the conflict", () -> TodayDeskTest.text(root, "评审会 / 客户电话") == null);
        }
    }
}
