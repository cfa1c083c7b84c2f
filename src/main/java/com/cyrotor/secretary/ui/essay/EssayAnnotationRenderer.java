/*
 * Draws a scanned essay page scaled to fit a target rectangle and overlays review marks on it,
 * then numbered blue badges on top. Mark bounds, underline positions and badge anchors are stored
 * as fractions of the page and converted to pixels against the drawn rectangle. Stroke widths,
 * text sizes and badge radii grow with the drawn width measured against a 1480-pixel reference.
 * One Paint is shared by every mark, replacement text and badge, so helpers that change its style
 * or typeface set it back. markTouchBounds and numberLabels reuse the drawing geometry, so tap
 * areas line up with what is on screen.
 */
package com.cyrotor.secretary.ui.essay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.cyrotor.secretary.network.EssayReviewDto;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class EssayAnnotationRenderer {
  private static final int RED = 0xFFB3261E;
  private static final int GREEN = 0xFF159E5A;
  private static final int BLUE = 0xFF1688D4;

  private EssayAnnotationRenderer() {}

  /**
   * Fits the bitmap inside target at its own aspect ratio and centers it. For example, a 1000x2000
   * bitmap in a 600x600 target gives a ratio of 0.3, so the page is drawn 300x600 with 150-pixel
   * margins left and right.
   */
  public static void drawPage(Canvas canvas, RectF target, Bitmap bitmap,
                              List<EssayAnnotation> annotations, int selectedGroup) {
    if (bitmap == null || target.isEmpty()) return;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    float ratio = Math.min(target.width() / bitmap.getWidth(), target.height() / bitmap.getHeight());
    float drawWidth = bitmap.getWidth() * ratio;
    float drawHeight = bitmap.getHeight() * ratio;
    RectF out = new RectF(target.centerX() - drawWidth / 2f, target.centerY() - drawHeight / 2f,
        target.centerX() + drawWidth / 2f, target.centerY() + drawHeight / 2f);
    // The clip keeps marks, carets and badges near the edge from spilling outside the page, and
    // restore removes it afterwards.
    canvas.save();
    canvas.clipRect(out);
    canvas.drawBitmap(bitmap, null, out, paint);
    drawAnnotations(canvas, out, annotations, selectedGroup);
    canvas.restore();
  }

  public static void drawAnnotations(
      Canvas canvas, RectF output, List<EssayAnnotation> annotations, int selectedGroup) {
    if (annotations == null || output.isEmpty()) return;
    // A 740-pixel-wide page gives a scale of 0.5, so the 4-pixel reference stroke becomes 2
    // pixels. The stroke never drops below 0.8.
    float scale = output.width() / 1480f; Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStrokeWidth(Math.max(0.8f, 4.0f * scale)); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
    // Holds the replacement-text boxes placed so far across all groups, so later text is kept away
    // from earlier text.
    List<RectF> replacementAreas = new ArrayList<>();
    for (int g = 0; g < annotations.size(); g++) {
      EssayAnnotation feedback = annotations.get(g);
      for (EssayAnnotation.Mark mark : feedback.marks) {
        // Marks whose location was not found on the page are skipped entirely.
        if (!"FOUND".equals(mark.locationStatus)) continue;
        RectF b = photoBounds(output, mark.bounds);
        paint.setColor(mark.kind == EssayReviewDto.MarkKind.WAVY_UNDERLINE ? GREEN : RED);
        paint.setStyle(Paint.Style.STROKE);
        // The group at index selectedGroup is drawn one reference pixel thicker than the others.
        paint.setStrokeWidth(Math.max(0.8f, (g == selectedGroup ? 5f : 4f) * scale));
        float startY = baseline(output, b, mark.underlineStart);
        float endY = baseline(output, b, mark.underlineEnd);
        switch (mark.kind) {
          case STRAIGHT_UNDERLINE -> canvas.drawLine(b.left, startY + 2f * scale, b.right, endY + 2f * scale, paint);
          case WAVY_UNDERLINE -> drawWave(canvas, paint, b, startY, endY, scale);
          case DELETE -> canvas.drawLine(b.left, b.centerY(), b.right, b.centerY(), paint);
          case CIRCLE_REPLACE -> {
            canvas.drawOval(circleBounds(b, scale), paint);
            drawReplacement(canvas, paint, b, output, mark.replacement, scale, replacementAreas);
          }
          case INSERT -> {
            float x = insertionX(b, mark); float y = b.bottom; float size = insertionSize(b, scale);
            Path caret = new Path(); caret.moveTo(x - size, y + size); caret.lineTo(x, y); caret.lineTo(x + size, y + size);
            canvas.drawPath(caret, paint);
            // The zero-width rectangle at the caret's x makes the replacement candidates sit
            // around the caret rather than the whole word.
            drawReplacement(canvas, paint, new RectF(x, b.top, x, b.bottom),
                output, mark.replacement, scale, replacementAreas);
          }
        }
      }
    }
    // Badges are drawn after every mark so they stay on top.
    for (NumberLabel label : numberLabels(output, annotations)) {
      drawNumber(canvas, paint, label);
    }
  }

  /**
   * group indexes annotations, and number is the 1-based position in top-to-bottom order. contains
   * is a circular tap test that includes the rim.
   */
  record NumberLabel(int group, int number, float x, float y, float radius) {
    boolean contains(float tapX, float tapY) {
      return Math.hypot(tapX - x, tapY - y) <= radius;
    }
  }

  /**
   * Returns the pixel area a mark covers, using the same helpers as drawing. DELETE yields a
   * zero-height line. Underlines span both baselines plus 5 scaled pixels below.
   */
  static RectF markTouchBounds(RectF output, EssayAnnotation.Mark mark) {
    RectF b = photoBounds(output, mark.bounds);
    float scale = output.width() / 1480f;
    return switch (mark.kind) {
      case CIRCLE_REPLACE -> circleBounds(b, scale);
      case INSERT -> {
        float x = insertionX(b, mark); float size = insertionSize(b, scale);
        yield new RectF(x - size, b.bottom, x + size, b.bottom + size);
      }
      case DELETE -> new RectF(b.left, b.centerY(), b.right, b.centerY());
      case STRAIGHT_UNDERLINE, WAVY_UNDERLINE -> {
        float startY = baseline(output, b, mark.underlineStart); float endY = baseline(output, b, mark.underlineEnd);
        yield new RectF(b.left, Math.min(startY, endY), b.right, Math.max(startY, endY) + 5f * scale);
      }
    };
  }

  private static RectF photoBounds(RectF output, RectF normalized) {
    return new RectF(
        output.left + normalized.left * output.width(), output.top + normalized.top * output.height(),
        output.left + normalized.right * output.width(), output.top + normalized.bottom * output.height());
  }

  private static float baseline(RectF output, RectF bounds, float value) {
    // A NaN position falls back to the bottom of the mark box. Otherwise start and end can differ,
    // which tilts the underline.
    return Float.isNaN(value) ? bounds.bottom : output.top + value * output.height();
  }

  private static RectF circleBounds(RectF bounds, float scale) {
    RectF circle = new RectF(bounds);
    // A negative inset enlarges the box. At scale 1, a 100x30 box grows by 6 on each side
    // horizontally and by 6 vertically.
    circle.inset(-Math.max(2f * scale, bounds.width() * 0.06f),
        -Math.max(2f * scale, bounds.height() * 0.20f));
    return circle;
  }

  private static float insertionX(RectF bounds, EssayAnnotation.Mark mark) {
    // Any placement other than BEFORE, including null, puts the caret at the right edge.
    return "BEFORE".equals(mark.placement) ? bounds.left : bounds.right;
  }

  private static float insertionSize(RectF bounds, float scale) {
    return Math.max(9f * scale, bounds.height() * 0.45f);
  }

  private static void drawWave(Canvas canvas, Paint paint, RectF bounds, float startY, float endY, float scale) {
    float base = startY + 3f * scale;
    // The slope lets the wave follow an underline whose start and end heights differ.
    float lineSlope = (endY - startY) / bounds.width();
    // The segment length is 55% of the box height, clamped between 8 and 20 scaled pixels. The
    // last segment is cut short at the right edge.
    float radius = Math.max(8f * scale, Math.min(20f * scale, bounds.height() * 0.55f));
    Path wave = new Path(); wave.moveTo(bounds.left, base);
    boolean top = true;
    for (float x = bounds.left; x < bounds.right; x += radius) {
      float end = Math.min(bounds.right, x + radius);
      float middle = (x + end) / 2f;
      // Control points alternate 4 scaled pixels above and below the sloped base, while segment
      // ends stay on it.
      wave.quadTo(middle, base + (middle - bounds.left) * lineSlope + (top ? -4f * scale : 4f * scale),
          end, base + (end - bounds.left) * lineSlope);
      top = !top;
    }
    canvas.drawPath(wave, paint);
  }

  private static float numberRadius(float scale) {
    return 24f * scale;
  }

  /**
   * Returns a page-fraction box, or null when no badge should be shown. Blank suggestions get
   * none. Without a comment, the first found mark is used. With a comment, anchorBounds is used
   * only when the anchor status is READY.
   */
  static RectF numberAnchor(EssayAnnotation review) {
    if (review.suggestion.isBlank()) return null;
    if (!review.commentPresent) {
      return review.marks.stream().filter(m -> "FOUND".equals(m.locationStatus))
          .map(m -> m.bounds).findFirst().orElse(null);
    }
    return "READY".equals(review.anchorStatus) ? review.anchorBounds : null;
  }

  static List<NumberLabel> numberLabels(RectF output, List<EssayAnnotation> annotations) {
    List<NumberLabel> labels = new ArrayList<>();
    float radius = numberRadius(output.width() / 1480f);
    List<Integer> order = new ArrayList<>();
    for (int g = 0; g < annotations.size(); g++) if (numberAnchor(annotations.get(g)) != null) order.add(g);
    // Sorting by anchor top makes badge numbers increase down the page.
    order.sort(Comparator.comparingDouble(g -> numberAnchor(annotations.get(g)).top));
    for (int g : order) {
      RectF a = numberAnchor(annotations.get(g));
      if (a == null) continue;
      // The center is placed a quarter radius up and left of the anchor's top-left corner, then
      // clamped so the whole circle stays inside the page.
      float cx = Math.max(output.left + radius, Math.min(output.right - radius,
          output.left + a.left * output.width() - radius * 0.25f));
      float cy = Math.max(output.top + radius, Math.min(output.bottom - radius,
          output.top + a.top * output.height() - radius * 0.25f));
      float step = radius * 2.2f;
      // Each collision moves the badge 2.2 radii right. Past the right edge it wraps to the left
      // and moves one row down, or up if there is no room below. The search stops after twice the
      // number of placed labels plus one tries, so a badge can still overlap.
      for (int attempt = 0; attempt <= labels.size() * 2; attempt++) {
        float x = cx, y = cy;
        boolean collides = labels.stream()
            .anyMatch(label -> Math.hypot(label.x() - x, label.y() - y) < 2.1f * radius);
        if (!collides) break;
        cx += step;
        if (cx > output.right - radius) {
          cx = output.left + radius;
          cy = cy + step <= output.bottom - radius ? cy + step : cy - step;
        }
      }
      // Numbering by list size keeps numbers consecutive in sorted order.
      labels.add(new NumberLabel(g, labels.size() + 1, cx, cy, radius));
    }
    return labels;
  }

  private static void drawNumber(Canvas canvas, Paint paint, NumberLabel label) {
    float radius = label.radius(); float cx = label.x(); float cy = label.y();
    paint.setStyle(Paint.Style.FILL); paint.setColor(BLUE);
    canvas.drawCircle(cx, cy, radius, paint); paint.setColor(0xFFFFFFFF);
    paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(radius * 1.05f);
    Paint.FontMetrics fm = paint.getFontMetrics();
    canvas.drawText(Integer.toString(label.number()), cx,
        cy - (fm.ascent + fm.descent) / 2f, paint);
    // Alignment is reset because the shared paint later draws left-aligned replacement text.
    paint.setTextAlign(Paint.Align.LEFT);
  }

  private static void drawReplacement(Canvas canvas, Paint paint, RectF bounds, RectF output,
                                      String replacement, float scale, List<RectF> placedAreas) {
    if (replacement == null || replacement.isBlank()) return;
    paint.setStyle(Paint.Style.FILL); paint.setColor(RED);
    paint.setTypeface(Typeface.create("serif", Typeface.BOLD));
    paint.setTextSize(38f * scale);
    Paint.FontMetrics fm = paint.getFontMetrics();
    float width = paint.measureText(replacement);
    float height = fm.descent - fm.ascent;
    float gap = 5f * scale;
    // Candidates are tried in this order: above, below, left, right. Each is separated from the
    // box by the gap.
    RectF[] candidates = {
        new RectF(bounds.left, bounds.top - height - gap,
            bounds.left + width, bounds.top - gap),
        new RectF(bounds.left, bounds.bottom + gap,
            bounds.left + width, bounds.bottom + height + gap),
        new RectF(bounds.left - width - gap, bounds.top,
            bounds.left - gap, bounds.top + height),
        new RectF(bounds.right + gap, bounds.top,
            bounds.right + width + gap, bounds.top + height)
    };
    RectF selected = null;
    // 다른 제안과 정답은 겹치지 않는 후보를 우선하고, 가능한 곳이 없으면 생략한다.
    for (RectF candidate : candidates) {
      boolean inPage = candidate.left >= output.left && candidate.right <= output.right
          && candidate.top >= output.top && candidate.bottom <= output.bottom;
      boolean overlaps = placedAreas.stream().anyMatch(area -> RectF.intersects(candidate, area));
      if (inPage && !overlaps) { selected = candidate; break; }
    }
    // Even when the text is skipped, the typeface and stroke style are put back for the marks that
    // follow.
    if (selected == null) {
      paint.setTypeface(Typeface.DEFAULT);
      paint.setStyle(Paint.Style.STROKE);
      return;
    }
    // The baseline sits one descent above the box bottom, so descenders stay inside the reserved
    // area.
    canvas.drawText(replacement, selected.left, selected.bottom - fm.descent, paint);
    placedAreas.add(selected);
    paint.setTypeface(Typeface.DEFAULT); paint.setStyle(Paint.Style.STROKE);
  }
}
