/*
 * Shares an image that is only the PNG signature and two zero bytes, checks that the share
 * activity finishes with the queued toast, waits for an unread result and checks that it failed.
 * It then opens the result screen by id and checks that its dialog shows the result's message.
 */
package com.cyrotor.secretary.ui.life;

import static com.cyrotor.secretary.SignedInApp.await;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.session.ScreenshotLedgerResults;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A shared screenshot is uploaded by the worker and its result is shown. The stand-in reads no
 * entries from an image without text, so the result is its refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotLedgerShareActivityTest {
    @Test
    public void sharedScreenshotIsUploadedAndItsResultShown() throws Exception {
        var context = RuntimeEnvironment.getApplication();
        try (SignedInApp app = SignedInApp.start()) {
            File image = new File(context.getCacheDir(), "shot.png");
            // Ten bytes with no text chunk give no rows to read, which is why the result below is
            // expected to be FAILED.
            Files.write(image.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0});
            var share = Robolectric.buildActivity(ScreenshotLedgerShareActivity.class, new Intent(Intent.ACTION_SEND)
                    .setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image))).setup().get();
            // The share screen finishes once the upload is queued. The result arrives later, so it
            // is polled for separately.
            await("queued", share::isFinishing);
            assertEquals(context.getString(R.string.smart_ledger_queued), ShadowToast.getTextOfLatestToast());
            var results = new ScreenshotLedgerResults(app.session);
            // Polls the result store until the worker has recorded an outcome for the upload.
            await("the result", () -> !results.unread().isEmpty());
            ScreenshotLedgerResults.Item result = results.unread().get(0);
            assertEquals(ScreenshotLedgerResults.State.FAILED, result.state());
            // As the result's notification opens it.
            Robolectric.buildActivity(ScreenshotLedgerResultActivity.class,
                    ScreenshotLedgerResultActivity.intent(context, result.id())).setup();
            // The dialog's message is read from the platform's standard message view and must
            // match the stored message exactly.
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertEquals(result.message(), message.getText().toString());
        }
    }
}
