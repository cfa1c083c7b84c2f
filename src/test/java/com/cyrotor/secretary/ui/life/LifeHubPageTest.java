package com.cyrotor.secretary.ui.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.session.ScreenTestSupport;

import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The hub shows the server's records of its mode and opens their details. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LifeHubPageTest {
    private static final String BOOK = "{\"id\":\"b-1\",\"name\":\"日常\",\"defaultBook\":true,\"paydayDay\":1,"
            + "\"openingCents\":0,\"balanceAsOf\":null,\"updatedAt\":\"2024-01-01T00:00:00Z\","
            + "\"shared\":false,\"sharingEndedAt\":null}";

    @Test
    public void ledgerShowsTheBooksMonthAndOpensAnEntry() throws Exception {
        var context = RuntimeEnvironment.getApplication();
        // The page shows the current month, asked for by its first day.
        LocalDate first = LocalDate.now(ZoneId.of("Asia/Shanghai")).withDayOfMonth(1);
        String from = first.toString();
        String to = first.plusMonths(1).minusDays(1).toString();
        try (var server = ScreenTestSupport.start(context, "acct-1")) {
            server.answer("GET", "/api/v1/ledgers/books", "[" + BOOK + "]")
                    .answer("GET", "/api/v1/ledgers/dashboard", "{\"from\":\"" + from + "\",\"to\":\"" + to + "\","
                            + "\"count\":1,\"expenseCents\":1250,\"incomeCents\":0,\"netCents\":-1250,"
                            + "\"byCategory\":{},\"byMatter\":{},\"large\":[],\"pendingCount\":1,"
                            + "\"previousExpenseCents\":0,\"scope\":\"BOOK\",\"bookId\":\"b-1\",\"bookName\":\"日常\","
                            + "\"defaultBook\":true,\"periodType\":\"MONTH\",\"periodFrom\":\"" + from + "\","
                            + "\"periodTo\":\"" + to + "\",\"paydayDay\":1,\"budgetCents\":null,"
                            + "\"budgetRemainingCents\":null,\"totalBalanceCents\":null,\"balanceAsOf\":null,"
                            + "\"entries\":[" + DecideDetailActivityTest.ENTRY + "],\"books\":[" + BOOK + "],"
                            + "\"sharing\":null,\"memberCategories\":null,\"statisticsStale\":false}");
            // As TodayFragment opens a ledger summary card.
            Intent intent = new Intent(context, LifeHubActivity.class)
                    .putExtra(LifeHubActivity.EXTRA_MODE, "LEDGER").putExtra(LifeHubActivity.EXTRA_ITEM_ID, "b-1");
            try (var controller = Robolectric.buildActivity(LifeHubActivity.class, intent).setup()) {
                var activity = controller.get();
                LinearLayout list = activity.findViewById(R.id.pageList);
                ScreenTestSupport.await(() -> ScreenTestSupport.text(list, "面馆") != null);
                assertEquals("日常", ((TextView) activity.findViewById(R.id.pageTitle)).getText().toString());
                assertTrue(ScreenTestSupport.text(list, "-¥12.5") != null);
                assertTrue(server.received("GET /api/v1/ledgers/dashboard?periodType=MONTH&anchor=" + from + "&bookId=b-1"));
                list.getChildAt(list.getChildCount() - 1).performClick();
                Intent opened = shadowOf(activity).getNextStartedActivity();
                assertEquals(DecideDetailActivity.class.getName(), opened.getComponent().getClassName());
                assertEquals("LEDGER", opened.getStringExtra("kind"));
                assertEquals("e-1", opened.getStringExtra("id"));
            }
        }
    }
}
