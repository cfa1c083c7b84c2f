/*
 * Converts a desk snapshot between JSON and immutable records: a date, an update time, four card
 * lists and a needsAttention block of six card lists plus a count. Decoding checks each JSON
 * object against a fixed allowlist of keys and throws IllegalStateException on an unknown key, a
 * wrong type or a blank required string. Each card keeps kind, id, title, meta and widgetEligible
 * as fields and stores every other key, converted by type, in a details map. Encoding writes the
 * same shape back, and attentionCards merges several lists into one list with duplicates removed.
 */
package com.cyrotor.secretary.network.dto;

import com.cyrotor.secretary.assistant.AssistantFollowUpStatusDto;
import com.cyrotor.secretary.assistant.OperationStatusDto;

import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * needsAttention is stored without a copy or null check, so attentionCards and encode throw
 * NullPointerException when it is null.
 */
public record DeskDto(LocalDate date, Instant updatedAt, List<Card> todaySchedule, List<Card> pendingReplies, List<Card> tomorrowPreview, List<Card> recentFocus, NeedsAttention needsAttention) {
    /**
     * The root may carry the six attention lists, but decode reads them only from inside
     * needsAttention; root copies are accepted and ignored.
     */
    private static final Set<String> ROOT_FIELDS = Set.of("date", "updatedAt", "todaySchedule", "pendingReplies", "tomorrowPreview", "recentFocus", "pendingConfirmations", "needsClarification", "failedOperations", "unexecutedOperations", "generationFailedOperations", "executionFailedOperations", "needsAttention");
    /**
     * Every key in a card object must appear here. card then sorts each key beyond the five base
     * fields by the detail sets below, or by one of the three payload keys.
     */
    private static final Set<String> CARD_FIELDS = Set.of("kind", "id", "title", "meta", "widgetEligible", "primaryLabel", "secondaryLabel", "moreLabel", "sortAt", "payload", "schedulePayload", "occasionPayload", "reminded", "scheduleId", "targetType", "targetId", "conflictWith", "conflictStart", "conflictEnd", "conflictType", "defaultTransitionMinutes", "suggestion", "jobId", "operationId", "version", "status", "userStatus", "archived", "resultType", "resultId", "intent", "displayTitle", "actionLabel", "attentionType", "reason", "nextStep", "route", "createdAt", "sourcePreview", "errorCode", "failureStage", "statusLabel", "retryable", "retryMode", "needConfirm", "conversationId");
    private static final Set<String> ATTENTION_FIELDS = Set.of("needsClarification", "pendingConfirmations", "unexecutedOperations", "generationFailedOperations", "executionFailedOperations", "failedOperations", "count");
    private static final Set<String> SCHEDULE_FIELDS = Set.of("id", "personId", "matterId", "itemType", "title", "detail", "sourceText", "startAt", "dueAt", "timezone", "status", "priority");
    private static final Set<String> OCCASION_FIELDS = Set.of("id", "label", "personId", "personName", "relationship", "date", "daysUntil", "source", "calendarType", "calendarDate");
    /**
     * These four sets decide the Java type stored in details: String, Boolean, Instant or Integer.
     */
    private static final Set<String> TEXT_DETAILS = Set.of("primaryLabel", "secondaryLabel", "moreLabel", "scheduleId", "targetType", "targetId", "conflictWith", "conflictType", "suggestion", "jobId", "operationId", "status", "userStatus", "resultType", "resultId", "intent", "displayTitle", "actionLabel", "attentionType", "reason", "nextStep", "route", "sourcePreview", "errorCode", "failureStage", "statusLabel", "retryMode", "conversationId");
    private static final Set<String> BOOLEAN_DETAILS = Set.of("reminded", "archived", "retryable", "needConfirm");
    private static final Set<String> TIME_DETAILS = Set.of("sortAt", "conflictStart", "conflictEnd", "createdAt");
    private static final Set<String> INTEGER_DETAILS = Set.of("defaultTransitionMinutes", "version");

    /**
     * List.copyOf throws NullPointerException on a null list or a null element and makes each list
     * unmodifiable.
     */
    public DeskDto { todaySchedule = List.copyOf(todaySchedule); pendingReplies = List.copyOf(pendingReplies); tomorrowPreview = List.copyOf(tomorrowPreview); recentFocus = List.copyOf(recentFocus); }

    /**
     * Groups are scanned in a fixed order: pending confirmations, clarifications, pending replies,
     * failed operations, then CONFLICT cards from recentFocus. So a reply and a failed card that
     * share operationId "op1" leave only the reply.
     */
    public List<Card> attentionCards() {
        LinkedHashMap<String, Card> rows = new LinkedHashMap<>();
        for (List<Card> group : List.of(needsAttention.pendingConfirmations(), needsAttention.needsClarification(), pendingReplies, needsAttention.failedOperations(), recentFocus.stream().filter(card -> card.kind() == Kind.CONFLICT).toList())) {
            for (Card card : group) {
                // Cards tied to the same operation are shown once, first group wins.
                String operation = card.detailText("operationId");
                // A missing or blank operationId falls back to kind and id. For example, two
                // ASSISTANT cards with id "7" in different groups both map to "ASSISTANT:7" and
                // collapse to one.
                String key = operation == null || operation.isBlank() ? card.kind().name() + ":" + card.id() : "operation:" + operation;
                rows.putIfAbsent(key, card);
            }
        }
        // LinkedHashMap keeps first-insertion order, so the result follows the group order above.
        return List.copyOf(rows.values());
    }

    /**
     * Fields are checked before any value is read, so an unknown key fails even when every other
     * value is valid. Field presence is checked later, when each value is read.
     */
    public static DeskDto decode(JSONObject value) {
        fields(value, ROOT_FIELDS, "desk");
        JSONObject attention = object(value, "needsAttention", "desk");
        fields(attention, ATTENTION_FIELDS, "desk needsAttention");
        // count is taken as sent and never compared with the list sizes. A count outside the int
        // range makes Math.toIntExact throw ArithmeticException instead of IllegalStateException.
        return new DeskDto(date(text(value, "date")), instant(text(value, "updatedAt")), cards(array(value, "todaySchedule"), "todaySchedule"), cards(array(value, "pendingReplies"), "pendingReplies"), cards(array(value, "tomorrowPreview"), "tomorrowPreview"), cards(array(value, "recentFocus"), "recentFocus"), new NeedsAttention(cards(array(attention, "pendingConfirmations"), "pendingConfirmations"), cards(array(attention, "needsClarification"), "needsClarification"), cards(array(attention, "failedOperations"), "failedOperations"), cards(array(attention, "unexecutedOperations"), "unexecutedOperations"), cards(array(attention, "generationFailedOperations"), "generationFailedOperations"), cards(array(attention, "executionFailedOperations"), "executionFailedOperations"), Math.toIntExact(number(attention, "count"))));
    }

    public JSONObject encode() {
        try {
            // Each attention array is built once and put at both the root and inside
            // needsAttention, so both keys point to the same JSONArray object.
            JSONArray confirmations = encodeCards(needsAttention.pendingConfirmations());
            JSONArray clarifications = encodeCards(needsAttention.needsClarification());
            JSONArray failures = encodeCards(needsAttention.failedOperations());
            JSONArray unexecuted = encodeCards(needsAttention.unexecutedOperations());
            JSONArray generation = encodeCards(needsAttention.generationFailedOperations());
            JSONArray execution = encodeCards(needsAttention.executionFailedOperations());
            JSONObject attention = new JSONObject()
                    .put("pendingConfirmations", confirmations)
                    .put("needsClarification", clarifications)
                    .put("failedOperations", failures)
                    .put("unexecutedOperations", unexecuted)
                    .put("generationFailedOperations", generation)
                    .put("executionFailedOperations", execution)
                    .put("count", needsAttention.count());
            // The attention lists are written both at the root and inside needsAttention.
            return new JSONObject()
                    .put("date", date.toString())
                    .put("updatedAt", updatedAt.toString())
                    .put("todaySchedule", encodeCards(todaySchedule))
                    .put("pendingReplies", encodeCards(pendingReplies))
                    .put("tomorrowPreview", encodeCards(tomorrowPreview))
                    .put("recentFocus", encodeCards(recentFocus))
                    .put("pendingConfirmations", confirmations)
                    .put("needsClarification", clarifications)
                    .put("failedOperations", failures)
                    .put("unexecutedOperations", unexecuted)
                    .put("generationFailedOperations", generation)
                    .put("executionFailedOperations", execution)
                    .put("needsAttention", attention);
        } catch (org.json.JSONException error) {
            // Encoding errors surface as IllegalStateException, matching the decode errors.
            throw new IllegalStateException("could not encode desk", error);
        }
    }

    /**
     * optJSONObject returns null for an element that is not an object, and fields then rejects it
     * as missing; index only feeds error messages.
     */
    private static List<Card> cards(JSONArray values, String label) {
        List<Card> result = new ArrayList<>();
        for (int index = 0; index < values.length(); index++) result.add(card(values.optJSONObject(index), label, index));
        return List.copyOf(result);
    }

    /**
     * Validation runs in order: allowed keys, kind, status by kind, then each detail's type, and
     * last the base fields.
     */
    private static Card card(JSONObject value, String label, int index) {
        fields(value, CARD_FIELDS, "desk " + label + " card");
        Kind kind;
        // valueOf needs the exact constant name, so "schedule" or a missing kind both end as the
        // invalid-kind error.
        try { kind = Kind.valueOf(text(value, "kind")); }
        catch (RuntimeException e) { throw invalid("desk " + label + " card kind is invalid"); }
        // A null or absent status is skipped. A present status must be a non-blank string for
        // every kind, but only ASSISTANT and FOLLOW_UP check its value.
        if (value.has("status") && !value.isNull("status")) {
            String status = requiredString(value.opt("status"), "desk card status");
            if (kind == Kind.ASSISTANT) OperationStatusDto.requireOperation(status);
            if (kind == Kind.FOLLOW_UP) {
                try {
                    // The status must match a constant name of that enum exactly.
                    AssistantFollowUpStatusDto.valueOf(status);
                } catch (RuntimeException error) {
                    throw invalid("desk follow-up status is invalid", error);
                }
            }
        }
        Map<String, Object> details = new LinkedHashMap<>();
        Iterator<String> keys = value.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // These five keys are read directly into the Card's fields.
            if (Set.of("kind", "id", "title", "meta", "widgetEligible").contains(key)) continue;
            Object raw = value.opt(key);
            // JSON null detail values are dropped, so the details accessors later see them as
            // absent.
            if (value.isNull(key)) continue;
            // stringValue allows blank strings, unlike requiredString, so a detail such as "" is
            // kept.
            if (TEXT_DETAILS.contains(key)) details.put(key, stringValue(raw, label + " card " + key));
            else if (BOOLEAN_DETAILS.contains(key)) details.put(key, requiredBoolean(raw, label + " card " + key));
            else if (TIME_DETAILS.contains(key)) details.put(key, Instant.parse(requiredString(raw, label + " card " + key)));
            else if (INTEGER_DETAILS.contains(key)) details.put(key, exactInteger(raw, label + " card " + key));
            else if ("payload".equals(key)) details.put(key, kind == Kind.OCCASION ? occasionPayload(objectValue(raw, label + " card payload")) : schedulePayload(objectValue(raw, label + " card payload")));
            else if ("schedulePayload".equals(key)) details.put(key, schedulePayload(objectValue(raw, label + " card " + key)));
            else if ("occasionPayload".equals(key)) details.put(key, occasionPayload(objectValue(raw, label + " card occasionPayload")));
            else throw invalid("desk " + label + " card contains an unsupported field at index " + index);
        }
        // id and title must be non-blank, meta must be a string but may be blank, and
        // widgetEligible must be a JSON boolean.
        return new Card(kind, text(value, "id"), text(value, "title"), stringField(value, "meta"), requiredBoolean(value.opt("widgetEligible"), "desk widget eligibility"), details);
    }

    /**
     * id, itemType, title and status are required and non-blank, priority must be a whole number
     * in int range, and the rest may be absent or null.
     */
    private static SchedulePayload schedulePayload(JSONObject value) {
        fields(value, SCHEDULE_FIELDS, "desk schedule payload");
        return new SchedulePayload(text(value, "id"), optionalText(value, "personId"), optionalText(value, "matterId"), text(value, "itemType"), text(value, "title"), optionalText(value, "detail"), optionalText(value, "sourceText"), optionalInstant(value, "startAt"), optionalInstant(value, "dueAt"), optionalText(value, "timezone"), text(value, "status"), Math.toIntExact(number(value, "priority")));
    }

    /**
     * daysUntil is required and must be a whole number in int range, even when date is null.
     */
    private static OccasionPayload occasionPayload(JSONObject value) {
        fields(value, OCCASION_FIELDS, "desk occasion payload");
        return new OccasionPayload(text(value, "id"), text(value, "label"), optionalText(value, "personId"), optionalText(value, "personName"), optionalText(value, "relationship"), optionalDate(value, "date"), Math.toIntExact(number(value, "daysUntil")), optionalText(value, "source"), optionalText(value, "calendarType"), optionalText(value, "calendarDate"));
    }

    private static JSONArray encodeCards(List<Card> values) { JSONArray array = new JSONArray(); values.forEach(item -> array.put(item.encode())); return array; }
    /**
     * Payloads and Instants are turned back into JSON forms; Strings, Booleans and Integers go
     * through unchanged.
     */
    private static Object encodeValue(Object value) { return value instanceof SchedulePayload schedule ? schedule.encode() : value instanceof OccasionPayload occasion ? occasion.encode() : value instanceof Instant instant ? instant.toString() : value; }
    /**
     * Null becomes JSONObject.NULL because org.json's put with a null value removes the key, so
     * optional fields keep their key with an explicit null.
     */
    private static Object nullable(Object value) { return value == null ? JSONObject.NULL : value instanceof Instant instant ? instant.toString() : value instanceof LocalDate date ? date.toString() : value; }
    /**
     * Only unknown keys are rejected here; a missing required key is caught later by the reader
     * for that key.
     */
    private static void fields(JSONObject value, Set<String> allowed, String label) {
        if (value == null) throw invalid(label + " is missing");
        Iterator<String> keys = value.keys();
        while (keys.hasNext()) if (!allowed.contains(keys.next())) throw invalid(label + " contains an unknown field");
    }
    /**
     * optJSONObject yields null for both a missing key and a non-object value, so both give the
     * same error.
     */
    private static JSONObject object(JSONObject value, String key, String label) { JSONObject result = value.optJSONObject(key); if (result == null) throw invalid(label + " " + key + " is invalid"); return result; }
    private static JSONObject objectValue(Object value, String label) { if (!(value instanceof JSONObject result)) throw invalid(label + " is invalid"); return result; }
    private static JSONArray array(JSONObject value, String key) { JSONArray result = value.optJSONArray(key); if (result == null) throw invalid("desk " + key + " is invalid"); return result; }
    private static String text(JSONObject value, String key) { return requiredString(value.opt(key), "desk " + key); }
    private static String stringField(JSONObject value, String key) { Object raw = value.opt(key); if (!(raw instanceof String result)) throw invalid("desk " + key + " is invalid"); return result; }
    private static String stringValue(Object raw, String label) { if (!(raw instanceof String result)) throw invalid(label + " is invalid"); return result; }
    /**
     * Non-strings, empty strings and whitespace-only strings are all rejected.
     */
    private static String requiredString(Object raw, String label) { if (!(raw instanceof String value) || value.isBlank()) throw invalid(label + " is invalid"); return value; }
    /**
     * Absent or JSON null gives null; a blank string is returned as is.
     */
    private static String optionalText(JSONObject value, String key) { if (!value.has(key) || value.isNull(key)) return null; Object raw = value.opt(key); if (!(raw instanceof String result)) throw invalid("desk " + key + " is invalid"); return result; }
    private static boolean requiredBoolean(Object raw, String label) { if (!(raw instanceof Boolean result)) throw invalid(label + " is invalid"); return result; }
    /**
     * The value goes through BigDecimal so whole-valued decimals pass: 3.0 gives 3, while 3.5 or a
     * value beyond long range makes longValueExact throw, which becomes the invalid error.
     */
    private static long number(JSONObject value, String key) { Object raw = value.opt(key); if (!(raw instanceof Number number)) throw invalid("desk " + key + " is invalid"); try { return new java.math.BigDecimal(number.toString()).longValueExact(); } catch (RuntimeException error) { throw invalid("desk " + key + " is invalid", error); } }
    /**
     * Same exact check as number, plus int range, so 2147483648 is rejected.
     */
    private static Integer exactInteger(Object raw, String label) { if (!(raw instanceof Number number)) throw invalid(label + " is invalid"); try { return Math.toIntExact(new java.math.BigDecimal(number.toString()).longValueExact()); } catch (RuntimeException error) { throw invalid(label + " is invalid", error); } }
    private static Instant instant(String raw) { try { return Instant.parse(raw); } catch (RuntimeException error) { throw invalid("desk timestamp is invalid", error); } }
    private static Instant optionalInstant(JSONObject value, String key) { if (!value.has(key) || value.isNull(key)) return null; return instant(requiredString(value.opt(key), "desk " + key)); }
    private static LocalDate date(String raw) { try { return LocalDate.parse(raw); } catch (RuntimeException error) { throw invalid("desk date is invalid", error); } }
    private static LocalDate optionalDate(JSONObject value, String key) { if (!value.has(key) || value.isNull(key)) return null; return date(requiredString(value.opt(key), "desk " + key)); }
    private static IllegalStateException invalid(String message) { return new IllegalStateException(message); }
    private static IllegalStateException invalid(String message, Throwable cause) { return new IllegalStateException(message, cause); }

    /**
     * decode accepts these names exactly. CONFLICT feeds attentionCards, OCCASION selects the
     * payload type, and ASSISTANT and FOLLOW_UP get status checks.
     */
    public enum Kind { EXPIRY, WAIT, MATTER, CONFLICT, SCHEDULE, OCCASION, ASSISTANT, FOLLOW_UP, LIST, NOTE, EVENT, LEDGER_INVITATION, SCREENSHOT_LEDGER_RESULT }
    /**
     * Map.copyOf rejects null keys or values and has unspecified iteration order, so encoded
     * detail keys need not keep their input order.
     */
    public record Card(Kind kind, String id, String title, String meta, boolean widgetEligible, Map<String, Object> details) { public Card { details = Map.copyOf(details); }
        /**
         * Each typed accessor returns null when the key is absent or holds another type;
         * detailBoolean returns false instead.
         */
        public String detailText(String key) { Object o = details.get(key); return o instanceof String s ? s : null; }
        public boolean detailBoolean(String key) { return Boolean.TRUE.equals(details.get(key)); }
        public Instant detailInstant(String key) { Object o = details.get(key); return o instanceof Instant t ? t : null; }
        public SchedulePayload detailSchedulePayload(String key) { Object o = details.get(key); return o instanceof SchedulePayload payload ? payload : null; }
        public OccasionPayload detailOccasionPayload(String key) { Object o = details.get(key); return o instanceof OccasionPayload payload ? payload : null; }
        /**
         * The five base fields are written first, and then each detail is written through
         * encodeValue under its own key.
         */
        public JSONObject encode() { try { JSONObject value = new JSONObject().put("kind", kind.name()).put("id", id).put("title", title).put("meta", meta).put("widgetEligible", widgetEligible); for (Map.Entry<String, Object> entry : details.entrySet()) value.put(entry.getKey(), encodeValue(entry.getValue())); return value; } catch (org.json.JSONException error) { throw new IllegalStateException("could not encode desk card", error); } } }
    /**
     * detail and sourceText are put without nullable, so when null their keys are left out of the
     * JSON, while personId, matterId, startAt, dueAt and timezone are written as JSON null.
     */
    public record SchedulePayload(String id, String personId, String matterId, String itemType, String title, String detail, String sourceText, Instant startAt, Instant dueAt, String timezone, String status, int priority) { JSONObject encode() { try { return new JSONObject().put("id", id).put("personId", nullable(personId)).put("matterId", nullable(matterId)).put("itemType", itemType).put("title", title).put("detail", detail).put("sourceText", sourceText).put("startAt", nullable(startAt)).put("dueAt", nullable(dueAt)).put("timezone", nullable(timezone)).put("status", status).put("priority", priority); } catch (org.json.JSONException error) { throw new IllegalStateException(error); } } }
    /**
     * Every optional field passes through nullable, so each key is always written and the date
     * becomes ISO text.
     */
    public record OccasionPayload(String id, String label, String personId, String personName, String relationship, LocalDate date, int daysUntil, String source, String calendarType, String calendarDate) { JSONObject encode() { try { return new JSONObject().put("id", id).put("label", label).put("personId", nullable(personId)).put("personName", nullable(personName)).put("relationship", nullable(relationship)).put("date", nullable(date)).put("daysUntil", daysUntil).put("source", nullable(source)).put("calendarType", nullable(calendarType)).put("calendarDate", nullable(calendarDate)); } catch (org.json.JSONException error) { throw new IllegalStateException(error); } } }
    /**
     * Each list is copied the same way as the outer record's lists; count is stored as given.
     */
    public record NeedsAttention(List<Card> pendingConfirmations, List<Card> needsClarification, List<Card> failedOperations, List<Card> unexecutedOperations, List<Card> generationFailedOperations, List<Card> executionFailedOperations, int count) { public NeedsAttention { pendingConfirmations = List.copyOf(pendingConfirmations); needsClarification = List.copyOf(needsClarification); failedOperations = List.copyOf(failedOperations); unexecutedOperations = List.copyOf(unexecutedOperations); generationFailedOperations = List.copyOf(generationFailedOperations); executionFailedOperations = List.copyOf(executionFailedOperations); } }
}
