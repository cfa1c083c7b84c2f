/*
 * Signs a computer in to receive notices by reading a QR code, either live from the camera or from
 * an image the user picks. Both paths end in acceptCode, which keeps only a strictly formed allsec
 * link id as the challenge. A non-empty challenge drives load, which fetches a verification code
 * and shows a confirm card; confirming approves the login and finishes. The challenge field is the
 * shared state: empty means the scanner is showing, and it is saved so a recreated activity
 * reloads instead of rescanning. The camera field holds the one live preview, which closeCamera
 * pauses and drops.
 */
package com.cyrotor.secretary.ui.notice;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.CameraAccess;
import com.cyrotor.secretary.ui.ExternalActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

/** 通知展示登录：相机扫码并识别手机相册二维码图片，两条路径均只接受通知展示登录 allsec 链接。 */
public final class NoticeScanActivity extends NoticeActivity {
    /**
     * Request code that onActivityResult matches to recognise the image picker's result.
     */
    private static final int PICK_QR = 846;
    /**
     * Upper bound on bytes read from a picked image: 5 * 1024 * 1024 = 5,242,880.
     */
    private static final int MAX_QR_BYTES = 5 * 1024 * 1024;
    /**
     * Registered as a field initialiser because the Activity Result API requires registration
     * before the activity starts.
     */
    private final ActivityResultLauncher<String> permission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::cameraPermission);
    /**
     * The settings screen's result code is ignored; the real permission state is read again on
     * return.
     */
    private final ActivityResultLauncher<Intent> settings =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    ignored -> cameraPermission(CameraAccess.granted(this)));
    /**
     * Live preview or null; the decode callback compares against it to drop results from a closed
     * or replaced preview.
     */
    private DecoratedBarcodeView camera;
    /**
     * challenge is the accepted link id, empty while scanning; code is the verification code shown
     * for comparison.
     */
    private String challenge = "", code = "";

    @Override protected void onCreate(Bundle state) {
        // Nothing is built when rows is null, since every screen below is drawn into rows.
        super.onCreate(state); if (rows == null) return; title("扫码登录");
        if (state != null) challenge = state.getString("challenge", "");
        View gallery = findViewById(R.id.actionButton); gallery.setVisibility(View.VISIBLE);
        ActionUi.headerIcon((android.widget.TextView) gallery, R.drawable.ic_image, R.string.notice_qr_image);
        gallery.setOnClickListener(ignored -> {
            if (loading) return;
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
            ExternalActivity.launch(this, R.string.photo_picker_unavailable, () -> startActivityForResult(pick, PICK_QR));
        });
        // A restored challenge wins; otherwise scan if permission is held, else show the
        // permission prompt.
        if (!challenge.isEmpty()) load(); else if (CameraAccess.granted(this)) scan(); else showCameraPermission();
    }

    private void cameraPermission(boolean granted) {
        CameraAccess.recordResult(this, granted);
        // The result is recorded first, then dropped if rows is null or same() is false.
        if (rows == null || !same()) return;
        if (granted) scan(); else showCameraPermission();
    }

    private void showCameraPermission() {
        // The camera is closed before the screen is rebuilt, so no dropped preview keeps running.
        closeCamera(); rows.removeAllViews(); LinearLayout box = section();
        box.addView(text("开启相机权限即可扫码，也可从右上角选图。", 15, R.color.muted));
        // One flag chooses both the button label and whether it opens system settings or asks at
        // runtime.
        boolean settings = CameraAccess.requiresSettings(this);
        button(box, getString(settings ? R.string.permission_open_settings : R.string.essay_camera_permission_request),
                () -> ExternalActivity.launch(this, R.string.camera_unavailable, () -> {
            if (settings) this.settings.launch(CameraAccess.settingsIntent(this));
            else permission.launch(Manifest.permission.CAMERA);
        }));
    }

    private void scan() {
        // Checked again because the rescan buttons also call scan, and permission may have been
        // revoked meanwhile.
        if (!CameraAccess.granted(this)) { showCameraPermission(); return; }
        // Clearing challenge marks the screen as scanning, so onResume resumes the camera and
        // saved state will not trigger load.
        closeCamera(); challenge = ""; rows.removeAllViews(); LinearLayout box = section();
        box.addView(text("对准通知网页上的二维码", 17, R.color.ink));
        TextView hint = text("只支持事事秘书的通知展示登录。", 13, R.color.muted); hint.setPadding(0, dp(10), 0, dp(16)); box.addView(hint);
        DecoratedBarcodeView preview = camera = new DecoratedBarcodeView(this); preview.setStatusText("");
        preview.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(List.of(BarcodeFormat.QR_CODE)));
        // Width -1 is MATCH_PARENT; height is 320 dp.
        box.addView(preview, new LinearLayout.LayoutParams(-1, dp(320)));
        preview.decodeContinuous(new BarcodeCallback() {
            @Override public void barcodeResult(BarcodeResult result) {
                // Pausing stops continuous decoding so one code is handled once; a rescan builds a
                // fresh preview.
                if (camera != preview) return; preview.pause(); acceptCode(result.getText());
            }
        });
        camera.resume();
    }

    private void acceptCode(String raw) {
        String id = parseChallenge(raw);
        if (id.isEmpty()) { AppNotice.show(this, "请扫描事事秘书通知网页的二维码", true); failed(); return; }
        challenge = id; load();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only an OK picker result carrying a Uri, with no request running, is handled; anything
        // else just goes to super.
        if (request == PICK_QR && result == RESULT_OK && data != null && data.getData() != null && !loading) {
            // The camera is closed so it cannot decode a code, even after onResume, while the picked image is processed.
            closeCamera(); Uri uri = data.getData();
            // Reads the image with a size cap, checks its dimensions, decodes pixels, then reads a
            // QR code; each failure becomes a NoticeInputException with a user message.
            request(() -> {
                byte[] bytes;
                try (InputStream input = getContentResolver().openInputStream(uri);
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    if (input == null) throw new NoticeInputException(getString(R.string.selected_image_unreadable));
                    byte[] buffer = new byte[8192]; int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Checks room before writing: with 5,240,000 bytes stored only 2,880
                        // remain, so a full 8,192-byte chunk throws and the buffer never passes
                        // the cap.
                        if (read > MAX_QR_BYTES - output.size()) throw new NoticeInputException("二维码图片不能超过5 MB");
                        output.write(buffer, 0, read);
                    }
                    bytes = output.toByteArray();
                } catch (IOException | SecurityException error) {
                    throw new NoticeInputException(getString(R.string.selected_image_unreadable), error);
                }
                // A bounds-only decode reads width and height without allocating pixels.
                BitmapFactory.Options probe = new BitmapFactory.Options(); probe.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, probe);
                // An unreadable header leaves sizes non-positive; the long product avoids int
                // overflow, and 4000 × 3000 = 12,000,000 still passes because the test is strictly
                // greater.
                if (probe.outWidth <= 0 || probe.outHeight <= 0
                        || (long) probe.outWidth * probe.outHeight > 12_000_000L)
                    throw new NoticeInputException("二维码图片尺寸不支持");
                // The same options are reused for the full decode with bounds-only turned off.
                probe.inJustDecodeBounds = false; Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, probe);
                if (bitmap == null) throw new NoticeInputException(getString(R.string.selected_image_unreadable));
                // width * height cannot overflow here, since the pixel count was capped at
                // 12,000,000 above.
                int width = bitmap.getWidth(), height = bitmap.getHeight(); int[] pixels = new int[width * height];
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height); bitmap.recycle();
                // Pixels become luminance, then a binarised bitmap for QRCodeReader; the decoded
                // text is handed to acceptCode.
                try { return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(width, height, pixels)))).getText(); }
                catch (NotFoundException | FormatException | ChecksumException error) {
                    throw new NoticeInputException("未识别到二维码，请选择清晰完整的二维码图片", error);
                }
            }, this::acceptCode); return;
        }
    }

    /** 只接受精确的 allsec://notice-login?id=<43位URL-safe challenge>。 */
    public static String parseChallenge(String raw) {
        try {
            Uri uri = Uri.parse(raw); String id = uri.getQueryParameter("id");
            // Scheme, host, no fragment, a query whose parameter names are exactly {id}, and a
            // 43-character id from A–Z, a–z, 0–9, "_" and "-"; "...?id=<43 chars>&x=1" fails the
            // set equality.
            return "allsec".equals(uri.getScheme()) && "notice-login".equals(uri.getHost()) && uri.getFragment() == null
                    && uri.getQueryParameterNames().equals(Set.of("id")) && id != null && id.matches("[A-Za-z0-9_-]{43}")
                    ? id : "";
        } catch (Exception rejected) { return ""; }
    }

    private void load() {
        // On success the code is stored before choose, which reads it to build the card.
        request(() -> session.api().noticeLoginVerificationCode(challenge), value -> { code = value; choose(); });
    }

    private void choose() {
        rows.removeAllViews();
        LinearLayout card = section(); card.setBackgroundResource(R.drawable.bg_today_card);
        card.setPadding(dp(16), dp(16), dp(16), dp(16));
        card.addView(text("登录电脑接收通知", 20, R.color.ink));
        TextView verification = text("验证码 " + code, 24, R.color.ink); verification.setPadding(0, dp(24), 0, dp(24)); card.addView(verification);
        card.addView(text("请核对电脑上的验证码。登录后，这台电脑可连续接收本账号审核通过的通知和语音，有效期7天；可在电脑端退出。", 14, R.color.muted));
        // Returning true only gives the completion step a result; success shows a notice and
        // finishes.
        button(section(), "确认登录", () -> request(() -> {
            session.api().approveNoticeLogin(challenge); return true;
        }, done -> { AppNotice.show(this, "电脑已登录", false); finish(); }));
        // Rescanning goes through scan, which clears challenge.
        button(section(), "重新扫码", this::scan);
    }

    /**
     * Also reached from acceptCode when a link is rejected; the screen offers only a rescan.
     */
    @Override protected void failed() {
        closeCamera(); rows.removeAllViews(); LinearLayout box = section();
        box.addView(text("二维码无法使用，请刷新电脑网页后重扫。", 15, R.color.muted));
        button(box, "重新扫码", this::scan);
    }

    private void closeCamera() { if (camera != null) { camera.pause(); camera = null; } }
    /**
     * Resumes only while scanning; if permission was revoked while away, the prompt replaces the
     * preview.
     */
    @Override protected void onResume() { super.onResume(); if (camera != null && challenge.isEmpty()) {
        if (CameraAccess.granted(this)) camera.resume(); else showCameraPermission();
    } }
    @Override protected void onPause() { if (camera != null) camera.pause(); super.onPause(); }
    /**
     * Only challenge is saved; code is not, so a restored activity fetches it again through load.
     */
    @Override protected void onSaveInstanceState(Bundle out) { out.putString("challenge", challenge); super.onSaveInstanceState(out); }
}
