/*
 * Shows the in-app update dialog and drives its download and install button. check() fetches the
 * release on a single background thread and posts the result to the main thread; showRelease and
 * explicit callers then go through showWhenReady, which waits for window focus. showIfNewer builds
 * the dialog and tracks it in currentDialog and currentActivity under DIALOG_LOCK.
 * bindDownloadAction then polls AppUpdate's download state every second to relabel the buttons,
 * and stops when the dialog is dismissed.
 */
package com.cyrotor.secretary.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.dto.AppReleaseDto;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.CenteredDialog;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AppUpdatePrompt {
    private static final String TAG = "AppUpdatePrompt";
    /**
     * Guards currentDialog and currentActivity, which showIfNewer and each dialog's dismiss
     * listener both read and replace.
     */
    private static final Object DIALOG_LOCK = new Object();
    /**
     * True from a successful compareAndSet in check() until the fetch fails or the main-thread
     * result post runs; calls in between only update checkTarget.
     */
    private static final AtomicBoolean CHECK_IN_FLIGHT = new AtomicBoolean();
    private static final long FOCUS_RETRY_DELAY_MS = 500L;
    /**
     * With a 500 ms delay, 20 retries wait about 10 seconds for focus.
     */
    private static final int MAX_FOCUS_RETRIES = 20;
    /**
     * Single daemon thread, so release fetches from check() run one at a time.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "app-update-prompt");
        t.setDaemon(true);
        return t;
    });
    /**
     * Weak references keep these static fields from holding a dialog or activity alive after it is
     * gone.
     */
    private static WeakReference<Dialog> currentDialog = new WeakReference<>(null);
    private static WeakReference<Activity> currentActivity = new WeakReference<>(null);
    /**
     * Latest activity passed to check(); the fetched result is shown there, which may differ from
     * the activity that started the fetch.
     */
    private static WeakReference<Activity> checkTarget = new WeakReference<>(null);

    private AppUpdatePrompt() {}

    public static void check(Activity activity) {
        if (activity == null || activity instanceof AppUpdateInstallActivity) return;
        if (com.cyrotor.secretary.BuildConfig.API_BASE_URL.isBlank()) return;
        // Set before the in-flight test so a call made while a fetch is running still redirects
        // where its result appears.
        checkTarget = new WeakReference<>(activity);
        if (!CHECK_IN_FLIGHT.compareAndSet(false, true)) return;
        String baseUrl = com.cyrotor.secretary.BuildConfig.API_BASE_URL;
        Context app = activity.getApplicationContext();
        IO.execute(() -> {
            AppReleaseDto release;
            try {
                release = new ApiClient(baseUrl, null, "Asia/Shanghai").appRelease();
            } catch (Exception e) {
                // A failed automatic check clears the flag and shows nothing to the user.
                Log.w(TAG, "自动更新检查失败", e);
                CHECK_IN_FLIGHT.set(false);
                return;
            }
            try {
                // Download problems are only logged; the prompt is still posted below.
                AppUpdate.discardObsoleteDownload(app);
                AppUpdate.autoDownload(app, baseUrl, release);
            } catch (Exception e) {
                Log.w(TAG, "自动下载未启动", e);
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                // The flag is cleared on the main thread just before showing. If the target
                // activity was collected, checkTarget.get() is null and showRelease returns.
                CHECK_IN_FLIGHT.set(false);
                Activity target = checkTarget.get();
                showRelease(target, baseUrl, release, false);
            });
        });
    }

    private static void showWhenReady(Activity activity, String baseUrl,
            AppReleaseDto release, boolean explicitCheck, int retryCount) {
        // Runs again after each delayed retry, so the activity's state is rechecked every time.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (!AppUpdate.isNewer(281, release.versionCode())) return;
        // Automatic checks respect the reminder policy; explicit checks always show.
        if (!explicitCheck && !AppUpdate.canShowAutomatically(activity, release)) return;
        if (activity.hasWindowFocus()) {
            showIfNewer(activity, baseUrl, release);
            return;
        }
        // Wait for the window to gain focus before showing the prompt.
        if (retryCount >= MAX_FOCUS_RETRIES) {
            Log.e(TAG, "更新结果等待页面获得焦点超时");
            return;
        }
        // Posting on the decor view runs the retry on the UI thread after the delay.
        activity.getWindow().getDecorView().postDelayed(
                () -> showWhenReady(activity, baseUrl, release, explicitCheck, retryCount + 1),
                FOCUS_RETRY_DELAY_MS);
    }

    private static void showIfNewer(Activity activity, String baseUrl, AppReleaseDto release) {
        // Repeats the lifecycle and focus guards so the dialog is only built on a focused, live
        // activity.
        if (activity.isFinishing() || activity.isDestroyed() || !activity.hasWindowFocus()) return;
        int versionCode = release.versionCode();
        String sha256 = release.sha256();
        String path = release.apkPath();
        if (!AppUpdate.isNewer(281, versionCode)) return;
        String url;
        try {
            // If the APK URL cannot be built, a failure notice is shown and no dialog appears.
            url = new ApiClient(baseUrl, null, "Asia/Shanghai").apkUrl(path);
        } catch (Exception e) {
            AppNotice.show(activity, activity.getString(R.string.app_update_check_failed), true);
            return;
        }
        synchronized (DIALOG_LOCK) {
            Dialog existing = currentDialog.get();
            Activity existingActivity = currentActivity.get();
            // A tracked dialog that is still showing and attached blocks a duplicate on the same
            // activity. One on another activity is dismissed, and its listener clears the
            // tracking.
            if (existing != null && existing.isShowing() && existing.getWindow() != null
                    && existing.getWindow().getDecorView().isAttachedToWindow()) {
                if (existingActivity == activity) return;
                existing.dismiss();
            }
        }
        // Mandatory releases get no cancel or ignore buttons and cannot be cancelled by back press
        // or outside touch.
        boolean mandatory = release.mandatory();
        View body = activity.getLayoutInflater().inflate(R.layout.dialog_app_update, null);
        TextView notes = body.findViewById(R.id.updateNotes);
        notes.setText(release.notes());
        notes.setVisibility(release.notes() == null || release.notes().isBlank()
                ? View.GONE : View.VISIBLE);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.app_update_available_title)
                .setView(body)
                .setPositiveButton(R.string.app_update_download, null);
        if (!mandatory) {
            builder.setNegativeButton(R.string.cancel_sheet, null)
                    .setNeutralButton(R.string.app_update_ignore_version,
                            (dialog, which) -> AppUpdate.ignoreRelease(activity, release));
        }
        AlertDialog dialog = builder.create();
        dialog.setCancelable(!mandatory);
        dialog.setCanceledOnTouchOutside(!mandatory);
        Handler handler = new Handler(Looper.getMainLooper());
        // One-element holder lets the dismiss listener reach the refresh Runnable that
        // bindDownloadAction creates later.
        Runnable[] refresh = new Runnable[1];
        // Every dismissal path must stop the polling callback and release the tracked dialog.
        dialog.setOnDismissListener(d -> {
            if (refresh[0] != null) handler.removeCallbacks(refresh[0]);
            synchronized (DIALOG_LOCK) {
                // Only clears tracking if this dialog is still the tracked one, so a stale dialog
                // dismissed late cannot wipe a newer registration.
                if (currentDialog.get() == dialog) {
                    currentDialog = new WeakReference<>(null);
                    currentActivity = new WeakReference<>(null);
                }
            }
        });
        synchronized (DIALOG_LOCK) {
            currentDialog = new WeakReference<>(dialog);
            currentActivity = new WeakReference<>(activity);
        }
        CenteredDialog.show(dialog);
        // The prompt is recorded only if CenteredDialog.show actually left the dialog showing.
        if (dialog.isShowing()) AppUpdate.recordPromptShown(activity, release);
        // Called after showing because AlertDialog.getButton returns null until the dialog's views
        // exist.
        bindDownloadAction(activity, dialog, body, url, sha256, handler, refresh, mandatory);
    }

    private static void bindDownloadAction(Activity activity, AlertDialog dialog, View body,
            String url, String sha256, Handler handler, Runnable[] refreshRef,
            boolean mandatory) {
        Button action = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        ProgressBar progress = body.findViewById(R.id.updateProgress);
        TextView status = body.findViewById(R.id.updateStatus);
        TextView percent = body.findViewById(R.id.updatePercent);
        TextView bytes = body.findViewById(R.id.updateBytes);
        View notificationPermission = body.findViewById(R.id.updateNotificationPermission);
        notificationPermission.setOnClickListener(v -> AppUpdate.requestNotifications(activity));
        refreshRef[0] = new Runnable() {
            @Override public void run() {
                // Removing pending copies first keeps a manual run (after a click) from starting a
                // second 1 s polling chain. The chain ends once the dialog is hidden.
                handler.removeCallbacks(this);
                if (!dialog.isShowing() || activity.isFinishing() || activity.isDestroyed()) return;
                AppUpdate.DownloadProgress item = AppUpdate.downloadProgress(activity, sha256);
                AppUpdate.DownloadState state = item.state();
                boolean waitingWifi = item.phase() == AppUpdate.DownloadPhase.WAITING_WIFI;
                body.findViewById(R.id.updateProgressPanel)
                        .setVisibility(state == AppUpdate.DownloadState.NONE ? View.GONE : View.VISIBLE);
                status.setText(item.statusText(activity));
                status.setTextColor(activity.getColor(state == AppUpdate.DownloadState.FAILED
                        ? R.color.danger : R.color.ink));
                int value = item.percent();
                // An unknown percent (negative, e.g. -1) shows no text; during TRANSFERRING or
                // VERIFYING it makes the bar indeterminate.
                percent.setText(state == AppUpdate.DownloadState.DOWNLOADING && value >= 0
                        ? value + "%" : "");
                progress.setVisibility(state == AppUpdate.DownloadState.DOWNLOADING
                        ? View.VISIBLE : View.GONE);
                progress.setIndeterminate(value < 0
                        && (item.phase() == AppUpdate.DownloadPhase.TRANSFERRING
                        || item.phase() == AppUpdate.DownloadPhase.VERIFYING));
                // Clamped so a negative unknown percent sets progress 0 rather than an invalid
                // value.
                progress.setProgress(Math.max(0, value));
                bytes.setVisibility(state == AppUpdate.DownloadState.DOWNLOADING
                        && item.totalBytes() > 0 ? View.VISIBLE : View.GONE);
                bytes.setText(Formatter.formatShortFileSize(activity, item.downloadedBytes()) + " / "
                        + Formatter.formatShortFileSize(activity, Math.max(0, item.totalBytes())));
                notificationPermission.setVisibility(AppUpdate.notificationsEnabled(activity)
                        ? View.GONE : View.VISIBLE);
                // During a download the button stays enabled only while waiting for Wi-Fi, so it
                // can enqueue again.
                action.setEnabled(state != AppUpdate.DownloadState.DOWNLOADING || waitingWifi);
                // Label priority: waiting for Wi-Fi, then READY, DOWNLOADING and FAILED, otherwise
                // plain download.
                action.setText(waitingWifi ? R.string.app_update_download_mobile
                        : state == AppUpdate.DownloadState.READY ? R.string.app_update_install
                        : state == AppUpdate.DownloadState.DOWNLOADING ? R.string.app_update_in_progress
                        : state == AppUpdate.DownloadState.FAILED
                        ? R.string.app_update_retry_download : R.string.app_update_download);
                // The negative button exists only for non-mandatory dialogs; during a download it
                // is relabelled as continuing in the background.
                if (!mandatory) dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setText(state == AppUpdate.DownloadState.DOWNLOADING
                                ? R.string.app_update_background : R.string.cancel_sheet);
                handler.postDelayed(this, 1000L);
            }
        };
        action.setOnClickListener(v -> {
            // State is re-read at click time instead of trusting the last one-second refresh.
            AppUpdate.DownloadState state = AppUpdate.downloadState(activity, sha256);
            if (state == AppUpdate.DownloadState.READY) {
                // Read before installReady: when install is not yet permitted, a false result from
                // installReady is not reported as a failure.
                boolean installerOpening = !AppUpdate.canInstall(activity);
                boolean installerStarted = AppUpdate.installReady(activity);
                if (!installerStarted && !installerOpening) {
                    AppNotice.show(activity, activity.getString(R.string.app_update_failed),
                            true);
                }
                // Mandatory dialogs stay open after an install attempt.
                if (!mandatory) dialog.dismiss();
            } else if (state != AppUpdate.DownloadState.DOWNLOADING
                    || AppUpdate.waitingForWifi(activity, sha256)) {
                if (!AppUpdate.notificationsEnabled(activity)) AppUpdate.requestNotifications(activity);
                try { AppUpdate.enqueue(activity, url, sha256); }
                catch (Exception e) {
                    AppNotice.show(activity, activity.getString(R.string.app_update_failed),
                            true);
                }
                // Immediate refresh shows the new state without waiting for the next poll.
                refreshRef[0].run();
            }
        });
        // The first run fills the panel and starts the one-second polling.
        refreshRef[0].run();
    }

    /**
     * Public entry for user-initiated checks, which bypass the reminder policy and report when no
     * update exists.
     */
    public static void showRelease(Activity activity, String baseUrl, AppReleaseDto release) {
        showRelease(activity, baseUrl, release, true);
    }

    static void showRelease(Activity activity, String baseUrl, AppReleaseDto release,
            boolean explicitCheck) {
        // A null activity, for example from a cleared weak reference, or a null release returns
        // silently.
        if (activity == null || activity.isFinishing() || activity.isDestroyed() || release == null) return;
        // When nothing is newer, only explicit checks tell the user they already have the latest
        // version.
        if (!AppUpdate.isNewer(281, release.versionCode())) {
            if (explicitCheck) {
                AppNotice.show(activity, activity.getString(R.string.app_latest), false);
            }
            return;
        }
        showWhenReady(activity, baseUrl, release, explicitCheck, 0);
    }
}
