/*
 * Runs in the background through WorkManager to delete conversion drafts past the retention
 * period, always reporting success.
 */
package com.cyrotor.secretary.ui.conversion;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class ConversionDraftCleanupWorker extends Worker {
    public ConversionDraftCleanupWorker(
            android.content.Context context,
            WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public Result doWork() {
        ConversionDraftFiles.purgeExpired(getApplicationContext());
        return Result.success();
    }
}
