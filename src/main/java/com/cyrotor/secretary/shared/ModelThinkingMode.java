/*
 * Offers three thinking modes, each with the wire value used under the thinkingParams parameter;
 * fromValue parses that value back into a mode.
 */
package com.cyrotor.secretary.shared;

public enum ModelThinkingMode {
    ON("on"),
    OFF("off"),
    PROVIDER_DEFAULT("none");

    public static final String PARAMETER = "thinkingParams";
    public static final ModelThinkingMode DEFAULT = ON;

    private final String value;

    ModelThinkingMode(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    public static ModelThinkingMode fromValue(String value) {
        // Null or blank falls back to ON; other matching is exact, so an uppercase "ON" throws.
        if (value == null || value.isBlank()) {
            return DEFAULT;
        }
        for (ModelThinkingMode mode : values()) {
            if (mode.value.equals(value)) {
                return mode;
            }
        }
        throw new IllegalArgumentException("未知的思考模式");
    }
}
