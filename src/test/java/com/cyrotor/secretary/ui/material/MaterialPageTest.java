/*
 * Adds a text, a link and a file material through MaterialActivity's import dialog and waits for
 * each to be listed. It then opens the text material's detail, asks the secretary in the
 * conversation window to revise it, and reopens the detail to see the revised text with both
 * versions listed. Finally it deletes the material through the more menu and a confirmation.
 * importForm opens the import dialog on a given source tab, and the hinted overloads find its
 * fields by hint. The detail's result intent is handed back to the list page by hand, and the
 * server is asked whether the material is gone.
 */
package com.cyrotor.secretary.ui.material;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.ui.home.ConversationWindowActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Text, link and file materials added on the list page are listed; one opens in detail, is revised by the
 * secretary into a second version beside the original, and is deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class MaterialPageTest {
    @Test
    public void addedMaterialsAreListedShownAndDeleted() throws Exception {
        // Both resources close in reverse order, so the activity controller closes before the
        // signed-in app.
        try (SignedInApp app = SignedInApp.start();
             var controller = Robolectric.buildActivity(MaterialActivity.class).setup()) {
            MaterialActivity page = controller.get();
            LinearLayout list = page.findViewById(R.id.materialList);
            // The name and text fields are found by their hints because the dialog's tabs share
            // one form.
            AlertDialog form = importForm(page, R.string.material_source_text);
            hinted(form, R.string.material_name_hint).setText("会议纪要");
            hinted(form, R.string.material_text_hint).setText("议题一\n议题三");
            form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            SignedInApp.await("text material listed", () -> SignedInApp.text(list, "会议纪要") != null);

            form = importForm(page, R.string.material_source_link);
            // Only the URL is given for a link; the wait below finds the row by the URL itself.
            hinted(form, R.string.material_url_hint).setText("https://example.org/a");
            form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            SignedInApp.await("link listed", () -> SignedInApp.text(list, "https://example.org/a") != null);

            // Confirming the file tab opens a document picker instead of uploading, so the file is
            // written before a result is delivered.
            importForm(page, R.string.material_source_file).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            File file = File.createTempFile("notes", ".txt");
            Files.writeString(file.toPath(), "文件内容");
            // The picker was started for a result, and its action must be ACTION_OPEN_DOCUMENT.
            Intent picker = shadowOf(page).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
            // Delivers the file's uri to the page as if the user had picked it in the picker.
            shadowOf(page).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            // A file: uri carries no display name, so the page names the upload material.txt.
            SignedInApp.await("file listed", () -> SignedInApp.text(list, "material.txt") != null);

            // Climbs from the matching text view up to the list's direct child, the row that
            // handles the click.
            View row = SignedInApp.text(list, "会议纪要");
            while (row.getParent() != list) row = (View) row.getParent();
            row.performClick();
            // The intent is kept both to rebuild the detail later and to return the deletion
            // result to the page.
            Intent open = shadowOf(page).getNextStartedActivity();
            MaterialDetailActivity detail = Robolectric.buildActivity(MaterialDetailActivity.class, open).setup().get();
            TextView body = detail.findViewById(R.id.contentText);
            SignedInApp.await("detail text", () -> body.getText().toString().equals("议题一\n议题三"));
            detail.findViewById(R.id.editButton).performClick();
            ConversationWindowActivity secretary = Robolectric.buildActivity(ConversationWindowActivity.class,
                    shadowOf(detail).getNextStartedActivity()).setup().get();
            EditText ask = secretary.findViewById(R.id.askInput);
            ask.append("把议题三改成年终总结");
            secretary.findViewById(R.id.sendAskButton).performClick();
            // The result card appears once the secretary's revision has come back.
            SignedInApp.await("material revised", () -> secretary.findViewById(R.id.resultCard) != null);

            // The detail is built again from the same intent so it loads the material afresh, now
            // with its second version.
            detail = Robolectric.buildActivity(MaterialDetailActivity.class, open).setup().get();
            TextView revised = detail.findViewById(R.id.contentText);
            View versionsHead = detail.findViewById(R.id.versionsHead);
            // The versions head shows once both versions are listed.
            SignedInApp.await("new version shown", () -> revised.getText().toString().equals("议题一\n年终总结")
                    && versionsHead.isShown());
            // Expands the version list so its rows can be counted and tapped.
            versionsHead.performClick();
            LinearLayout versions = detail.findViewById(R.id.versionList);
            assertEquals(3, versions.getChildCount()); // two rows and the divider between them
            // Choosing the original version must bring back the first text, so the revision did
            // not replace it.
            SignedInApp.text(versions, detail.getString(R.string.material_version_original)).performClick();
            SignedInApp.await("original still there", () -> revised.getText().toString().equals("议题一\n议题三"));
            // The more button opens a menu dialog. Its delete item opens a confirmation, whose
            // positive button deletes the material.
            detail.findViewById(R.id.moreButton).performClick();
            SignedInApp.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                    detail.getString(R.string.material_delete)).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            SignedInApp.await("deleted", detail::isFinishing);
            // Robolectric does not pass results between activities, so the detail's result intent
            // is delivered to the page by hand. That is what makes the row disappear.
            shadowOf(page).receiveResult(open, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
            assertNull(SignedInApp.text(list, "会议纪要"));
            // The server lookup by that name must also come back empty, not just the list.
            assertTrue(app.session.api().materials("会议纪要", null, null).isEmpty());
        }
    }

    /**
     * Opens the import dialog and selects the tab whose label is the given string resource. It
     * returns the dialog with that tab active.
     */
    private static AlertDialog importForm(MaterialActivity page, int tab) {
        page.findViewById(R.id.importButton).performClick();
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(android.os.Looper.getMainLooper()).idle(); // the form wires its tabs once shown
        SignedInApp.text(form.getWindow().getDecorView(), page.getString(tab)).performClick();
        return form;
    }

    private static EditText hinted(AlertDialog form, int hint) {
        // The hint resource is resolved through the dialog's own context, and the search covers
        // the dialog's whole window.
        return hinted(form.getWindow().getDecorView(), form.getContext().getString(hint));
    }

    private static EditText hinted(View view, String hint) {
        // Depth-first search for the first EditText whose hint text equals hint. Fields without a
        // hint are skipped, and null is returned when nothing matches.
        if (view instanceof EditText field && field.getHint() != null && hint.equals(field.getHint().toString())) return field;
        for (int i = 0; view instanceof ViewGroup group && i < group.getChildCount(); i++) {
            EditText found = hinted(group.getChildAt(i), hint);
            if (found != null) return found;
        }
        return null;
    }
}
