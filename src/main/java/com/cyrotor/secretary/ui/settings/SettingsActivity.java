/*
 * Builds the app's settings screens: each instance of the activity shows one section (the root
 * menu or Security, General, Notifications, Calendar or About), and root cells open a new instance
 * of the same activity for the chosen section. Values kept on the device are painted straight from
 * SessionStore and local preferences. Server-backed values are fetched on a single background
 * executor, and each lands in a field guarded by a loaded/failed flag pair that paint() reads.
 * Changes are sent as assistant acts through session.api(), and PendingOperationCoordinator gets
 * reloadPreferences as its callback. Calendar sync, ICS import and ICS export round-trip through
 * permission and activity results, keyed by request codes 82, 83 and 84.
 */
package com.cyrotor.secretary.ui.settings;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SecretaryApp;
import com.cyrotor.secretary.assistant.OperationUi;
import com.cyrotor.secretary.calendar.CalendarImportAct;
import com.cyrotor.secretary.calendar.DeviceCalendar;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.ApiErrorMessages;
import com.cyrotor.secretary.network.dto.AppReleaseDto;
import com.cyrotor.secretary.network.dto.CalendarDto;
import com.cyrotor.secretary.network.dto.LedgerBookDto;
import com.cyrotor.secretary.reminder.ReminderBootstrap;
import com.cyrotor.secretary.reminder.ReminderRinging;
import com.cyrotor.secretary.reminder.ReminderRingingSetupActivity;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.shared.ProductDefaults;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.ConfirmAction;
import com.cyrotor.secretary.ui.WheelDateTimePicker;
import com.cyrotor.secretary.ui.auth.LoginActivity;
import com.cyrotor.secretary.ui.auth.PasswordActivity;
import com.cyrotor.secretary.ui.essay.EssayImageFiles;
import com.cyrotor.secretary.ui.home.FirstUseGuide;
import com.cyrotor.secretary.ui.home.HomeActivity;
import com.cyrotor.secretary.ui.input.InputHistoryController;
import com.cyrotor.secretary.ui.life.LedgerBookPicker;
import com.cyrotor.secretary.ui.life.LedgerInvitationSettingsActivity;
import com.cyrotor.secretary.ui.today.DetailResumeGate;
import com.cyrotor.secretary.ui.today.PendingOperationCoordinator;
import com.cyrotor.secretary.update.AppUpdate;
import com.cyrotor.secretary.update.AppUpdateCheckWorker;
import com.cyrotor.secretary.update.AppUpdatePrompt;
import com.cyrotor.secretary.widget.WidgetSetupActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Finishes at once without a logged-in session. Navigation between sections is done by launching
 * another instance of this same activity, so the back stack mirrors the path the user took through
 * the menu.
 */
public class SettingsActivity extends LockedActivity {
    /**
     * Boolean extra; when it is true and no section extra is present, the About section opens and
     * a single update check starts.
     */
    public static final String EXTRA_CHECK_UPDATE = "check_update";

    /**
     * Holds a Section constant's name, read back with Section.valueOf, so the string must match a
     * constant exactly or valueOf throws IllegalArgumentException.
     */
    private static final String EXTRA_SECTION = "section";
    /**
     * Each constant pairs the header title with the layout group id; onCreate shows that group and
     * hides all the others.
     */
    private enum Section {
        ROOT(R.string.settings_title, R.id.settingsRootGroup),
        SECURITY(R.string.settings_security, R.id.securityGroup),
        GENERAL(R.string.settings_general, R.id.settingsGroup),
        NOTIFICATIONS(R.string.settings_notifications, R.id.notificationGroup),
        CALENDAR(R.string.settings_calendar, R.id.calendarGroup),
        ABOUT(R.string.settings_about, R.id.aboutGroup);
        final int title;
        final int group;
        Section(int title, int group) { this.title = title; this.group = group; }
    }

    /**
     * One background thread, so every network, file and save task runs in submission order and
     * never overlaps another; it is shut down in onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Paired with onPause; whenever shouldSkip() reports true, onResume leaves the current values
     * as painted and does not refetch them.
     */
    private final DetailResumeGate resumeGate = new DetailResumeGate();
    private SessionStore session;
    private Section section;
    /**
     * An empty string means unset; paint shows the unset label when either bound is blank, and
     * chooseQuietHours then goes straight to the editor.
     */
    private String quietHoursStart = "";
    private String quietHoursEnd = "";
    /**
     * Seeded with the product default so the morning picker has a valid starting time even before
     * loadMorningDefaultTime replaces it with the server value.
     */
    private String morningDefaultTime = ProductDefaults.DEFAULT_MORNING_TIME.toString();
    /**
     * A negative value means no explicit travel time; paint shows the default label for any value
     * below zero, and the picker preselects its first option.
     */
    private int travelMinutes = -1;
    /**
     * Each Loaded/Failed pair drives paint: loaded shows the value, neither shows the loading
     * text, and failed leaves the retry text from settingLoadFailed in place.
     */
    private boolean quietHoursLoaded;
    private boolean defaultReminderLoaded;
    private boolean morningDefaultLoaded;
    private boolean travelTimeLoaded;
    /**
     * ICS text downloaded by exportCalendar and held until the document picker returns with
     * request code 84; onActivityResult clears it whatever the outcome.
     */
    private String pendingCalendarExport;
    private boolean quietHoursFailed;
    private boolean defaultReminderFailed;
    private boolean morningDefaultFailed;
    private boolean travelTimeFailed;

    /**
     * Deep link that opens the Notifications section directly, skipping the root menu.
     */
    public static Intent notificationIntent(Context context) {
        return new Intent(context, SettingsActivity.class)
                .putExtra(EXTRA_SECTION, Section.NOTIFICATIONS.name());
    }
    /**
     * No section extra is added, so onCreate falls back to the root menu (or to About if the
     * caller also sets check_update).
     */
    public static void open(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        context.startActivity(intent);
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        session = new SessionStore(this);
        // Returning before setContentView means none of the views or handlers below are set up for
        // a logged-out user.
        if (!session.isLoggedIn()) { finish(); return; }
        String requested = getIntent().getStringExtra(EXTRA_SECTION);
        // The explicit section wins, then the update flag, then ROOT. Example: notificationIntent
        // plus check_update=true still resolves to NOTIFICATIONS, but the update check further
        // down still runs because that flag is read separately.
        section = requested == null
                ? getIntent().getBooleanExtra(EXTRA_CHECK_UPDATE,false) ? Section.ABOUT : Section.ROOT
                : Section.valueOf(requested);
        // Content is drawn edge to edge; the listener pads the root by the safe insets and returns
        // CONSUMED so child views don't apply the same insets a second time.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_settings);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.settingsRoot), (v, insets) -> {
            Insets bars = ActionUi.safeInsets(insets);
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        ((TextView) findViewById(R.id.headerTitle)).setText(section.title);
        // All groups live in one layout; only the current section's group stays visible, although
        // click handlers are wired for every cell regardless of section.
        for (Section item : Section.values()) {
            findViewById(item.group).setVisibility(item == section ? View.VISIBLE : View.GONE);
        }
        // Each root cell opens a new SettingsActivity for its section rather than swapping groups
        // in place, so back returns to the root instance.
        findViewById(R.id.securitySettingsCell).setOnClickListener(v -> openSection(Section.SECURITY));
        findViewById(R.id.generalSettingsCell).setOnClickListener(v -> openSection(Section.GENERAL));
        findViewById(R.id.aboutSettingsCell).setOnClickListener(v -> openSection(Section.ABOUT));
        findViewById(R.id.notificationSettingsCell).setOnClickListener(v -> openSection(Section.NOTIFICATIONS));
        findViewById(R.id.calendarSettingsCell).setOnClickListener(v -> openSection(Section.CALENDAR));
        findViewById(R.id.backButton).setOnClickListener(v -> finish());
        // Logout runs only after the user confirms in the dialog; logout() itself never asks
        // again.
        findViewById(R.id.logoutCell).setOnClickListener(v -> ConfirmAction.ask(this,
                getString(R.string.logout_q), getString(R.string.logout),
                ConfirmAction.Role.SECONDARY, this::logout));
        findViewById(R.id.calendarCell).setOnClickListener(v -> syncCalendar());
        findViewById(R.id.icsCell).setOnClickListener(v -> pickIcs());
        findViewById(R.id.exportCalendarCell).setOnClickListener(v -> exportCalendar());
        findViewById(R.id.lockCell).setOnClickListener(v -> toggleLock());
        findViewById(R.id.notificationCell).setOnClickListener(v -> openNotifications());
        findViewById(R.id.ringingSettingsCell).setOnClickListener(v -> toggleRinging());
        // The row and the switch both toggle; toggleRinging disables both until the save returns,
        // so a fast double tap can't flip the setting twice.
        findViewById(R.id.ringingSettingsSwitch).setOnClickListener(v -> toggleRinging());
        findViewById(R.id.widgetSettingsCell).setOnClickListener(v-> WidgetSetupActivity.open(this));
        findViewById(R.id.appearanceCell).setOnClickListener(v -> chooseAppearance());
        findViewById(R.id.updateDownloadCell).setOnClickListener(v -> chooseUpdateDownload());
        findViewById(R.id.defaultReminderCell).setOnClickListener(v -> chooseDefaultReminderTime());
        findViewById(R.id.morningDefaultCell).setOnClickListener(v -> chooseMorningDefaultTime());
        findViewById(R.id.travelTimeCell).setOnClickListener(v -> chooseTravelTime());
        findViewById(R.id.quietHoursCell).setOnClickListener(v -> chooseQuietHours());
        findViewById(R.id.defaultLedgerCell).setOnClickListener(v -> chooseDefaultLedger());
        findViewById(R.id.defaultCalendarCell).setOnClickListener(v -> chooseDefaultCalendar());
        findViewById(R.id.passwordCell).setOnClickListener(v -> PasswordActivity.change(this));
        findViewById(R.id.devicesCell).setOnClickListener(v -> startActivity(
                new Intent(this, DeviceManagementActivity.class)));
        findViewById(R.id.ledgerInvitationsCell).setOnClickListener(v -> startActivity(
                new Intent(this, LedgerInvitationSettingsActivity.class)));
        findViewById(R.id.deleteCell).setOnClickListener(v -> askDelete());
        ActionUi.row(findViewById(R.id.firstUseGuideCell));
        // Restarts the first-use guide in the session and returns to an existing Home instance
        // (CLEAR_TOP with SINGLE_TOP) with the replay flag set, closing settings behind it.
        findViewById(R.id.firstUseGuideCell).setOnClickListener(v -> {
            FirstUseGuide.begin(session);
            startActivity(new Intent(this, HomeActivity.class)
                    .putExtra("firstUseReplay", true)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
        });
        findViewById(R.id.updateCell).setOnClickListener(v -> checkUpdate());
        ActionUi.icon(findViewById(R.id.backButton));
        // Gives every tappable cell the shared row styling; a new cell added to the layout needs
        // its id added to this list to match.
        for (int id : new int[]{R.id.calendarCell,R.id.icsCell,R.id.exportCalendarCell,
                R.id.appearanceCell,R.id.defaultReminderCell,R.id.morningDefaultCell,R.id.travelTimeCell,R.id.quietHoursCell,
                R.id.updateDownloadCell,R.id.defaultLedgerCell,
                R.id.defaultCalendarCell,R.id.notificationCell,R.id.widgetSettingsCell,
                R.id.lockCell,R.id.passwordCell,R.id.devicesCell,R.id.ledgerInvitationsCell,
                R.id.deleteCell,R.id.securitySettingsCell,R.id.generalSettingsCell,
                R.id.aboutSettingsCell,R.id.notificationSettingsCell,R.id.calendarSettingsCell,
                R.id.logoutCell}) {
            ActionUi.row(findViewById(id));
        }
        // Local values are painted first, then the server-backed values for this section are
        // requested; each one repaints when its request completes.
        paint(); reloadPreferences();
        if (getIntent().getBooleanExtra(EXTRA_CHECK_UPDATE, false)) {
            // The extra is removed so any later read of this intent no longer asks for another
            // update check.
            getIntent().removeExtra(EXTRA_CHECK_UPDATE);
            checkUpdate();
        }
    }

    /**
     * Relaunches this activity with the section's enum name, which onCreate resolves through
     * Section.valueOf.
     */
    private void openSection(Section selected) {
        startActivity(new Intent(this, SettingsActivity.class)
                .putExtra(EXTRA_SECTION, selected.name()));
    }
    @Override protected void onResume() {
        super.onResume();
        // When the gate says skip, values painted earlier stay on screen and nothing is fetched
        // again.
        if (resumeGate.shouldSkip()) return;
        paint();
        reloadPreferences();
    }
    @Override protected void onPause() {
        resumeGate.onPause();
        super.onPause();
    }

    /**
     * Guards against retries or coordinator callbacks arriving after finish. Only General,
     * Notifications and Calendar have server values; the other sections fetch nothing.
     */
    private void reloadPreferences() {
        if (isFinishing() || isDestroyed()) return;
        switch (section) {
            case GENERAL -> loadDefaultLedger();
            case NOTIFICATIONS -> {
                loadDefaultReminderTime();loadMorningDefaultTime();
                loadTravelTime();loadQuietHours();}
            case CALENDAR -> loadDefaultCalendar();
            default -> {}
        }
    }

    /**
     * Reads the stored state, saves its opposite on the background thread, and then either opens
     * the permission setup screen (PERMISSION_REQUIRED), shows a confirmation (SAVED), or simply
     * repaints for any other result.
     */
    private void toggleRinging() {
        String account = session.accountId();
        boolean next = !ReminderRinging.enabled(this, account);
        findViewById(R.id.ringingSettingsCell).setEnabled(false);
        findViewById(R.id.ringingSettingsSwitch).setEnabled(false);
        io.execute(() -> {
            ReminderRinging.Result result = ReminderRinging.set(
                    getApplicationContext(), account, next);
            runOnUiThread(() -> {
                // The save may finish after the activity has closed; in that case views are left
                // alone and no follow-up screen is opened.
                if (isFinishing() || isDestroyed()) return;
                findViewById(R.id.ringingSettingsCell).setEnabled(true);
                findViewById(R.id.ringingSettingsSwitch).setEnabled(true);
                // Repainting from stored state means the switch shows what was actually saved, not
                // just the position the user tapped.
                paint();
                if (result == ReminderRinging.Result.PERMISSION_REQUIRED) {
                    startActivity(ReminderRingingSetupActivity.intent(this, account));
                } else if (result == ReminderRinging.Result.SAVED) {
                    showMeta(ReminderRinging.confirmation(next));
                }
            });
        });
    }

    /**
     * Rebuilds every displayed value from the session, local preferences and this activity's
     * fields, and it also hides any meta message. It runs after every load and toggle, so it must
     * stay limited to updating views.
     */
    private void paint() {
        if (isFinishing() || isDestroyed()) return;
        ((SwitchCompat) findViewById(R.id.ringingSettingsSwitch)).setChecked(
                ReminderRinging.enabled(this, session.accountId()));
        ((TextView) findViewById(R.id.lockCell)).setText(session.lockEnabled()
                ? R.string.disable_app_lock : R.string.enable_app_lock);
        ((TextView) findViewById(R.id.appearanceValue)).setText(
                appearanceLabel(ThemeMode.saved(this)));
        ((TextView) findViewById(R.id.updateDownloadValue)).setText(
                updateDownloadLabels()[AppUpdate.networkPolicy(this).ordinal()]);
        TextView reminderValue=findViewById(R.id.defaultReminderValue);
        // Read from the session, which loadDefaultReminderTime updates with the normalized server
        // value before it sets the loaded flag.
        if (defaultReminderLoaded) reminderValue.setText(session.defaultReminderTime());
        else if (!defaultReminderFailed) reminderValue.setText(R.string.loading);
        TextView morningValue=findViewById(R.id.morningDefaultValue);
        if (morningDefaultLoaded) morningValue.setText(morningDefaultTime);
        else if (!morningDefaultFailed) morningValue.setText(R.string.loading);
        TextView travelValue = findViewById(R.id.travelTimeValue);
        if (travelTimeLoaded) {
            travelValue.setText(travelMinutes < 0 ? getString(R.string.settings_travel_time_default)
                    : getString(R.string.settings_travel_time_value, travelMinutes));
        } else if (!travelTimeFailed) travelValue.setText(R.string.loading);
        TextView quiet=findViewById(R.id.quietHoursValue);
        if (quietHoursLoaded) quiet.setText(quietHoursStart.isBlank()
                || quietHoursEnd.isBlank() ? getString(R.string.quiet_hours_unset)
                : getString(R.string.quiet_hours_range,quietHoursStart,quietHoursEnd));
        else if (!quietHoursFailed) quiet.setText(R.string.loading);
        ((TextView)findViewById(R.id.updateValue)).setText(com.cyrotor.secretary.BuildConfig.VERSION_NAME);
        // Every repaint clears and hides the meta line, so messages shown through showMeta before
        // a repaint disappear when it runs.
        TextView meta=findViewById(R.id.metaText);meta.setText("");meta.setVisibility(View.GONE);
    }
    private void settingLoading(int valueId) {
        ((TextView)findViewById(valueId)).setText(R.string.loading);
    }
    /**
     * Puts the retry text in the value cell and shows a network-error notice whose action reruns
     * the same loader method.
     */
    private void settingLoadFailed(int valueId, Runnable retry) {
        ((TextView)findViewById(valueId)).setText(R.string.load_failed_retry);
        AppNotice.action(this, getString(R.string.network_error_short),
                getString(R.string.retry), retry);
    }
    /**
     * Shows the name of the first book flagged default, or the unset label when none is; a failure
     * swaps the cell to the retry text.
     */
    private void loadDefaultLedger() {
        settingLoading(R.id.defaultLedgerValue);
        io.execute(() -> {try{var books=session.api().ledgerBooks();
            String current=getString(R.string.default_ledger_unset);
            for(LedgerBookDto book:books){if(book.defaultBook()){current=book.name();break;}}
            String value=current;
            runOnUiThread(()->((TextView)findViewById(R.id.defaultLedgerValue)).setText(value));
        }catch(Exception e){runOnUiThread(() -> settingLoadFailed(R.id.defaultLedgerValue,
                this::loadDefaultLedger));}});
    }
    /**
     * Offers only books that are not shared. Choosing the book that is already default does
     * nothing; any other book sends an UPDATE act with defaultBook=true and reloads preferences
     * through the coordinator.
     */
    private void chooseDefaultLedger() {
        io.execute(()->{try{
            var books=session.api().ledgerBooks().stream()
                    .filter(book->!book.shared()).toList();
            if(books.isEmpty()){runOnUiThread(() -> showMeta(R.string.default_ledger_empty));return;}
            // Passes an empty id to the picker when none of the user's own books is the current
            // default.
            String current=books.stream().filter(LedgerBookDto::defaultBook).map(LedgerBookDto::id)
                    .findFirst().orElse("");
            runOnUiThread(()->LedgerBookPicker.show(this,books,current,selected->{
                if(selected.defaultBook())return;
                io.execute(()->{try{
                    var args=new org.json.JSONObject().put("defaultBook",true);
                    var turn=session.api().prepareAssistantActDto("LEDGER_BOOK",selected.id(),"UPDATE",args);
                    // A false result from handleResult shows setting_failed; otherwise the
                    // coordinator is handed reloadPreferences so the default-ledger cell can
                    // refresh.
                    runOnUiThread(()->{if(!PendingOperationCoordinator.handleResult(this,turn,this::reloadPreferences))
                        showMeta(R.string.setting_failed);});
                }catch(Exception e){runOnUiThread(() -> AppNotice.show(this,
                        ApiErrorMessages.resolve(this,e),true));}});
            }));
        }catch(Exception e){runOnUiThread(() -> showMeta(R.string.network_error_short));}});
    }

    /**
     * Trims the id and rejects null or blank values. Example: " cal-1 " becomes {"CALENDAR",
     * "cal-1", "UPDATE"}, while null or "  " throws IllegalArgumentException.
     */
    static String[] calendarDefaultAct(String calendarId) {
        String id = calendarId == null ? "" : calendarId.trim();
        if (id.isBlank()) throw new IllegalArgumentException("calendar id is required");
        return new String[] {"CALENDAR", id, "UPDATE"};
    }

    /**
     * A calendar that is not writable is never eligible; otherwise a null, blank or "OK" status
     * (in any letter case) allows it. Example: writable with "ok" gives true; writable with any
     * other non-blank status gives false.
     */
    static boolean canSetDefaultCalendar(boolean writable, String status) {
        if (!writable) return false;
        String value = status == null ? "" : status.trim();
        return value.isBlank() || "OK".equalsIgnoreCase(value);
    }

    /**
     * Shows the name of the first calendar marked primary, or the unset label when there is none.
     */
    private void loadDefaultCalendar() {
        settingLoading(R.id.defaultCalendarValue);
        io.execute(()->{try{var calendars=session.api().calendars();String current=getString(R.string.default_calendar_unset);
            for(var calendar:calendars){if(calendar.primary()){current=calendar.name();break;}}
            String value=current;
            runOnUiThread(()->((TextView)findViewById(R.id.defaultCalendarValue)).setText(value));
        }catch(Exception e){runOnUiThread(() -> settingLoadFailed(R.id.defaultCalendarValue,
                this::loadDefaultCalendar));}});
    }
    /**
     * Lists only calendars that pass canSetDefaultCalendar. The preselection index is counted in
     * the filtered list, so checked stays -1 when the primary calendar was filtered out or doesn't
     * exist.
     */
    private void chooseDefaultCalendar() {
        io.execute(()->{try{var calendars=session.api().calendars();var values=new ArrayList<CalendarDto>();
            var names=new ArrayList<String>();int checked=-1;
            for(var calendar:calendars){
                if(!canSetDefaultCalendar(calendar.writable(), calendar.status().name())) continue;
                if(calendar.primary())checked=values.size();values.add(calendar);names.add(calendar.name());
            }
            if(values.isEmpty()){runOnUiThread(() -> showMeta(R.string.default_calendar_empty));return;}
            int selected=checked;
            runOnUiThread(()->{
                AlertDialog dialog=new AlertDialog.Builder(this).setTitle(R.string.choose_calendar)
                        .setSingleChoiceItems(names.toArray(new String[0]),selected,null)
                        .setNegativeButton(R.string.cancel_sheet,null)
                        .setPositiveButton(R.string.confirm,null).create();
                // The positive button's listener is replaced after show, so a click with no item
                // checked leaves the dialog open; an index outside the list is ignored the same
                // way.
                dialog.setOnShowListener(ignored->dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setOnClickListener(v->{
                            int which=dialog.getListView().getCheckedItemPosition();
                            if(which<0||which>=values.size())return;
                            // The act is built before the dialog is dismissed, and the network
                            // call that follows runs on the background executor.
                            String[] act=calendarDefaultAct(values.get(which).id());dialog.dismiss();
                            io.execute(()->{try{
                                // The calendar update sends no arguments; the act itself names the
                                // calendar to make default.
                                var turn=session.api().prepareAssistantActDto(act[0],act[1],act[2]);
                                runOnUiThread(()->{if(!PendingOperationCoordinator.handleResult(this,turn,this::reloadPreferences))
                                    showMeta(R.string.setting_failed);});
                            }catch(Exception e){runOnUiThread(() -> showMeta(R.string.setting_failed));}});
                        }));
                dialog.show();
            });
        }catch(Exception e){runOnUiThread(() -> showMeta(R.string.network_error_short));}});
    }
    /**
     * Dialog positions 0, 1 and 2 map to the modes array; a saved mode that is neither light nor
     * dark preselects System.
     */
    private void chooseAppearance() {
        int[] modes = {AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM,
                AppCompatDelegate.MODE_NIGHT_NO,
                AppCompatDelegate.MODE_NIGHT_YES};
        String[] labels = {getString(R.string.appearance_system),
                getString(R.string.appearance_light),getString(R.string.appearance_dark)};
        int current=ThemeMode.saved(this);
        int checked=current==modes[1]?1:current==modes[2]?2:0;
        AlertDialog dialog=new AlertDialog.Builder(this).setTitle(R.string.appearance)
                .setSingleChoiceItems(labels,checked,null)
                .setNegativeButton(R.string.cancel_sheet,null)
                .setPositiveButton(R.string.confirm,null).create();
        dialog.setOnShowListener(ignored->dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v->{
                    // Reads the checked row when confirm is pressed, since the list's own click
                    // listener is null and selecting a row saves nothing.
                    int selected=dialog.getListView().getCheckedItemPosition();
                    if(selected<0||selected>=modes.length)return;
                    dialog.dismiss();
                    ThemeMode.save(this,modes[selected]);
                }));
        dialog.show();
    }

    /**
     * The order must match AppUpdate.NetworkPolicy ordinals, because paint indexes this array by
     * ordinal and chooseUpdateDownload maps the chosen row back through values()[selected].
     */
    private String[] updateDownloadLabels() {
        return new String[] {getString(R.string.update_wifi),
                getString(R.string.update_any_network),
                getString(R.string.update_auto_off)};
    }

    private void chooseUpdateDownload() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.update_download_policy)
                .setSingleChoiceItems(updateDownloadLabels(),
                        AppUpdate.networkPolicy(this).ordinal(), null)
                .setNegativeButton(R.string.cancel_sheet, null)
                .setPositiveButton(R.string.confirm, null).create();
        // After saving the policy, a one-off check is enqueued under a unique name with REPLACE,
        // so repeated changes keep only the newest request; it runs once any network is connected.
        dialog.setOnShowListener(v -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(b -> {
            int selected = dialog.getListView().getCheckedItemPosition();
            if (selected < 0) return;
            AppUpdate.setNetworkPolicy(this, AppUpdate.NetworkPolicy.values()[selected]);
            dialog.dismiss();
            paint();
            WorkManager.getInstance(this).enqueueUniqueWork("app-update-check-now",
                    ExistingWorkPolicy.REPLACE,
                    new OneTimeWorkRequest.Builder(AppUpdateCheckWorker.class)
                            .setConstraints(new Constraints.Builder()
                                    .setRequiredNetworkType(NetworkType.CONNECTED).build())
                            .build());
        }));
        dialog.show();
        // Button colors are set after show(), once the dialog's buttons exist.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getColor(R.color.ink));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getColor(R.color.muted));
    }

    /**
     * Any mode other than YES or NO, including follow-system, gets the System label.
     */
    private int appearanceLabel(int mode) {
        return mode==AppCompatDelegate.MODE_NIGHT_YES?R.string.appearance_dark
                :mode==AppCompatDelegate.MODE_NIGHT_NO?R.string.appearance_light
                :R.string.appearance_system;
    }
    /**
     * Normalizes the server value with requiredClock before caching it in the session, so a blank
     * or unparseable value counts as a load failure. Example: "07:30:15" is stored as "07:30".
     */
    private void loadDefaultReminderTime() {
        defaultReminderLoaded=false;defaultReminderFailed=false;
        settingLoading(R.id.defaultReminderValue);io.execute(()->{try{
            String normalized=requiredClock(session.api().defaultReminderTime(),
                    "default reminder time");
            session.setDefaultReminderTime(normalized);
            runOnUiThread(()->{defaultReminderLoaded=true;
                defaultReminderFailed=false;paint();});
        }catch(Exception e) {
            runOnUiThread(()->{defaultReminderFailed=true;
            settingLoadFailed(R.id.defaultReminderValue,this::loadDefaultReminderTime);});
        }});
    }

    /**
     * Unlike the reminder time, the server string is stored unchanged in the field and shown as
     * is.
     */
    private void loadMorningDefaultTime() {
        morningDefaultLoaded = false;
        morningDefaultFailed = false; settingLoading(R.id.morningDefaultValue);
        io.execute(() -> {
            try {
                String normalized = session.api().morningDefaultTime();
                runOnUiThread(() -> {
                    morningDefaultTime = normalized;
                    morningDefaultLoaded = true; morningDefaultFailed = false; paint();});
            } catch (Exception e) {
                runOnUiThread(() -> { morningDefaultFailed = true;
                    settingLoadFailed(R.id.morningDefaultValue, this::loadMorningDefaultTime); });
            }
        });
    }
    /**
     * The minutes are stored as returned; paint shows the default label for a negative value.
     */
    private void loadTravelTime() {
        travelTimeLoaded = false;
        travelTimeFailed = false;
        settingLoading(R.id.travelTimeValue);
        io.execute(() -> {
            try {
                int minutes = session.api().defaultTravelTime();
                runOnUiThread(() -> {
                    travelMinutes = minutes;
                    travelTimeLoaded = true;
                    travelTimeFailed = false;
                    paint();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    travelTimeFailed = true;
                    settingLoadFailed(R.id.travelTimeValue, this::loadTravelTime);
                });
            }
        });
    }
    /**
     * Fixed choices in minutes. The current value is preselected when it matches one exactly,
     * otherwise the first option is. Example: 45 selects index 2; -1 or 50 selects index 0 (15
     * minutes).
     */
    private void chooseTravelTime() {
        final int[] options = {15,30,45,60,90,120};
        String[] labels = new String[options.length];
        int selected = 0;
        for (int i = 0; i < options.length; i++) {
            labels[i] = getString(R.string.settings_travel_time_value, options[i]);
            if (travelMinutes == options[i]) selected = i;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.settings_travel_time_pick)
                .setSingleChoiceItems(labels, selected, (dialog, which) -> {
                    // Tapping an item saves right away; there is no confirm button, only close.
                    dialog.dismiss();
                    saveTravelTime(options[which]);
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }
    /**
     * Sends travelMinutes in an ACCOUNT/ME UPDATE act; the cell updates only through the
     * coordinator's reloadPreferences callback.
     */
    private void saveTravelTime(int minutes) {
        io.execute(() -> {
            try {
                var args = new org.json.JSONObject().put("travelMinutes", minutes);
                var turn = session.api().prepareAssistantActDto(
                        "ACCOUNT", "ME", "UPDATE", args);
                runOnUiThread(() -> {
                    if (!PendingOperationCoordinator.handleResult(
                            this, turn, this::reloadPreferences)) {
                        showMeta(R.string.setting_failed);
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> showMeta(R.string.setting_failed));
            }
        });
    }

    /**
     * The fourth element is the normalized clock string; a blank or invalid time throws before any
     * act is built.
     */
    static String[] defaultReminderAct(String time) {
        return new String[] {"ACCOUNT", "ME", "UPDATE",
                requiredClock(time,"default reminder time")};
    }

    /**
     * Trims, requires a non-blank value, parses it as an ISO LocalTime, and drops seconds and
     * nanos. Example: "09:05:30" gives "09:05"; "9:05" fails to parse and throws "<field> is
     * invalid".
     */
    private static String requiredClock(String value,String field){
        String normalized=requiredValue(value,field);
        try{
            return LocalTime.parse(normalized).withSecond(0).withNano(0).toString();
        }catch(Exception error){
            throw new IllegalArgumentException(field+" is invalid",error);
        }
    }

    /**
     * Null becomes empty; a blank result throws an IllegalArgumentException that names the field.
     */
    private static String requiredValue(String value,String field){
        String normalized=value==null?"":value.trim();
        if(normalized.isBlank()) throw new IllegalArgumentException(field+" is required");
        return normalized;
    }

    /**
     * Clears the cached bounds first, so until the load finishes chooseQuietHours treats quiet
     * hours as unset. The fetched bounds are also saved to the session for this account, and null
     * bounds become empty strings.
     */
    private void loadQuietHours(){
        quietHoursLoaded=false;quietHoursFailed=false;quietHoursStart="";quietHoursEnd="";settingLoading(R.id.quietHoursValue);
        io.execute(()->{try{
            var quiet=session.api().quietHours();session.saveQuietHours(session.accountId(),quiet.start(),quiet.end());
            String start=quiet.start()==null?"":quiet.start(),end=quiet.end()==null?"":quiet.end();
            runOnUiThread(()->{quietHoursStart=start;quietHoursEnd=end;quietHoursLoaded=true;quietHoursFailed=false;paint();});
        }catch(Exception e){runOnUiThread(() -> {quietHoursFailed=true;
            settingLoadFailed(R.id.quietHoursValue,this::loadQuietHours);});}});
    }
    /**
     * With either bound unset, the editor opens directly; otherwise the user picks between editing
     * and disabling.
     */
    private void chooseQuietHours(){
        if(quietHoursStart.isBlank()||quietHoursEnd.isBlank()) editQuietHours();
        else ConfirmAction.choose(this,getString(R.string.quiet_hours),
                ConfirmAction.Action.of(getString(R.string.edit_quiet_hours),ConfirmAction.Role.SECONDARY,this::editQuietHours),
                ConfirmAction.Action.of(getString(R.string.disable_quiet_hours),ConfirmAction.Role.SECONDARY,this::disableQuietHours));
    }

    /**
     * The editor saves through the session; the callback re-reads both bounds from the session and
     * marks them loaded.
     */
    private void editQuietHours(){
        QuietHoursEditor.show(this,session,io,()->{
            quietHoursStart=session.quietHoursStart();
            quietHoursEnd=session.quietHoursEnd();
            quietHoursLoaded=true;quietHoursFailed=false;
            paint();
        });
    }

    /**
     * Commits, rather than prepares, an update with empty bounds and requires a write-succeeded
     * turn. Only after that are the local fields and session copy cleared and
     * ReminderBootstrap.restoreOrSync called.
     */
    private void disableQuietHours(){
        io.execute(()->{try{
            var args=new JSONObject().put("quietHoursStart","").put("quietHoursEnd","");
            var turn=session.api().commitAssistantActDto("ACCOUNT","ME","UPDATE",args);
            if(!OperationUi.writeSucceededTurn(turn))
                throw new IllegalStateException("quiet hours disable did not complete");
            runOnUiThread(()->{quietHoursStart="";quietHoursEnd="";
                session.saveQuietHours(session.accountId(),"","");paint();
                ReminderBootstrap.restoreOrSync(this);
                showMeta(R.string.quiet_hours_disabled);});
        }catch(Exception e){runOnUiThread(() -> showMeta(R.string.setting_failed));}});
    }

    /**
     * Null or blank yields the fallback, but a non-blank value that fails to parse throws instead
     * of falling back.
     */
    private static java.time.LocalTime clockOr(String value,java.time.LocalTime fallback){
        if(value==null||value.isBlank())return fallback;
        try{return java.time.LocalTime.parse(value);}catch(Exception error){
            throw new IllegalArgumentException("invalid clock value",error);}
    }

    /**
     * Seeds the picker from the session's cached value; an unparseable cached value shows
     * setting_failed and the picker does not open.
     */
    private void chooseDefaultReminderTime(){
        java.time.LocalTime seed;
        try{seed=clockOr(session.defaultReminderTime(),ProductDefaults.DEFAULT_REMINDER_TIME);}
        catch(Exception e){showMeta(R.string.setting_failed);return;}
        WheelDateTimePicker.showTime(this,seed,value->{
            // Seconds and nanos are dropped before sending, and defaultReminderAct validates the
            // value again.
            String selected=value.withSecond(0).withNano(0).toString();
            io.execute(()->{try{
                String[] act=defaultReminderAct(selected);
                var args=new org.json.JSONObject().put("defaultReminderTime",act[3]);
                var turn=session.api().prepareAssistantActDto(act[0],act[1],act[2],args);
                runOnUiThread(()->{if(!PendingOperationCoordinator.handleResult(this,turn,this::reloadPreferences))
                    showMeta(R.string.setting_failed);});
            }catch(Exception e){runOnUiThread(() -> showMeta(R.string.setting_failed));}});
        });
    }

    /**
     * Same flow as the default reminder time, but seeded from the morningDefaultTime field and
     * sent as morningDefaultTime.
     */
    private void chooseMorningDefaultTime() {
        java.time.LocalTime seed;
        try { seed = clockOr(morningDefaultTime, ProductDefaults.DEFAULT_MORNING_TIME); }
        catch (Exception e) { showMeta(R.string.setting_failed); return; }
        WheelDateTimePicker.showTime(this, seed, value -> {
            String selected = value.withSecond(0).withNano(0).toString();
            io.execute(() -> {
                try {
                    var args = new org.json.JSONObject().put("morningDefaultTime", selected);
                    var turn = session.api().prepareAssistantActDto(
                            "ACCOUNT", "ME", "UPDATE", args);
                    runOnUiThread(() -> {
                        if (!PendingOperationCoordinator.handleResult(
                                this, turn, this::reloadPreferences))
                            showMeta(R.string.setting_failed);
                    });
                } catch (Exception e) {
                    runOnUiThread(() -> showMeta(R.string.setting_failed));
                }
            });
        });
    }

    private void openNotifications() {
        ReminderPermissionActivity.open(this);
    }
    /**
     * The toggle is handled by LockedActivity, which calls onAppLockSettingChanged so the lock
     * cell's label can repaint.
     */
    private void toggleLock() { requestAppLockToggle(); }

    @Override
    protected void onAppLockSettingChanged() {
        paint();
    }

    /**
     * Without calendar permission, requests read and write access under code 82;
     * onRequestPermissionsResult retries the sync if it was granted. A pull that reports changes
     * also reloads preferences.
     */
    private void syncCalendar() {
        if (!DeviceCalendar.permitted(this)) {
            ActivityCompat.requestPermissions(this,new String[]{
                    Manifest.permission.READ_CALENDAR,
                    Manifest.permission.WRITE_CALENDAR},82);
            return;
        }
        io.execute(()->{try{
            boolean changed=DeviceCalendar.pull(this,session.api(),java.time.Instant.now());
            runOnUiThread(()->{showMeta(R.string.calendar_synced);if(changed)reloadPreferences();});
        }catch(Exception error){runOnUiThread(() -> showCalendarSyncFailure(error));}});
    }

    /**
     * A Conflict offers keep-local (primary) or keep-cloud; any other error shows the message
     * resolved from the API error.
     */
    private void showCalendarSyncFailure(Exception error) {
        if (isFinishing() || isDestroyed()) return;
        if (error instanceof DeviceCalendar.Conflict conflict) {
            ConfirmAction.choose(this, getString(R.string.calendar_conflict_title, conflict.cloud.title()),
                    ConfirmAction.Action.of(getString(R.string.calendar_keep_local), ConfirmAction.Role.PRIMARY,
                            () -> resolveCalendarConflict(conflict, true)),
                    ConfirmAction.Action.of(getString(R.string.calendar_keep_cloud), ConfirmAction.Role.SECONDARY,
                            () -> resolveCalendarConflict(conflict, false)));
        } else AppNotice.show(this, ApiErrorMessages.resolve(this, error), true);
    }

    /**
     * Errors during resolution go back through showCalendarSyncFailure, so a further conflict
     * prompts the user again.
     */
    private void resolveCalendarConflict(DeviceCalendar.Conflict conflict, boolean keepLocal) {
        io.execute(() -> {try {
            DeviceCalendar.resolveConflict(this, session.api(), conflict, keepLocal);
            runOnUiThread(() -> {showMeta(R.string.calendar_synced); reloadPreferences();});
        } catch (Exception error) { runOnUiThread(() -> showCalendarSyncFailure(error)); }});
    }
    /**
     * Accepts any file type; the content is parsed only when the result arrives with code 83. With
     * no app to pick a file, ics_import_failed is shown.
     */
    private void pickIcs() {
        Intent intent=new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);intent.setType("*/*");
        try{startActivityForResult(Intent.createChooser(intent,
                getString(R.string.pick_ics)),83);}
        catch(RuntimeException e) { showMeta(R.string.ics_import_failed); }
    }

    /**
     * Downloads first and asks where to save only afterwards; an empty or null export counts as a
     * failure. The text waits in pendingCalendarExport until code 84 comes back.
     */
    private void exportCalendar() {
        io.execute(() -> {
            try {
                byte[] bytes = session.api().exportCalendarIcs();
                if (bytes == null || bytes.length == 0) {
                    throw new IllegalStateException("empty calendar export");
                }
                pendingCalendarExport = new String(bytes, StandardCharsets.UTF_8);
                runOnUiThread(() -> {
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("text/calendar");
                    intent.putExtra(Intent.EXTRA_TITLE,
                            getString(R.string.calendar_export_filename));
                    try {
                        startActivityForResult(intent, 84);
                    } catch (RuntimeException e) {
                        pendingCalendarExport = null;
                        showMeta(R.string.export_calendar_failed);
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> showMeta(R.string.export_calendar_failed));
            }
        });
    }

/**
 * Code 84 writes the held export to the chosen document; code 83 reads the picked file and imports
 * it.
 */
@Override protected void onActivityResult(int requestCode,int resultCode,Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        if(requestCode==84) {
            String content=pendingCalendarExport;
            // Cleared before the result is checked, so a cancelled save doesn't leave old export
            // text behind for the next attempt.
            pendingCalendarExport=null;
            if(resultCode!=RESULT_OK||data==null||data.getData()==null||content==null)return;
            io.execute(()->{
                try(OutputStream out=getContentResolver().openOutputStream(data.getData())){
                    if(out==null)throw new IllegalStateException("calendar export destination unavailable");
                    out.write(content.getBytes(StandardCharsets.UTF_8));
                    runOnUiThread(() -> showMeta(R.string.export_calendar_saved));
                }catch(Exception e){runOnUiThread(() -> showMeta(R.string.export_calendar_failed));}
            });
            return;
        }
        // Any other code, a cancelled pick, or a result without a URI is ignored.
        if(requestCode!=83||resultCode!=RESULT_OK||data==null||data.getData()==null)return;
        Uri uri=data.getData();
        io.execute(()->{try(InputStream in=getContentResolver().openInputStream(uri)){
            if(in==null)throw new IllegalStateException("empty");
            // Reads the whole file into memory in 8 KiB chunks and decodes it as UTF-8 before
            // preparing the act.
            ByteArrayOutputStream bytes=new ByteArrayOutputStream();byte[] buffer=new byte[8192];int size;
            while((size=in.read(buffer))!=-1)bytes.write(buffer,0,size);
            String ics=new String(bytes.toByteArray(),StandardCharsets.UTF_8);
            // Indexes 0–2 of the prepared array form the act, and indexes 3 and 4 become the ics
            // and name arguments.
            String[] act=CalendarImportAct.prepare(ics,
                    getString(R.string.imported_calendar));
            var args=new org.json.JSONObject().put("ics",act[3]).put("name",act[4]);
            var turn=session.api().prepareAssistantActDto(act[0],act[1],act[2],args);
            runOnUiThread(()->{if(!PendingOperationCoordinator.handleResult(this,turn,this::reloadPreferences))showMeta(R.string.ics_import_failed);});
        }catch(Exception e){runOnUiThread(() -> showMeta(R.string.ics_import_failed));}});
    }

    @Override public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grants) {
        super.onRequestPermissionsResult(requestCode,permissions,grants);
        // Only the first grant is checked, which is READ_CALENDAR because that is first in the
        // request array; any other outcome for code 82 shows the denied message.
        if(requestCode==82&&grants.length>0&&grants[0]==PackageManager.PERMISSION_GRANTED)syncCalendar();
        else if(requestCode==82)showMeta(R.string.calendar_permission_denied);
    }

    /**
     * The password field is marked sensitive and kept out of saved instance state; the positive
     * button keeps the dialog open on empty input.
     */
    private void askDelete() {
        EditText input=new EditText(this);
        input.setHint(R.string.confirm_password_delete);
        input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        InputHistoryController.markSensitive(input);
        input.setSaveEnabled(false);
        // 20dp of side padding converted to pixels; for example, a density of 2.75 gives 55px.
        int padding=Math.round(getResources().getDisplayMetrics().density*20);
        FrameLayout box=new FrameLayout(this); box.setPadding(padding,0,padding,0);
        box.addView(input);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.delete_account_title)
                .setMessage(getString(R.string.delete_account_message,
                        ProductDefaults.ACCOUNT_DELETION_GRACE.toDays()))
                .setView(box)
                .setNegativeButton(R.string.cancel_sheet, null)
                .setPositiveButton(R.string.delete_account, null)
                .create();
        dialog.setOnShowListener(ignored -> dialog
                .getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (input.length() == 0) {
                input.setError(getString(R.string.confirm_password_delete)); return;}
            // Button and field stay disabled while the request runs and are re-enabled only on
            // failure.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            input.setEnabled(false);
            requestAccountDeletion(input.getText().toString(),dialog,input);
        }));
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getColor(R.color.ink));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getColor(R.color.muted));
    }

    /**
     * On success this logs out locally, clears the essay image cache and opens login in a new task
     * with the deletion time; failures are shown on the dialog itself so the user can retry.
     */
    private void requestAccountDeletion(String password,AlertDialog dialog,EditText input){
        io.execute(()->{try{
            var deletion=session.api().requestAccountDeletion(password);
            session.logout();EssayImageFiles.clearCache(this);
            runOnUiThread(()->{dialog.dismiss();
                startActivity(loginIntent().putExtra("accountDeletionAt",
                        deletion.deleteAt().toString()));finish();});
        }catch(Exception error){runOnUiThread(() -> {if(isFinishing()||isDestroyed())return;
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);input.setEnabled(true);
            AppNotice.show(dialog,ApiErrorMessages.resolve(this,error),true);});}});
    }

    /**
     * A failed server logout doesn't stop the local logout; only a local failure aborts it. When
     * only the remote call failed, a note is shown before the login screen opens.
     */
    private void logout() {io.execute(() -> {Exception remoteFailure=null;
        try { session.api().logout(); } catch (Exception error) { remoteFailure=error; }
        try {
            session.logout(); EssayImageFiles.clearCache(this);
        } catch (Exception localError) {
            runOnUiThread(() -> showMeta(R.string.logout_failed));
            return;
        }
        Exception finalRemoteFailure = remoteFailure;
        runOnUiThread(() -> {
            if(finalRemoteFailure!=null) showMeta(R.string.logout_local_cleared);
            startActivity(loginIntent());
        });
    });}

    /**
     * NEW_TASK with CLEAR_TASK empties the back stack, so back cannot return to settings after
     * logout or deletion.
     */
    private Intent loginIntent(){
        Intent intent=new Intent(this,LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /**
     * Two API error codes get their own messages; any other failure, including errors that are not
     * API errors (which yield an empty code), shows the generic message.
     */
    private void checkUpdate() {
        AppNotice.show(this,getString(R.string.processing),false);
        io.execute(() -> {
            try{
                AppReleaseDto release=session.api().appRelease();
                runOnUiThread(()->AppUpdatePrompt.showRelease(this,
                        com.cyrotor.secretary.BuildConfig.API_BASE_URL,release));
            }catch(Exception error){
                String code=error instanceof ApiClient.ApiErrorException e?e.code():"";
                runOnUiThread(() -> {
                    if("APP_RELEASE_CORRUPT".equals(code)) AppNotice.show(this,
                            getString(R.string.app_update_corrupt),true);
                    else if("APP_RELEASE_UNAVAILABLE".equals(code)) AppNotice.show(this,
                            getString(R.string.app_update_unavailable),true);
                    else AppNotice.show(this,getString(R.string.app_update_check_failed),true);
                });
            }
        });
    }

    /**
     * Resolves the string resource and routes it through the text overload, which decides whether
     * it shows as an error.
     */
    private void showMeta(int res) {
        showMeta(getString(res));
    }

    // Shown as an error notice when the text contains one of the configured marker phrases.
    private void showMeta(String text) {
        AppNotice.show(this,text,text!=null&&(text.contains(
                SecretaryApp.copy("ui_settings_copy_001"))||text.contains(SecretaryApp.copy("ui_settings_copy_002"))));
    }

    private static String requiredText(JSONObject value,String key,String context) {
        Object raw=value==null?null:value.opt(key); String text=raw instanceof String s?s.trim():"";
        if(text.isBlank()) throw new IllegalStateException(context+" is missing "+key);
        return text;
    }

    private static String optionalText(JSONObject value,String key,String context) {
        if(value==null||!value.has(key)||value.isNull(key)) return "";
        Object raw=value.opt(key);
        if(!(raw instanceof String text)) throw new IllegalStateException(context
                +" has invalid "+key);
        return text.trim();
    }

    private static String nullableText(JSONObject value,String key,String context) {
        if(value==null||!value.has(key)) throw new IllegalStateException(context
                +" is missing "+key);
        if(value.isNull(key)) return "";
        Object raw=value.opt(key);
        if(!(raw instanceof String text)) throw new IllegalStateException(context
                +" has invalid "+key);
        return text.trim();
    }

    private static boolean requiredBoolean(JSONObject value,String key,String context) {
        Object raw=value==null?null:value.opt(key);
        if(!(raw instanceof Boolean flag)) throw new IllegalStateException(context
                +" has invalid "+key);
        return flag;
    }

    /**
     * shutdown() lets tasks already queued run to completion but accepts no new ones.
     */
    @Override protected void onDestroy() { io.shutdown(); super.onDestroy(); }
}
