/*
 * Turns schedule item type strings into a fixed enum. A missing or unknown value becomes an
 * IllegalStateException, and the matter-plan variant also rejects PROMISE.
 */
package com.cyrotor.secretary.ui.matter;

public final class ScheduleItemTypeDto {
    private ScheduleItemTypeDto() {
    }

    public enum Type {
        EVENT,
        TODO,
        PROMISE,
        WAITING,
        PREPARATION;

        public boolean isAllowedInMatterPlan() {
            return this != PROMISE;
        }
    }

    public static Type require(String value) {
        if (value == null || value.isEmpty()) throw new IllegalStateException("schedule item type is missing");
        try {
            return Type.valueOf(value);
        } catch (IllegalArgumentException error) {
            throw new IllegalStateException("schedule item type is invalid: " + value, error);
        }
    }

    public static Type requireMatterPlanType(String value) {
        Type type = require(value);
        if (!type.isAllowedInMatterPlan()) {
            throw new IllegalStateException("schedule item type is invalid for a matter plan: " + value);
        }
        return type;
    }
}
