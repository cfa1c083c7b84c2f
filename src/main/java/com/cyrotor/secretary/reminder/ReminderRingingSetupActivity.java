/*
 * Guides the user through each missing ringing setup step, then turns ringing on for the account.
 * onCreate checks the logged-in account against the extra, then either waits on a restored
 * settings step or shows a dialog listing the missing steps. Continue calls advance(), which opens
 * the next step's settings screen with a toast hint. On return, settingsReturned() gives up if
 * that step is still missing, enables ringing when none remain, or sets advancePending so the next
 * step opens 400 ms after the window regains focus. opened and advancePending survive recreation
 * through saved state.
 */
package com.cyrotor.secretary.reminder;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.settings.SystemPermissionHint;
import com.cyrotor.secretary.ui.settings.SystemSettingsExample;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.EnumSet;

/**
 * Guides the user through the settings screen of each missing permission,
 * moving to the next one after the user returns, and turns ringing on once
 * every requirement is complete.
 */
public final class ReminderRingingSetupActivity extends AppCompatActivity {
    /**
     * Delay between regaining focus after a settings screen and launching the next one.
     */
    private static final long SETTINGS_RETURN_TRANSITION_MS = 400L;

    /**
     * Step whose settings screen is open; null means no result is expected, so a stray result is
     * ignored.
     */
    private ReminderRinging.SetupStep opened;
    private Toast settingsHint;
    private boolean advancePending;
    /**
     * Re-checks focus and lifecycle when it runs, since the activity may have lost focus or
     * finished during the delay; the flag is cleared first so one return advances once.
     */
    private final Runnable advanceAfterReturn = () -> {
        if (!advancePending || !hasWindowFocus() || isFinishing() || isDestroyed()) return;
        advancePending = false;
        advance();
    };

    /**
     * Registered as a field so it exists before the activity starts, as the result API requires.
     */
    private final ActivityResultLauncher<Intent> settings =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    ignored -> settingsReturned());

    public static Intent intent(Context context, String account) {
        return new Intent(context, ReminderRingingSetupActivity.class).putExtra("account", account);
    }

    @Override protected void onCreate(@Nullable Bundle state) {
        super.onCreate(state);
        SessionStore session = new SessionStore(this);
        // Finishes silently when logged out or when the session belongs to another account.
        if (!session.isLoggedIn() || !session.accountId().equals(getIntent().getStringExtra("account"))) {
            finish();
            return;
        }
        Class<ReminderRinging.SetupStep> steps = ReminderRinging.SetupStep.class;
        // After recreation an open settings screen is awaited or a pending advance waits for
        // focus; only a fresh start shows the guide.
        if (state != null && state.containsKey("opened"))
            opened = Enum.valueOf(steps, state.getString("opened"));
        else if (state != null && state.getBoolean("advancePending"))
            advancePending = true;
        else showGuide();
    }

    @Override protected void onSaveInstanceState(@NonNull Bundle out) {
        super.onSaveInstanceState(out);
        if (opened != null) out.putString("opened", opened.name());
        out.putBoolean("advancePending", advancePending);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && advancePending) scheduleAdvanceAfterReturn();
    }

    private void scheduleAdvanceAfterReturn() {
        View content = getWindow().getDecorView();
        // Removing first keeps repeated focus gains from queuing several advances.
        content.removeCallbacks(advanceAfterReturn);
        content.postDelayed(advanceAfterReturn, SETTINGS_RETURN_TRANSITION_MS);
    }

    private void showGuide() {
        EnumSet<ReminderRinging.SetupStep> missing = ReminderRinging.missingSetupSteps(this);
        // Nothing missing: ringing is enabled without showing the dialog.
        if (missing.isEmpty()) { enableRinging(); return; }
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.reminder_ring_setup)
                .setView(permissionGuide(missing))
                .setNegativeButton(R.string.cancel, (dialog, which) -> finish())
                .setOnCancelListener(dialog -> finish())
                .setPositiveButton(R.string.permission_guide_continue, (dialog, which) -> advance())
                .show();
    }

    private void advance() {
        ReminderRinging.SetupStep step = ReminderRinging.nextSetupStep(this);
        if (step == null) { enableRinging(); return; }
        opened = step;
        // The XIAOMI step uses its own hint text instead of the step's instruction.
        int instruction = step == ReminderRinging.SetupStep.XIAOMI
                ? R.string.permission_hint_xiaomi_ringing : step.instruction;
        settingsHint = SystemPermissionHint.show(this, instruction);
        try {
            settings.launch(step.settings(this));
        } catch (ActivityNotFoundException | SecurityException error) {
            clearSettingsHint();
            try {
                settings.launch(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getPackageName(), null)));
                settingsHint = SystemPermissionHint.show(this, instruction);
            } catch (ActivityNotFoundException | SecurityException ignored) {
                finishWithoutRinging();
            }
        }
    }

    private void settingsReturned() {
        ReminderRinging.SetupStep returned = opened;
        // Cleared first so a second result for the same launch is ignored.
        opened = null;
        if (returned == null) return;
        clearSettingsHint();
        // Recorded as soon as that screen returns, before the missing check.
        if (returned == ReminderRinging.SetupStep.XIAOMI)
            ReminderRinging.recordXiaomiGuideOpened(this);
        // A step still missing after its screen ends setup instead of reopening the screen.
        if (returned.missing(this)) finishWithoutRinging();
        else if (ReminderRinging.nextSetupStep(this) == null) {
            enableRinging();
        } else {
            advancePending = true;
            // Without focus yet, onWindowFocusChanged schedules the advance when focus returns.
            if (hasWindowFocus()) scheduleAdvanceAfterReturn();
        }
    }

    private void clearSettingsHint() {
        if (settingsHint == null) return;
        settingsHint.cancel();
        settingsHint = null;
    }

    private void finishWithoutRinging() {
        Toast.makeText(this, R.string.reminder_ring_permissions_missing, Toast.LENGTH_SHORT).show();
        finish();
    }

    private ScrollView permissionGuide(EnumSet<ReminderRinging.SetupStep> missing) {
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // 24 dp in pixels; at density 2.0 that is 48 px sides and 24 px bottom.
        int padding = Math.round(24 * getResources().getDisplayMetrics().density);
        content.setPadding(padding, 0, padding, padding / 2);
        for (ReminderRinging.SetupStep step : missing) {
            // The XIAOMI step adds its own example before the step's own content.
            if (step == ReminderRinging.SetupStep.XIAOMI)
                SystemSettingsExample.append(content,
                        R.id.widgetOtherPermissions, R.string.permission_hint_xiaomi_ringing);
            if (step.example != 0)
                SystemSettingsExample.append(content, step.example, step.instruction);
            else {
                TextView instruction = new TextView(this);
                instruction.setText(step.instruction);
                instruction.setTextColor(getColor(R.color.ink));
                instruction.setTextSize(16);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.topMargin = padding;
                content.addView(instruction, params);
            }
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        return scroll;
    }

    /**
     * set() runs on a worker thread with the application context; the result is handled on the UI
     * thread. UNAVAILABLE shows a notice and finishes, PERMISSION_REQUIRED finishes with the
     * missing-permissions message, and SAVED confirms first.
     */
    private void enableRinging() {
        String account = getIntent().getStringExtra("account");
        new Thread(() -> {
            ReminderRinging.Result result = ReminderRinging.set(getApplicationContext(), account, true);
            runOnUiThread(() -> {
                if (result == ReminderRinging.Result.UNAVAILABLE)
                    Toast.makeText(this, R.string.reminder_ring_unavailable, Toast.LENGTH_SHORT).show();
                if (result == ReminderRinging.Result.PERMISSION_REQUIRED) {
                    finishWithoutRinging();
                    return;
                }
                if (result == ReminderRinging.Result.SAVED)
                    Toast.makeText(this, ReminderRinging.confirmation(true), Toast.LENGTH_SHORT).show();
                finish();
            });
        }, "astra-ringing-setup").start();
    }
}
