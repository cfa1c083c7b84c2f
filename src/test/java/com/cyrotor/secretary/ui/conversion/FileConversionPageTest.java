package com.cyrotor.secretary.ui.conversion;

import static com.cyrotor.secretary.SignedInApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.ui.home.HomeActivity;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/**
 * The conversion tool, picked on the tools tab: picked files are uploaded, the job is listed, and a
 * finished one is saved where the user picks.
 */
@RunWith(RobolectricTestRunner.class)
public class FileConversionPageTest {
    @Test
    public void imagesBecomeOnePdfAndAPdfPageAJpeg() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            HomeActivity home = conversions();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // A blank 40 by 30 PNG is enough; the same bytes serve as both pages.
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB), "png", png);
            // A null target keeps the first format offered; the job row names both files joined by
            // 、.
            convert(home, null, "scan1.png、scan2.png", file("scan1.png", png.toByteArray()), file("scan2.png", png.toByteArray()));
            try (PDDocument pdf = Loader.loadPDF(save(home, "scan1.png、scan2.png", "application/pdf"))) {
                // One PDF page per picked image, so two images give two pages.
                assertEquals(2, pdf.getNumberOfPages());
            }

            ByteArrayOutputStream report = new ByteArrayOutputStream();
            // Builds a one-page PDF with a single line of Helvetica text in memory, to serve as
            // the picked report.
            try (PDDocument pdf = new PDDocument()) {
                PDPage page = new PDPage();
                pdf.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    content.beginText();
                    content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
                    content.showText("Quarterly report");
                    content.endText();
                }
                pdf.save(report);
            }
            // "JPG" picks that target explicitly instead of the first offered.
            convert(home, "JPG", "report.pdf", file("report.pdf", report.toByteArray()));
            byte[] jpeg = save(home, "report.pdf", "image/jpeg");
            // The format is read from the saved bytes by ImageIO's readers, not taken from the
            // declared MIME type.
            assertEquals("JPEG", ImageIO.getImageReaders(ImageIO.createImageInputStream(new ByteArrayInputStream(jpeg))).next().getFormatName());
        }
    }

    @Test
    public void pickedWordFileFailsWithItsMessage() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            HomeActivity home = conversions();
            convert(home, null, "report.docx", file("report.docx", "a Word document".getBytes()));
            View rows = home.findViewById(R.id.conversionRows);
            // The failed job's row shows the conversion direction with its failure, and the
            // server's message as its own text.
            assertNotNull(SignedInApp.text(rows, "Word → PDF · 转换失败"));
            assertNotNull(SignedInApp.text(rows, "本机服务替身没有 Word 转换器，Word 与 PDF 不能互转"));
        }
    }

    /** The home screen with the conversion tool opened from the tools tab. */
    private static HomeActivity conversions() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Idling lets home finish its initial work before the tab is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.navTools).performClick();
        home.findViewById(R.id.navTools).performClick();
        // The tool picker is the latest dialog once the tools tab has been clicked twice; the
        // parent of the tool's label is clicked because text() finds the label itself.
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((View) SignedInApp.text(picker, home.getString(R.string.tool_conversion)).getParent()).performClick();
        // Registers Picked under the "picked" authority that file() puts in its URIs, so the
        // form's name queries reach it.
        Robolectric.setupContentProvider(Picked.class, "picked");
        return home;
    }

    /** A picked document, named by its last segment, that reads as bytes. */
    private static Uri file(String name, byte[] bytes) {
        // The last segment doubles as the display name Picked reports for this URI.
        Uri uri = Uri.parse("content://picked/" + name);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        return uri;
    }

    /** Adds a conversion of the picked files (to target, or the first one offered) and waits for its row. */
    private static void convert(HomeActivity home, String target, String listed, Uri... files) throws Exception {
        home.findViewById(R.id.conversionAdd).performClick();
        // The request intent is kept so the form's result can be delivered back against it.
        Intent create = shadowOf(home).getNextStartedActivityForResult().intent;
        FileConversionCreateActivity form = Robolectric.buildActivity(FileConversionCreateActivity.class, create).setup().get();
        form.findViewById(R.id.conversionPickFiles).performClick();
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // files[0] seeds the ClipData and the rest are added as items, so at least one file must
        // be passed or this throws.
        ClipData picked = ClipData.newRawUri("", files[0]);
        for (int i = 1; i < files.length; i++) picked.addItem(new ClipData.Item(files[i]));
        Intent chosen = new Intent();
        chosen.setClipData(picked);
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, chosen);
        // Input rows are numbered from 1; for two files the wait is for "2. scan2.png", which
        // shows once the last pick has been copied.
        await("files copied", () -> SignedInApp.text(form.findViewById(R.id.conversionInputRows), files.length + ". " + files[files.length - 1].getLastPathSegment()) != null);
        if (target != null) SignedInApp.text(form.findViewById(R.id.conversionTargets), target).performClick();
        form.findViewById(R.id.conversionSubmit).performClick();
        // The form finishes once its upload is done; its result code must be RESULT_OK.
        await("uploaded", form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // Robolectric does not deliver results by itself, so the form's result is handed to home
        // here to make it refresh its rows.
        shadowOf(home).receiveResult(create, Activity.RESULT_OK, null);
        // The upload's own row gives way to the job the server listed.
        View rows = home.findViewById(R.id.conversionRows);
        String uploading = home.getString(R.string.conversion_resume_upload);
        // Both must hold: the job's name is listed and the resume-upload text is gone, meaning the
        // server's job replaced the local upload row.
        await("job listed", () -> SignedInApp.text(rows, listed) != null && SignedInApp.text(rows, uploading) == null);
    }

    /** Saves the listed job's result from its row to a document of the offered type, and answers its bytes. */
    private static byte[] save(HomeActivity home, String listed, String type) throws Exception {
        ((View) SignedInApp.text(home.findViewById(R.id.conversionRows), listed).getParent().getParent()).performClick();
        // Clicking the job row starts a create-document request whose MIME type must match the
        // expected output.
        Intent create = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(type, create.getType());
        Uri uri = Uri.parse("content://picked/saved");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Whatever the app writes to this URI lands in the in-memory stream.
        shadowOf(home.getContentResolver()).registerOutputStream(uri, saved);
        shadowOf(home).receiveResult(create, Activity.RESULT_OK, new Intent().setData(uri));
        // The copy runs in the background; the wait ends once any byte has been written.
        await("file saved", () -> saved.size() > 0);
        return saved.toByteArray();
    }

    /** The document provider behind the picker: it names each picked file (its bytes are registered above). */
    public static class Picked extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers one row with the name from the URI's last segment and a null size, whatever
         * columns, selection or order are asked for.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{uri.getLastPathSegment(), null});
            return cursor;
        }
        /**
         * The remaining operations return null or zero; only queries are served.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }
}
