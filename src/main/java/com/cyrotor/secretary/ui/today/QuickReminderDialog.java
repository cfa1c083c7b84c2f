package com.cyrotor.secretary.ui.today;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.assistant.ScheduleAct;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.ApiErrorMessages;
import com.cyrotor.secretary.session.AccountZones;
import com.cyrotor.secretary.session.AndroidTimePolicy;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.session.WorkbenchTips;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.CenteredDialog;
import com.cyrotor.secretary.ui.DisplayText;
import com.cyrotor.secretary.ui.WheelDateTimePicker;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

/** Short future reminder fire-at-only sheet. */
final class QuickReminderDialog {
    private QuickReminderDialog() {}

    static void show(AppCompatActivity activity, SessionStore session, Executor io, Runnable refresh) {
        CenteredDialog dialog = new CenteredDialog(activity);
        View form = activity.getLayoutInflater().inflate(R.layout.dialog_quick_reminder, null);
        dialog.setContentView(form);
        dialog.setCanceledOnTouchOutside(true);
        EditText subject = form.findViewById(R.id.quickReminderSubject);
        TextView time = form.findViewById(R.id.quickReminderTime);
        View timeRow = form.findViewById(R.id.quickReminderTimeRow);
        TextView save = form.findViewById(R.id.quickReminderSave);
        View close = form.findViewById(R.id.quickReminderClose);
        // All picker seeds and conversions use the account zone from the session rather than the
        // device zone.
        ZoneId zone = AccountZones.of(session);
        // This one-element array is the mutable holder that both the picker callback and the save
        // handler read and write.
        Instant[] selected = new Instant[1];
        // A random id is drawn once per dialog, so two separate dialogs with the same title and
        // time still get different operation ids.
        UUID formId = UUID.randomUUID();
        ApiClient api = session.api();
        close.setOnClickListener(v -> dialog.dismiss());
        timeRow.setOnClickListener(v -> {
            // The first open seeds from AndroidTimePolicy using the current time. Later opens
            // reopen at the previously picked time.
            LocalDateTime seed = selected[0] == null
                    ? AndroidTimePolicy.reminderPickerSeed(Instant.now(), zone)
                    : selected[0].atZone(zone).toLocalDateTime();
            WheelDateTimePicker.showDateTime(activity, activity.getString(R.string.pick_reminder_time), seed, value -> {
                selected[0] = value.atZone(zone).toInstant();
                time.setText(DisplayText.dateTime(activity, selected[0].toString(), zone, AccountZones.today(session)));
            });
        });
        save.setOnClickListener(v -> {
            String title = subject.getText().toString().strip();
            if (title.isEmpty()) {
                subject.setError(activity.getString(R.string.quick_reminder_subject));
                subject.requestFocus();
                return;
            }
            Instant fireAt = selected[0];
            // The time must be strictly after the moment of tapping save. With no pick, the user
            // is prompted to pick a time; a pick that is now past gets the future-time message.
            if (fireAt == null || !fireAt.isAfter(Instant.now())) {
                AppNotice.show(
                    dialog,
                    activity.getString(fireAt == null ? R.string.pick_reminder_time : R.string.quick_reminder_future),
                    true
                );
                return;
            }
            // Every input and dismissal path is disabled, so the form cannot change or close while
            // the request runs.
            save.setEnabled(false);
            close.setEnabled(false);
            subject.setEnabled(false);
            timeRow.setEnabled(false);
            dialog.setCancelable(false);
            save.setText(R.string.processing);
            io.execute(() -> {
                try {
                    // Stable per form, time and title so a retried save reuses the same operation id.
                    String request = formId + "\n" + fireAt + "\n" + title;
                    String clientOpId = UUID.nameUUIDFromBytes(request.getBytes(StandardCharsets.UTF_8)).toString();
                    // A reminder offset of 0 minutes means the reminder fires at startAt itself.
                    JSONObject args = new JSONObject()
                        .put("title", title)
                        .put("startAt", fireAt.toString())
                        .put("itemType", "TODO")
                        .put("reminderOffsetsMinutes", new JSONArray().put(0))
                        .put("clientOpId", clientOpId);
                    // The three strings from ScheduleAct.create are passed in order as the first
                    // three arguments.
                    String[] action = ScheduleAct.create();
                    api.commitAssistantActDto(action[0], action[1], action[2], args);
                    // This hops back to the UI thread and does nothing if the dialog was closed or
                    // the activity is finishing or destroyed.
                    activity.runOnUiThread(() -> {
                        if (!dialog.isShowing() || activity.isFinishing() || activity.isDestroyed()) return;
                        dialog.dismiss();
                        WorkbenchTips.markFutureReminderCreated(session);
                        refresh.run();
                        AppNotice.show(activity, activity.getString(R.string.quick_reminder_saved), false);
                    });
                } catch (Exception error) {
                    // Restoring the form allows a retry. Keeping the same formId, title and time
                    // reproduces the same clientOpId.
                    activity.runOnUiThread(() -> {
                        if (!dialog.isShowing() || activity.isFinishing() || activity.isDestroyed()) return;
                        save.setText(R.string.save);
                        save.setEnabled(true);
                        close.setEnabled(true);
                        subject.setEnabled(true);
                        timeRow.setEnabled(true);
                        dialog.setCancelable(true);
                        AppNotice.show(dialog, ApiErrorMessages.resolve(activity, error), true);
                    });
                }
            });
        });
        // Focus goes to the form before showing the dialog.
        form.requestFocus();
        dialog.show();
    }
}
