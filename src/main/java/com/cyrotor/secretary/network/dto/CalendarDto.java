/*
 * Decodes a provider calendar, or an array of them, from JSON into immutable values. decode
 * rejects unknown keys and reads each field with a typed helper, so every field except externalId
 * must be present and well-formed. decodeList runs decode on each element and tags any failure
 * with its index.
 */
package com.cyrotor.secretary.network.dto;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One calendar of a provider.
 */
public final class CalendarDto {
  /**
   * These are the allowed keys only; decode does not check presence against this set, so
   * externalId may be omitted while any other missing field fails in its reader.
   */
  private static final Set<String> FIELDS = Set.of(
      "id", "name", "writable", "status", "primary", "provider", "externalId");

  private final String id;
  private final String name;
  private final boolean writable;
  private final Status status;
  private final boolean primary;
  private final String provider;
  private final String externalId;

  private CalendarDto(
      String id, String name, boolean writable, Status status,
      boolean primary, String provider, String externalId) {
    this.id = id;
    this.name = name;
    this.writable = writable;
    this.status = status;
    this.primary = primary;
    this.provider = provider;
    this.externalId = externalId;
  }

  public static CalendarDto decode(JSONObject value) {
    if (value == null)
      throw new IllegalStateException("calendar response is missing");
    Iterator<String> keys = value.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      if (!FIELDS.contains(key))
        throw new IllegalStateException(
            "calendar response contains an unknown field: " + key);
    }
    return new CalendarDto(
        requiredText(value, "id"),
        requiredText(value, "name"),
        requiredBoolean(value, "writable"),
        Status.require(requiredText(value, "status")),
        requiredBoolean(value, "primary"),
        requiredText(value, "provider"),
        nullableText(value, "externalId"));
  }

  public static List<CalendarDto> decodeList(JSONArray values) {
    if (values == null)
      throw new IllegalStateException("calendars response is missing");
    List<CalendarDto> calendars = new ArrayList<>(values.length());
    for (int index = 0; index < values.length(); index++) {
      // optJSONObject yields null for a non-object element, and this is reported before decode
      // runs, so that message has no cause attached.
      JSONObject row = values.optJSONObject(index);
      if (row == null)
        throw new IllegalStateException(
            "calendars response contains an invalid row at " + index);
      try {
        // Any decode failure is rethrown with the row index, with the original error kept as the
        // cause.
        calendars.add(decode(row));
      } catch (RuntimeException error) {
        throw new IllegalStateException(
            "calendars response contains an invalid row at " + index, error);
      }
    }
    // The returned list is unmodifiable.
    return List.copyOf(calendars);
  }

  private static String requiredText(JSONObject value, String field) {
    Object raw = value.opt(field);
    if (raw instanceof String && !((String) raw).trim().isEmpty())
      return ((String) raw).trim();
    throw new IllegalStateException("calendar field is missing or invalid: " + field);
  }

  private static String nullableText(JSONObject value, String field) {
    // Absent and JSON null both give null; a string is returned untrimmed, and blank text is kept.
    if (!value.has(field) || value.isNull(field))
      return null;
    Object raw = value.opt(field);
    if (raw instanceof String)
      return (String) raw;
    throw new IllegalStateException("calendar field is invalid: " + field);
  }

  private static boolean requiredBoolean(JSONObject value, String field) {
    Object raw = value.opt(field);
    // Only a JSON boolean passes; strings such as "true" and numbers are rejected.
    if (raw instanceof Boolean)
      return (Boolean) raw;
    throw new IllegalStateException("calendar field is invalid: " + field);
  }

  public String id() {
    return id;
  }

  public String name() {
    return name;
  }

  public boolean writable() {
    return writable;
  }

  public Status status() {
    return status;
  }

  public boolean primary() {
    return primary;
  }

  public String provider() {
    return provider;
  }

  public String externalId() {
    return externalId;
  }

  public enum Status {
    OK,
    FAILED;

    /**
     * Matching is exact and case-sensitive; decode trims the text before passing it here, so
     * surrounding spaces do not cause a failure.
     */
    public static Status require(String value) {
      if (value == null || value.isBlank())
        throw new IllegalStateException("calendar status is missing");
      try {
        return Status.valueOf(value);
      } catch (IllegalArgumentException error) {
        throw new IllegalStateException("calendar status is invalid: " + value, error);
      }
    }
  }
}
