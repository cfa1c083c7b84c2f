/*
 * Static yes-or-no rules that map card kind, status, operation id and local flags to the Today
 * controls that apply and to where an action runs.
 */
package com.cyrotor.secretary.ui.today;

/** Keeps Today controls aligned with the service's formal operation model. */
public final class TodayCardActions {

    private TodayCardActions() {}

    public static boolean formalCancel(String kind) {
        return "SCHEDULE".equals(kind) || "LOCAL".equals(kind);
    }

    public static boolean canRejectAssistant(String operationId) {
        return operationId != null && !operationId.isBlank();
    }

    public static boolean failedResultNeedsConfirm(String kind, String status) {
        return "RESULT".equals(kind) && "FAILED".equals(status);
    }

    public static boolean localOnlySchedule(boolean localFlag, boolean payloadLocalFlag) {
        return localFlag || payloadLocalFlag;
    }

    /**
     * An action runs on the device when the schedule is local-only or has no service schedule id.
     */
    public static boolean actOnDevice(boolean localOnly, boolean hasScheduleId) {
        return localOnly || !hasScheduleId;
    }

    /**
     * A blank label falls back just as a null one does.
     */
    public static String label(String actionLabel, String fallback) {
        return actionLabel == null || actionLabel.isBlank() ? fallback : actionLabel;
    }
}
