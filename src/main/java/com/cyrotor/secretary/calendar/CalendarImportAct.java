/*
 * Builds fixed-order string arrays that describe a calendar import action; null arguments become
 * empty strings, so prepare() always yields five entries and prepareDevice() four.
 */
package com.cyrotor.secretary.calendar;

/** Action arguments for importing a calendar. */
public final class CalendarImportAct {
    private CalendarImportAct() {
    }

    public static String[] prepare(String draftId, String fileName) {
        return new String[]{"CALENDAR", "NEW", "IMPORT",
                draftId == null ? "" : draftId, fileName == null ? "" : fileName};
    }

    public static String[] prepareDevice(String fileLabel) {
        return new String[]{"CALENDAR", "NEW", "IMPORT", fileLabel == null ? "" : fileLabel};
    }

    /**
     * Zero or negative counts on both sides give false.
     */
    public static boolean shouldPrepare(int eventCount, int calendarCount) {
        return eventCount > 0 || calendarCount > 0;
    }
}
