package com.cyrotor.secretary.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** After a schedule is written the widget refreshes from the server's desk and its list serves it. */
@RunWith(RobolectricTestRunner.class)
public class WidgetItemsServiceTest {
    @Test
    public void widgetListsTheServersSchedule() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            Context context = RuntimeEnvironment.getApplication();
            // Off the main thread, as the app's screens write.
            CompletableFuture.runAsync(() -> {
                try {
                    app.session.api().commitAssistantActDto("SCHEDULE", "NEW", "CREATE", new JSONObject().put("title", "买牛奶")
                            .put("itemType", "TODO").put("startAt", Instant.now().plus(1, ChronoUnit.HOURS).toString())
                            .put("reminderOffsetsMinutes", new JSONArray().put(0)));
                } catch (Exception error) {
                    // The Runnable cannot throw checked exceptions. get() surfaces this one as an
                    // ExecutionException, which fails the test.
                    throw new IllegalStateException(error);
                }
            }).get();
            RemoteViewsService.RemoteViewsFactory items = Robolectric.setupService(WidgetItemsService.class).onGetViewFactory(new Intent());
            // onDataSetChanged runs inside the poll so each check reloads the data. Without it the
            // count would stay at whatever the first load saw.
            SignedInApp.await("the schedule listed", () -> {
                items.onDataSetChanged();
                return items.getCount() == 1;
            });
            // apply inflates the RemoteViews into a real view under a FrameLayout parent, so
            // findViewById can reach the title.
            var row = items.getViewAt(0).apply(context, new FrameLayout(context));
            assertEquals("买牛奶", ((TextView) row.findViewById(R.id.widgetItemTitle)).getText().toString());
        }
    }
}
