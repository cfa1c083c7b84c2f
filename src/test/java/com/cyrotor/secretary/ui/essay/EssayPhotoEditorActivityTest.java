/*
 * Rotates an uploaded essay page in the photo editor and checks that the draft replaces the
 * server's page with the edited one. The review and its 600 by 800 page are set up through the
 * API, then the draft is opened and its edit action starts EssayPhotoEditorActivity. After
 * rotating and saving, the editor's result is handed back to the draft by hand. The test passes
 * once the server holds exactly one page sized 800 by 600. Native graphics mode lets the crop view
 * really draw.
 */
package com.cyrotor.secretary.ui.essay;

import static com.cyrotor.secretary.SignedInApp.await;
import static com.cyrotor.secretary.SignedInApp.find;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

/** A saved draft page is rotated in the photo editor; the draft puts the edited page on the server in its place. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EssayPhotoEditorActivityTest {
    @Test
    public void rotatedPageReplacesTheDraftPage() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            var api = app.session.api();
            // The review is created inside a newly opened batch, which it needs.
            String id = api.createEssayReview("review-1", api.openEssayBatch("batch-1").id()).id();
            File page = File.createTempFile("page", ".png");
            Files.write(page.toPath(), EssayReviewDraftActivityTest.png(600, 800));
            api.uploadEssayReviewPage(id, "page-1", page);

            var draft = Robolectric.buildActivity(EssayReviewDraftActivity.class,
                    EssayReviewDraftActivity.draftInput(RuntimeEnvironment.getApplication(), id)).setup().get();
            String edit = draft.getString(R.string.essay_review_photo_edit);
            // The edit action appears only after the draft has loaded its page.
            await("page loaded", () -> find(draft.findViewById(R.id.essayDraftPages), edit) != null);
            find(draft.findViewById(R.id.essayDraftPages), edit).performClick();
            // The request intent is kept to relay the editor's result against it.
            Intent open = shadowOf(draft).getNextStartedActivityForResult().intent;
            var editor = Robolectric.buildActivity(EssayPhotoEditorActivity.class, open).setup().get();
            editor.findViewById(R.id.essayPhotoRotate).performClick();
            // The screen draws the turned photo (the crop is measured on screen); Robolectric draws nothing by itself.
            View shown = editor.findViewById(R.id.essayCropContainer);
            shown.draw(new Canvas(Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888)));
            editor.findViewById(R.id.essayPhotoCropSave).performClick();
            await("edit saved", editor::isFinishing);
            // Robolectric does not deliver results by itself; passing the editor's result lets the
            // draft upload the edited page.
            shadowOf(draft).receiveResult(open, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
            await("rotated page on the server", () -> {
                try {
                    var pages = api.essayReview(id).pages();
                    // Exactly one page, with width and height swapped from 600 by 800, shows the
                    // rotated page replaced the old one rather than being added.
                    return pages.size() == 1 && pages.get(0).width() == 800 && pages.get(0).height() == 600;
                } catch (Exception e) {
                    // An API failure is rethrown as an AssertionError instead of counting as not
                    // done yet.
                    throw new AssertionError(e);
                }
            });
        }
    }
}
