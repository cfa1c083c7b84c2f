package com.cyrotor.secretary.people;

import android.content.Context;

import java.util.Locale;
import java.util.Map;

/**
 * A relationship is free text of at most 40 characters, such as 朋友 or 大学室友. Type codes
 * sent instead of text read as their Chinese label.
 */
public final class RelationshipLabels {
    static final int MAX_LENGTH = 40;
    private static final Map<String, String> CODES = Map.of(
            "FAMILY", "家人", "PARTNER", "伴侣", "SPOUSE", "伴侣", "FRIEND", "朋友",
            "COLLEAGUE", "同事", "CLASSMATE", "同学", "LEADER", "领导", "CLIENT", "客户",
            "TEACHER", "老师", "NEIGHBOR", "邻居");

    private RelationshipLabels() {}

    /** Trimmed, inner whitespace runs made one space, cut to 40 characters; null gives "". */
    public static String normalize(String value) {
        if (value == null) return "";
        String text = value.strip().replaceAll("\\s+", " ");
        return text.length() > MAX_LENGTH ? text.substring(0, MAX_LENGTH).strip() : text;
    }

    /** The text to show; blank stays "". */
    public static String label(Context context, String value) {
        String text = normalize(value);
        return CODES.getOrDefault(text.toUpperCase(Locale.ROOT), text);
    }
}
