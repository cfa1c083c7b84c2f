package com.cyrotor.secretary.widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.session.ScreenTestSupport;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The list service serves the published widget rows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WidgetItemsServiceTest {
    @Test
    public void servesThePublishedRows() throws Exception {
        var context = RuntimeEnvironment.getApplication();
        try (var ignored = ScreenTestSupport.start(context, "acct-1")) {
            LocalDate today = LocalDate.now(ZoneId.of("Asia/Shanghai"));
            SecretaryWidgetProvider.publishForAccount(context, "acct-1", 1, 0, List.of(
                    new SecretaryWidgetProvider.Row("买牛奶", new SecretaryWidgetProvider.Target(
                            "SCHEDULE", "s1", "", "", "", "买牛奶"), WidgetRowState.DUE)), today, today);
            var items = Robolectric.setupService(WidgetItemsService.class)
                    .onGetViewFactory(new Intent());
            items.onDataSetChanged();
            assertEquals(1, items.getCount());
            var row = items.getViewAt(0).apply(context, new FrameLayout(context));
            assertEquals("买牛奶", ((TextView) row.findViewById(R.id.widgetItemTitle)).getText().toString());
        }
    }
}
