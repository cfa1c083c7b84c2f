/*
 * Downloads, verifies and installs a newer APK of this app through the system DownloadManager, and
 * keeps the user informed with notifications. All state lives in one private SharedPreferences
 * file. The stored SHA-256 acts as the identity of the tracked release, and downloadProgress
 * checks it before it reads any other key. A release moves from enqueue to onDownloadComplete,
 * which is also replayed by discardObsoleteDownload, and then to installReady. Notification ids
 * 4103, 4102 and 4101 carry the available, failed and ready notices. Methods that change this
 * state are synchronized on the class, so automatic and manual calls cannot interleave.
 */
package com.cyrotor.secretary.update;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.dto.AppReleaseDto;
import com.cyrotor.secretary.ui.settings.SettingsActivity;
import com.cyrotor.secretary.ui.settings.SystemPermissionHint;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

/**
 * A static-only holder; the private constructor blocks instances.
 */
public final class AppUpdate {
    /**
     * The networks that automatic downloads may use. Manual downloads may always
     * use mobile data.
     */
    public enum NetworkPolicy { WIFI, ANY, OFF }

    /**
     * NONE means no tracked download matches the requested checksum. READY means the file passed
     * both the checksum check and the version check.
     */
    public enum DownloadState { NONE, DOWNLOADING, READY, FAILED }

    /**
     * Refines DOWNLOADING. Results built by progress() also carry QUEUED, so statusText shows the
     * queued text for NONE.
     */
    public enum DownloadPhase {
        QUEUED,
        WAITING_WIFI,
        WAITING_NETWORK,
        RETRYING,
        TRANSFERRING,
        VERIFYING
    }

    /** Download progress also distinguishes checksum failure from ordinary network failure. */
    public record DownloadProgress(
            DownloadState state,
            DownloadPhase phase,
            long downloadedBytes,
            long totalBytes,
            boolean corrupt
    ) {
        /**
         * Uses double arithmetic and caps the result at 100. For example, 512 of 2048 bytes gives
         * 25. An unknown total of -1 gives -1, so callers can show indeterminate progress.
         */
        public int percent() {
            return totalBytes > 0
                    ? (int) Math.min(100, downloadedBytes * 100.0 / totalBytes)
                    : -1;
        }

        /**
         * READY and FAILED ignore the phase. For FAILED, the corrupt flag picks the checksum
         * message instead of the network message.
         */
        public String statusText(Context context) {
            if (state == DownloadState.READY) return context.getString(R.string.app_update_ready_title);
            if (state == DownloadState.FAILED) {
                return context.getString(corrupt
                        ? R.string.app_update_corrupt : R.string.app_update_download_failed);
            }
            // The switch expression has no default, so a new DownloadPhase constant will not
            // compile until it is mapped here.
            return context.getString(switch (phase) {
                case QUEUED -> R.string.app_update_queued;
                case WAITING_WIFI -> R.string.app_update_waiting_wifi;
                case WAITING_NETWORK -> R.string.app_update_waiting_network;
                case RETRYING -> R.string.app_update_retrying;
                case TRANSFERRING -> R.string.app_update_downloading;
                case VERIFYING -> R.string.app_update_verifying;
            });
        }
    }

    /**
     * Channel id shared by ensureChannel, notificationsEnabled, requestNotifications and every
     * notification builder.
     */
    static final String CHANNEL = "app_update_status";
    private static final String TAG = "AppUpdate";

    static final String PREFS = "app_update";
    /**
     * DownloadManager id of the tracked job. It is -1 or absent when there is none, and only
     * values above zero are treated as real jobs.
     */
    static final String KEY_DOWNLOAD_ID = "download_id";
    /**
     * Trimmed expected checksum of the tracked release, compared case-insensitively.
     */
    static final String KEY_SHA256 = "sha256";
    /**
     * Set true only in onDownloadComplete, after the file has matched the checksum and proved
     * newer than the installed code.
     */
    static final String KEY_READY = "ready";
    /**
     * Version code last announced by notifyAvailable, so the same release is not announced twice.
     */
    static final String KEY_NOTIFIED_VERSION = "notified_version";
    static final String KEY_URL = "download_url";
    /**
     * Whether the tracked job came from the automatic path. This decides its Wi-Fi and roaming
     * limits and which notice text is shown.
     */
    static final String KEY_AUTOMATIC = "automatic";
    static final String KEY_NETWORK_POLICY = "network_policy";
    /**
     * Ignored releases, stored as decimal version-code strings.
     */
    static final String KEY_IGNORED_VERSIONS = "ignored_versions";
    static final String KEY_LAST_OPTIONAL_PROMPT_AT = "last_optional_prompt_at";
    /**
     * Set only when the checksum does not match, so it marks corruption rather than a network
     * failure.
     */
    static final String KEY_FAILURE = "failure";
    /**
     * Two days, or 172,800,000 ms.
     */
    static final long OPTIONAL_PROMPT_INTERVAL_MS = TimeUnit.DAYS.toMillis(2);
    /**
     * Both apkFile and the download request resolve this same path, so the verifier reads the file
     * that DownloadManager wrote.
     */
    static final String APK_RELATIVE = "updates/allsec.apk";

    private AppUpdate() {}

    public static NetworkPolicy networkPolicy(Context ctx) {
        // Defaults to WIFI when nothing is stored. Only setNetworkPolicy writes this key, and it
        // uses policy.name(), so valueOf finds a constant.
        return NetworkPolicy.valueOf(prefs(ctx).getString(
                KEY_NETWORK_POLICY, NetworkPolicy.WIFI.name()));
    }

    /** Persists the policy and immediately changes an active automatic download when tightened. */
    public static synchronized void setNetworkPolicy(Context ctx, NetworkPolicy policy) {
        SharedPreferences prefs = prefs(ctx);
        prefs.edit().putString(KEY_NETWORK_POLICY, policy.name()).apply();

        String sha256 = prefs.getString(KEY_SHA256, "");
        String url = prefs.getString(KEY_URL, "");
        // Only an active automatic job is rebuilt. Manual jobs keep their unrestricted network
        // types, and any policy change, including loosening, restarts the automatic job.
        if (!prefs.getBoolean(KEY_AUTOMATIC, false)
                || downloadState(ctx, sha256) != DownloadState.DOWNLOADING) return;

        long downloadId = prefs.getLong(KEY_DOWNLOAD_ID, -1);
        // Clearing the stored id first makes downloadState report NONE, so the enqueue below
        // creates a new job with the new network limits instead of returning the old id.
        prefs.edit().remove(KEY_DOWNLOAD_ID).apply();
        if (downloadId > 0) ctx.getSystemService(DownloadManager.class).remove(downloadId);
        // Under OFF no job is recreated. The checksum and URL stay stored, and progress for that
        // checksum then reads NONE.
        if (policy != NetworkPolicy.OFF && !url.isBlank()) enqueue(ctx, url, sha256, true);
    }

    /**
     * Starts the quiet download selected by the current policy.
     */
    public static synchronized boolean autoDownload(
            Context ctx, String baseUrl, AppReleaseDto release) throws Exception {
        // 281 is the installed version code.
        if (networkPolicy(ctx) == NetworkPolicy.OFF || isIgnored(ctx, release)
                || !isNewer(281, release.versionCode())) return false;

        // Builds the APK URL from the release's path using the given base URL.
        String urlStr = new ApiClient(baseUrl, null, "Asia/Shanghai").apkUrl(release.apkPath());
        // Returns the existing id when the same checksum is already downloading. It throws
        // IllegalArgumentException on a malformed checksum, and in that case no notice is posted.
        enqueue(ctx, urlStr, release.sha256(), true);
        // Runs after enqueue has stored KEY_AUTOMATIC as true, so the notice uses the automatic
        // wording.
        notifyAvailable(ctx, release);
        return true;
    }

    /** Mandatory releases always show; optional ones resurface every two days. */
    static boolean canShowAutomatically(Context ctx, AppReleaseDto release) {
        if (release.mandatory()) return true;
        if (isIgnored(ctx, release)) return false;
        long last = prefs(ctx).getLong(KEY_LAST_OPTIONAL_PROMPT_AT, 0);
        // A zero timestamp means never shown. For example, if the last prompt was at T, a check at
        // T+47h returns false and one at T+48h returns true.
        return last == 0
                || System.currentTimeMillis() - last >= OPTIONAL_PROMPT_INTERVAL_MS;
    }

    /** Records an optional-version dialog after it is actually displayed. */
    static void recordPromptShown(Context ctx, AppReleaseDto release) {
        // Mandatory prompts do not reset the optional-prompt timer.
        if (!release.mandatory()) {
            prefs(ctx).edit()
                    .putLong(KEY_LAST_OPTIONAL_PROMPT_AT, System.currentTimeMillis()).apply();
        }
    }

    private static boolean isIgnored(Context ctx, AppReleaseDto release) {
        // A mandatory release is never ignored, even when its version code is in the set.
        if (release.mandatory()) return false;
        return prefs(ctx).getStringSet(KEY_IGNORED_VERSIONS, Collections.emptySet())
                .contains(Integer.toString(release.versionCode()));
    }

    static synchronized void ignoreRelease(Context ctx, AppReleaseDto release) {
        if (release.mandatory()) return;
        SharedPreferences prefs = prefs(ctx);
        // Copies into a new set because the set returned by getStringSet must not be modified in
        // place.
        HashSet<String> versions =
                new HashSet<>(prefs.getStringSet(KEY_IGNORED_VERSIONS, Collections.emptySet()));
        versions.add(Integer.toString(release.versionCode()));
        prefs.edit().putStringSet(KEY_IGNORED_VERSIONS, versions).apply();
        // If the ignored release is the tracked download, everything is cleared, including all
        // notices. Otherwise only its available notice is withdrawn, if it was the one announced.
        if (release.sha256().equalsIgnoreCase(prefs.getString(KEY_SHA256, ""))) {
            clearDownload(ctx);
        } else if (prefs.getInt(KEY_NOTIFIED_VERSION, 0) == release.versionCode()) {
            prefs.edit().remove(KEY_NOTIFIED_VERSION).apply();
            ctx.getSystemService(NotificationManager.class)
                    .cancel(4103);
        }
    }

    public static DownloadState downloadState(Context ctx, String expectedSha256) {
        return downloadProgress(ctx, expectedSha256).state();
    }

    /**
     * Gives callers a structured view of the active download so they can explain
     * the actual DownloadManager state.
     */
    public static DownloadProgress downloadProgress(Context ctx, String expectedSha256) {
        SharedPreferences prefs = prefs(ctx);
        // A null or different checksum gives NONE, so callers never see progress that belongs to
        // another release.
        if (expectedSha256 == null || !expectedSha256.equalsIgnoreCase(
                prefs.getString(KEY_SHA256, ""))) {
            return progress(DownloadState.NONE);
        }
        // Stored flags are checked before DownloadManager because a READY or corrupt job needs no
        // live row.
        if (prefs.getBoolean(KEY_READY, false)) return progress(DownloadState.READY);
        if (prefs.getBoolean(KEY_FAILURE, false)) {
            // The corrupt flag wins over any network state until the next enqueue removes it.
            return new DownloadProgress(DownloadState.FAILED, DownloadPhase.QUEUED, 0, -1, true);
        }

        long id = prefs.getLong(KEY_DOWNLOAD_ID, -1);
        // A missing id, for example after setNetworkPolicy removed it, counts as NONE.
        if (id <= 0) return progress(DownloadState.NONE);
        DownloadManager dm = ctx.getSystemService(DownloadManager.class);
        try (Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(id))) {
            // A stored id with no row in DownloadManager is reported as FAILED.
            if (cursor == null || !cursor.moveToFirst()) return progress(DownloadState.FAILED);
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
            // Clamps a negative byte count to zero.
            long downloaded = Math.max(0, cursor.getLong(
                    cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
            // DownloadManager may report -1 when the size is unknown, and percent() maps that to
            // -1.
            long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            if (status == DownloadManager.STATUS_FAILED) {
                return new DownloadProgress(DownloadState.FAILED, DownloadPhase.QUEUED, downloaded, total, false);
            }
            // SUCCESSFUL becomes VERIFYING because READY is not yet set, which means completion
            // handling has not run.
            DownloadPhase phase = status == DownloadManager.STATUS_RUNNING
                    ? DownloadPhase.TRANSFERRING
                    : status == DownloadManager.STATUS_SUCCESSFUL
                            ? DownloadPhase.VERIFYING : DownloadPhase.QUEUED;
            // Only pending or paused jobs are refined. The order matters: no network comes first,
            // then Wi-Fi waiting, then the paused reasons.
            if (status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_PAUSED) {
                // Queued jobs may later wait for a network; observe the instantaneous active
                // connection so the UI never reports an impossible transfer on mobile data.
                ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
                // No active network means the job is waiting for any network, whatever the pause
                // reason.
                if (capabilities == null) {
                    phase = DownloadPhase.WAITING_NETWORK;
                } else if ((status == DownloadManager.STATUS_PAUSED
                        && reason == DownloadManager.PAUSED_QUEUED_FOR_WIFI)
                        || prefs.getBoolean(KEY_AUTOMATIC, false)
                                && networkPolicy(ctx) == NetworkPolicy.WIFI
                                && (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                        || !capabilities.hasCapability(
                                                NetworkCapabilities.NET_CAPABILITY_NOT_METERED))) {
                    // Set when DownloadManager queued the job for Wi-Fi, or when an automatic
                    // WIFI-policy job sees a current network that is not unmetered Wi-Fi.
                    phase = DownloadPhase.WAITING_WIFI;
                } else if (status == DownloadManager.STATUS_PAUSED
                        && reason == DownloadManager.PAUSED_WAITING_FOR_NETWORK) {
                    phase = DownloadPhase.WAITING_NETWORK;
                } else if (status == DownloadManager.STATUS_PAUSED
                        && reason == DownloadManager.PAUSED_WAITING_TO_RETRY) {
                    phase = DownloadPhase.RETRYING;
                }
            }
            return new DownloadProgress(DownloadState.DOWNLOADING, phase, downloaded, total, false);
        } catch (RuntimeException error) {
            Log.w(TAG, "无法读取更新下载状态", error);
            return progress(DownloadState.FAILED);
        }
    }

    private static DownloadProgress progress(DownloadState state) {
        // An unknown total of -1 makes percent() return -1.
        return new DownloadProgress(state, DownloadPhase.QUEUED, 0, -1, false);
    }

    /**
     * Newer is determined only by Android's numeric {@code versionCode}; semantic
     * version names are display-only.
     */
    public static boolean isNewer(int currentCode, int remoteCode) {
        // Equal codes are not newer. For example, 281 against 282 is true and 281 against 281 is
        // false.
        return remoteCode > currentCode;
    }

    /** Distinguishes a download that waits for Wi-Fi from a live transfer. */
    static boolean waitingForWifi(Context ctx, String expectedSha256) {
        DownloadProgress progress = downloadProgress(ctx, expectedSha256);
        // True only while the tracked job is active and is judged to be held back for Wi-Fi.
        return progress.state() == DownloadState.DOWNLOADING
                && progress.phase() == DownloadPhase.WAITING_WIFI;
    }

    public static File apkFile(Context ctx) {
        return new File(ctx.getExternalFilesDir(null), APK_RELATIVE);
    }

    public static boolean matches(File file, String expectedSha256) {
        // Returns false for a blank checksum or a missing file without hashing anything.
        if (expectedSha256 == null || expectedSha256.isBlank() || file == null
                || !file.isFile()) return false;
        try {
            // The comparison ignores case, so an uppercase hex checksum matches the lowercase
            // output of sha256().
            return expectedSha256.equalsIgnoreCase(sha256(file));
        } catch (Exception e) {
            // A read or digest error counts as a mismatch and is logged rather than thrown.
            Log.e(TAG, "无法校验更新包", e);
            return false;
        }
    }

    public static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            // Hashes in 8 KiB chunks. read returns -1 only at end of stream, and zero-length reads
            // add nothing.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                if (read > 0) digest.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder(64);
        // Each byte becomes two lowercase hex digits. The formatter treats a negative byte as
        // unsigned, so -1 prints as ff, and 32 bytes give 64 characters.
        for (byte b : digest.digest()) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /**
     * Starts (or returns the existing) app-private download.
     */
    public static long enqueue(Context ctx, String urlStr, String sha256) {
        // Manual requests may use mobile data and roaming.
        return enqueue(ctx, urlStr, sha256, false);
    }

    private static synchronized long enqueue(Context ctx, String urlStr, String sha256,
            boolean automatic) {
        if (urlStr == null || urlStr.isBlank()) {
            throw new IllegalArgumentException("update URL is required");
        }
        // The checksum must be exactly 64 hex digits after trimming.
        if (sha256 == null || !sha256.trim().matches("[0-9a-fA-F]{64}")) {
            throw new IllegalArgumentException("update checksum is invalid");
        }
        DownloadState existingState = downloadState(ctx, sha256);
        // True only for a manual call while the tracked job is automatic under the WIFI policy. A
        // Wi-Fi-restricted job may then be replaced by one allowed on mobile data.
        boolean wifiCanReplaceMobileData = !automatic
                && prefs(ctx).getBoolean(KEY_AUTOMATIC, false)
                && networkPolicy(ctx) == NetworkPolicy.WIFI;

        // Identical automatic and manual calls converge on one DownloadManager job.
        // A manual request may promote an already queued Wi-Fi-only automatic download.
        if (existingState == DownloadState.READY
                || (existingState == DownloadState.DOWNLOADING && !wifiCanReplaceMobileData)) {
            // For READY this returns the id of the completed job.
            return prefs(ctx).getLong(KEY_DOWNLOAD_ID, -1);
        }

        // Replace any previous DownloadManager job with a fresh one.
        long oldId = prefs(ctx).getLong(KEY_DOWNLOAD_ID, -1);
        // Prefs are reset before the old job is removed. If enqueue fails after this point,
        // progress reads NONE instead of a stale READY or FAILED.
        prefs(ctx).edit().putBoolean(KEY_READY, false).remove(KEY_FAILURE)
                .putLong(KEY_DOWNLOAD_ID, -1).apply();
        if (oldId > 0) ctx.getSystemService(DownloadManager.class).remove(oldId);

        File destination = apkFile(ctx);
        File parent = destination.getParentFile();
        if (parent != null) {
            // The mkdirs result is ignored because the directory may already exist.
            boolean ignored = parent.mkdirs();
        }
        if (destination.exists()) {
            // Deletes any earlier file so the new transfer does not meet an old APK at the same
            // path.
            boolean ignored = destination.delete();
        }

        DownloadManager dm = ctx.getSystemService(DownloadManager.class);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlStr));
        request.setTitle(ctx.getString(R.string.app_update_download_title));
        request.setDescription(ctx.getString(R.string.app_update_downloading));
        request.setMimeType("application/vnd.android.package-archive");
        request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE);
        // Only automatic jobs under the WIFI policy are limited to Wi-Fi. Automatic ANY and all
        // manual jobs may use mobile data.
        boolean wifiOnly = automatic && networkPolicy(ctx) == NetworkPolicy.WIFI;
        request.setAllowedNetworkTypes(wifiOnly
                ? DownloadManager.Request.NETWORK_WIFI
                : DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverMetered(!wifiOnly);
        // Roaming is allowed only for manual requests.
        request.setAllowedOverRoaming(!automatic);
        request.setDestinationInExternalFilesDir(ctx, null, APK_RELATIVE);
        long id = dm.enqueue(request);
        // Written only after dm.enqueue returns, so the stored id always names a job that was
        // actually created.
        prefs(ctx).edit()
                .putLong(KEY_DOWNLOAD_ID, id)
                .putString(KEY_SHA256, sha256.trim())
                .putString(KEY_URL, urlStr)
                .putBoolean(KEY_AUTOMATIC, automatic)
                .putBoolean(KEY_READY, false)
                .apply();
        // Withdraws the ready and failed notices from an earlier attempt and leaves the available
        // notice in place.
        ctx.getSystemService(NotificationManager.class)
                .cancel(4101);
        ctx.getSystemService(NotificationManager.class)
                .cancel(4102);
        return id;
    }

    public static boolean isTracked(Context ctx, long downloadId) {
        // Rejects ids of zero or below and any id other than the tracked job's.
        return downloadId > 0 && prefs(ctx).getLong(KEY_DOWNLOAD_ID, -1) == downloadId;
    }

    public static synchronized void onDownloadComplete(Context ctx, long downloadId) {
        // Ignores completions for jobs that are no longer tracked.
        if (!isTracked(ctx, downloadId)) return;
        DownloadManager dm = ctx.getSystemService(DownloadManager.class);
        try (Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(downloadId))) {
            if (cursor == null || !cursor.moveToFirst()) {
                // A missing row or an unsuccessful status is treated as a plain download failure.
                // KEY_FAILURE stays unset, so the network message is shown.
                notifyFailed(ctx);
                return;
            }
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            if (status != DownloadManager.STATUS_SUCCESSFUL) {
                notifyFailed(ctx);
                return;
            }
        }

        File file = apkFile(ctx);
        String sha256 = prefs(ctx).getString(KEY_SHA256, "");
        // Checks the checksum before the package version, so a corrupt file is never parsed as an
        // archive.
        if (!matches(file, sha256)) {
            // Corrupt local data must not survive as a repeatedly launchable update.
            if (file.exists()) {
                boolean ignored = file.delete();
            }
            // Sets the flag before notifyFailed, which reads it to choose the corrupt message.
            prefs(ctx).edit()
                    .putBoolean(KEY_READY, false)
                    .putBoolean(KEY_FAILURE, true)
                    .apply();
            notifyFailed(ctx);
            return;
        }
        if (!isNewerPackage(ctx, file)) {
            // An older or identical package is stale data, not an installation failure,
            // so clear it without showing a failure action.
            clearDownload(ctx);
            return;
        }
        // READY is set only after both checks pass.
        prefs(ctx).edit().putBoolean(KEY_READY, true).apply();
        notifyReady(ctx);
    }

    public static boolean installReady(Context ctx) {
        // Re-checks the file at install time, since it may have changed after completion.
        if (!prefs(ctx).getBoolean(KEY_READY, false)) return false;
        File file = apkFile(ctx);
        if (!matches(file, prefs(ctx).getString(KEY_SHA256, ""))) {
            // Drops the ready flag and the id but keeps the checksum, so progress for it reads
            // NONE.
            prefs(ctx).edit().putBoolean(KEY_READY, false).putLong(KEY_DOWNLOAD_ID, -1).apply();
            return false;
        }
        if (!isNewerPackage(ctx, file)) {
            clearDownload(ctx);
            return false;
        }
        // Without the unknown-sources grant, opens that settings screen for this package and
        // returns false. The caller must call again once the grant is given.
        if (!canInstall(ctx)) {
            Intent permission = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            permission.setData(Uri.parse("package:" + ctx.getPackageName()));
            permission.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(permission);
            SystemPermissionHint.show(ctx, R.string.app_update_install_permission_hint);
            return false;
        }
        // The authority must match a FileProvider declared as packageName plus ".files" whose
        // paths cover this file. Otherwise getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(
                ctx, ctx.getPackageName() + ".files", file
        );
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI.
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ctx.startActivity(install);
        return true;
    }

    /**
     * Only an archive of this package with a higher version code than the installed
     * one counts as newer. Unreadable or package-mismatched archives are not treated
     * as ready.
     */
    private static boolean isNewerPackage(Context ctx, File file) {
        PackageManager pm = ctx.getPackageManager();
        // Returns false when the archive cannot be parsed or belongs to another package.
        PackageInfo info = pm.getPackageArchiveInfo(file.getAbsolutePath(), 0);
        if (info == null || !ctx.getPackageName().equals(info.packageName)) return false;
        // Uses getLongVersionCode from API 28 on and the int field before that. For example, an
        // archive at 282 passes and one at 281 does not.
        long downloadedCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode;
        return downloadedCode > 281L;
    }

    public static synchronized void discardObsoleteDownload(Context ctx) {
        long id = prefs(ctx).getLong(KEY_DOWNLOAD_ID, -1);
        String sha256 = prefs(ctx).getString(KEY_SHA256, "");
        // Any other phase, or no tracked id, skips the replay.
        if (id > 0 && downloadProgress(ctx, sha256).phase() == DownloadPhase.VERIFYING) {
            // A finished transfer whose completion was never handled is replayed through the
            // ordinary completion decision so a corrupt or superseded APK reaches its explicit
            // terminal state instead of remaining "verifying".
            onDownloadComplete(ctx, id);
        }
        // A ready file that no longer beats the installed version code is removed.
        if (prefs(ctx).getBoolean(KEY_READY, false)
                && !isNewerPackage(ctx, apkFile(ctx))) {
            clearDownload(ctx);
        }
    }

    private static void clearDownload(Context ctx) {
        // The id is read before the keys are removed so the job can still be cancelled.
        long id = prefs(ctx).getLong(KEY_DOWNLOAD_ID, -1);
        // Removes every key of the tracked download but keeps the policy, the ignored versions and
        // the prompt timestamp.
        prefs(ctx).edit()
                .remove(KEY_DOWNLOAD_ID)
                .remove(KEY_SHA256)
                .remove(KEY_READY)
                .remove(KEY_NOTIFIED_VERSION)
                .remove(KEY_URL)
                .remove(KEY_AUTOMATIC)
                .remove(KEY_FAILURE)
                .apply();
        if (id > 0) ctx.getSystemService(DownloadManager.class).remove(id);
        File file = apkFile(ctx);
        if (file.isFile() && !file.delete()) {
            Log.w(TAG, "无法删除已失效的更新包");
        }
        NotificationManager notifications = ctx.getSystemService(NotificationManager.class);
        // Cancels the ready, failed and available notices.
        notifications.cancel(4101);
        notifications.cancel(4102);
        notifications.cancel(4103);
    }

    public static boolean canInstall(Context ctx) {
        // Reports this app's per-app permission to request package installs.
        return ctx.getPackageManager().canRequestPackageInstalls();
    }

    public static void ensureChannel(Context ctx) {
        NotificationManager manager = ctx.getSystemService(NotificationManager.class);
        // Returns early when the channel exists, which leaves any settings the user has changed
        // untouched.
        if (manager.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL, ctx.getString(R.string.app_update_channel),
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(ctx.getString(R.string.app_update_channel_desc));
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
    }

    /** Checks both the app-wide notification switch and this app's dedicated update channel. */
    public static boolean notificationsEnabled(Context ctx) {
        if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) return false;
        NotificationChannel channel = ctx.getSystemService(NotificationManager.class)
                .getNotificationChannel(CHANNEL);
        // A missing channel counts as enabled, because it is created with default importance on
        // first use.
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * Shows the Android 13 POST_NOTIFICATIONS prompt when possible and otherwise
     * opens the dedicated update channel settings.
     */
    static void requestNotifications(final Activity activity) {
        // On API 33 and above, without the permission, this asks at runtime. The result goes to
        // the activity's permission callback with request code 4104.
        if (Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    4104);
            return;
        }
        // Creates the channel first so the settings screen has a channel to show.
        ensureChannel(activity);
        activity.startActivity(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID, CHANNEL));
    }

    /**
     * Notifies about a listed release, even before it is downloaded.
     */
    public static synchronized void notifyAvailable(Context ctx, AppReleaseDto release) {
        int version = release.versionCode();
        // Skips ignored releases, non-positive codes, a version already announced and disabled
        // notifications.
        if (isIgnored(ctx, release) || version <= 0
                || prefs(ctx).getInt(KEY_NOTIFIED_VERSION, 0) == version
                || !notificationsEnabled(ctx)) return;

        ensureChannel(ctx);
        Intent open = new Intent(ctx, SettingsActivity.class)
                .putExtra("check_update", true);
        PendingIntent content = PendingIntent.getActivity(
                ctx, 3, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The wording follows the tracked job's automatic flag and the current policy, and the
        // version name fills the text.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(ctx.getString(R.string.app_update_available_title))
                .setContentText(ctx.getString(
                        prefs(ctx).getBoolean(KEY_AUTOMATIC, false)
                                ? (networkPolicy(ctx) == NetworkPolicy.WIFI
                                        ? R.string.app_update_auto_wifi_notice
                                        : R.string.app_update_auto_notice)
                                : R.string.app_update_available_text,
                        release.versionName()))
                .setAutoCancel(true)
                .setContentIntent(content);
        try {
            ctx.getSystemService(NotificationManager.class)
                    .notify(4103, builder.build());
            // Recorded only after notify succeeds, so a SecurityException lets a later call retry.
            prefs(ctx).edit().putInt(KEY_NOTIFIED_VERSION, version).apply();
        } catch (SecurityException e) {
            Log.e(TAG, "更新通知权限不可用，未显示版本提醒", e);
        }
    }

    private static void notifyReady(Context ctx) {
        ensureChannel(ctx);
        // The ready notice replaces the available and failed notices.
        ctx.getSystemService(NotificationManager.class)
                .cancel(4103);
        ctx.getSystemService(NotificationManager.class)
                .cancel(4102);
        Intent open = new Intent(ctx, AppUpdateInstallActivity.class);
        // Request code 1 keeps this PendingIntent separate from the settings intent that uses code
        // 3.
        PendingIntent content = PendingIntent.getActivity(
                ctx, 1, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(ctx.getString(R.string.app_update_ready_title))
                .setContentText(ctx.getString(R.string.app_update_ready_text))
                .setAutoCancel(true)
                .setContentIntent(content);
        try {
            ctx.getSystemService(NotificationManager.class)
                    .notify(4101, builder.build());
        } catch (SecurityException e) {
            Log.w(TAG, "更新已准备好，通知权限未开启", e);
        }
    }

    private static void notifyFailed(Context ctx) {
        ensureChannel(ctx);
        ctx.getSystemService(NotificationManager.class)
                .cancel(4103);
        Intent open = new Intent(ctx, SettingsActivity.class)
                .putExtra("check_update", true);
        // Uses the same request code and intent as notifyAvailable, so both notices share one
        // PendingIntent, which FLAG_UPDATE_CURRENT refreshes.
        PendingIntent content = PendingIntent.getActivity(
                ctx, 3, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(ctx.getString(R.string.app_update_failed))
                .setContentText(ctx.getString(
                        prefs(ctx).getBoolean(KEY_FAILURE, false)
                                ? R.string.app_update_corrupt
                                : R.string.app_update_download_failed))
                .setContentIntent(content)
                .setAutoCancel(true);
        try {
            ctx.getSystemService(NotificationManager.class)
                    .notify(4102, builder.build());
        } catch (SecurityException e) {
            Log.w(TAG, "无法显示更新下载失败通知", e);
        }
    }

    private static SharedPreferences prefs(Context ctx) {
        // Every method reads and writes this one private file.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
