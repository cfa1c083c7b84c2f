/*
 * Sets up a graded essay review through the API: a batch, grade 4, one page, then submit. It opens
 * EssayReviewImageActivity, rewrites the overall comment in EssayReviewResultActivity, approves,
 * and checks the saved status and comment on the server. A fresh image page for the approved
 * review must offer sharing. Its chooser's ACTION_SEND intent must carry a FileProvider URI whose
 * file is non-empty in the cache's essay/exports directory. find() is a depth-first search for the
 * first view of a given class.
 */
package com.cyrotor.secretary.ui.essay;

import static com.cyrotor.secretary.SignedInApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.network.EssayReviewDto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

/**
 * A reviewed essay shows the stand-in's grading; the teacher rewrites the overall comment, approves
 * it, and shares the exported page images.
 */
@RunWith(RobolectricTestRunner.class)
public class EssayReviewImageActivityTest {
    @Test
    public void gradingIsEditedApprovedAndShared() throws Exception {
        var context = RuntimeEnvironment.getApplication();
        // FileProvider keeps the roots it first saw for the life of the JVM; each test's app has new directories.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        try (SignedInApp app = SignedInApp.start()) {
            var api = app.session.api();
            String batch = api.openEssayBatch("batch-1").id();
            String id = api.createEssayReview("review-1", batch).id();
            // The grade is chosen before the page is uploaded and the review submitted.
            api.selectEssayReviewGrade(id, 4);
            File page = File.createTempFile("page", ".png");
            Files.write(page.toPath(), EssayReviewDraftActivityTest.png(600, 800));
            api.uploadEssayReviewPage(id, "page-1", page);
            api.submitEssayReview(id);

            var image = Robolectric.buildActivity(EssayReviewImageActivity.class,
                    EssayReviewImageActivity.detailIntent(context, id)).setup().get();
            // The adjust button is enabled only once the graded result has loaded.
            await("result shown", () -> image.findViewById(R.id.essayImageAdjust).isEnabled());
            image.findViewById(R.id.essayImageAdjust).performClick();
            Intent edit = shadowOf(image).getNextStartedActivityForResult().intent;
            var result = Robolectric.buildActivity(EssayReviewResultActivity.class, edit).setup().get();
            await("grading loaded", () -> result.findViewById(R.id.essayResultOverallEdit).isEnabled());
            result.findViewById(R.id.essayResultOverallEdit).performClick();
            View editor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            EditText overall = find(editor, EditText.class);
            // The submitted review's overall comment opens with a note that one page image was
            // received.
            assertTrue(overall.getText().toString().startsWith("收到 1 页作文图片"));
            overall.setText("结构清楚，结尾再具体些。");
            // Done closes the comment editor; save then finishes the result page with its result.
            SignedInApp.find(editor, context.getString(R.string.done)).performClick();
            result.findViewById(R.id.essayResultSave).performClick();
            await("saved", result::isFinishing);
            // The result is relayed by hand so the image page reloads the edited grading.
            shadowOf(image).receiveResult(edit, Activity.RESULT_OK, shadowOf(result).getResultIntent());
            await("reloaded", () -> image.findViewById(R.id.essayImageApprove).isEnabled());
            image.findViewById(R.id.essayImageApprove).performClick();
            // Approving finishes the image page, after which the server record is read directly.
            await("approved", image::isFinishing);
            EssayReviewDto.Review saved = api.essayReview(id);
            assertEquals(EssayReviewDto.Status.APPROVED, saved.status());
            assertEquals("结构清楚，结尾再具体些。", saved.result().overall());

            var approved = Robolectric.buildActivity(EssayReviewImageActivity.class,
                    EssayReviewImageActivity.detailIntent(context, id)).setup().get();
            View share = approved.findViewById(R.id.essayImageShare);
            await("share offered", () -> share.isShown() && share.isEnabled());
            // Clearing earlier starts makes the next started activity the share chooser.
            shadowOf(approved).clearNextStartedActivities();
            share.performClick();
            Intent chooser = shadowOf(approved).getNextStartedActivity();
            // The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT.
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            Uri exported = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
            // The authority shows the file is shared through the app's FileProvider.
            assertEquals("com.cyrotor.secretary.files", exported.getAuthority());
            // The URI's last segment names the exported file in the cache's essay/exports
            // directory.
            assertTrue(new File(context.getCacheDir(), "essay/exports/" + exported.getLastPathSegment()).length() > 0);
        }
    }

    /**
     * Returns the view itself if it has the type, otherwise the first match among its children in
     * order, or null; the loop runs only when the view is a ViewGroup.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof android.view.ViewGroup group && i < group.getChildCount(); i++) {
            T found = find(group.getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
