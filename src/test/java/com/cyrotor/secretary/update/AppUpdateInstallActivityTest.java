/*
 * Publishes a release on the backend and lets SettingsActivity start the app's download through
 * DownloadManager. The test then plays the system's part: it fetches the file from the request's
 * URI and broadcasts completion. Finally it opens the notification's content intent into
 * AppUpdateInstallActivity and checks that the activity hands a package-install view intent to the
 * system and finishes. Shadows of DownloadManager, NotificationManager and PackageManager act as
 * the system throughout.
 */
package com.cyrotor.secretary.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.ui.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A release on the server is downloaded quietly when the app comes forward; once the download is
 * verified, its notice opens the install step, which hands the package to the system installer.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateInstallActivityTest {
    @Test
    public void downloadedReleaseGoesToTheInstaller() throws Exception {
        var context = RuntimeEnvironment.getApplication();
        // This enqueue runs before the session starts, so the app's own request gets id 1, the id
        // read and broadcast later.
        DownloadManager system = context.getSystemService(DownloadManager.class);
        // Real download ids start at 1, Robolectric's at 0: another app's download takes 0.
        system.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/other")));
        // The release package comes from a test resource, and its bytes are handed to the backend.
        try (SignedInApp app = SignedInApp.start(); InputStream apk = getClass().getResourceAsStream("secretary-282.apk")) {
            app.backend.publishRelease(282, "2.8.2", "修复已知问题", false, apk.readAllBytes());
            // Building SettingsActivity is the only trigger; the app queues the download by
            // itself.
            Robolectric.buildActivity(SettingsActivity.class).setup();
            ShadowDownloadManager downloads = shadowOf(system);
            var notices = shadowOf(context.getSystemService(NotificationManager.class));
            // Two requests means the pre-queued one plus the app's; the notification with id 4103
            // must also have been posted.
            SignedInApp.await("download queued and announced", () -> downloads.getRequestCount() == 2 && notices.getNotification(4103) != null);

            // The system fetches the package from where the release names it and reports it done.
            var request = shadowOf(downloads.getRequest(1));
            // The file is fetched from the URI the app gave the request, so its bytes come from
            // the backend's release.
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Path file = Path.of(request.getDestination().getPath());
                // The destination's parent directory is created first so the write does not fail
                // on a missing folder.
                Files.createDirectories(file.getParent());
                Files.write(file, in.readAllBytes());
            }
            // The request is marked successful before the completion broadcast is sent.
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            // The broadcast is limited to the app's package and carries id 1, the app's own
            // download.
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .setPackage(context.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
            // Idling the main looper delivers the broadcast, and notification 4101 must exist
            // right after it, with no further waiting.
            shadowOf(Looper.getMainLooper()).idle();
            Notification ready = notices.getNotification(4101);
            assertNotNull("ready notice at once", ready);

            // With install requests allowed, the install activity is expected to start the
            // installer directly.
            shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
            // getSavedIntent reads the intent wrapped in the notification's PendingIntent, and
            // that intent builds the install activity.
            Intent open = shadowOf(ready.contentIntent).getSavedIntent();
            var install = Robolectric.buildActivity(AppUpdateInstallActivity.class, open).setup().get();
            // The started intent must be an ACTION_VIEW of the package-archive type with a content
            // URI under the app's files authority, and the install activity must finish after
            // handing off.
            Intent installer = shadowOf(install).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, installer.getAction());
            assertEquals("application/vnd.android.package-archive", installer.getType());
            assertEquals("com.cyrotor.secretary.files", installer.getData().getAuthority());
            assertTrue(install.isFinishing());
        }
    }
}
