/*
 * Defines the enum types used for account protocol values and helpers that read raw JSON fields
 * into them, throwing IllegalStateException when a value is missing, of the wrong type or unknown.
 */
package com.cyrotor.secretary.network.dto;

import org.json.JSONObject;

/** Protocol enums and wire-value checks for account responses. */
public final class AccountProtocolDto {
    private AccountProtocolDto() {
    }

    public enum ServiceTier { TRIAL, PLUS, PRO }

    public enum EntitlementKind {
        TRIAL, INVITED_TRIAL, INVITE_REWARD, PURCHASED, ADMIN_GRANT
    }

    public enum SubscriptionStatus { ACTIVE, SCHEDULED, EXPIRED }

    public enum InvitationStatus { PENDING_REWARD, REWARDED }

    /**
     * Enum.valueOf matches the constant name exactly and case-sensitively, so "pro" fails for
     * ServiceTier while "PRO" succeeds; null or empty is reported as missing.
     */
    public static <T extends Enum<T>> T require(Class<T> type, String wireValue, String field) {
        if (wireValue == null || wireValue.isEmpty()) throw invalid(field + " is missing");
        try {
            return Enum.valueOf(type, wireValue);
        } catch (IllegalArgumentException error) {
            throw new IllegalStateException(field + " is invalid: " + wireValue, error);
        }
    }

    /**
     * Adds a non-empty check on top of requireStringValue; a whitespace-only string still passes.
     */
    public static String requireWireValue(JSONObject object, String field, String type) {
        String value = requireStringValue(object, field, type);
        if (value.isEmpty()) throw invalid(type + " " + field);
        return value;
    }

    /**
     * A null object, an absent field or a non-string value such as a number all throw the same
     * invalid error.
     */
    public static String requireStringValue(JSONObject object, String field, String type) {
        Object value = object == null ? null : object.opt(field);
        if (!(value instanceof String)) throw invalid(type + " " + field);
        return (String) value;
    }

    private static IllegalStateException invalid(String field) {
        return new IllegalStateException(field + " response is invalid");
    }
}
