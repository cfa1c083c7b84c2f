/*
 * Decodes a checklist draft from JSON. It requires a non-blank title string and a non-empty items
 * array whose every element is a non-blank string. Text is kept untrimmed, and the items list is
 * unmodifiable.
 */
package com.cyrotor.secretary.network.dto;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** One checklist draft with a title and at least one item. */
public record ChecklistDraftDto(String title, List<String> items) {
  public static ChecklistDraftDto decode(JSONObject object) {
    Object rawTitle = object.opt("title");
    if (!(rawTitle instanceof String title) || title.isBlank())
      throw new IllegalStateException("checklist draft is incomplete");
    Object rawItems = object.opt("items");
    // A missing, non-array or empty items value all fail with the same message as a bad title.
    if (!(rawItems instanceof JSONArray rows) || rows.length() == 0)
      throw new IllegalStateException("checklist draft is incomplete");
    ArrayList<String> items = new ArrayList<>();
    for (int index = 0; index < rows.length(); index++) {
      Object rawItem = rows.opt(index);
      // Non-string elements such as numbers or nulls are rejected, not converted.
      if (!(rawItem instanceof String item) || item.isBlank())
        throw new IllegalStateException("checklist item is incomplete");
      items.add(item);
    }
    return new ChecklistDraftDto(title, List.copyOf(items));
  }
}
