/*
 * Runs as a background WorkManager job that fetches the latest release from the server and clears
 * any obsolete download first. When the release is newer, it tries an automatic download and posts
 * an availability notification only if AppUpdate.autoDownload declines.
 */
package com.cyrotor.secretary.update;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.dto.AppReleaseDto;

public final class AppUpdateCheckWorker extends Worker {
    public AppUpdateCheckWorker(Context context, WorkerParameters params) { super(context, params); }

    @Override
    public Result doWork() {
        String baseUrl = com.cyrotor.secretary.BuildConfig.API_BASE_URL;
        // A blank base URL returns failure rather than retry, since no later attempt can succeed.
        if (baseUrl.isBlank()) return Result.failure();
        try {
            AppUpdate.discardObsoleteDownload(getApplicationContext());
            ApiClient client = new ApiClient(baseUrl, null, "Asia/Shanghai");
            AppReleaseDto release = client.appRelease();
            // The fixed number 281 and the server's versionCode are compared by AppUpdate.isNewer.
            boolean newer = AppUpdate.isNewer(281, release.versionCode());
            if (newer && !AppUpdate.autoDownload(getApplicationContext(), baseUrl, release)) {
                AppUpdate.notifyAvailable(getApplicationContext(), release);
            }
            return Result.success();
        } catch (Exception e) {
            // A server error coded APP_RELEASE_CORRUPT ends the job without retry; any other
            // exception, including network errors, asks WorkManager to retry.
            if (e instanceof ApiClient.ApiErrorException error
                    && "APP_RELEASE_CORRUPT".equals(error.code())) return Result.failure();
            return Result.retry();
        }
    }
}
