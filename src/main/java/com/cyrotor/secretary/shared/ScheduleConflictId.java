/*
 * Identifies a conflict between two schedules and round-trips it through the text form
 * conflict:left:right. The constructor forbids colons so that parse can split on them without
 * ambiguity, and matches accepts the pair in either order.
 */
package com.cyrotor.secretary.shared;

public record ScheduleConflictId(String leftId, String rightId) {

    public ScheduleConflictId {
        if (leftId == null || rightId == null
                || leftId.isBlank() || rightId.isBlank()
                || leftId.contains(":") || rightId.contains(":")
                || leftId.equals(rightId)) {
            throw new IllegalArgumentException("two distinct schedule identities are required");
        }
    }

    public String encoded() {
        return "conflict:" + leftId + ":" + rightId;
    }

    public static ScheduleConflictId parse(String value) {
        // The limit of -1 keeps trailing empty parts, so conflict:a: gives three parts and the
        // constructor then rejects the empty id, while conflict:a:b:c gives four parts and fails
        // here.
        String[] parts = value == null ? new String[0] : value.split(":", -1);
        if (parts.length != 3 || !"conflict".equals(parts[0])) {
            throw new IllegalArgumentException("invalid schedule conflict identity");
        }
        return new ScheduleConflictId(parts[1], parts[2]);
    }

    public boolean matches(String first, String second) {
        return leftId.equals(first) && rightId.equals(second)
                || leftId.equals(second) && rightId.equals(first);
    }
}
