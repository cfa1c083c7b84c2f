package com.cyrotor.secretary.ui.conversion;

import static com.cyrotor.secretary.SignedInApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/** The conversion tool, picked on the tools tab, uploads a picked image and then lists the job. */
@RunWith(RobolectricTestRunner.class)
public class FileConversionPageTest {
    @Test
    public void pickedFileIsUploadedAndListed() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            home.findViewById(R.id.navTools).performClick();
            home.findViewById(R.id.navTools).performClick();
            View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            ((View) SignedInApp.text(picker, home.getString(R.string.tool_conversion)).getParent()).performClick();
            home.findViewById(R.id.conversionAdd).performClick();
            Intent create = shadowOf(home).getNextStartedActivityForResult().intent;
            FileConversionCreateActivity form = Robolectric.buildActivity(FileConversionCreateActivity.class, create).setup().get();

            Robolectric.setupContentProvider(Picked.class, "picked");
            Uri uri = Uri.parse("content://picked/scan.png");
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
            shadowOf(form.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
            form.findViewById(R.id.conversionPickFiles).performClick();
            Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
            shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
            await("file copied", () -> SignedInApp.text(form.findViewById(R.id.conversionInputRows), "1. scan.png") != null);
            form.findViewById(R.id.conversionSubmit).performClick();
            await("uploaded", form::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

            shadowOf(home).receiveResult(create, Activity.RESULT_OK, null);
            View rows = home.findViewById(R.id.conversionRows);
            await("job listed", () -> SignedInApp.text(rows, "scan.png") != null);
            assertNotNull(SignedInApp.text(rows, "PNG → JPG · 转换失败"));
        }
    }

    /** The document provider behind the picker: it names each picked file (its bytes are registered above). */
    public static class Picked extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{uri.getLastPathSegment(), null});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }
}
