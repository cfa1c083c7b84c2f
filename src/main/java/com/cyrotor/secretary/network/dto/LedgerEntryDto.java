/*
 * Converts one ledger entry, or a list of them, between org.json objects and an immutable value
 * with typed fields, in both directions. decode first rejects any key outside FIELDS. It then
 * reads each field through a small typed reader that throws IllegalStateException on a wrong type
 * or a missing required value. decodeList runs decode on each array row and adds the row index to
 * any failure. encode writes every field back, with absent values as JSON null and instants as ISO
 * text, so its output holds exactly the keys decode accepts and decode can read it back.
 */
package com.cyrotor.secretary.network.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LedgerEntryDto {
    /**
     * The only keys decode accepts; any other key makes it fail. A new field must be added here,
     * to the constructor, to decode and to encode, or the class's own encoded output will be
     * rejected.
     */
    private static final Set<String> FIELDS = Set.of(
            "id",
            "bookId",
            "entryType",
            "amountCents",
            "currency",
            "occurredAt",
            "fuzzyTime",
            "category",
            "subcategory",
            "payee",
            "method",
            "personId",
            "matterId",
            "note",
            "sourceText",
            "status",
            "estimate",
            "relatedId",
            "createdAt",
            "updatedAt",
            "statusLabel",
            "reviewDecision",
            "reviewReason",
            "reviewedAt",
            "authorId"
    );

    private final String id;
    private final String bookId;
    private final EntryType entryType;
    /**
     * Read through requiredLong, so a JSON value of 1250.0 is stored as 1250, while 12.5 or a
     * value outside the long range is rejected.
     */
    private final long amountCents;
    private final String currency;
    /**
     * Null when the key is absent or JSON null, as with reviewedAt; createdAt and updatedAt are
     * required by decode and so are never null.
     */
    private final Instant occurredAt;
    private final String fuzzyTime;
    private final String category;
    private final String subcategory;
    private final String payee;
    private final String method;
    private final String personId;
    private final String matterId;
    private final String note;
    private final String sourceText;
    private final Status status;
    /**
     * Must be a JSON true or false; the string "true" is rejected.
     */
    private final boolean estimate;
    private final String relatedId;
    private final Instant createdAt;
    private final Instant updatedAt;
    private final String statusLabel;
    /**
     * Null when the key is absent or JSON null.
     */
    private final ReviewDecision reviewDecision;
    private final String reviewReason;
    private final Instant reviewedAt;
    private final String authorId;

    /**
     * Private, so every instance comes from decode and has passed its checks; the values are
     * stored without further validation.
     */
    private LedgerEntryDto(
            String id,
            String bookId,
            EntryType entryType,
            long amountCents,
            String currency,
            Instant occurredAt,
            String fuzzyTime,
            String category,
            String subcategory,
            String payee,
            String method,
            String personId,
            String matterId,
            String note,
            String sourceText,
            Status status,
            boolean estimate,
            String relatedId,
            Instant createdAt,
            Instant updatedAt,
            String statusLabel,
            ReviewDecision reviewDecision,
            String reviewReason,
            Instant reviewedAt,
            String authorId
    ) {
        this.id = id;
        this.bookId = bookId;
        this.entryType = entryType;
        this.amountCents = amountCents;
        this.currency = currency;
        this.occurredAt = occurredAt;
        this.fuzzyTime = fuzzyTime;
        this.category = category;
        this.subcategory = subcategory;
        this.payee = payee;
        this.method = method;
        this.personId = personId;
        this.matterId = matterId;
        this.note = note;
        this.sourceText = sourceText;
        this.status = status;
        this.estimate = estimate;
        this.relatedId = relatedId;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.statusLabel = statusLabel;
        this.reviewDecision = reviewDecision;
        this.reviewReason = reviewReason;
        this.reviewedAt = reviewedAt;
        this.authorId = authorId;
    }

    public static LedgerEntryDto decode(JSONObject value) {
        if (value == null) {
            throw new IllegalStateException("ledger entry response is missing");
        }
        // Unknown keys are checked before any field is read, so one extra key fails the whole
        // object even if every known field is valid; missing keys are left to the field readers.
        Iterator<String> keys = value.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!FIELDS.contains(key)) {
                throw new IllegalStateException("ledger entry contains an unknown field: " + key);
            }
        }
        // Arguments follow constructor order. Required text is trimmed, but nullable text is kept
        // exactly as sent. entryType and status go through requiredText before the case-sensitive
        // name match, so " EXPENSE " becomes EXPENSE and "expense" fails.
        return new LedgerEntryDto(
                requiredText(value, "id"),
                nullableText(value, "bookId"),
                requiredEnum(EntryType.class, requiredText(value, "entryType"), "entryType"),
                requiredLong(value, "amountCents"),
                requiredText(value, "currency"),
                optionalInstant(value, "occurredAt"),
                nullableText(value, "fuzzyTime"),
                nullableText(value, "category"),
                nullableText(value, "subcategory"),
                nullableText(value, "payee"),
                nullableText(value, "method"),
                nullableText(value, "personId"),
                nullableText(value, "matterId"),
                nullableText(value, "note"),
                nullableText(value, "sourceText"),
                requiredEnum(Status.class, requiredText(value, "status"), "status"),
                requiredBoolean(value, "estimate"),
                nullableText(value, "relatedId"),
                requiredInstant(value, "createdAt"),
                requiredInstant(value, "updatedAt"),
                requiredText(value, "statusLabel"),
                optionalEnum(ReviewDecision.class, value, "reviewDecision"),
                nullableText(value, "reviewReason"),
                optionalInstant(value, "reviewedAt"),
                nullableText(value, "authorId")
        );
    }

    public static List<LedgerEntryDto> decodeList(JSONArray values) {
        if (values == null) {
            throw new IllegalStateException("ledger list response is missing");
        }
        List<LedgerEntryDto> result = new ArrayList<>(values.length());
        for (int index = 0; index < values.length(); index++) {
            // optJSONObject yields null for any entry that is not an object, such as a string or
            // JSON null, and that entry is rejected with its index.
            JSONObject row = values.optJSONObject(index);
            if (row == null) {
                throw new IllegalStateException("ledger list contains an invalid row at " + index);
            }
            // Rewrapping adds the row position to the error: a bad amount in the third row reports
            // "at 2", with the original failure kept as the cause.
            try {
                result.add(decode(row));
            } catch (RuntimeException error) {
                throw new IllegalStateException("ledger list row is invalid at " + index, error);
            }
        }
        // Returns an unmodifiable copy; an empty array gives an empty list.
        return List.copyOf(result);
    }

    public static JSONArray encodeList(List<LedgerEntryDto> values) {
        if (values == null) {
            throw new IllegalArgumentException("ledger entries are required");
        }
        // An empty list gives an empty array. A null element aborts the whole call, so no partial
        // array is returned.
        JSONArray result = new JSONArray();
        for (LedgerEntryDto value : values) {
            if (value == null) {
                throw new IllegalArgumentException("ledger entries cannot contain null");
            }
            result.put(value.encode());
        }
        return result;
    }

    public JSONObject encode() {
        try {
            // Keys match FIELDS one for one. Nullable values pass through json, so they appear as
            // JSON null instead of being left out. Enums are written by name, which is the form
            // requiredEnum reads back.
            return new JSONObject()
                    .put("id", id)
                    .put("bookId", json(bookId))
                    .put("entryType", entryType.name())
                    .put("amountCents", amountCents)
                    .put("currency", currency)
                    .put("occurredAt", json(occurredAt))
                    .put("fuzzyTime", json(fuzzyTime))
                    .put("category", json(category))
                    .put("subcategory", json(subcategory))
                    .put("payee", json(payee))
                    .put("method", json(method))
                    .put("personId", json(personId))
                    .put("matterId", json(matterId))
                    .put("note", json(note))
                    .put("sourceText", json(sourceText))
                    .put("status", status.name())
                    .put("estimate", estimate)
                    .put("relatedId", json(relatedId))
                    .put("createdAt", createdAt.toString())
                    .put("updatedAt", updatedAt.toString())
                    .put("statusLabel", statusLabel)
                    .put("reviewDecision", reviewDecision == null ? JSONObject.NULL : reviewDecision.name())
                    .put("reviewReason", json(reviewReason))
                    .put("reviewedAt", json(reviewedAt))
                    .put("authorId", json(authorId));
        } catch (JSONException error) {
            // Any JSONException from building the object is rethrown as an unchecked
            // IllegalStateException.
            throw new IllegalStateException("could not encode ledger entry", error);
        }
    }

    /**
     * Accepts only a JSON string with at least one non-whitespace character and returns it
     * trimmed. An absent key, JSON null, a number or "   " all throw, naming the field.
     */
    private static String requiredText(JSONObject value, String field) {
        Object raw = value.opt(field);
        if (raw instanceof String text && !text.trim().isEmpty()) {
            return text.trim();
        }
        throw new IllegalStateException("invalid ledger " + field);
    }

    /**
     * An absent key or JSON null gives null, and any other non-string, such as 42, throws. An
     * empty or space-padded string is returned unchanged, without trimming.
     */
    private static String nullableText(JSONObject value, String field) {
        if (!value.has(field) || value.isNull(field)) {
            return null;
        }
        Object raw = value.opt(field);
        if (!(raw instanceof String text)) {
            throw new IllegalStateException("invalid ledger " + field);
        }
        return text;
    }

    private static boolean requiredBoolean(JSONObject value, String field) {
        Object raw = value.opt(field);
        if (!(raw instanceof Boolean result)) {
            throw new IllegalStateException("invalid ledger " + field);
        }
        return result;
    }

    /**
     * Only JSON numbers are accepted; a numeric string such as "300" fails the instanceof check.
     */
    private static long requiredLong(JSONObject value, String field) {
        Object raw = value.opt(field);
        if (!(raw instanceof Number number)) {
            throw new IllegalStateException("invalid ledger " + field);
        }
        try {
            // Going through the number's decimal text lets longValueExact reject fractions and
            // overflow. 300.00 gives 300, while 300.5 or 1e19 throws, and the ArithmeticException
            // is rewrapped with the field name.
            return new BigDecimal(number.toString()).longValueExact();
        } catch (RuntimeException error) {
            throw new IllegalStateException("invalid ledger " + field, error);
        }
    }

    /**
     * The trimmed text must be an ISO-8601 instant accepted by Instant.parse. A missing value and
     * a parse error both surface as "invalid ledger <field>".
     */
    private static Instant requiredInstant(JSONObject value, String field) {
        try {
            return Instant.parse(requiredText(value, field));
        } catch (RuntimeException error) {
            throw new IllegalStateException("invalid ledger " + field, error);
        }
    }

    /**
     * Only an absent key or JSON null counts as missing; an empty string goes on to
     * requiredInstant and throws.
     */
    private static Instant optionalInstant(JSONObject value, String field) {
        if (!value.has(field) || value.isNull(field)) {
            return null;
        }
        return requiredInstant(value, field);
    }

    /**
     * Enum.valueOf matches the exact, case-sensitive constant name, and its failure is reported as
     * "unknown ledger <field>".
     */
    private static <E extends Enum<E>> E requiredEnum(Class<E> type, String raw, String field) {
        try {
            return Enum.valueOf(type, raw);
        } catch (RuntimeException error) {
            throw new IllegalStateException("unknown ledger " + field, error);
        }
    }

    /**
     * Uses nullableText, which does not trim, so unlike entryType a reviewDecision of " POST " is
     * rejected.
     */
    private static <E extends Enum<E>> E optionalEnum(Class<E> type, JSONObject value, String field) {
        String raw = nullableText(value, field);
        return raw == null ? null : requiredEnum(type, raw, field);
    }

    /**
     * Turns null into JSONObject.NULL so the key stays in the output. An Instant becomes its
     * toString text, which Instant.parse reads back. Other values pass through unchanged.
     */
    private static Object json(Object value) {
        return value == null ? JSONObject.NULL : value instanceof Instant instant ? instant.toString() : value;
    }

    public String bookId() { return bookId; }
    public EntryType entryType() { return entryType; }
    public String id() { return id; }
    public long amountCents() { return amountCents; }
    public String currency() { return currency; }
    public Instant occurredAt() { return occurredAt; }
    public String category() { return category; }
    public String fuzzyTime() { return fuzzyTime; }
    public String subcategory() { return subcategory; }
    public String method() { return method; }
    public String payee() { return payee; }
    public String personId() { return personId; }
    public String matterId() { return matterId; }
    public String note() { return note; }
    public String sourceText() { return sourceText; }
    public boolean estimate() { return estimate; }
    public String relatedId() { return relatedId; }
    public Status status() { return status; }
    public Instant createdAt() { return createdAt; }
    public String statusLabel() { return statusLabel; }
    public Instant updatedAt() { return updatedAt; }
    public String authorId() { return authorId; }
    public ReviewDecision reviewDecision() { return reviewDecision; }
    public String reviewReason() { return reviewReason; }
    public Instant reviewedAt() { return reviewedAt; }

    /**
     * The constant names are the exact values used on the wire, in both decode and encode.
     */
    public enum EntryType { EXPENSE, INCOME, REFUND }
    public enum Status { PENDING, DRAFT, POSTED, AMENDED, VOID }
    public enum ReviewDecision { POST, REVIEW, REJECT, USER_POST, USER_REJECT }
}
