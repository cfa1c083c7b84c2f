/*
 * Runs WidgetSetupActivity under a plain Application, per the @Config. The status first reads "not
 * added". Tapping add shows the pin-unsupported hint. After widget 7 is bound, a pause and resume
 * brings the status to "added" and hides the add button.
 */
package com.cyrotor.secretary.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.view.View;
import android.widget.TextView;

import com.cyrotor.secretary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The setup screen tells whether a widget is placed and offers a way to place one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WidgetSetupActivityTest {
    @Test
    public void statusFollowsPlacedWidgetsAndAddFallsBackToTheManualPath() {
        var context = RuntimeEnvironment.getApplication();
        // try-with-resources closes the ActivityController when the test ends.
        try (var controller = Robolectric.buildActivity(WidgetSetupActivity.class).setup()) {
            var activity = controller.get();
            TextView status = activity.findViewById(R.id.widgetSetupStatus);
            assertEquals(context.getString(R.string.widget_setup_not_added), status.getText().toString());
            // This launcher cannot pin, so the hint points at the manual path below.
            activity.findViewById(R.id.widgetSetupAdd).performClick();
            TextView hint = activity.findViewById(R.id.widgetSetupPinHint);
            assertEquals(View.VISIBLE, hint.getVisibility());
            assertEquals(context.getString(R.string.widget_setup_pin_unsupported), hint.getText().toString());

            shadowOf(AppWidgetManager.getInstance(context))
                    .bindAppWidgetId(7, new ComponentName(context, SecretaryWidgetProvider.class));
            // The status is checked only after a pause and resume, so the test expects its refresh
            // on that cycle, not at the moment of the bind.
            controller.pause().resume();
            assertEquals(context.getString(R.string.widget_setup_added), status.getText().toString());
            // With a widget placed, the add button is GONE, not merely INVISIBLE.
            assertEquals(View.GONE, activity.findViewById(R.id.widgetSetupAdd).getVisibility());
        }
    }
}
