/*
 * Maps the role string of one advice-thread turn in a JSON object to a Role constant, failing
 * loudly instead of defaulting.
 */
package com.cyrotor.secretary.ui.today;

import org.json.JSONObject;

public final class AdviceRoleDto {
    public enum Role {
        USER("user"), ASSISTANT("assistant");

        private final String wireValue;
        Role(String wireValue) { this.wireValue = wireValue; }
        String wireValue() { return wireValue; }
    }

    private AdviceRoleDto() {}

    /**
     * Throws when the key is absent, not a string, or blank, and also when the string matches no
     * wire value exactly; matching is case-sensitive, so "User" fails.
     */
    public static Role require(JSONObject turn, String key, int index) {
        Object value = turn == null ? null : turn.opt(key);
        if (!(value instanceof String raw) || raw.isBlank()) {
            throw new IllegalStateException("advice thread field " + key + " is invalid at index " + index);
        }
        for (Role role : Role.values()) {
            if (role.wireValue().equals(raw)) {
                return role;
            }
        }
        throw new IllegalStateException("advice thread has unknown role at index " + index);
    }
}
