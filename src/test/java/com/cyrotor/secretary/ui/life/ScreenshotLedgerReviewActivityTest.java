/*
 * Builds a PNG whose text chunk holds three ledger rows dated today and shares it to
 * ScreenshotLedgerShareActivity. It then waits for the unread result, opens its result screen and
 * from there the review. One row is unpicked and the other two are confirmed. The ledger month
 * must then show only the two confirmed amounts, which ties the share, the result store, the
 * review and the hub together in that order.
 */
package com.cyrotor.secretary.ui.life;

import static com.cyrotor.secretary.SignedInApp.await;
import static com.cyrotor.secretary.ui.life.LifeHubPageTest.find;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.session.ScreenshotLedgerResults;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rows read from a shared screenshot are picked in the review, and those confirmed show in the ledger month. */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotLedgerReviewActivityTest {
    @Test
    public void pickedRowsAreSavedAndShownInTheLedger() throws Exception {
        var context = RuntimeEnvironment.getApplication();
        try (SignedInApp app = SignedInApp.start()) {
            // A PNG whose text chunk holds the rows (the stand-in reads no pixels).
            String today = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString();
            // The chunk payload is a keyword, the empty fields and separators that come before
            // iTXt text, and then three lines. Each line holds a date, an optional time, a name
            // and a signed amount.
            byte[] text = ("Description\0\0\0\0\0" + today + " 午饭 -25\n" + today + " 12:30 奶茶 -12\n"
                    + today + " 打车 -18.5").getBytes(StandardCharsets.UTF_8);
            File image = new File(context.getCacheDir(), "rows.png");
            // The buffer size is 20 plus the text: 8 signature bytes, 4 for the length, 4 for the
            // chunk type and 4 for the trailing int. ByteBuffer writes the ints big-endian, as PNG
            // uses.
            Files.write(image.toPath(), ByteBuffer.allocate(20 + text.length).put(new byte[]{(byte) 0x89, 'P', 'N', 'G',
                    '\r', '\n', 0x1a, '\n'}).putInt(text.length).put("iTXt".getBytes()).put(text).putInt(0).array());
            Robolectric.buildActivity(ScreenshotLedgerShareActivity.class, new Intent(Intent.ACTION_SEND)
                    .setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image))).setup();
            var results = new ScreenshotLedgerResults(app.session);
            await("the result", () -> !results.unread().isEmpty());
            // Only one screenshot was shared, so the first unread result is the one this test
            // made.
            var result = Robolectric.buildActivity(ScreenshotLedgerResultActivity.class,
                    ScreenshotLedgerResultActivity.intent(context, results.unread().get(0).id())).setup().get();
            // The result screen starts the review itself; the recorded intent is used to build it.
            var review = Robolectric.buildActivity(ScreenshotLedgerReviewActivity.class,
                    shadowOf(result).getNextStartedActivity()).setup().get();
            View root = review.getWindow().getDecorView();
            // The confirm label counts the picked rows. A count of 3 means every read row starts
            // picked.
            await("the rows", () -> find(root, context.getString(R.string.smart_ledger_review_confirm, 3)) != null);
            // The review shows amounts with a different minus sign and two decimals. Tapping this
            // row unpicks it.
            find(root, "奶茶 −¥12.00").performClick();
            // After the tap the label counts 2, and that button saves only the picked rows.
            find(root, context.getString(R.string.smart_ledger_review_confirm, 2)).performClick();
            await("confirmed", review::isFinishing);
            var hub = Robolectric.buildActivity(LifeHubActivity.class, new Intent(context, LifeHubActivity.class)
                    .putExtra(LifeHubActivity.EXTRA_MODE, "LEDGER")).setup().get();
            View page = hub.getWindow().getDecorView();
            // Both confirmed amounts must appear, in the hub's own format without trailing zeros.
            await("the saved rows", () -> find(page, "-¥25") != null && find(page, "-¥18.5") != null);
            // The unpicked row must not have been saved.
            assertNull(find(page, "-¥12"));
        }
    }
}
