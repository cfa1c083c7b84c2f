/*
 * Shows one private cycle profile (its prediction note, display checkbox and record history) and
 * lets the user add, correct or retract records, change the typical interval, enable or disable
 * the profile, or delete it. The screen opens either by profile id or by person. Every server call
 * runs on one background executor, and the result is posted back to the UI thread, where most
 * updates first check that the activity is not finishing or destroyed. reload fetches the profile,
 * checks that it belongs to the requested subject and passes it to showProfile, which stores it
 * and rerenders. Most changes end in reload or showProfile, so the screen shows the server's copy.
 */
package com.cyrotor.secretary.ui.privatecycle;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SecretaryApp;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.dto.PersonDto;
import com.cyrotor.secretary.network.dto.PrivateCycleDto;
import com.cyrotor.secretary.session.AccountZones;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.speech.RealtimeVoiceController;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.ConfirmAction;
import com.cyrotor.secretary.ui.WheelDateTimePicker;
import com.cyrotor.secretary.ui.home.HomeActivity;
import com.cyrotor.secretary.ui.input.InputHistoryController;
import com.cyrotor.secretary.ui.today.DetailResumeGate;

import java.time.Clock;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PrivateCycleDetailActivity extends LockedActivity {
    /**
     * The pattern is read from the app's copy table with the default locale when the class loads.
     * date() uses it to format history rows.
     */
    private static final DateTimeFormatter DISPLAY_DATE = DateTimeFormatter.ofPattern(
            SecretaryApp.copy("date_ymd"), Locale.getDefault());

    private SessionStore session;
    /**
     * This can be null when the screen was opened by person. showProfile fills it from the loaded
     * profile, and reload clears it again when that person has no profile, which makes the next
     * save create one.
     */
    private String profileId;
    private String personId;
    private String personName;
    /**
     * When true, reload checks for a SELF subject, and a new profile is created as SELF instead of
     * for personId.
     */
    private boolean self;
    /**
     * This holds the last loaded profile, or null after a failed load. The overflow menu, interval
     * editor, display toggle and delete return early while it is null.
     */
    private PrivateCycleDto profile;
    /**
     * A single thread runs requests one at a time, in the order they are submitted. onDestroy
     * shuts it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final DetailResumeGate resumeGate = new DetailResumeGate();
    /**
     * This is read and written only on the UI thread. It stops a second reload from starting while
     * one is still in flight.
     */
    private boolean loading;

    /**
     * Opens the screen by profile id. reload then fetches that profile directly and compares the
     * returned id.
     */
    public static void open(Context context, String profileId) {
        Intent intent = new Intent(context, PrivateCycleDetailActivity.class);
        intent.putExtra("profileId", profileId);
        context.startActivity(intent);
    }

    /**
     * Opens the screen by person without a profile id, so reload asks the server for the profile
     * that belongs to this person.
     */
    public static void openForPerson(Context context, PersonDto person) {
        context.startActivity(new Intent(context, PrivateCycleDetailActivity.class)
                .putExtra("personId", person.id())
                .putExtra("personName", person.name())
                .putExtra("self", person.self()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionStore(this);
        profileId = getIntent().getStringExtra("profileId");
        personId = getIntent().getStringExtra("personId");
        personName = getIntent().getStringExtra("personName");
        self = getIntent().getBooleanExtra("self", false);
        // && binds tighter than ||, so the screen finishes when the user is logged out, or when
        // the profile id is blank and no person id was given. A blank profile id with a person id
        // still proceeds.
        if (!session.isLoggedIn()
                || (profileId == null || profileId.isBlank()) && personId == null) {
            finish();
            return;
        }

        // The layout draws edge to edge. The listener pads the root by the system bars, and by the
        // keyboard height when that is larger, so the content stays above the keyboard. It then
        // consumes the insets so child views do not apply them again.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_private_cycle_detail);
        View root = findViewById(R.id.privateCycleDetailRoot);
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets system = ActionUi.safeInsets(insets);
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            view.setPadding(system.left, system.top, system.right,
                    Math.max(system.bottom, ime.bottom));
            return WindowInsetsCompat.CONSUMED;
        });
        findViewById(R.id.backButton).setOnClickListener(v -> finish());

        ActionUi.icon(findViewById(R.id.backButton));
        ActionUi.icon(findViewById(R.id.moreButton));
        // The menu is built at click time from the current profile, so the enable/disable label
        // matches the loaded state. The captured flag is passed to toggleEnabled, which sends its
        // opposite.
        findViewById(R.id.moreButton).setOnClickListener(v -> {
            if (profile == null) return;
            boolean enabled = profile.enabled();
            ConfirmAction.menu(v,
                    ConfirmAction.Action.of(getString(R.string.private_cycle_edit_interval),
                            ConfirmAction.Role.SECONDARY, this::showIntervalEditor),
                    ConfirmAction.Action.of(getString(enabled ? R.string.private_cycle_disable
                                    : R.string.private_cycle_enable), ConfirmAction.Role.SECONDARY,
                            () -> toggleEnabled(enabled)),
                    ConfirmAction.Action.of(getString(R.string.delete), ConfirmAction.Role.DESTRUCTIVE,
                            getString(R.string.private_cycle_delete_confirm, profile.subjectName()),
                            this::deleteProfile));
        });
        // This button and the first-record button on the empty panel both open the editor for a
        // new record (null means no correction).
        findViewById(R.id.recordButton).setOnClickListener(v -> showRecordEditor(null));
        ActionUi.primary(findViewById(R.id.firstCycleRecord));
        findViewById(R.id.firstCycleRecord).setOnClickListener(v -> showRecordEditor(null));
        ActionUi.icon(findViewById(R.id.recordButton));
        ActionUi.primary(findViewById(R.id.detailRetry));
        findViewById(R.id.detailRetry).setOnClickListener(v -> reload());
        setDetailState(DetailState.LOADING);
        reload();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the gate does not skip, the profile is reloaded on every resume. If onCreate
        // finished early, no layout was set, findViewById returns null and nothing is loaded.
        if (resumeGate.shouldSkip()) return;
        if (findViewById(R.id.historyList) != null) reload();
    }

    @Override
    protected void onPause() {
        resumeGate.onPause();
        super.onPause();
    }

    private void reload() {
        // A reload that arrives while another is in flight is dropped. The flag is cleared on the
        // UI thread when the result comes back, whether it succeeded or failed.
        if (loading) return;
        loading = true;
        setDetailState(DetailState.LOADING);
        io.execute(() -> {
            PrivateCycleDto target = null;
            Exception explicitError = null;
            try {
                // A person id takes priority: a screen opened by person keeps using the person
                // endpoint even after showProfile has set profileId.
                target = personId == null
                        ? session.api().privateCycle(profileId)
                        : session.api().privateCycleForPerson(personId);
                // Reject a response that belongs to a different subject than the one requested.
                boolean expected;
                // For example, if person p1 was requested but the response carries personId p2,
                // the IllegalStateException below is caught as an ordinary error. That error is
                // not a missing-profile error, so the error panel appears with retry.
                if (personId == null) {
                    expected = profileId.equals(target.id());
                } else if (self) {
                    expected = target.subjectType() == PrivateCycleDto.SubjectType.SELF;
                } else {
                    expected = personId.equals(target.personId());
                }
                if (!expected) {
                    throw new IllegalStateException("cycle response targets another person");
                }
            } catch (Exception e) {
                explicitError = e;
            }
            // Effectively final copies are needed because the UI lambda cannot capture the
            // reassigned locals.
            PrivateCycleDto loaded = target;
            Exception error = explicitError;
            runOnUiThread(() -> {
                loading = false;
                // loading is cleared before this check, so a later reload is never blocked by a
                // result that was thrown away.
                if (isFinishing() || isDestroyed()) return;
                if (error == null) showProfile(loaded);
                else {
                    profile = null;
                    findViewById(R.id.historyList).setVisibility(View.GONE);
                    // A permanent error is only a 404 with code PRIVATE_CYCLE_NOT_FOUND. Opened by
                    // person, it means no profile exists yet: the empty panel with the
                    // first-record button is shown, and profileId is cleared so saving creates a
                    // profile. Opened by profile id, the unavailable text is shown without a retry
                    // button.
                    boolean permanent = isMissingProfile(error);
                    if (permanent && personId != null) {
                        profileId = null;
                        setDetailState(DetailState.EMPTY);
                        return;
                    }
                    setDetailState(DetailState.ERROR);
                    ((TextView) findViewById(R.id.privateCycleDetailErrorText))
                            .setText(permanent ? R.string.private_cycle_unavailable : R.string.load_failed);
                    findViewById(R.id.detailRetry).setVisibility(
                            permanent ? View.GONE : View.VISIBLE);
                }
            });
        });
    }

    /**
     * Storing the loaded id means interval edits, toggles, retracts and later saves all target
     * this profile, even when the screen was opened by person.
     */
    private void showProfile(PrivateCycleDto loaded) {
        profile = loaded;
        profileId = loaded.id();
        setDetailState(DetailState.READY);
        findViewById(R.id.historyList).setVisibility(View.VISIBLE);
        render(loaded);
    }

    private enum DetailState { LOADING, READY, EMPTY, ERROR }

    /**
     * Each state shows exactly one of the loading, content, error and empty panels. The more
     * button is made INVISIBLE rather than GONE, so it keeps its space in the toolbar outside the
     * READY state.
     */
    private void setDetailState(DetailState state) {
        View loading = findViewById(R.id.detailLoading);
        View scroll = findViewById(R.id.detailScroll);
        View error = findViewById(R.id.detailError);
        // This returns without changing anything if the layout lacks any of these views.
        if (loading == null || scroll == null || error == null) return;
        loading.setVisibility(state == DetailState.LOADING ? View.VISIBLE : View.GONE);
        scroll.setVisibility(state == DetailState.READY ? View.VISIBLE : View.GONE);
        error.setVisibility(state == DetailState.ERROR ? View.VISIBLE : View.GONE);
        findViewById(R.id.privateCycleEmpty).setVisibility(state == DetailState.EMPTY ? View.VISIBLE : View.GONE);
        findViewById(R.id.moreButton).setVisibility(
                state == DetailState.READY ? View.VISIBLE : View.INVISIBLE);
    }

    private void render(PrivateCycleDto loaded) {
        TextView note = findViewById(R.id.cycleNote);
        String copy = loaded.prediction().note();
        note.setText(copy);
        // The note row is hidden when the prediction note is null or blank.
        note.setVisibility(copy == null || copy.isBlank() ? View.GONE : View.VISIBLE);
        bindDisplay(loaded.displayEnabled());
        renderHistory(loaded.records());
    }

    /**
     * The list is rebuilt from scratch on each call. Only VALID records get an overflow menu with
     * correction and retract. Every row after the first is preceded by a 1px divider.
     */
    private void renderHistory(List<PrivateCycleDto.CycleRecord> records) {
        LinearLayout list = findViewById(R.id.historyList);
        list.removeAllViews();
        // An empty history shows a single padded placeholder line instead of rows.
        if (records.isEmpty()) {
            TextView empty = line(getString(R.string.private_cycle_no_history),
                    R.color.muted, R.dimen.private_cycle_card_meta);
            empty.setPadding(pixels(R.dimen.card_pad), pixels(R.dimen.card_pad),
                    pixels(R.dimen.card_pad), pixels(R.dimen.card_pad));
            list.addView(empty);
            return;
        }
        for (int i = 0; i < records.size(); i++) {
            PrivateCycleDto.CycleRecord record = records.get(i);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(pixels(R.dimen.touch_min));
            String range = date(record.startDate());
            String end = date(record.endDate());
            // An end date is appended only when it exists and formats differently from the start.
            // A one-day record shows one date, and an open record (null end, so "") shows only the
            // start.
            if (!end.isBlank() && !range.equals(end)) range = range + " — " + end;
            boolean valid = record.status() == PrivateCycleDto.RecordStatus.VALID;
            // Records that are not valid show their status label on a second line in the muted
            // colour.
            TextView text = line(valid ? range : range + "\n" + status(record.status()),
                    valid ? R.color.ink : R.color.muted, R.dimen.private_cycle_card_title);
            // A width of 0 with weight 1 lets the text take all space left beside the fixed
            // touch_min square button.
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if (valid) {
                ImageButton more = new ImageButton(this);
                more.setImageResource(R.drawable.ic_more_vert);
                more.setContentDescription(getString(R.string.more));
                int pad = pixels(R.dimen.private_cycle_inner_gap);
                more.setPadding(pad, pad, pad, pad);
                ActionUi.icon(more);
                more.setOnClickListener(v -> ConfirmAction.menu(v,
                        ConfirmAction.Action.of(getString(R.string.private_cycle_correction),
                                ConfirmAction.Role.SECONDARY, () -> showRecordEditor(record)),
                        ConfirmAction.Action.of(getString(R.string.private_cycle_retract),
                                ConfirmAction.Role.DESTRUCTIVE, getString(R.string.private_cycle_retract_confirm),
                                () -> retract(record.id()))));
                row.addView(more, new LinearLayout.LayoutParams(
                        pixels(R.dimen.touch_min), pixels(R.dimen.touch_min)));
            }
            if (i > 0) {
                View divider = new View(this);
                divider.setBackgroundColor(getColor(R.color.cardStroke));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 1);
                list.addView(divider, params);
            }
            list.addView(row);
        }
    }

    /**
     * A null record means a new entry; otherwise the fields are prefilled to correct that record.
     * The target is captured when the dialog opens: null means no profile exists yet, so the
     * typical-interval field is shown and saving creates the profile.
     */
    private void showRecordEditor(PrivateCycleDto.CycleRecord corrected) {
        View content = LayoutInflater.from(this).inflate(R.layout.dialog_private_cycle, null, false);
        TextView subject = content.findViewById(R.id.dialogSubject);
        EditText start = content.findViewById(R.id.startInput);
        EditText end = content.findViewById(R.id.endInput);
        EditText interval = content.findViewById(R.id.typicalInput);
        InputHistoryController.markStructured(start);
        InputHistoryController.markStructured(end);
        TextView voiceButton = content.findViewById(R.id.voiceButton);
        String target = profileId;
        // Before any profile has loaded, the label falls back to the self string or the name
        // passed in the intent.
        String label = profile == null
                ? (self ? getString(R.string.private_cycle_self) : personName)
                : profile.subjectName();
        subject.setText(getString(R.string.private_cycle_person_label, label));
        interval.setVisibility(target == null ? View.VISIBLE : View.GONE);
        InputHistoryController.markStructured(interval);
        if (corrected != null) {
            // Dates are written in ISO form by LocalDate.toString so that parseDate can read them
            // back.
            start.setText(corrected.startDate().toString());
            end.setText(corrected.endDate() == null ? "" : corrected.endDate().toString());
        }
        bindDatePicker(start);
        bindDatePicker(end);

        // The positive button gets no listener here. The one set in the show listener replaces the
        // default dismiss, so a failed validation leaves the dialog open.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(corrected == null ? R.string.private_cycle_record
                        : R.string.private_cycle_correction)
                .setView(content)
                .setNegativeButton(R.string.cancel_sheet, null)
                .setPositiveButton(R.string.private_cycle_save, null)
                .create();
        // Each dialog gets its own voice controller, which is destroyed when the dialog is
        // dismissed.
        RealtimeVoiceController voice = new RealtimeVoiceController(this, session);
        voice.bind(voiceButton, new RealtimeVoiceController.Callback() {
            @Override public void onComplete(String text) {
                if (text == null || text.isBlank()) {
                    AppNotice.show(dialog, getString(R.string.private_cycle_voice_failed), true);
                    return;
                }
                dialog.dismiss();
                // Recognised text is sent to the secretary on the home screen with a scope. The
                // scope is PRIVATE_CYCLE with the profile id when a profile exists; otherwise it
                // is SELF with COLLECTION, or PERSON with the person id.
                String message = corrected == null
                        ? getString(R.string.private_cycle_voice_request, label, text)
                        : getString(R.string.private_cycle_voice_correction,
                                corrected.startDate().toString(), text);
                HomeActivity.openSecretary(PrivateCycleDetailActivity.this, message,
                        target != null ? "PRIVATE_CYCLE"
                                : (self ? "SELF" : "PERSON"),
                        target != null ? target
                                : (self ? "COLLECTION" : personId));
            }

            @Override public void onError(String messageText) {
                AppNotice.show(dialog, messageText == null || messageText.isBlank()
                        ? getString(R.string.private_cycle_voice_failed) : messageText, true);
            }
        });
        dialog.setOnDismissListener(ignored -> voice.destroy());
        dialog.setOnShowListener(ignored -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(v -> saveRecord(dialog, target, corrected, start, end, interval)));
        dialog.show();
    }

    /**
     * The checks run in order: start date, end date, then interval. Each failure sets an error on
     * its field and returns, leaving the dialog open. "Today" comes from the account's zone, so a
     * date counts as future relative to that zone and not the device's.
     */
    private void saveRecord(AlertDialog dialog, String target, PrivateCycleDto.CycleRecord corrected,
            EditText start, EditText end, EditText interval) {
        LocalDate today = AccountZones.today(session, Clock.systemUTC());
        LocalDate startDate = parseDate(start.getText().toString(), today);
        if (startDate == null) {
            start.setError(getString(R.string.private_cycle_date_invalid));
            return;
        }
        if (startDate.isAfter(today)) {
            start.setError(getString(R.string.private_cycle_future_date));
            return;
        }
        String rawEnd = end.getText().toString().trim();
        LocalDate endDate = rawEnd.isBlank() ? null : parseDate(rawEnd, today);
        if (!rawEnd.isBlank() && endDate == null) {
            end.setError(getString(R.string.private_cycle_date_invalid));
            return;
        }
        if (endDate != null && endDate.isAfter(today)) {
            end.setError(getString(R.string.private_cycle_future_date));
            return;
        }
        // The same day is allowed for both ends; only an end strictly before the start is
        // rejected.
        if (endDate != null && endDate.isBefore(startDate)) {
            end.setError(getString(R.string.private_cycle_date_order_invalid));
            return;
        }
        Integer typical = null;
        String raw = interval.getText().toString().trim();
        // The interval is read only when a profile is being created and the field is not empty. An
        // empty field sends null.
        if (target == null && !raw.isEmpty()) {
            try {
                typical = Integer.parseInt(raw);
                // Throwing NumberFormatException for out-of-range values reuses the catch below.
                // For example, both "12" and "abc" show the 15–90 range error, while "15" and "90"
                // are accepted.
                if (typical < 15 || typical > 90) throw new NumberFormatException();
            } catch (NumberFormatException ignored) {
                interval.setError(getString(R.string.private_cycle_typical_range));
                return;
            }
        }
        Integer normalizedInterval = typical;
        String endValue = endDate == null ? null : endDate.toString();
        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The button is disabled so a second tap cannot submit twice. It is enabled again only on
        // failure, since success dismisses the dialog.
        positive.setEnabled(false);
        io.execute(() -> {
            try {
                // Without a profile, the first record creates the profile. Otherwise the record is
                // added, and the corrected record's id is passed when this is a correction.
                PrivateCycleDto saved = target == null
                        ? session.api().createPrivateCycle(self ? "SELF" : "PERSON",
                        self ? null : personId, startDate.toString(), endValue,
                        normalizedInterval, null)
                        : session.api().addPrivateCycleRecord(target, startDate.toString(),
                        endValue, corrected == null ? null : corrected.id(), null);
                runOnUiThread(() -> {
                    // The dialog is dismissed before the finishing check, so it closes even if the
                    // activity is going away.
                    dialog.dismiss();
                    if (isFinishing() || isDestroyed()) return;
                    // The saved response is shown directly, which also sets profileId, so the next
                    // save adds to this profile instead of creating another.
                    showProfile(saved);
                    AppNotice.show(this, getString(R.string.private_cycle_saved), false);
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    positive.setEnabled(true);
                    AppNotice.show(dialog, SecretaryApp.failureCopy(error), true);
                });
            }
        });
    }

    /**
     * This reuses the record dialog layout and hides everything except the interval field. The
     * field is prefilled with the current typical length when there is one.
     */
    private void showIntervalEditor() {
        if (profile == null) return;
        View content = LayoutInflater.from(this).inflate(R.layout.dialog_private_cycle, null, false);
        content.findViewById(R.id.dialogSubject).setVisibility(View.GONE);
        content.findViewById(R.id.startInput).setVisibility(View.GONE);
        content.findViewById(R.id.endInput).setVisibility(View.GONE);
        content.findViewById(R.id.voiceButton).setVisibility(View.GONE);
        EditText value = content.findViewById(R.id.typicalInput);
        InputHistoryController.markStructured(value);
        value.setHint(R.string.private_cycle_interval_days);
        if (profile.typicalCycleDays() != null)
            value.setText(String.valueOf(profile.typicalCycleDays()));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.private_cycle_edit_interval)
                .setView(content)
                .setNegativeButton(R.string.cancel_sheet, null)
                .setPositiveButton(R.string.save, null)
                .create();
        dialog.setOnShowListener(unused -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(button -> {
            int interval;
            try {
                interval = Integer.parseInt(value.getText().toString().trim());
            } catch (NumberFormatException error) {
                // Text that does not parse as an integer shows the days hint as the field error
                // and keeps the dialog open.
                value.setError(getString(R.string.private_cycle_interval_days));
                return;
            }
            button.setEnabled(false);
            io.execute(() -> {
                try {
                    // Only the interval is sent; null leaves the enabled flag unchanged. The
                    // screen then reloads to pick up the new prediction.
                    session.api().updatePrivateCycle(profileId, interval, null);
                    runOnUiThread(() -> {
                        dialog.dismiss();
                        if (isFinishing() || isDestroyed()) return;
                        reload();
                    });
                } catch (Exception error) {
                    runOnUiThread(() -> {
                        button.setEnabled(true);
                        AppNotice.show(dialog, SecretaryApp.failureCopy(error), true);
                    });
                }
            });
        }));
        dialog.show();
    }

    /**
     * The inverse of the captured state is sent with a null interval. Actions stay disabled until
     * the call returns, and a success is followed by a reload.
     */
    private void toggleEnabled(boolean enabled) {
        setActionsEnabled(false);
        io.execute(() -> {
            try {
                session.api().updatePrivateCycle(profileId, null, !enabled);
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    setActionsEnabled(true);
                    reload();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    setActionsEnabled(true);
                    AppNotice.show(this, getString(R.string.private_cycle_save_failed), true);
                });
            }
        });
    }

    /**
     * The display checkbox's listener calls this. On failure, the checkbox is rebound to the
     * stored profile's value, which undoes the user's tick without firing this method again.
     */
    private void toggleDisplay(boolean display) {
        if (profile == null) return;
        String targetId = profile.id();
        setActionsEnabled(false);
        io.execute(() -> {
            try {
                PrivateCycleDto updated = session.api().setPrivateCycleDisplay(targetId, display);
                // Other screens are told of the change only after the server accepts it.
                session.notifyBusinessChange();
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    showProfile(updated);
                    setActionsEnabled(true);
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    bindDisplay(profile.displayEnabled());
                    setActionsEnabled(true);
                    AppNotice.show(this, SecretaryApp.failureCopy(error), true);
                });
            }
        });
    }

    /**
     * A PRIVATE_CYCLE_NOT_FOUND 404 counts as already deleted and falls through to the success
     * path. Any other failure re-enables the actions and keeps the screen open.
     */
    private void deleteProfile() {
        if (profile == null) return;
        String target = profileId;
        setActionsEnabled(false);
        io.execute(() -> {
            try {
                session.api().deletePrivateCycle(target);
            } catch (Exception error) {
                if (!isMissingProfile(error)) {
                    runOnUiThread(() -> {
                        setActionsEnabled(true);
                        AppNotice.show(this, getString(R.string.delete_failed), true);
                    });
                    return;
                }
            }
            session.notifyBusinessChange();
            runOnUiThread(this::finish);
        });
    }

    /**
     * Both the 404 status and this exact error code are required. Any other 404 counts as an
     * ordinary, retryable failure.
     */
    private static boolean isMissingProfile(Exception error) {
        return error instanceof ApiClient.ApiErrorException exception
                && exception.httpStatus() == 404
                && "PRIVATE_CYCLE_NOT_FOUND".equals(exception.code());
    }

    /**
     * The record is retracted by profile and record id. On success the screen reloads, so the
     * history shows the record with its new status.
     */
    private void retract(String recordId) {
        setActionsEnabled(false);
        io.execute(() -> {
            try {
                session.api().retractPrivateCycleRecord(profileId, recordId);
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    setActionsEnabled(true);
                    reload();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    setActionsEnabled(true);
                    AppNotice.show(this, getString(R.string.private_cycle_save_failed), true);
                });
            }
        });
    }

    /**
     * The field is made non-focusable so no keyboard opens; a tap opens the wheel picker instead.
     * The picker starts at the field's parsed date, or at today when the field is empty or
     * unreadable. The chosen date is written in ISO form and clears any earlier error.
     */
    private void bindDatePicker(EditText input) {
        input.setFocusable(false);
        input.setClickable(true);
        input.setOnClickListener(v -> {
            LocalDate today = AccountZones.today(session, Clock.systemUTC());
            LocalDate value = parseDate(input.getText().toString(), today);
            WheelDateTimePicker.showDate(this, value == null ? today : value, selected -> {
                input.setError(null);
                input.setText(selected.toString());
            });
        });
    }

    /**
     * LocalDate.parse accepts only ISO yyyy-MM-dd text, so any other text returns null, and the
     * callers treat null as invalid or empty.
     */
    private LocalDate parseDate(String raw, LocalDate today) {
        try {
            return LocalDate.parse(raw);
        } catch (DateTimeParseException ignored) {
            return null;
        }
    }

    private String date(LocalDate value) {
        // A null date gives "", which renderHistory treats as no end date.
        return value == null ? "" : value.format(DISPLAY_DATE);
    }

    private String status(PrivateCycleDto.RecordStatus status) {
        // The switch covers every status; VALID has no label because valid rows show only the date
        // range.
        return switch (status) {
            case VALID -> "";
            case SUPERSEDED -> getString(R.string.private_cycle_record_status_superseded);
            case RETRACTED -> getString(R.string.private_cycle_record_status_retracted);
        };
    }

    private TextView line(String text, int color, int size) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(getColor(color));
        // The size is given in pixels because getDimension already converts the resource's unit to
        // pixels.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(size));
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    private int pixels(int id) {
        return getResources().getDimensionPixelSize(id);
    }

    /**
     * The listener is removed before setChecked, so setting the value in code does not trigger
     * toggleDisplay and a server call. This needs a loaded profile, and the checkbox stays
     * disabled while the profile is disabled.
     */
    private void bindDisplay(boolean displayEnabled) {
        AppCompatCheckBox check = findViewById(R.id.cycleDisplay);
        check.setOnCheckedChangeListener(null);
        check.setChecked(displayEnabled);
        check.setEnabled(profile.enabled());
        check.setOnCheckedChangeListener((button, checked) -> toggleDisplay(checked));
    }

    private void setActionsEnabled(boolean enabled) {
        findViewById(R.id.recordButton).setEnabled(enabled);
        findViewById(R.id.moreButton).setEnabled(enabled);
        // The checkbox becomes usable again only when the profile is enabled, so turning actions
        // back on cannot unlock it for a disabled profile. This reads profile, which must be
        // non-null.
        findViewById(R.id.cycleDisplay).setEnabled(enabled && profile.enabled());
    }

    @Override protected void onDestroy() {
        // shutdownNow drops queued requests and interrupts the running one. Callbacks already
        // posted to the UI thread rely on their finishing and destroyed checks.
        io.shutdownNow();
        super.onDestroy();
    }
}
