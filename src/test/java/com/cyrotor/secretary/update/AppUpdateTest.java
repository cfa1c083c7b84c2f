/*
 * Robolectric tests for AppUpdate's download bookkeeping. The constructor writes a short byte
 * payload into the cache, takes its SHA-256 in upper case and enqueues one tracked download with
 * that checksum, so each test starts from one known download id. complete() sets that request's
 * DownloadManager status, writes the given bytes where apkFile points, runs onDownloadComplete and
 * reads the state back by checksum. The status and the file must both be in place before
 * onDownloadComplete runs. Tests then check the state, the corrupt flag, whether the file survives
 * and whether notification 4102 was posted.
 */
package com.cyrotor.secretary.update;

import static android.app.DownloadManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.net.Uri;
import com.cyrotor.secretary.update.AppUpdate.DownloadState;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    final android.app.Application c = RuntimeEnvironment.getApplication();
    final DownloadManager dm = c.getSystemService(DownloadManager.class);
    final byte[] apk = "not a package".getBytes();
    final String sha;
    final long id;

    public AppUpdateTest() throws Exception {
        // An unrelated request is enqueued first, so the id that AppUpdate.enqueue gets back is
        // not the manager's first one.
        dm.enqueue(new Request(Uri.parse("http://h/o")));
        File f = new File(c.getCacheDir(), "a");
        Files.write(f.toPath(), apk);
        sha = AppUpdate.sha256(f).toUpperCase();
        id = AppUpdate.enqueue(c, "http://h/a", sha);
    }

    DownloadState complete(int status, byte[] content) throws Exception {
        // The status goes on the shadow of the tracked request, which is what onDownloadComplete
        // sees for that id.
        shadowOf(shadowOf(dm).getRequest(id)).setStatus(status);
        // apkFile's parent directory may not exist yet. Files.write would throw
        // NoSuchFileException without it.
        AppUpdate.apkFile(c).getParentFile().mkdirs();
        Files.write(AppUpdate.apkFile(c).toPath(), content);
        AppUpdate.onDownloadComplete(c, id);
        return AppUpdate.downloadState(c, sha);
    }

    /**
     * True when any notification is posted under id 4102.
     */
    boolean failNotice() { return shadowOf(c.getSystemService(NotificationManager.class)).getNotification(4102) != null; }

    @Test
    public void onlyAHigherVersionCodeIsNewer() {
        assertTrue(AppUpdate.isNewer(281, 282));
        assertFalse(AppUpdate.isNewer(281, 281));
    }

    @Test
    public void badChecksumKeepsDownload() {
        // A checksum of "12" makes enqueue throw, and the download that was already tracked stays
        // tracked.
        assertThrows(IllegalArgumentException.class, () -> AppUpdate.enqueue(c, "http://h/b", "12"));
        assertTrue(AppUpdate.isTracked(c, id));
    }

    @Test
    public void failedTransferIsNotCorrupt() throws Exception {
        assertEquals(DownloadState.FAILED, complete(STATUS_FAILED, apk));
        assertFalse(AppUpdate.downloadProgress(c, sha).corrupt());
        assertTrue(failNotice());
    }

    @Test
    public void mismatchIsCorruptAndDeleted() throws Exception {
        assertEquals(DownloadState.FAILED, complete(STATUS_SUCCESSFUL, "x".getBytes()));
        assertTrue(AppUpdate.downloadProgress(c, sha).corrupt());
        // Passes only when the file is gone and the failure notice was posted.
        assertFalse(AppUpdate.apkFile(c).exists() || !failNotice());
    }

    @Test
    public void noNewerPackageIsClearedQuietly() throws Exception {
        assertEquals(DownloadState.NONE, complete(STATUS_SUCCESSFUL, apk));
        // The bytes match the checksum, yet the state is NONE: the file is deleted and no failure
        // notice is posted.
        assertFalse(AppUpdate.apkFile(c).exists() || failNotice());
    }
}
