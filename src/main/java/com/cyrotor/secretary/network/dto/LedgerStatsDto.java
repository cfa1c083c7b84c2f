/*
 * Decodes a ledger summary for a date range from an org.json object into an immutable record
 * holding totals, per-category and per-matter amounts, and a list of large-entry cards. decode
 * checks each object's keys against a whitelist, parses the two dates and checks their order. It
 * then reads every field through typed readers that throw IllegalStateException on a wrong type,
 * blank text or a non-integral number. The compact constructor copies the maps and the list, so
 * later changes to the collections passed in do not reach the record.
 */
package com.cyrotor.secretary.network.dto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public record LedgerStatsDto(
        LocalDate from,
        LocalDate to,
        long count,
        long expenseCents,
        long incomeCents,
        long netCents,
        Map<String, Long> byCategory,
        Map<String, Long> byMatter,
        List<LargeEntry> large,
        long pendingCount,
        long previousExpenseCents,
        String scope
) {
    /**
     * Keys allowed at the top level. decode reads every one of them as required, so an object
     * missing any of these keys also fails.
     */
    private static final Set<String> FIELDS = Set.of(
            "from",
            "to",
            "count",
            "expenseCents",
            "incomeCents",
            "netCents",
            "byCategory",
            "byMatter",
            "large",
            "pendingCount",
            "previousExpenseCents",
            "scope"
    );
    /**
     * Keys allowed in each large-entry card. kind, id, title, meta and widgetEligible are
     * required; the three labels are optional.
     */
    private static final Set<String> CARD_FIELDS = Set.of(
            "kind",
            "id",
            "title",
            "meta",
            "widgetEligible",
            "primaryLabel",
            "secondaryLabel",
            "moreLabel"
    );

    /**
     * Map.copyOf and List.copyOf throw NullPointerException on a null collection, key or element.
     * The copied maps do not keep insertion order.
     */
    public LedgerStatsDto {
        byCategory = Map.copyOf(byCategory);
        byMatter = Map.copyOf(byMatter);
        large = List.copyOf(large);
    }

    public static LedgerStatsDto decode(JSONObject value) {
        fields(value, FIELDS);
        LocalDate from = date(value, "from");
        LocalDate to = date(value, "to");
        // Equal dates are accepted as a one-day range; only from after to is rejected.
        if (from.isAfter(to)) {
            throw invalid("ledger stats range is invalid");
        }
        // optJSONArray gives null both when the key is absent and when its value is not an array.
        JSONArray raw = value.optJSONArray("large");
        if (raw == null) {
            throw invalid("ledger stats large rows are missing");
        }
        ArrayList<LargeEntry> large = new ArrayList<>();
        for (int i = 0; i < raw.length(); i++) {
            JSONObject row = raw.optJSONObject(i);
            // A non-object element makes optJSONObject return null, which fields rejects as a
            // missing object.
            fields(row, CARD_FIELDS);
            // kind must be exactly "LEDGER"; it is checked but not stored in LargeEntry.
            if (!"LEDGER".equals(text(row, "kind"))) {
                throw invalid("ledger stats card kind is invalid");
            }
            large.add(new LargeEntry(
                    text(row, "id"),
                    text(row, "title"),
                    text(row, "meta"),
                    bool(row, "widgetEligible"),
                    optionalText(row, "primaryLabel"),
                    optionalText(row, "secondaryLabel"),
                    optionalText(row, "moreLabel")
            ));
        }
        // optJSONObject yields null for an absent or non-object map, and longMap rejects that; an
        // empty object gives an empty map.
        return new LedgerStatsDto(
                from,
                to,
                number(value, "count"),
                number(value, "expenseCents"),
                number(value, "incomeCents"),
                number(value, "netCents"),
                longMap(value.optJSONObject("byCategory")),
                longMap(value.optJSONObject("byMatter")),
                large,
                number(value, "pendingCount"),
                number(value, "previousExpenseCents"),
                text(value, "scope")
        );
    }

    /**
     * The error does not name the offending key.
     */
    private static void fields(JSONObject value, Set<String> allowed) {
        if (value == null) {
            throw invalid("ledger stats object is missing");
        }
        Iterator<String> keys = value.keys();
        while (keys.hasNext()) {
            if (!allowed.contains(keys.next())) {
                throw invalid("ledger stats contains an unknown field");
            }
        }
    }

    /**
     * Unlike the ledger entry reader, this does not trim, so " x " is returned with its spaces;
     * blank text is still rejected.
     */
    private static String text(JSONObject value, String key) {
        Object raw = value.opt(key);
        if (raw instanceof String result && !result.isBlank()) {
            return result;
        }
        throw invalid("ledger stats " + key + " is invalid");
    }

    /**
     * Only an absent key gives null. A JSON null value comes back from opt as JSONObject.NULL,
     * which is not a String, so it throws. An empty string is accepted.
     */
    private static String optionalText(JSONObject value, String key) {
        if (!value.has(key)) {
            return null;
        }
        Object raw = value.opt(key);
        if (!(raw instanceof String result)) {
            throw invalid("ledger stats " + key + " is invalid");
        }
        return result;
    }

    private static boolean bool(JSONObject value, String key) {
        Object raw = value.opt(key);
        if (!(raw instanceof Boolean result)) {
            throw invalid("ledger stats " + key + " is invalid");
        }
        return result;
    }

    /**
     * Uses the same exact conversion as the ledger entry reader: 5.0 gives 5, while 5.5 or a value
     * past the long range throws.
     */
    private static long number(JSONObject value, String key) {
        Object raw = value.opt(key);
        if (!(raw instanceof Number number)) {
            throw invalid("ledger stats " + key + " is invalid");
        }
        try {
            return new BigDecimal(number.toString()).longValueExact();
        } catch (RuntimeException error) {
            throw invalid("ledger stats " + key + " is invalid", error);
        }
    }

    /**
     * Expects ISO yyyy-MM-dd text. Any failure, including a missing or blank value, reports the
     * same generic date message, with the cause kept.
     */
    private static LocalDate date(JSONObject value, String key) {
        try {
            return LocalDate.parse(text(value, key));
        } catch (RuntimeException error) {
            throw invalid("ledger stats date is invalid", error);
        }
    }

    /**
     * Every value must be an integral JSON number, converted exactly. The ordered buffer is copied
     * by Map.copyOf, whose iteration order is unspecified, so the order of the JSON keys is not
     * preserved.
     */
    private static Map<String, Long> longMap(JSONObject value) {
        if (value == null) {
            throw invalid("ledger stats map is missing");
        }
        Map<String, Long> result = new LinkedHashMap<>();
        Iterator<String> keys = value.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object raw = value.opt(key);
            if (!(raw instanceof Number number)) {
                throw invalid("ledger stats map value is invalid");
            }
            try {
                result.put(key, new BigDecimal(number.toString()).longValueExact());
            } catch (RuntimeException error) {
                throw invalid("ledger stats map value is invalid", error);
            }
        }
        return Map.copyOf(result);
    }

    private static IllegalStateException invalid(String message) {
        return new IllegalStateException(message);
    }

    private static IllegalStateException invalid(String message, Throwable cause) {
        return new IllegalStateException(message, cause);
    }

    /**
     * The three label components are null when their keys are absent from the card.
     */
    public record LargeEntry(
            String id,
            String title,
            String meta,
            boolean widgetEligible,
            String primaryLabel,
            String secondaryLabel,
            String moreLabel
    ) {
    }
}
