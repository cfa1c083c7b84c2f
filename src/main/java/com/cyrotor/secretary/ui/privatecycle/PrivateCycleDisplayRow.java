/*
 * Binds one list row for a private-cycle display item: tapping the row opens its detail, and the
 * overflow menu offers an ignore action. Ignoring disables the menu button, calls the API on the
 * given executor, and then either runs the caller's remove callback or re-enables the button and
 * shows the error.
 */
package com.cyrotor.secretary.ui.privatecycle;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SecretaryApp;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.dto.PrivateCycleDto;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.ConfirmAction;

import java.util.concurrent.Executor;

public final class PrivateCycleDisplayRow {

    private PrivateCycleDisplayRow() {
    }

    public static void bind(Activity activity, View row, PrivateCycleDto.Display item, SessionStore session,
            Executor io, Runnable remove) {
        ((TextView) row.findViewById(R.id.titleText))
                .setText(activity.getString(R.string.private_cycle_display_title, item.subjectName()));
        row.setOnClickListener(view -> PrivateCycleDetailActivity.open(activity, item.id()));
        View more = row.findViewById(R.id.moreAction);
        more.setOnClickListener(view -> ConfirmAction.menu(view, ConfirmAction.Action.of(
                activity.getString(R.string.occasion_ignore), ConfirmAction.Role.SECONDARY, () -> {
            more.setEnabled(false);
            // The account and API client are captured before the background call so a session
            // switch can be detected afterwards.
            String account = session.accountId();
            ApiClient api = session.api();
            io.execute(() -> {
                try {
                    api.ignorePrivateCycleDisplay(item);
                    // If the account changed during the call, the result is dropped and no UI is
                    // touched.
                    if (!account.equals(session.accountId())) return;
                    activity.runOnUiThread(() -> {
                        // The row is removed only while the activity is alive and the row is still
                        // on screen, but the change notice is sent either way.
                        if (!activity.isFinishing() && row.isAttachedToWindow()) remove.run();
                        session.notifyBusinessChange();
                    });
                } catch (Exception error) {
                    activity.runOnUiThread(() -> {
                        if (!activity.isFinishing() && row.isAttachedToWindow()) {
                            more.setEnabled(true);
                            AppNotice.show(activity, SecretaryApp.failureCopy(error), true);
                        }
                    });
                }
            });
        })));
    }
}
