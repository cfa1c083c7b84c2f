/*
 * Follows a new essay from the tools tab to its batch. The essay tool's new button opens
 * EssayReviewDraftActivity, a grade is chosen, and one gallery image is returned as the picked
 * photo. Ending the batch finishes the draft, whose result is relayed to home. The test then waits
 * for the batch row's count, opens EssayBatchActivity, and checks that the review-ready record
 * opens EssayReviewImageActivity. png() builds the blank images this and the other essay tests
 * upload.
 */
package com.cyrotor.secretary.ui.essay;

import static com.cyrotor.secretary.SignedInApp.await;
import static com.cyrotor.secretary.SignedInApp.find;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.ui.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/** A new essay is photographed from the gallery, sent for review, and shows in its day's batch. */
@RunWith(RobolectricTestRunner.class)
public class EssayReviewDraftActivityTest {
    @Test
    public void pickedPagesAreReviewedAndListedInTheBatch() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            var home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            // Idling lets home settle before the tools tab is clicked twice to bring up the tool
            // picker.
            shadowOf(Looper.getMainLooper()).idle();
            home.findViewById(R.id.navTools).performClick();
            home.findViewById(R.id.navTools).performClick();
            find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), home.getString(R.string.tool_essay)).performClick();
            home.findViewById(R.id.essayReviewNew).performClick();
            Intent input = shadowOf(home).getNextStartedActivityForResult().intent;
            var draft = Robolectric.buildActivity(EssayReviewDraftActivity.class, input).setup().windowFocusChanged(true).get();
            // The grade choice arrives as a dialog with the capture screen; "三年级" is the grade
            // picked.
            await("camera with the grade choice", () -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "三年级") != null);
            find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "三年级").performClick();

            draft.findViewById(R.id.essayCaptureGallery).performClick();
            Intent pick = shadowOf(draft).getNextStartedActivityForResult().intent;
            Uri uri = Uri.parse("content://photos/page1.png");
            // The gallery result's URI reads as a 600 by 800 PNG registered with the draft's
            // content resolver.
            shadowOf(draft.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png(600, 800)));
            shadowOf(draft).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
            // Next is enabled only after the picked page has been taken in.
            await("page taken", () -> draft.findViewById(R.id.essayCaptureNext).isEnabled());
            draft.findViewById(R.id.essayCaptureNext).performClick();
            draft.findViewById(R.id.essayCaptureEnd).performClick();
            await("batch ended", draft::isFinishing);

            // Results are not delivered by Robolectric, so the draft's result intent is passed to
            // home by hand.
            shadowOf(home).receiveResult(input, Activity.RESULT_OK, shadowOf(draft).getResultIntent());
            View list = home.findViewById(R.id.essayReviewRows);
            // The capture queue uploads and submits in the background; the batch then counts one essay, none pending.
            String summary = home.getString(R.string.essay_batch_history_count, 1);
            await("batch listed", () -> find(list, summary) != null);
            ((ViewGroup) list).getChildAt(0).performClick();
            // Clicking the batch row starts EssayBatchActivity, built here from that started
            // intent.
            var batch = Robolectric.buildActivity(EssayBatchActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
            View records = batch.findViewById(R.id.essayReviewRows);
            // The batch lists its only essay as "作文 1" once it has loaded.
            await("record listed", () -> find(records, "作文 1") != null);
            ((View) find(records, draft.getString(R.string.essay_review_status_review_ready)).getParent()).performClick();
            Intent opened = shadowOf(batch).getNextStartedActivity();
            // The review-ready record's row opens the image page for that review.
            assertEquals(EssayReviewImageActivity.class.getName(), opened.getComponent().getClassName());
        }
    }

    /**
     * Encodes a PNG of the given size whose pixels are left at zero, so it is all black; other
     * essay tests in this package reuse it.
     */
    static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
