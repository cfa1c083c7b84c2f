/*
 * Lets the user pick a quiet-hours start and then an end time, sends both to the assistant API as
 * an account update on the given executor, and on success stores them in the session and notifies
 * the caller on the UI thread. The end picker opens only from the start picker's callback, so the
 * second wheel never appears until a start has been chosen. Any exception in the background step
 * ends in an error notice rather than a crash.
 */
package com.cyrotor.secretary.ui.settings;

import android.app.Activity;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.assistant.AssistantTurnDto;
import com.cyrotor.secretary.assistant.OperationUi;
import com.cyrotor.secretary.reminder.ReminderBootstrap;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.shared.ProductDefaults;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.WheelDateTimePicker;

import java.time.LocalTime;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/** Two-step picker for the quiet hours start and end, saved through the assistant API. */
public final class QuietHoursEditor {
    private QuietHoursEditor() {}

    public static void show(Activity activity, SessionStore session, Executor io, Runnable saved) {
        // Captured before any picker opens, so the later UI callback can tell whether a different
        // account became active while the save was in flight.
        var account = session.accountId();
        // A blank stored value falls back to the product default; a non-blank one must parse as a
        // LocalTime, or this throws on the caller's thread before any picker is shown.
        var initialStart = session.quietHoursStart().isBlank()
                ? ProductDefaults.DEFAULT_QUIET_START : LocalTime.parse(session.quietHoursStart());
        var initialEnd = session.quietHoursEnd().isBlank()
                ? ProductDefaults.DEFAULT_QUIET_END : LocalTime.parse(session.quietHoursEnd());

        WheelDateTimePicker.showTime(activity, activity.getString(R.string.quiet_hours_start),
                initialStart, start -> WheelDateTimePicker.showTime(activity,
                activity.getString(R.string.quiet_hours_end), initialEnd, end -> {
                    // Seconds and nanos are cleared so toString yields the minute form, e.g.
                    // 22:30:45 becomes "22:30".
                    var committedStart = start.withSecond(0).withNano(0).toString();
                    var committedEnd = end.withSecond(0).withNano(0).toString();
                    io.execute(() -> {
                        try {
                            var act = new JSONObject()
                                    .put("quietHoursStart", committedStart)
                                    .put("quietHoursEnd", committedEnd);
                            AssistantTurnDto turn = session.api().commitAssistantActDto("ACCOUNT", "ME", "UPDATE", act);
                            if (!OperationUi.writeSucceededTurn(turn)) {
                                throw new IllegalStateException("Quiet hours were not saved");
                            }
                            // Local state is written only after the server confirms the write, so
                            // a failed or rejected call leaves the stored hours unchanged.
                            session.saveQuietHours(account, committedStart, committedEnd);
                            activity.runOnUiThread(() -> {
                                // The reminder resync, the caller's callback and the notice are
                                // all skipped if the screen is gone or another account is now
                                // signed in, though the saved hours stay stored.
                                if (activity.isDestroyed() || activity.isFinishing()
                                        || !account.equals(session.accountId())) {
                                    return;
                                }
                                ReminderBootstrap.restoreOrSync(activity);
                                saved.run();
                                AppNotice.show(activity, activity.getString(R.string.quiet_hours_saved), false);
                            });
                        } catch (Exception error) {
                            activity.runOnUiThread(() -> {
                                if (!activity.isDestroyed() && !activity.isFinishing()) {
                                    AppNotice.show(activity, activity.getString(R.string.setting_failed), true);
                                }
                            });
                        }
                    });
                }));
    }
}
