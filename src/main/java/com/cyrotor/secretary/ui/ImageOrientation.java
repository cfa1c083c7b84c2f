/*
 * Reads the EXIF orientation tag from an image file and, when the tag calls for rotation or
 * mirroring, returns a transformed copy of the decoded bitmap. If the metadata cannot be read, the
 * tag is normal or unknown, or the copy fails, the original bitmap is returned unchanged.
 */
package com.cyrotor.secretary.ui;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;

/** Applies an image file's EXIF orientation to a decoded bitmap. */
public final class ImageOrientation {
    private ImageOrientation() {
    }

    public static Bitmap fromExif(Bitmap source, File image) {
        int orientation;
        try {
            // A missing tag falls back to normal orientation, which ends in the default branch
            // below.
            orientation = new ExifInterface(image.getAbsolutePath()).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException | RuntimeException ignored) {
            return source;
        }
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f);
            case ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f);
            case ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f);
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f);
            case ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f);
            // Transpose rotates 90 degrees and then mirrors horizontally; postScale applies the
            // mirror after the rotation.
            case ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90f);
                matrix.postScale(-1f, 1f);
            }
            case ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(-90f);
                matrix.postScale(-1f, 1f);
            }
            default -> {
                return source;
            }
        }
        try {
            // Passing true enables bilinear filtering while the matrix is applied.
            return Bitmap.createBitmap(source, 0, 0,
                    source.getWidth(), source.getHeight(), matrix, true);
        } catch (IllegalArgumentException ignored) {
            return source;
        }
    }
}
