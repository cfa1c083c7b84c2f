/*
 * Decodes one calendar day from a response into a date and a flat list of entries, and lets client
 * code build schedule entries in the same shape. decode requires the top-level object to hold
 * exactly the five known keys and checks the date against the requested one. It then passes each
 * of the four arrays to its own decoder, and all of them append to one shared list in the order
 * schedules, matters, expiries, occasions. Each row decoder rethrows any failure as
 * IllegalStateException naming the array and row index, so one bad row rejects the whole day.
 */
package com.cyrotor.secretary.network.dto;

import com.cyrotor.secretary.reminder.LocalScheduleStatus;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CalendarDayDto {
  /**
   * This set is both the allowed and the required key set: decode rejects any key not in it and
   * any member missing from it.
   */
  private static final Set<String> FIELDS =
      Set.of("date", "schedules", "matters", "expiries", "occasions");

  private final LocalDate date;
  private final List<Entry> entries;

  private CalendarDayDto(LocalDate date, List<Entry> entries) {
    this.date = date;
    // List.copyOf makes the entries unmodifiable, so callers of entries() cannot change the list.
    this.entries = List.copyOf(entries);
  }

  /**
   * requestedDate may be null, which skips the match check; zone may not be null, since matter and
   * occasion dates are turned into instants with it.
   */
  public static CalendarDayDto decode(
      JSONObject value, LocalDate requestedDate, ZoneId zone) {
    if (value == null)
      throw new IllegalStateException("calendar day response is missing");
    if (zone == null)
      throw new IllegalArgumentException("calendar day zone is required");
    // Unknown keys are checked before missing ones, so a response with both problems reports the
    // unknown key.
    Iterator<String> keys = value.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      if (!FIELDS.contains(key))
        throw new IllegalStateException("calendar day has an unknown field: " + key);
    }
    // has() is true for a key holding JSON null, so presence here does not mean a usable value;
    // the typed readers below reject such values.
    for (String field : FIELDS)
      if (!value.has(field))
        throw new IllegalStateException("calendar day is missing field: " + field);

    LocalDate date;
    try {
      // requiredText trims before parsing; a missing date and a malformed one are both reported as
      // invalid, with the cause attached.
      date = LocalDate.parse(requiredText(value, "date"));
    } catch (RuntimeException error) {
      throw new IllegalStateException("calendar day date is invalid", error);
    }
    if (requestedDate != null && !requestedDate.equals(date))
      throw new IllegalStateException(
          "calendar day date does not match request");
    // Entries are grouped by source array, not sorted by time.
    List<Entry> entries = new ArrayList<>();
    decodeSchedules(requiredArray(value, "schedules"), entries);
    decodeMatters(requiredArray(value, "matters"), zone, entries);
    decodeExpiries(requiredArray(value, "expiries"), entries);
    decodeOccasions(requiredArray(value, "occasions"), zone, entries);
    return new CalendarDayDto(date, entries);
  }

  private static void decodeSchedules(JSONArray rows, List<Entry> entries) {
    for (int i = 0; i < rows.length(); i++) {
      try {
        JSONObject row = row(rows, i, "schedules");
        ScheduleDto schedule = ScheduleDto.decode(row);
        // A calendar entry needs a start to be placed on the day, so a schedule without one
        // rejects the row.
        if (schedule.startAt() == null)
          throw new IllegalStateException("calendar schedule startAt is missing");
        entries.add(new Entry(
            schedule.id(),
            schedule.title(),
            schedule.startAt(),
            Kind.SCHEDULE,
            schedule.status(),
            null,
            false,
            schedule.sourceText(),
            false));
      } catch (RuntimeException error) {
        throw new IllegalStateException(
            "calendar day schedules contain an invalid row at " + i, error);
      }
    }
  }

  private static void decodeMatters(
      JSONArray rows, ZoneId zone, List<Entry> entries) {
    Set<String> fields = Set.of("id", "title", "dueAt", "dueDate");
    for (int i = 0; i < rows.length(); i++) {
      try {
        JSONObject row = row(rows, i, "matters");
        ResponseFields.require(row, fields, Set.of("dueAt", "dueDate"), "calendar matter");
        // isNull is true for an absent key as well as for JSON null, so a row may omit either
        // deadline field here.
        String dueDate = nullableText(row, "dueDate");
        // Exactly one of dueDate and dueAt must be set: a dueDate string with a null dueAt, or the
        // reverse, passes; both null or both set throws.
        if ((dueDate == null) == row.isNull("dueAt"))
          throw new IllegalStateException("calendar matter deadline precision is invalid");
        // A date-only deadline becomes the start of that day in zone, and atStartOfDay moves to
        // the first valid time when midnight is skipped; a timed deadline is parsed as an ISO
        // instant.
        Instant date =
            dueDate == null
                ? requiredInstant(row, "dueAt")
                : LocalDate.parse(dueDate).atStartOfDay(zone).toInstant();
        entries.add(new Entry(
            requiredText(row, "id"),
            requiredText(row, "title"),
            date,
            Kind.MATTER,
            null,
            null,
            dueDate != null,
            null,
            false));
      } catch (RuntimeException error) {
        throw new IllegalStateException(
            "calendar day matters contain an invalid row at " + i,
            error);
      }
    }
  }

  private static void decodeExpiries(
      JSONArray rows, List<Entry> entries) {
    Set<String> fields = Set.of("id", "title", "dueAt", "status");
    for (int i = 0; i < rows.length(); i++) {
      try {
        JSONObject row = row(rows, i, "expiries");
        // Unlike matters, expiries go through the local check, which demands exactly these four
        // keys.
        requireFields(row, fields, "calendar expiry");
        ExpiryDto.Status status = ExpiryDto.Status.require(requiredText(row, "status"));
        entries.add(new Entry(
            requiredText(row, "id"),
            requiredText(row, "title"),
            requiredInstant(row, "dueAt"),
            Kind.EXPIRY,
            null,
            status,
            false,
            null,
            false));
      } catch (RuntimeException error) {
        throw new IllegalStateException(
            "calendar day expiries contain an invalid row at " + i,
            error);
      }
    }
  }

  private static void decodeOccasions(
      JSONArray rows, ZoneId zone, List<Entry> entries) {
    Set<String> fields =
        Set.of("id", "label", "personName", "date", "calendarType");
    for (int i = 0; i < rows.length(); i++) {
      try {
        JSONObject row = row(rows, i, "occasions");
        ResponseFields.require(row, fields, Set.of("personName"), "calendar occasion");
        String label = requiredText(row, "label");
        String person = nullableText(row, "personName");
        // A null or blank personName leaves the label alone; otherwise the two are joined with a
        // middle dot, so label X with personName Y gives "X · Y".
        String title = person == null || person.isBlank()
            ? label
            : label + " \u00b7 " + person;
        // Occasions are always all-day and are placed at the start of their date in zone.
        LocalDate date = LocalDate.parse(requiredText(row, "date"));
        // Validated only; the entry does not keep the calendar type.
        enumValue(
            CalendarType.class, requiredText(row, "calendarType"), "calendarType");
        entries.add(new Entry(
            requiredText(row, "id"),
            title,
            date.atStartOfDay(zone).toInstant(),
            Kind.OCCASION,
            null,
            null,
            true,
            null,
            false));
      } catch (RuntimeException error) {
        throw new IllegalStateException(
            "calendar day occasions contain an invalid row at " + i,
            error);
      }
    }
  }

  /**
   * Applies the same exact-key rule that decode uses for the top level, with label prefixed to the
   * messages.
   */
  private static void requireFields(
      JSONObject value, Set<String> fields, String label) {
    Iterator<String> keys = value.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      if (!fields.contains(key))
        throw new IllegalStateException(label + " contains an unknown field: " + key);
    }
    for (String field : fields)
      if (!value.has(field))
        throw new IllegalStateException(label + " is missing field: " + field);
  }

  private static JSONArray requiredArray(JSONObject value, String field) {
    // optJSONArray returns null both for a missing key and for a non-array value, so both fail
    // here.
    JSONArray rows = value.optJSONArray(field);
    if (rows == null)
      throw new IllegalStateException("calendar day field is not an array: " + field);
    return rows;
  }

  private static JSONObject row(JSONArray rows, int index, String label) {
    // A non-object or out-of-range element yields null and fails; the calling decoder wraps this
    // error with the row index.
    JSONObject value = rows.optJSONObject(index);
    if (value == null)
      throw new IllegalStateException("calendar day " + label + " row is invalid");
    return value;
  }

  private static String requiredText(JSONObject value, String field) {
    Object raw = value.opt(field);
    // Only a String with non-whitespace content passes, and it is returned trimmed, while
    // nullableText returns text untouched.
    if (raw instanceof String text && !text.trim().isEmpty())
      return text.trim();
    throw new IllegalStateException("calendar day field is missing or invalid: " + field);
  }

  private static String nullableText(JSONObject value, String field) {
    // Absent keys and JSON null both map to null; any other non-string value, such as a number,
    // throws.
    if (value.isNull(field))
      return null;
    Object raw = value.opt(field);
    if (raw instanceof String text)
      return text;
    throw new IllegalStateException("calendar day field is invalid: " + field);
  }

  private static Instant requiredInstant(JSONObject value, String field) {
    try {
      // Instant.parse needs an ISO-8601 instant with a zone designator such as Z; a missing field
      // is wrapped the same way as a malformed one.
      return Instant.parse(requiredText(value, field));
    } catch (RuntimeException error) {
      throw new IllegalStateException(
          "calendar day timestamp is invalid: " + field, error);
    }
  }

  private static <T extends Enum<T>> T enumValue(Class<T> type, String value, String field) {
    try {
      // Enum.valueOf matches the constant name exactly and case-sensitively, so only SOLAR or
      // LUNAR pass.
      return Enum.valueOf(type, value);
    } catch (IllegalArgumentException error) {
      throw new IllegalStateException("calendar day " + field + " is invalid", error);
    }
  }

  public LocalDate date() {
    return date;
  }

  public List<Entry> entries() {
    return entries;
  }

  public enum Kind {
    SCHEDULE,
    MATTER,
    EXPIRY,
    OCCASION
  }

  public enum CalendarType {
    SOLAR,
    LUNAR
  }

  /**
   * One item placed on the day. scheduleStatus can be non-null only on schedule entries,
   * expiryStatus only on expiries, and sourceText only on schedules. allDay is true for occasions
   * and date-only matters. Decoded entries always have localOnly false; only localSchedule can set
   * it.
   */
  public static final class Entry {
    private final String id;
    private final String title;
    private final Instant startAt;
    private final Kind kind;
    private final LocalScheduleStatus scheduleStatus;
    private final ExpiryDto.Status expiryStatus;
    private final boolean allDay;
    private final String sourceText;
    private final boolean localOnly;

    private Entry(
        String id, String title, Instant startAt, Kind kind,
        LocalScheduleStatus scheduleStatus,
        ExpiryDto.Status expiryStatus, boolean allDay,
        String sourceText, boolean localOnly) {
      this.id = id;
      this.title = title;
      this.startAt = startAt;
      this.kind = kind;
      this.scheduleStatus = scheduleStatus;
      this.expiryStatus = expiryStatus;
      this.allDay = allDay;
      this.sourceText = sourceText;
      this.localOnly = localOnly;
    }

    /**
     * Builds a validated client-side schedule entry; id, title, startAt and
     * status are required.
     */
    public static Entry localSchedule(
        String id, String title, Instant startAt,
        String status, String sourceText, boolean localOnly) {
      // The String arguments resolve to the String overload of required, which also rejects blank
      // text, while startAt uses the generic null check; unlike decoded values, these are not
      // trimmed.
      return new Entry(
          required(id, "local schedule id"),
          required(title, "local schedule title"),
          required(startAt, "local schedule startAt"),
          Kind.SCHEDULE,
          LocalScheduleStatus.require(status, "local schedule status"),
          null,
          false,
          sourceText,
          localOnly);
    }

    public String id() {
      return id;
    }

    public String title() {
      return title;
    }

    public Instant startAt() {
      return startAt;
    }

    public Kind kind() {
      return kind;
    }

    public LocalScheduleStatus scheduleStatus() {
      return scheduleStatus;
    }

    public ExpiryDto.Status expiryStatus() {
      return expiryStatus;
    }

    public boolean allDay() {
      return allDay;
    }

    public String sourceText() {
      return sourceText;
    }

    public boolean localOnly() {
      return localOnly;
    }
  }

  /**
   * These failures are IllegalArgumentException because they come from caller input rather than
   * from a response.
   */
  private static String required(String value, String name) {
    if (value == null || value.isBlank()) {
      throw new IllegalArgumentException(name + " is required");
    }
    return value;
  }

  private static <T> T required(T value, String name) {
    if (value == null) {
      throw new IllegalArgumentException(name + " is required");
    }
    return value;
  }
}
