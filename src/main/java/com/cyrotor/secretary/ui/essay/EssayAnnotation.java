/*
 * Converts essay review feedback between the network DTO records and mutable UI objects, and edits
 * lists of them. Each EssayAnnotation wraps one feedback item and owns a list of Mark objects.
 * Both classes build from DTOs through their DTO-taking constructors and convert back through
 * toDto, which fills a missing page number with the requested one. from builds a page's annotation
 * list, and removeComment splits one comment into comment-less annotations, one per mark.
 * alignUnderlines works out tilted underline endpoints from recognized line segments and resets
 * them on every call.
 */
package com.cyrotor.secretary.ui.essay;

import android.graphics.RectF;

import com.cyrotor.secretary.network.EssayReviewDto;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class EssayAnnotation {
    public EssayReviewDto.FeedbackCategory category;
    public String suggestion;
    public String commentId = "";
    public int pageNo;
    public int fromLineNo = 1;
    public int toLineNo = 1;
    public String anchorStatus = "ANCHOR_REVIEW_REQUIRED";
    public boolean commentPresent = true;
    public RectF anchorBounds;
    /**
     * The list is final and owned by the annotation; constructors copy entries into it, but the
     * Mark objects themselves are shared with the caller.
     */
    public final List<Mark> marks = new ArrayList<>();

    public EssayAnnotation(
            EssayReviewDto.FeedbackCategory category,
            String suggestion,
            List<Mark> marks
    ) {
        // Only a null category is rejected; a null suggestion becomes an empty string and a null
        // marks list leaves the list empty.
        if (category == null) {
            throw new IllegalArgumentException("feedback category is required");
        }
        this.category = category;
        this.suggestion = required(suggestion);
        // Manual annotations get a random id; the feedback constructor replaces it with the
        // record's id.
        this.commentId = "manual:C:" + UUID.randomUUID();
        if (marks != null) {
            this.marks.addAll(marks);
        }
    }

    public EssayAnnotation(EssayReviewDto.Feedback feedback) {
        // Marks are converted through Mark(EssayReviewDto.Mark), so every mark gets its own RectF
        // before the record's anchoring fields overwrite the defaults.
        this(feedback.category(), feedback.suggestion(),
                feedback.marks().stream().map(Mark::new).toList());
        this.commentId = required(feedback.commentId());
        this.pageNo = feedback.pageNo();
        this.fromLineNo = feedback.fromLineNo();
        this.toLineNo = feedback.toLineNo();
        // A null status from the record becomes an empty string, not the ANCHOR_REVIEW_REQUIRED
        // default.
        this.anchorStatus = required(feedback.anchorStatus());
        this.commentPresent = feedback.commentPresent();
        // The bounds are copied into a new RectF, so later edits leave the record untouched.
        this.anchorBounds = feedback.anchorBounds() == null
                ? null : new RectF(feedback.anchorBounds().left(), feedback.anchorBounds().top(),
                feedback.anchorBounds().right(), feedback.anchorBounds().bottom());
    }

    /**
     * Because of the round trip, a pageNo of 0 comes back as 1 on the copy and on any of its marks
     * whose own pageNo was 0.
     */
    public EssayAnnotation copy() {
        return new EssayAnnotation(toDto());
    }

    /**
     * The mark's explanation becomes the suggestion, and the same Mark object is reused rather
     * than copied.
     */
    public static EssayAnnotation forMark(Mark mark, int pageNo) {
        EssayAnnotation annotation = new EssayAnnotation(
                EssayReviewDto.FeedbackCategory.TEXT,
                mark.explanation,
                List.of(mark)
        );
        annotation.commentPresent = false;
        // An empty id replaces the random one, so comment-less wrappers carry no comment id.
        annotation.commentId = "";
        annotation.pageNo = pageNo;
        annotation.fromLineNo = annotation.toLineNo = mark.lineNo;
        return annotation;
    }

    /**
     * Replaces the annotation at commentIndex with one forMark wrapper per mark, kept in mark
     * order at the same position. For example, [A, B(m1, m2), C] with index 1 becomes [A, m1, m2,
     * C]. An annotation with no marks simply disappears, and an index out of range makes
     * List.remove throw.
     */
    public static void removeComment(
            List<EssayAnnotation> annotations,
            int commentIndex
    ) {
        EssayAnnotation removed = annotations.remove(commentIndex);
        for (int index = 0; index < removed.marks.size(); index++) {
            annotations.add(
                    commentIndex + index,
                    forMark(removed.marks.get(index), removed.pageNo)
            );
        }
    }

    /**
     * Produces one annotation per feedback, in the review's order.
     */
    public static List<EssayAnnotation> from(EssayReviewDto.PageReview review) {
        List<EssayAnnotation> result = new ArrayList<>();
        for (EssayReviewDto.Feedback feedback : review.feedbacks()) {
            result.add(new EssayAnnotation(feedback));
        }
        return result;
    }

    public static void alignUnderlines(
            List<EssayAnnotation> annotations,
            EssayReviewDto.Recognition recognition
    ) {
        if (recognition == null) {
            return;
        }
        // Lines are keyed by line number; if two lines share a number, the later one wins.
        java.util.HashMap<Integer, EssayReviewDto.RecognizedLine> lines
                = new java.util.HashMap<>();
        for (EssayReviewDto.RecognizedLine line : recognition.lines()) {
            lines.put(line.lineNo(), line);
        }
        for (EssayAnnotation annotation : annotations) {
            for (Mark mark : annotation.marks) {
                // Resetting to NaN first means a mark that fails any check below loses the
                // endpoints from an earlier call.
                mark.underlineStart = mark.underlineEnd = Float.NaN;
                if (!"FOUND".equals(mark.locationStatus)
                        || !mark.kind.name().endsWith("_UNDERLINE")) {
                    continue;
                }
                EssayReviewDto.RecognizedLine line = lines.get(mark.lineNo);
                if (line == null) {
                    continue;
                }
                // Keeps the bounds of segments that lie wholly inside the mark's character range,
                // dropping segments that have no bounds.
                java.util.List<EssayReviewDto.Bounds> boxes = line.segments().stream()
                        .filter(segment -> segment.startChar() >= mark.startChar
                                && segment.endChar() <= mark.endChar)
                        .map(EssayReviewDto.RecognizedSegment::bounds)
                        .filter(java.util.Objects::nonNull)
                        .toList();
                // At least two boxes are needed to give the two centres that define a slope.
                if (boxes.size() < 2) {
                    continue;
                }
                EssayReviewDto.Bounds first = boxes.get(0);
                EssayReviewDto.Bounds last = boxes.get(boxes.size() - 1);
                // The mark's box must start at the first box's left edge and end at the last box's
                // right edge, each within 0.001, and at least one box's bottom must match the
                // mark's bottom.
                if (Math.abs(first.left() - mark.bounds.left) > 0.001f
                        || Math.abs(last.right() - mark.bounds.right) > 0.001f
                        || boxes.stream().noneMatch(box -> Math.abs(box.bottom()
                        - mark.bounds.bottom) <= 0.001f)) {
                    continue;
                }
                // Tilt the underline along the baseline running through the first and last segment centres.
                float firstCenter = (first.left() + first.right()) / 2f;
                float lastCenter = (last.left() + last.right()) / 2f;
                // Guards against dividing by zero and against boxes in reverse order.
                if (lastCenter <= firstCenter) {
                    continue;
                }
                // Example: first box 0.1–0.2 with bottom 0.5 has centre 0.15; last box 0.7–0.8
                // with bottom 0.53 has centre 0.75; slope = 0.03 / 0.6 = 0.05. With mark bounds
                // 0.1–0.8, start = 0.5 − 0.05 × 0.05 = 0.4975 and end = 0.53 + 0.05 × 0.05 =
                // 0.5325.
                float slope = (last.bottom() - first.bottom()) / (lastCenter - firstCenter);
                mark.underlineStart = first.bottom()
                        + (mark.bounds.left - firstCenter) * slope;
                mark.underlineEnd = last.bottom()
                        + (mark.bounds.right - lastCenter) * slope;
            }
        }
    }

    public EssayReviewDto.Feedback toDto() {
        return toDto(pageNo > 0 ? pageNo : 1);
    }

    /**
     * askPageNo fills the page number of the feedback and of each mark whose own pageNo is not
     * positive.
     */
    public EssayReviewDto.Feedback toDto(int askPageNo) {
        List<EssayReviewDto.Mark> result = marks.stream()
                .map(mark -> mark.toDto(askPageNo))
                .toList();
        return new EssayReviewDto.Feedback(
                category,
                required(suggestion),
                result,
                commentId,
                pageNo > 0 ? pageNo : askPageNo,
                fromLineNo,
                toLineNo,
                anchorStatus,
                anchorBounds == null ? null
                        : new EssayReviewDto.Bounds(anchorBounds.left, anchorBounds.top,
                        anchorBounds.right, anchorBounds.bottom),
                commentPresent
        );
    }

    /**
     * Maps null to an empty string and passes every other value through unchanged.
     */
    private static String required(String value) {
        return value == null ? "" : value;
    }

    public static final class Mark {
        public EssayReviewDto.MarkKind kind;
        public String markId = "";
        public int pageNo;
        public int lineNo;
        public String quote;
        public String replacement;
        public int occurrence = 1;
        /**
         * Manual marks keep -1 here; only the DTO constructor supplies real character offsets.
         */
        public int startChar = -1;
        public int endChar = -1;
        public String placement = "ON";
        public String explanation = "";
        public String anchorStatus = "ANCHOR_REVIEW_REQUIRED";
        public String locationStatus = "LOCATION_REVIEW_REQUIRED";
        public RectF bounds;
        /**
         * NaN means alignUnderlines has set no tilted endpoints for this mark.
         */
        float underlineStart = Float.NaN;
        float underlineEnd = Float.NaN;

        public Mark(
                EssayReviewDto.MarkKind kind,
                int lineNo,
                String quote,
                String replacement,
                RectF bounds
        ) {
            // Requires a kind, a line number of at least 1 and bounds; the quote and replacement
            // may be null and become empty strings.
            if (kind == null
                    || lineNo < 1
                    || bounds == null) {
                throw new IllegalArgumentException("essay mark is invalid");
            }
            this.markId = "manual:M:" + UUID.randomUUID();
            // An INSERT mark gets placement AFTER and every other kind gets ON; the DTO
            // constructor later overwrites this.
            this.placement = kind == EssayReviewDto.MarkKind.INSERT ? "AFTER" : "ON";
            this.kind = kind;
            this.lineNo = lineNo;
            this.quote = required(quote);
            this.replacement = required(replacement);
            // Copies the bounds, so the caller's RectF stays independent of this mark.
            this.bounds = new RectF(bounds);
        }

        public Mark(EssayReviewDto.Mark mark) {
            this(mark.kind(), mark.lineNo(), mark.quote(), mark.replacement(),
                    mark.bounds() == null
                            ? new RectF(0.45f, 0.45f, 0.55f, 0.55f)
                            : new RectF(mark.bounds().left(), mark.bounds().top(),
                            mark.bounds().right(), mark.bounds().bottom()));
            // These assignments overwrite the random id and the default placement and status with
            // the record's values, turning nulls into empty strings.
            markId = required(mark.markId());
            pageNo = mark.pageNo();
            occurrence = mark.occurrence();
            startChar = mark.startChar();
            endChar = mark.endChar();
            placement = required(mark.placement());
            explanation = required(mark.explanation());
            anchorStatus = required(mark.anchorStatus());
            locationStatus = required(mark.locationStatus());
        }

        public EssayReviewDto.Mark toDto(int askPageNo) {
            return new EssayReviewDto.Mark(
                    markId,
                    pageNo > 0 ? pageNo : askPageNo,
                    kind,
                    lineNo,
                    quote,
                    occurrence,
                    startChar,
                    endChar,
                    placement,
                    replacement,
                    explanation,
                    anchorStatus,
                    locationStatus,
                    "FOUND".equals(locationStatus)
                            ? new EssayReviewDto.Bounds(
                            bounds.left, bounds.top, bounds.right, bounds.bottom) : null
            );
        }
    }
}
