/*
 * Builds and shows a dialog for creating, editing or renewing an expiry item, then submits it
 * through the assistant API off the UI thread. open lays out a vertical form with a title, a
 * due-time picker, lead days, a note and a hold-to-speak control, and uses field to create each
 * input. A one-element array holds the chosen due instant so that the picker callback, the label
 * runnable and the save handler all share it. The save click validates the form, builds JSON
 * arguments, runs the request on the given executor and posts the result back to the UI thread,
 * calling saved only on success. Dismissing the dialog releases the voice controller and the input
 * history.
 */
package com.cyrotor.secretary.ui.life;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.assistant.AssistantTurnDto;
import com.cyrotor.secretary.assistant.OperationUi;
import com.cyrotor.secretary.network.ApiErrorMessages;
import com.cyrotor.secretary.network.dto.ExpiryDto;
import com.cyrotor.secretary.session.AccountZones;
import com.cyrotor.secretary.session.AndroidTimePolicy;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.speech.RealtimeVoiceController;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.WheelDateTimePicker;
import com.cyrotor.secretary.ui.input.InputHistoryController;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.Executor;

import org.json.JSONObject;

final class ExpiryEditor {

    /**
     * The mode comes from the arguments: a null existing means create, a non-null existing without
     * renewal means update, and renewal means renew. Renewal dereferences existing, so it needs a
     * non-null existing.
     */
    static void open(AppCompatActivity activity, SessionStore session, Executor io,
                     ExpiryDto existing, boolean renewal, Runnable saved) {
        final ZoneId zone = AccountZones.of(session);
        // Create and renewal start with no time, so the user must pick one before saving. Edit
        // starts from the stored due time. The array lets the lambdas below change the value while
        // the variable stays effectively final.
        final Instant[] due = {existing == null || renewal ? null : existing.dueAt()};
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        // Converts 20dp to pixels: at density 2.0 the sides get 40px and the top and bottom get
        // 20px.
        int padding = Math.round(activity.getResources().getDisplayMetrics().density * 20);
        form.setPadding(padding, padding / 2, padding, padding / 2);
        // Renewal shows the title and the previous due time as plain read-only text, because the
        // editable fields below are never added to the form in that mode.
        if (renewal) {
            TextView target = new TextView(activity);
            target.setText(existing.title());
            target.setTextSize(17f);
            target.setTextColor(activity.getColor(R.color.ink));
            form.addView(target);
            TextView previous = new TextView(activity);
            previous.setText(activity.getString(R.string.expiry_previous_time_value,
                    existing.dueAt().atZone(zone).format(
                            DateTimeFormatter.ofPattern("yyyy年M月d日 HH:mm"))));
            previous.setTextSize(13f);
            previous.setTextColor(activity.getColor(R.color.muted));
            form.addView(previous);
        }
        // In renewal the title field is built but not shown. It still holds the existing title, so
        // the blank-title check on save passes.
        EditText title = field(activity, form, R.string.expiry_name,
                existing == null ? "" : existing.title(), !renewal);
        TextView date = new TextView(activity);
        date.setTextSize(16f);
        date.setMinHeight(Math.round(activity.getResources().getDisplayMetrics().density * 52f));
        date.setGravity(android.view.Gravity.CENTER_VERTICAL);
        ActionUi.text(date);
        // Picks one of four strings: a prompt or the formatted time, each in a renewal or a normal
        // wording.
        Runnable labelUpdate = () -> date.setText(due[0] == null
                ? activity.getString(renewal ? R.string.expiry_choose_renewal_time
                        : R.string.expiry_choose_time)
                : activity.getString(renewal ? R.string.expiry_new_time_value
                        : R.string.expiry_time_value,
                due[0].atZone(zone).format(
                        DateTimeFormatter.ofPattern("yyyy年M月d日 HH:mm"))));
        labelUpdate.run();
        // Seeds the wheel from the time already chosen, else from the existing due time, else from
        // the policy seed based on now. For renewal, existing is non-null, so it starts at the
        // previous due time.
        date.setOnClickListener(view -> WheelDateTimePicker.showDateTime(activity,
                due[0] == null
                        ? (existing == null
                                ? AndroidTimePolicy.expiryPickerSeed(Instant.now(), zone)
                                : existing.dueAt().atZone(zone).toLocalDateTime())
                        : due[0].atZone(zone).toLocalDateTime(),
                selected -> { due[0] = selected.atZone(zone).toInstant(); labelUpdate.run(); }));
        form.addView(date);
        // New items default to 30 lead days. In renewal the field is hidden but keeps the stored
        // value, so the save check still parses it.
        EditText lead = field(activity, form, R.string.expiry_lead_input,
                Integer.toString(existing == null ? 30 : existing.leadDays()), !renewal);
        lead.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        EditText note = field(activity, form, R.string.note_hint,
                existing == null || existing.sourceText() == null ? "" : existing.sourceText(), !renewal);
        note.setSingleLine(false);
        note.setMinLines(2);
        note.setMaxLines(3);
        note.setGravity(android.view.Gravity.TOP | android.view.Gravity.START);
        note.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // attach may return null, so every use of history is guarded.
        InputHistoryController history = InputHistoryController.attach(form);
        if (history != null) {
            history.bindTree(form);
        }
        TextView voice = new TextView(activity);
        voice.setText(R.string.hold_to_speak);
        voice.setGravity(android.view.Gravity.CENTER);
        voice.setTextSize(15f);
        voice.setMinHeight(Math.round(activity.getResources().getDisplayMetrics().density * 48f));
        voice.setBackgroundResource(R.drawable.bg_voice_control);
        voice.setTextColor(activity.getColor(R.color.ink));
        if (!renewal) {
            form.addView(voice);
        }
        // Tracks whichever of title or note last had focus. The voice controller is given a
        // supplier of it. Lead days are not tracked, and title is the default.
        final EditText[] focused = {title};
        title.setOnFocusChangeListener((ignored, hasFocus) -> { if (hasFocus) focused[0] = title; });
        note.setOnFocusChangeListener((ignored, hasFocus) -> { if (hasFocus) focused[0] = note; });
        RealtimeVoiceController controller = new RealtimeVoiceController(activity, session);
        if (!renewal) controller.bind(voice, () -> focused[0], history, "EXPIRY_FORM", "EXPIRY",
                new RealtimeVoiceController.Callback() {
                    @Override public void onComplete(String text) { }

                    @Override public void onError(String message) { AppNotice.show(activity, message, true); }
                });
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(form);
        // The positive button gets no listener here. The real one is set in the show listener, so
        // a failed check does not close the dialog automatically.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(renewal ? R.string.renew : (existing == null ? R.string.new_expiry : R.string.edit_expiry))
                .setView(scroll)
                .setNegativeButton(R.string.cancel_sheet, null)
                .setPositiveButton(R.string.save, null)
                .create();
        // Runs on every way the dialog closes, cancel or successful save, so the voice and history
        // resources are always released.
        dialog.setOnDismissListener(ignored -> {
            controller.destroy();
            if (history != null) {
                history.destroy();
            }
        });
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (title.getText().toString().trim().isBlank()) {
                title.setError(activity.getString(R.string.expiry_name_required));
                return;
            }
            if (due[0] == null) {
                AppNotice.show(dialog, activity.getString(renewal
                        ? R.string.expiry_choose_renewal_time : R.string.expiry_choose_time), true);
                return;
            }
            // Rejects empty, non-numeric, negative or out-of-int-range input with a field error,
            // for example "-1" or "abc". Zero is allowed.
            final int leadDays;
            try {
                leadDays = Integer.parseInt(lead.getText().toString().trim());
                if (leadDays < 0) {
                    throw new NumberFormatException();
                }
            } catch (NumberFormatException error) {
                lead.setError(activity.getString(R.string.expiry_lead_invalid));
                return;
            }
            JSONObject args = new JSONObject();
            try {
                // The due instant is sent as an ISO-8601 UTC string. Renewal sends only dueAt; the
                // other modes add the title, lead days and trimmed note.
                args.put("dueAt", due[0].toString());
                if (!renewal) {
                    args.put("title", title.getText().toString().trim())
                            .put("leadDays", leadDays)
                            .put("content", note.getText().toString().trim());
                }
            } catch (Exception unexpected) {
                // A JSON put failure here is treated as a programming error, not a user error.
                throw new IllegalStateException(unexpected);
            }
            // Disabling the button stops duplicate submissions while the request runs. Each
            // failure path turns it back on.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            io.execute(() -> {
                try {
                    // Create uses the id "NEW". The action is RENEW, CREATE or UPDATE according to
                    // the mode worked out in open.
                    AssistantTurnDto turn = session.api().prepareAssistantActDto("EXPIRY",
                            existing == null ? "NEW" : existing.id(),
                            renewal ? "RENEW" : (existing == null ? "CREATE" : "UPDATE"), args);
                    activity.runOnUiThread(() -> {
                        // If the dialog was closed while the request ran, the result is dropped
                        // and saved is never called.
                        if (!dialog.isShowing()) return;
                        if (OperationUi.writeSucceededTurn(turn)) {
                            dialog.dismiss();
                            saved.run();
                        } else {
                            // Falls back to a generic failure string when the server message is
                            // blank.
                            AppNotice.show(dialog, turn.message().isBlank()
                                    ? activity.getString(R.string.operation_failed) : turn.message(), true);
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        }
                    });
                } catch (Exception failure) {
                    activity.runOnUiThread(() -> {
                        if (dialog.isShowing()) {
                            AppNotice.show(dialog, ApiErrorMessages.resolve(activity, failure), true);
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        }
                    });
                }
            });
        }));
        dialog.show();
    }

    /**
     * Creates an input pre-filled with value and returns it. The label and the input are added to
     * the form only when labelled is true. The note hint inflates its own layout and gets 8dp top
     * and 12dp bottom margins. Every input gets the hint string as its content description.
     */
    private static EditText field(Activity activity, LinearLayout form, int hint, String value,
                                  boolean labelled) {
        TextView label = new TextView(activity);
        label.setText(hint);
        label.setTextSize(13f);
        label.setTextColor(activity.getColor(R.color.muted));
        if (labelled) {
            form.addView(label);
        }
        EditText input = hint == R.string.note_hint
                ? (EditText) activity.getLayoutInflater().inflate(R.layout.input_note, form, false)
                : new EditText(activity);
        // Every input starts single-line; open later switches the note to multi-line.
        input.setSingleLine(true);
        input.setText(value);
        if (hint != R.string.note_hint) {
            input.setTextSize(16f);
        } else {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            float density = activity.getResources().getDisplayMetrics().density;
            params.topMargin = Math.round(8 * density);
            params.bottomMargin = Math.round(12 * density);
            input.setLayoutParams(params);
        }
        input.setContentDescription(activity.getString(hint));
        if (labelled) {
            form.addView(input);
        }
        return input;
    }
}
