/*
 * Keeps Android calendar provider events and the account's server schedules in step in both
 * directions, and imports unlinked device events. pull is the main path: it refreshes server
 * links, reconciles app-owned and linked device rows through pullOwned, then sends an import of
 * the remaining device events guarded by a stored checkpoint. pullOwned sends device edits and
 * deletions to the server as UPDATE or CANCEL with expected values. push and remove write server
 * state back into the provider. All steps share per-schedule baselines, pending changes, bindings
 * and links kept in CalendarEventStore. Every public entry point first checks calendar permission.
 */
package com.cyrotor.secretary.calendar;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.CalendarContract;

import androidx.core.content.ContextCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.dto.ScheduleDto;
import com.cyrotor.secretary.reminder.LocalScheduleStatus;
import com.cyrotor.secretary.session.AccountZones;
import com.cyrotor.secretary.session.CalendarEventStore;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.shared.SyncTimeWindows;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only holder; the synchronized static methods pull, push and resolveConflict all lock the
 * class object, so they never run at the same time.
 */
public final class DeviceCalendar {
  private DeviceCalendar() {}

  /**
   * Requires both read and write calendar permission; callers return empty results, do nothing or
   * throw when this is false.
   */
  public static boolean permitted(Context context) {
    return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR)
            == PackageManager.PERMISSION_GRANTED
        && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR)
            == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Returns one row per visible calendar as externalId (the provider _ID as text), trimmed name
   * and writable. Without permission the list is empty. Any failure, including the row checks
   * below, reaches the caller wrapped as "list calendars failed".
   */
  public static List<JSONObject> list(Context context) {
    var values = new ArrayList<JSONObject>();
    if (!permitted(context)) return values;
    var resolver = context.getContentResolver();
    try (var cursor =
        resolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            new String[] {
              CalendarContract.Calendars._ID,
              CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
              CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL
            },
            CalendarContract.Calendars.VISIBLE + "=1",
            null,
            null)) {
      // A missing cursor is treated as a provider failure, not as an empty result.
      if (cursor == null) {
        throw new IllegalStateException("calendar provider returned no cursor");
      }
      while (cursor.moveToNext()) {
        var id = cursor.getLong(0);
        var name = cursor.getString(1);
        var access = cursor.getInt(2);
        // One bad row aborts the whole listing rather than being skipped.
        if (id < 0 || name == null || name.isBlank()) {
          throw new IllegalStateException("calendar provider returned an invalid calendar");
        }
        // Example: an access level of CAL_ACCESS_CONTRIBUTOR (500) or higher gives writable true,
        // while CAL_ACCESS_READ (200) gives false.
        values.add(
            new JSONObject()
                .put("externalId", String.valueOf(id))
                .put("name", name.trim())
                .put("writable", access >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR));
      }
    } catch (Exception error) {
      throw new IllegalStateException("list calendars failed", error);
    }
    return values;
  }

  public static JSONArray collectCalendars(Context context) throws Exception {
    var values = new JSONArray();
    if (!permitted(context)) return values;
    // put changes the row from list in place and returns it, so each calendar gains the provider
    // tag "ANDROID" that push later looks for in the server's calendar list.
    for (JSONObject calendar : list(context)) values.put(calendar.put("provider", "ANDROID"));
    return values;
  }

  /**
   * Builds the import payload {name, events, calendars} with a trimmed name, or returns null when
   * CalendarImportAct.shouldPrepare declines these counts; pull reads null as nothing to import.
   */
  public static JSONObject syncArgs(String name, JSONArray events, JSONArray calendars)
      throws Exception {
    var calendarName = requiredText(name, "calendar name");
    if (events == null || calendars == null) {
      throw new IllegalArgumentException("calendar sync rows are required");
    }
    if (!CalendarImportAct.shouldPrepare(events.length(), calendars.length())) return null;
    return new JSONObject()
        .put("name", calendarName)
        .put("events", events)
        .put("calendars", calendars);
  }

  /**
   * Collects import rows for device events that start within the sync window in each visible
   * calendar. It skips events the policy rejects by their app URI, events already linked to a
   * schedule, events with blank titles, and events that do not start after the cutoff.
   */
  public static JSONArray collectPull(Context context, Instant now) throws Exception {
    var values = new JSONArray();
    if (now == null) throw new IllegalArgumentException("calendar pull time is required");
    if (!permitted(context)) return values;
    // A null link list is handled as having no links.
    var links = new CalendarEventStore(new SessionStore(context)).links();
    CalendarLinkMigration.apply(context, new SessionStore(context).accountId());
    var window = SyncTimeWindows.deviceCalendars(now);
    var from = window.from().toEpochMilli();
    var to = window.to().toEpochMilli();
    for (JSONObject account : list(context)) {
      var calendarId = requiredText(account, "externalId", "device calendar");
      // externalId came from String.valueOf on the provider id in list, so parsing it back always
      // gives the original long.
      for (JSONObject event : events(context, Long.parseLong(calendarId), from, to)) {
        // A link matches only when both the calendar id and the event id are equal, so the same
        // event id in another calendar is still imported.
        if (!CalendarSyncPolicy.shouldPullEvent(
                optionalText(event, "appUri", "device event"))
            || (links != null
                && links.stream()
                    .anyMatch(
                        link ->
                            link.calendarExternalId().equals(calendarId)
                                && link.eventId().equals(event.optString("id")))))
          continue;
        var title = optionalText(event, "title", "device event");
        var start = requiredLong(event, "start", "device event");
        // The comparison is strict, so an event starting exactly at the cutoff is not imported.
        if (!title.isBlank() && start > SyncTimeWindows.deviceEventCutoff(now).toEpochMilli()) {
          values.put(importEvent(event, calendarId));
        }
      }
    }
    return values;
  }

  /**
   * Returns true when an import was committed; otherwise it returns whether pullOwned changed
   * anything. Links are fetched again after each server change, so the later steps see the links
   * the import created.
   */
  public static synchronized boolean pull(Context context, ApiClient api, Instant now)
      throws Exception {
    if (now == null) throw new IllegalArgumentException("calendar pull time is required");
    if (!permitted(context)) return false;
    var session = new SessionStore(context);
    var account = session.accountId();
    // With no signed-in account nothing is synced and the result is false.
    if (account.isBlank()) return false;
    var states = new CalendarEventStore(session);
    // The stored links are replaced from the server each time, so pullOwned reconciles against the
    // current set.
    states.links(api.deviceCalendarLinks());
    var ownedChanged = pullOwned(context, api, session);
    var importArgs =
        syncArgs(context.getString(R.string.system_calendar), collectPull(context, now), collectCalendars(context));
    if (importArgs == null) return ownedChanged;
    // A null checkpoint from prepare means there is nothing new to send compared with the stored
    // checkpoint, so only the owned result is returned.
    var checkpoint =
        CalendarSyncCheckpoint.prepare(session.calendarSyncCheckpoint(account), importArgs);
    if (checkpoint == null) return ownedChanged;
    // The checkpoint is saved before the network commit, so it is already stored if the commit
    // throws.
    session.saveCalendarSyncCheckpoint(account, checkpoint);
    // Copying through toString means adding clientOpId does not change the checkpoint's own
    // snapshot.
    var args = new JSONObject(checkpoint.snapshot().toString());
    args.put("clientOpId", checkpoint.requestId());
    var draft = CalendarImportAct.prepareDevice(requiredText(args, "name", "calendar sync"));
    // The three draft strings from prepareDevice fill the first three commit arguments; the
    // checkpoint's requestId goes as clientOpId.
    api.commitAssistantActDto(draft[0], draft[1], draft[2], args);
    session.saveCalendarSyncCheckpoint(account, checkpoint.acknowledge());
    states.links(api.deviceCalendarLinks());
    // This second reconciliation binds the schedules that the import just created. Its result is
    // not used because true is returned anyway.
    pullOwned(context, api, session);
    // Recomputed after the import, so events that are now linked drop out, and the result is
    // stored with the acknowledgement.
    var acknowledged =
        syncArgs(
            context.getString(R.string.system_calendar),
            collectPull(context, now),
            collectCalendars(context));
    if (acknowledged != null) {
      session.saveCalendarSyncCheckpoint(account, checkpoint.acknowledge(acknowledged));
    }
    return true;
  }

  /**
   * Reconciles device rows that belong to schedules. First it gathers rows carrying this account's
   * origin URI, plus rows that links point at. It then compares each row with its stored baseline
   * and sends any difference to the server. Finally it looks for tracked rows that have gone and
   * sends a CANCEL for them. Returns true when a device change was committed or a device row was
   * removed. A Conflict from any schedule stops the whole run.
   */
  private static boolean pullOwned(Context context, ApiClient api, SessionStore session)
      throws Exception {
    var account = session.accountId();
    var states = new CalendarEventStore(session);
    var changed = false;
    // The LIKE pattern is the account origin prefix followed by %, so it matches owned rows for
    // every schedule of this account.
    var owned =
        readEvents(
            context,
            CalendarContract.Events.CUSTOM_APP_URI
                + " LIKE ? AND "
                + CalendarContract.Events.DELETED
                + "=0",
            new String[] {CalendarSyncPolicy.accountOriginPrefix(account) + "%"});
    var links = states.links();
    var availableCalendars = new HashSet<String>();
    // Visible calendar ids. A tracked row whose calendar is not listed is never taken as deleted.
    for (var calendar : list(context)) availableCalendars.add(calendar.getString("externalId"));
    if (links != null) {
      for (var link : links) {
        // An owned row that carries this link's schedule in its app URI. When its id differs from
        // the linked event id, the server link is moved to the new row. continue keeps the old
        // linked row from being added as well.
        var recreated =
            owned.stream()
                .filter(
                    event ->
                        link.scheduleId()
                            .equals(
                                CalendarSyncPolicy.ownedSchedule(
                                    event.optString("appUri"), account)))
                .findFirst()
                .orElse(null);
        if (recreated != null) {
          if (!link.eventId().equals(recreated.getString("id"))) {
            api.replaceDeviceCalendarEvent(
                link.scheduleId(),
                link.calendarExternalId(),
                link.eventId(),
                recreated.getString("id"));
            states.links(api.deviceCalendarLinks());
          }
          continue;
        }
        // Without an owned copy, the linked row is read from its exact calendar and tagged with
        // sourceScheduleId, because its own app URI does not name the schedule.
        for (var event :
            readEvents(
                context,
                CalendarContract.Events._ID
                    + "=? AND "
                    + CalendarContract.Events.CALENDAR_ID
                    + "=? AND "
                    + CalendarContract.Events.DELETED
                    + "=0",
                new String[] {link.eventId(), link.calendarExternalId()})) {
          event.put("sourceScheduleId", link.scheduleId());
          owned.add(event);
        }
      }
    }
    var remotes = new HashMap<String, ScheduleDto>();
    // The bulk schedule fetch is made only when something needs reconciling. Lookups that miss
    // later fall back to api.schedule for that one schedule.
    if (!owned.isEmpty() || !states.trackedSchedules().isEmpty() || (links != null && !links.isEmpty())) {
      for (var schedule : api.schedulesForSync()) remotes.put(schedule.id(), schedule);
    }
    if (links != null) {
      for (var link : links) {
        // A link without stored state gets the cloud values as its baseline, so its first sighting
        // is compared with the cloud rather than read as a local edit.
        if (states.read(link.scheduleId()) == null) {
          var cloud = remotes.get(link.scheduleId());
          if (cloud == null) {
            cloud = api.schedule(link.scheduleId());
          }
          states.baseline(link.scheduleId(), syncValues(cloud));
          states.bind(link.scheduleId(), link.calendarExternalId(), link.eventId());
        }
      }
    }
    var seen = new HashSet<String>();
    for (var event : owned) {
      // sourceScheduleId takes priority. A blank id means the app URI named no schedule of this
      // account, and the row is skipped.
      var scheduleId =
          event.optString(
              "sourceScheduleId",
              CalendarSyncPolicy.ownedSchedule(event.optString("appUri"), account));
      if (scheduleId.isBlank()) continue;
      seen.add(scheduleId);
      var observed = providerValues(event);
      var state = states.read(scheduleId);
      var current = remotes.get(scheduleId);
      if (current == null) current = api.schedule(scheduleId);
      if (state == null) {
        states.baseline(scheduleId, syncValues(current));
        state = states.read(scheduleId);
      }
      // The binding is refreshed on every run to the calendar and row where the event is now
      // found.
      states.bind(scheduleId, event.getString("calendarId"), event.getString("id"));
      state = states.read(scheduleId);
      // The cloud schedule is no longer PENDING. If local edits exist, the observed values are
      // prepared, rejected and raised as a Conflict. If not, the device row is removed. When the
      // baseline is deleted and nothing is pending, the row has come back, so the schedule is
      // restored and rebaselined.
      if (current.status() != LocalScheduleStatus.PENDING) {
        if (!state.baseline().optBoolean("deleted") || state.pending() != null) {
          if (state.pending() != null || !CalendarSyncPolicy.sameValues(state.baseline(), observed)) {
            var conflict = states.prepare(scheduleId, observed);
            states.reject(scheduleId, conflict);
            // The cause is null because this conflict comes from comparing values, not from a
            // failed request.
            throw new Conflict(scheduleId, current, null);
          }
          remove(context, scheduleId);
          changed = true;
          continue;
        }
        api.commitAssistantActDto("SCHEDULE", scheduleId, "RESTORE", new JSONObject());
        current = api.schedule(scheduleId);
        states.baseline(scheduleId, syncValues(current));
        state = states.read(scheduleId);
      }
      // A present row for a PENDING schedule whose baseline was marked deleted is rebaselined to
      // the cloud values and is not sent as an edit.
      if (state.baseline().optBoolean("deleted")) {
        states.baseline(scheduleId, syncValues(current));
        state = states.read(scheduleId);
      }
      // Example: baseline title "A" and device title "B" give an UPDATE of {title:"B"} expecting
      // {title:"A", status:"PENDING"}. A pending state left by an earlier retryable failure is
      // sent again here.
      if (state.pending() != null || !CalendarSyncPolicy.sameValues(state.baseline(), observed)) {
        var pending = states.prepare(scheduleId, observed);
        commitDeviceChange(api, states, scheduleId, pending);
        var committed = api.schedule(scheduleId);
        // The baseline becomes the values just sent, and the committed server version is pushed
        // back so the device row matches it.
        states.baseline(scheduleId, pending.pending());
        push(context, committed);
        changed = true;
      } else {
        push(context, current);
      }
    }
    // Handles tracked schedules whose rows were not found among the owned or linked rows above.
    for (var scheduleId : states.trackedSchedules()) {
      if (seen.contains(scheduleId)) continue;
      var state = states.read(scheduleId);
      // Deleted on the device with nothing pending: if the server still has the schedule as
      // PENDING, push recreates the row.
      if (state.pending() == null && state.baseline().optBoolean("deleted")) {
        var restored = remotes.get(scheduleId);
        if (restored != null && restored.status() == LocalScheduleStatus.PENDING) {
          push(context, restored);
        }
        continue;
      }
      // Without a bound row, or with a calendar that is no longer visible, there is nothing to
      // check.
      if (state.eventId().isBlank() || !availableCalendars.contains(state.calendarExternalId())) {
        continue;
      }
      var missing =
          readEvents(
              context,
              CalendarContract.Events._ID
                  + "=? AND "
                  + CalendarContract.Events.CALENDAR_ID
                  + "=? AND "
                  + CalendarContract.Events.DELETED
                  + "=0",
              new String[] {state.eventId(), state.calendarExternalId()});
      if (!missing.isEmpty()) continue;
      var current = remotes.get(scheduleId);
      if (current == null) current = api.schedule(scheduleId);
      // The server schedule is already not PENDING, so the missing row is only recorded as deleted
      // and no request is sent.
      if (current.status() != LocalScheduleStatus.PENDING) {
        if (!state.baseline().optBoolean("deleted")) states.baseline(scheduleId, deletedValues());
      } else {
        if (state.pending() == null && state.baseline().optBoolean("deleted")) continue;
        // The schedule is still PENDING on the server, so the missing row is sent as a CANCEL.
        var pending = states.prepare(scheduleId, deletedValues());
        commitDeviceChange(api, states, scheduleId, pending);
        states.baseline(scheduleId, pending.pending());
        changed = true;
      }
    }
    return changed;
  }

  /**
   * Baseline marker for a schedule whose device row is gone. It holds only the deleted flag and no
   * field values.
   */
  private static JSONObject deletedValues() throws Exception {
    return new JSONObject().put("deleted", true);
  }

  /**
   * Sends one device change. A CANCEL carries empty args; an UPDATE carries the changed fields.
   * Both carry expectedValues: the baseline value of every field being sent, both times if either
   * time changes, or every field for a cancel, plus status PENDING. The state's requestId goes as
   * clientOpId. Example: only dueAt changed, so expected holds startAt and dueAt. detail is
   * renamed to content for the API.
   */
  private static void commitDeviceChange(
      ApiClient api, CalendarEventStore states, String scheduleId, CalendarEventStore.State state)
      throws Exception {
    var deleted = state.pending().optBoolean("deleted");
    var args = deleted ? new JSONObject() : changedFields(state.baseline(), state.pending());
    var expected = new JSONObject();
    for (var field : CalendarSyncPolicy.MUTABLE_FIELDS) {
      var target = "detail".equals(field) ? "content" : field;
      if (deleted
          || args.has(target)
          || ((args.has("startAt") || args.has("dueAt"))
              && ("startAt".equals(field) || "dueAt".equals(field)))) {
        expected.put(target, state.baseline().get(field));
      }
    }
    expected.put("status", "PENDING");
    args.put("expectedValues", expected).put("clientOpId", state.requestId());
    var action = deleted ? "CANCEL" : "UPDATE";
    try {
      api.commitAssistantActDto("SCHEDULE", scheduleId, action, args);
    } catch (ApiClient.AssistantTaskFailureException error) {
      states.reject(scheduleId, state);
      if ("SCHEDULE_CHANGED".equals(error.errorCode())) {
        throw new Conflict(scheduleId, api.schedule(scheduleId), error);
      }
      throw error;
    } catch (ApiClient.ApiErrorException error) {
      var status = error.httpStatus();
      // A 4xx other than 408 or 429 rejects the pending state. A 5xx, 408 or 429 leaves it
      // pending, and pullOwned sends it again on the next run.
      if (status >= 400 && status < 500 && status != 408 && status != 429) {
        states.reject(scheduleId, state);
      }
      if ("SCHEDULE_CHANGED".equals(error.code())) {
        throw new Conflict(scheduleId, api.schedule(scheduleId), error);
      }
      throw error;
    }
  }

  /**
   * Settles a Conflict and then runs a full pull. keepLocal resets the baseline to the cloud
   * values, first restoring the schedule when the cloud copy is no longer PENDING and the local
   * pending change is an edit. Otherwise a read-only link rebaselines to the current device row,
   * or to deleted when the row is gone. A writable one marks the baseline deleted and pushes the
   * cloud copy.
   */
  public static synchronized void resolveConflict(
      Context context, ApiClient api, Conflict conflict, boolean keepLocal) throws Exception {
    // Unlike the other entry points, a missing permission throws here, so the conflict is not
    // silently left unresolved.
    if (!permitted(context)) throw new SecurityException("calendar permission is required");
    var session = new SessionStore(context);
    var states = new CalendarEventStore(session);
    var state = states.read(conflict.scheduleId);
    if (state == null) throw new IllegalStateException("calendar conflict state is missing");
    if (keepLocal) {
      if (conflict.cloud.status() != LocalScheduleStatus.PENDING
          && state.pending() != null
          && !state.pending().optBoolean("deleted")) {
        api.commitAssistantActDto("SCHEDULE", conflict.scheduleId, "RESTORE", new JSONObject());
      }
      states.baseline(conflict.scheduleId, syncValues(conflict.cloud));
    } else {
      var readOnly =
          states.links() != null
              && states.links().stream()
                  .anyMatch(
                      link ->
                          link.scheduleId().equals(conflict.scheduleId)
                              && !link.writable());
      if (readOnly) {
        var events =
            readEvents(
                context,
                CalendarContract.Events._ID
                    + "=? AND "
                    + CalendarContract.Events.CALENDAR_ID
                    + "=? AND "
                    + CalendarContract.Events.DELETED
                    + "=0",
                new String[] {state.eventId(), state.calendarExternalId()});
        states.baseline(
            conflict.scheduleId,
            events.isEmpty() ? deletedValues() : providerValues(events.get(0)));
      } else {
        states.baseline(conflict.scheduleId, deletedValues());
        push(context, conflict.cloud);
      }
    }
    pull(context, api, Instant.now());
  }

  /** Collects the mutable fields that differ from the baseline, keyed by their API names. */
  static JSONObject changedFields(JSONObject previous, JSONObject current) throws Exception {
    var values = new JSONObject();
    for (var field : CalendarSyncPolicy.MUTABLE_FIELDS) {
      // Raw values are compared; get throws when either object lacks a mutable field, so both
      // sides need the full field set.
      if (Objects.equals(previous.get(field), current.get(field))) continue;
      var value = current.get(field);
      // A dueAt equal to startAt is sent as NULL. providerValues and syncValues fill dueAt with
      // startAt when there is no end, so this turns that fill-in back into no due time.
      if ("dueAt".equals(field) && value.equals(current.get("startAt"))) {
        value = JSONObject.NULL;
      }
      values.put("detail".equals(field) ? "content" : field, value);
    }
    return values;
  }

  /**
   * Normalizes a device row into the same shape syncValues gives, so CalendarSyncPolicy.sameValues
   * can compare them. Times become ISO instant strings, and a null end repeats the start. A row
   * with a blank title throws.
   */
  private static JSONObject providerValues(JSONObject event) throws Exception {
    var start = Instant.ofEpochMilli(requiredLong(event, "start", "device event"));
    return new JSONObject()
        .put("title", requiredText(event, "title", "device event"))
        .put("detail", optionalText(event, "detail", "device event"))
        .put("location", optionalText(event, "location", "device event"))
        .put("startAt", start.toString())
        .put(
            "dueAt",
            event.isNull("end")
                ? start.toString()
                : Instant.ofEpochMilli(requiredLong(event, "end", "device event"))
                    .toString());
  }

  /**
   * Server-side counterpart of providerValues. Text is trimmed, and a null detail or location
   * becomes "", as the device side reads empty columns. A null dueAt repeats startAt.
   */
  private static JSONObject syncValues(ScheduleDto cloud) throws Exception {
    return new JSONObject()
        .put("title", cloud.title().trim())
        .put("detail", cloud.detail() == null ? "" : cloud.detail().trim())
        .put("location", cloud.location() != null ? cloud.location().trim() : "")
        .put("startAt", cloud.startAt().toString())
        .put("dueAt", (cloud.dueAt() == null ? cloud.startAt() : cloud.dueAt()).toString());
  }

  /**
   * Import row for one device event. dueAt appears only when the row has an end, and allDay
   * defaults to false.
   */
  static JSONObject importEvent(JSONObject event, String calendarId) throws Exception {
    var row =
        new JSONObject()
            .put("title", requiredText(event, "title", "device event"))
            .put(
                "startAt",
                Instant.ofEpochMilli(requiredLong(event, "start", "device event")).toString())
            .put("eventId", requiredText(event, "id", "device event"))
            .put("calendarExternalId", calendarId)
            .put("allDay", event.optBoolean("allDay", false))
            .put("detail", optionalText(event, "detail", "device event"))
            .put("location", optionalText(event, "location", "device event"));
    if (!event.isNull("end")) {
      row.put("dueAt", Instant.ofEpochMilli(requiredLong(event, "end", "device event")).toString());
    }
    return row;
  }

  /**
   * Writes one server schedule into the provider; a schedule that is not PENDING is removed
   * instead. The event id comes from, in order, an owned row with this schedule's origin, the
   * stored binding, then the link. With a known row, a missing row is recreated only under a
   * deleted baseline with nothing pending. A present row is overwritten only when the device still
   * matches the baseline. Without a known row, a new event is inserted. All failures are wrapped
   * as "push calendar event failed".
   */
  public static synchronized void push(Context context, ScheduleDto schedule) {
    if (!permitted(context)) return;
    var session = new SessionStore(context);
    var account = session.accountId();
    if (account.isBlank()) return;
    if (schedule.status() != LocalScheduleStatus.PENDING) {
      remove(context, schedule.id());
      return;
    }
    var scheduleId = schedule.id();
    // A null start, or a start at or before the epoch, is rejected together with a blank title or
    // id.
    if (schedule.title() == null
        || schedule.title().isBlank()
        || (schedule.startAt() == null ? 0 : schedule.startAt().toEpochMilli()) <= 0
        || scheduleId == null
        || scheduleId.isBlank()) {
      throw new IllegalArgumentException("calendar push arguments are invalid");
    }
    CalendarLinkMigration.apply(context, account);
    try {
      var states = new CalendarEventStore(session);
      var links = states.links();
      if (links == null) {
        links = session.api().deviceCalendarLinks();
        states.links(links);
      }
      var link =
          links.stream().filter(item -> scheduleId.equals(item.scheduleId())).findFirst().orElse(null);
      var record = states.read(scheduleId);
      // A deleted baseline prompts a fresh fetch, and nothing is written if the schedule is no
      // longer PENDING.
      if (record != null && record.baseline().optBoolean("deleted")) {
        schedule = session.api().schedule(scheduleId);
        if (schedule.status() != LocalScheduleStatus.PENDING) return;
      }
      var eventId = eventId(context, account, scheduleId);
      if (eventId.isBlank()) {
        eventId = record == null || record.eventId().isBlank() ? "" : record.eventId();
        if (eventId.isBlank() && link != null) eventId = link.eventId();
      }
      // Read-only links are never written to.
      if (link != null && !link.writable()) return;
      if (eventId != null && !eventId.isBlank()) {
        // The account is read again before writing, so rows are not written for an account that
        // changed mid-sync.
        if (!account.equals(session.accountId())) {
          throw new IllegalStateException("calendar account changed during sync");
        }
        var selection = CalendarContract.Events._ID + "=? AND " + CalendarContract.Events.DELETED + "=0";
        var arguments = new String[] {eventId};
        // A linked row must still be in the link's calendar to count as present.
        if (link != null) {
          selection += " AND " + CalendarContract.Events.CALENDAR_ID + "=?";
          arguments = new String[] {eventId, link.calendarExternalId()};
        }
        var events = readEvents(context, selection, arguments);
        if (events.isEmpty()) {
          // Only a schedule whose device row was deleted and has no pending change is recreated.
          if (record == null || !record.baseline().optBoolean("deleted") || record.pending() != null) {
            return;
          }
          var calendars = session.api().calendars();
          String calendarId = null;
          var wanted = record.calendarExternalId();
          // Only writable ANDROID calendars with an externalId are considered. A wanted id selects
          // only that calendar. Otherwise the first primary calendar wins. Example: [A, B primary]
          // gives B, and [A, C] with no primary gives C.
          for (var calendar : calendars) {
            var externalId =
                calendar.externalId() == null ? "" : calendar.externalId();
            if (!"ANDROID".equals(calendar.provider()) || !calendar.writable()) continue;
            if (externalId.isBlank()) {
              throw new IllegalStateException("writable Android calendar has no externalId");
            }
            if (!wanted.isBlank()) {
              if (!wanted.equals(externalId)) continue;
              calendarId = externalId;
            } else {
              // Falls back to the last writable calendar when none is primary.
              calendarId = externalId;
              if (!calendar.primary()) continue;
            }
            break;
          }
          if (calendarId != null && !calendarId.isBlank()) {
            if (!account.equals(session.accountId())) {
              throw new IllegalStateException("calendar account changed during sync");
            }
            // The new row carries the owned origin, so eventId and pullOwned find it later.
            var values = exportedValues(schedule, account);
            values.put(
                CalendarContract.Events.CALENDAR_ID, Long.parseLong(calendarId));
            var recreated =
                context
                    .getContentResolver()
                    .insert(CalendarContract.Events.CONTENT_URI, values);
            if (recreated == null
                || recreated.getLastPathSegment() == null
                || recreated.getLastPathSegment().isBlank()) {
              throw new IllegalStateException("calendar provider did not create an event");
            }
            new CalendarEventStore(session).baseline(scheduleId, syncValues(schedule));
            states.bind(
                scheduleId, calendarId, recreated.getLastPathSegment());
            // The server link is moved to the new row id and the links are refreshed.
            if (link != null) {
              session
                  .api()
                  .replaceDeviceCalendarEvent(
                      scheduleId,
                      link.calendarExternalId(),
                      link.eventId(),
                      recreated.getLastPathSegment());
              states.links(session.api().deviceCalendarLinks());
            }
          }
          return;
        }
        // The first sighting of an existing row takes the cloud values as its baseline.
        if (record == null) {
          states.baseline(scheduleId, syncValues(schedule));
          record = states.read(scheduleId);
        }
        states.bind(
            scheduleId,
            events.get(0).getString("calendarId"),
            eventId);
        if (link != null && !link.eventId().equals(eventId)) {
          session
              .api()
              .replaceDeviceCalendarEvent(
                  scheduleId,
                  link.calendarExternalId(),
                  link.eventId(),
                  eventId);
          states.links(session.api().deviceCalendarLinks());
        }
        var observed = providerValues(events.get(0));
        // An unsent local change is never overwritten.
        if (record.pending() != null) return;
        // A device edit made since the baseline is left for pullOwned to send, not replaced by the
        // cloud values.
        if (!record.baseline().optBoolean("deleted")
            && !CalendarSyncPolicy.sameValues(record.baseline(), observed)) return;
        if (!CalendarSyncPolicy.sameValues(syncValues(schedule), observed)) {
          // Linked rows are updated without an origin URI, so their own app URI is kept; unlinked
          // rows also get the owned origin.
          var values = link == null ? exportedValues(schedule, account) : eventValues(schedule);
          var updated =
              context
                  .getContentResolver()
                  .update(
                      ContentUris.withAppendedId(
                          CalendarContract.Events.CONTENT_URI,
                          Long.parseLong(eventId)),
                      values,
                      null,
                      null);
          // Exactly one updated row is required; 0 means the row vanished between the read and the
          // write.
          if (updated != 1) throw new IllegalStateException("calendar event disappeared during sync");
        }
        // The baseline follows the cloud even when no write was needed.
        states.baseline(scheduleId, syncValues(schedule));
        return;
      }
      var calendars = session.api().calendars();
      String calendarId = null;
      var wanted = record == null ? "" : record.calendarExternalId();
      for (var calendar : calendars) {
        var externalId = calendar.externalId() == null ? "" : calendar.externalId();
        if (!"ANDROID".equals(calendar.provider()) || !calendar.writable()) continue;
        if (externalId.isBlank()) {
          throw new IllegalStateException("writable Android calendar has no externalId");
        }
        if (!wanted.isBlank()) {
          if (!wanted.equals(externalId)) continue;
          calendarId = externalId;
        } else {
          calendarId = externalId;
          if (!calendar.primary()) continue;
        }
        break;
      }
      // With no suitable calendar, nothing is inserted and no error is raised.
      if (calendarId == null || calendarId.isBlank()) return;
      if (!account.equals(session.accountId())) {
        throw new IllegalStateException("calendar account changed during sync");
      }
      var values = exportedValues(schedule, account);
      values.put(CalendarContract.Events.CALENDAR_ID, Long.parseLong(calendarId));
      var inserted =
          context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
      if (inserted == null
          || inserted.getLastPathSegment() == null
          || inserted.getLastPathSegment().isBlank()) {
        throw new IllegalStateException("calendar provider did not create an event");
      }
      new CalendarEventStore(session).baseline(scheduleId, syncValues(schedule));
      states.bind(scheduleId, calendarId, inserted.getLastPathSegment());
      if (link != null) {
        session
            .api()
            .replaceDeviceCalendarEvent(
                scheduleId,
                link.calendarExternalId(),
                link.eventId(),
                inserted.getLastPathSegment());
        states.links(session.api().deviceCalendarLinks());
      }
    } catch (Exception error) {
      throw new IllegalStateException("push calendar event failed", error);
    }
  }

  /**
   * Maps a schedule onto provider columns. Without a dueAt, an all-day event ends one day
   * (86,400,000 ms) after its start and a timed event ends at its start.
   */
  static ContentValues eventValues(ScheduleDto schedule) {
    var values = new ContentValues();
    values.put("title", schedule.title());
    values.put("description", schedule.detail());
    values.put("eventLocation", schedule.location());
    values.put(CalendarContract.Events.ALL_DAY, schedule.allDay() ? 1 : 0);
    var start = providerTime(schedule.startAt(), schedule);
    values.put(CalendarContract.Events.DTSTART, start);
    values.put(
        CalendarContract.Events.DTEND,
        schedule.dueAt() == null
            ? start + (schedule.allDay() ? 86_400_000 : 0)
            : providerTime(schedule.dueAt(), schedule));
    // Provider all-day rows are UTC dates; timed rows use the schedule's zone.
    values.put(
        CalendarContract.Events.EVENT_TIMEZONE,
        schedule.allDay() ? "UTC" : schedule.timezone().getId());
    return values;
  }

  /**
   * All-day values become UTC midnight of the local date in the schedule's zone. Example: 01:00 at
   * UTC+8 is 17:00 UTC the day before, but it is stored as 00:00 UTC on the UTC+8 date.
   */
  private static long providerTime(Instant value, ScheduleDto schedule) {
    return (schedule.allDay()
            ? value.atZone(schedule.timezone()).toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant()
            : value)
        .toEpochMilli();
  }

  /**
   * Adds this account's origin URI for the schedule, which marks the row as owned.
   */
  static ContentValues exportedValues(ScheduleDto schedule, String account) {
    var values = eventValues(schedule);
    values.put(
        CalendarContract.Events.CUSTOM_APP_URI,
        CalendarSyncPolicy.eventOrigin(account, schedule.id()));
    return values;
  }

  /**
   * Finds the first non-deleted row carrying this account and schedule origin. Returns "" when
   * there is none, no permission or a blank account. A missing cursor throws without being
   * wrapped.
   */
  public static String eventId(Context context, String account, String scheduleId) {
    if (!permitted(context) || account == null || account.isBlank()) return "";
    try (var cursor =
        context
            .getContentResolver()
            .query(
                CalendarContract.Events.CONTENT_URI,
                new String[] {CalendarContract.Events._ID},
                CalendarContract.Events.CUSTOM_APP_URI
                    + "=? AND "
                    + CalendarContract.Events.DELETED
                    + "=0",
                new String[] {CalendarSyncPolicy.eventOrigin(account, scheduleId)},
                null)) {
      if (cursor == null) {
        throw new IllegalStateException("calendar provider returned no event cursor");
      }
      return cursor.moveToFirst() ? cursor.getString(0) : "";
    }
  }

  /**
   * Deletes a schedule's device row, found the same way as in push, and marks its baseline
   * deleted. A read-only link keeps the row and rewrites the existing baseline. When no row is
   * known, an existing record is still marked deleted. Failures are wrapped as "remove calendar
   * event failed".
   */
  public static void remove(Context context, String scheduleId) {
    if (!permitted(context) || scheduleId == null || scheduleId.isBlank()) return;
    var session = new SessionStore(context);
    var account = session.accountId();
    if (account.isBlank()) return;
    CalendarLinkMigration.apply(context, account);
    try {
      var states = new CalendarEventStore(session);
      var links = states.links();
      if (links == null) {
        links = session.api().deviceCalendarLinks();
        states.links(links);
      }
      var link =
          links.stream().filter(item -> scheduleId.equals(item.scheduleId())).findFirst().orElse(null);
      var record = states.read(scheduleId);
      var eventId = eventId(context, account, scheduleId);
      if (eventId.isBlank()) {
        eventId = record == null || record.eventId().isBlank() ? "" : record.eventId();
        if (eventId.isBlank() && link != null) eventId = link.eventId();
      }
      if (link != null && !link.writable()) {
        if (record != null) states.baseline(scheduleId, record.baseline());
        return;
      }
      if (eventId != null && !eventId.isBlank()) {
        var calendarId =
            link == null
                ? (record == null ? "" : record.calendarExternalId())
                : link.calendarExternalId();
        // The delete is limited to the linked or bound calendar when one is known. The number of
        // deleted rows is not checked.
        var where = CalendarContract.Events._ID + "=?";
        var args = new String[] {eventId};
        if (!calendarId.isBlank()) {
          where += " AND " + CalendarContract.Events.CALENDAR_ID + "=?";
          args = new String[] {eventId, calendarId};
        }
        context.getContentResolver().delete(CalendarContract.Events.CONTENT_URI, where, args);
        states.baseline(scheduleId, deletedValues());
        // A schedule known only through its link gets a binding here, so pullOwned tracks it
        // afterwards.
        if (record == null && link != null) {
          states.bind(scheduleId, link.calendarExternalId(), eventId);
        }
        return;
      }
      if (record != null) {
        states.baseline(scheduleId, deletedValues());
      }
    } catch (Exception error) {
      throw new IllegalStateException("remove calendar event failed", error);
    }
  }

  /**
   * Both window ends are inclusive and apply to DTSTART only, so an event that started earlier but
   * is still running is left out.
   */
  private static List<JSONObject> events(Context context, long calendarId, long from, long to) {
    return readEvents(
        context,
        CalendarContract.Events.CALENDAR_ID
            + "=? AND "
            + CalendarContract.Events.DTSTART
            + ">=? AND "
            + CalendarContract.Events.DTSTART
            + "<=? AND "
            + CalendarContract.Events.DELETED
            + "=0",
        new String[] {String.valueOf(calendarId), String.valueOf(from), String.valueOf(to)});
  }

  /**
   * Reads provider rows in DTSTART order into JSON with the projection indices below. A null title
   * and text columns become "", a null end becomes JSON NULL, and all-day times are moved into the
   * account zone. Any failure is wrapped as "query calendar events failed".
   */
  private static List<JSONObject> readEvents(Context context, String selection, String[] arguments) {
    var values = new ArrayList<JSONObject>();
    var projection =
        new String[] {
          CalendarContract.Events._ID,
          CalendarContract.Events.TITLE,
          CalendarContract.Events.DTSTART,
          CalendarContract.Events.DTEND,
          CalendarContract.Events.DESCRIPTION,
          CalendarContract.Events.EVENT_LOCATION,
          CalendarContract.Events.CUSTOM_APP_URI,
          CalendarContract.Events.CALENDAR_ID,
          CalendarContract.Events.ALL_DAY
        };
    try (var cursor =
        context
            .getContentResolver()
            .query(
                CalendarContract.Events.CONTENT_URI,
                projection,
                selection,
                arguments,
                CalendarContract.Events.DTSTART + " asc")) {
      if (cursor == null) {
        throw new IllegalStateException("calendar provider returned no event cursor");
      }
      while (cursor.moveToNext()) {
        var allDay = cursor.getInt(8) != 0;
        var zone = AccountZones.of(new SessionStore(context));
        var event =
            new JSONObject()
                .put("id", cursor.getString(0))
                .put("title", cursor.getString(1) == null ? "" : cursor.getString(1))
                .put("start", localCalendarTime(cursor.getLong(2), allDay, zone))
                .put(
                    "end",
                    cursor.isNull(3)
                        ? JSONObject.NULL
                        : localCalendarTime(cursor.getLong(3), allDay, zone))
                .put("detail", cursor.isNull(4) ? "" : cursor.getString(4))
                .put("location", cursor.isNull(5) ? "" : cursor.getString(5))
                .put("appUri", cursor.isNull(6) ? "" : cursor.getString(6))
                .put("calendarId", cursor.getString(7));
        values.add(event.put("allDay", cursor.getInt(8) != 0));
      }
    } catch (Exception error) {
      throw new IllegalStateException("query calendar events failed", error);
    }
    return values;
  }

  /**
   * All-day provider values are UTC midnights; they become midnight of the same date in the
   * account zone. Example: 00:00 UTC on a date, with zone UTC+8, gives 16:00 UTC the day before.
   * Timed values pass through unchanged.
   */
  private static long localCalendarTime(long value, boolean allDay, ZoneId zone) {
    return allDay
        ? Instant.ofEpochMilli(value)
            .atZone(ZoneOffset.UTC)
            .toLocalDate()
            .atStartOfDay(zone)
            .toInstant()
            .toEpochMilli()
        : value;
  }

  /**
   * Requires a non-blank String and returns it trimmed. A missing value and a wrong type give
   * different IllegalStateException messages.
   */
  private static String requiredText(JSONObject value, String key, String owner) {
    if (value == null || !value.has(key) || value.isNull(key)) {
      throw new IllegalStateException(owner + " is missing " + key);
    }
    Object raw = value.opt(key);
    if (!(raw instanceof String) || ((String) raw).trim().isBlank()) {
      throw new IllegalStateException(owner + " has invalid " + key);
    }
    return ((String) raw).trim();
  }

  /**
   * Checks caller input, so a blank value is an IllegalArgumentException.
   */
  private static String requiredText(String value, String owner) {
    if (value == null || value.isBlank()) {
      throw new IllegalArgumentException(owner + " is required");
    }
    return value.trim();
  }

  /**
   * A missing or null key gives "", but a present non-String value throws.
   */
  private static String optionalText(JSONObject value, String key, String owner) {
    if (value == null || !value.has(key) || value.isNull(key)) return "";
    Object raw = value.opt(key);
    if (!(raw instanceof String)) {
      throw new IllegalStateException(owner + " has invalid " + key);
    }
    return ((String) raw).trim();
  }

  /**
   * Only an actual Boolean is accepted; strings such as "true" throw.
   */
  private static boolean requiredBoolean(JSONObject value, String key, String owner) {
    Object raw = value == null ? null : value.opt(key);
    if (!(raw instanceof Boolean)) {
      throw new IllegalStateException(owner + " has invalid " + key);
    }
    return (Boolean) raw;
  }

  /**
   * Accepts any Number that is an exact whole value within long range. Example: 2.0 gives 2, while
   * 1.5 or NaN throws IllegalStateException.
   */
  private static long requiredLong(JSONObject value, String key, String owner) {
    Object raw = value == null ? null : value.opt(key);
    if (!(raw instanceof Number)) {
      throw new IllegalStateException(owner + " has invalid " + key);
    }
    try {
      return new BigDecimal(((Number) raw).toString()).longValueExact();
    } catch (ArithmeticException | NumberFormatException error) {
      throw new IllegalStateException(owner + " has invalid " + key, error);
    }
  }

  /**
   * Checked exception carrying the schedule id and the server copy that resolveConflict uses. Its
   * message is a fixed user-facing text whatever the cause.
   */
  public static final class Conflict extends Exception {
    public final String scheduleId;
    public final ScheduleDto cloud;

    private Conflict(String scheduleId, ScheduleDto cloud, Throwable cause) {
      super("日程已在其他位置修改，本机内容已保留", cause);
      this.scheduleId = scheduleId;
      this.cloud = cloud;
    }
  }
}
