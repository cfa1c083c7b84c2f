/*
 * Decodes one realtime speech event from a JSON object into a flat record, filling only the fields
 * its type uses and leaving the rest null. Ready carries currency and a per-second rate, partial
 * carries text, and final carries text and a sequence. Complete carries text and a byte count, and
 * error carries code, message and an optional byte count. Any missing, mistyped or out-of-range
 * field throws IllegalStateException rather than yielding a partial event.
 */
package com.cyrotor.secretary.speech;

import java.math.BigDecimal;
import java.util.Currency;

import org.json.JSONObject;

public record RealtimeSpeechEventDto(
        Type type,
        String text,
        Integer sequence,
        Long audioBytes,
        String code,
        String message,
        String currency,
        String ratePerSecond) {

    public enum Type {
        READY,
        PARTIAL,
        FINAL,
        COMPLETE,
        ERROR
    }

    public static RealtimeSpeechEventDto decode(JSONObject value) {
        if (value == null) {
            throw new IllegalStateException("Realtime speech event is missing");
        }
        Object rawType = value.opt("type");
        // Only a JSON string is accepted as the type, so a numeric or null type fails here before
        // the switch.
        if (!(rawType instanceof String typeText)) {
            throw new IllegalStateException("Realtime speech event type is invalid");
        }
        return switch (typeText) {
            case "ready" -> new RealtimeSpeechEventDto(
                    Type.READY, null, null, null, null, null,
                    requiredCurrency(value), requiredPositiveDecimal(value, "ratePerSecond"));
            case "partial" -> new RealtimeSpeechEventDto(
                    Type.PARTIAL, requiredText(value, "text"), null, null, null, null, null, null);
            case "final" -> new RealtimeSpeechEventDto(
                    Type.FINAL, requiredText(value, "text"), requiredSequence(value), null, null,
                    null, null, null);
            case "complete" -> {
                // A completion counts only when outcome is exactly TRANSCRIBED and at least one
                // audio byte was reported.
                if (!"TRANSCRIBED".equals(requiredText(value, "outcome"))) {
                    throw new IllegalStateException("Realtime speech completion outcome is invalid");
                }
                long audioBytes = requiredLong(value, "audioBytes");
                if (audioBytes <= 0) {
                    throw new IllegalStateException("Realtime speech audio is missing");
                }
                yield new RealtimeSpeechEventDto(
                        Type.COMPLETE, requiredText(value, "text"), null, audioBytes, null, null, null, null);
            }
            case "error" -> new RealtimeSpeechEventDto(
                    Type.ERROR, null, null, optionalNonNegativeLong(value, "audioBytes"),
                    requiredText(value, "code"), requiredText(value, "message"), null, null);
            default -> throw new IllegalStateException("Realtime speech event type is unknown");
        };
    }

    private static String requiredText(JSONObject value, String key) {
        Object raw = value.opt(key);
        // Blank strings fail too, so every required text returned holds at least one
        // non-whitespace character.
        if (!(raw instanceof String text) || text.isBlank()) {
            throw new IllegalStateException("Realtime speech event text is invalid: " + key);
        }
        return text;
    }

    private static int requiredSequence(JSONObject value) {
        long sequence = requiredLong(value, "sequence");
        // The range is checked on the long before narrowing, so 2147483648 fails instead of
        // wrapping to a negative int.
        if (sequence < 0 || sequence > Integer.MAX_VALUE) {
            throw new IllegalStateException("Realtime speech sequence is invalid");
        }
        return (int) sequence;
    }

    private static long requiredLong(JSONObject value, String key) {
        Object raw = value.opt(key);
        // The double comparison rejects fractions and non-finite values: 3.0 gives 3, but 3.5
        // fails because its long value is 3.
        if (!(raw instanceof Number number)
                || !Double.isFinite(number.doubleValue())
                || number.doubleValue() != number.longValue()) {
            throw new IllegalStateException("Realtime speech event number is invalid: " + key);
        }
        return number.longValue();
    }

    private static Long optionalNonNegativeLong(JSONObject value, String key) {
        // An absent key yields null, but a present key must still be a whole non-negative number,
        // so an explicit JSON null fails in requiredLong.
        if (!value.has(key)) {
            return null;
        }
        long number = requiredLong(value, key);
        if (number < 0) {
            throw new IllegalStateException("Realtime speech event number is invalid: " + key);
        }
        return number;
    }

    private static String requiredCurrency(JSONObject value) {
        String currency = requiredText(value, "currency");
        try {
            // getInstance throws IllegalArgumentException for codes it does not know, which is
            // rethrown as IllegalStateException, and the equality check also requires the returned
            // code to be exactly the text given.
            if (!Currency.getInstance(currency).getCurrencyCode().equals(currency)) {
                throw new IllegalStateException("Realtime speech currency is invalid");
            }
            return currency;
        } catch (IllegalArgumentException invalid) {
            throw new IllegalStateException("Realtime speech currency is invalid", invalid);
        }
    }

    private static String requiredPositiveDecimal(JSONObject value, String key) {
        String raw = requiredText(value, key);
        try {
            // Malformed text makes BigDecimal throw NumberFormatException, a subclass of
            // IllegalArgumentException, so malformed, zero and negative rates all reach the same
            // catch. The original string is returned, not a normalized form.
            if (new BigDecimal(raw).signum() <= 0) {
                throw new IllegalArgumentException();
            }
            return raw;
        } catch (IllegalArgumentException invalid) {
            throw new IllegalStateException("Realtime speech rate is invalid", invalid);
        }
    }
}
