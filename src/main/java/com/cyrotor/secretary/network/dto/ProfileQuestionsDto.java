/*
 * Decodes a JSON object that holds at most three profile questions, each with an id, a prompt and
 * 2 to 6 distinct option labels. decode checks the allowed keys on the outer object and on each
 * row, collects the trimmed option labels, and passes them to Question. Question's compact
 * constructor enforces the label rules and trims all text. Its IllegalArgumentException is
 * rethrown as IllegalStateException carrying the row index, and the result holds an immutable
 * list.
 */
package com.cyrotor.secretary.network.dto;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProfileQuestionsDto {

    public record Question(
            String id,
            String prompt,
            List<String> options
    ) {
        /**
         * The checks run on the values as given, and trimming happens afterwards. toList gives an
         * unmodifiable options list.
         */
        public Question {
            if (id == null || id.isBlank() || prompt == null || prompt.isBlank()) {
                throw new IllegalArgumentException("profile question id and prompt are required");
            }
            // Option counts of 2 through 6 inclusive pass. Distinctness compares a HashSet's size
            // with the list size: ["Yes", "Yes"] gives 1 against 2 and is rejected, while "Yes"
            // and "yes" count as distinct.
            if (options == null || options.size() < 2 || options.size() > 6
                    || options.stream().anyMatch(option -> option == null || option.isBlank())
                    || new HashSet<>(options).size() != options.size()) {
                throw new IllegalArgumentException("profile question options must be 2 to 6 distinct labels");
            }
            id = id.trim();
            prompt = prompt.trim();
            options = options.stream().map(String::trim).toList();
        }
    }

    private static final Set<String> FIELDS = Set.of("questions");
    private final List<Question> questions;

    private ProfileQuestionsDto(List<Question> questions) {
        // Copying makes the held list immutable and independent of the builder list in decode.
        this.questions = List.copyOf(questions);
    }

    public static ProfileQuestionsDto decode(JSONObject value) {
        if (value == null) {
            throw new IllegalStateException("profile questions response is missing");
        }
        Iterator<String> fields = value.keys();
        while (fields.hasNext()) {
            String field = fields.next();
            if (!FIELDS.contains(field)) {
                throw new IllegalStateException("profile questions contain an unknown field: " + field);
            }
        }
        // optJSONArray returns null both when the key is missing and when the value is not an
        // array.
        JSONArray rows = value.optJSONArray("questions");
        if (rows == null) {
            throw new IllegalStateException("profile questions field is missing or invalid");
        }
        // An empty array is accepted, so a result may hold zero questions.
        if (rows.length() > 3) {
            throw new IllegalStateException("profile questions contain too many rows");
        }
        List<Question> questions = new ArrayList<>(rows.length());
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.optJSONObject(index);
            if (row == null) {
                throw new IllegalStateException("profile questions contain an invalid row at " + index);
            }
            // The key check is per row, so an extra key in any row rejects the whole response.
            Set<String> rowFields = Set.of("id", "prompt", "options");
            Iterator<String> rowKeys = row.keys();
            while (rowKeys.hasNext()) {
                String field = rowKeys.next();
                if (!rowFields.contains(field)) {
                    throw new IllegalStateException("profile question contains an unknown field: " + field);
                }
            }
            JSONArray options = row.optJSONArray("options");
            if (options == null) {
                throw new IllegalStateException("profile question options are missing");
            }
            List<String> labels = new ArrayList<>(options.length());
            for (int option = 0; option < options.length(); option++) {
                Object raw = options.opt(option);
                // Non-string or blank labels are rejected here with the option's index, before
                // Question validates count and distinctness.
                if (!(raw instanceof String label) || label.trim().isEmpty()) {
                    throw new IllegalStateException("profile question option is invalid at " + option);
                }
                labels.add(label.trim());
            }
            // Question reports rule failures as IllegalArgumentException, which is rethrown with
            // the row index. The IllegalStateException from requiredText passes through unwrapped.
            try {
                questions.add(new Question(
                        requiredText(row, "id"),
                        requiredText(row, "prompt"),
                        labels
                ));
            } catch (IllegalArgumentException error) {
                throw new IllegalStateException("profile question is invalid at " + index, error);
            }
        }
        return new ProfileQuestionsDto(questions);
    }

    /**
     * Trims the value, and rejects non-string values as well as text that is empty after trimming.
     */
    private static String requiredText(JSONObject value, String field) {
        Object raw = value.opt(field);
        if (raw instanceof String text && !text.trim().isEmpty()) return text.trim();
        throw new IllegalStateException("profile question field is missing or invalid: " + field);
    }

    public List<Question> questions() {
        return questions;
    }
}
