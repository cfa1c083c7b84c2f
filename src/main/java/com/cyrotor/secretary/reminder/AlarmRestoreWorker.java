/*
 * Runs ReminderBootstrap.reconcile with the application context as WorkManager background work,
 * and reports success whenever reconcile returns.
 */
package com.cyrotor.secretary.reminder;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

/** Reconciles reminder alarms in the background. */
public class AlarmRestoreWorker extends Worker {
    public AlarmRestoreWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        ReminderBootstrap.reconcile(getApplicationContext());
        return Result.success();
    }
}
