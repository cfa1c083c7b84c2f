/*
 * Shows a form for recording a recurring special date, optionally tied to a person, and saves it
 * as an assistant "OCCASION" create on a background thread. open() passes the person through
 * Intent extras, and onCreate reads them and wires the chips, date picker, calendar toggle and
 * voice input. Every handler only changes the label, date, calendarType or customLabel fields and
 * then calls paint(), which redraws all dependent views from those fields. confirm() checks the
 * title and the date, sends the request, and on success finishes with RESULT_OK; on failure it
 * re-enables the form.
 */
package com.cyrotor.secretary.ui.people;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.assistant.AssistantTurnDto;
import com.cyrotor.secretary.assistant.OperationUi;
import com.cyrotor.secretary.people.BirthdayDisplay;
import com.cyrotor.secretary.people.RelationshipChips;
import com.cyrotor.secretary.session.AccountZones;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.speech.RealtimeVoiceController;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.WheelDateTimePicker;
import com.cyrotor.secretary.ui.input.InputHistoryController;

import java.time.Clock;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class SpecialDateReviewActivity extends LockedActivity {
    /**
     * One worker thread runs save requests in order; onDestroy shuts it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private SessionStore session;
    private String personId = "";
    /**
     * date holds the picker's LocalDate.toString() text and is parsed back with LocalDate.parse in
     * paint and pickDate.
     */
    private String label = "", date = "";
    private CalendarTypeDto.Type calendarType = CalendarTypeDto.Type.SOLAR;
    /**
     * label keeps the last preset while customLabel is true, so picking a preset again restores
     * it; saving blocks a second submit while a request is in flight.
     */
    private boolean customLabel, saving;
    private RealtimeVoiceController voice;

    public static void open(Context context, String personId, String personName) {
        Intent intent = new Intent(context, SpecialDateReviewActivity.class);
        intent.putExtra("personId", personId).putExtra("personName", personName);
        context.startActivity(intent);
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state); session = new SessionStore(this);
        // Finishing before setContentView means no views or listeners are set up for a logged-out
        // session.
        if (!session.isLoggedIn()) { finish(); return; }
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false); setContentView(R.layout.activity_special_date);
        InputHistoryController inputHistory = InputHistoryController.attach(this);
        EditText customLabelInput = findViewById(R.id.customLabelInput);
        inputHistory.bind(customLabelInput);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.reviewRoot), (view, insets) -> {
            Insets system = ActionUi.safeInsets(insets);
            view.setPadding(system.left, system.top, system.right, system.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        // A missing extra becomes "" so later isBlank checks cannot throw.
        personId = getIntent().getStringExtra("personId"); if (personId == null) personId = "";
        String personName = getIntent().getStringExtra("personName");
        ((TextView) findViewById(R.id.targetName)).setText(personName != null && !personName.isBlank()
                ? personName : getString(R.string.no_person_picked));
        // Preselects the first preset so a title exists before any chip is tapped.
        label = getString(R.string.label_met);
        bindLabels();
        findViewById(R.id.cancelButton).setOnClickListener(view -> finish());
        findViewById(R.id.confirmButton).setOnClickListener(view -> confirm());
        findViewById(R.id.dateButton).setOnClickListener(view -> pickDate());
        // The toggle flips LUNAR to SOLAR and any other type to LUNAR.
        findViewById(R.id.calendarButton).setOnClickListener(view -> { calendarType =
                calendarType == CalendarTypeDto.Type.LUNAR ? CalendarTypeDto.Type.SOLAR : CalendarTypeDto.Type.LUNAR; paint(); });
        voice = new RealtimeVoiceController(this, session);
        voice.bind(findViewById(R.id.customLabelVoiceButton), customLabelInput, inputHistory, "SPECIAL_DATE", personId,
                new RealtimeVoiceController.Callback() {
                    @Override public void onError(String message) { status(message, true); }
                });
    }

    private void bindLabels() {
        // Clearing the grid first keeps repeated calls from adding duplicate chips.
        GridLayout grid = findViewById(R.id.labelGrid); grid.removeAllViews();
        for (String item : labels()) {
            TextView chip = RelationshipChips.chip(grid, item);
            // Each listener captures its own chip text; tapping the custom chip leaves label
            // unchanged.
            chip.setOnClickListener(view -> { customLabel = item.equals(getString(R.string.label_custom));
                if (!customLabel) label = item; paint(); });
            grid.addView(chip);
        }
        paint();
    }

    /**
     * Selection is matched by chip text: in custom mode only the custom chip is highlighted,
     * otherwise the chip whose text equals label.
     */
    private void paint() {
        GridLayout grid = findViewById(R.id.labelGrid);
        for (int index = 0; index < grid.getChildCount(); index++) {
            TextView chip = (TextView) grid.getChildAt(index);
            boolean selected; if (customLabel) selected = getString(R.string.label_custom).contentEquals(chip.getText());
            else selected = label.equals(chip.getText().toString());
            RelationshipChips.style(chip, selected);
        }
        findViewById(R.id.customLabelInput).setVisibility(customLabel ? View.VISIBLE : View.GONE);
        findViewById(R.id.customLabelVoiceBar).setVisibility(customLabel ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.calendarValue)).setText(calendarType == CalendarTypeDto.Type.LUNAR ? R.string.lunar : R.string.gregorian);
        TextView dateView = findViewById(R.id.dateValue);
        if (!BirthdayDisplay.validDate(date)) dateView.setText(R.string.pick_date);
        else dateView.setText(LocalDate.parse(date).format(DateTimeFormatter.ofPattern(getString(R.string.date_ymd), Locale.getDefault())));
    }

    private void pickDate() {
        // The picker starts at the chosen date, or at today in the account's zone when none is
        // valid yet.
        LocalDate seed = BirthdayDisplay.validDate(date) ? LocalDate.parse(date) : AccountZones.today(session, Clock.systemUTC());
        WheelDateTimePicker.showDate(this, seed, value -> { date = value.toString(); paint(); });
    }

    private void confirm() {
        if (saving) return;
        // The custom title is trimmed, so input of only spaces fails the blank check below.
        String title = customLabel ? ((EditText) findViewById(R.id.customLabelInput)).getText().toString().trim() : label;
        // The title is checked before the date, so with both missing only the name prompt appears.
        if (title.isBlank()) { status(getString(R.string.please_special_date_name), true); findViewById(R.id.customLabelInput).requestFocus(); return; }
        if (!BirthdayDisplay.validDate(date)) { status(getString(R.string.please_date), true); return; }
        status(getString(R.string.saving), false); saving = true;
        findViewById(R.id.confirmButton).setEnabled(false);
        io.execute(() -> { try {
            JSONObject arguments = new JSONObject().put("title", title).put("date", date)
                    .put("calendarType", calendarType.name()).put("repeatAnnually", true).put("advanceDays", 7);
            // A blank personId saves the date without linking a person.
            if (personId != null && !personId.isBlank()) arguments.put("personId", personId);
            AssistantTurnDto turn = session.api().commitAssistantActDto("OCCASION", "NEW", "CREATE", arguments);
            // The outcome is handled on the UI thread because it touches views and finishes the
            // activity.
            runOnUiThread(() -> { if (OperationUi.writeSucceededTurn(turn)) { setResult(RESULT_OK); finish(); }
                    else saveFailed(); });
        } catch (Exception ignored) { runOnUiThread(this::saveFailed); } });
    }

    /**
     * Clears the in-flight flag and re-enables the button so the user can retry.
     */
    private void saveFailed() { saving = false; findViewById(R.id.confirmButton).setEnabled(true);
        status(getString(R.string.save_failed), true); }

    private String[] labels() {
        return new String[]{getString(R.string.label_met), getString(R.string.label_love), getString(R.string.label_wedding),
                getString(R.string.label_hired), getString(R.string.label_graduated), getString(R.string.label_custom)};
    }

    private void status(String message, boolean error) {
        View status = findViewById(R.id.reviewStatus);
        // The inline status view stays hidden; messages are shown through AppNotice instead.
        if (status != null) status.setVisibility(View.GONE);
        AppNotice.show(this, message, error);
    }

    @Override protected void onDestroy() {
        if (voice != null) voice.destroy();
        // shutdown() still lets an already queued save run to completion.
        io.shutdown(); super.onDestroy();
    }
}
