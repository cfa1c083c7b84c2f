/*
 * Decides which controls a clarification action card can offer and turns the user's choice back
 * into readable text. followUpDelays offers preset minute delays only for an undated FOLLOW_UP
 * start field. timeChoices builds preset clock times on a field's suggested date that still lie in
 * the future. selectable judges one field; hasControls and selectableFields apply that test across
 * cards, and spokenSelection reuses it to describe the chosen field values. All methods are static
 * and keep no state.
 */
package com.cyrotor.secretary.assistant;

import com.cyrotor.secretary.shared.ProductDefaults;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/** Derives the selectable controls of clarification action cards. */
public final class ClarificationControlPolicy {
  /**
   * As built by timeChoices, label is the local clock as "HH:mm" and value is the matching UTC
   * instant in Instant.toString form.
   */
  public record TimeChoice(String label, String value) {}

  private ClarificationControlPolicy() {}

  public static List<Integer> followUpDelays(AssistantActionCardDto.Field field) {
    // Only an undated field gets delays here, so a dated field gets an empty list and its choices
    // come from timeChoices instead.
    return field != null && "DATE_TIME".equals(field.controlType())
        && "FOLLOW_UP".equals(field.actionType())
        && "startAt".equals(field.id()) && field.suggestedDate().isBlank()
        ? ProductDefaults.FOLLOW_UP_QUICK_DELAY_MINUTES
        : List.of();
  }

  /**
   * Each preset time is placed on the suggested date in the given zone, and any that is not after
   * now is dropped; for example, a candidate of 09:00 on today's date is dropped at 10:00, and
   * 18:00 in a UTC+8 zone yields label "18:00" with a value ending "T10:00:00Z".
   */
  public static List<TimeChoice> timeChoices(
      AssistantActionCardDto.Field field, ZoneId zone, Instant now) {
    // Any control type other than DATE_TIME, DATE included, gets no quick times.
    if (field == null || !"DATE_TIME".equals(field.controlType())
        || field.suggestedDate().isBlank()) return List.of();
    final LocalDate date;
    try {
      // The suggested date must be in ISO yyyy-MM-dd form; an unparsable date yields no choices
      // instead of an error.
      date = LocalDate.parse(field.suggestedDate());
    } catch (DateTimeParseException ignored) {
      return List.of();
    }
    // App constants only create candidates; every emitted clock belongs to the contract date.
    return ProductDefaults.CLARIFICATION_QUICK_TIMES.stream()
        .map(time -> date.atTime(time).atZone(zone))
        .filter(time -> time.toInstant().isAfter(now))
        .map(time -> new TimeChoice(
            time.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm")),
            time.toInstant().toString()))
        .toList();
  }

  /**
   * Null cards are skipped; an option counts only when both its label and its ref are non-blank.
   */
  public static boolean hasControls(List<AssistantActionCardDto> cards) {
    if (cards == null) return false;
    for (AssistantActionCardDto card : cards) {
      if (card == null) continue;
      if (card.options().stream().anyMatch(option -> option != null
          && !option.label().isBlank() && !option.ref().isBlank())) return true;
      if (card.fields().stream().anyMatch(ClarificationControlPolicy::selectable)) return true;
    }
    return false;
  }

  public static List<AssistantActionCardDto.Field> selectableFields(
      AssistantActionCardDto card) {
    if (card == null) return List.of();
    return card.fields().stream().filter(ClarificationControlPolicy::selectable).toList();
  }

  /**
   * DATE_TIME and DATE fields need only an id and a label. ENUM fields need two parallel, equal,
   * non-empty lists of non-blank values, because spokenSelection maps the id at index i to the
   * label at index i.
   */
  public static boolean selectable(AssistantActionCardDto.Field field) {
    if (field == null || field.id().isBlank() || field.label().isBlank()) return false;
    if ("DATE_TIME".equals(field.controlType()) || "DATE".equals(field.controlType())) return true;
    return "ENUM".equals(field.controlType())
        && !field.options().isEmpty()
        && field.options().size() == field.optionIds().size()
        && field.options().stream().allMatch(value -> value != null && !value.isBlank())
        && field.optionIds().stream().allMatch(value -> value != null && !value.isBlank());
  }

  /**
   * Text describing the selected option, or the selected field values with their option labels
   * where one matches.
   */
  public static String spokenSelection(List<AssistantActionCardDto> cards, String selectedRef,
      Map<String, String> fieldOverrides) {
    if (cards == null) return "";
    String ref = selectedRef == null ? "" : selectedRef.trim();
    // A matching option ref takes priority: the label of the first option with that trimmed ref is
    // returned, and field overrides are not consulted.
    if (!ref.isBlank()) {
      for (AssistantActionCardDto card : cards) {
        for (AssistantActionCardDto.Option option : card.options()) {
          if (ref.equals(option.ref())) return option.label();
        }
      }
    }
    if (fieldOverrides == null || fieldOverrides.isEmpty()) return "";
    // The insertion-ordered set keeps card and field order and collapses identical "label：value"
    // pairs that repeat across cards.
    LinkedHashSet<String> selected = new LinkedHashSet<>();
    for (AssistantActionCardDto card : cards) {
      for (AssistantActionCardDto.Field field : selectableFields(card)) {
        // Override keys are qualified by action when one is set; for example, actionId "a1" and id
        // "startAt" give "a1.startAt", and an empty actionId gives just "startAt".
        String key = field.actionId().isBlank() ? field.id()
            : field.actionId() + "." + field.id();
        String raw = fieldOverrides.get(key);
        if (raw == null || raw.isBlank()) continue;
        String value = raw;
        // An ENUM id is swapped for the label at the same index; a value with no matching id, such
        // as a date-time, is spoken as given.
        for (int i = 0; i < field.optionIds().size(); i++) {
          if (raw.equals(field.optionIds().get(i))) {
            value = field.options().get(i);
            break;
          }
        }
        selected.add(field.label() + "：" + value);
      }
    }
    // Pairs are joined with a full-width semicolon, for example "Time：09:00；Place：Office".
    return String.join("；", selected);
  }
}
