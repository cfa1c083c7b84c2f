/*
 * Turns a search query into a key string: a null or blank query maps to the fixed key "all", while
 * any other query is trimmed and maps to "q:" followed by the lowercase hex SHA-256 of its UTF-8
 * bytes.
 */
package com.cyrotor.secretary.ui.home;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

public final class PageSnapshotKeys {
    private PageSnapshotKeys() {
    }

    public static String forQuery(String query) {
        String value = query == null ? "" : query.trim();
        return value.isEmpty() ? "all" : "q:" + digest(value);
    }

    public static String digest(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder(bytes.length * 2);
            for (byte item : bytes) {
                // Masking with 0xff turns the signed byte into 0..255, so a byte of -1 prints as
                // "ff" and every byte gives exactly two hex digits.
                result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            }
            return result.toString();
        } catch (Exception error) {
            throw new IllegalStateException("page snapshot key could not be created", error);
        }
    }
}
