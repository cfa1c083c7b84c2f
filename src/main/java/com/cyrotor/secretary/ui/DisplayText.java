package com.cyrotor.secretary.ui;

import android.content.Context;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.shared.ProductDefaults;

import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared, pure formatting for text shown to people.
 *
 * <p>The locale-free overloads use fixed Chinese calendar labels.</p>
 */
public final class DisplayText {

    /**
     * Matches a bare ISO-8601 timestamp ("2026-07-12T09:00:00+08:00") anywhere inside a string.
     * The optional fractional-second part and offset are accepted.
     */
    private static final Pattern EMBEDDED_ISO_TIMESTAMP = Pattern.compile(
            "\\b\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}(?::\\d{2}(?:\\.\\d{1,9})?)?(?:Z|[+-]\\d{2}:\\d{2})\\b");

    private DisplayText() {
    }

    /**
     * Zero and negative sizes both show a dash. Locale.ROOT keeps '.' as the decimal mark on every
     * device. There is no unit above MB, so 3 GB prints as "3072.0 MB".
     */
    public static String fileSize(long bytes) {
        if (bytes <= 0) {
            return "—";
        }
        if (bytes < 1024L) {
            return bytes + " B";
        }
        // 1023 bytes stays "1023 B", while 1536 bytes gives "1.5 KB".
        if (bytes < 1024L * 1024L) {
            return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
        }
        return String.format(Locale.ROOT, "%.1f MB", bytes / 1024.0 / 1024.0);
    }

    /**
     * Resolves the title shown for a note. Without a stored title, the first line of the
     * trimmed content is used instead.
     */
    public static String noteTitle(String storedTitle, String content) {
        if (storedTitle != null && !storedTitle.isBlank()) {
            return storedTitle.trim();
        }
        // Null content gives an empty title, so a note with neither title nor content is titled
        // "".
        String body = content == null ? "" : content.trim();
        int newline = body.indexOf('\n');
        String firstLine = newline < 0 ? body : body.substring(0, newline).trim();
        return firstLine;
    }

    /**
     * The content shown as the body of a note.
     *
     * <p>When the note has no stored title, {@link #noteTitle} uses the first line of the content as the
     * title, so that line is dropped here; otherwise the whole trimmed content is returned.</p>
     */
    public static String noteBody(String storedTitle, String content) {
        String body = content == null ? "" : content.trim();
        if (storedTitle != null && !storedTitle.isBlank()) {
            return body;
        }
        int newline = body.indexOf('\n');
        // Splits at the same first '\n' as noteTitle, so title plus body cover the content without
        // repeating its first line. Single-line content leaves an empty body.
        return newline < 0 ? "" : body.substring(newline + 1).trim();
    }

    /**
     * Strips lightweight markdown — {@code **bold**}, {@code __bold__}, {@code #} to {@code ######}
     * heading prefixes and single-backtick code spans — down to the bare words.
     */
    public static String plain(String raw) {
        // Blank input comes back unchanged, whitespace included; only null becomes "".
        if (raw == null || raw.isBlank()) {
            return raw == null ? "" : raw;
        }
        // The bold patterns are non-greedy and never cross a line break, so "**a** and **b**"
        // gives "a and b". An unpaired marker is left in place.
        return raw.replaceAll("\\*\\*(.+?)\\*\\*", "$1")
                .replaceAll("__(.+?)__", "$1")
                .replaceAll("(?m)^#{1,6}\\s*", "")
                .replaceAll("`([^`]+)`", "$1");
    }

    /**
     * Scrubs the markdown markers handled by {@link #plain} plus leading/trailing whitespace.
     */
    public static String userFacing(String raw) {
        // strip() also removes Unicode whitespace that trim() would keep.
        return raw == null ? "" : plain(raw).strip();
    }

    /**
     * Strips technical markers from text before it is shown.
     *
     * <ul>
     *   <li>{@code DUE:<+/->N <unit>} markers.</li>
     *   <li>Words starting with {@code simulator-ui}, {@code screenshot} or {@code test-data}.</li>
     *   <li>Stamps of the form {@code 20260711-181000}.</li>
     *   <li>{@code 事事秘书} / {@code 已同步} / {@code 待办 · 待办}</li>
     * </ul>
     *
     * <p>Embedded ISO timestamps are then rewritten as absolute dates and markdown is removed.</p>
     */
    public static String cleanTechnical(String raw) {
        if (raw == null || raw.isBlank()) {
            return "";
        }
        // The combined "事事秘书 已同步" marker goes before the bare "已同步", so the app name is not left
        // behind on its own. Whitespace is collapsed only after all removals, because each removal
        // can leave a double space. The collapse touches only spaces and tabs, so line breaks
        // survive for oneLine.
        String cleaned = raw
                // prefixes
                .replaceAll("(?i)\\bDUE\\s*:\\s*[-+]?\\d+\\s*[a-z]*\\b", "")
                .replaceAll("(?i)\\b(?:simulator-ui|screenshot|test-data)[-_a-zA-Z0-9]*\\b", "")
                // trailers
                .replaceAll("\\b\\d{8}-\\d{6}\\b", "")
                .replaceAll("事事秘书\\s*已同步", "")
                .replaceAll("已同步", "")
                .replaceAll("待办\\s*·\\s*待办", "")
                .replaceAll("\\s*·\\s*事事秘书\\s*$", "")
                // compact whitespace
                .replaceAll("[ \\t]{2,}", " ")
                .replaceAll("(?m)^\\s*[·•|]+\\s*", "")
                .replaceAll("(?m)^\\s*[·•|]+\\s*$", "")
                .trim();
        // Embedded ISO timestamps are replaced before the markdown scrub.
        String withoutTimestamps = replaceEmbeddedTimestamps(cleaned, ProductDefaults.DEFAULT_TIME_ZONE);
        return userFacing(withoutTimestamps);
    }

    /** Replaces any bare ISO timestamp embedded in a string with its absolute Chinese datetime. */
    private static String replaceEmbeddedTimestamps(String raw, ZoneId zone) {
        Matcher matcher = EMBEDDED_ISO_TIMESTAMP.matcher(raw);
        StringBuffer out = new StringBuffer();
        // A match that is not a real time, such as month 13, makes dateTimeAbsolute throw.
        // cleanTechnical and oneLine then throw IllegalArgumentException instead of returning the
        // text.
        while (matcher.find()) {
            String replacement = dateTimeAbsolute(matcher.group(), zone);
            // quoteReplacement keeps any '$' or '\' in the formatted date literal.
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /**
     * A blank, null or literal "null" value gives "" before zone and today are checked. Otherwise
     * a null zone or today, or an unparseable value, surfaces as IllegalArgumentException.
     */
    public static String dateTime(String raw, ZoneId zone, LocalDate today) {
        if (raw == null || raw.isBlank() || "null".equalsIgnoreCase(raw)) {
            return "";
        }
        try {
            Objects.requireNonNull(zone, "zone");
            Objects.requireNonNull(today, "today");
            Instant instant = parseInstant(raw);
            // The day is taken in the given zone, not from the string's offset: 23:30Z is 07:30
            // the next day in UTC+8. today must be a date in that same zone. Past days, yesterday
            // included, fall through to the full date.
            LocalDate date = instant.atZone(zone).toLocalDate();

            DateTimeFormatter clock = DateTimeFormatter.ofPattern("HH:mm").withZone(zone);
            if (date.equals(today)) {
                return "今天 " + clock.format(instant);
            }
            if (date.equals(today.plusDays(1))) {
                return "明天 " + clock.format(instant);
            }
            return DateTimeFormatter.ofPattern("yyyy年M月d日 HH:mm")
                    .withZone(zone)
                    .format(instant);
        } catch (Exception error) {
            throw new IllegalArgumentException("timestamp is invalid", error);
        }
    }

    /**
     * A null context gives "" just like blank input. Both patterns come from string resources and
     * the default locale at call time. A malformed pattern resource is also reported as "timestamp
     * is invalid".
     */
    public static String dateTime(Context context, String raw, ZoneId zone, LocalDate today) {
        if (context == null || raw == null || raw.isBlank() || "null".equalsIgnoreCase(raw)) {
            return "";
        }
        try {
            Objects.requireNonNull(zone, "zone");
            Objects.requireNonNull(today, "today");
            Instant instant = parseInstant(raw);
            LocalDate date = instant.atZone(zone).toLocalDate();
            String clock = DateTimeFormatter.ofPattern(
                    context.getString(R.string.time_hm),
                    Locale.getDefault()
            ).withZone(zone).format(instant);
            if (date.equals(today)) {
                return context.getString(R.string.display_today_time, clock);
            }
            if (date.equals(today.plusDays(1))) {
                return context.getString(R.string.display_tomorrow_time, clock);
            }
            return DateTimeFormatter.ofPattern(
                    context.getString(R.string.date_ymd_hm),
                    Locale.getDefault()
            ).withZone(zone).format(instant);
        } catch (Exception error) {
            throw new IllegalArgumentException("timestamp is invalid", error);
        }
    }

    public static String date(Context context, String raw, ZoneId zone) {
        if (context == null || raw == null || raw.isBlank() || "null".equalsIgnoreCase(raw)) {
            return "";
        }
        try {
            return DateTimeFormatter.ofPattern(
                    context.getString(R.string.date_ymd),
                    Locale.getDefault()
            ).withZone(Objects.requireNonNull(zone, "zone")).format(parseInstant(raw));
        } catch (Exception error) {
            throw new IllegalArgumentException("date is invalid", error);
        }
    }

    /** Absolute "yyyy年M月d日 HH:mm" form of an ISO timestamp. */
    private static String dateTimeAbsolute(String raw, ZoneId zone) {
        try {
            Instant instant = parseInstant(raw);
            return DateTimeFormatter.ofPattern("yyyy年M月d日 HH:mm")
                    .withZone(Objects.requireNonNull(zone, "zone"))
                    .format(instant);
        } catch (Exception error) {
            throw new IllegalArgumentException("timestamp is invalid", error);
        }
    }

    public static String date(String raw, ZoneId zone) {
        if (raw == null || raw.isBlank() || "null".equalsIgnoreCase(raw)) {
            return "";
        }
        try {
            ZoneId safeZone = Objects.requireNonNull(zone, "zone");
            Instant instant = parseInstant(raw);
            return DateTimeFormatter.ofPattern("yyyy年M月d日").withZone(safeZone).format(instant);
        } catch (Exception error) {
            throw new IllegalArgumentException("date is invalid", error);
        }
    }

    /**
     * The value must carry an offset or Z. A bare local time, or one followed by a bracketed zone
     * id, fails to parse. Seconds and the fraction are optional, as in EMBEDDED_ISO_TIMESTAMP.
     */
    private static Instant parseInstant(String raw) {
        return OffsetDateTime.parse(raw, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant();
    }

    /**
     * Produces a single-line summary for cards/lists.
     *
     * <p>Technical markers are removed first via {@link #cleanTechnical}, then every line break is
     *    replaced with a space + middle dot + space separator.</p>
     *
     * @return a trimmed single-line string, or an empty string if {@code raw} is blank.
     */
    public static String oneLine(String raw) {
        String cleaned = cleanTechnical(raw);
        // \R treats "\r\n" as one break, and the surrounding \s* swallows blank lines, so "a\n\n
        // b" becomes "a · b".
        return cleaned.replaceAll("\\s*\\R\\s*", " · ").trim();
    }

    /**
     * Only 0 maps to the original label. Every other value, negatives included, is shown as a
     * number.
     */
    public static String materialVersion(Context context, int version) {
        return version == 0
                ? context.getString(R.string.material_version_original)
                : context.getString(R.string.material_version_number, version);
    }
}
