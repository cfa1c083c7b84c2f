/*
 * Decodes a month of per-day counts from JSON and encodes it back in the same shape. decode
 * accepts only the month and counts keys and parses the month. It then checks that each counts key
 * is a date inside that month and each value is a non-negative whole number. encode reapplies
 * those checks before writing, so its output can be decoded again.
 */
package com.cyrotor.secretary.network.dto;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Day-count snapshot for one calendar month. The month is an explicit field,
 * so an empty month still identifies itself.
 */
public final class CalendarMonthDto {
  /**
   * These are the allowed keys only; month and counts are required by their readers rather than by
   * this set.
   */
  private static final Set<String> FIELDS = Set.of("month", "counts");

  private final YearMonth month;
  private final Map<LocalDate, Integer> counts;

  private CalendarMonthDto(YearMonth month, Map<LocalDate, Integer> counts) {
    this.month = month;
    this.counts = Map.copyOf(counts);
  }

  public static CalendarMonthDto decode(JSONObject value) {
    if (value == null)
      throw new IllegalStateException("calendar month response is missing");
    Iterator<String> keys = value.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      if (!FIELDS.contains(key))
        throw new IllegalStateException(
            "calendar month contains an unknown field: " + key);
    }
    String rawMonth = requiredText(value, "month");
    YearMonth month;
    try {
      // YearMonth.parse expects year and month only, in ISO form, so a full date here fails.
      month = YearMonth.parse(rawMonth);
    } catch (RuntimeException error) {
      throw new IllegalStateException("calendar month value is invalid", error);
    }

    Object rawCountsValue = value.opt("counts");
    if (!(rawCountsValue instanceof JSONObject))
      throw new IllegalStateException("calendar month counts are missing or invalid");
    JSONObject rawCounts = (JSONObject) rawCountsValue;
    Map<LocalDate, Integer> counts = new LinkedHashMap<>();
    Iterator<String> dates = rawCounts.keys();
    while (dates.hasNext()) {
      String rawDate = dates.next();
      LocalDate day;
      try {
        day = LocalDate.parse(rawDate);
      } catch (RuntimeException error) {
        throw new IllegalStateException("calendar month count date is invalid", error);
      }
      // Each counted day must fall inside the decoded month, which keeps the snapshot about a
      // single month.
      if (!YearMonth.from(day).equals(month))
        throw new IllegalStateException(
            "calendar month contains an out-of-range date");
      Object rawCount = rawCounts.opt(rawDate);
      // The count must be a JSON number equal to its int value and not negative: 3 and 3.0 give 3,
      // 2.5 fails because it differs from 2, and -1 fails the sign check. A value outside the int
      // range no longer equals its int conversion and also fails.
      if (!(rawCount instanceof Number)
          || ((Number) rawCount).doubleValue() != ((Number) rawCount).intValue()
          || ((Number) rawCount).intValue() < 0)
        throw new IllegalStateException("calendar month contains an invalid count");
      counts.put(day, ((Number) rawCount).intValue());
    }
    return new CalendarMonthDto(month, counts);
  }

  /** Encodes this snapshot in the same shape that {@link #decode} reads. */
  public JSONObject encode() {
    try {
      JSONObject encodedCounts = new JSONObject();
      for (Map.Entry<LocalDate, Integer> entry : counts.entrySet()) {
        // Rechecks the decode rules, throwing instead of writing a snapshot that decode would
        // reject.
        if (!YearMonth.from(entry.getKey()).equals(month)
            || entry.getValue() == null || entry.getValue() < 0) {
          throw new IllegalStateException("calendar month snapshot is invalid");
        }
        // Keys are written with LocalDate.toString, the same ISO form that decode parses.
        encodedCounts.put(entry.getKey().toString(), entry.getValue());
      }
      return new JSONObject().put("month", month.toString())
          .put("counts", encodedCounts);
    } catch (JSONException error) {
      // org.json's JSONException is unchecked; here it is mapped to IllegalStateException like
      // decode failures.
      throw new IllegalStateException("could not encode calendar month", error);
    }
  }

  private static String requiredText(JSONObject value, String field) {
    Object raw = value.opt(field);
    if (raw instanceof String && !((String) raw).trim().isEmpty())
      return ((String) raw).trim();
    throw new IllegalStateException("calendar month field is missing or invalid: " + field);
  }

  public YearMonth month() {
    return month;
  }

  public Map<LocalDate, Integer> counts() {
    return counts;
  }
}
