/*
 * Buffers final transcript segments keyed by sequence number and renders them in ascending
 * sequence order, whatever order they arrived in. Every method synchronizes on the instance, so
 * segments can be accepted and text read from different threads. reset clears the buffer for a new
 * session.
 */
package com.cyrotor.secretary.speech;

import java.util.TreeMap;

/** Collects final transcript segments by sequence and joins them into display text. */
final class RealtimeClientTranscriptAssembler {

    private final TreeMap<Integer, String> finals = new TreeMap<>();

    synchronized void reset() {
        finals.clear();
    }

    synchronized boolean accept(int sequence, String text) {
        // A sequence that is already stored is refused, so the first text for each sequence wins
        // and later duplicates return false.
        if (sequence < 0 || text == null || text.isBlank() || finals.containsKey(sequence)) {
            return false;
        }
        finals.put(sequence, text.trim());
        return true;
    }

    synchronized String text() {
        StringBuilder result = new StringBuilder();
        for (String segment : finals.values()) {
            if (segment == null || segment.isBlank()) {
                continue;
            }
            // A space goes only between two word characters, so hello then world gives hello
            // world. A segment that starts with a comma or a CJK ideograph is appended with no
            // space.
            if (result.length() > 0
                    && needsSpace(result.charAt(result.length() - 1), segment.charAt(0))) {
                result.append(' ');
            }
            result.append(segment);
        }
        return result.toString();
    }

    private boolean needsSpace(char previous, char first) {
        return !Character.isWhitespace(previous)
                && !Character.isWhitespace(first)
                && !isCjk(previous)
                && !isCjk(first)
                && !isPunctuation(previous)
                && !isPunctuation(first);
    }

    /**
     * Covers CJK extension A, the basic unified ideographs block and the compatibility ideographs;
     * any character outside these ranges is treated as spaced text.
     */
    private boolean isCjk(char value) {
        return value >= 0x3400 && value <= 0x4DBF
                || value >= 0x4E00 && value <= 0x9FFF
                || value >= 0xF900 && value <= 0xFAFF;
    }

    private boolean isPunctuation(char value) {
        int type = Character.getType(value);
        return type == Character.OTHER_PUNCTUATION
                || type == Character.DASH_PUNCTUATION
                || type == Character.START_PUNCTUATION
                || type == Character.END_PUNCTUATION
                || type == Character.INITIAL_QUOTE_PUNCTUATION
                || type == Character.FINAL_QUOTE_PUNCTUATION
                || type == Character.CONNECTOR_PUNCTUATION;
    }
}
