/*
 * Keeps per-schedule calendar sync state as JSON in the session's secure storage under
 * "calendar-event:<account>:<scheduleId>", plus a device-calendar link list under the same prefix.
 * State holds the last accepted values (baseline), a staged candidate (pending) with its request
 * id, a rejected flag and the provider calendar and event ids. baseline stores accepted values and
 * clears any candidate, prepare stages a candidate, reject flags it and bind records the provider
 * identity. Every key lookup checks that the session account still matches the one captured at
 * construction.
 */
package com.cyrotor.secretary.session;

import com.cyrotor.secretary.calendar.CalendarSyncPolicy;
import com.cyrotor.secretary.network.dto.DeviceCalendarLinkDto;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Keeps per-schedule calendar sync state in the session's secure storage, scoped to the account. */
public final class CalendarEventStore {
    private final SessionStore session;
    /**
     * Captured once; key compares it with the live session so a sign-in switch mid-sync fails
     * instead of touching another account's entries.
     */
    private final String account;

    public CalendarEventStore(SessionStore session) {
        this.session = session;
        this.account = session.accountId();
        if (account.isBlank()) throw new IllegalStateException("calendar event state requires an account");
    }

    static String accountPrefix(String account) {
        return "calendar-event:" + account + ":";
    }

    private String key(String scheduleId) {
        if (!account.equals(session.accountId())) throw new IllegalStateException("calendar account changed during sync");
        if (scheduleId == null || scheduleId.isBlank()) throw new IllegalArgumentException("schedule id is required");
        return accountPrefix(account) + scheduleId;
    }

    public State read(String scheduleId) throws Exception {
        String raw = session.readSecureValue(key(scheduleId));
        // A blank stored value means no state; read returns null and prepare and bind then throw.
        if (raw.isBlank()) return null;
        JSONObject row = new JSONObject(raw);
        // pending is stored as JSON null when absent, and the provider ids use optString, which
        // yields "" when a key is missing.
        return new State(row.getJSONObject("baseline"),
                row.isNull("pending") ? null : row.getJSONObject("pending"),
                row.getString("requestId"), row.getBoolean("rejected"),
                row.optString("calendarExternalId"), row.optString("eventId"));
    }

    /**
     * Replaces the entry: the provider binding is kept, but pending, requestId and rejected are
     * reset.
     */
    public void baseline(String scheduleId, JSONObject baseline) throws Exception {
        State current = read(scheduleId);
        write(scheduleId, new State(baseline, null, "", false,
                current == null ? "" : current.calendarExternalId(),
                current == null ? "" : current.eventId()));
    }

    public void bind(String scheduleId, String calendarExternalId, String eventId) throws Exception {
        State current = read(scheduleId);
        if (current == null) throw new IllegalStateException("calendar event baseline is missing");
        if (calendarExternalId.isBlank() || eventId.isBlank()) {
            throw new IllegalArgumentException("provider event identity is required");
        }
        // An unchanged binding skips the write.
        if (calendarExternalId.equals(current.calendarExternalId()) && eventId.equals(current.eventId())) return;
        write(scheduleId, new State(current.baseline(), current.pending(), current.requestId(),
                current.rejected(), calendarExternalId, eventId));
    }

    public Set<String> trackedSchedules() {
        // Called only for the account check; the key itself is discarded.
        key("native-links");
        String prefix = accountPrefix(account);
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (String key : session.secureKeys(prefix)) {
            String id = key.substring(prefix.length());
            try {
                // Only keys whose suffix round-trips as a canonical UUID count, so "native-links"
                // and uppercase UUIDs are skipped.
                if (UUID.fromString(id).toString().equals(id)) result.add(id);
            } catch (IllegalArgumentException ignored) {
                // Reserved non-schedule keys share the account prefix but are not schedule bindings.
            }
        }
        return result;
    }

    public State prepare(String scheduleId, JSONObject candidate) throws Exception {
        State current = read(scheduleId);
        if (current == null) throw new IllegalStateException("calendar event baseline is missing");
        // An existing pending candidate is reused while not rejected, even if the new candidate
        // differs, or when rejected with the same values; otherwise the candidate gets a fresh
        // random request id and rejected resets to false.
        if (current.pending() != null
                && (!current.rejected()
                    || CalendarSyncPolicy.sameValues(current.pending(), candidate))) {
            return current;
        }
        State next = new State(current.baseline(), candidate, UUID.randomUUID().toString(), false,
                current.calendarExternalId(), current.eventId());
        write(scheduleId, next);
        return next;
    }

    /**
     * The rejected candidate and its request id stay stored, which prepare uses to avoid retrying
     * identical values.
     */
    public void reject(String scheduleId, State current) throws Exception {
        write(scheduleId, new State(current.baseline(), current.pending(), current.requestId(),
                true, current.calendarExternalId(), current.eventId()));
    }

    public void remove(String scheduleId) {
        session.removeSecureValue(key(scheduleId));
    }

    /**
     * Returns null when nothing was ever stored, distinct from an empty list.
     */
    public List<DeviceCalendarLinkDto> links() throws Exception {
        String raw = session.readSecureValue(key("native-links"));
        return raw.isBlank() ? null : DeviceCalendarLinkDto.decode(new JSONArray(raw));
    }

    public void links(List<DeviceCalendarLinkDto> links) throws Exception {
        JSONArray rows = new JSONArray();
        for (DeviceCalendarLinkDto link : links) rows.put(link.encode());
        session.persistSecureValue(key("native-links"), rows.toString());
    }

    /**
     * Overwrites the whole entry; each State field maps to one JSON key that read parses back.
     */
    private void write(String scheduleId, State state) throws Exception {
        session.persistSecureValue(key(scheduleId), new JSONObject()
                .put("baseline", state.baseline())
                .put("pending", state.pending() == null ? JSONObject.NULL : state.pending())
                .put("requestId", state.requestId())
                .put("rejected", state.rejected())
                .put("calendarExternalId", state.calendarExternalId())
                .put("eventId", state.eventId())
                .toString());
    }

    public record State(JSONObject baseline, JSONObject pending, String requestId,
            boolean rejected, String calendarExternalId, String eventId) {}
}
