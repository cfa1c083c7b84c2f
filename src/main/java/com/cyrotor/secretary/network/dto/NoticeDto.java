/*
 * Record for a notice request as it moves through review and display, decoded from JSON, with
 * helpers that make Chinese status labels. decode checks status against a fixed set, then reads
 * each field, with four lifecycle timestamps allowed to be absent or null. busy, available,
 * statusText and reviewProgress derive display state from status and timestamps, and the last two
 * also use the current clock.
 */
package com.cyrotor.secretary.network.dto;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public record NoticeDto(
        String id,
        String requestId,
        String title,
        String body,
        boolean hasImage,
        String status,
        String reason,
        Instant createdAt,
        Instant submittedAt,
        Instant startedAt,
        Instant completedAt,
        Instant expiresAt,
        Instant displayStartedAt,
        Instant displayEndedAt,
        String displayEndReason,
        boolean hasVoice,
        long voiceDurationMillis) {
    public static NoticeDto decode(JSONObject value) throws JSONException {
        String status = value.getString("status");
        // Status is checked first, so an unknown value fails before any other field is read.
        if (!Set.of("QUEUED", "REVIEWING", "PUBLISHED", "REJECTED", "FAILED", "CLOSED", "BLOCKED").contains(status)) {
            throw new IllegalStateException("invalid notice status");
        }
        return new NoticeDto(
                value.getString("id"),
                value.getString("requestId"),
                value.getString("title"),
                value.getString("body"),
                value.getBoolean("hasImage"),
                status,
                value.optString("reason", ""),
                Instant.parse(value.getString("createdAt")),
                Instant.parse(value.getString("submittedAt")),
                instant(value, "startedAt"),
                instant(value, "completedAt"),
                Instant.parse(value.getString("expiresAt")),
                instant(value, "displayStartedAt"),
                instant(value, "displayEndedAt"),
                value.getString("displayEndReason"),
                value.getBoolean("hasVoice"),
                value.getLong("voiceDurationMillis"));
    }

    /**
     * isNull is true for both an absent key and JSON null, so either gives null.
     */
    private static Instant instant(JSONObject value, String field) throws JSONException {
        return value.isNull(field) ? null : Instant.parse(value.getString(field));
    }

    public static List<NoticeDto> list(JSONArray array) throws JSONException {
        ArrayList<NoticeDto> list = new ArrayList<>();
        // Each element must be an object. One bad row stops the whole list with no index in the
        // error.
        for (int index = 0; index < array.length(); index++) list.add(decode(array.getJSONObject(index)));
        return List.copyOf(list);
    }

    /**
     * True only while the notice is still waiting or under review.
     */
    public boolean busy() { return status.equals("QUEUED") || status.equals("REVIEWING"); }
    /**
     * Depends on the clock: a published notice stops being available once expiresAt has passed.
     */
    public boolean available() { return status.equals("PUBLISHED") && expiresAt.isAfter(Instant.now()); }

    public String statusText() {
        return switch (status) {
            case "QUEUED" -> "等待审核";
            case "REVIEWING" -> "正在审核";
            // For a published notice, a set displayEndedAt takes priority. Its label then depends
            // on displayEndReason (RECEIVED, TIMEOUT or anything else). Otherwise it depends on
            // whether display has started.
            case "PUBLISHED" -> displayEndedAt != null
                    ? displayEndReason.equals("RECEIVED") ? "已收到"
                    : displayEndReason.equals("TIMEOUT") ? "展示已超时"
                    : "展示已结束"
                    : displayStartedAt != null ? "正在展示" : "等待接收";
            case "REJECTED" -> "审核未通过";
            case "CLOSED" -> "已关闭";
            case "BLOCKED" -> "已封禁";
            // Covers FAILED and any other status.
            default -> "审核失败";
        };
    }

    /**
     * A queued notice measures from submittedAt and a reviewing one from startedAt, both up to
     * now. A finished notice shows the span from startedAt to completedAt, and only when both are
     * set.
     */
    public String reviewProgress() {
        String copy = statusText();
        if (busy()) {
            Instant start = status.equals("QUEUED") ? submittedAt : startedAt;
            if (start != null) {
                copy += status.equals("QUEUED") ? " · 已等待" : " · 已用";
                copy += duration(Duration.between(start, Instant.now()).getSeconds());
            }
        } else if (startedAt != null && completedAt != null) {
            copy += " · 用时" + duration(Duration.between(startedAt, completedAt).getSeconds());
        }
        return copy;
    }

    /**
     * Negative spans, for example from clock differences, are clamped to 0. 3725 s gives 1 hour 2
     * minutes with the seconds dropped, 125 s gives 2 minutes 5 seconds, and 45 s gives 45
     * seconds.
     */
    private static String duration(long seconds) {
        seconds = Math.max(0, seconds);
        return seconds >= 3600
                ? seconds / 3600 + "小时" + seconds / 60 % 60 + "分"
                : seconds >= 60
                ? seconds / 60 + "分" + seconds % 60 + "秒"
                : seconds + "秒";
    }
}
