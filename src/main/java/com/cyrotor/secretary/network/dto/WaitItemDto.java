/*
 * Turns wait-item JSON into immutable WaitItemDto values, each holding a list of HistoryEntry
 * rows, and writes them back in the same shape. decode rejects unknown keys through
 * requireKnownFields, reads each field with requiredText, nullableText, requiredInstant or
 * nullableInstant, and hands status text to WaitItemStatus.require. The history array is decoded
 * row by row with the same helpers. decodeList reports a failing row by its index. encode writes
 * JSONObject.NULL for absent values, so its output passes decode again.
 */
package com.cyrotor.secretary.network.dto;

import com.cyrotor.secretary.reminder.WaitItemStatus;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Strict wire contract for wait items. */
public final class WaitItemDto {
    /**
     * Closed key set for a wait object. history is the only nested value; its rows are checked
     * against HistoryEntry.FIELDS.
     */
    private static final Set<String> FIELDS = Set.of(
            "id", "party", "content", "dueAt", "reminderAt", "matterId", "status", "statusLabel",
            "nextAction", "sourceText", "createdAt", "updatedAt", "history"
    );

    private final String id;
    private final String party;
    private final String content;
    private final Instant dueAt;
    private final Instant reminderAt;
    private final String matterId;
    private final WaitItemStatus status;
    private final String statusLabel;
    private final String nextAction;
    private final String sourceText;
    private final Instant createdAt;
    private final Instant updatedAt;
    private final List<HistoryEntry> history;

    /**
     * Reached only from decode. So id, party, content and statusLabel are trimmed non-empty text,
     * status and both timestamps are non-null, and dueAt, reminderAt, matterId, nextAction and
     * sourceText may be null.
     */
    private WaitItemDto(
            String id,
            String party,
            String content,
            Instant dueAt,
            Instant reminderAt,
            String matterId,
            WaitItemStatus status,
            String statusLabel,
            String nextAction,
            String sourceText,
            Instant createdAt,
            Instant updatedAt,
            List<HistoryEntry> history
    ) {
        this.id = id;
        this.party = party;
        this.content = content;
        this.dueAt = dueAt;
        this.reminderAt = reminderAt;
        this.matterId = matterId;
        this.status = status;
        this.statusLabel = statusLabel;
        this.nextAction = nextAction;
        this.sourceText = sourceText;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        // Stored as an unmodifiable copy, so the list returned by history() cannot change this
        // object. List.copyOf also throws on a null list or a null element.
        this.history = List.copyOf(history);
    }

    public static WaitItemDto decode(JSONObject value) {
        if (value == null) {
            throw new IllegalStateException("wait response is missing");
        }
        // Runs before any field is read, so an unknown key is reported ahead of field errors.
        requireKnownFields(value, FIELDS, "wait");
        // The first bad field in argument order is the one reported. history is required:
        // optJSONArray gives null for a missing key or a non-array value, and decodeHistory then
        // throws, while an empty array is accepted.
        return new WaitItemDto(
                requiredText(value, "id"),
                requiredText(value, "party"),
                requiredText(value, "content"),
                nullableInstant(value, "dueAt"),
                nullableInstant(value, "reminderAt"),
                nullableText(value, "matterId"),
                WaitItemStatus.require(requiredText(value, "status"), "wait status"),
                requiredText(value, "statusLabel"),
                nullableText(value, "nextAction"),
                nullableText(value, "sourceText"),
                requiredInstant(value, "createdAt"),
                requiredInstant(value, "updatedAt"),
                decodeHistory(value.optJSONArray("history"))
        );
    }

    public static List<WaitItemDto> decodeList(JSONArray values) {
        if (values == null) {
            throw new IllegalStateException("wait list response is missing");
        }
        List<WaitItemDto> decoded = new ArrayList<>(values.length());
        for (int index = 0; index < values.length(); index++) {
            // optJSONObject gives null for a JSON null and for a non-object element; both fail
            // without a cause.
            JSONObject row = values.optJSONObject(index);
            if (row == null) {
                throw new IllegalStateException("wait list contains an invalid row at " + index);
            }
            try {
                decoded.add(decode(row));
            } catch (RuntimeException error) {
                // Adds the position: a bad dueAt in the first element reports "invalid row at 0",
                // with the timestamp error as cause.
                throw new IllegalStateException("wait list contains an invalid row at " + index, error);
            }
        }
        // Unmodifiable; an empty array yields an empty list.
        return List.copyOf(decoded);
    }

    /** Encodes waits with the same closed field set that decode accepts. */
    public static JSONArray encodeList(List<WaitItemDto> waits) {
        if (waits == null) {
            throw new IllegalArgumentException("waits are required");
        }
        JSONArray values = new JSONArray();
        for (WaitItemDto wait : waits) {
            // A null element aborts the whole call rather than being skipped, so the output holds
            // one object per input element.
            if (wait == null) {
                throw new IllegalArgumentException("waits cannot contain null rows");
            }
            values.put(wait.encode());
        }
        return values;
    }

    public JSONObject encode() {
        try {
            // History rows are encoded first, in list order. A JSONException from any row reaches
            // the catch below.
            JSONArray historyValues = new JSONArray();
            for (HistoryEntry entry : history) {
                historyValues.put(entry.encode());
            }
            return new JSONObject()
                    .put("id", id)
                    .put("party", party)
                    .put("content", content)
                    .put("dueAt", nullableString(dueAt))
                    .put("reminderAt", nullableString(reminderAt))
                    .put("matterId", nullableString(matterId))
                    .put("status", status.name())
                    .put("statusLabel", statusLabel)
                    .put("nextAction", nullableString(nextAction))
                    .put("sourceText", nullableString(sourceText))
                    .put("createdAt", createdAt.toString())
                    .put("updatedAt", updatedAt.toString())
                    .put("history", historyValues);
        } catch (JSONException error) {
            throw new IllegalStateException("could not encode wait snapshot", error);
        }
    }

    /**
     * The Instant overload serialises through toString and the String overload passes text
     * through. Both map null to JSONObject.NULL.
     */
    private static Object nullableString(Instant value) {
        return value == null ? JSONObject.NULL : value.toString();
    }

    private static Object nullableString(String value) {
        return value == null ? JSONObject.NULL : value;
    }

    /**
     * Each row must be a JSON object with only HistoryEntry keys. Unlike decodeList, errors here
     * give no row index, and failures from HistoryEntry.decode propagate unwrapped.
     */
    private static List<HistoryEntry> decodeHistory(JSONArray values) {
        if (values == null) {
            throw new IllegalStateException("wait history is missing");
        }
        List<HistoryEntry> history = new ArrayList<>(values.length());
        for (int index = 0; index < values.length(); index++) {
            JSONObject row = values.optJSONObject(index);
            if (row == null) {
                throw new IllegalStateException("wait history contains an invalid row");
            }
            // HistoryEntry.decode does not check keys itself, so this call must stay ahead of it.
            requireKnownFields(row, HistoryEntry.FIELDS, "wait history");
            history.add(HistoryEntry.decode(row));
        }
        return List.copyOf(history);
    }

    /**
     * Stops at the first unknown key in the object's iteration order.
     */
    private static void requireKnownFields(JSONObject value, Set<String> allowed, String label) {
        for (Iterator<String> fields = value.keys(); fields.hasNext(); ) {
            String field = fields.next();
            if (!allowed.contains(field)) {
                throw new IllegalStateException(label + " contains an unknown field: " + field);
            }
        }
    }

    /**
     * Accepts only a JSON string that has some non-whitespace, and returns it trimmed, so "  acme
     * " becomes "acme". A missing key, JSON null, number or "   " throws.
     */
    private static String requiredText(JSONObject value, String field) {
        Object raw = value.opt(field);
        if (raw instanceof String text && !text.trim().isEmpty()) {
            return text.trim();
        }
        throw new IllegalStateException("wait field is missing or invalid: " + field);
    }

    /**
     * A missing key and JSON null both give null. A present string comes back untrimmed, even if
     * empty. A non-string value throws.
     */
    private static String nullableText(JSONObject value, String field) {
        if (!value.has(field) || value.isNull(field)) {
            return null;
        }
        Object raw = value.opt(field);
        if (raw instanceof String text) {
            return text;
        }
        throw new IllegalStateException("wait field is invalid: " + field);
    }

    private static Instant requiredInstant(JSONObject value, String field) {
        // A missing key or JSON null is reported as missing, while an unparsable string already
        // fails inside nullableInstant as invalid.
        Instant result = nullableInstant(value, field);
        if (result == null) {
            throw new IllegalStateException("wait timestamp is missing: " + field);
        }
        return result;
    }

    /**
     * Text is not trimmed here, so a timestamp padded with spaces fails Instant.parse. An empty
     * string also fails rather than counting as absent.
     */
    private static Instant nullableInstant(JSONObject value, String field) {
        String raw = nullableText(value, field);
        if (raw == null) {
            return null;
        }
        try {
            return Instant.parse(raw);
        } catch (RuntimeException error) {
            throw new IllegalStateException("wait timestamp is invalid: " + field, error);
        }
    }

    public String id() {
        return id;
    }

    public String party() {
        return party;
    }

    public String content() {
        return content;
    }

    public Instant dueAt() {
        return dueAt;
    }

    public Instant reminderAt() {
        return reminderAt;
    }

    public String matterId() {
        return matterId;
    }

    public WaitItemStatus status() {
        return status;
    }

    public String statusLabel() {
        return statusLabel;
    }

    public String nextAction() {
        return nextAction;
    }

    public String sourceText() {
        return sourceText;
    }

    public Instant createdAt() {
        return createdAt;
    }

    public Instant updatedAt() {
        return updatedAt;
    }

    public List<HistoryEntry> history() {
        return history;
    }

    /**
     * One history row as read from the wire. action, actionLabel, statusLabel and createdAt are
     * required. fromStatus, toStatus, dueAt and reminderAt may be null.
     */
    public static final class HistoryEntry {
        /**
         * Closed key set for a history row. It is checked by the outer decodeHistory, not by
         * decode here.
         */
        private static final Set<String> FIELDS = Set.of(
                "action", "actionLabel", "fromStatus", "toStatus", "statusLabel", "dueAt", "reminderAt", "createdAt"
        );

        private final WaitHistoryActionDto.Action action;
        private final String actionLabel;
        private final WaitItemStatus fromStatus;
        private final WaitItemStatus toStatus;
        private final String statusLabel;
        private final Instant dueAt;
        private final Instant reminderAt;
        private final Instant createdAt;

        private HistoryEntry(
                WaitHistoryActionDto.Action action,
                String actionLabel,
                WaitItemStatus fromStatus,
                WaitItemStatus toStatus,
                String statusLabel,
                Instant dueAt,
                Instant reminderAt,
                Instant createdAt
        ) {
            this.action = action;
            this.actionLabel = actionLabel;
            this.fromStatus = fromStatus;
            this.toStatus = toStatus;
            this.statusLabel = statusLabel;
            this.dueAt = dueAt;
            this.reminderAt = reminderAt;
            this.createdAt = createdAt;
        }

        /**
         * Uses the outer class's text and instant helpers, so field errors read "wait field" or
         * "wait timestamp" rather than naming the history row.
         */
        private static HistoryEntry decode(JSONObject value) {
            return new HistoryEntry(
                    WaitHistoryActionDto.require(value, "action", "wait history"),
                    requiredText(value, "actionLabel"),
                    nullableStatus(value, "fromStatus"),
                    nullableStatus(value, "toStatus"),
                    requiredText(value, "statusLabel"),
                    nullableInstant(value, "dueAt"),
                    nullableInstant(value, "reminderAt"),
                    requiredInstant(value, "createdAt")
            );
        }

        /**
         * Absent or JSON null gives null. Present text goes untrimmed to WaitItemStatus.require
         * with a label naming the field, such as "wait history fromStatus".
         */
        private static WaitItemStatus nullableStatus(JSONObject value, String field) {
            String raw = nullableText(value, field);
            return raw == null ? null : WaitItemStatus.require(raw, "wait history " + field);
        }

        public WaitHistoryActionDto.Action action() {
            return action;
        }

        public String actionLabel() {
            return actionLabel;
        }

        public WaitItemStatus fromStatus() {
            return fromStatus;
        }

        public WaitItemStatus toStatus() {
            return toStatus;
        }

        public String statusLabel() {
            return statusLabel;
        }

        public Instant dueAt() {
            return dueAt;
        }

        public Instant reminderAt() {
            return reminderAt;
        }

        public Instant createdAt() {
            return createdAt;
        }

        /**
         * Declares JSONException instead of catching it, so the outer encode wraps it. Null
         * statuses are written as JSONObject.NULL, which nullableStatus reads back as null.
         */
        private JSONObject encode() throws JSONException {
            return new JSONObject()
                    .put("action", action.name())
                    .put("actionLabel", actionLabel)
                    .put("fromStatus", fromStatus == null ? JSONObject.NULL : fromStatus.name())
                    .put("toStatus", toStatus == null ? JSONObject.NULL : toStatus.name())
                    .put("statusLabel", statusLabel)
                    .put("dueAt", nullableString(dueAt))
                    .put("reminderAt", nullableString(reminderAt))
                    .put("createdAt", createdAt.toString());
        }
    }
}
