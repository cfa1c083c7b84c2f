/*
 * Copies a picked image from a content Uri into a temporary file under a byte cap. It then decodes
 * the copy into a bitmap held to a pixel budget, applies EXIF orientation through
 * ImageOrientation, and writes the result to the PNG file that read returns. read handles the I/O
 * and cleanup, and decodeScreenshot handles decoding and scaling. Every failure reaches the caller
 * as a NoticeInputException with a user-facing message.
 */
package com.cyrotor.secretary.ui.notice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.cyrotor.secretary.shared.ProductDefaults;
import com.cyrotor.secretary.ui.ImageOrientation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

final class NoticeImages {
    private NoticeImages() {}

    /**
     * Returns a new PNG in directory, which the caller then owns. On a NoticeInputException,
     * IOException or SecurityException the PNG is deleted before throwing, and the source copy is
     * deleted in every case.
     */
    static File read(Context context, Uri uri, File directory) throws NoticeInputException {
        File source = new File(directory, UUID.randomUUID() + ".source");
        File prepared = new File(directory, UUID.randomUUID() + ".png");
        Bitmap bitmap = null;
        try {
            try (InputStream input = context.getContentResolver().openInputStream(uri);
                 FileOutputStream output = new FileOutputStream(source)) {
                // ContentResolver.openInputStream can return null instead of throwing, so that
                // case gets the same read-failure message.
                if (input == null) {
                    throw new NoticeInputException("无法读取这张图片，请重新选择");
                }
                byte[] buffer = new byte[8192];
                long total = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // Counting before writing stops the copy as soon as the cap is passed, so an
                    // oversized stream is never fully read or stored.
                    if (total > ProductDefaults.NOTICE_MAX_IMAGE_BYTES) {
                        throw new NoticeInputException("截图不能超过5 MB，请压缩后重新选择");
                    }
                    output.write(buffer, 0, read);
                }
            }
            bitmap = decodeScreenshot(source);
            try (FileOutputStream output = new FileOutputStream(prepared)) {
                // PNG is lossless, so the encoder ignores the quality of 100.
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                    throw new NoticeInputException("图片转换失败，请重新选择");
                }
            }
            // The re-encoded PNG can be larger than the original, so the cap is checked again on
            // the output.
            if (prepared.length() > ProductDefaults.NOTICE_MAX_IMAGE_BYTES) {
                throw new NoticeInputException("截图处理后超过5 MB，请压缩后重新选择");
            }
            return prepared;
        } catch (NoticeInputException error) {
            prepared.delete();
            throw error;
        } catch (IOException | SecurityException error) {
            prepared.delete();
            throw new NoticeInputException("无法读取这张图片，请重新选择本机上的图片", error);
        } finally {
            source.delete();
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    private static Bitmap decodeScreenshot(File file) throws NoticeInputException {
        String path = file.getAbsolutePath();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // With inJustDecodeBounds only the header is read, and outWidth and outHeight stay
        // non-positive when the format is not recognized.
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw unrecognizedImage();
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        double targetPixels = ProductDefaults.NOTICE_MAX_IMAGE_PIXELS;
        // Power-of-two downsampling toward the pixel budget.
        double scale = Math.sqrt(
                (double) bounds.outWidth * bounds.outHeight / targetPixels);
        // Doubles inSampleSize until it reaches the linear scale. For example, a 4000×3000 image
        // against a 3,000,000-pixel budget gives scale 2.0 and sample size 2, decoding about
        // 2000×1500.
        while (options.inSampleSize < scale) {
            options.inSampleSize <<= 1;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw unrecognizedImage();
        }
        long pixels = (long) bitmap.getWidth() * bitmap.getHeight();
        if (pixels > targetPixels) {
            double fit = Math.sqrt(targetPixels / pixels);
            int width = Math.max(1, Math.min(6_000_000, (int) (bitmap.getWidth() * fit)));
            // Capping height at the budget divided by width keeps width×height within the budget
            // after integer rounding.
            int height = Math.max(1, Math.min((int) (targetPixels / width),
                    (int) (bitmap.getHeight() * fit)));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
            if (scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }
        }
        Bitmap oriented = ImageOrientation.fromExif(bitmap, file);
        if (oriented != bitmap) {
            bitmap.recycle();
        }
        return oriented;
    }

    private static NoticeInputException unrecognizedImage() {
        return new NoticeInputException("无法识别这张图片，请选择完整的PNG或JPG图片");
    }
}
