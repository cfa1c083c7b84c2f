/*
 * Routes widget-tap broadcasts by action: toggling quiet mode, toggling reminder ringing,
 * completing selected rows, or acting on a single row. Every action is ignored unless the intent's
 * account extra matches the signed-in account. Quiet and ringing changes run on a worker thread
 * kept alive by goAsync and report back with toasts posted to the main looper. Row actions re-read
 * the saved widget snapshot for the account's local date, and any runtime failure forces a widget
 * refresh.
 */
package com.cyrotor.secretary.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.network.dto.AccountPreferencesDto;
import com.cyrotor.secretary.reminder.ReminderRinging;
import com.cyrotor.secretary.reminder.ReminderRingingSetupActivity;
import com.cyrotor.secretary.session.AccountZones;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.settings.SettingsActivity;

import java.time.Instant;
import java.time.LocalDate;

/** Handles widget-owned intents for the signed-in account. */
public final class WidgetInteractionReceiver extends BroadcastReceiver {
    static final String COMPLETE_SELECTION = "com.cyrotor.secretary.WIDGET_COMPLETE_SELECTION";
    static final String TOGGLE_QUIET_MODE = "com.cyrotor.secretary.WIDGET_TOGGLE_QUIET_MODE";
    static final String TOGGLE_RINGING = "com.cyrotor.secretary.WIDGET_TOGGLE_RINGING";
    static final String ACCOUNT = "account";
    static final String ENABLE_RINGING = "enableRinging";
    static final String ROW = "com.cyrotor.secretary.WIDGET_ROW";
    static final String TARGET = "target";

    @Override public void onReceive(Context context, Intent intent) {
        SessionStore session = new SessionStore(context);
        String account = intent.getStringExtra(ACCOUNT);
        // A null account extra also fails this check, so the broadcast is dropped.
        if (!session.isLoggedIn() || !session.accountId().equals(account)) return;
        try {
            if (TOGGLE_QUIET_MODE.equals(intent.getAction())) {
                toggleQuietMode(context, session, account);
                return;
            }
            if (TOGGLE_RINGING.equals(intent.getAction())) {
                toggleRinging(context, account, intent.getBooleanExtra(ENABLE_RINGING, false));
                return;
            }
            if (COMPLETE_SELECTION.equals(intent.getAction())) {
                // Completion only runs when the saved snapshot is current for the account's local
                // date; otherwise the tap does nothing.
                SecretaryWidgetProvider.Snapshot snapshot = SecretaryWidgetProvider.snapshot(context,
                        LocalDate.now(AccountZones.of(session)));
                if (snapshot.current()) WidgetScheduleActions.completeSelected(context, snapshot.rows());
                return;
            }
            if (!ROW.equals(intent.getAction())) return;
            // The row is looked up by its target in a fresh snapshot rather than taken from the
            // intent.
            SecretaryWidgetProvider.Target requested = SecretaryWidgetProvider.readTarget(intent.getStringExtra(TARGET));
            SecretaryWidgetProvider.Snapshot snapshot = SecretaryWidgetProvider.snapshot(context, LocalDate.now(AccountZones.of(session)));
            SecretaryWidgetProvider.Row row = snapshot.current() ? snapshot.rows().stream()
                    .filter(candidate -> candidate.target().equals(requested))
                    .findFirst().orElse(null) : null;
            // No current snapshot or no matching row means the widget is out of date, so it is
            // force-refreshed instead.
            if (row == null) {
                SecretaryWidgetProvider.requestRefresh(context, true);
                return;
            }
            // Rows that support schedule actions are toggled in place; all others open their
            // target screen.
            if (WidgetScheduleActions.available(row)) WidgetScheduleActions.toggle(context, row);
            else context.startActivity(SecretaryWidgetProvider.targetIntent(context, row.target()));
        } catch (RuntimeException error) {
            // Failures are logged and answered with a forced refresh so the widget redraws from
            // fresh state.
            Log.w("SecretaryWidget", "Cannot handle widget interaction", error);
            SecretaryWidgetProvider.requestRefresh(context, true);
        }
    }

    private void toggleRinging(Context context, String account, boolean enable) {
        // goAsync keeps the broadcast alive after onReceive returns, and the finally block must
        // call finish on every path.
        PendingResult pending = goAsync();
        Thread worker = new Thread(() -> {
            try {
                ReminderRinging.Result result = ReminderRinging.set(context, account, enable);
                // PERMISSION_REQUIRED opens the setup screen as a new task, because a receiver has
                // no activity stack. SAVED shows a confirmation. Any other result only redraws the
                // widget.
                if (result == ReminderRinging.Result.PERMISSION_REQUIRED)
                    context.startActivity(ReminderRingingSetupActivity.intent(context, account).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                else if (result == ReminderRinging.Result.SAVED) new Handler(Looper.getMainLooper()).post(() ->
                        Toast.makeText(context, ReminderRinging.confirmation(enable), Toast.LENGTH_SHORT).show());
                else SecretaryWidgetProvider.refreshAppearance(context);
            } catch (RuntimeException error) {
                Log.w("SecretaryWidget", "Cannot change reminder ringing", error);
                SecretaryWidgetProvider.refreshAppearance(context);
            } finally {
                pending.finish();
            }
        }, "astra-widget-ringing");
        worker.start();
    }

    private void toggleQuietMode(Context context, SessionStore session, String account) {
        Instant now = Instant.now();
        boolean currentlyQuiet = session.inQuietHours(now);
        // When quiet hours are already active, the request turns quiet mode off and needs no end
        // time; otherwise the configured end is used.
        Instant quietUntil = currentlyQuiet ? null : session.configuredQuietEnd(now);
        // With no configured end to turn quiet mode on until, the user is sent to notification
        // settings.
        if (!currentlyQuiet && quietUntil == null) {
            context.startActivity(SettingsActivity.notificationIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        boolean enable = !currentlyQuiet;
        PendingResult pending = goAsync();
        Thread worker = new Thread(() -> {
            try {
                AccountPreferencesDto.QuietMode quiet = session.api().setQuietMode(enable, quietUntil);
                // The server's response, not the requested value, is what gets saved and shown.
                session.saveQuietMode(account, quiet.quiet(), quiet.until());
                String label = quiet.quiet() ? session.quietHoursLabel(Instant.now())
                        : context.getString(R.string.quiet_mode_off);
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, label, Toast.LENGTH_SHORT).show());
            } catch (Exception error) {
                Log.w("SecretaryWidget", "Cannot change quiet mode", error);
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context,
                        R.string.setting_failed, Toast.LENGTH_SHORT).show());
                // The appearance is redrawn so the quiet toggle shows the unchanged state.
                SecretaryWidgetProvider.refreshAppearance(context);
            } finally {
                pending.finish();
            }
        }, "astra-widget-quiet");
        worker.start();
    }
}
