/*
 * Maps a wire string to the release or settle decision by exact, case-sensitive enum name, and
 * returns null instead of throwing for null or unknown values.
 */
package com.cyrotor.secretary.shared;

/** The two usage reconciliation decisions. */
public enum UsageReconciliationDecision {
    RELEASE,
    SETTLE;

    public static UsageReconciliationDecision fromWireValue(String value) {
        if (value == null) {
            return null;
        }
        for (UsageReconciliationDecision decision : values()) {
            if (decision.name().equals(value)) {
                return decision;
            }
        }
        return null;
    }
}
