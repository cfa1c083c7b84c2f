/*
 * Holds size limits and the allowed field names for recognized essay pages, at root, line and
 * segment level.
 */
package com.cyrotor.secretary.shared;

import java.util.Set;

public final class EssayRecognitionProtocol {
    public static final int MAX_LINES_PER_PAGE = 300;
    public static final int MAX_LINE_CHARS = 3000;
    public static final Set<String> ROOT_FIELDS = Set.of("readability", "lines");
    public static final Set<String> LINE_FIELDS = Set.of(
            "lineNo", "text", "uncertain", "bbox", "segments");
    public static final Set<String> SEGMENT_FIELDS = Set.of(
            "segmentId", "text", "startChar", "endChar", "uncertain", "bbox");

    /**
     * Accepts text of 1 to 3000 chars; null and empty fail, but whitespace-only text passes.
     */
    public static boolean validSegmentText(String value) {
        return value != null && !value.isEmpty() && value.length() <= MAX_LINE_CHARS;
    }

    private EssayRecognitionProtocol() {
    }
}
