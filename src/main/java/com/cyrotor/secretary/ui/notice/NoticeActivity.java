/*
 * Base screen for notice views that checks the session, builds a shared list page, and runs
 * background work on a single-thread executor. It hides the search, action and more controls.
 * Subclasses fill `rows` through the section, text and button helpers. They call request to run a
 * Callable off the main thread, and its result or error returns on the UI thread only while same()
 * still holds. The loading flag lets one request run at a time and blocks button clicks until it
 * ends. onResume closes the screen after an account change, and onDestroy stops the executor.
 */
package com.cyrotor.secretary.ui.notice;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SecretaryApp;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/** Bounded screen lifecycle, worker, and transient work shared by every notice view. */
abstract class NoticeActivity extends LockedActivity {
    protected SessionStore session;
    /**
     * Captured once at creation, so same() can tell whether the signed-in account has changed
     * since this screen opened.
     */
    protected String account;
    protected LinearLayout rows;
    /**
     * True from the start of request until its UI-thread callback runs; it is read and written
     * only on the main thread.
     */
    protected boolean loading;
    /**
     * Runs tasks one at a time in submission order, so a request never overlaps another task
     * queued on it.
     */
    protected final ExecutorService io = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        session = new SessionStore(this);
        account = session.accountId();
        // When logged out, the screen finishes before setContentView, so rows stays null;
        // subclasses test rows to detect this early exit.
        if (!session.isLoggedIn()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_life_page);
        rows = findViewById(R.id.pageList);
        findViewById(R.id.searchBar).setVisibility(View.GONE);
        findViewById(R.id.actionButton).setVisibility(View.GONE);
        findViewById(R.id.pageMore).setVisibility(View.GONE);
        findViewById(R.id.backButton).setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        // With edge-to-edge drawing on, the insets listener below must add the system bar padding
        // itself.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.pageRoot), (v, insets) -> {
            Insets bars = ActionUi.safeInsets(insets);
            Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
            // The bottom padding takes the larger of the navigation bar and the keyboard, so
            // content stays above an open keyboard; for example, bars.bottom 48 and keyboard 300
            // give 300.
            v.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom));
            // Returning CONSUMED stops child views from applying the same insets again.
            return WindowInsetsCompat.CONSUMED;
        });
    }

    protected void title(String value) {
        ((TextView) findViewById(R.id.pageTitle)).setText(value);
    }

    protected int dp(int value) {
        // Converts dp to pixels and rounds; at density 2.75, dp(12) is round(33.0) = 33 and dp(16)
        // is round(44.0) = 44.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * size is in sp, the TextView default unit, and color is a resource id resolved through
     * getColor.
     */
    protected TextView text(String value, int size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(getColor(color));
        return view;
    }

    protected LinearLayout section() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(0, dp(12), 0, dp(12));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setMargins(dp(16), dp(4), dp(16), dp(4));
        // The box is added to rows at once, so sections appear in the order callers create them.
        rows.addView(box, p);
        return box;
    }

    protected void button(LinearLayout box, String label, Runnable action) {
        TextView button = text(label, 16, R.color.ink);
        ActionUi.primary(button);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        p.topMargin = dp(12);
        box.addView(button, p);
        // Clicks made while a request is loading are ignored, not queued.
        button.setOnClickListener(v -> {
            if (!loading) {
                action.run();
            }
        });
    }

    /** Runs current-account work off the main thread and discards it after account change or teardown. */
    protected <T> void request(Callable<T> work, Consumer<T> done) {
        // A second request made while one is running is dropped, not deferred, so callers that
        // need a later refresh must track it themselves.
        if (loading || !same()) {
            return;
        }
        loading = true;
        findViewById(R.id.pageLoading).setVisibility(View.VISIBLE);
        io.execute(() -> {
            T result;
            try {
                // This runs on the io thread, so work must not touch views.
                result = work.call();
            } catch (Exception error) {
                runOnUiThread(() -> {
                    // A stale outcome is dropped entirely: loading is not reset, and neither the
                    // spinner, the notice nor failed() is touched.
                    if (!same()) {
                        return;
                    }
                    loading = false;
                    findViewById(R.id.pageLoading).setVisibility(View.GONE);
                    // NoticeInputException messages are shown as they are; other errors go through
                    // failureCopy.
                    AppNotice.show(this, error instanceof NoticeInputException ? error.getMessage()
                            : SecretaryApp.failureCopy(error), true);
                    // loading is already false here, so an override can start a new request from
                    // this hook.
                    failed();
                });
                return;
            }
            runOnUiThread(() -> {
                if (!same()) {
                    return;
                }
                loading = false;
                findViewById(R.id.pageLoading).setVisibility(View.GONE);
                done.accept(result);
            });
        });
    }

    /**
     * Does nothing by default; subclasses override it to react after the error notice is shown.
     */
    protected void failed() {
    }

    protected boolean same() {
        // Holds only while the screen is alive, the same account id is current, and the session is
        // still logged in.
        return !isFinishing() && !isDestroyed() && account.equals(session.accountId()) && session.isLoggedIn();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A screen resumed after logout or an account switch closes itself instead of showing the
        // old account's data.
        if (session != null && !same()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // shutdownNow drops queued tasks and interrupts the running one; any callback still posted
        // then fails same() because the activity is destroyed.
        io.shutdownNow();
        super.onDestroy();
    }
}
