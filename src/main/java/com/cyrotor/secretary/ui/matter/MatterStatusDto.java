/*
 * Lists the statuses a matter can have, each with a fixed label and a string resource. It maps
 * three statuses to mutation operations and parses status strings strictly, with exact,
 * case-sensitive names.
 */
package com.cyrotor.secretary.ui.matter;

import com.cyrotor.secretary.R;

import java.util.Optional;

import org.json.JSONObject;

public enum MatterStatusDto {
    COLLECTING("待安排"), PLANNING("规划中"), ACTIVE("进行中"), WAITING("等待中"),
    PAUSED("暂停"), COMPLETED("已完成"), CANCELLED("已取消"), ARCHIVED("已归档"), DELETED("已删除");

    private final String label;

    MatterStatusDto(String label) { this.label = label; }

    public String label() { return label; }

    /**
     * COLLECTING and PLANNING use matter-specific resources, and the other statuses use the shared
     * life-status resources.
     */
    public int labelResource() {
        return switch (this) {
            case COLLECTING -> R.string.matter_status_collecting;
            case PLANNING -> R.string.matter_status_planning;
            case ACTIVE -> R.string.life_status_active;
            case WAITING -> R.string.life_status_waiting;
            case PAUSED -> R.string.life_status_paused;
            case COMPLETED -> R.string.life_status_completed;
            case CANCELLED -> R.string.life_status_cancelled;
            case ARCHIVED -> R.string.life_status_archived;
            case DELETED -> R.string.life_status_deleted;
        };
    }

    /**
     * Only PAUSED, COMPLETED and CANCELLED map to an operation. Every other status gives an empty
     * Optional.
     */
    public Optional<MutationOperation> mutationOperation() {
        return switch (this) {
            case PAUSED -> Optional.of(MutationOperation.PAUSE);
            case COMPLETED -> Optional.of(MutationOperation.COMPLETE);
            case CANCELLED -> Optional.of(MutationOperation.CANCEL);
            default -> Optional.empty();
        };
    }

    /**
     * A null source, a missing or non-string value, or an empty string throws
     * IllegalStateException naming owner and key. An unknown name also throws, and includes the
     * value: owner "Matter", key "status" and value "done" gives "Matter status is invalid: done".
     */
    public static MatterStatusDto require(JSONObject source, String key, String owner) {
        Object raw = source == null ? null : source.opt(key);
        if (raw instanceof String wire && !wire.isEmpty()) {
            try {
                return valueOf(wire);
            } catch (IllegalArgumentException error) {
                throw new IllegalStateException(owner + " " + key + " is invalid: " + wire, error);
            }
        }
        throw new IllegalStateException(owner + " " + key + " is missing or invalid");
    }

    /**
     * Gives the same strict parse for a bare string, with fixed messages.
     */
    public static MatterStatusDto require(String wire) {
        if (wire == null || wire.isEmpty()) throw new IllegalStateException("matter status is missing");
        try {
            return valueOf(wire);
        } catch (IllegalArgumentException error) {
            throw new IllegalStateException("matter status is invalid: " + wire, error);
        }
    }

    /**
     * Each wire value equals the constant's name.
     */
    public enum MutationOperation {
        PAUSE("PAUSE"), COMPLETE("COMPLETE"), CANCEL("CANCEL");
        private final String wire;
        MutationOperation(String wire) { this.wire = wire; }
        public String wireValue() { return wire; }
    }
}
