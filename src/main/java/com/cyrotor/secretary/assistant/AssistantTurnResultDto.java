/*
 * Decodes the result part of an assistant turn, which may be a JSON object, an array of search
 * hits, a string, a finite number or a boolean, into one holder tagged with a Shape. For the
 * scalar shapes, decode fills only scalarValue and leaves the object fields empty. The object form
 * reads its text fields, an optional exact long amount, a reminder list and a hit list through
 * helpers that treat absent or JSON-null keys as empty and throw IllegalStateException on wrong
 * JSON types. When the object carries a boolean reusable key, its entries array is also decoded
 * into saved list items and stored after construction.
 */
package com.cyrotor.secretary.assistant;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AssistantTurnResultDto {
    /**
     * Records which JSON form the result had; for STRING, NUMBER and BOOLEAN the value is held as
     * text in scalarValue.
     */
    public enum Shape {
        OBJECT, SEARCH_HITS, STRING, NUMBER, BOOLEAN
    }

    public record SavedListItem(String id, String title, boolean done, long version, int sortOrder) {
    }

    public record Reminder(String id, String status, String fireAt) {
        /**
         * Turns null components into "" and trims the rest, so each component is always a non-null
         * string with no outer whitespace.
         */
        public Reminder(String id, String status, String fireAt) {
            id = id == null ? "" : id.trim();
            status = status == null ? "" : status.trim();
            fireAt = fireAt == null ? "" : fireAt.trim();
            this.id = id;
            this.status = status;
            this.fireAt = fireAt;
        }
    }

    private final Shape shape;
    private final String scalarValue;
    private final String kind;
    private final String id;
    private final String title;
    private final String category;
    private final String entryType;
    private final String content;
    private final Long amountCents;
    private final String startAt;
    private final String status;
    private final List<Reminder> reminders;
    private final List<AssistantSearchHitDto> hits;
    /**
     * Not final and not a constructor argument: decode assigns it after construction, and only for
     * an object result with a boolean reusable key and an entries array; every other result keeps
     * the empty list.
     */
    private List<SavedListItem> listEntries = Collections.emptyList();

    private AssistantTurnResultDto(Shape shape, String scalarValue, String kind, String id, String title,
            String category, String entryType, String content, Long amountCents, String startAt, String status,
            List<Reminder> reminders, List<AssistantSearchHitDto> hits) {
        this.shape = shape;
        this.scalarValue = scalarValue;
        this.kind = kind;
        this.id = id;
        this.title = title;
        this.category = category;
        this.entryType = entryType;
        this.content = content;
        this.amountCents = amountCents;
        this.startAt = startAt;
        this.status = status;
        this.reminders = List.copyOf(reminders);
        this.hits = List.copyOf(hits);
    }

    static AssistantTurnResultDto decode(Object raw) {
        // Both a Java null and the JSON null marker give a null result rather than a Shape.
        if (raw == null || raw == JSONObject.NULL) return null;
        if (raw instanceof JSONObject) {
            JSONObject value = (JSONObject) raw;
            AssistantTurnResultDto decoded = new AssistantTurnResultDto(
                    Shape.OBJECT,
                    "",
                    text(value, "kind"),
                    text(value, "id"),
                    text(value, "title"),
                    text(value, "category"),
                    text(value, "entryType"),
                    text(value, "content"),
                    optionalLong(value, "amountCents"),
                    text(value, "startAt"),
                    text(value, "status"),
                    reminders(value),
                    hits(value)
            );
            // Only the presence of a boolean matters: reusable false still triggers entry
            // decoding. An entries value that is not an array is ignored here, not rejected.
            if (value.opt("reusable") instanceof Boolean) {
                Object rawEntries = value.opt("entries");
                if (rawEntries instanceof JSONArray) {
                    JSONArray rows = (JSONArray) rawEntries;
                    ArrayList<SavedListItem> entries = new ArrayList<>();
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject row = rows.optJSONObject(i);
                        if (row == null) throw new IllegalStateException("invalid saved checklist entry");
                        Object rawDone = row.opt("done");
                        if (!(rawDone instanceof Boolean)) throw new IllegalStateException("invalid saved checklist entry");
                        Boolean done = (Boolean) rawDone;
                        Long version = optionalLong(row, "version");
                        Long order = optionalLong(row, "sortOrder");
                        String id = text(row, "id");
                        String title = text(row, "title");
                        // Each entry needs a non-blank id and title, a version of 0 or more, and a
                        // sortOrder from 0 to Integer.MAX_VALUE; the upper bound lets intValue
                        // narrow the order without loss. For example, sortOrder 2147483648 throws.
                        if (id.isBlank() || title.isBlank()
                                || version == null || version < 0L
                                || order == null || order < 0L || order > Integer.MAX_VALUE) {
                            throw new IllegalStateException("invalid saved checklist entry");
                        }
                        entries.add(new SavedListItem(id, title, done, version.longValue(), order.intValue()));
                    }
                    decoded.listEntries = List.copyOf(entries);
                }
            }
            return decoded;
        }
        // A top-level array is read as a list of search hits with all the object fields left
        // empty.
        if (raw instanceof JSONArray) {
            JSONArray rows = (JSONArray) raw;
            return new AssistantTurnResultDto(
                    Shape.SEARCH_HITS,
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    null,
                    "",
                    "",
                    Collections.emptyList(),
                    hits(rows)
            );
        }
        if (raw instanceof String) {
            // The string is kept as sent, without trimming, unlike the object fields read through
            // text.
            String text = (String) raw;
            return new AssistantTurnResultDto(
                    Shape.STRING,
                    text,
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    null,
                    "",
                    "",
                    Collections.emptyList(),
                    Collections.emptyList()
            );
        }
        if (raw instanceof Number) {
            Number number = (Number) raw;
            // NaN and the infinities fail this test and fall through to the final throw. A finite
            // number keeps its Number.toString form, for example "3" for an Integer or "2.5" for a
            // Double.
            if (Double.isFinite(number.doubleValue())) {
                return new AssistantTurnResultDto(
                        Shape.NUMBER,
                        number.toString(),
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        null,
                        "",
                        "",
                        Collections.emptyList(),
                        Collections.emptyList()
                );
            }
        }
        if (raw instanceof Boolean) {
            Boolean flag = (Boolean) raw;
            return new AssistantTurnResultDto(
                    Shape.BOOLEAN,
                    Boolean.toString(flag),
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    null,
                    "",
                    "",
                    Collections.emptyList(),
                    Collections.emptyList()
            );
        }
        // Reached for any other JSON type and for non-finite numbers.
        throw new IllegalStateException("assistant turn result has an unsupported JSON shape");
    }

    public Shape shape() { return shape; }
    public String scalarValue() { return scalarValue; }
    public String kind() { return kind; }
    public String id() { return id; }
    public String title() { return title; }
    public String category() { return category; }
    public String entryType() { return entryType; }
    public String content() { return content; }
    public Long amountCents() { return amountCents; }
    public String startAt() { return startAt; }
    public String status() { return status; }
    public List<Reminder> reminders() { return reminders; }
    public List<AssistantSearchHitDto> hits() { return hits; }
    public List<SavedListItem> listEntries() { return listEntries; }

    private static List<AssistantSearchHitDto> hits(JSONObject value) {
        if (!value.has("hits") || value.isNull("hits")) return Collections.emptyList();
        Object raw = value.opt("hits");
        if (!(raw instanceof JSONArray)) throw new IllegalStateException("assistant result hits are invalid");
        return hits((JSONArray) raw);
    }

    /**
     * Shared by the object form and the bare array form. An element that is not an object, for
     * example a string, makes the whole result fail.
     */
    private static List<AssistantSearchHitDto> hits(JSONArray rows) {
        List<AssistantSearchHitDto> result = new ArrayList<>(rows.length());
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) throw new IllegalStateException("assistant result contains an invalid hit");
            result.add(AssistantSearchHitDto.decode(row));
        }
        return List.copyOf(result);
    }

    private static List<Reminder> reminders(JSONObject value) {
        if (!value.has("reminders") || value.isNull("reminders")) return Collections.emptyList();
        Object raw = value.opt("reminders");
        if (!(raw instanceof JSONArray)) throw new IllegalStateException("assistant result reminders are invalid");
        JSONArray rows = (JSONArray) raw;
        List<Reminder> reminders = new ArrayList<>(rows.length());
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) throw new IllegalStateException("assistant result reminder is invalid");
            reminders.add(new Reminder(text(row, "id"), text(row, "status"), text(row, "fireAt")));
        }
        return List.copyOf(reminders);
    }

    private static Long optionalLong(JSONObject value, String key) {
        if (!value.has(key) || value.isNull(key)) return null;
        Object raw = value.opt(key);
        if (!(raw instanceof Number)) throw new IllegalStateException("assistant result field is invalid: " + key);
        try {
            // Going through the decimal text makes the conversion exact: 12.0 gives 12, while
            // 12.5, or a double such as 1.0E20 that does not fit in a long, makes longValueExact
            // throw.
            return new BigDecimal(((Number) raw).toString()).longValueExact();
        } catch (ArithmeticException error) {
            throw new IllegalStateException("assistant result field is invalid: " + key, error);
        }
    }

    /**
     * Same rules as the string helper in AssistantTurnDto, but with a result-specific error
     * message: absent or null gives "", strings come back trimmed, other types throw.
     */
    private static String text(JSONObject value, String key) {
        if (!value.has(key) || value.isNull(key)) return "";
        Object raw = value.opt(key);
        if (!(raw instanceof String)) throw new IllegalStateException("assistant result field is invalid: " + key);
        return ((String) raw).trim();
    }
}
