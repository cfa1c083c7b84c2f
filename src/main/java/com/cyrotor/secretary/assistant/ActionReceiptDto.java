/*
 * Decodes an action receipt from a JSON object into an immutable value. The value holds an action
 * id, a fixed-set status, optional label, code and message texts, an optional commit instant and a
 * list of result references. decode checks each field through requiredText and optionalText and
 * builds every ResultRef through ResultRef.decode. decodeList applies decode to each element of an
 * array. Malformed JSON always surfaces as IllegalStateException; only a directly built ResultRef
 * throws IllegalArgumentException.
 */
package com.cyrotor.secretary.assistant;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActionReceiptDto {
    /**
     * Matched by exact, case-sensitive name through valueOf, so a wire value of "applied" is
     * rejected.
     */
    public enum Status {
        PROPOSED,
        APPLIED,
        FAILED,
        SKIPPED,
        UNDONE
    }

    public record ResultRef(String type, String id, String title, String route) {
        public ResultRef {
            // The blank check runs before trimming, so whitespace-only values such as "  " count
            // as missing. A null or blank title or route becomes an empty string, so callers never
            // see null there.
            if (type == null || type.isBlank() || id == null || id.isBlank()) {
                throw new IllegalArgumentException("assistant receipt result reference is incomplete");
            }
            type = type.trim();
            id = id.trim();
            title = title == null ? "" : title.trim();
            route = route == null ? "" : route.trim();
        }

        /**
         * requiredText already rejects a blank type or id, so bad JSON fails with
         * IllegalStateException before the constructor's own check can run.
         */
        static ResultRef decode(JSONObject value) {
            return new ResultRef(
                    requiredText(value, "type"),
                    requiredText(value, "id"),
                    optionalText(value, "title"),
                    optionalText(value, "route")
            );
        }
    }

    private final String actionId;
    private final Status status;
    private final String statusLabel;
    private final String code;
    private final String message;
    private final Instant committedAt;
    private final List<ResultRef> resultRefs;

    private ActionReceiptDto(
            String actionId,
            Status status,
            String statusLabel,
            String code,
            String message,
            Instant committedAt,
            List<ResultRef> resultRefs
    ) {
        this.actionId = actionId;
        this.status = status;
        this.statusLabel = statusLabel;
        this.code = code;
        this.message = message;
        this.committedAt = committedAt;
        // The copy is unmodifiable. decode never adds null elements, which List.copyOf would
        // reject.
        this.resultRefs = List.copyOf(resultRefs);
    }

    public static ActionReceiptDto decode(JSONObject value) {
        if (value == null) {
            throw new IllegalStateException("assistant action receipt is missing");
        }
        // Status is checked first, then committedAt, then resultRefs, and actionId last among the
        // argument expressions. With several bad fields, the error for the earliest check in this
        // order is reported.
        String rawStatus = requiredText(value, "status");
        Status status;
        try {
            status = Status.valueOf(rawStatus);
        } catch (IllegalArgumentException exception) {
            throw new IllegalStateException("assistant action receipt status is invalid", exception);
        }
        String rawCommittedAt = optionalText(value, "committedAt");
        Instant committedAt = null;
        // A missing, null or blank committedAt leaves the instant null. Any other text must parse
        // as an Instant.
        if (!rawCommittedAt.isBlank()) {
            try {
                committedAt = Instant.parse(rawCommittedAt);
            } catch (RuntimeException exception) {
                throw new IllegalStateException("assistant action receipt committedAt is invalid", exception);
            }
        }
        ArrayList<ResultRef> resultRefs = new ArrayList<>();
        // An absent or JSON-null resultRefs yields an empty list. Any other non-array value, such
        // as a string or an object, fails the whole receipt.
        if (value.has("resultRefs") && !value.isNull("resultRefs")) {
            Object raw = value.opt("resultRefs");
            if (!(raw instanceof JSONArray jsonArray)) {
                throw new IllegalStateException("assistant action receipt resultRefs is invalid");
            }
            for (int index = 0; index < jsonArray.length(); index++) {
                // optJSONObject returns null for any non-object element, so an array such as [1]
                // or [null] rejects the receipt.
                JSONObject item = jsonArray.optJSONObject(index);
                if (item == null) {
                    throw new IllegalStateException("assistant action receipt result reference is invalid");
                }
                resultRefs.add(ResultRef.decode(item));
            }
        }
        return new ActionReceiptDto(
                requiredText(value, "actionId"),
                status,
                optionalText(value, "statusLabel"),
                optionalText(value, "code"),
                optionalText(value, "message"),
                committedAt,
                resultRefs
        );
    }

    /**
     * All-or-nothing: the first bad element aborts the whole list. An empty array yields an empty,
     * unmodifiable list.
     */
    public static List<ActionReceiptDto> decodeList(JSONArray values) {
        if (values == null) {
            throw new IllegalStateException("assistant action receipts are missing");
        }
        ArrayList<ActionReceiptDto> receipts = new ArrayList<>(values.length());
        for (int index = 0; index < values.length(); index++) {
            JSONObject value = values.optJSONObject(index);
            if (value == null) {
                throw new IllegalStateException("assistant action receipt is invalid");
            }
            receipts.add(decode(value));
        }
        return List.copyOf(receipts);
    }

    public String actionId() {
        return actionId;
    }

    public Status status() {
        return status;
    }

    public String statusLabel() {
        return statusLabel;
    }

    public String code() {
        return code;
    }

    public String message() {
        return message;
    }

    public Instant committedAt() {
        return committedAt;
    }

    public List<ResultRef> resultRefs() {
        return resultRefs;
    }

    /**
     * Text that is blank after trimming is treated the same as an absent field.
     */
    private static String requiredText(JSONObject value, String name) {
        String text = optionalText(value, name);
        if (text.isBlank()) {
            throw new IllegalStateException("assistant action receipt is missing " + name);
        }
        return text;
    }

    /**
     * An absent key and a JSON null both give "". A non-string value is rejected rather than
     * converted, so "code": 42 throws.
     */
    private static String optionalText(JSONObject value, String name) {
        if (!value.has(name) || value.isNull(name)) {
            return "";
        }
        Object raw = value.opt(name);
        if (!(raw instanceof String text)) {
            throw new IllegalStateException("assistant action receipt field is invalid: " + name);
        }
        return text.trim();
    }
}
