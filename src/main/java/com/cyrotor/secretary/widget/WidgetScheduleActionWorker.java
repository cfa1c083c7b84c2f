/*
 * Completes one widget-selected schedule in the background. It first checks that the stored
 * session still matches the account the job was queued for. It then rebuilds the row from the
 * state `WidgetScheduleActions` saved and completes the schedule, either locally followed by a
 * sync or directly through the API. It records the outcome in that shared state and refreshes the
 * widget.
 */
package com.cyrotor.secretary.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.network.SyncWorker;
import com.cyrotor.secretary.reminder.LocalReminderStore;
import com.cyrotor.secretary.reminder.LocalScheduleStatus;
import com.cyrotor.secretary.session.SessionStore;

/** Completes widget-selected schedules in the background. */
public final class WidgetScheduleActionWorker extends Worker {
    public WidgetScheduleActionWorker(Context context, WorkerParameters params) { super(context, params); }

    @Override public ListenableWorker.Result doWork() {
        Context context = getApplicationContext();
        SessionStore session = new SessionStore(context);
        String account = getInputData().getString("account");
        // A job for a logged-out or different account ends as success, so WorkManager never
        // retries it against the wrong session.
        if (!session.isLoggedIn() || !session.accountId().equals(account)) return Result.success();
        SecretaryWidgetProvider.Target target = SecretaryWidgetProvider.readTarget(getInputData().getString("target"));
        SecretaryWidgetProvider.Row row = WidgetScheduleActions.savedRow(context, account, target);
        // No saved record, or a row that is not a schedule with an id, leaves nothing to complete;
        // failure ends the job without retry.
        if (row == null || !WidgetScheduleActions.available(row)) return Result.failure();
        try {
            // A rerun after an interrupted attempt may find the phase already FINISHED, so
            // completion is skipped rather than sent twice.
            if (WidgetScheduleActions.phase(context, target) != WidgetScheduleActions.FINISHED) {
                // When the local reminder store accepts the change, SyncWorker pushes it later;
                // otherwise the server is asked to complete the schedule at once.
                boolean local = new LocalReminderStore(context).markFinished(
                        target.id(), LocalScheduleStatus.COMPLETED, false);
                if (local) SyncWorker.enqueue(context); else session.api().completeSchedule(target.id());
                // The account may have changed during synchronization; do not publish a
                // finished state or broadcast into a logged-out or replacement account.
                if (!account.equals(new SessionStore(context).accountId())) return Result.success();
                session.notifyBusinessChange();
                WidgetScheduleActions.finished(context, account, row);
            }
            // Keeps the finished state on screen for the same 1200 ms that `finished` uses for its
            // hide time before the widget reloads.
            Thread.sleep(WidgetScheduleActions.FEEDBACK_MILLIS);
            SecretaryWidgetProvider.refreshAppearance(context);
            SecretaryWidgetProvider.requestRefresh(context, true);
            return Result.success();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return Result.retry();
        } catch (Exception error) {
            Log.w("SecretaryWidget", "Schedule completion failed", error);
            WidgetScheduleActions.failed(context, account, row);
            // The toast is posted to the main looper because a WorkManager worker thread has no
            // looper of its own.
            new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(context, R.string.complete_failed, Toast.LENGTH_SHORT).show());
            return Result.failure();
        }
    }
}
