/*
 * Turns JSON fields or strings into enum constants strictly, throwing an IllegalStateException
 * that names the owner and the field instead of returning a default. It also defines the inbox
 * status lifecycle, where each constant carries a fixed display label and maps to a string
 * resource.
 */
package com.cyrotor.secretary.ui.matter;

import com.cyrotor.secretary.R;

import org.json.JSONObject;

/**
 * Validation helpers for inbox child states. Unknown values fail instead of becoming a guessed
 * state.
 */
public final class MatterChildProtocolDto {
    private MatterChildProtocolDto() { }

    /**
     * A missing field, a non-string value or an empty string all fail as missing; matching is
     * case-sensitive, so "NEW" yields NEW while "new" fails as invalid with the cause attached.
     */
    public static <T extends Enum<T>> T require(final Class<T> type, JSONObject root,
                                                final String field, final String owner) {
        final Object raw = root == null ? null : root.opt(field);
        if (raw instanceof String value && !value.isEmpty()) {
            try { return Enum.valueOf(type, value); }
            catch (IllegalArgumentException exception) {
                throw new IllegalStateException(owner + " " + field + " is invalid: " + value, exception);
            }
        }
        throw new IllegalStateException(owner + " " + field + " is missing or invalid");
    }

    /**
     * The same rules apply to a bare string: null or empty fails as missing, and an unknown name
     * fails as invalid.
     */
    public static <T extends Enum<T>> T require(final Class<T> type, final String value,
                                                final String owner) {
        if (value == null || value.isEmpty()) throw new IllegalStateException(owner + " is missing");
        try { return Enum.valueOf(type, value); }
        catch (IllegalArgumentException exception) {
            throw new IllegalStateException(owner + " is invalid: " + value, exception);
        }
    }

    /** Inbox item lifecycle. */
    public enum InboxStatus {
        NEW("新材料"), DUPLICATE("可能重复"), EXTRACTED("已提取"),
        EXTRACT_FAILED("提取失败"), ACCEPTED("已接受"), DELETED("已删除");

        private final String label;
        InboxStatus(final String label) { this.label = label; }
        public String label() { return label; }
        public int labelResource() {
            // The switch expression names every constant, so a new constant without a case won't
            // compile.
            return switch (this) {
                case NEW -> R.string.inbox_status_new;
                case DUPLICATE -> R.string.maybe_duplicate;
                case EXTRACTED -> R.string.inbox_status_extracted;
                case EXTRACT_FAILED -> R.string.inbox_status_extract_failed;
                case ACCEPTED -> R.string.accepted;
                case DELETED -> R.string.inbox_status_deleted;
            };
        }
    }
}
