/*
 * Maps raw inbox status and field codes to display text or string resource ids, and finds a
 * focused id's position in an id array. Unknown input gives "", 0 or -1 rather than an exception.
 */
package com.cyrotor.secretary.ui.matter;

import com.cyrotor.secretary.R;

import java.util.Locale;

public final class InboxLabels {
    private InboxLabels() {}

    public static String status(String raw) {
        if (raw == null || raw.isBlank()) return "";
        try {
            return MatterChildProtocolDto.require(
                    MatterChildProtocolDto.InboxStatus.class, raw, "inbox status"
            ).label();
        } catch (IllegalStateException e) {
            return "";
        }
    }

    /**
     * Unlike status, there is no blank check before parsing, so null or blank input depends on how
     * require handles it.
     */
    public static int statusResource(String raw) {
        try {
            return MatterChildProtocolDto.require(
                    MatterChildProtocolDto.InboxStatus.class, raw, "inbox status"
            ).labelResource();
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    public static String field(String raw) {
        if (raw == null || raw.isBlank()) return "";
        // Trimming and Locale.ROOT lowercasing let " TIME " match "time" whatever the device
        // locale is.
        return switch (raw.trim().toLowerCase(java.util.Locale.ROOT)) {
            case "time" -> "时间";
            case "date" -> "日期";
            case "amount" -> "金额";
            case "order" -> "编号";
            case "raw" -> "原文";
            default -> "";
        };
    }

    public static int fieldResource(String raw) {
        if (raw == null || raw.isBlank()) return 0;
        return switch (raw.trim().toLowerCase(java.util.Locale.ROOT)) {
            case "time" -> R.string.field_time;
            case "date" -> R.string.field_date;
            case "amount" -> R.string.field_amount;
            case "order" -> R.string.field_order;
            case "raw" -> R.string.field_raw;
            default -> 0;
        };
    }

    public static int indexOfId(String[] ids, String focusId) {
        if (ids == null || focusId == null || focusId.isBlank()) return -1;
        String focused = focusId.trim();
        for (int i = 0; i < ids.length; i++) {
            // Matches the trimmed focus id against untrimmed entries, e.g. {"a","b"} with " b "
            // gives 1; null entries never match.
            if (focused.equals(ids[i])) return i;
        }
        return -1;
    }
}
