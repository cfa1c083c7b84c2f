/*
 * Walks a notice from the editor through the notice tool's list, detail screen, display page and
 * preview image. It then signs a computer in by scanning a QR image. Native graphics mode lets
 * real images be drawn for the preview and the scan. In place of a camera, qr makes a PNG that is
 * fed to the scan screen through the content resolver.
 */
package com.cyrotor.secretary.ui.notice;

import static com.cyrotor.secretary.SignedInApp.await;
import static com.cyrotor.secretary.SignedInApp.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.ui.home.HomeActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/** A notice written in the editor is listed on the notice tool, opens with its preview, shows on the display page, and a QR image signs a computer in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoticePageTest {
    @Test
    public void writtenNoticeIsListedPreviewedAndAComputerSignsIn() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            var home = Robolectric.buildActivity(HomeActivity.class).setup();
            // Idling lets the home screen finish its first load before the tabs are clicked.
            shadowOf(Looper.getMainLooper()).idle();
            home.get().findViewById(R.id.navTools).performClick();
            // The tools tab is clicked a second time because the next line expects a dialog that
            // lists the notice tool.
            home.get().findViewById(R.id.navTools).performClick();
            // The tool is picked by its string resource, so the test does not depend on literal
            // text.
            find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), home.get().getString(R.string.tool_notice)).performClick();
            home.get().findViewById(R.id.conversionAdd).performClick();
            var editor = Robolectric.buildActivity(NoticeEditorActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup().get();
            View form = editor.getWindow().getDecorView();
            ((EditText) find(form, "通知标题输入")).setText("停水通知");
            ((EditText) find(form, "通知正文输入")).setText("明天上午九点到十一点停水。");
            find(form, "发送并审核").performClick();
            await("sent", editor::isFinishing);

            home.pause().resume();
            View list = home.get().findViewById(R.id.conversionRows);
            await("listed", () -> find(list, "停水通知") != null);
            ((View) find(list, "停水通知").getParent().getParent()).performClick();
            var shownDetail = Robolectric.buildActivity(NoticeDetailActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup();
            var detail = shownDetail.get();
            View page = detail.getWindow().getDecorView();
            await("shown with its preview", () -> find(page, "通知展示预览") != null);
            String address = ((TextView) find(page, "通知展示网址")).getText().toString();
            assertTrue(address.contains("/notices/portal/"));
            // A computer opens the display page: the sent notice is shown there, and the app then shows it as displayed.
            assertTrue(SignedInApp.off(() -> new String(new URL(address).openStream().readAllBytes(), StandardCharsets.UTF_8)).contains("停水通知"));
            // Pausing and resuming reloads the detail, so the status that the fetch above changed
            // to 正在展示 can show.
            shownDetail.pause().resume();
            await("displayed", () -> ((TextView) find(page, "通知审核进度")).getText().toString().startsWith("正在展示"));
            find(page, "通知展示预览").performClick();
            var preview = Robolectric.buildActivity(NoticePreviewActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
            // A drawable being set marks the preview image as loaded.
            await("preview image", () -> ((ImageView) find(preview.getWindow().getDecorView(), "可缩放通知预览")).getDrawable() != null);

            // No camera here: the QR code comes as a picked image.
            var scan = Robolectric.buildActivity(NoticeScanActivity.class).setup().get();
            scan.findViewById(R.id.actionButton).performClick();
            Intent pick = shadowOf(scan).getNextStartedActivityForResult().intent;
            // The URI is only a key, because the registered stream below is what the resolver
            // returns for it.
            Uri uri = Uri.parse("content://photos/qr.png");
            shadowOf(scan.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(
                    qr("allsec://notice-login?id=" + "a".repeat(43))));
            // The picked image is handed back the way the picker would return it.
            shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
            View steps = scan.getWindow().getDecorView();
            await("verification code", () -> find(steps, "确认登录") != null);
            find(steps, "确认登录").performClick();
            await("signed in", scan::isFinishing);
        }
    }

    /**
     * Encodes text as a 240 by 240 QR matrix and paints set cells black and the rest white. It
     * returns the image as PNG bytes written by ImageIO.
     */
    private static byte[] qr(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 240; x++) for (int y = 0; y < 240; y++) image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
