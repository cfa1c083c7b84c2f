/*
 * Polls the server for new-login alerts on one shared background thread and shows a non-cancelable
 * dialog for the first alert found. start and stop bracket the time in the foreground: stop bumps
 * a generation counter, removes the pending check and dismisses the dialog. same() drops any
 * background result unless the generation, account, lock state and page are all unchanged. The
 * last accepted check's account and time are static, so a later page for the same account waits
 * out the rest of the 30-second interval instead of polling at once.
 */
package com.cyrotor.secretary.session;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SecretaryApp;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.dto.SessionSecurityDto;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.auth.PasswordActivity;

import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Polls for new-login alerts and shows a security prompt; polling stops outside the foreground. */
public final class LoginSecurityPrompt {
    private static final long RESCHEDULE = 60_000;
    /**
     * Minimum spacing between checks of the same account across start calls, in elapsed-realtime
     * milliseconds.
     */
    private static final long INTERVAL = 30_000;
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Account and elapsed-realtime of the last accepted check; shared by all instances and written
     * only on the main thread.
     */
    private static String checkedOwner = "";
    private static long checkedAt;

    private final AppCompatActivity page;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable check = this::poll;
    private AlertDialog dialog;
    /**
     * Incremented by every stop; a poll or acknowledgement captures it, and its result is ignored
     * once the value no longer matches.
     */
    private long generation;
    private boolean active;
    /**
     * True while a loginAlerts request is in flight, so an overlapping poll waits instead of
     * sending a second request.
     */
    private boolean busy;

    public LoginSecurityPrompt(@NonNull AppCompatActivity page) {
        this.page = page;
    }

    public void start() {
        // Stopping first clears any queued check and dialog, so a repeated start doesn't leave an
        // earlier check queued.
        stop();
        active = true;
        SessionStore session = new SessionStore(page);
        if (!session.isLoggedIn() || session.needsUnlock()) {
            return;
        }
        // Example: the same account was checked 10 s ago, so delay = max(0, 30000 - 10000) = 20000
        // ms; a different account, or a check more than 30 s ago, gives 0.
        long delay = session.accountId().equals(checkedOwner)
                ? Math.max(0, INTERVAL - (SystemClock.elapsedRealtime() - checkedAt))
                : 0;
        handler.postDelayed(check, delay);
    }

    public void stop() {
        active = false;
        generation++;
        handler.removeCallbacks(check);
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private boolean same(String owner, long version) {
        return active && version == generation && !page.isFinishing() && !page.isDestroyed()
                && owner.equals(new SessionStore(page).accountId())
                && !new SessionStore(page).needsUnlock();
    }

    private void poll() {
        SessionStore session = new SessionStore(page);
        // Checked again when the task runs, because the session may have logged out or relocked
        // since the check was queued.
        if (!active || !session.isLoggedIn() || session.needsUnlock()) {
            return;
        }
        if (busy) {
            // Retry in one second rather than dropping this tick while the earlier request
            // finishes.
            handler.postDelayed(check, 1_000);
            return;
        }
        busy = true;
        String owner = session.accountId();
        // Owner and generation are captured now and compared in same() when the response arrives.
        long version = generation;
        IO.execute(() -> {
            try {
                List<SessionSecurityDto.LoginAlert> alerts = session.api().loginAlerts();
                page.runOnUiThread(() -> {
                    // Cleared before the staleness check, so a discarded response still releases
                    // the busy flag.
                    busy = false;
                    if (!same(owner, version)) return;
                    checkedOwner = owner;
                    checkedAt = SystemClock.elapsedRealtime();
                    // Only the first alert is shown, and no further check is scheduled while the
                    // dialog is up; acknowledging it as "it's me" resumes polling.
                    if (!alerts.isEmpty()) show(alerts.get(0), owner, version);
                    else handler.postDelayed(check, RESCHEDULE);
                });
            } catch (Exception e) {
                page.runOnUiThread(() -> {
                    busy = false;
                    // A failed request retries after RESCHEDULE without recording a check time.
                    if (same(owner, version)) handler.postDelayed(check, RESCHEDULE);
                });
            }
        });
    }

    private void show(SessionSecurityDto.LoginAlert alert, String owner, long version) {
        View view = page.getLayoutInflater().inflate(R.layout.dialog_login_security, null);
        ((TextView) view.findViewById(R.id.securityDialogTitle)).setText(R.string.security_login_warning_title);
        ((TextView) view.findViewById(R.id.securityDialogBody)).setText(page.getString(R.string.security_login_warning_body,
                alert.loginAt().atZone(AccountZones.of(new SessionStore(page)))
                        .format(DateTimeFormatter.ofPattern("M月d日 HH:mm")),
                alert.location(), alert.deviceName(), alert.ip(), alert.previousLocation()));
        TextView own = view.findViewById(R.id.securityDialogCancel);
        own.setText(R.string.security_login_is_me);
        TextView password = view.findViewById(R.id.securityDialogAction);
        password.setText(R.string.change_password);
        // Not cancelable, so the dialog closes only through an acknowledgement or stop().
        dialog = new AlertDialog.Builder(page).setView(view).setCancelable(false).create();
        own.setOnClickListener(ignored ->
                acknowledge(alert, owner, version, false, own, password));
        password.setOnClickListener(ignored ->
                acknowledge(alert, owner, version, true, own, password));
        showWindow(page, dialog);
    }

    private void acknowledge(SessionSecurityDto.LoginAlert alert, String owner, long version,
                             boolean changePassword, TextView own, TextView password) {
        // Both buttons are disabled while the acknowledgement runs, so a second request for the
        // same alert can't start; the error path re-enables them.
        own.setEnabled(false);
        password.setEnabled(false);
        SessionStore session = new SessionStore(page);
        // 发出请求前钉住账号: 账号已切换则不确认, 免得把旧账号的提醒确认记到新账号
        if (!owner.equals(session.accountId())) {
            return;
        }
        ApiClient api = session.api();
        IO.execute(() -> {
            try {
                // Checked again on the IO thread, since the account may change while the task
                // waits behind a poll on the single thread.
                if (!owner.equals(new SessionStore(page).accountId())) return;
                api.acknowledgeLoginAlert(alert.id());
                page.runOnUiThread(() -> {
                    if (!same(owner, version)) return;
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                    // After "it's me" the next check runs immediately, so another pending alert
                    // can be shown.
                    if (changePassword) PasswordActivity.change(page);
                    else handler.post(check);
                });
            } catch (Exception error) {
                page.runOnUiThread(() -> {
                    if (!same(owner, version)) return;
                    own.setEnabled(true);
                    password.setEnabled(true);
                    AppNotice.show(page, SecretaryApp.failureCopy(error), true);
                });
            }
        });
    }

    /** 统一弹窗外观: 透明背景, 宽度两侧共留 40dp, 最宽 480dp */
    public static void showWindow(AppCompatActivity page, AlertDialog dialog) {
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            float density = page.getResources().getDisplayMetrics().density;
            // Example: at density 3 on a 1080-px-wide screen, horizontal is 120 and maxWidth is
            // 1440, so the width is min(960, 1440) = 960 px.
            int horizontal = Math.round(40 * density);
            int maxWidth = Math.round(480 * density);
            window.setLayout(Math.min(page.getResources().getDisplayMetrics().widthPixels - horizontal, maxWidth),
                    android.view.WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
}
