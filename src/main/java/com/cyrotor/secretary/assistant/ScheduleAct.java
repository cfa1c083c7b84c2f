/*
 * Builds three-element schedule action tuples: the fixed kind "SCHEDULE", then the item id (or
 * "NEW" when creating, "" when the id is null), then a verb. Every array is newly built on each
 * call.
 */
package com.cyrotor.secretary.assistant;

public final class ScheduleAct {
    private ScheduleAct() {}

    public static String[] create() {
        return new String[]{"SCHEDULE", "NEW", "CREATE"};
    }

    public static String[] complete(String id) {
        return new String[]{"SCHEDULE", id == null ? "" : id, "COMPLETE"};
    }

    public static String[] restore(String id) {
        return new String[]{"SCHEDULE", id == null ? "" : id, "RESTORE"};
    }

    public static String[] reschedule(String id) {
        return new String[]{"SCHEDULE", id == null ? "" : id, "RESCHEDULE"};
    }

    public static String[] snooze(String id) {
        return new String[]{"SCHEDULE", id == null ? "" : id, "SNOOZE"};
    }

    public static String[] cancel(String id) {
        return new String[]{"SCHEDULE", id == null ? "" : id, "CANCEL"};
    }
}
