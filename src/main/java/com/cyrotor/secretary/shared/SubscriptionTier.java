package com.cyrotor.secretary.shared;

/** Stable subscription product tiers shared by every client. */
public enum SubscriptionTier {
    TRIAL(0),
    PLUS(1),
    PRO(2);

    private final int rank;

    SubscriptionTier(int rank) {
        this.rank = rank;
    }

    /**
     * Strict comparison: equal tiers return false.
     */
    public boolean higherThan(SubscriptionTier other) {
        return this.rank > other.rank;
    }

    /** Returns the route/model tier that must be used for this account. */
    public SubscriptionTier modelTier() {
        // Trial accounts route to PLUS; other tiers map to themselves.
        return this == TRIAL ? PLUS : this;
    }
}
