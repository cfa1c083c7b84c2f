/*
 * Decodes one progress event of an assistant operation from a JSONObject into a record, and throws
 * IllegalStateException for any malformed field. decode checks JSON types strictly and maps the
 * kind text to a Kind. The compact constructor then enforces value ranges and text rules, so
 * events built directly in Java follow the same rules.
 */
package com.cyrotor.secretary.assistant;

import org.json.JSONObject;

/** One strictly decoded progress event of an assistant operation. */
public record AssistantProgressEventDto(
        long id,
        int round,
        Kind kind,
        String text
) {
    /**
     * A wire kind that is not recognised maps to UNKNOWN instead of failing; displayable is true
     * only for PHASE, REASONING and ROUTE.
     */
    public enum Kind {
        PHASE("phase", true),
        REASONING("reasoning", true),
        ROUTE("route", true),
        COMPLETE("complete", false),
        UNKNOWN("", false);

        private final String wireName;
        private final boolean displayable;
        Kind(String wireName, boolean displayable) {
            this.wireName = wireName;
            this.displayable = displayable;
        }
        public String wireName() { return wireName; }
        public boolean displayable() { return displayable; }
        static Kind fromWire(String value) {
            for (Kind candidate : values()) {
                // Constants with an empty wire name are skipped, so UNKNOWN is reached only as the
                // fallback.
                if (!candidate.wireName.isEmpty() && candidate.wireName.equals(value)) return candidate;
            }
            return UNKNOWN;
        }
    }

    public AssistantProgressEventDto {
        if (id <= 0) throw invalid("id is invalid");
        if (round < 0) throw invalid("round is invalid");
        if (kind == null) throw invalid("kind is missing");
        // Null text becomes empty and text is trimmed; PHASE, REASONING and ROUTE need non-blank
        // text, while COMPLETE and UNKNOWN may have none.
        String normalizedText = text == null ? "" : text.trim();
        if (kind != Kind.COMPLETE && kind != Kind.UNKNOWN && normalizedText.isBlank()) {
            throw invalid("text is missing");
        }
        text = normalizedText;
    }

    public static AssistantProgressEventDto decode(JSONObject value) {
        if (value == null) throw invalid("event is missing");
        long id = positiveLong(value.opt("id"), "id");
        int round = nonNegativeInt(value.opt("round"), "round");
        Object wireKind = value.opt("kind");
        if (!(wireKind instanceof String wire) || wire.isBlank()) {
            throw invalid("kind is missing");
        }
        Object alreadyBounded = value.opt("text");
        // The text key must hold a JSON string even for COMPLETE, though it may be blank there.
        if (!(alreadyBounded instanceof String displayText)) {
            throw invalid("text is invalid");
        }
        return new AssistantProgressEventDto(id, round, Kind.fromWire(wire), displayText);
    }

    private static long positiveLong(Object value, String field) {
        // Only integral boxed types pass, so a whole Double such as 1.0, or a numeric string, is
        // rejected.
        if (!(value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long)) {
            throw invalid(field + " is invalid");
        }
        long number = ((Number) value).longValue();
        if (number <= 0) throw invalid(field + " is invalid");
        return number;
    }

    private static int nonNegativeInt(Object value, String field) {
        if (!(value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long)) {
            throw invalid(field + " is invalid");
        }
        long number = ((Number) value).longValue();
        // The range is checked on the long before the cast, so 2147483648 is rejected instead of
        // wrapping to a negative int.
        if (number < 0 || number > Integer.MAX_VALUE) throw invalid(field + " is invalid");
        return (int) number;
    }

    private static IllegalStateException invalid(String detail) {
        return new IllegalStateException("assistant progress event " + detail);
    }
}
