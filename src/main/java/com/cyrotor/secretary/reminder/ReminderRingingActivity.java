/*
 * Shows the ringing screen for one reminder, and keeps it only while the intent's reminder is
 * still the one the ringing service has requested for the logged-in account. While started it
 * re-checks this every 250 ms and finishes once the check fails. Stop, snooze and back all send a
 * broadcast action to the service, then close.
 */
package com.cyrotor.secretary.reminder;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.ActionUi;

public final class ReminderRingingActivity extends AppCompatActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 250 ms until the reminder stops being current, then closes the screen.
     */
    private final Runnable checkRinging = new Runnable() {
        @Override public void run() {
            if (isCurrent()) handler.postDelayed(this, 250);
            else finish();
        }
    };
    private SessionStore session;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionStore(this);
        // The session must be set before isCurrent runs, since the check reads its account id.
        if (!isCurrent()) { finish(); return; }
        // Only on API 26 exactly do these window flags show the screen over the lock screen and
        // turn the display on.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_reminder_ringing);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.ringingRoot), (view, insets) -> {
            var safe = ActionUi.safeInsets(insets);
            view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
            return insets;
        });
        findViewById(R.id.stopRinging).setOnClickListener(view -> sendAction("stop-ringing"));
        findViewById(R.id.snoozeRinging).setOnClickListener(view -> sendAction("snooze-ringing"));
        // Back acts as stop, so leaving the screen never leaves the reminder ringing unseen.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { sendAction("stop-ringing"); }
        });
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent makes later checks and actions use the new reminder rather than the
        // first one.
        setIntent(intent);
        if (!isCurrent()) finish();
    }

    @Override protected void onStart() {
        super.onStart();
        handler.post(checkRinging);
    }

    @Override protected void onStop() {
        // Polling runs only while the screen is started; onStart posts it again.
        handler.removeCallbacks(checkRinging);
        super.onStop();
    }

    /**
     * Current means an id is present, the intent's account matches the session, and the service
     * still requests this id at the intent's ringFireAt (0 when absent).
     */
    private boolean isCurrent() {
        var intent = getIntent();
        var id = intent.getStringExtra("id");
        return id != null
                && session.accountId().equals(intent.getStringExtra("account"))
                && ReminderRingingService.isRequested(id, intent.getLongExtra("ringFireAt", 0));
    }

    /**
     * The broadcast is sent only while still current, but the screen finishes either way, so a
     * stale screen closes without acting.
     */
    private void sendAction(String action) {
        if (isCurrent()) sendBroadcast(ReminderRingingService.actionIntent(this, getIntent(), action));
        finish();
    }
}
