/*
 * Creates a special date ten days out by committing an OCCASION act directly through the session
 * API, then follows it from the Today desk on HomeActivity into its detail screen. There the test
 * checks the reminder summary, skips the reminders, and uses the secondary action to hand off to
 * the conversation screen. The result is verified by reading the matter list back. TodayDeskTest's
 * text and row helpers find the date on the desk and its clickable card.
 */
package com.cyrotor.secretary.ui.today;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.network.dto.MatterDto;
import com.cyrotor.secretary.ui.home.ConversationWindowActivity;
import com.cyrotor.secretary.ui.home.HomeActivity;
import com.cyrotor.secretary.ui.matter.MatterDetailActivityTest;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A coming special date is among Today's dates; its detail shows the reminder stages, can skip them, and has the
 * secretary make a matter for the day, the date linked to it.
 */
@RunWith(RobolectricTestRunner.class)
public class OccasionDetailActivityTest {
    @Test
    public void deskDateOpensItsDetailWhichSkipsItsRemindersAndMakesAMatter() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            // The date is fixed in the Asia/Shanghai zone ten days ahead, so its first reminder,
            // seven days earlier, is still three days in the future.
            LocalDate day = LocalDate.now(ZoneId.of("Asia/Shanghai")).plusDays(10);
            app.session.api().commitAssistantActDto("OCCASION", "NEW", "CREATE",
                    new JSONObject().put("label", "结婚纪念日").put("date", day.toString()));
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            View dates = home.findViewById(R.id.todayUpcomingDates);
            SignedInApp.await("the date on Today", () -> TodayDeskTest.text(dates, "结婚纪念日") != null);
            TodayDeskTest.row(TodayDeskTest.text(dates, "结婚纪念日")).performClick();
            // The card's click starts the detail, and its intent is taken from the home shadow to
            // build OccasionDetailActivity.
            Intent opened = shadowOf(home).getNextStartedActivity();
            OccasionDetailActivity detail = Robolectric.buildActivity(OccasionDetailActivity.class, opened).setup().get();
            TextView reminders = detail.findViewById(R.id.reminderHint);
            // The expected hint is the first stage's month and day at 09:00 plus a stage count.
            // For a date ten days from today, the first stage is the day three days from today.
            String first = day.minusDays(7).format(DateTimeFormatter.ofPattern("M月d日")) + " 09:00 · 共3次";
            // isShown is checked as well, so a hint whose text is set but which stays hidden does
            // not pass.
            SignedInApp.await("three reminder stages", () -> first.contentEquals(reminders.getText()) && reminders.isShown());

            // Skipping the reminders must show the ignored status and hide the whole reminder row.
            detail.findViewById(R.id.reminderButton).performClick();
            TextView status = detail.findViewById(R.id.detailStatus);
            SignedInApp.await("skipped", () -> detail.getString(R.string.occasion_ignored).contentEquals(status.getText()));
            assertEquals(View.GONE, detail.findViewById(R.id.reminderRow).getVisibility());

            detail.findViewById(R.id.detailSecondaryAction).performClick();
            // The chooser dialog is awaited before MatterDetailActivityTest.choose picks the
            // create-plan entry by its label.
            SignedInApp.await("matter chooser", () -> ShadowDialog.getLatestDialog() != null);
            MatterDetailActivityTest.choose(detail.getString(R.string.occasion_create_plan));
            // The chosen entry starts ConversationWindowActivity. Building it from that intent
            // lets the secretary carry out the request, and the appearing result card marks the
            // matter as made.
            ConversationWindowActivity secretary = Robolectric.buildActivity(ConversationWindowActivity.class,
                    shadowOf(detail).getNextStartedActivity()).setup().get();
            SignedInApp.await("matter made", () -> secretary.findViewById(R.id.resultCard) != null);
            // The first matter returned must carry the date's label as title, the date's day as
            // due date and an OCCASION reference, which is the link back to the date.
            MatterDto matter = app.session.api().matters(false).get(0);
            assertEquals("结婚纪念日", matter.title());
            assertEquals(day, matter.dueDate());
            assertEquals(MatterDto.ReferenceType.OCCASION, matter.references().get(0).type());
        }
    }
}
