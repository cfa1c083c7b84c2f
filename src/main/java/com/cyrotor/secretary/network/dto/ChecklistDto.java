/*
 * Turns a checklist JSON object into an immutable value, and turns that value back into JSON,
 * checking each field strictly on the way in. decode first rejects any key outside FIELDS. It then
 * reads each field through typed helpers that throw IllegalStateException when a value is missing
 * or of the wrong type. The package-private helpers are also called by ChecklistItemDto,
 * ChecklistOverviewDto and DecisionDto, so changing their rules changes how all of those decode.
 * encode writes the same nine keys back: a null matterId becomes JSON null and instants are
 * written with Instant.toString.
 */
package com.cyrotor.secretary.network.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Server checklist projection. Unknown fields are rejected to keep the contract explicit. */
public final class ChecklistDto {
    /**
     * decode matches these names with valueOf, so the server text must match exactly; "active" or
     * "Deleted" is rejected.
     */
    public enum Status { ACTIVE, DELETED }

    /**
     * The whitelist used by requireFields: any other key fails decode. A listed key may still be
     * absent, and only the required* helpers reject that; matterId may be left out.
     */
    private static final Set<String> FIELDS = Set.of(
            "id", "title", "matterId", "reusable", "status", "statusLabel",
            "completed", "createdAt", "updatedAt");

    private final String id;
    private final String title;
    private final String matterId;
    private final boolean reusable;
    private final Status status;
    private final String statusLabel;
    private final boolean completed;
    private final Instant createdAt;
    private final Instant updatedAt;

    private ChecklistDto(
            String id,
            String title,
            String matterId,
            boolean reusable,
            Status status,
            String statusLabel,
            boolean completed,
            Instant createdAt,
            Instant updatedAt
    ) {
        this.id = id;
        this.title = title;
        this.matterId = matterId;
        this.reusable = reusable;
        this.status = status;
        this.statusLabel = statusLabel;
        this.completed = completed;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    public static ChecklistDto decode(JSONObject value) {
        // Runs before any field is read, so an unknown key is reported even when other fields are
        // also bad; a null object fails here with "checklist response is missing".
        requireFields(value, FIELDS, "checklist");
        // requiredText trims its result, so " ACTIVE " still resolves to ACTIVE.
        final var rawStatus = requiredText(value, "status");
        final Status status;
        try {
            status = Status.valueOf(rawStatus);
        } catch (RuntimeException error) {
            throw new IllegalStateException("checklist status is unknown", error);
        }
        // Fields are read in argument order, so when several are invalid, the first one in this
        // list decides the error message.
        return new ChecklistDto(
                requiredText(value, "id"),
                requiredText(value, "title"),
                nullableText(value, "matterId"),
                requiredBoolean(value, "reusable"),
                status,
                requiredText(value, "statusLabel"),
                requiredBoolean(value, "completed"),
                requiredInstant(value, "createdAt"),
                requiredInstant(value, "updatedAt"));
    }

    /**
     * The constructor is private and only decode calls it, so every instance holds trimmed
     * non-blank text and parsed instants; passing encode's output to decode gives back equal field
     * values.
     */
    public JSONObject encode() {
        try {
            return new JSONObject()
                    .put("id", id)
                    .put("title", title)
                    .put("matterId", nullable(matterId))
                    .put("reusable", reusable)
                    .put("status", status.name())
                    .put("statusLabel", statusLabel)
                    .put("completed", completed)
                    .put("createdAt", createdAt.toString())
                    .put("updatedAt", updatedAt.toString());
        } catch (JSONException error) {
            // Converts the checked JSONException into an unchecked one, so encode declares no
            // throws clause.
            throw new IllegalStateException("could not encode checklist", error);
        }
    }

    /**
     * Checks only that no extra keys are present, not that all allowed keys are there; missing
     * keys are left for the per-field helpers to catch.
     */
    static void requireFields(JSONObject value, Set<String> allowed, String resource) {
        if (value == null) {
            throw new IllegalStateException(resource + " response is missing");
        }
        final var names = value.keys();
        while (names.hasNext()) {
            final var name = names.next();
            if (!allowed.contains(name)) {
                throw new IllegalStateException(resource + " contains an unknown field: " + name);
            }
        }
    }

    static String requiredText(JSONObject value, String name) {
        final var raw = value.opt(name);
        // JSON numbers, booleans and JSON null are not String instances and fail here, as does
        // text that is empty after trimming, such as "   ".
        if (!(raw instanceof String text) || text.trim().isEmpty()) {
            throw new IllegalStateException("invalid " + name);
        }
        // Callers get the trimmed text: "  Intake " is returned as "Intake".
        return text.trim();
    }

    /**
     * An absent key and an explicit JSON null both give null; unlike requiredText, a present
     * string is neither trimmed nor checked for blankness, so "" stays "".
     */
    static String nullableText(JSONObject value, String name) {
        if (!value.has(name) || value.isNull(name)) {
            return null;
        }
        final var raw = value.opt(name);
        if (!(raw instanceof String text)) {
            throw new IllegalStateException("invalid " + name);
        }
        return text;
    }

    static boolean requiredBoolean(JSONObject value, String name) {
        final var raw = value.opt(name);
        // Only a real JSON boolean passes; the string "true" or the number 1 is rejected.
        if (!(raw instanceof Boolean result)) {
            throw new IllegalStateException("invalid " + name);
        }
        return result;
    }

    /**
     * Accepts any Number whose decimal text is a whole, non-negative value that fits in a long.
     * 3.0 gives 3; 3.5 and 1e19 make longValueExact throw ArithmeticException; the text "NaN"
     * makes BigDecimal throw NumberFormatException; -1 fails the sign check.
     */
    static long requiredLong(JSONObject value, String name) {
        final var raw = value.opt(name);
        if (!(raw instanceof Number number)) {
            throw new IllegalStateException("invalid " + name);
        }
        try {
            final var exact = new BigDecimal(number.toString()).longValueExact();
            if (exact < 0) {
                // IllegalStateException is not in the catch list below, so this exception passes
                // straight out, without a cause attached.
                throw new IllegalStateException("invalid " + name);
            }
            return exact;
        } catch (NumberFormatException | ArithmeticException error) {
            throw new IllegalStateException("invalid " + name, error);
        }
    }

    /**
     * The text is trimmed by requiredText first, then it must be in a form Instant.parse accepts;
     * a parse failure becomes IllegalStateException naming the field.
     */
    static Instant requiredInstant(JSONObject value, String name) {
        final var text = requiredText(value, name);
        try {
            return Instant.parse(text);
        } catch (RuntimeException error) {
            throw new IllegalStateException("invalid " + name, error);
        }
    }

    /**
     * Maps Java null to JSONObject.NULL, because org.json's put would drop the key for a null
     * value; this keeps the key present, and nullableText reads it back as null.
     */
    static Object nullable(String value) {
        return value == null ? JSONObject.NULL : value;
    }

    public String id() { return id; }
    public String title() { return title; }
    public String matterId() { return matterId; }
    public boolean reusable() { return reusable; }
    public Status status() { return status; }
    public String statusLabel() { return statusLabel; }
    public boolean completed() { return completed; }
    public Instant createdAt() { return createdAt; }
    public Instant updatedAt() { return updatedAt; }
}
