/*
 * Checks server payloads for the wait detail screen: a required status field is parsed into
 * WaitItemStatus, and an undo must report its operation cancelled. Any failure throws
 * IllegalStateException.
 */
package com.cyrotor.secretary.ui.life;

import com.cyrotor.secretary.assistant.AssistantTurnDto;
import com.cyrotor.secretary.assistant.OperationStatusDto;
import com.cyrotor.secretary.reminder.WaitItemStatus;

import org.json.JSONObject;

/**
 * Validation helpers for wait detail statuses and undo responses.
 */
public final class WaitDetailProtocolDto {

    private WaitDetailProtocolDto() {}

    /**
     * A missing, non-string or empty field fails with a message naming owner and field. Other
     * strings go to WaitItemStatus.require under the same label.
     */
    public static WaitItemStatus requireStatus(JSONObject value, String field, String owner) {
        Object raw = value == null ? null : value.opt(field);
        if (raw instanceof String s && !s.isEmpty()) return WaitItemStatus.require(s, owner + " " + field);
        throw new IllegalStateException(owner + " " + field + " is missing or invalid");
    }

    /**
     * The JSON is decoded into a turn first, then given the same cancelled check.
     */
    public static void requireCancelledUndo(JSONObject value) {
        requireCancelledUndo(AssistantTurnDto.decode(value));
    }

    public static void requireCancelledUndo(AssistantTurnDto turn) {
        if (turn == null || turn.status() != OperationStatusDto.CANCELLED) {
            throw new IllegalStateException("wait undo did not cancel operation");
        }
    }
}
