/*
 * Holds the summary of one ledger book for a period: its totals, its category and matter
 * breakdowns, its large entries, its entry list and its book catalog. decode reads it strictly
 * from JSON, rejecting unknown keys and wrong types with IllegalStateException, and then the
 * compact constructor checks the range and the catalog. encode writes it back in the same key set
 * that decode accepts. withoutEntry derives a copy with one entry removed from both the large list
 * and the entry list, and marks the result as stale.
 */
package com.cyrotor.secretary.network.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Amount fields are in cents. The Long amounts and balanceAsOf may be null, and sharing may be
 * null. Every collection is required to be non-null, and the constructor makes each one
 * unmodifiable.
 */
public record LedgerDashboardDto(
        String bookId, String bookName, boolean defaultBook, PeriodType periodType,
        LocalDate from, LocalDate to,
        LocalDate periodFrom, LocalDate periodTo, int paydayDay,
        Long budgetCents, Long budgetRemainingCents, Long totalBalanceCents,
        Instant balanceAsOf, long count, long pendingCount, long incomeCents, long expenseCents, long netCents, long previousExpenseCents,
        Map<String, Long> byCategory, Map<String, Long> byMatter, List<LargeEntry> large,
        List<LedgerEntryDto> entries, String scope, List<LedgerBookDto> books, LedgerSharingDto.Split sharing,
        Map<String, Map<String, Long>> memberCategories, boolean statisticsStale) {
    /**
     * Whitelist of top-level keys that decode accepts. A key outside it fails the whole decode.
     * Presence is not enforced here; each key's reader decides whether it may be absent.
     */
    private static final Set<String> FIELDS = Set.of(
            "from", "to", "count", "expenseCents", "incomeCents", "netCents",
            "byCategory", "byMatter",
            "large", "pendingCount", "previousExpenseCents", "scope", "bookId", "bookName", "defaultBook",
            "periodType", "periodFrom", "periodTo", "paydayDay", "budgetCents", "budgetRemainingCents",
            "totalBalanceCents", "balanceAsOf", "entries", "books", "sharing", "memberCategories", "statisticsStale");
    /**
     * Keys allowed inside each element of the large array. The three label keys may be left out.
     */
    private static final Set<String> LARGE_FIELDS = Set.of(
            "kind", "id", "title", "meta", "widgetEligible",
            "primaryLabel", "secondaryLabel", "moreLabel");

    /**
     * The constant names are the wire values. decode uses valueOf, so matching is exact and
     * case-sensitive, and "month" is rejected.
     */
    public enum PeriodType { DAY, MONTH, YEAR, PAYDAY, CYCLE }

    /**
     * The copies make the record immutable; Map.copyOf and List.copyOf throw NullPointerException
     * on null elements, keys or values. Checks from here throw IllegalArgumentException, while
     * decode's own checks throw IllegalStateException, so callers of decode can see either.
     */
    public LedgerDashboardDto {
        byCategory = Map.copyOf(byCategory);
        byMatter = Map.copyOf(byMatter);
        large = List.copyOf(large);
        entries = List.copyOf(entries);
        books = List.copyOf(books);
        // memberCategories is copied one level deeper so that the inner maps are unmodifiable as
        // well as the outer one.
        var nested = new LinkedHashMap<String, Map<String, Long>>();
        memberCategories.forEach((key, value) -> nested.put(key, Map.copyOf(value)));
        memberCategories = Map.copyOf(nested);
        // The current book must appear in books by id. A null bookId fails here with
        // NullPointerException.
        if (books.stream().noneMatch(book -> bookId.equals(book.id()))) {
            throw new IllegalArgumentException("ledger dashboard current book is missing from catalog");
        }
        // Equal bounds are allowed, for example from and to on the same day. paydayDay must be
        // between 1 and 31, whatever periodType is.
        if (paydayDay < 1 || paydayDay > 31 || from.isAfter(to) || periodFrom.isAfter(periodTo)) {
            throw new IllegalArgumentException("ledger dashboard range is invalid");
        }
    }

    public static LedgerDashboardDto decode(JSONObject json) {
        requireFields(json, FIELDS, "ledger dashboard");
        // Any failure while reading periodType, including a missing or blank value, is reported as
        // an invalid period type.
        PeriodType periodType;
        try {
            String value = requiredText(json, "periodType");
            periodType = PeriodType.valueOf(value);
        } catch (RuntimeException error) {
            throw invalid("ledger dashboard period type is invalid", error);
        }
        var from = date(json, "from");
        var to = date(json, "to");
        var periodFrom = date(json, "periodFrom");
        var periodTo = date(json, "periodTo");
        // The long is narrowed to int here; the 1 to 31 range is enforced later by the
        // constructor.
        int paydayDay = (int) requiredLong(json, "paydayDay");
        long count = requiredLong(json, "count");
        long pendingCount = requiredLong(json, "pendingCount");
        var large = new ArrayList<LargeEntry>();
        var largeArray = requiredArray(json, "large");
        for (int i = 0; i < largeArray.length(); i++) {
            // A non-object element yields null, and requireFields then reports the large entry as
            // missing.
            var item = largeArray.optJSONObject(i);
            requireFields(item, LARGE_FIELDS, "ledger dashboard large entry");
            if (!"LEDGER".equals(requiredText(item, "kind"))) {
                throw invalid("invalid large ledger entry kind");
            }
            large.add(new LargeEntry(requiredText(item, "id"), requiredText(item, "title"),
                    requiredText(item, "meta"), requiredBoolean(item, "widgetEligible"),
                    optionalText(item, "primaryLabel"), optionalText(item, "secondaryLabel"),
                    optionalText(item, "moreLabel")));
        }
        var entriesArray = requiredArray(json, "entries");
        var entries = LedgerEntryDto.decodeList(entriesArray);
        var bookId = requiredText(json, "bookId");
        // Entries with no bookId are accepted. An entry with a different bookId rejects the whole
        // payload.
        for (var entry : entries) {
            if (entry.bookId() != null && !bookId.equals(entry.bookId())) {
                throw invalid("ledger dashboard contains an entry from another book");
            }
        }
        // The record stays consistent with what encode writes. sharing is read only when present
        // and not null, memberCategories defaults to an empty map, and statisticsStale defaults to
        // false when absent.
        return new LedgerDashboardDto(bookId, requiredText(json, "bookName"), requiredBoolean(json, "defaultBook"),
                periodType, from, to, periodFrom, periodTo, paydayDay, nullableLong(json, "budgetCents"),
                nullableLong(json, "budgetRemainingCents"), nullableLong(json, "totalBalanceCents"),
                nullableInstant(json, "balanceAsOf"), count, pendingCount, requiredLong(json, "incomeCents"),
                requiredLong(json, "expenseCents"), requiredLong(json, "netCents"), requiredLong(json, "previousExpenseCents"),
                longMap(json.optJSONObject("byCategory"), "byCategory"),
                longMap(json.optJSONObject("byMatter"), "byMatter"), large, entries, requiredText(json, "scope"),
                LedgerBookDto.decodeList(requiredArray(json, "books")),
                json.has("sharing") && !json.isNull("sharing") ? LedgerSharingDto.split(json.optJSONObject("sharing")) : null,
                memberCategories(json), json.optBoolean("statisticsStale"));
    }

    /**
     * Returns this unchanged when no entry has the id. Otherwise count, the totals and the
     * category maps keep their old values, which is why the copy is flagged stale. A large item
     * with the same id is removed too.
     */
    public LedgerDashboardDto withoutEntry(String entryId) {
        if (entries.stream().noneMatch(entry -> entryId.equals(entry.id()))) {
            return this;
        }
        // Removing an entry marks the statistics as stale.
        return new LedgerDashboardDto(bookId, bookName, defaultBook, periodType, from, to, periodFrom, periodTo,
                paydayDay, budgetCents, budgetRemainingCents, totalBalanceCents, balanceAsOf, count, pendingCount,
                incomeCents, expenseCents, netCents, previousExpenseCents, byCategory, byMatter,
                large.stream().filter(entry -> !entryId.equals(entry.id())).toList(),
                entries.stream().filter(entry -> !entryId.equals(entry.id())).toList(), scope, books, sharing,
                memberCategories, true);
    }

    public JSONObject encode() {
        try {
            var largeArray = new JSONArray();
            for (var item : large) {
                var json = new JSONObject().put("kind", "LEDGER").put("id", item.id()).put("title", item.title())
                        .put("meta", item.meta()).put("widgetEligible", item.widgetEligible());
                // A null label is omitted rather than written as null; optionalText reads both
                // forms back as null.
                if (item.primaryLabel() != null) json.put("primaryLabel", item.primaryLabel());
                if (item.secondaryLabel() != null) json.put("secondaryLabel", item.secondaryLabel());
                if (item.moreLabel() != null) json.put("moreLabel", item.moreLabel());
                largeArray.put(json);
            }
            var entriesArray = new JSONArray();
            for (var entry : entries) {
                entriesArray.put(entry.encode());
            }
            // Nullable amounts and balanceAsOf are written as explicit JSON null, so these keys
            // are always present.
            var result = new JSONObject()
                    .put("from", from.toString()).put("to", to.toString()).put("count", count)
                    .put("expenseCents", expenseCents).put("incomeCents", incomeCents).put("netCents", netCents)
                    .put("byCategory", new JSONObject(byCategory)).put("byMatter", new JSONObject(byMatter))
                    .put("large", largeArray).put("pendingCount", pendingCount)
                    .put("previousExpenseCents", previousExpenseCents).put("scope", scope)
                    .put("bookId", bookId).put("bookName", bookName).put("defaultBook", defaultBook)
                    .put("periodType", periodType.name()).put("periodFrom", periodFrom.toString())
                    .put("periodTo", periodTo.toString()).put("paydayDay", paydayDay)
                    .put("budgetCents", nullable(budgetCents)).put("budgetRemainingCents", nullable(budgetRemainingCents))
                    .put("totalBalanceCents", nullable(totalBalanceCents)).put("balanceAsOf", nullable(balanceAsOf))
                    .put("entries", entriesArray).put("books", LedgerBookDto.encodeList(books));
            // Written only when true, since a missing key decodes as false.
            if (statisticsStale) {
                result.put("statisticsStale", true);
            }
            if (sharing != null) {
                result.put("sharing", sharing.encode());
            }
            // memberCategories is written only alongside sharing. If sharing is null, a non-empty
            // map is dropped and decodes as empty.
            if (sharing != null) {
                var members = new JSONObject();
                for (var entry : memberCategories.entrySet()) {
                    members.put(entry.getKey(), new JSONObject(entry.getValue()));
                }
                result.put("memberCategories", members);
            }
            return result;
        } catch (JSONException error) {
            throw new IllegalStateException("could not encode ledger dashboard", error);
        }
    }

    /**
     * Each value must be a JSON number that is exactly an integer within long range. For example,
     * 1200 and 1200.0 both give 1200, while 12.5, 1e20 and NaN are rejected. A null json means the
     * key was absent or not an object. The result is unmodifiable, and Map.copyOf does not keep
     * key order.
     */
    private static Map<String, Long> longMap(JSONObject json, String label) {
        if (json == null) {
            throw invalid("ledger dashboard " + label + " is missing");
        }
        var result = new LinkedHashMap<String, Long>();
        var keys = json.keys();
        while (keys.hasNext()) {
            var key = keys.next();
            var value = json.opt(key);
            if (!(value instanceof Number number)) {
                throw invalid("ledger dashboard " + label + " value is invalid");
            }
            try {
                // Going through BigDecimal avoids the silent truncation and wrap-around of
                // Number.longValue.
                result.put(key, new BigDecimal(number.toString()).longValueExact());
            } catch (NumberFormatException | ArithmeticException error) {
                throw invalid("ledger dashboard map value is invalid", error);
            }
        }
        return Map.copyOf(result);
    }

    /**
     * An absent or null key gives an empty map, but any other non-object value is rejected. Each
     * member value must itself be an object of integer amounts.
     */
    private static Map<String, Map<String, Long>> memberCategories(JSONObject json) {
        if (!json.has("memberCategories") || json.isNull("memberCategories")) {
            return Map.of();
        }
        var object = json.optJSONObject("memberCategories");
        if (object == null) {
            throw invalid("invalid member categories");
        }
        var result = new LinkedHashMap<String, Map<String, Long>>();
        var keys = object.keys();
        while (keys.hasNext()) {
            var key = keys.next();
            result.put(key, longMap(object.optJSONObject(key), "member categories"));
        }
        return Map.copyOf(result);
    }

    /**
     * Only rejects extra keys and a null object; missing keys are left to the individual readers.
     */
    private static void requireFields(JSONObject json, Set<String> allowed, String label) {
        if (json == null) {
            throw invalid(label + " is missing");
        }
        var keys = json.keys();
        while (keys.hasNext()) {
            if (!allowed.contains(keys.next())) {
                throw invalid(label + " contains an unknown field");
            }
        }
    }
    /**
     * Accepts only a non-blank JSON string. Numbers, booleans and whitespace-only text are
     * rejected.
     */
    private static String requiredText(JSONObject json, String key) {
        Object value = json.opt(key);
        if (value instanceof String text && !text.isBlank()) return text;
        throw invalid("ledger dashboard " + key + " is invalid");
    }
    /**
     * Unlike requiredText, an empty or blank string is returned as is.
     */
    private static String optionalText(JSONObject json, String key) {
        if (!json.has(key) || json.isNull(key)) {
            return null;
        }
        Object value = json.opt(key);
        if (value instanceof String text) {
            return text;
        }
        throw invalid("ledger dashboard " + key + " is invalid");
    }
    /**
     * Only a real JSON boolean passes; the string "true" is rejected.
     */
    private static boolean requiredBoolean(JSONObject json, String key) {
        Object v = json.opt(key);
        if (v instanceof Boolean b) return b;
        throw invalid("ledger dashboard " + key + " is invalid");
    }
    /**
     * Returns null from optJSONArray both when the key is absent and when the value is not an
     * array; both cases are reported as invalid.
     */
    private static JSONArray requiredArray(JSONObject json, String key) {
        var result = json.optJSONArray(key);
        if (result == null) throw invalid("ledger dashboard " + key + " is invalid");
        return result;
    }
    /**
     * Uses the same exact-integer conversion as longMap, so a fractional or out-of-range value
     * fails instead of being truncated.
     */
    private static long requiredLong(JSONObject json, String key) {
        Object value = json.opt(key);
        if (!(value instanceof Number number)) {
            throw invalid("ledger dashboard " + key + " is invalid");
        }
        try {
            return new BigDecimal(number.toString()).longValueExact();
        } catch (NumberFormatException | ArithmeticException error) {
            throw invalid("ledger dashboard " + key + " is invalid", error);
        }
    }
    /**
     * An absent key and a JSON null both map to null; any other value must pass requiredLong.
     */
    private static Long nullableLong(JSONObject json, String key) {
        return json.has(key) && !json.isNull(key) ? requiredLong(json, key) : null;
    }
    private static Instant nullableInstant(JSONObject json, String key) {
        // Expects an ISO-8601 instant in UTC form with a trailing Z, which matches what encode
        // writes through Instant.toString.
        if (json.has(key) && !json.isNull(key)) try { return Instant.parse(requiredText(json, key)); } catch (RuntimeException error) { throw invalid("ledger dashboard timestamp is invalid", error); }
        return null;
    }
    private static LocalDate date(JSONObject json, String key) {
        // Expects ISO yyyy-MM-dd text, the same form that LocalDate.toString produces in encode.
        try { return LocalDate.parse(requiredText(json, key)); } catch (RuntimeException error) { throw invalid("ledger dashboard date is invalid", error); }
    }
    /**
     * JSONObject.NULL keeps the key present with a JSON null value, whereas putting a Java null
     * would remove the key.
     */
    private static Object nullable(Long value) { return value == null ? JSONObject.NULL : value; }
    private static Object nullable(Instant value) { return value == null ? JSONObject.NULL : value.toString(); }
    /**
     * Only builds the exception; each caller throws it so that control flow stays visible at the
     * call site.
     */
    private static IllegalStateException invalid(String message) { return new IllegalStateException(message); }
    private static IllegalStateException invalid(String message, Throwable error) { return new IllegalStateException(message, error); }

    /**
     * One highlighted ledger item. id, title and meta are required on decode. The three labels may
     * be null and are then left out of the encoded JSON.
     */
    public record LargeEntry(String id, String title, String meta, boolean widgetEligible,
            String primaryLabel, String secondaryLabel, String moreLabel) {}
}
