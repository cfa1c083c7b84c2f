package com.cyrotor.secretary.widget;

import static com.cyrotor.secretary.SignedInApp.off;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;

import java.time.Instant;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Tapping a row of a placed widget selects it, and its complete button completes it on the server. */
@RunWith(RobolectricTestRunner.class)
public class WidgetInteractionReceiverTest {
    @Test
    public void selectedRowIsCompletedFromTheWidget() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            ShadowAppWidgetManager widgets = placed();
            off(() -> app.session.api().commitAssistantActDto("SCHEDULE", "NEW", "CREATE", new JSONObject()
                    .put("title", "买牛奶").put("itemType", "TODO").put("startAt", Instant.now().plusSeconds(3600).toString())));
            // The pattern-matching instanceof binds list only when the view exists and is a
            // ListView. A count of 1 means the new schedule is the only row.
            SignedInApp.await("row shown", () -> widgets.getViewFor(7) != null && widgets.getViewFor(7)
                    .findViewById(R.id.widgetItems) instanceof ListView list && list.getAdapter().getCount() == 1);
            // The host lays the list out, and the row is tapped there.
            ListView list = widgets.getViewFor(7).findViewById(R.id.widgetItems);
            // A ListView creates child rows only when it is measured and laid out, so
            // getChildAt(0) would be null without these three steps. Both dimensions are exactly
            // 600 px.
            int size = View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY);
            list.measure(size, size);
            list.layout(0, 0, 600, 600);
            list.getChildAt(0).findViewById(R.id.widgetItemRow).performClick();
            SignedInApp.await("complete offered", () ->
                    widgets.getViewFor(7).findViewById(R.id.widgetCompleteSelection).getVisibility() == View.VISIBLE);
            // Pending syncs are let finish before the complete button is tapped.
            SignedInApp.syncsDone();
            widgets.getViewFor(7).findViewById(R.id.widgetCompleteSelection).performClick();
            // The server check runs through off, and await repeats it until no open schedule is
            // left.
            SignedInApp.await("completed on the server", () -> off(() -> app.session.api().openSchedules().isEmpty()));
        }
    }

    /** Widget 7 is placed; the host draws each update afresh. */
    static ShadowAppWidgetManager placed() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // Each update builds the widget's views afresh, so the test fetches getViewFor(7) again
        // after every step instead of holding one view.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        // Binds id 7 to SecretaryWidgetProvider; every getViewFor(7) in these tests depends on
        // this binding.
        widgets.bindAppWidgetId(7, new ComponentName(context, SecretaryWidgetProvider.class));
        return widgets;
    }
}
