/*
 * Writes two schedules on the 15th of next month through the session API, then opens
 * ScheduleCalendarActivity and moves one month forward. It checks the grid cell for that day and
 * the day list below the grid, then opens a schedule from the list. The titleOf helper pulls the
 * title out of one day-list row.
 */
package com.cyrotor.secretary.ui.today;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;

import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The calendar's month counts and day list show schedules written elsewhere. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleCalendarActivityTest {
    @Test
    public void nextMonthCountsAndListsTheDaysSchedules() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            // Choosing the 15th of next month keeps the day inside the month the next-month button
            // shows, whatever today is.
            LocalDate day = LocalDate.now(ZoneId.of("Asia/Shanghai")).plusMonths(1).withDayOfMonth(15);
            // The later schedule is written first, so the order checked below comes from sorting
            // by time rather than from the order of writing.
            for (String[] schedule : new String[][]{{"看牙医", "14:00"}, {"晨会", "09:30"}}) {
                app.session.api().commitAssistantActDto("SCHEDULE", "NEW", "CREATE", new JSONObject()
                        .put("title", schedule[0]).put("itemType", "TODO").put("reminderOffsetsMinutes", new JSONArray().put(0))
                        .put("startAt", day.atTime(java.time.LocalTime.parse(schedule[1])).atZone(ZoneId.of("Asia/Shanghai")).toInstant().toString()));
            }
            ScheduleCalendarActivity calendar = Robolectric.buildActivity(ScheduleCalendarActivity.class).setup().get();
            calendar.findViewById(R.id.nextMonth).performClick();
            ViewGroup grid = calendar.findViewById(R.id.calendarGrid);
            // The weekday of the month's first day, with Monday as 1, minus 1 gives the leading
            // cells of a Monday-first grid; adding 14 reaches the 15th. Example: a month starting
            // on a Wednesday puts the 15th at 3 - 1 + 14 = 16.
            int index = day.withDayOfMonth(1).getDayOfWeek().getValue() - 1 + 14;
            // The cell gains a second child, read below as the count, once the schedules have
            // loaded.
            SignedInApp.await("count on the 15th", () -> ((ViewGroup) grid.getChildAt(index)).getChildCount() == 2);
            assertEquals("2", ((TextView) ((ViewGroup) grid.getChildAt(index)).getChildAt(1)).getText().toString());

            grid.getChildAt(index).performClick();
            ViewGroup list = calendar.findViewById(R.id.dayScheduleList);
            SignedInApp.await("day list", () -> list.getChildCount() == 2);
            // 09:30 is listed before 14:00 even though it was written second.
            assertEquals("晨会", titleOf(list.getChildAt(0)));
            assertEquals("看牙医", titleOf(list.getChildAt(1)));
            ((ViewGroup) list.getChildAt(0)).getChildAt(0).performClick();
            // Clicking the inner row of the first wrapper must start ScheduleDetailActivity.
            assertEquals(ScheduleDetailActivity.class.getName(),
                    shadowOf(calendar).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** A row holds a divider (after the first), then time, title and chevron. */
    private static String titleOf(View wrapper) {
        ViewGroup group = (ViewGroup) wrapper;
        // The last child is the row itself, whether or not a divider comes before it.
        ViewGroup row = (ViewGroup) group.getChildAt(group.getChildCount() - 1);
        // Child 1 of the row is the title, after the time at child 0.
        return ((TextView) row.getChildAt(1)).getText().toString();
    }
}
