/*
 * Decodes, holds and re-encodes ledger books exchanged as JSON. decode rejects unknown keys and
 * reads each field through typed required or optional helpers, all failing with
 * IllegalStateException. decodeList applies decode to every row and allows at most one default
 * book. encode writes back every key in FIELDS, using JSON null for absent instants, so its output
 * passes decode again. Instances are immutable and are only built through decode.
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

/**
 * Client model for one ledger book.
 */
public final class LedgerBookDto {
    /**
     * Every key that decode accepts and encode writes; a key outside this set rejects the whole
     * book.
     */
    private static final Set<String> FIELDS = Set.of(
            "id",
            "name",
            "defaultBook",
            "paydayDay",
            "openingCents",
            "balanceAsOf",
            "updatedAt",
            "shared",
            "sharingEndedAt");

    private final String id;
    private final String name;
    private final boolean defaultBook;
    private final int paydayDay;
    private final long openingCents;
    /**
     * Null when absent or JSON null in the source.
     */
    private final Instant balanceAsOf;
    /**
     * Never null, since decode requires it; encode relies on that when it calls toString.
     */
    private final Instant updatedAt;
    private final boolean shared;
    private final Instant sharingEndedAt;

    /**
     * Private, so every instance comes from decode and has passed its checks.
     */
    private LedgerBookDto(
            String id,
            String name,
            boolean defaultBook,
            int paydayDay,
            long openingCents,
            Instant balanceAsOf,
            Instant updatedAt,
            boolean shared,
            Instant sharingEndedAt) {
        this.id = id;
        this.name = name;
        this.defaultBook = defaultBook;
        this.paydayDay = paydayDay;
        this.openingCents = openingCents;
        this.balanceAsOf = balanceAsOf;
        this.updatedAt = updatedAt;
        this.shared = shared;
        this.sharingEndedAt = sharingEndedAt;
    }

    public static LedgerBookDto decode(JSONObject value) {
        if (value == null) {
            throw new IllegalStateException("ledger book response is missing");
        }
        // Unknown keys are checked before any value is read, so they are reported even when other
        // fields are also invalid.
        Iterator<String> keys = value.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!FIELDS.contains(key)) {
                throw new IllegalStateException(
                        "ledger book contains an unknown field: " + key);
            }
        }
        // A missing shared means false, but a present JSON null fails, because has is true and
        // requiredBoolean accepts only a Boolean.
        return new LedgerBookDto(
                requiredText(value, "id"),
                requiredText(value, "name"),
                requiredBoolean(value, "defaultBook"),
                requiredInteger(value, "paydayDay"),
                requiredLong(value, "openingCents"),
                optionalInstant(value, "balanceAsOf"),
                requiredInstant(value, "updatedAt"),
                value.has("shared") ? requiredBoolean(value, "shared") : false,
                optionalInstant(value, "sharingEndedAt"));
    }

    public static List<LedgerBookDto> decodeList(JSONArray values) {
        if (values == null) {
            throw new IllegalStateException("ledger books response is missing");
        }
        ArrayList<LedgerBookDto> result = new ArrayList<>(values.length());
        // Counts default books across rows; zero defaults are allowed, more than one is not.
        int defaults = 0;
        for (int index = 0; index < values.length(); index += 1) {
            // Non-object rows come back as null and are rejected with their index; an empty array
            // yields an empty list.
            JSONObject row = values.optJSONObject(index);
            if (row == null) {
                throw new IllegalStateException(
                        "ledger book row is invalid at " + index);
            }
            LedgerBookDto item = decode(row);
            if (item.defaultBook()) {
                defaults += 1;
            }
            result.add(item);
        }
        // Checked only after all rows decode, so a malformed row is reported before a duplicate
        // default.
        if (defaults > 1) {
            throw new IllegalStateException(
                    "ledger books contain multiple defaults");
        }
        return List.copyOf(result);
    }

    public static JSONArray encodeList(List<LedgerBookDto> values) {
        // Bad caller input raises IllegalArgumentException here, unlike the IllegalStateException
        // used for bad responses.
        if (values == null) {
            throw new IllegalArgumentException("ledger books are required");
        }
        JSONArray result = new JSONArray();
        for (LedgerBookDto item : values) {
            if (item == null) {
                throw new IllegalArgumentException(
                        "ledger books cannot contain null");
            }
            result.put(item.encode());
        }
        return result;
    }

    public JSONObject encode() {
        try {
            // Instants are written with toString, the ISO form that Instant.parse reads back in
            // decode.
            return new JSONObject()
                    .put("id", id)
                    .put("name", name)
                    .put("defaultBook", defaultBook)
                    .put("paydayDay", paydayDay)
                    .put("openingCents", openingCents)
                    .put("balanceAsOf", balanceAsOf == null
                            ? JSONObject.NULL
                            : balanceAsOf.toString())
                    .put("updatedAt", updatedAt.toString())
                    .put("shared", shared)
                    .put("sharingEndedAt", sharingEndedAt == null
                            ? JSONObject.NULL
                            : sharingEndedAt.toString());
        } catch (JSONException error) {
            throw new IllegalStateException(
                    "could not encode ledger book", error);
        }
    }

    private static String requiredText(JSONObject value, String field) {
        Object raw = value.opt(field);
        // Trims the value, and rejects non-strings and whitespace-only text.
        if (raw instanceof String text && !text.trim().isEmpty()) {
            return text.trim();
        }
        throw new IllegalStateException("invalid ledger book " + field);
    }

    private static boolean requiredBoolean(JSONObject value, String field) {
        Object raw = value.opt(field);
        if (!(raw instanceof Boolean result)) {
            throw new IllegalStateException("invalid ledger book " + field);
        }
        return result;
    }

    private static long requiredLong(JSONObject value, String field) {
        Object raw = value.opt(field);
        if (!(raw instanceof Number number)) {
            throw new IllegalStateException("invalid ledger book " + field);
        }
        try {
            // Exact conversion through BigDecimal: 250.0 gives 250, while 250.5 or a number beyond
            // long range is rejected.
            return new BigDecimal(number.toString()).longValueExact();
        } catch (RuntimeException error) {
            throw new IllegalStateException(
                    "invalid ledger book " + field, error);
        }
    }

    private static int requiredInteger(JSONObject value, String field) {
        long number = requiredLong(value, field);
        // Narrows to int with a range check, so 3000000000 is rejected rather than wrapping to a
        // negative value.
        if (number < Integer.MIN_VALUE || number > Integer.MAX_VALUE) {
            throw new IllegalStateException("invalid ledger book " + field);
        }
        return (int) number;
    }

    private static Instant requiredInstant(JSONObject value, String field) {
        try {
            // A missing, blank or unparseable value all end as the same invalid-field error for
            // this field.
            return Instant.parse(requiredText(value, field));
        } catch (RuntimeException error) {
            throw new IllegalStateException(
                    "invalid ledger book " + field, error);
        }
    }

    private static Instant optionalInstant(JSONObject value, String field) {
        // Absent or JSON null means null; any other value must be a valid instant.
        if (!value.has(field) || value.isNull(field)) {
            return null;
        }
        return requiredInstant(value, field);
    }

    public boolean defaultBook() {
        return defaultBook;
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    public int paydayDay() {
        return paydayDay;
    }

    /**
     * Null when the source had no balanceAsOf or held JSON null there.
     */
    public Instant balanceAsOf() {
        return balanceAsOf;
    }

    public long openingCents() {
        return openingCents;
    }

    public Instant updatedAt() {
        return updatedAt;
    }

    public boolean shared() {
        return shared;
    }

    /**
     * Null unless the source carried a sharingEndedAt instant.
     */
    public Instant sharingEndedAt() {
        return sharingEndedAt;
    }
}
