/*
 * Offers the state-changing actions for one notice through a popup menu or a direct delete
 * request: send again or end display, edit, close, and delete. Each change first checks that the
 * activity is alive and that the account captured at construction is still logged in. It also
 * checks that no other change is running, and destructive changes ask for confirmation first.
 * mutate makes the API calls on the given executor. On the UI thread it then passes the action and
 * the resulting notice to `changed`; on failure it passes "REFRESH" with null and shows an error.
 */
package com.cyrotor.secretary.ui.notice;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SecretaryApp;
import com.cyrotor.secretary.network.dto.NoticeDto;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.ConfirmAction;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.BiConsumer;

/** Account-bound state actions for one notice. */
final class NoticeControls {
    private final Activity activity;
    private final SessionStore session;
    private final String account;
    private final ExecutorService io;
    /**
     * Receives "SEND", "END", "CLOSE" or "DELETE" with the resulting notice, or "REFRESH" with
     * null after a failure.
     */
    private final BiConsumer<String, NoticeDto> changed;
    /**
     * Lets only one mutation run at a time; it is set and cleared only on the UI thread.
     */
    private boolean busy;

    NoticeControls(Activity activity, SessionStore session, ExecutorService io,
                   BiConsumer<String, NoticeDto> changed) {
        this.activity = activity;
        this.session = session;
        // The account is read once here, and every later same() check compares against it.
        this.account = session.accountId();
        this.io = io;
        this.changed = changed;
    }

    private boolean same() {
        return !activity.isFinishing() && !activity.isDestroyed()
                && session.isLoggedIn() && account.equals(session.accountId());
    }

    void menu(NoticeDto value, View anchor, boolean includeDelete) {
        if (!same() || busy) {
            return;
        }
        PopupMenu popup = new PopupMenu(activity, anchor);
        // CLOSED and BLOCKED notices get no state actions; at most the delete entry is added
        // below.
        if (!Set.of("CLOSED", "BLOCKED").contains(value.status())) {
            // For an available notice, one toggle item is added: SEND when displayEndedAt is set,
            // otherwise END. The label and the action use the same test on the same value.
            if (value.available()) {
                popup.getMenu().add(value.displayEndedAt() != null
                        ? "再次发送" : "结束展示")
                        .setOnMenuItemClickListener(item -> {
                            mutate(value.displayEndedAt() != null ? "SEND" : "END",
                                    value, anchor);
                            return true;
                        });
            }
            // Editing only opens the editor with the notice id; it does not set busy.
            popup.getMenu().add("编辑通知").setOnMenuItemClickListener(item -> {
                activity.startActivity(new Intent(activity, NoticeEditorActivity.class)
                        .putExtra("id", value.id()));
                return true;
            });
            popup.getMenu().add("关闭通知").setOnMenuItemClickListener(item -> {
                // Closing goes through a destructive confirmation before mutate runs.
                ConfirmAction.ask(activity, "关闭通知", "网页将停止展示，关闭后不能重新开放。",
                        "关闭通知", ConfirmAction.Role.DESTRUCTIVE, () -> mutate("CLOSE", value, anchor));
                return true;
            });
        }
        // The detail screen passes false because it offers delete through its own trailing action.
        if (includeDelete) {
            popup.getMenu().add(R.string.notice_delete).setOnMenuItemClickListener(item -> {
                requestDelete(value, anchor);
                return true;
            });
        }
        popup.show();
    }

    void requestDelete(NoticeDto value, View anchor) {
        if (!same() || busy) {
            return;
        }
        String label = activity.getString(R.string.notice_delete);
        // The same delete string serves as both the dialog title and the confirm button label.
        ConfirmAction.ask(activity, label, activity.getString(R.string.notice_delete_question), label,
                ConfirmAction.Role.DESTRUCTIVE, () -> mutate("DELETE", value, anchor));
    }

    private void mutate(String action, NoticeDto value, View anchor) {
        // Checked again because the confirmation dialog can be answered after an account switch or
        // while another mutation is running.
        if (!same() || busy) {
            return;
        }
        busy = true;
        // The anchor stays disabled until the outcome arrives, and it is re-enabled only if the
        // screen still belongs to the same account.
        anchor.setEnabled(false);
        io.execute(() -> {
            try {
                NoticeDto result;
                switch (action) {
                    case "SEND" -> result = session.api().sendNotice(value.id());
                    case "END" -> result = session.api().endNoticeDisplay(value.id());
                    case "CLOSE" -> {
                        // closeNotice gives no notice back here, so the notice is fetched again to
                        // hand its new state to the callback.
                        session.api().closeNotice(value.id());
                        result = session.api().notice(value.id());
                    }
                    case "DELETE" -> {
                        session.api().deleteNotice(value.id());
                        // deleteNotice gives no notice back, so the callback receives the
                        // unchanged input value.
                        result = value;
                    }
                    default -> throw new IllegalArgumentException(action);
                }
                NoticeDto finished = result;
                activity.runOnUiThread(() -> {
                    // busy is cleared before the same() check, so a stale outcome still releases
                    // the lock.
                    busy = false;
                    if (!same()) {
                        return;
                    }
                    anchor.setEnabled(true);
                    changed.accept(action, finished);
                });
            } catch (Exception error) {
                activity.runOnUiThread(() -> {
                    busy = false;
                    if (!same()) {
                        return;
                    }
                    anchor.setEnabled(true);
                    // On failure the callback gets "REFRESH" with null, so the screen repaints
                    // from the data it already holds.
                    changed.accept("REFRESH", null);
                    AppNotice.show(activity, SecretaryApp.failureCopy(error), true);
                });
            }
        });
    }
}
