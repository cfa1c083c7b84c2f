/*
 * Turns a schedule's reminders into alarm rows and reads persisted rows back into alarm times,
 * with no device state involved. The plan overloads validate the schedule and every reminder, keep
 * pending reminders plus any delivered or missed ones the caller's predicate accepts, and pass
 * each through adjust to pick a fire time or drop it. The first kept reminder gets the bare
 * schedule id as its row id and later ones get a suffixed id. restoreAlarms and snooze work on
 * persisted rows, while localRowId, localSnoozeId and earliestPendingOccurrenceId derive the ids
 * callers use to match an occurrence to its row.
 */
package com.cyrotor.secretary.reminder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.ToLongBiFunction;

/** Pure offline reminder planning and recovery. */
public final class LocalReminderRows {

    private LocalReminderRows() { }

    /**
     * The predicate passed on rejects everything, so only pending reminders make rows, and a past
     * pending one always falls through to the start-time or bump rules.
     */
    public static List<Row> plan(
            String scheduleId,
            LocalScheduleStatus scheduleStatus,
            long startAtEpochMillis,
            List<Reminder> reminders,
            long nowMillis,
            boolean bumpIfPast) {
        return plan(scheduleId, scheduleStatus, startAtEpochMillis, reminders, nowMillis, bumpIfPast,
                (id, fireAt) -> false);
    }

    // Delivered or missed reminders accepted by keepDeliveredCycle are planned again. This overload
    // defaults the resolver: a past pending reminder keeps its fire time when the predicate accepts it.
    static List<Row> plan(
            String scheduleId,
            LocalScheduleStatus scheduleStatus,
            long startAtEpochMillis,
            List<Reminder> reminders,
            long nowMillis,
            boolean bumpIfPast,
            BiPredicate<String, Long> keepDeliveredCycle) {
        return planResolved(scheduleId, scheduleStatus, startAtEpochMillis, reminders, nowMillis,
                bumpIfPast, keepDeliveredCycle,
                (id, fireAt) -> keepDeliveredCycle.test(id, fireAt) ? fireAt : -1L);
    }

    // resolvePastPending maps a pending reminder whose fire time has passed to the time to schedule it
    // at; a result that is not positive falls back to the start time or the bump rules in adjust().
    static List<Row> planResolved(
            String scheduleId,
            LocalScheduleStatus scheduleStatus,
            long startAtEpochMillis,
            List<Reminder> reminders,
            long nowMillis,
            boolean bumpIfPast,
            BiPredicate<String, Long> keepDeliveredCycle,
            ToLongBiFunction<String, Long> resolvePastPending) {
        // Stays empty for a non-pending schedule, when no reminder is kept, or when the first kept
        // reminder is dropped.
        var rows = new ArrayList<Row>();
        // Every schedule-level check runs before the status filter, so a cancelled schedule with a
        // bad start time or null reminder list still throws.
        String id = requiredText(scheduleId, "schedule id");
        if (scheduleStatus == null) {
            throw new IllegalStateException("schedule status is missing");
        }
        if (startAtEpochMillis <= 0) {
            throw new IllegalStateException("schedule start time is invalid");
        }
        if (reminders == null) {
            throw new IllegalStateException("schedule reminders are missing");
        }
        if (scheduleStatus != LocalScheduleStatus.PENDING) {
            return rows;
        }
        var pending = new ArrayList<Reminder>();
        var reminderIds = new HashSet<String>();
        for (Reminder reminder : reminders) {
            if (reminder == null) {
                throw new IllegalStateException("schedule reminder is invalid");
            }
            String reminderId = requiredText(reminder.id(), "reminder id");
            LocalReminderStatus status = reminder.status();
            if (status == null) {
                throw new IllegalStateException("reminder status is missing");
            }
            // Duplicates are rejected across all statuses, including delivered or missed reminders
            // that are skipped just after.
            if (!reminderIds.add(reminderId)) {
                throw new IllegalStateException("duplicate reminder id: " + reminderId);
            }
            if (status == LocalReminderStatus.PENDING && reminder.fireAtEpochMillis() <= 0) {
                throw new IllegalStateException("pending reminder fire time is invalid");
            }
            // A delivered or missed reminder stays in the plan if the predicate accepts its fire
            // time under either the bare schedule id or its row id "<scheduleId>-<reminderId>".
            boolean activeDelivery = (status == LocalReminderStatus.DELIVERED
                    || status == LocalReminderStatus.MISSED)
                    && (keepDeliveredCycle.test(id, reminder.fireAtEpochMillis())
                            || keepDeliveredCycle.test(localRowId(id, reminderId), reminder.fireAtEpochMillis()));
            if (status != LocalReminderStatus.PENDING && !activeDelivery) {
                continue;
            }
            pending.add(reminder);
        }
        if (pending.isEmpty()) {
            return rows;
        }

        // The first kept reminder in list order, not the earliest by fire time, takes the
        // schedule's own id; if adjust drops it, the method returns no rows at all, even when
        // later reminders would fire.
        long firstFire = adjust(id, pending.get(0), startAtEpochMillis, nowMillis, bumpIfPast, 0,
                keepDeliveredCycle, resolvePastPending);
        if (firstFire < 0) {
            return rows;
        }
        rows.add(new Row(id, text(pending.get(0).id()), startAtEpochMillis, firstFire, LocalScheduleStatus.PENDING));

        for (int i = 1; i < pending.size(); i++) {
            Reminder extra = pending.get(i);
            // Additional occurrences get a schedule-scoped row id; a blank occurrence id falls back to
            // the index.
            String occurrenceId = text(extra.id());
            // Example: schedule "s1" and occurrence "r2" give "s1-r2", the same id localRowId
            // builds, so predicate lookups and persisted rows line up.
            String rowId = occurrenceId.isBlank() ? id + "-" + i : id + "-" + occurrenceId;
            // The loop index is passed even after earlier reminders were dropped, so bump
            // staggering follows list position.
            long fire = adjust(rowId, extra, startAtEpochMillis, nowMillis, bumpIfPast, i,
                    keepDeliveredCycle, resolvePastPending);
            if (fire >= 0) {
                rows.add(new Row(rowId, occurrenceId, startAtEpochMillis, fire, LocalScheduleStatus.PENDING));
            }
        }
        return rows;
    }

    /**
     * Each row is validated first, so one invalid row throws and nothing is returned; the result
     * keeps persisted order and holds only future pending fire times.
     */
    public static List<Long> restoreAlarms(List<Row> persisted, long nowMillis) {
        var fires = new ArrayList<Long>();
        if (persisted == null) {
            return fires;
        }
        for (Row row : persisted) {
            validateRow(row);
            if (ReminderAlarmPlan.shouldRegister(row.status(), row.fireAtEpochMillis(), nowMillis)) {
                fires.add(row.fireAtEpochMillis());
            }
        }
        return fires;
    }

    public static Row snooze(Row row, long nowMillis, long delayMs) {
        validateRow(row);
        if (delayMs < 0) {
            throw new IllegalArgumentException("snooze delay is negative");
        }
        // The delay is floored at one minute: delayMs 0 or 30_000 gives now + 60_000, while
        // 300_000 gives now + 300_000; the status is reset to PENDING whatever it was.
        long next = nowMillis + Math.max(60_000L, delayMs);
        return new Row(row.id(), row.occurrenceId(), row.startAtEpochMillis(),
                next, LocalScheduleStatus.PENDING);
    }

    /**
     * Gives the trimmed id of the pending reminder with the smallest fire time, and the first one
     * in list order on a tie because the comparison is strict. It returns "" for a null or empty
     * list or when nothing is pending.
     */
    public static String earliestPendingOccurrenceId(List<Reminder> reminders) {
        if (reminders == null || reminders.isEmpty()) {
            return "";
        }
        Reminder earliest = null;
        for (Reminder reminder : reminders) {
            if (reminder == null) {
                throw new IllegalStateException("schedule reminder is invalid");
            }
            requiredText(reminder.id(), "reminder id");
            LocalReminderStatus status = reminder.status();
            if (status == null) {
                throw new IllegalStateException("reminder status is missing");
            }
            if (status == LocalReminderStatus.PENDING && reminder.fireAtEpochMillis() <= 0) {
                throw new IllegalStateException("pending reminder fire time is invalid");
            }
            if (status != LocalReminderStatus.PENDING) {
                continue;
            }
            if (earliest == null || reminder.fireAtEpochMillis() < earliest.fireAtEpochMillis()) {
                earliest = reminder;
            }
        }
        return earliest == null ? "" : text(earliest.id());
    }

    // Row id of an occurrence: the bare schedule id for a blank occurrence, otherwise
    // "<scheduleId>-<occurrenceId>".
    public static String localRowId(String scheduleId, String occurrenceId) {
        // The schedule id is trimmed and must not be blank, so " s1 " and "s1" give the same row
        // id.
        String id = requiredText(scheduleId, "schedule id");
        String occurrence = text(occurrenceId);
        return occurrence.isBlank() ? id : id + "-" + occurrence;
    }

    // The row id for a snooze of {@code occurrenceId}: the earliest (or a blank) occurrence is snoozed
    // under the schedule id itself, any other occurrence under "<scheduleId>-<occurrenceId>".
    public static String localSnoozeId(String scheduleId, String occurrenceId, String earliestOccurrenceId) {
        String id = requiredText(scheduleId, "schedule id");
        String occurrence = text(occurrenceId);
        // Example: with earliest "r1", occurrence "r1" or "" gives "s1", and "r2" gives "s1-r2";
        // both sides are trimmed before comparing.
        if (occurrence.isBlank() || occurrence.equals(text(earliestOccurrenceId))) {
            return id;
        }
        return id + "-" + occurrence;
    }

    /**
     * Returns the time to schedule an occurrence at, or a negative value to drop it.
     */
    private static long adjust(
            String id,
            Reminder occurrence,
            long startAtEpochMillis,
            long nowMillis,
            boolean bumpIfPast,
            int index,
            BiPredicate<String, Long> keepDeliveredCycle,
            ToLongBiFunction<String, Long> resolvePastPending) {
        long fireAt = occurrence.fireAtEpochMillis();
        // A future fire time is kept unchanged, whatever the occurrence's status.
        if (fireAt > nowMillis) {
            return fireAt;
        }
        LocalReminderStatus occurrenceStatus = occurrence.status();
        if (occurrenceStatus != LocalReminderStatus.PENDING) {
            // For later occurrences the id passed in is already the row id; the first occurrence
            // also checks the suffixed row id, because its id is the bare schedule id. A kept
            // cycle keeps its past fire time.
            boolean kept = keepDeliveredCycle.test(id, fireAt)
                    || (index == 0 && keepDeliveredCycle.test(localRowId(id, occurrence.id()), fireAt));
            return kept ? fireAt : -1L;
        }
        // A past pending occurrence first asks the resolver; otherwise it waits for a future start
        // (first occurrence only) or is bumped shortly after now, staggered by index.
        long resolved = resolvePastPending.applyAsLong(id, fireAt);
        if (resolved > 0) {
            return resolved;
        }
        if (startAtEpochMillis > nowMillis) {
            return index == 0 ? startAtEpochMillis : -1L;
        }
        // Example: now = 1_000_000 at index 2 with bumpIfPast gives 1_007_000; index 0 gives
        // 1_005_000.
        return bumpIfPast ? nowMillis + 5_000L + index * 1_000L : -1L;
    }

    private static String text(String value) {
        // Null becomes "" and other values are trimmed, with no blank check.
        return value == null ? "" : value.trim();
    }

    private static String requiredText(String value, String field) {
        String text = value == null ? "" : value.trim();
        if (text.isBlank()) {
            throw new IllegalStateException(field + " is missing");
        }
        return text;
    }

    /**
     * The fire time is checked only for pending rows, so a closed row may carry zero; the
     * occurrence id must be non-blank here, unlike in plan.
     */
    private static void validateRow(Row row) {
        if (row == null) {
            throw new IllegalStateException("persisted reminder row is invalid");
        }
        requiredText(row.id(), "local reminder id");
        requiredText(row.occurrenceId(), "reminder occurrence id");
        if (row.startAtEpochMillis() <= 0) {
            throw new IllegalStateException("local reminder start time is invalid");
        }
        LocalScheduleStatus status = row.status();
        if (status == null) {
            throw new IllegalStateException("local reminder status is missing");
        }
        if (status == LocalScheduleStatus.PENDING && row.fireAtEpochMillis() <= 0) {
            throw new IllegalStateException("local pending reminder fire time is invalid");
        }
    }

    /**
     * fireAtEpochMillis must be positive only when the status is PENDING.
     */
    public record Reminder(String id, LocalReminderStatus status, long fireAtEpochMillis) {
    }

    /**
     * Rows from plan and snooze always carry PENDING; startAtEpochMillis is the schedule's start
     * and is never changed.
     */
    public record Row(
            String id,
            String occurrenceId,
            long startAtEpochMillis,
            long fireAtEpochMillis,
            LocalScheduleStatus status) {
    }
}
