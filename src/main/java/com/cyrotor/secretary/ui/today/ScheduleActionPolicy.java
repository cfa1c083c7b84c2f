package com.cyrotor.secretary.ui.today;

import com.cyrotor.secretary.reminder.LocalReminderStatus;
import com.cyrotor.secretary.reminder.ScheduleReminderState;
import com.cyrotor.secretary.session.AndroidTimePolicy;

import java.time.Instant;
import java.util.Iterator;

/** 일정 알림/재설정 버튼 규칙이다. */
public final class ScheduleActionPolicy {
    private ScheduleActionPolicy() {}

    public static Secondary secondary(boolean reminderTriggered) {
        // A reminder that has already fired offers snooze. Otherwise the second button offers
        // reschedule.
        return reminderTriggered ? Secondary.SNOOZE : Secondary.RESCHEDULE;
    }

    /** 대기 중 알림이 발화 시각에 도달했으면 true, 대기 알림이 없으면 일정에 저장된 발화 여부를 따른다. */
    public static boolean reminderTriggered(ScheduleReminderState item, Instant now) {
        if (item == null) throw new IllegalStateException("schedule is missing");
        boolean currentlyVisible = false;
        Iterator<? extends ScheduleReminderState.Occurrence> occurrences = item.reminders().iterator();
        while (occurrences.hasNext()) {
            ScheduleReminderState.Occurrence reminder = occurrences.next();
            if (reminder.status() == LocalReminderStatus.PENDING) {
                currentlyVisible = true;
                // A pending reminder counts as fired once its fire time is at or before now. With
                // a null now, no pending reminder ever counts as fired.
                if (now != null && !reminder.fireAt().isAfter(now)) return true;
            }
        }
        // A pending reminder that is not yet due overrides the stored flag. The stored flag is
        // used only when nothing is pending.
        if (currentlyVisible) return false;
        return item.reminderTriggered();
    }

    /** 일정에 알림이 하나라도 있는지 반환한다. */
    public static boolean hasReminder(ScheduleReminderState item) {
        if (item == null) throw new IllegalStateException("schedule is missing");
        return !item.reminders().isEmpty();
    }

    /** 가장 이른 대기 중 알림 시각을 반환하고, 없으면 null이다. */
    public static Instant firstReminderAt(ScheduleReminderState item) {
        if (item == null) throw new IllegalStateException("schedule is missing");
        Instant earliest = null;
        Iterator<? extends ScheduleReminderState.Occurrence> occurrences = item.reminders().iterator();
        while (occurrences.hasNext()) {
            ScheduleReminderState.Occurrence reminder = occurrences.next();
            // Only pending reminders are considered. On equal times the first one found is kept.
            if (reminder.status() == LocalReminderStatus.PENDING
                    && (earliest == null || reminder.fireAt().isBefore(earliest))) {
                earliest = reminder.fireAt();
            }
        }
        return earliest;
    }

    /** 1분 넘게 남은 기존 알림 시각이 있으면 그 값을, 아니면 기본 시작 시각을 picker 초기값으로 쓴다. */
    public static Instant reminderPickerSeed(ScheduleReminderState item, Instant now) {
        if (now == null) throw new IllegalArgumentException("current time is required");
        Instant first = firstReminderAt(item);
        // With now at 10:00:00, a first reminder at 10:00:30 or 10:01:00 gives the default start.
        // A first reminder at 10:01:01 is used as is.
        return first != null && first.isAfter(now.plusSeconds(60)) ? first : AndroidTimePolicy.reminderStart(now);
    }

    /** 1분 넘게 남은 현재 시각이 있으면 그 값을, 아니면 기본 시작 시각을 재설정 picker 초기값으로 쓴다. */
    public static Instant reschedulePickerSeed(Instant current, Instant now) {
        if (now == null) throw new IllegalArgumentException("current time is required");
        // A null or near current time, within 60 seconds of now, falls back to the default start.
        return current != null && current.isAfter(now.plusSeconds(60)) ? current : AndroidTimePolicy.reminderStart(now);
    }

    public enum Secondary { SNOOZE, RESCHEDULE }
}
