/*
 * Holds the immutable data behind a schedule detail view, built either from a service schedule DTO
 * or from a schedule stored on the device, and exposes its reminders through the
 * ScheduleReminderState interface. Both factories turn their source into nested Reminder values
 * and pass everything to the one constructor, which checks the required fields and turns null
 * optional text into empty strings. withLocalOnly returns a changed copy, so a model's own fields
 * never change after construction. Equality, hashing and toString cover every field, so two models
 * built from the same inputs compare equal.
 */
package com.cyrotor.secretary.ui.today;

import com.cyrotor.secretary.data.LocalSchedule;
import com.cyrotor.secretary.network.dto.ScheduleDto;
import com.cyrotor.secretary.reminder.LocalReminderStatus;
import com.cyrotor.secretary.reminder.LocalScheduleStatus;
import com.cyrotor.secretary.reminder.ScheduleReminderState;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

final class ScheduleDetailModel implements ScheduleReminderState {

    private final String id;
    private final String title;
    private final Instant startAt;
    private final LocalScheduleStatus status;
    private final String statusLabel;
    private final String sourceText;
    private final String detail;
    private final ZoneId timezone;
    /**
     * Unmodifiable copy made in the constructor, so later changes to the caller's list do not show
     * through.
     */
    private final List<Reminder> reminders;
    private final boolean reminderNeedsReselect;
    private final boolean reminderTriggered;
    private final boolean localOnly;
    /**
     * fromRemote stores its input DTO here, while fromLocal stores null.
     */
    private final ScheduleDto remote;
    private final boolean allDay;

    ScheduleDetailModel(String id, String title, Instant startAt,
                        LocalScheduleStatus status, String statusLabel, String sourceText,
                        String detail, ZoneId timezone, List<Reminder> reminders,
                        boolean reminderNeedsReselect, boolean reminderTriggered,
                        boolean localOnly, ScheduleDto remote, boolean allDay) {
        // A blank id or title is rejected the same way as a null one; the text fields below are
        // optional and remote may be null.
        if (id == null || id.isBlank() || title == null || title.isBlank()
                || startAt == null || status == null || timezone == null) {
            throw new IllegalArgumentException("schedule detail fields are required");
        }
        this.id = id;
        this.title = title;
        this.startAt = startAt;
        this.status = status;
        // Optional text is stored as an empty string instead of null, so these accessors never
        // return null.
        this.statusLabel = statusLabel == null ? "" : statusLabel;
        this.sourceText = sourceText == null ? "" : sourceText;
        this.detail = detail == null ? "" : detail;
        this.timezone = timezone;
        // List.copyOf throws NullPointerException for a null list or a null element, so callers
        // must pass an empty list when there are no reminders.
        this.reminders = List.copyOf(reminders);
        this.reminderNeedsReselect = reminderNeedsReselect;
        this.reminderTriggered = reminderTriggered;
        this.localOnly = localOnly;
        this.remote = remote;
        this.allDay = allDay;
    }

    /**
     * Copies each DTO reminder into a Reminder with the same id, fire time and status; localOnly
     * starts false and the DTO itself is kept as remote.
     */
    static ScheduleDetailModel fromRemote(ScheduleDto schedule) {
        if (schedule == null) throw new IllegalArgumentException("schedule is required");
        List<Reminder> reminders = new ArrayList<>(schedule.reminders().size());
        for (ScheduleDto.Reminder reminder : schedule.reminders()) {
            reminders.add(new Reminder(reminder.id(), reminder.fireAt(), reminder.status()));
        }
        return new ScheduleDetailModel(schedule.id(), schedule.title(), schedule.startAt(),
                schedule.status(), schedule.statusLabel(), schedule.sourceText(), schedule.detail(),
                schedule.timezone(), reminders, schedule.reminderNeedsReselect(),
                schedule.reminderTriggered(), false, schedule,
                schedule.allDay());
    }

    /**
     * Builds a model for a device-stored schedule, which carries at most one reminder; now decides
     * whether that reminder has already fired.
     */
    static ScheduleDetailModel fromLocal(LocalSchedule local, ZoneId timezone, Instant now) {
        if (local == null || timezone == null || now == null) {
            throw new IllegalArgumentException("local schedule and time context are required");
        }
        // A zero or negative reminderAtEpochMillis means no reminder is set, so 0 gives null
        // rather than the epoch instant.
        Instant reminderAt = local.reminderAtEpochMillis > 0L
                ? Instant.ofEpochMilli(local.reminderAtEpochMillis)
                : null;
        // The single reminder built here takes the schedule id plus "-local" as its id and always
        // starts as PENDING.
        List<Reminder> reminders = reminderAt == null ? List.of()
                : List.of(new Reminder(local.id + "-local", reminderAt,
                LocalReminderStatus.PENDING));
        // statusLabel and detail are empty for local rows. reminderNeedsReselect is true exactly
        // when there is no reminder. reminderTriggered is true when the reminder time is at or
        // before now, so a reminder at 1000 ms with now at 1000 ms counts as triggered.
        // Instant.ofEpochMilli never yields null, so a start of 0 still passes the constructor
        // check.
        return new ScheduleDetailModel(local.id, local.title,
                Instant.ofEpochMilli(local.startAtEpochMillis),
                LocalScheduleStatus.require(local.status, "local schedule status"), "",
                local.sourceText, "", timezone, reminders, reminderAt == null,
                reminderAt != null && !reminderAt.isAfter(now), true, null,
                local.allDay);
    }

    /**
     * Returns this when the flag already matches; otherwise it returns a copy that differs only in
     * localOnly and goes through the constructor checks again.
     */
    ScheduleDetailModel withLocalOnly(boolean value) {
        if (value == localOnly) return this;
        return new ScheduleDetailModel(id, title, startAt, status, statusLabel, sourceText,
                detail, timezone, reminders, reminderNeedsReselect, reminderTriggered, value,
                remote, allDay);
    }

    public String id() { return id; }
    public String title() { return title; }
    public Instant startAt() { return startAt; }
    public boolean allDay() { return allDay; }
    public LocalScheduleStatus status() { return status; }
    public String statusLabel() { return statusLabel; }
    public String sourceText() { return sourceText; }
    public String detail() { return detail; }
    public ZoneId timezone() { return timezone; }
    @Override public List<Reminder> reminders() { return reminders; }
    public boolean reminderNeedsReselect() { return reminderNeedsReselect; }
    @Override public boolean reminderTriggered() { return reminderTriggered; }
    public boolean localOnly() { return localOnly; }
    public ScheduleDto remote() { return remote; }

    // Value semantics over all components, like a record.
    @Override
    public final boolean equals(Object o) {
        // A null argument fails the instanceof test and returns false.
        if (!(o instanceof ScheduleDetailModel)) return false;
        ScheduleDetailModel model = (ScheduleDetailModel) o;
        return reminderNeedsReselect == model.reminderNeedsReselect
                && reminderTriggered == model.reminderTriggered
                && localOnly == model.localOnly && allDay == model.allDay
                && Objects.equals(id, model.id) && Objects.equals(title, model.title)
                && Objects.equals(startAt, model.startAt) && Objects.equals(status, model.status)
                && Objects.equals(statusLabel, model.statusLabel)
                && Objects.equals(sourceText, model.sourceText)
                && Objects.equals(detail, model.detail) && Objects.equals(timezone, model.timezone)
                && Objects.equals(reminders, model.reminders) && Objects.equals(remote, model.remote);
    }

    @Override
    public final int hashCode() {
        // Folds the four flags first, then every object field, with the usual multiply-by-31
        // chain; it covers the same fields as equals, so equal models hash alike.
        int result = Boolean.hashCode(reminderNeedsReselect);
        result = 31 * result + Boolean.hashCode(reminderTriggered);
        result = 31 * result + Boolean.hashCode(localOnly);
        result = 31 * result + Boolean.hashCode(allDay);
        result = 31 * result + Objects.hashCode(id);
        result = 31 * result + Objects.hashCode(title);
        result = 31 * result + Objects.hashCode(startAt);
        result = 31 * result + Objects.hashCode(status);
        result = 31 * result + Objects.hashCode(statusLabel);
        result = 31 * result + Objects.hashCode(sourceText);
        result = 31 * result + Objects.hashCode(detail);
        result = 31 * result + Objects.hashCode(timezone);
        result = 31 * result + Objects.hashCode(reminders);
        result = 31 * result + Objects.hashCode(remote);
        return result;
    }

    @Override
    public final String toString() {
        return "ScheduleDetailModel[id=" + id + ", title=" + title + ", startAt=" + startAt
                + ", status=" + status + ", statusLabel=" + statusLabel
                + ", sourceText=" + sourceText + ", detail=" + detail
                + ", timezone=" + timezone + ", reminders=" + reminders
                + ", reminderNeedsReselect=" + reminderNeedsReselect
                + ", reminderTriggered=" + reminderTriggered + ", localOnly=" + localOnly
                + ", remote=" + remote + ", allDay=" + allDay + "]";
    }

    /**
     * Value type for one reminder occurrence; equality and hashing use the id, the fire time and
     * the status.
     */
    static final class Reminder implements ScheduleReminderState.Occurrence {

        private final String id;
        private final Instant fireAt;
        private final LocalReminderStatus status;

        Reminder(String id, Instant fireAt, LocalReminderStatus status) {
            this.id = id;
            this.fireAt = fireAt;
            this.status = status;
        }

        public String id() { return id; }
        @Override public Instant fireAt() { return fireAt; }
        @Override public LocalReminderStatus status() { return status; }

        @Override
        public final boolean equals(Object o) {
            if (!(o instanceof Reminder)) return false;
            Reminder reminder = (Reminder) o;
            return Objects.equals(id, reminder.id) && Objects.equals(fireAt, reminder.fireAt)
                    && Objects.equals(status, reminder.status);
        }

        @Override
        public final int hashCode() {
            int result = Objects.hashCode(id);
            result = 31 * result + Objects.hashCode(fireAt);
            result = 31 * result + Objects.hashCode(status);
            return result;
        }

        @Override
        public final String toString() {
            return "Reminder[id=" + id + ", fireAt=" + fireAt + ", status=" + status + "]";
        }
    }
}
