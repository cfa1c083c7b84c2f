/*
 * Decodes and validates the JSON for essay batches, review records, pages, text recognition and
 * page annotations, and encodes page reviews and edit requests back to JSON. Each decoder checks
 * the object's key set with exactKeys or nullableKeys. It then reads fields through typed helpers
 * that reject wrong types, blank strings and out-of-range numbers, and any mismatch throws
 * IllegalStateException built by invalid. Review.decode builds each Page, which parses its
 * embedded recognitionJson and reviewJson strings and then checks every mark against the
 * recognized line it names. PageReview.encode writes feedbacks back out and runs the text through
 * PageReview.decode, so it returns only output the decoder accepts.
 */
package com.cyrotor.secretary.network;

import com.cyrotor.secretary.shared.EssayGrade;
import com.cyrotor.secretary.shared.EssayMarkProtocol;
import com.cyrotor.secretary.shared.EssayRecognitionProtocol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Strict JSON contracts for essay batches, reviews and page reviews. */
public final class EssayReviewDto {
    /**
     * The Batch counters group records by these values, and Review.decode pairs each one with the
     * progress stages it allows and requires a failure code exactly when the value is FAILED.
     */
    public enum Status { DRAFT, QUEUED, PROCESSING, REVIEW_READY, APPROVED, FAILED }
    public enum PageStatus { UPLOADED, PROCESSING, COMPLETE, FAILED }
    /**
     * Recognition.decode requires UNREADABLE exactly when the recognition has no lines, and
     * rejects any other combination.
     */
    public enum Readability { READABLE, PARTIAL, UNREADABLE }
    /**
     * Review.decode allows DRAFT and QUEUED only with the status of the same name, RECOGNIZING
     * through READY only under PROCESSING, and REVIEW_READY only under REVIEW_READY or APPROVED. A
     * FAILED review may carry any stage outside that normal progression.
     */
    public enum ProgressStage {
        DRAFT, QUEUED, RECOGNIZING, ANALYZING, LOCATING, READY,
        WAITING_FOR_SHARED_RESULT, REVIEW_READY, MODEL_UNAVAILABLE, NO_PAGES,
        IMAGE_MISSING, NO_TEXT_REGIONS, SOURCE_RECOGNITION_FAILED,
        RECOGNITION_REQUEST_FAILED, RECOGNITION_RESULT_INVALID,
        ESSAY_FEEDBACK_REQUEST_FAILED, ESSAY_FEEDBACK_RESULT_INVALID,
        ANALYSIS_REQUEST_FAILED, ANALYSIS_RESULT_INVALID, LOCATION_CROP_FAILED,
        LOCATION_REQUEST_FAILED, LOCATION_RESULT_INVALID, UNREADABLE_PAGE,
        OVERALL_REQUEST_FAILED, OVERALL_RESULT_INVALID, PROMPT_VERSION_MISMATCH,
        PROCESSING_FAILED, GRADE_REQUIRED, FAILED
    }
    /**
     * Both reviews and pages parse these names with the case-sensitive Enum.valueOf, so a
     * lower-case or unknown code is rejected.
     */
    public enum FailureCode {
        ESSAY_IMAGE_INVALID, ESSAY_UNREADABLE, ESSAY_RESULT_INVALID,
        ESSAY_MODEL_UNAVAILABLE, ESSAY_MODEL_TIMEOUT, ESSAY_MODEL_RATE_LIMITED,
        ESSAY_MODEL_CONNECTION_FAILED, ESSAY_MODEL_REJECTED,
        ESSAY_QUOTA_INSUFFICIENT, ESSAY_PROCESSING_FAILED, ESSAY_GRADE_REQUIRED
    }
    /**
     * The short Mark constructor gives INSERT the placement AFTER and every other kind the
     * placement ON.
     */
    public enum MarkKind { CIRCLE_REPLACE, INSERT, DELETE, STRAIGHT_UNDERLINE, WAVY_UNDERLINE }
    public enum FeedbackCategory { TEXT, PUNCTUATION, SENTENCE, FORMAT, CONTENT }

    /**
     * PageReview.decode checks these caps on the raw arrays before reading any mark or comment, so
     * an oversized page fails before any per-item work.
     */
    private static final int MAX_MARKS_PER_PAGE = 1_000;
    private static final int MAX_COMMENTS_PER_PAGE = 500;
    /**
     * Only Result.encode applies this limit, and it counts UTF-16 code units through
     * String.length.
     */
    private static final int MAX_OVERALL_CHARS = 6_000;

    public record Summary(
            String id,
            String title,
            Integer grade,
            Status status,
            int pageCount,
            String createdAt) {
        /**
         * The grade key must be present but may hold JSON null. A non-null grade must be a
         * positive whole number and is also passed to EssayGrade.require.
         */
        public static Summary decode(JSONObject value) {
            nullableKeys(value, List.of(
                    "id", "title", "grade", "status", "pageCount", "createdAt"),
                    List.of(), "essay summary");
            // isNull is true for a JSON null value, and the key's presence was already checked by
            // nullableKeys.
            Integer grade = value.isNull("grade") ? null : positiveInt(value, "grade");
            if (grade != null) EssayGrade.require(grade);
            return new Summary(
                    requiredString(value, "id"),
                    requiredString(value, "title"),
                    grade,
                    enumField(value, "status", Status.class),
                    nonNegativeInt(value, "pageCount"),
                    requiredString(value, "createdAt"));
        }
    }

    /**
     * The helper methods below depend on the order of records, because draft, lastGrade and
     * nextReady pick by position.
     */
    public record Batch(
            String id,
            String recordDay,
            String createdAt,
            String closedAt,
            List<Summary> records) {

        /**
         * Every record past DRAFT counts, including queued, processing and failed records.
         */
        public long submitted() {
            return records.stream().filter(r -> r.status() != Status.DRAFT).count();
        }

        /**
         * REVIEW_READY and APPROVED both count as completed. A FAILED record is counted only by
         * failed().
         */
        public long completed() {
            return records.stream()
                    .filter(r -> r.status() == Status.REVIEW_READY || r.status() == Status.APPROVED)
                    .count();
        }

        public long failed() {
            return records.stream().filter(r -> r.status() == Status.FAILED).count();
        }

        /**
         * The reduce keeps the second item of each pair, so the result is the last DRAFT in list
         * order, or null when there is none.
         */
        public Summary draft() {
            return records.stream()
                    .filter(r -> r.status() == Status.DRAFT)
                    .reduce((first, second) -> second)
                    .orElse(null);
        }

        /**
         * This returns the last non-null grade in list order. For example, grades [3, null, 5,
         * null] give 5, and a list with no grades gives null.
         */
        public Integer lastGrade() {
            return records.stream()
                    .filter(r -> r.grade() != null)
                    .reduce((first, second) -> second)
                    .map(Summary::grade)
                    .orElse(null);
        }

        /**
         * Looks for the next REVIEW_READY record after currentId, wrapping to the start of the
         * list. It returns null when no record other than currentId is ready.
         */
        public Summary nextReady(String currentId) {
            // If currentId is not in the list, current stays -1 and the scan starts at index 0. If
            // the id appears more than once, the last index wins.
            int current = -1;
            for (int index = 0; index < records.size(); index++) {
                if (records.get(index).id().equals(currentId)) current = index;
            }
            // With 3 records and current = 1, the loop checks indices 2, 0 and then 1, and skips
            // index 1 because it holds currentId. With an empty list the body never runs, so the
            // modulo never divides by zero.
            for (int offset = 1; offset <= records.size(); offset++) {
                Summary candidate = records.get((current + offset) % records.size());
                if (!candidate.id().equals(currentId)
                        && candidate.status() == Status.REVIEW_READY) {
                    return candidate;
                }
            }
            return null;
        }

        /**
         * Every key must be present, but closedAt may be JSON null. Each record is decoded through
         * Summary.decode.
         */
        public static Batch decode(JSONObject value) {
            nullableKeys(value, List.of(
                    "id", "recordDay", "createdAt", "closedAt", "records"),
                    List.of(), "essay batch");
            return new Batch(
                    requiredString(value, "id"),
                    requiredString(value, "recordDay"),
                    requiredString(value, "createdAt"),
                    nullableString(value, "closedAt"),
                    decodeSummaries(requiredArray(value, "records")));
        }
    }

    /**
     * The decoder requires every limit to be a positive whole number and modelAvailable to be a
     * real JSON boolean.
     */
    public record Config(
            int maxPages,
            long maxImageBytes,
            long maxImagePixels,
            int maxImageDimension,
            int maxNormalizedImageBytes,
            int draftRetentionHours,
            int completedRetentionDays,
            boolean modelAvailable) {

        /**
         * exactKeys rejects both a missing key and an extra one. The two byte and pixel limits go
         * through positiveLong, so they may exceed the int range.
         */
        public static Config decode(JSONObject value) {
            exactKeys(value, List.of(
                    "maxPages", "maxImageBytes", "maxImagePixels", "maxImageDimension",
                    "maxNormalizedImageBytes", "draftRetentionHours",
                    "completedRetentionDays", "modelAvailable"), "essay config");
            return new Config(
                    positiveInt(value, "maxPages"),
                    positiveLong(value, "maxImageBytes"),
                    positiveLong(value, "maxImagePixels"),
                    positiveInt(value, "maxImageDimension"),
                    positiveInt(value, "maxNormalizedImageBytes"),
                    positiveInt(value, "draftRetentionHours"),
                    positiveInt(value, "completedRetentionDays"),
                    requiredBoolean(value, "modelAvailable"));
        }
    }

    public record Review(
            String id,
            String title,
            String recordDay,
            int dailyNumber,
            Integer grade,
            Status status,
            ProgressStage progressStage,
            int progressCompleted,
            int progressTotal,
            int revision,
            String analysisGenerationId,
            Result result,
            FailureCode failureCode,
            String modelName,
            String promptVersion,
            String createdAt,
            String completedAt,
            String updatedAt,
            String expiresAt,
            List<Page> pages) {

        /**
         * Decodes one review in this order: pages, the embedded result, status-dependent rules,
         * progress, grade, and finally the remaining fields.
         */
        public static Review decode(JSONObject value) {
            nullableKeys(value, List.of(
                    "id", "title", "recordDay", "dailyNumber", "grade", "status",
                    "progressStage", "progressCompleted", "progressTotal",
                    "revision", "analysisGenerationId", "createdAt", "updatedAt",
                    "expiresAt", "pages"), List.of(
                    "result", "failureCode", "modelName", "promptVersion",
                    "completedAt"), "essay review");
            // Pages are decoded first, so an invalid page or mark fails the whole review before
            // any status rule is checked.
            List<Page> pages = new ArrayList<>();
            JSONArray rawPages = requiredArray(value, "pages");
            for (int index = 0; index < rawPages.length(); index++) {
                pages.add(Page.decode(requiredObject(rawPages, index, "pages")));
            }
            // The result is an embedded JSON string, not a nested object. When it is present it
            // must parse as a Result, whatever the status.
            String rawResult = nullableString(value, "result");
            Result result = rawResult == null ? null : Result.decode(rawResult);
            String rawFailure = nullableString(value, "failureCode");
            Status status = enumField(value, "status", Status.class);
            // A failure code must be present exactly when the status is FAILED.
            if (status == Status.FAILED && rawFailure == null) {
                throw invalid("failed essay review has no failure code");
            }
            if (status != Status.FAILED && rawFailure != null) {
                throw invalid("non-failed essay review has a failure code");
            }
            // A review counted as completed, REVIEW_READY or APPROVED, must carry a result.
            if ((status == Status.REVIEW_READY || status == Status.APPROVED)
                    && result == null) {
                throw invalid("completed essay review has no result");
            }
            ProgressStage stage = enumField(value, "progressStage", ProgressStage.class);
            // This enforces the stage table described on ProgressStage. For example, PROCESSING
            // with ANALYZING passes, QUEUED with RECOGNIZING fails, and FAILED with LOCATING fails
            // because LOCATING belongs to the normal progression.
            if ((status == Status.DRAFT && stage != ProgressStage.DRAFT)
                    || (status == Status.QUEUED && stage != ProgressStage.QUEUED)
                    || (status == Status.PROCESSING
                        && stage != ProgressStage.RECOGNIZING
                        && stage != ProgressStage.ANALYZING
                        && stage != ProgressStage.LOCATING
                        && stage != ProgressStage.READY)
                    || ((status == Status.REVIEW_READY || status == Status.APPROVED)
                        && stage != ProgressStage.REVIEW_READY)
                    || (status == Status.FAILED
                        && (stage == ProgressStage.DRAFT || stage == ProgressStage.QUEUED
                            || stage == ProgressStage.RECOGNIZING
                            || stage == ProgressStage.ANALYZING
                            || stage == ProgressStage.LOCATING
                            || stage == ProgressStage.READY
                            || stage == ProgressStage.REVIEW_READY))) {
                throw invalid("essay review status and stage are inconsistent");
            }
            int progressCompleted = nonNegativeInt(value, "progressCompleted");
            int progressTotal = nonNegativeInt(value, "progressTotal");
            // Both counts are non-negative, and completed may equal total but not exceed it. For
            // example, 2 of 2 passes and 3 of 2 throws.
            if (progressCompleted > progressTotal) {
                throw invalid("essay review progress is inconsistent");
            }
            Integer grade = value.isNull("grade") ? null : positiveInt(value, "grade");
            if (grade != null) EssayGrade.require(grade);
            // The failure code is converted to FailureCode only after the status checks. The page
            // list is copied into an immutable list.
            return new Review(
                    requiredString(value, "id"),
                    requiredString(value, "title"),
                    requiredString(value, "recordDay"),
                    positiveInt(value, "dailyNumber"),
                    grade,
                    status,
                    stage,
                    progressCompleted,
                    progressTotal,
                    nonNegativeInt(value, "revision"),
                    nullableString(value, "analysisGenerationId"),
                    result,
                    rawFailure == null ? null : enumValue(FailureCode.class, rawFailure),
                    nullableString(value, "modelName"),
                    nullableString(value, "promptVersion"),
                    nullableString(value, "createdAt"),
                    nullableString(value, "completedAt"),
                    nullableString(value, "updatedAt"),
                    nullableString(value, "expiresAt"),
                    List.copyOf(pages));
        }
    }

    public record Page(
            String id,
            int pageNo,
            int width,
            int height,
            PageStatus status,
            Recognition recognition,
            PageReview review,
            FailureCode failureCode) {

        /**
         * Decodes one page. The status decides which embedded results may be present, and on a
         * complete page every mark is checked against its recognized line.
         */
        public static Page decode(JSONObject value) {
            nullableKeys(value, List.of("id", "pageNo", "width", "height", "status"),
                    List.of("recognitionJson", "reviewJson", "failureCode"),
                    "essay page");
            String rawRecognition = nullableString(value, "recognitionJson");
            String rawReview = nullableString(value, "reviewJson");
            String rawFailure = nullableString(value, "failureCode");
            PageStatus status = enumField(value, "status", PageStatus.class);
            // COMPLETE needs both recognition and review and no failure code. UPLOADED has
            // neither. PROCESSING may have recognition but no review. FAILED needs a failure code,
            // may have recognition, and has no review.
            if ((status == PageStatus.COMPLETE
                            && (rawRecognition == null || rawReview == null))
                    || (status != PageStatus.COMPLETE && rawReview != null)
                    || (status == PageStatus.UPLOADED && rawRecognition != null)
                    || (status == PageStatus.FAILED && rawFailure == null)
                    || (status != PageStatus.FAILED && rawFailure != null)) {
                throw invalid("essay page status and result fields are inconsistent");
            }
            Recognition recognition = rawRecognition == null
                    ? null : Recognition.decode(rawRecognition);
            PageReview review = rawReview == null
                    ? null : PageReview.decode(rawReview);
            // The status rules let a review exist only on a COMPLETE page, so this cross-check
            // runs exactly for complete pages.
            if (recognition != null && review != null) {
                int pageNo = positiveInt(value, "pageNo");
                for (Feedback feedback : review.feedbacks()) {
                    for (Mark mark : feedback.marks()) {
                        // Recognition.decode makes line numbers run 1, 2, 3 and so on, so at most
                        // one line can match. A mark pointing past the last line gets null.
                        RecognizedLine source = recognition.lines().stream()
                                .filter(line -> line.lineNo() == mark.lineNo())
                                .findFirst().orElse(null);
                        // A mark fails if it names another page, if it is VERIFIED but its quote
                        // does not appear at the given occurrence in the line text, or if it is
                        // FOUND but its bbox is missing or lies outside the line's row as measured
                        // by insideRow.
                        if (mark.pageNo() != pageNo
                                || ("VERIFIED".equals(mark.anchorStatus())
                                    && (source == null
                                        || !matchesOccurrence(
                                            source.text(), mark.quote(), mark.occurrence())))
                                || ("FOUND".equals(mark.locationStatus()) && (
                                    source == null || mark.bounds() == null
                                        || !insideRow(mark.bounds(), source.bounds())))) {
                            throw invalid("essay mark quote or bbox does not match recognized text");
                        }
                    }
                }
            }
            return new Page(
                    requiredString(value, "id"),
                    positiveInt(value, "pageNo"),
                    positiveInt(value, "width"),
                    positiveInt(value, "height"),
                    status,
                    recognition,
                    review,
                    rawFailure == null ? null : enumValue(FailureCode.class, rawFailure));
        }
    }

    public record Recognition(
            Readability readability, List<RecognizedLine> lines) {

        /**
         * Parses the embedded recognition string. It checks the root and each line against the
         * EssayRecognitionProtocol field lists, then decodes each line's segments against that
         * line's text and bbox.
         */
        static Recognition decode(String recognitionJson) {
            JSONObject root = parseObject(recognitionJson, "recognitionJson");
            exactKeys(root, EssayRecognitionProtocol.ROOT_FIELDS, "recognition");
            List<RecognizedLine> lines = new ArrayList<>();
            JSONArray rawLines = requiredArray(root, "lines");
            // The line count is checked before any line is read, using the protocol's per-page
            // maximum.
            if (rawLines.length() > EssayRecognitionProtocol.MAX_LINES_PER_PAGE) {
                throw invalid("recognition has too many lines");
            }
            for (int index = 0; index < rawLines.length(); index++) {
                JSONObject line = requiredObject(rawLines, index, "lines");
                exactKeys(line, EssayRecognitionProtocol.LINE_FIELDS,
                        "recognized line");
                // Unlike a mark, a recognized line must have a bbox. bounds returns null for an
                // absent or JSON null value, and that is rejected here.
                Bounds bounds = bounds(line.opt("bbox"));
                if (bounds == null) throw invalid("recognized line bbox is invalid");
                String text = requiredString(line, "text");
                if (text.length() > EssayRecognitionProtocol.MAX_LINE_CHARS) {
                    throw invalid("recognized line is too long");
                }
                int lineNo = positiveInt(line, "lineNo");
                // Line numbers must equal position plus one, so the first line is 1, the second is
                // 2, and any gap, repeat or reordering throws.
                if (lineNo != index + 1) {
                    throw invalid("recognized line number is not continuous");
                }
                List<RecognizedSegment> segments =
                        decodeSegments(requiredArray(line, "segments"), text, bounds);
                boolean uncertain = requiredBoolean(line, "uncertain");
                // The line's uncertain flag must equal whether any of its segments is uncertain.
                // For example, a line marked false fails if one segment says true.
                if (uncertain != segments.stream().anyMatch(RecognizedSegment::uncertain)) {
                    throw invalid("recognized line uncertainty does not match its source segments");
                }
                lines.add(new RecognizedLine(lineNo, text, uncertain, bounds, segments));
            }
            Readability readability = enumField(root, "readability", Readability.class);
            if ((readability == Readability.UNREADABLE) != lines.isEmpty()) {
                throw invalid("recognition readability is inconsistent");
            }
            return new Recognition(readability, List.copyOf(lines));
        }

        /**
         * Splits a line into ordered segments. The segments must tile the line text exactly,
         * counted in code points, and any segment bbox must lie inside the line's bbox and move
         * left to right.
         */
        private static List<RecognizedSegment> decodeSegments(
                JSONArray raw, String lineText, Bounds lineBounds) {
            if (raw.length() == 0) {
                throw invalid("recognized line has no source segments");
            }
            List<RecognizedSegment> segments = new ArrayList<>();
            Set<String> ids = new HashSet<>();
            StringBuilder joined = new StringBuilder();
            // nextStart holds the code-point offset where the next segment must begin, and it
            // starts at 0.
            int nextStart = 0;
            // lastBounds holds the most recent segment that had a bbox, for the left-to-right
            // order check.
            Bounds lastBounds = null;
            for (int index = 0; index < raw.length(); index++) {
                JSONObject value = requiredObject(raw, index, "segments");
                exactKeys(value, EssayRecognitionProtocol.SEGMENT_FIELDS,
                        "recognized segment");
                String id = requiredString(value, "segmentId");
                Object rawText = value.opt("text");
                if (!(rawText instanceof String text)
                        || !EssayRecognitionProtocol.validSegmentText(text)) {
                    throw invalid("recognized segment text is missing or too long");
                }
                int startChar = nonNegativeInt(value, "startChar");
                // endChar must be positive, while startChar may be 0.
                int endChar = positiveInt(value, "endChar");
                boolean uncertain = requiredBoolean(value, "uncertain");
                Bounds bounds = bounds(value.opt("bbox"));
                // Ids must be unique and ranges contiguous, and an unbounded segment or one
                // containing the □ character must be uncertain. For example, line "ab😀" splits
                // validly as "ab" [0,2) and "😀" [2,3), because the emoji counts as one code point.
                // Comparing left+right compares horizontal centres without dividing, and a centre
                // that does not move right of the previous one throws.
                if (!ids.add(id) || startChar != nextStart
                        || endChar != startChar + text.codePointCount(0, text.length())
                        || (bounds == null && !uncertain)
                        || (text.contains("□") && !uncertain)
                        || (bounds != null && (!insideSourceRow(bounds, lineBounds)
                            || (lastBounds != null
                                && bounds.left() + bounds.right()
                                    <= lastBounds.left() + lastBounds.right())))) {
                    throw invalid("recognized segment text, range or source bounds are invalid");
                }
                segments.add(new RecognizedSegment(
                        id, text, startChar, endChar, uncertain, bounds));
                joined.append(text);
                nextStart = endChar;
                // An uncertain segment without a bbox leaves lastBounds unchanged, so ordering is
                // checked across it.
                if (bounds != null) lastBounds = bounds;
            }
            // The contiguous ranges alone do not prove coverage, so this also requires the
            // concatenated segment text to equal the line text.
            if (!joined.toString().equals(lineText)) {
                throw invalid("recognized segments do not cover the line text");
            }
            return List.copyOf(segments);
        }

        /**
         * The epsilon only absorbs float rounding. Segments must sit inside their line almost
         * exactly, unlike the wider tolerance insideRow allows for marks.
         */
        private static boolean insideSourceRow(Bounds value, Bounds row) {
            float epsilon = 0.000_001f;
            return value.left() >= row.left() - epsilon
                    && value.right() <= row.right() + epsilon
                    && value.top() >= row.top() - epsilon
                    && value.bottom() <= row.bottom() + epsilon;
        }
    }

    /**
     * When built by Recognition.decode, lineNo is the 1-based position and segments tile text in
     * code points. The line's uncertain flag equals the OR of its segments' flags.
     */
    public record RecognizedLine(
            int lineNo, String text, boolean uncertain, Bounds bounds,
            List<RecognizedSegment> segments) {
    }

    /**
     * startChar and endChar are code-point offsets into the line text, with endChar exclusive.
     * bounds is null only when uncertain is true.
     */
    public record RecognizedSegment(
            String segmentId, String text, int startChar, int endChar,
            boolean uncertain, Bounds bounds) {
    }

    /**
     * A Feedback groups the marks shown under one comment. commentPresent is false for a group
     * made only to hold marks that no comment covered, and encode writes the comment only when it
     * is true.
     */
    public record Feedback(
            FeedbackCategory category, String suggestion, List<Mark> marks,
            String commentId, int pageNo, int fromLineNo, int toLineNo,
            String anchorStatus, Bounds anchorBounds, boolean commentPresent) {

        /**
         * This form always sets commentPresent to true.
         */
        public Feedback(
                FeedbackCategory category,
                String suggestion,
                List<Mark> marks,
                String commentId,
                int pageNo,
                int fromLineNo,
                int toLineNo,
                String anchorStatus,
                Bounds anchorBounds) {
            this(category, suggestion, marks, commentId, pageNo, fromLineNo,
                    toLineNo, anchorStatus, anchorBounds, true);
        }

        /**
         * This form uses an empty commentId, which encode replaces with a generated "manual:C:"
         * id. Page 0 becomes 1 in encode, and the line range is 1 to 1.
         */
        public Feedback(FeedbackCategory category, String suggestion, List<Mark> marks) {
            this(category, suggestion, marks, "", 0, 1, 1,
                    "ANCHOR_REVIEW_REQUIRED", null, true);
        }
    }

    /**
     * Holds a page's feedback groups and converts between them and the reviewJson string form,
     * which keeps marks and comments in two flat arrays.
     */
    public static final class PageReview {
        private final List<Feedback> feedbacks;

        public PageReview(List<Feedback> feedbacks) {
            // The list is copied so later changes to the caller's list do not affect this review,
            // and a null list becomes empty.
            this.feedbacks = feedbacks == null ? List.of() : List.copyOf(feedbacks);
        }

        public List<Feedback> feedbacks() {
            return feedbacks;
        }

        /**
         * Reads every mark first, then hands each mark to at most one comment. Any mark left over
         * gets its own mark-only Feedback after all comments.
         */
        public static PageReview decode(String reviewJson) {
            JSONObject root = parseObject(reviewJson, "reviewJson");
            exactKeys(root, List.of("marks", "comments"), "page review");
            JSONArray rawMarks = requiredArray(root, "marks");
            JSONArray rawComments = requiredArray(root, "comments");
            if (rawMarks.length() > MAX_MARKS_PER_PAGE
                    || rawComments.length() > MAX_COMMENTS_PER_PAGE) {
                throw invalid("essay page result exceeds safety limits");
            }
            List<Mark> marks = new ArrayList<>();
            for (int index = 0; index < rawMarks.length(); index++) {
                JSONObject value = requiredObject(rawMarks, index, "marks");
                exactKeys(value, List.of(
                        "markId", "pageNo", "kind", "lineNo", "quote",
                        "occurrence", "startChar", "endChar", "placement",
                        "replacement", "explanation", "anchorStatus",
                        "locationStatus", "bbox"), "essay mark");
                // The bbox key must exist because of exactKeys, but it may be JSON null, which
                // gives a mark without bounds.
                Bounds bounds = bounds(value.opt("bbox"));
                MarkKind kind = enumValue(MarkKind.class, requiredString(value, "kind"));
                String quote = requiredString(value, "quote");
                String replacement = requiredStringAllowEmpty(value, "replacement");
                String placement = requiredString(value, "placement");
                // The kind, placement and replacement together are checked by
                // EssayMarkProtocol.validAction. The replacement may be empty here, but quote and
                // placement may not.
                if (!EssayMarkProtocol.validAction(kind.name(), placement, replacement)) {
                    throw invalid("essay mark action is invalid");
                }
                marks.add(new Mark(
                        requiredString(value, "markId"),
                        positiveInt(value, "pageNo"),
                        kind,
                        positiveInt(value, "lineNo"),
                        quote,
                        positiveInt(value, "occurrence"),
                        rangedInt(value, "startChar", -1, Integer.MAX_VALUE),
                        rangedInt(value, "endChar", -1, Integer.MAX_VALUE),
                        placement,
                        replacement,
                        requiredStringAllowEmpty(value, "explanation"),
                        enumText(value, "anchorStatus", List.of(
                                "VERIFIED", "ANCHOR_REVIEW_REQUIRED")),
                        enumText(value, "locationStatus", List.of(
                                "FOUND", "LOCATION_REVIEW_REQUIRED")),
                        bounds));
            }
            List<Feedback> feedbacks = new ArrayList<>();
            // assignedMarks records mark ids that already belong to a comment. Its add returns
            // false for an id already taken, which makes grouping first-come.
            Set<String> assignedMarks = new HashSet<>();
            for (int index = 0; index < rawComments.length(); index++) {
                JSONObject value = requiredObject(rawComments, index, "comments");
                exactKeys(value, List.of(
                        "commentId", "pageNo", "fromLineNo", "toLineNo",
                        "category", "text", "anchorStatus", "anchorBBox"),
                        "essay comment");
                int pageNo = positiveInt(value, "pageNo");
                int from = positiveInt(value, "fromLineNo");
                int to = positiveInt(value, "toLineNo");
                if (from > to) throw invalid("essay comment line range is invalid");
                List<Mark> groupedMarks = new ArrayList<>();
                for (Mark mark : marks) {
                    if (mark.pageNo() == pageNo
                            && mark.lineNo() >= from && mark.lineNo() <= to
                            && assignedMarks.add(mark.markId())) {
                        groupedMarks.add(mark);
                    }
                }
                feedbacks.add(new Feedback(
                        enumField(value, "category", FeedbackCategory.class),
                        requiredString(value, "text"),
                        List.copyOf(groupedMarks),
                        requiredString(value, "commentId"), pageNo, from, to,
                        enumText(value, "anchorStatus", List.of(
                                "READY", "ANCHOR_REVIEW_REQUIRED")),
                        bounds(value.opt("anchorBBox")), true));
            }
            // Marks that no comment covered become standalone TEXT feedbacks with commentPresent
            // false. A whitespace-only explanation is replaced by an empty suggestion.
            for (Mark mark : marks) {
                if (!assignedMarks.contains(mark.markId())) {
                    feedbacks.add(new Feedback(FeedbackCategory.TEXT,
                            mark.explanation().isBlank() ? "" : mark.explanation(),
                            List.of(mark), "", mark.pageNo(), mark.lineNo(),
                            mark.lineNo(), "ANCHOR_REVIEW_REQUIRED", null, false));
                }
            }
            return new PageReview(feedbacks);
        }

        /**
         * Writes the feedbacks back to reviewJson form, generating ids for blank comment and mark
         * ids, then decodes the result so it returns only text that decode accepts.
         */
        public String encode() {
            try {
                JSONArray marks = new JSONArray();
                JSONArray comments = new JSONArray();
                Set<String> ids = new HashSet<>();
                for (Feedback feedback : feedbacks) {
                    // Values from convenience constructors are clamped. For example, pageNo 0,
                    // from 0 and to 0 become 1, 1 and 1, and from 3 with to 2 gives a range of 3
                    // to 3.
                    int pageNo = Math.max(1, feedback.pageNo());
                    int from = Math.max(1, feedback.fromLineNo());
                    int to = Math.max(from, feedback.toLineNo());
                    // A mark-only group writes just its marks. Decoding those marks again makes
                    // them standalone again, unless some written comment's page and line range now
                    // covers them.
                    if (feedback.commentPresent()) {
                        String commentId = feedback.commentId().isBlank()
                                ? "manual:C:" + UUID.randomUUID()
                                : feedback.commentId();
                        comments.put(new JSONObject()
                                .put("commentId", commentId)
                                .put("pageNo", pageNo)
                                .put("fromLineNo", from)
                                .put("toLineNo", to)
                                .put("category", feedback.category().name())
                                .put("text", feedback.suggestion())
                                .put("anchorStatus", feedback.anchorStatus())
                                .put("anchorBBox",
                                        encodeBounds(feedback.anchorBounds())));
                    }
                    for (Mark mark : feedback.marks()) {
                        String markId = mark.markId().isBlank()
                                ? "manual:M:" + UUID.randomUUID()
                                : mark.markId();
                        // Generated UUID ids are unique in practice, so this mainly catches the
                        // same explicit markId appearing in two feedbacks.
                        if (!ids.add(markId)) {
                            throw invalid("duplicate essay mark identity");
                        }
                        marks.put(new JSONObject()
                                .put("markId", markId)
                                .put("pageNo", mark.pageNo() > 0
                                        ? mark.pageNo() : pageNo)
                                .put("kind", mark.kind().name())
                                .put("lineNo", mark.lineNo())
                                .put("quote", mark.quote())
                                .put("occurrence", Math.max(1, mark.occurrence()))
                                .put("startChar", mark.startChar())
                                .put("endChar", mark.endChar())
                                .put("placement", mark.placement())
                                .put("replacement", mark.replacement())
                                .put("explanation", mark.explanation())
                                .put("anchorStatus", mark.anchorStatus())
                                .put("locationStatus", mark.locationStatus())
                                .put("bbox", encodeBounds(mark.bounds())));
                    }
                }
                String encoded = new JSONObject()
                        .put("marks", marks)
                        .put("comments", comments)
                        .toString();
                // The round-trip applies every decode rule, such as the mark limits, the action
                // check and the enum values. Any violation escapes as IllegalStateException, and
                // this catch does not wrap it.
                decode(encoded);
                return encoded;
            } catch (JSONException exception) {
                throw invalid("essay page review cannot be encoded", exception);
            }
        }

        /**
         * This writes the same [left, top, right, bottom] order that bounds reads, or JSON null
         * when there is no box.
         */
        private static Object encodeBounds(Bounds bounds) throws JSONException {
            return bounds == null
                    ? JSONObject.NULL
                    : new JSONArray()
                    .put(bounds.left())
                    .put(bounds.top())
                    .put(bounds.right())
                    .put(bounds.bottom());
        }
    }

    /**
     * Decoded marks keep anchorStatus and locationStatus as plain strings, limited to VERIFIED or
     * ANCHOR_REVIEW_REQUIRED and to FOUND or LOCATION_REVIEW_REQUIRED.
     */
    public record Mark(
            String markId, int pageNo, MarkKind kind, int lineNo,
            String quote, int occurrence, int startChar, int endChar,
            String placement, String replacement, String explanation,
            String anchorStatus, String locationStatus, Bounds bounds) {

        public Mark(
                MarkKind kind,
                int lineNo,
                String quote,
                Bounds bounds,
                String replacement) {
            // The empty id and page 0 are filled in by PageReview.encode. The statuses are the
            // review-required ones, so Page.decode's quote and bbox checks do not apply to such a
            // mark.
            this("", 0, kind, lineNo, quote, 1, -1, -1,
                    kind == MarkKind.INSERT ? "AFTER" : "ON", replacement, "",
                    "ANCHOR_REVIEW_REQUIRED", "LOCATION_REVIEW_REQUIRED",
                    bounds);
        }
    }

    /**
     * When built by bounds, all four values are normalized to the range 0 to 1, with left < right
     * and top < bottom.
     */
    public record Bounds(float left, float top, float right, float bottom) {
    }

    public record EditRequest(
            int expectedRevision, Result result, List<PageEdit> pageReviews) {

        /**
         * Each page review goes out as a pageId plus its reviewJson string, not as a nested
         * object.
         */
        public JSONObject encode() throws JSONException {
            JSONArray reviews = new JSONArray();
            for (PageEdit edit : pageReviews) {
                reviews.put(new JSONObject()
                        .put("pageId", edit.pageId())
                        .put("reviewJson", edit.reviewJson()));
            }
            // The result goes through Result.encode, so a blank or over-long overall text throws
            // before anything is returned.
            return new JSONObject()
                    .put("expectedRevision", expectedRevision)
                    .put("manualResult", result.encode())
                    .put("pageReviews", reviews);
        }
    }

    public record PageEdit(String pageId, String reviewJson) {
    }

    public record Result(String overall) {

        /**
         * Parses the embedded result string, which must hold exactly one non-blank overall field.
         */
        static Result decode(String resultJson) {
            JSONObject value = parseObject(resultJson, "result");
            exactKeys(value, List.of("overall"), "essay result");
            String overall = requiredString(value, "overall");
            return new Result(overall);
        }

        /**
         * A non-blank overall of at most MAX_OVERALL_CHARS passes. For example, 6,000 characters
         * is accepted and 6,001 throws.
         */
        public String encode() {
            if (overall == null || overall.isBlank() || overall.length() > MAX_OVERALL_CHARS) {
                throw invalid("essay overall is missing or too long");
            }
            try {
                return new JSONObject().put("overall", overall).toString();
            } catch (JSONException exception) {
                throw invalid("essay result cannot be encoded", exception);
            }
        }
    }

    public record DeleteResult(boolean deleted, boolean cancellationPending) {
        /**
         * Both flags must be real JSON booleans, and no other key may appear.
         */
        public static DeleteResult decode(JSONObject value) {
            exactKeys(value, List.of("deleted", "cancellationPending"), "essay delete result");
            return new DeleteResult(requiredBoolean(value, "deleted"),
                    requiredBoolean(value, "cancellationPending"));
        }
    }

    private EssayReviewDto() {}

    /**
     * Each element must be a JSON object. The summaries are returned as an immutable list in their
     * original order.
     */
    private static List<Summary> decodeSummaries(JSONArray values) {
        List<Summary> result = new ArrayList<>();
        for (int index = 0; index < values.length(); index++) {
            result.add(Summary.decode(requiredObject(values, index, "records")));
        }
        return List.copyOf(result);
    }

    /**
     * A null array throws right away. Any invalid element fails the whole list rather than being
     * skipped.
     */
    public static List<Review> decodeReviews(JSONArray values) {
        if (values == null) throw invalid("essay review list is missing");
        List<Review> reviews = new ArrayList<>();
        for (int index = 0; index < values.length(); index++) {
            reviews.add(Review.decode(requiredObject(values, index, "essay reviews")));
        }
        return List.copyOf(reviews);
    }

    /**
     * Reports whether quote appears at least occurrence times in text. Matches may overlap, and an
     * empty quote, a null input or an occurrence below 1 gives false.
     */
    private static boolean matchesOccurrence(String text, String quote, int occurrence) {
        if (text == null || quote == null || quote.isEmpty()) return false;
        int count = 0;
        // The loop stops once fewer characters remain than the quote's length, since no further
        // match can fit.
        for (int from = 0; from <= text.length() - quote.length();) {
            int index = text.indexOf(quote, from);
            if (index < 0) return false;
            if (++count == occurrence) return true;
            // The search moves on by one code point past the match start, not by the quote's
            // length. So in "aaa", the quote "aa" has a second occurrence at index 1.
            from = index + Character.charCount(text.codePointAt(index));
        }
        return false;
    }

    /**
     * This accepts a mark bbox that lies in a line's row with some slack. For a row from left 0.1
     * to right 0.6 and from top 0.20 to bottom 0.25, both tolerances are 0.01. So a mark must stay
     * within 0.09 to 0.61 across, within 0.19 to 0.26 down, and be at most 0.05 × 1.4 + 0.01 =
     * 0.08 tall.
     */
    private static boolean insideRow(Bounds value, Bounds row) {
        float lineHeight = row.bottom() - row.top();
        float horizontalTolerance = Math.max(0.005f, (row.right() - row.left()) * 0.02f);
        float verticalTolerance = Math.max(0.003f, lineHeight * 0.20f);
        return value.left() >= row.left() - horizontalTolerance
                && value.right() <= row.right() + horizontalTolerance
                && value.top() >= row.top() - verticalTolerance
                && value.bottom() <= row.bottom() + verticalTolerance
                && value.bottom() - value.top() <= lineHeight * 1.40f + verticalTolerance;
    }

    /**
     * The value must be non-blank and match one of the allowed strings exactly, including case.
     */
    private static String enumText(JSONObject value, String field, List<String> allowed) {
        String text = requiredString(value, field);
        if (!allowed.contains(text)) throw invalid("essay response enum is not canonical: " + text);
        return text;
    }

    /**
     * An absent or JSON null value gives null. Anything else must be a four-number array of
     * normalized coordinates forming a box with positive width and height.
     */
    private static Bounds bounds(Object value) {
        if (value == null || value == JSONObject.NULL) return null;
        if (!(value instanceof JSONArray array) || array.length() != 4) {
            throw invalid("essay annotation bbox is invalid");
        }
        float x1 = coordinate(array, 0), y1 = coordinate(array, 1);
        float x2 = coordinate(array, 2), y2 = coordinate(array, 3);
        // Equal edges are rejected too, so a zero-width or zero-height box throws.
        if (x1 >= x2 || y1 >= y2) throw invalid("essay annotation bbox is invalid");
        return new Bounds(x1, y1, x2, y2);
    }

    private static float coordinate(JSONArray array, int index) {
        Object value = array.opt(index);
        if (!(value instanceof Number number)) {
            throw invalid("essay annotation bbox is invalid");
        }
        float coordinate = number.floatValue();
        // NaN, infinity and any value outside the closed range 0 to 1 are rejected after
        // conversion to float.
        if (!Float.isFinite(coordinate) || coordinate < 0f || coordinate > 1f) {
            throw invalid("essay annotation bbox is invalid");
        }
        return coordinate;
    }

    /**
     * Any parse failure, whatever its exception type, is rethrown as IllegalStateException with
     * the field name and the original cause.
     */
    private static JSONObject parseObject(String value, String field) {
        try {
            return new JSONObject(value);
        } catch (Exception exception) {
            throw invalid("essay response field is not a JSON object: " + field, exception);
        }
    }

    /**
     * A missing key, JSON null or any non-array value all throw.
     */
    private static JSONArray requiredArray(JSONObject value, String field) {
        Object child = value.opt(field);
        if (!(child instanceof JSONArray array)) {
            throw invalid("essay response field is invalid: " + field);
        }
        return array;
    }

    private static JSONObject requiredObject(JSONArray value, int index, String field) {
        Object child = value.opt(index);
        if (!(child instanceof JSONObject object)) {
            throw invalid("essay response array item is invalid: " + field);
        }
        return object;
    }

    /**
     * A missing key, a non-string value or a whitespace-only string all throw, so callers always
     * get non-blank text.
     */
    private static String requiredString(JSONObject value, String field) {
        Object child = value.opt(field);
        if (!(child instanceof String text) || text.isBlank()) {
            throw invalid("essay response field is invalid: " + field);
        }
        return text;
    }

    private static String requiredString(JSONArray value, int index, String field) {
        Object item = value.opt(index);
        if (!(item instanceof String text) || text.isBlank()) {
            throw invalid("essay response array item is invalid: " + field);
        }
        return text;
    }

    /**
     * This returns null for an absent key or JSON null, but still rejects a non-string value.
     * Unlike requiredString, it allows a blank string.
     */
    private static String nullableString(JSONObject value, String field) {
        if (!value.has(field)) return null;
        Object child = value.opt(field);
        if (child == JSONObject.NULL) return null;
        if (!(child instanceof String text)) {
            throw invalid("essay response field is invalid: " + field);
        }
        return text;
    }

    /**
     * This accepts an empty or whitespace-only string, but still requires the key and a string
     * type.
     */
    private static String requiredStringAllowEmpty(JSONObject value, String field) {
        Object child = value.opt(field);
        if (!(child instanceof String text)) {
            throw invalid("essay response field is invalid: " + field);
        }
        return text;
    }

    /**
     * Only a JSON boolean passes. The string "true" or the number 1 throws.
     */
    private static boolean requiredBoolean(JSONObject value, String field) {
        Object child = value.opt(field);
        if (!(child instanceof Boolean result)) {
            throw invalid("essay response field is invalid: " + field);
        }
        return result;
    }

    private static int positiveInt(JSONObject value, String field) {
        return rangedInt(value, field, 1, Integer.MAX_VALUE);
    }

    private static int nonNegativeInt(JSONObject value, String field) {
        return rangedInt(value, field, 0, Integer.MAX_VALUE);
    }

    /**
     * The value must be a JSON number with no fractional part that fits in an int and lies within
     * the range. For example, 2.5 fails because 2.5 is not 2, and 3000000000 fails because
     * intValue wraps it to a different value.
     */
    private static int rangedInt(
            JSONObject value, String field, int minimum, int maximum) {
        Object child = value.opt(field);
        if (!(child instanceof Number number)
                || number.doubleValue() != number.intValue()
                || number.intValue() < minimum || number.intValue() > maximum) {
            throw invalid("essay response field is invalid: " + field);
        }
        return number.intValue();
    }

    /**
     * The same whole-number test as rangedInt, but widened to long with a fixed minimum of 1.
     */
    private static long positiveLong(JSONObject value, String field) {
        Object child = value.opt(field);
        if (!(child instanceof Number number)
                || number.longValue() < 1
                || number.doubleValue() != number.longValue()) {
            throw invalid("essay response field is invalid: " + field);
        }
        return number.longValue();
    }

    /**
     * Every element must be a whole number that fits in an int, and the list is returned
     * immutable.
     */
    private static List<Integer> integerList(JSONArray array, String field) {
        List<Integer> result = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            Object child = array.opt(index);
            if (!(child instanceof Number number)
                    || number.doubleValue() != number.intValue()) {
                throw invalid("essay response array item is invalid: " + field);
            }
            result.add(number.intValue());
        }
        return List.copyOf(result);
    }

    private static <E extends Enum<E>> E enumField(
            JSONObject value, String field, Class<E> type) {
        return enumValue(type, requiredString(value, field));
    }

    /**
     * An unknown name's IllegalArgumentException is wrapped, so callers see only
     * IllegalStateException.
     */
    private static <E extends Enum<E>> E enumValue(Class<E> type, String name) {
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException exception) {
            throw invalid("essay response enum is not canonical: " + name, exception);
        }
    }

    /**
     * JSON object keys are unique, so an equal count plus containsAll means the key set equals
     * expected exactly.
     */
    private static void exactKeys(
            JSONObject value, Collection<String> expected, String field) {
        if (value == null) throw invalid(field + " is missing");
        List<String> actual = new ArrayList<>();
        Iterator<String> keys = value.keys();
        while (keys.hasNext()) actual.add(keys.next());
        if (actual.size() != expected.size() || !actual.containsAll(expected)) {
            throw invalid(field + " fields do not match the contract");
        }
    }

    /**
     * Every required key must be present and no key outside required plus nullable may appear.
     * Nullable keys may be absent, and a required key may still hold JSON null if its field reader
     * allows it.
     */
    private static void nullableKeys(
            JSONObject value,
            List<String> required,
            List<String> nullable,
            String field) {
        if (value == null) throw invalid(field + " is missing");
        List<String> actual = new ArrayList<>();
        Iterator<String> keys = value.keys();
        while (keys.hasNext()) actual.add(keys.next());
        List<String> allowed = new ArrayList<>(required);
        allowed.addAll(nullable);
        if (!actual.containsAll(required)
                || actual.stream().anyMatch(key -> !allowed.contains(key))) {
            throw invalid(field + " fields do not match the contract");
        }
    }

    /**
     * The exception is returned rather than thrown so callers can write throw invalid(...). Every
     * validation failure here therefore surfaces as IllegalStateException.
     */
    private static IllegalStateException invalid(String message) {
        return new IllegalStateException(message);
    }

    private static IllegalStateException invalid(
            String message, Throwable cause) {
        return new IllegalStateException(message, cause);
    }
}
