/*
 * Lists the login devices of the signed-in account as cards and lets the user sign out any device
 * other than the current one, after a confirmation dialog. Network calls run on a background
 * executor, and each result is posted back to the main thread. The account id captured in onCreate
 * is rechecked by same() in every callback, so late results are dropped once the page is closing
 * or another account is active. onResume reloads the list each time the page is shown, and a
 * successful sign-out reloads it again.
 */
package com.cyrotor.secretary.ui.settings;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SecretaryApp;
import com.cyrotor.secretary.network.dto.SessionSecurityDto;
import com.cyrotor.secretary.session.AccountZones;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.session.LoginSecurityPrompt;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 登录设备管理页。 */
public final class DeviceManagementActivity extends LockedActivity {
    /**
     * A single thread runs loads and sign-outs one at a time, in the order they were submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private SessionStore session;
    /**
     * Account id captured at creation; same() compares the current account against it.
     */
    private String owner;
    private LinearLayout rows;
    /**
     * Most recent confirmation dialog, kept so onDestroy can dismiss it if it is still showing.
     */
    private AlertDialog confirmation;
    /**
     * True while a load is in flight, so repeated onResume calls or retries cannot start a second
     * load.
     */
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionStore(this);
        owner = session.accountId();
        // If no one is signed in, finish before any layout is set; rows stays null, so onResume
        // skips the reload.
        if (!session.isLoggedIn()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_life_page);
        rows = findViewById(R.id.pageList);
        ((TextView) findViewById(R.id.pageTitle)).setText(R.string.security_devices);
        // The shared page layout has a search bar, action button and more menu that this page
        // hides.
        for (int id : new int[] {R.id.searchBar, R.id.actionButton, R.id.pageMore}) findViewById(id).setVisibility(View.GONE);
        findViewById(R.id.backButton).setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        ActionUi.icon(findViewById(R.id.backButton));
        // The page draws edge to edge, and the root is padded by the safe insets so its content
        // clears the system bars; CONSUMED stops child views from applying the insets again.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.pageRoot), (view, window) -> {
            Insets insets = ActionUi.safeInsets(window); view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
    }

    @Override protected void onResume() {
        super.onResume();
        // If the account signed out or switched while the page was in the background, close the
        // page instead of showing another account's devices.
        if (session != null && !same()) { finish(); return; }
        if (rows != null) reload();
    }

    /**
     * True only while the activity is alive and the same account is still signed in.
     */
    private boolean same() { return !isFinishing() && !isDestroyed() && session.isLoggedIn() && owner.equals(session.accountId()); }

    private void reload() {
        if (loading || !same()) return;
        loading = true;
        findViewById(R.id.pageLoading).setVisibility(View.VISIBLE);
        io.execute(() -> {
            try {
                // Runs on the executor thread; any failure goes to the catch branch below.
                List<SessionSecurityDto.Device> devices = session.api().loginDevices();
                runOnUiThread(() -> {
                    if (!same()) return;
                    loading = false;
                    findViewById(R.id.pageLoading).setVisibility(View.GONE);
                    // Old cards are cleared first so a reload does not duplicate them; the
                    // location note is always added after the last card.
                    rows.removeAllViews();
                    for (SessionSecurityDto.Device device : devices) paint(device);
                    TextView note = text(getString(R.string.security_device_location_note), 12, R.color.muted);
                    note.setPadding(dp(20), dp(8), dp(20), dp(16));
                    rows.addView(note);
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (!same()) return;
                    loading = false; findViewById(R.id.pageLoading).setVisibility(View.GONE);
                    // The retry action calls reload again; loading was reset just above, so the
                    // guard lets it through.
                    AppNotice.action(this, SecretaryApp.failureCopy(error), getString(R.string.retry), this::reload);
                });
            }
        });
    }

    /**
     * Builds one card for a device and appends it to rows; cards appear in the order the API
     * returned the devices.
     */
    private void paint(SessionSecurityDto.Device device) {
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(16), dp(16), dp(16), dp(16));
        card.setBackgroundResource(R.drawable.bg_today_card);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams card_lp = new LinearLayout.LayoutParams(-1, -2);
        card_lp.setMargins(dp(16), dp(12), dp(16), 0);
        rows.addView(card, card_lp);
        LinearLayout heading = new LinearLayout(this); heading.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = text(device.name(), 16, R.color.ink); title.setTypeface(null, Typeface.BOLD); title.setMaxLines(2);
        // Zero width with weight 1 gives the title the remaining space, keeping the current-device
        // label at the right edge.
        heading.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        if (device.current()) {
            TextView current = text(getString(R.string.security_current_device), 12, R.color.muted);
            current.setPadding(dp(12), 0, 0, 0); heading.addView(current);
        }
        card.addView(heading);
        addLine(card, device.location(), 14, 12);
        // A blank IP is shown with the unknown-IP text; the line is selectable so the address can
        // be copied.
        TextView ip = addLine(card, getString(R.string.security_device_ip, device.ip().isBlank() ? getString(R.string.security_device_ip_unknown) : device.ip()), 13, 6);
        ip.setTextIsSelectable(true);
        addLine(card, getString(R.string.security_device_login_at, time(device.loginAt())), 12, 8);
        addLine(card, getString(R.string.security_device_active_at, time(device.lastSeenAt())), 12, 4);
        // The current device gets no sign-out button, so this page can only revoke other sessions.
        if (!device.current()) {
            TextView logout = text(getString(R.string.security_device_logout), 15, R.color.ink);
            ActionUi.primary(logout); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(48)); lp.topMargin = dp(16);
            card.addView(logout, lp); logout.setOnClickListener(v -> confirmRevoke(device));
        }
    }

    /**
     * Adds a muted text line; gap is the top margin in dp.
     */
    private TextView addLine(LinearLayout card, String value, int size, int gap) {
        TextView line = text(value, size, R.color.muted);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = dp(gap);
        card.addView(line, lp); return line;
    }

    private void confirmRevoke(SessionSecurityDto.Device device) {
        View view = getLayoutInflater().inflate(R.layout.dialog_login_security, null);
        ((TextView) view.findViewById(R.id.securityDialogTitle)).setText(R.string.security_device_logout);
        ((TextView) view.findViewById(R.id.securityDialogBody)).setText(getString(R.string.security_device_logout_body, device.name()));
        TextView cancel = view.findViewById(R.id.securityDialogCancel); cancel.setText(R.string.cancel);
        TextView action = view.findViewById(R.id.securityDialogAction); action.setText(R.string.security_device_logout);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        cancel.setOnClickListener(v -> dialog.dismiss());
        action.setOnClickListener(v -> {
            // Both buttons are disabled while the request runs, which prevents a second submission
            // or cancelling mid-request.
            action.setEnabled(false); cancel.setEnabled(false);
            io.execute(() -> {
                try {
                    session.api().revokeLoginDevice(device.id());
                    runOnUiThread(() -> {
                        if (!same()) return;
                        dialog.dismiss(); AppNotice.show(this, getString(R.string.security_device_logged_out), false); reload();
                    });
                } catch (Exception error) {
                    runOnUiThread(() -> {
                        if (!same()) return;
                        // On failure the buttons are enabled again and the dialog stays open, so
                        // the user can retry or cancel.
                        action.setEnabled(true); cancel.setEnabled(true); AppNotice.show(this, SecretaryApp.failureCopy(error), true);
                    });
                }
            });
        });
        // Stored before showing so onDestroy can dismiss it.
        confirmation = dialog; LoginSecurityPrompt.showWindow(this, dialog);
    }

    private String time(Instant instant) {
        // Formats in the account's time zone with no leading zeros on month and day, e.g. 3月5日
        // 09:07.
        return instant.atZone(AccountZones.of(session)).format(DateTimeFormatter.ofPattern("M月d日 HH:mm"));
    }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(getColor(color)); return view;
    }
    /**
     * Converts dp to pixels, e.g. 16 dp at density 2.75 gives round(44.0) = 44 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Dismissing the dialog avoids leaking its window; shutdownNow interrupts pending work, and
     * any callback that still runs is stopped by same().
     */
    @Override protected void onDestroy() { if (confirmation != null) confirmation.dismiss(); io.shutdownNow(); super.onDestroy(); }
}
