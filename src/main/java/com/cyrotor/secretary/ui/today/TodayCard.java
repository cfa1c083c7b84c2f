/*
 * Wraps one desk card DTO and answers field lookups by key, placing mutable per-card overrides on
 * top of the DTO's details. Lookups go through text and bool, which check the meta and reminded
 * overrides first. Once scheduleState is set, schedule fields are taken from that DTO instead of
 * the card details. Time keys are resolved through instant and rendered as ISO-8601 strings, and
 * the required and optional accessors then trim the result or throw.
 */
package com.cyrotor.secretary.ui.today;

import com.cyrotor.secretary.network.dto.DeskDto;
import com.cyrotor.secretary.network.dto.ScheduleDto;

import java.time.Instant;
import java.util.TreeMap;

/** Adapter that keeps desk DTO parsing at the UI boundary. */
final class TodayCard {

    /**
     * The card DTO is fixed; only the three fields below change after construction, through the
     * setters.
     */
    private final DeskDto.Card dto;
    private String metaOverride;
    private Boolean remindedOverride;
    private ScheduleDto scheduleState;

    TodayCard(DeskDto.Card dto) {
        if (dto == null) throw new IllegalArgumentException("desk card is required");
        this.dto = dto;
    }

    DeskDto.Card dto() { return dto; }
    DeskDto.Kind kind() { return dto.kind(); }
    String id() { return dto.id(); }
    String title() { return dto.title(); }
    /**
     * Once an override is set it wins, even when it is empty.
     */
    String meta() { return metaOverride != null ? metaOverride : dto.meta(); }
    boolean localOnly() { return false; }

    /**
     * A null value is stored as an empty string, so after any call meta() no longer falls back to
     * the DTO meta.
     */
    void meta(String value) { metaOverride = value == null ? "" : value; }
    void reminded(boolean value) { remindedOverride = value; }
    /**
     * While this is set, status, scheduleId, startAt, dueAt, reminderTriggered and
     * reminderNeedsReselect are read from it; setting null restores the card details.
     */
    void scheduleState(ScheduleDto value) { scheduleState = value; }
    ScheduleDto scheduleState() { return scheduleState; }

    /**
     * A missing or blank value throws IllegalStateException, and the returned value is trimmed.
     */
    String requiredText(String key) {
        String value = text(key);
        if (value == null || value.isBlank())
            throw new IllegalStateException("today card field is missing: " + key);
        return value.trim();
    }

    String optionalText(String key) {
        String value = text(key);
        return value == null ? "" : value.trim();
    }

    boolean requiredBoolean(String key) {
        Boolean value = bool(key);
        if (value == null)
            throw new IllegalStateException("today card boolean is missing: " + key);
        return value;
    }

    boolean optionalBoolean(String key, boolean fallback) {
        Boolean value = bool(key);
        return value == null ? fallback : value;
    }

    Instant instant(String key) {
        // sortAt always comes from the card, even when a schedule state is set.
        if ("sortAt".equals(key)) return dto.detailInstant(key);
        // With a schedule state, startAt and dueAt come from it even when its value is null, with
        // no fallback to the card details.
        if (scheduleState != null) {
            if ("startAt".equals(key)) return scheduleState.startAt();
            if ("dueAt".equals(key)) return scheduleState.dueAt();
        }
        // Any detail value that is not an Instant, such as a string, yields null.
        Object value = dto.details().get(key);
        return value instanceof Instant ? (Instant) value : null;
    }

    boolean hasSchedulePayload() {
        return scheduleState != null
                || payloadSchedule() != null;
    }

    /**
     * The "payload" key is checked before "schedulePayload".
     */
    DeskDto.SchedulePayload payloadSchedule() {
        DeskDto.SchedulePayload payload = dto.detailSchedulePayload("payload");
        if (payload != null) return payload;
        return dto.detailSchedulePayload("schedulePayload");
    }

    DeskDto.OccasionPayload occasionPayload() {
        DeskDto.OccasionPayload payload = dto.detailOccasionPayload("payload");
        if (payload != null) return payload;
        return dto.detailOccasionPayload("occasionPayload");
    }

    /**
     * Falls back to the card id when the localId detail is absent or blank.
     */
    String localId() {
        String value = dto.detailText("localId");
        return value == null || value.isBlank() ? id() : value;
    }

    private String text(String key) {
        return switch (key) {
            case "kind" -> kind().name();
            case "id" -> id();
            case "title" -> title();
            case "meta" -> meta();
            case "status" -> scheduleState == null ? dto.detailText(key)
                    : scheduleState.status().name();
            case "scheduleId" -> scheduleState == null ? dto.detailText(key)
                    : scheduleState.id();
            // Time keys go through instant so that schedule overrides apply, then are formatted
            // with Instant.toString.
            case "startAt", "dueAt", "sortAt", "conflictStart", "conflictEnd",
                 "createdAt" -> {
                Instant value = instant(key);
                yield value == null ? null : value.toString();
            }
            default -> dto.detailText(key);
        };
    }

    private Boolean bool(String key) {
        // reminded comes from the override only after reminded(...) has been called; otherwise the
        // lookup falls through to the schedule state and the details.
        if ("reminded".equals(key) && remindedOverride != null) return remindedOverride;
        if (scheduleState != null) {
            if ("reminderTriggered".equals(key)) return scheduleState.reminderTriggered();
            if ("reminderNeedsReselect".equals(key))
                return scheduleState.reminderNeedsReselect();
        }
        Object value = dto.details().get(key);
        return value instanceof Boolean ? (Boolean) value : null;
    }

    @Override
    public String toString() {
        String reminders = scheduleState == null ? "" : scheduleState.reminders().stream()
                .map(reminder -> reminder.id() + ":" + reminder.fireAt()
                        + ":" + reminder.status())
                .toList()
                .toString();
        String schedule = scheduleState == null ? ""
                : scheduleState.id() + ":" + scheduleState.startAt()
                + ":" + scheduleState.dueAt()
                + ":" + scheduleState.status() + ":"
                + scheduleState.reminderNeedsReselect() + ":"
                + scheduleState.reminderTriggered() + ":" + reminders;
        // TreeMap orders the details by key, so the string does not depend on the map's iteration
        // order.
        return dto.kind() + "|" + dto.id() + "|" + dto.title() + "|" + dto.meta()
                + "|" + new TreeMap<>(dto.details()) + "|meta=" + meta()
                + "|reminded=" + remindedOverride + "|schedule=" + schedule;
    }
}
