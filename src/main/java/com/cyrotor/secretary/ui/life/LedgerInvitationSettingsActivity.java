/*
 * Runs a small settings screen: onCreate exits unless signed in, records the account, builds a
 * progress bar over a scrolling list, and loads the preferences. All server calls go through
 * request, which allows one at a time via the loading flag. It runs the call on a single
 * background thread and passes the reply back through finishRequest on the UI thread.
 * finishRequest drops results once the screen is closing or the signed-in account differs from the
 * one captured at start. Each successful reply is handed to render, which rebuilds the whole list
 * from it.
 */
package com.cyrotor.secretary.ui.life;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.network.ApiErrorMessages;
import com.cyrotor.secretary.network.dto.LedgerSharingDto;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Shared-ledger invitation preferences: whether others may invite this account at all, and the
 * senders blocked from the invitation inbox, each of which can be unblocked. Every change is sent
 * to the server and the screen repaints from the preferences it returns.
 */
public final class LedgerInvitationSettingsActivity extends LedgerSubpageActivity {
    /** One thread, so requests run one at a time in submission order. */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private SessionStore session;
    /**
     * Captured once. request refuses to start, and finishRequest refuses to deliver, whenever the
     * session's account differs from it.
     */
    private String account;
    private LinearLayout list;
    private ProgressBar progress;
    /**
     * Set by request and cleared only in finishRequest, both on the UI thread.
     */
    private boolean loading;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionStore(this);
        // Finishing before any views are built means no request is ever made for a signed-out
        // session.
        if (!session.isLoggedIn()) { finish(); return; }
        account = session.accountId();
        setupPage(R.string.ledger_invitation_settings);
        var frame = new LinearLayout(this);
        frame.setOrientation(LinearLayout.VERTICAL);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        // INVISIBLE keeps the 2dp slot, so the list does not jump when loading starts or ends.
        progress.setVisibility(View.INVISIBLE);
        frame.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(2)));
        var scroll = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp(20), dp(20), dp(20), dp(24));
        scroll.addView(list);
        // Zero height with weight 1 lets the scroll view fill everything below the progress bar.
        frame.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        body().addView(frame, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        reload();
    }

    private void reload() {
        // On failure the list is replaced by a single retry button and the error notice is shown.
        // Retry is ignored while a request is running.
        request(() -> session.api().ledgerInvitationPreferences(), this::render, error -> {
            list.removeAllViews();
            var retry = label(getString(R.string.retry), 15, R.color.ink);
            ActionUi.primary(retry);
            retry.setGravity(Gravity.CENTER);
            retry.setMinimumHeight(dp(44));
            retry.setOnClickListener(v -> { if (!loading) reload(); });
            list.addView(retry, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            showFailure(error);
        });
    }

    private void render(LedgerSharingDto.InvitationPreferences preferences) {
        // Every reply rebuilds the list from scratch, so no stale row survives a change.
        list.removeAllViews();
        var row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(8), 0, dp(8));
        var accept = label(getString(R.string.ledger_invitation_accept), 16, R.color.ink);
        row.addView(accept, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        var toggle = new SwitchCompat(this);
        toggle.setChecked(preferences.accepting());
        toggle.setContentDescription(getString(R.string.ledger_invitation_accept));
        // The switch shows the server's state until the change is confirmed by the reply.
        toggle.setOnClickListener(v -> {
            boolean wanted = toggle.isChecked();
            // The click has already flipped the switch. wanted keeps the new value, and the switch
            // is flipped back to the server's value until a reply re-renders it. While another
            // request runs, the click is simply undone.
            toggle.setChecked(!wanted);
            if (loading) return;
            request(() -> session.api().setLedgerInvitationsAccepting(wanted),
                    this::render, this::showFailure);
        });
        row.addView(toggle);
        list.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        var hint = label(getString(R.string.ledger_invitation_accept_hint), 13, R.color.muted);
        list.addView(hint);

        var head = label(getString(R.string.ledger_invitation_blocked), 15, R.color.muted);
        head.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        head.setPadding(0, dp(28), 0, dp(8));
        list.addView(head);
        // With no blocked senders, only the empty text follows the heading.
        if (preferences.blocked().isEmpty()) {
            list.addView(label(getString(R.string.ledger_invitation_blocked_empty), 14,
                    R.color.muted));
            return;
        }
        for (var sender : preferences.blocked()) {
            var line = new LinearLayout(this);
            line.setGravity(Gravity.CENTER_VERTICAL);
            line.setMinimumHeight(dp(52));
            line.addView(label(sender.name(), 16, R.color.ink),
                    new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            var unblock = label(getString(R.string.ledger_invitation_unblock), 15, R.color.ink);
            ActionUi.row(unblock);
            unblock.setGravity(Gravity.CENTER);
            unblock.setPadding(dp(14), dp(8), dp(14), dp(8));
            // The unblock is sent by user id. The reply re-renders the list, which drops that
            // sender's row. A tap during another request is refused inside request.
            unblock.setOnClickListener(v -> request(() -> session.api()
                    .unblockLedgerInvitationSender(sender.userId()), this::render,
                    this::showFailure));
            line.addView(unblock);
            list.addView(line, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            var divider = new View(this);
            divider.setBackgroundResource(R.drawable.row_divider);
            list.addView(divider, new LinearLayout.LayoutParams(MATCH_PARENT, dp(1)));
        }
    }

    private TextView label(String text, int size, int color) {
        var view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(getColor(color));
        return view;
    }

    /**
     * Same rules as LedgerSharingActivity: one request at a time, and a result is dropped when the
     * screen closes or the signed-in account changes.
     */
    private <T> void request(Callable<T> work, Consumer<T> success, Consumer<Exception> failure) {
        // The call is refused silently, so a second tap while busy does nothing.
        if (loading || !account.equals(session.accountId())) return;
        loading = true;
        progress.setVisibility(View.VISIBLE);
        io.execute(() -> {
            try {
                var value = work.call();
                // Success and failure both return through finishRequest on the UI thread, which is
                // the only place loading is cleared.
                runOnUiThread(() -> finishRequest(() -> success.accept(value)));
            } catch (Exception exception) {
                runOnUiThread(() -> finishRequest(() -> failure.accept(exception)));
            }
        });
    }

    private void finishRequest(Runnable action) {
        // Returning here leaves the progress bar and the loading flag as they were.
        if (isFinishing() || isDestroyed() || !account.equals(session.accountId())) return;
        loading = false;
        progress.setVisibility(View.INVISIBLE);
        action.run();
    }

    private void showFailure(Exception e) {
        AppNotice.show(this, ApiErrorMessages.resolve(this, e), true);
    }

    /**
     * shutdown accepts no new work but lets a running call finish; its reply is then dropped by
     * the isDestroyed check.
     */
    @Override protected void onDestroy() { io.shutdown(); super.onDestroy(); }
}
