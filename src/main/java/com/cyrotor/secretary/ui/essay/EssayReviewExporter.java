/*
 * Renders each essay photo page, with its annotations and numbered feedback, into JPEG files in
 * the app cache, and moves overflow onto continuation pages. export walks the pages in order.
 * cachedPage reuses a page whose count marker and images are present; otherwise decodeForExport
 * downsamples the photo, feedbackLines positions wrapped suggestions beside their anchors, and the
 * lines are split between drawMain and drawContinuation. Every file goes through writeAtomically,
 * and the count marker is written after all of a page's images, so a page only counts as cached
 * once every image exists.
 */
package com.cyrotor.secretary.ui.essay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Renders essay photos with their feedback into cached JPEG report pages.  The
 * photo and its annotations are drawn first; each feedback item is placed in the
 * comment column next to its numbered marker, below the previous item.  Feedback
 * or an overall summary that does not fit on the main page goes onto
 * continuation pages.
 */
final class EssayReviewExporter {
    /**
     * Pixel width of every rendered page, main or continuation.
     */
    private static final int WIDTH = 2400;
    private static final int PHOTO_WIDTH = 1480;
    /**
     * Serves as the outer margin on every side: the photo's left and top offset, the padding under
     * the last content, and the continuation title's position.
     */
    private static final int PAGE_BOTTOM = 64;
    private static final int COMMENT_WIDTH = 740;
    private static final int COMMENT_LEFT = 1596;
    /**
     * Right edge of the comment column (2336); the overall summary wraps to RIGHT - MARGIN = 2272
     * px starting at x = 64, so it spans the page width.
     */
    private static final int RIGHT = COMMENT_LEFT + COMMENT_WIDTH;
    /**
     * Vertical step between baselines; every layout height is counted in multiples of this.
     */
    private static final int LINE = 53;
    private static final int FONT = 38;
    private static final int GAP = 52;
    private static final int MARGIN = 64;
    /**
     * Cap on any page bitmap's height; a continuation page therefore holds (16000 - 64 - 176) / 53
     * = 297 lines.
     */
    private static final int MAX_MAIN_HEIGHT = 16_000;
    /**
     * Part of every cached file name, so changing it makes all earlier outputs miss the cache.
     */
    private static final String RENDERER_VERSION = "essay-image-v8";

    static final class PageSource {
        private final int pageNo;
        private final File photo;
        private final List<EssayAnnotation> annotations;
        PageSource(int pageNo, File photo, List<EssayAnnotation> annotations) {
            this.pageNo = pageNo;
            this.photo = photo;
            this.annotations = annotations;
        }
        public int pageNo() { return pageNo; }
        public File photo() { return photo; }
        public List<EssayAnnotation> annotations() { return annotations; }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof PageSource)) return false;
            PageSource other = (PageSource) o;
            return pageNo == other.pageNo && Objects.equals(photo, other.photo)
                    && Objects.equals(annotations, other.annotations);
        }

        @Override
        public int hashCode() {
            return EssayReviewExporterPageSourceHash.hash(pageNo, photo, annotations);
        }

        @Override
        public String toString() {
            return "PageSource[pageNo=" + pageNo + ", photo=" + photo
                    + ", annotations=" + annotations + "]";
        }
    }

    static final class PageOutput {
        private final int pageNo;
        private final File file;
        private final boolean continuation;
        PageOutput(int pageNo, File file, boolean continuation) {
            this.pageNo = pageNo;
            this.file = file;
            this.continuation = continuation;
        }
        public int pageNo() { return pageNo; }
        public File file() { return file; }
        public boolean continuation() { return continuation; }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof PageOutput)) return false;
            PageOutput other = (PageOutput) o;
            return continuation == other.continuation && pageNo == other.pageNo
                    && Objects.equals(file, other.file);
        }

        @Override
        public int hashCode() {
            return EssayReviewExporterPageOutputHash.hash(continuation, pageNo, file);
        }

        @Override
        public String toString() {
            return "PageOutput[pageNo=" + pageNo + ", file=" + file
                    + ", continuation=" + continuation + "]";
        }
    }
    /** One visual line; {@code y} is its baseline, shifted by the drawing top when one is given. */
    static final class Line {
        private final String text;
        /**
         * Zero means an unnumbered line, drawn without a marker or indent; positive values get the
         * MARGIN indent, and a circle on the item's first line.
         */
        private final int number;
        private final int y;
        private final boolean firstLine;
        Line(String text, int number, int y, boolean firstLine) {
            this.text = text;
            this.number = number;
            this.y = y;
            this.firstLine = firstLine;
        }
        public String text() { return text; }
        public int number() { return number; }
        public int y() { return y; }
        public boolean firstLine() { return firstLine; }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Line)) return false;
            Line other = (Line) o;
            return firstLine == other.firstLine && number == other.number && y == other.y
                    && Objects.equals(text, other.text);
        }

        @Override
        public int hashCode() {
            return EssayReviewExporterLineHash.hash(firstLine, number, y, text);
        }

        @Override
        public String toString() {
            return "Line[text=" + text + ", number=" + number + ", y=" + y
                    + ", firstLine=" + firstLine + "]";
        }
    }

    private EssayReviewExporter() {}

    /**
     * Returns outputs in page order, each main image before its continuations; the overall summary
     * is only considered for the last entry of pages. An IOException from decoding or writing
     * aborts the export, but pages finished before it stay cached.
     */
    static List<PageOutput> export(Context context, String reviewId, String analysisGenerationId,
                                   int revision, List<PageSource> pages, String overall)
            throws IOException {
        File directory = new File(context.getCacheDir(), "essay/exports");
        Files.createDirectories(directory.toPath());
        // Null or blank generation ids share the "unclaimed" name.
        String generation = analysisGenerationId == null || analysisGenerationId.isBlank()
                ? "unclaimed" : analysisGenerationId;
        // Characters other than letters, digits, underscore and hyphen become underscores, e.g.
        // review "a/b" with generation "x.1" gives "a_b-gx_1".
        String safeReview = (reviewId + "-g" + generation)
                .replaceAll("[^A-Za-z0-9_-]", "_");
        String identity = safeReview + "-r" + revision;
        List<PageOutput> outputs = new ArrayList<>();
        for (int index = 0; index < pages.size(); index++) {
            PageSource source = pages.get(index);
            int pageNumber = source.pageNo();
            String pagePrefix = identity + "-p" + pageNumber;
            File complete = new File(directory, pagePrefix + "-" + RENDERER_VERSION + ".count");
            List<PageOutput> cached = cachedPage(directory, pagePrefix, pageNumber, complete);
            // A cache hit skips decoding and drawing entirely.
            if (!cached.isEmpty()) {
                outputs.addAll(cached);
                continue;
            }
            Bitmap photo = decodeForExport(source.photo());
            try {
                // Leaves room for the top and bottom margins: the photo may be at most 16000 - 128
                // = 15872 px tall.
                int maximumPhotoHeight = MAX_MAIN_HEIGHT - PAGE_BOTTOM * 2;
                EssayImageLayout.Size fitted = EssayImageLayout.fit(
                        photo.getWidth(), photo.getHeight(), PHOTO_WIDTH, maximumPhotoHeight);
                int photoWidth = fitted.width();
                int photoHeight = fitted.height();
                List<Line> lines = feedbackLines(source, photoHeight);
                boolean hasOverall = index == pages.size() - 1 && overall != null && !overall.isBlank();
                // continuation = true makes every summary line unnumbered, so none gets a marker
                // or indent.
                List<Line> overallLines = hasOverall
                        ? wrap("总评：" + overall, RIGHT - MARGIN, FONT, 0, true)
                        : Collections.<Line>emptyList();
                // feedbackLines never returns an empty list, so the fallback is not reached in
                // practice.
                int feedbackBottom = lines.stream().mapToInt(line -> line.y + LINE)
                        .max().orElse(PAGE_BOTTOM);
                int overallHeight = overallLines.size() * LINE;
                // The summary starts below both the photo and the feedback; e.g. photoHeight 2000
                // and feedbackBottom 1500 give max(2128, 1564) = 2128.
                int overallTop = Math.max(PAGE_BOTTOM + photoHeight + MARGIN,
                        feedbackBottom + MARGIN);
                // The summary goes on the main page only if all of it fits under the cap; e.g. 10
                // lines at top 2128 need 2128 + 530 + 64 = 2722 px.
                boolean appendOverall = hasOverall
                        && overallTop + overallHeight + PAGE_BOTTOM <= MAX_MAIN_HEIGHT;
                int mainHeight = appendOverall
                        ? overallTop + overallHeight + PAGE_BOTTOM
                        : Math.max(PAGE_BOTTOM + photoHeight + MARGIN,
                                feedbackBottom + PAGE_BOTTOM);
                mainHeight = Math.min(MAX_MAIN_HEIGHT, mainHeight);

                List<Line> mainLines = new ArrayList<>();
                List<Line> appendix = new ArrayList<>();
                // Lines spill only when the main page was clipped to MAX_MAIN_HEIGHT: otherwise
                // overallTop - 32 or mainHeight - 64 is at least feedbackBottom, so every line
                // fits and the appendix stays empty.
                int feedbackLimit = appendOverall ? overallTop - 32 : mainHeight - PAGE_BOTTOM;
                for (Line line : lines) {
                    (line.y + LINE <= feedbackLimit ? mainLines : appendix).add(line);
                }
                File main = outputFile(directory, pagePrefix, 0);
                main = drawMain(main, source, photo, mainLines, overallLines,
                        appendOverall, overallTop, photoWidth, photoHeight, mainHeight);
                outputs.add(new PageOutput(pageNumber, main, false));
                // Doubles as the output file index: the main image is index 0 and continuations
                // count up from 1.
                int continuation = 1;
                for (int offset = 0; offset < appendix.size(); ) {
                    // At most 297 lines per continuation page; e.g. 400 overflow lines make pages
                    // of 297 and 103.
                    int count = Math.min(appendix.size() - offset,
                            (MAX_MAIN_HEIGHT - PAGE_BOTTOM - (PAGE_BOTTOM + 112)) / LINE);
                    // Rebases baselines to 0, 53, 106, … and re-marks the first visible line of
                    // each numbered item.
                    List<Line> page = continuationLines(appendix.subList(offset, offset + count));
                    File appendixFile = outputFile(directory, pagePrefix, continuation++);
                    appendixFile = drawContinuation(appendixFile, pageNumber, page);
                    outputs.add(new PageOutput(pageNumber, appendixFile, true));
                    offset += count;
                }
                // A summary that did not fit follows the feedback continuations on pages of its
                // own, never sharing one with feedback.
                if (hasOverall && !appendOverall) {
                    for (int offset = 0; offset < overallLines.size(); ) {
                        int count = Math.min(overallLines.size() - offset,
                                (MAX_MAIN_HEIGHT - PAGE_BOTTOM - (PAGE_BOTTOM + 112)) / LINE);
                        File appendixFile = outputFile(directory, pagePrefix, continuation++);
                        appendixFile = drawContinuation(
                                appendixFile, pageNumber,
                                continuationLines(overallLines.subList(offset, offset + count)));
                        outputs.add(new PageOutput(pageNumber, appendixFile, true));
                        offset += count;
                    }
                }
                // The final counter equals the total number of files for this page, e.g. a main
                // image plus two continuations writes "3", which cachedPage reads back as indices
                // 0 to 2.
                byte[] marker = Integer.toString(continuation).getBytes(StandardCharsets.US_ASCII);
                writeAtomically(complete, output -> Files.write(output.toPath(), marker));
            } finally {
                photo.recycle();
            }
        }
        // Returned as an unmodifiable list.
        return List.copyOf(outputs);
    }

    /**
     * Any empty result means "render again": a missing or unreadable marker, a non-numeric count,
     * or any listed image that is missing or empty.
     */
    private static List<PageOutput> cachedPage(File directory, String pagePrefix, int pageNumber,
                                               File complete) {
        if (!complete.isFile()) return Collections.emptyList();
        try {
            // A count of zero or less skips the loop and also yields an empty list, i.e. a cache
            // miss.
            int count = Integer.parseInt(new String(
                    Files.readAllBytes(complete.toPath()), StandardCharsets.US_ASCII));
            List<PageOutput> files = new ArrayList<>();
            for (int index = 0; index < count; index++) {
                File file = outputFile(directory, pagePrefix, index);
                if (!file.isFile() || file.length() == 0L) return Collections.emptyList();
                // Index 0 is the main image; the rest are continuations.
                files.add(new PageOutput(pageNumber, file, index > 0));
            }
            return files;
        } catch (IOException | NumberFormatException ignored) {
            return Collections.emptyList();
        }
    }

    private static File outputFile(File directory, String pagePrefix, int index) {
        // E.g. prefix "r1-gx-r2-p3" with index 1 gives "r1-gx-r2-p3-c1-essay-image-v8.jpg".
        return new File(directory, pagePrefix + "-c" + index + "-" + RENDERER_VERSION + ".jpg");
    }

    private static File drawMain(
            File output, PageSource source, Bitmap photo, List<Line> lines,
            List<Line> overallLines, boolean appendOverall, int overallTop, int photoWidth,
            int photoHeight, int mainHeight)
            throws IOException {
        // Keeps the bitmap height between 1 and the cap whatever the caller passes.
        mainHeight = Math.max(1, Math.min(MAX_MAIN_HEIGHT, mainHeight));
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, mainHeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // The bottom is clipped to the page's lower margin in case the height was capped below the
        // photo.
        RectF photoBounds = new RectF(PAGE_BOTTOM, PAGE_BOTTOM,
                PAGE_BOTTOM + photoWidth, Math.min(
                        mainHeight - PAGE_BOTTOM, PAGE_BOTTOM + photoHeight));
        EssayAnnotationRenderer.drawPage(canvas, photoBounds, photo,
                source.annotations(), Color.WHITE);
        // Feedback baselines are already absolute page coordinates, so no offset is added.
        drawLines(canvas, lines, COMMENT_LEFT, 0);
        if (appendOverall) {
            Paint divider = new Paint(Paint.ANTI_ALIAS_FLAG);
            divider.setColor(0xFFDDDDDD);
            divider.setStrokeWidth(2f);
            // Divider sits 32 px above the summary, matching the feedbackLimit boundary used in
            // export.
            canvas.drawLine(PAGE_BOTTOM, overallTop - 32f, RIGHT, overallTop - 32f, divider);
            // wrap starts its baselines at 0, so adding the font ascent puts the top of the first
            // summary line at overallTop.
            int startY = overallTop + (int) Math.ceil(-textPaint(FONT).getFontMetrics().ascent);
            drawLines(canvas, overallLines, PAGE_BOTTOM, startY);
        }
        return save(output, bitmap);
    }

    private static File drawContinuation(File output, int pageNumber, List<Line> lines)
            throws IOException {
        // Between 1000 px and the cap; e.g. 297 lines need 64 + 100 + 15741 + 64 = 15969 px, while
        // 10 lines are raised to 1000.
        int height = Math.max(1000, Math.min(
                MAX_MAIN_HEIGHT, PAGE_BOTTOM + 100 + lines.size() * LINE + PAGE_BOTTOM));
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint title = new Paint(Paint.ANTI_ALIAS_FLAG);
        title.setColor(0xFFB3261E);
        title.setTypeface(Typeface.create("serif", Typeface.BOLD));
        title.setTextSize(44f);
        canvas.drawText("第 " + pageNumber + " 页 · 批注意见（续）",
                PAGE_BOTTOM, PAGE_BOTTOM + 44f, title);
        // Content baselines start 100 px below the top margin, under the title whose baseline is
        // at 108.
        drawLines(canvas, lines, PAGE_BOTTOM, PAGE_BOTTOM + 100);
        return save(output, bitmap);
    }

    private static void drawLines(Canvas canvas, List<Line> lines, int left, int offset) {
        // One paint is reused for all lines; marker drawing changes it and restores it afterwards.
        Paint text = textPaint(FONT);
        for (Line line : lines) {
            // Blank lines are skipped but still hold their vertical slot.
            if (line.text().isBlank()) continue;
            int y = line.y + (offset == 0 ? 0 : offset);
            if (line.firstLine() && line.number() > 0) {
                float radius = 24f;
                // The circle centre is lifted about 0.38 × FONT ≈ 14 px above the baseline to sit
                // level with the text.
                float cy = y - FONT * .38f;
                text.setColor(0xFF1688D4);
                text.setStyle(Paint.Style.FILL);
                canvas.drawCircle(left + radius, cy, radius, text);
                text.setColor(Color.WHITE);
                text.setTextAlign(Paint.Align.CENTER);
                text.setTextSize(29f);
                Paint.FontMetrics metrics = text.getFontMetrics();
                // Shifts the baseline by half of ascent + descent so the digit is centred on cy.
                float centerY = cy - (metrics.ascent + metrics.descent) / 2f;
                canvas.drawText(Integer.toString(line.number()), left + radius, centerY, text);
                // Restores alignment, size and body colour, which the marker drawing changed.
                text.setTextAlign(Paint.Align.LEFT);
                text.setTextSize(FONT);
                text.setColor(0xFFB3261E);
            }
            // Every line of a numbered item is indented by MARGIN to clear the circle, which is
            // why feedbackLines wraps those items MARGIN narrower.
            canvas.drawText(line.text(), left + (line.number() > 0 ? MARGIN : 0), y, text);
        }
    }

    /**
     * Orders the annotations with those returned by numberLabels first, followed by those without
     * a number anchor, then places anchored items in one pass and unanchored ones, under a
     * heading, in a second. Baselines are absolute and grow downward.
     */
    private static List<Line> feedbackLines(PageSource source, int photoHeight) {
        List<Line> out = new ArrayList<>();
        // The first baseline sits 38 px (about one FONT) below the top margin.
        int nextY = PAGE_BOTTOM + 38;
        boolean appendixTitleWritten = false;
        int sequence = 0;
        List<EssayAnnotation> ordered = new ArrayList<>();
        for (EssayAnnotationRenderer.NumberLabel label : EssayAnnotationRenderer.numberLabels(
                new RectF(0f, 0f, PHOTO_WIDTH, photoHeight),
                source.annotations())) {
            // label.group() is used as an index into the page's annotation list.
            ordered.add(source.annotations().get(label.group()));
        }
        for (EssayAnnotation annotation : source.annotations()) {
            if (EssayAnnotationRenderer.numberAnchor(annotation) == null) {
                ordered.add(annotation);
            }
        }
        List<EssayAnnotation> placed = ordered;
        // First pass places anchored feedback, second pass the unanchored supplements.
        for (int anchoredPass = 0; anchoredPass < 2; anchoredPass++) {
            boolean anchored = anchoredPass == 0;
            for (EssayAnnotation annotation : placed) {
                if (annotation.suggestion.isBlank()) continue;
                RectF anchor = EssayAnnotationRenderer.numberAnchor(annotation);
                if ((anchor != null) != anchored) continue;
                // The heading is written once, before the first unanchored item, with 14 px of
                // extra space after it.
                if (!anchored && !appendixTitleWritten) {
                    out.add(new Line("补充建议", 0, nextY, false));
                    nextY += 14 + LINE;
                    appendixTitleWritten = true;
                }
                // Only anchored items that are actually placed consume a number.
                if (anchored) sequence++;
                // anchor.top is scaled by the photo height; e.g. top 0.25 with photoHeight 2000
                // prefers 64 + 500 = 564.
                int preferred = anchor == null
                        ? nextY
                        : PAGE_BOTTOM + Math.round(anchor.top * photoHeight);
                // Keeps anchored text starting no lower than LINE + 53 above the photo's bottom
                // (e.g. 64 + 2000 - 106 = 1958), unless earlier items already pushed nextY
                // further.
                int maximum = Math.max(nextY, PAGE_BOTTOM + photoHeight - LINE - 53);
                // Never above nextY, so items cannot overlap even when their anchors are close
                // together or out of order.
                int startY = Math.max(nextY, Math.min(preferred, maximum));
                List<Line> wrapped = wrap(annotation.suggestion,
                        COMMENT_WIDTH - (anchor == null ? 0 : MARGIN), FONT,
                        anchor == null ? 0 : sequence, false);
                for (Line line : wrapped) {
                    out.add(new Line(line.text(), line.number(), startY + line.y(),
                            line.firstLine()));
                }
                // The next item starts after this one's lines plus a 32 px gap; e.g. start 564
                // with 3 lines gives 564 + 159 + 32 = 755. An empty wrap still advances one LINE.
                nextY = startY + Math.max(1, wrapped.size()) * LINE + 32;
            }
        }
        // A placeholder line is used when no annotation had a suggestion.
        if (out.isEmpty()) out.add(new Line("暂无批注意见", 0, PAGE_BOTTOM + 38, false));
        return out;
    }

    /**
     * Breaks text with StaticLayout at the given pixel width and returns baselines relative to 0
     * (i × LINE). An empty string returns an empty list; continuation = true makes every line
     * unnumbered and unmarked.
     */
    static List<Line> wrap(String value, int width, float size, int number, boolean continuation) {
        List<Line> out = new ArrayList<>();
        if (value.isEmpty()) return out;
        TextPaint paint = new TextPaint(textPaint(size));
        StaticLayout layout = StaticLayout.Builder.obtain(
                value, 0, value.length(), paint, width)
                .setIncludePad(false)
                .setBreakStrategy(android.text.Layout.BREAK_STRATEGY_HIGH_QUALITY)
                .build();
        for (int i = 0; i < layout.getLineCount(); i++) {
            String text = value.substring(
                    layout.getLineStart(i), layout.getLineEnd(i)).stripTrailing();
            out.add(new Line(text, continuation ? 0 : number, i * LINE,
                    !continuation && i == 0));
        }
        return out;
    }

    /**
     * Builds a fresh bold serif paint in the body colour on each call, so callers may mutate it
     * freely.
     */
    private static Paint textPaint(float size) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(size);
        paint.setTypeface(Typeface.create("serif", Typeface.BOLD));
        paint.setColor(0xFFB3261E);
        return paint;
    }

    private static List<Line> continuationLines(List<Line> source) {
        List<Line> page = new ArrayList<>();
        int previous = Integer.MIN_VALUE;
        for (int i = 0; i < source.size(); i++) {
            Line line = source.get(i);
            // A numbered item split across pages gets its marker again at the top of the next
            // page; e.g. numbers [2, 2, 3] give first flags [true, false, true].
            boolean first = line.number() > 0 && line.number() != previous;
            page.add(new Line(line.text(), line.number(), i * LINE, first));
            previous = line.number();
        }
        return page;
    }

    private static Bitmap decodeForExport(File file) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // This bounds-only pass reads the dimensions without allocating pixels.
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("作文照片无法解码");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        int sample = 1;
        // Doubles the sample while halving once more would still leave over 5 million pixels or a
        // width over 1580; e.g. 4000×3000: at 1, the half is 2000 wide, so go to 2; at 2, the half
        // is 1000 wide with 0.75 M pixels, so stop at sample 2 and decode 2000×1500.
        while (((long) bounds.outWidth * bounds.outHeight / ((long) sample * 2 * sample * 2))
                > 5_000_000L || (bounds.outWidth / (sample * 2)) > PHOTO_WIDTH + 100) {
            sample *= 2;
        }
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) throw new IOException("作文照片无法解码");
        return bitmap;
    }

    private static File save(File file, Bitmap bitmap) throws IOException {
        try {
            // The bitmap is recycled even if compression or the move fails; JPEG quality is 92.
            writeAtomically(file, output -> {
                try (FileOutputStream stream = new FileOutputStream(output)) {
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 92, stream)) {
                        throw new IOException("批改图片保存失败");
                    }
                }
            });
        } finally {
            bitmap.recycle();
        }
        return file;
    }

    private static void writeAtomically(File destination, FileWriter writer) throws IOException {
        // The temporary file is created in the destination's directory so the move can be atomic
        // and readers never see a partial file.
        File temporary = File.createTempFile("essay-export-", ".tmp", destination.getParentFile());
        try {
            writer.write(temporary);
            Files.move(temporary.toPath(), destination.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // Removes the temporary file if writing or moving failed; after a successful move
            // there is nothing left to delete.
            temporary.delete();
        }
    }

    /**
     * Callback that may throw IOException, used for both the image writes and the count marker.
     */
    private interface FileWriter { void write(File output) throws IOException; }
}
