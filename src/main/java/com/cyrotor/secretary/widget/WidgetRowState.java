package com.cyrotor.secretary.widget;

import com.cyrotor.secretary.network.dto.DeskDto;

import java.time.Instant;

/** User-visible state for one widget row. */
public enum WidgetRowState {
    /** Nothing needs attention yet. */
    NORMAL,
    /** The card's sort time has passed. */
    DUE,
    /** A running follow-up or assistant request is waiting for a result. */
    REPLY,
    /** A ledger invitation. */
    INVITATION,
    /** A running follow-up or assistant request has completed. */
    NEW_REPLY,
    /** A running follow-up or assistant request needs confirmation. */
    CONFIRM,
    /** A conflict, or a running follow-up or assistant request that failed. */
    PENDING,
    SCREENSHOT_RESULT;

    /**
     * Only NORMAL and DUE count as quiet; every other state is sorted ahead of them in the widget
     * list.
     */
    boolean needsAttention() {
        return this != NORMAL && this != DUE;
    }

    static WidgetRowState of(DeskDto.Card card, boolean interactionRunning, Instant now) {
        return switch (card.kind()) {
            case FOLLOW_UP, ASSISTANT -> {
                // Without a running interaction the status detail is ignored, so even a completed
                // or failed card shows as NORMAL.
                if (!interactionRunning) {
                    yield NORMAL;
                }
                String status = card.detailText("status");
                if ("COMPLETED".equals(status)) {
                    yield NEW_REPLY;
                }
                if ("NEEDS_CONFIRMATION".equals(status)) {
                    yield CONFIRM;
                }
                // Any other status, including a missing one, counts as still waiting.
                yield "FAILED".equals(status) ? PENDING : REPLY;
            }
            case LEDGER_INVITATION -> INVITATION;
            case CONFLICT -> PENDING;
            case SCHEDULE, WAIT, EXPIRY, MATTER -> {
                Instant sortAt = card.detailInstant("sortAt");
                // A missing sortAt stays NORMAL; a sortAt exactly equal to now already counts as
                // DUE.
                yield sortAt == null || sortAt.isAfter(now) ? NORMAL : DUE;
            }
            default -> NORMAL;
        };
    }
}
