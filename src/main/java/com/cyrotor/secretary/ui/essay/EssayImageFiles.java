/*
 * Copies picked images into an "essay" folder under the app cache, re-encodes them as JPEG pages,
 * and enforces byte, dimension and pixel-count limits before any full decode. importUri streams a
 * content URI into a temporary source file, then normalizeFile decodes it, applies EXIF
 * orientation and writes a uniquely named page. rotate and crop read an existing page through
 * decode and pass the result to writeJpeg. Review result photos are cached per page and analysis
 * generation and are downloaded only when the cached file is missing or empty, while
 * pruneExpiredCache and clearCache clean the same folder every writer uses.
 */
package com.cyrotor.secretary.ui.essay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.EssayReviewDto;
import com.cyrotor.secretary.shared.ProductDefaults;
import com.cyrotor.secretary.ui.ImageOrientation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** File-only image normalization and validation for the essay feature. */
public final class EssayImageFiles {
    /**
     * Thrown for every limit breach, and also for empty input, so callers can tell limit failures
     * apart from other IOExceptions by type.
     */
    static final class ImageTooLargeException extends IOException {
        ImageTooLargeException() {
            super("essay image exceeds configured limits");
        }
    }

    public record Limits(
            long maxUploadBytes,
            long maxPixels,
            int maxDimension,
            int maxNormalizedBytes) {
        /**
         * The compact constructor rejects zero or negative values, so every comparison below is
         * against a positive bound.
         */
        public Limits {
            if (maxUploadBytes <= 0 || maxPixels <= 0 || maxDimension <= 0 || maxNormalizedBytes <= 0) {
                throw new IllegalArgumentException("essay image limits must be positive");
            }
        }
    }

    private EssayImageFiles() {
    }

    /**
     * Counts bytes while copying, so an oversized stream stops as soon as the running total passes
     * maxUploadBytes rather than after a full copy. The source copy is deleted on every path; the
     * returned page belongs to the caller.
     */
    static File importUri(Context context, Uri uri, Limits limits)
            throws IOException {
        File source = new File(essayDirectory(context), "source-" + UUID.randomUUID());
        try {
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 FileOutputStream out = new FileOutputStream(source)) {
                // ContentResolver.openInputStream can return null, which is reported as unreadable
                // rather than as a limit breach.
                if (in == null) throw new IOException("图片无法读取");
                byte[] buffer = new byte[8192];
                long copied = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    copied += read;
                    // The check runs before the write, so at most maxUploadBytes bytes reach the
                    // disk.
                    if (copied > limits.maxUploadBytes()) {
                        throw new ImageTooLargeException();
                    }
                    out.write(buffer, 0, read);
                }
            }
            // The finally block runs only after normalizeFile returns, so the copy stays readable
            // for the whole normalization.
            return normalizeFile(context, source, limits);
        } finally {
            //noinspection ResultOfMethodCallIgnored
            source.delete();
        }
    }

    /**
     * Validates in three stages: file length, then header-only dimensions, then the size of the
     * re-encoded JPEG. With inJustDecodeBounds the first decode allocates no pixels, so huge
     * images are rejected before their memory is allocated.
     */
    static File normalizeFile(Context context, File source, Limits limits)
            throws IOException {
        if (source == null || !source.isFile() || source.length() == 0
                || source.length() > limits.maxUploadBytes()) {
            throw new ImageTooLargeException();
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getAbsolutePath(), bounds);
        // A width or height of zero or less means the header could not be parsed. The product is
        // taken in long, so 50000 by 50000 gives 2.5 billion instead of overflowing int.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                || bounds.outWidth > limits.maxDimension()
                || bounds.outHeight > limits.maxDimension()
                || (long) bounds.outWidth * bounds.outHeight > limits.maxPixels()) {
            throw new ImageTooLargeException();
        }
        Bitmap decoded = BitmapFactory.decodeFile(source.getAbsolutePath());
        if (decoded == null) throw new IOException("图片无法读取");
        Bitmap oriented = ImageOrientation.fromExif(decoded, source);
        // fromExif can hand back the same bitmap when no rotation is needed; recycling only a
        // replaced bitmap keeps the one still in use alive.
        if (oriented != decoded) decoded.recycle();
        File output = new File(essayDirectory(context), "page-" + UUID.randomUUID() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(output)) {
            if (!oriented.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("图片转换失败");
            }
            out.flush();
        } finally {
            // The oriented bitmap is recycled even when compression or writing fails.
            oriented.recycle();
        }
        // An empty or oversized result is deleted before throwing, so no rejected page stays in
        // the cache.
        if (output.length() == 0 || output.length() > limits.maxUploadBytes()) {
            //noinspection ResultOfMethodCallIgnored
            output.delete();
            throw new ImageTooLargeException();
        }
        return output;
    }

    /**
     * The matrix rotation swaps width and height for 90 or 270 degrees. original is recycled once
     * the rotated copy exists, and writeJpeg recycles the rotated one.
     */
    static File rotate(Context context, File input, int degrees, Limits limits)
            throws IOException {
        Bitmap original = decode(input, limits);
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(
                original,
                0,
                0,
                original.getWidth(),
                original.getHeight(),
                matrix,
                true);
        original.recycle();
        return writeJpeg(context, rotated, limits);
    }

    static File crop(Context context, File input, int left, int top, int right, int bottom, Limits limits)
            throws IOException {
        Bitmap original = decode(input, limits);
        // Left and top are clamped into 0 to size minus one, and right and bottom to at least one
        // pixel past them, so the region is never empty. Example: width 100, left 150, right 20
        // gives safeLeft 99 and safeRight 100, a one-pixel column.
        int safeLeft = Math.max(0, Math.min(left, original.getWidth() - 1));
        int safeTop = Math.max(0, Math.min(top, original.getHeight() - 1));
        int safeRight = Math.max(safeLeft + 1, Math.min(right, original.getWidth()));
        int safeBottom = Math.max(safeTop + 1, Math.min(bottom, original.getHeight()));
        Bitmap cropped = Bitmap.createBitmap(
                original,
                safeLeft,
                safeTop,
                safeRight - safeLeft,
                safeBottom - safeTop);
        // createBitmap may return the source itself when the region covers the whole bitmap, and
        // recycling it then would destroy the result.
        if (cropped != original) original.recycle();
        return writeJpeg(context, cropped, limits);
    }

    /**
     * Applies the same header checks as normalizeFile but no EXIF rotation; used by rotate, crop
     * and the crop view.
     */
    static Bitmap decode(File input, Limits limits) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(input.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                || bounds.outWidth > limits.maxDimension()
                || bounds.outHeight > limits.maxDimension()
                || (long) bounds.outWidth * bounds.outHeight > limits.maxPixels()) {
            throw new ImageTooLargeException();
        }
        Bitmap bitmap = BitmapFactory.decodeFile(input.getAbsolutePath());
        if (bitmap == null) throw new IOException("图片无法读取");
        return bitmap;
    }

    static File fromBytes(Context context, String name, byte[] bytes, Limits limits)
            throws IOException {
        // Checked against maxNormalizedBytes, not maxUploadBytes.
        if (bytes == null || bytes.length == 0 || bytes.length > limits.maxNormalizedBytes()) {
            throw new ImageTooLargeException();
        }
        // Every character other than letters, digits, underscore and hyphen becomes an underscore,
        // so "a/b.c" is written as "a_b_c.jpg"; an existing file with that name is overwritten.
        File output = new File(
                essayDirectory(context),
                name.replaceAll("[^A-Za-z0-9_-]", "_") + ".jpg");
        try (FileOutputStream out = new FileOutputStream(output)) {
            out.write(bytes);
        }
        return output;
    }

    /**
     * The config is fetched at most once per call and only if some page must be downloaded, so a
     * fully cached review makes no config request. A failed download throws and the remaining
     * pages are not processed.
     */
    static List<File> resultPhotos(
            Context context,
            ApiClient client,
            EssayReviewDto.Review review) throws Exception {
        List<File> files = new ArrayList<>(review.pages().size());
        int limit = 0;
        for (EssayReviewDto.Page page : review.pages()) {
            File file = resultPhoto(context, review, page);
            if (!file.isFile() || file.length() == 0L) {
                if (limit == 0) {
                    limit = client.essayReviewConfig().maxNormalizedImageBytes();
                }
                downloadResultPhoto(client, review.id(), page.id(), file, limit);
            }
            files.add(file);
        }
        return files;
    }

    /**
     * Single-page form; it fetches the config on every download it performs.
     */
    static File resultPhoto(
            Context context,
            ApiClient client,
            EssayReviewDto.Review review,
            EssayReviewDto.Page page) throws Exception {
        File file = resultPhoto(context, review, page);
        if (!file.isFile() || file.length() == 0L) {
            downloadResultPhoto(
                    client,
                    review.id(),
                    page.id(),
                    file,
                    client.essayReviewConfig().maxNormalizedImageBytes());
        }
        return file;
    }

    private static File resultPhoto(Context context, EssayReviewDto.Review review, EssayReviewDto.Page page)
            throws IOException {
        // Including analysisGenerationId gives each new analysis its own file name, so a photo
        // cached for an earlier generation is not reused.
        String cacheName = "result-" + page.id() + "-" + review.analysisGenerationId();
        return new File(
                essayDirectory(context),
                cacheName.replaceAll("[^A-Za-z0-9_-]", "_") + ".jpg");
    }

    /**
     * Writes to a temporary file in the destination folder and moves it with ATOMIC_MOVE, so the
     * isFile and length checks above see either no file or a complete one. The delete in finally
     * removes the temporary file if the move fails; after a successful move it has nothing to
     * delete.
     */
    private static void downloadResultPhoto(
            ApiClient client,
            String reviewId,
            String pageId,
            File destination,
            int maximumBytes) throws Exception {
        byte[] bytes = client.essayReviewImage(reviewId, pageId);
        if (bytes == null || bytes.length == 0 || bytes.length > maximumBytes) {
            throw new ImageTooLargeException();
        }
        File temporary = File.createTempFile(
                "essay-result-", ".tmp", destination.getParentFile());
        try {
            Files.write(temporary.toPath(), bytes);
            Files.move(
                    temporary.toPath(),
                    destination.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            //noinspection ResultOfMethodCallIgnored
            temporary.delete();
        }
    }

    /**
     * Deletes files whose last-modified time is older than the retention period and removes
     * subfolders left empty; the essay folder itself is kept.
     */
    static void pruneExpiredCache(Context context) {
        File root = new File(context.getCacheDir(), "essay");
        long cutoff = System.currentTimeMillis()
                - ProductDefaults.ESSAY_RECORD_RETENTION.toMillis();
        prune(root, cutoff);
    }

    public static void clearCache(Context context) {
        clear(new File(context.getCacheDir(), "essay"));
    }

    /**
     * Deletes depth first because File.delete cannot remove a folder that still has entries; the
     * essay folder itself is deleted as well.
     */
    private static void clear(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) clear(child);
        //noinspection ResultOfMethodCallIgnored
        if (!file.equals(file.getParentFile())) file.delete();
    }

    private static void prune(File file, long cutoff) {
        File[] children = file.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) {
                prune(child, cutoff);
                // Listed again after recursion, because only a folder emptied by the pass is
                // removed.
                File[] remainder = child.listFiles();
                if (remainder != null && remainder.length == 0) {
                    //noinspection ResultOfMethodCallIgnored
                    child.delete();
                }
            } else if (child.lastModified() < cutoff) {
                //noinspection ResultOfMethodCallIgnored
                child.delete();
            }
        }
    }

    /**
     * Unlike normalizeFile, an empty output is not rejected here. The bitmap is recycled on every
     * path, so callers must not use it afterwards.
     */
    static File writeJpeg(Context context, Bitmap bitmap, Limits limits) throws IOException {
        File output = new File(essayDirectory(context), "page-" + UUID.randomUUID() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(output)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("图片保存失败");
            }
            out.flush();
        } finally {
            bitmap.recycle();
        }
        if (output.length() > limits.maxUploadBytes()) {
            //noinspection ResultOfMethodCallIgnored
            output.delete();
            throw new ImageTooLargeException();
        }
        return output;
    }

    private static File essayDirectory(Context context) throws IOException {
        File directory = new File(context.getCacheDir(), "essay");
        // Fails both when the folder cannot be created and when the path exists as something other
        // than a folder.
        if (!directory.isDirectory() && !directory.mkdirs() || !directory.isDirectory()) {
            throw new IOException("无法准备照片缓存目录");
        }
        return directory;
    }
}
