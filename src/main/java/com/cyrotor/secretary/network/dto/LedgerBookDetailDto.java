/*
 * Decodes a ledger book detail response, which pairs book settings with one period's totals and
 * counts, into an immutable record. decode first passes the object to ResponseFields.require with
 * the allowed field set and the two fields it later treats as nullable. It then reads each value
 * through small typed helpers that all fail with IllegalStateException. Cross-field checks keep
 * payday within 1 to 31 and the period start no later than its end.
 */
package com.cyrotor.secretary.network.dto;

import java.time.Instant;
import java.time.LocalDate;

import org.json.JSONObject;

public record LedgerBookDetailDto(
        String id,
        String name,
        boolean defaultBook,
        int paydayDay,
        long openingCents,
        Instant balanceAsOf,
        LocalDate periodFrom,
        LocalDate periodTo,
        long incomeCents,
        long expenseCents,
        Long remainCents,
        long count,
        long pendingCount,
        String scope
) {
    private static final java.util.Set<String> FIELDS = java.util.Set.of(
            "id", "name", "defaultBook", "paydayDay", "openingCents",
            "balanceAsOf", "periodFrom", "periodTo", "incomeCents",
            "expenseCents", "remainCents", "count", "pendingCount", "scope");

    public static LedgerBookDetailDto decode(JSONObject value) {
        ResponseFields.require(value, FIELDS, java.util.Set.of("balanceAsOf", "remainCents"), "ledger book");
        // toIntExact runs before the range check, so a value past int range throws
        // ArithmeticException rather than the payday message.
        int payday = Math.toIntExact(number(value, "paydayDay"));
        if (payday < 1 || payday > 31) {
            throw invalid("ledger book payday is invalid");
        }
        LocalDate from = date(value, "periodFrom");
        LocalDate to = date(value, "periodTo");
        // Equal dates pass, which allows a one-day period.
        if (from.isAfter(to)) {
            throw invalid("ledger book period is invalid");
        }
        // remainCents becomes null for JSON null or a missing key, since isNull is true in both
        // cases; balanceAsOf likewise falls back to null.
        return new LedgerBookDetailDto(
                text(value, "id"),
                text(value, "name"),
                bool(value, "defaultBook"),
                payday,
                number(value, "openingCents"),
                instant(value),
                from,
                to,
                number(value, "incomeCents"),
                number(value, "expenseCents"),
                value.isNull("remainCents") ? null : number(value, "remainCents"),
                number(value, "count"),
                number(value, "pendingCount"),
                text(value, "scope"));
    }

    private static String text(JSONObject value, String key) {
        Object raw = value.opt(key);
        // The value is returned untrimmed; only non-strings and blank strings are rejected.
        if (raw instanceof String result && !result.isBlank()) {
            return result;
        }
        throw invalid("ledger book " + key + " is invalid");
    }

    private static boolean bool(JSONObject value, String key) {
        Object raw = value.opt(key);
        if (!(raw instanceof Boolean result)) {
            throw invalid("ledger book " + key + " is invalid");
        }
        return result;
    }

    private static long number(JSONObject value, String key) {
        Object raw = value.opt(key);
        if (!(raw instanceof Number number)) {
            throw invalid("ledger book " + key + " is invalid");
        }
        try {
            // Going through BigDecimal keeps large values exact and rejects fractions: 12.0 gives
            // 12, while 12.5 or a value beyond long range throws and is rewrapped.
            return new java.math.BigDecimal(number.toString()).longValueExact();
        } catch (RuntimeException error) {
            throw invalid("ledger book " + key + " is invalid", error);
        }
    }

    private static LocalDate date(JSONObject value, String key) {
        try {
            // Expects ISO year-month-day text; a missing or blank field also ends here, because
            // text's exception is rewrapped with the date message.
            return LocalDate.parse(text(value, key));
        } catch (RuntimeException error) {
            throw invalid("ledger book date is invalid", error);
        }
    }

    private static Instant instant(JSONObject value) {
        // Absent or JSON null gives a null instant; a present value must parse in ISO instant
        // form.
        if (!value.has("balanceAsOf") || value.isNull("balanceAsOf")) {
            return null;
        }
        try {
            return Instant.parse(text(value, "balanceAsOf"));
        } catch (RuntimeException error) {
            throw invalid("ledger book timestamp is invalid", error);
        }
    }

    /**
     * Builds the exception rather than throwing it, so callers write throw invalid(...) and the
     * compiler sees the branch end.
     */
    private static IllegalStateException invalid(String message) {
        return new IllegalStateException(message);
    }

    private static IllegalStateException invalid(String message, Throwable cause) {
        return new IllegalStateException(message, cause);
    }
}
