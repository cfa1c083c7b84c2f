/*
 * Decodes a JSON array of assistant process steps into immutable ProcessStep objects, checking
 * every field strictly and throwing IllegalStateException on the first bad item. Only seq, which
 * must be a positive whole number, and a string phase are required. Missing or JSON-null tool and
 * reasoning become "", and missing or JSON-null numbers and timestamps become null. Two helpers
 * then total output tokens and DECISION durations over a decoded list.
 */
package com.cyrotor.secretary.assistant;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** One strict assistant execution process item. */
public final class ProcessStep {
    /**
     * Always positive and whole, but its order and uniqueness across steps are not checked.
     */
    public final int seq;
    public final String phase;
    @NonNull public final String tool;
    @NonNull public final String reasoning;
    /**
     * Null means the field was missing or JSON null in the source, never a parse failure.
     */
    @Nullable public final Long inputTokens;
    @Nullable public final Long outputTokens;
    @Nullable public final Instant createdAt;
    @Nullable public final Long durationMillis;

    private ProcessStep(int seq, String phase, @NonNull String tool, @NonNull String reasoning,
            @Nullable Long inputTokens, @Nullable Long outputTokens, @Nullable Instant createdAt,
            @Nullable Long durationMillis) {
        this.seq = seq;
        this.phase = phase;
        this.tool = tool;
        this.reasoning = reasoning;
        this.inputTokens = inputTokens;
        this.outputTokens = outputTokens;
        this.createdAt = createdAt;
        this.durationMillis = durationMillis;
    }

    /**
     * A null array throws, and an empty array gives an empty list.
     */
    public static List<ProcessStep> decodeList(@Nullable JSONArray values) {
        if (values == null) throw new IllegalStateException("assistant process steps are invalid");
        var result = new ArrayList<ProcessStep>();
        for (int index = 0; index < values.length(); index++) {
            var item = values.optJSONObject(index);
            if (item == null) throw new IllegalStateException("assistant process step is invalid");
            var rawSequence = item.opt("seq");
            var sequence = rawSequence instanceof Number number ? number : null;
            // For example, 3 is accepted, while 2.5 fails because it differs from its int value 2,
            // 0 and -1 fail, and a value beyond int range fails because intValue() no longer
            // matches.
            if (sequence == null || !Double.isFinite(sequence.doubleValue())
                    || sequence.doubleValue() != sequence.intValue() || sequence.intValue() <= 0) {
                throw new IllegalStateException("assistant process step sequence is invalid");
            }
            var phase = requiredText(item, "phase");
            var tool = optionalText(item, "tool");
            var reasoning = optionalText(item, "reasoning");
            var inputTokens = optionalNonNegativeLong(item, "inputTokens");
            var outputTokens = optionalNonNegativeLong(item, "outputTokens");
            var createdAt = optionalInstant(item, "createdAt");
            var durationMillis = optionalNonNegativeLong(item, "durationMillis");
            result.add(new ProcessStep(sequence.intValue(), phase, tool, reasoning,
                    inputTokens, outputTokens, createdAt, durationMillis));
        }
        return List.copyOf(result);
    }

    /** Sums the output tokens of the steps that report them. */
    public static long totalTokens(List<ProcessStep> steps) {
        long total = 0;
        for (var step : steps) {
            if (step.outputTokens != null) total += step.outputTokens;
        }
        return total;
    }

    /**
     * Sums the durations of DECISION steps without clamping or saturating. An unmeasured decision makes the total
     * unmeasured.
     */
    @Nullable
    public static Long totalDurationMillis(@Nullable List<ProcessStep> steps) {
        if (steps == null || steps.isEmpty()) return null;
        long total = 0;
        boolean modelRequest = false;
        for (var step : steps) {
            if (!"DECISION".equals(step.phase)) continue;
            modelRequest = true;
            if (step.durationMillis == null) return null;
            total = Math.addExact(total, step.durationMillis);
        }
        return modelRequest ? total : null;
    }

    /**
     * A missing or JSON-null field throws, but an empty string is accepted.
     */
    private static String requiredText(JSONObject item, String field) {
        var value = item.opt(field);
        if (value instanceof String text) return text;
        throw new IllegalStateException("assistant process step field is invalid: " + field);
    }

    @NonNull
    private static String optionalText(JSONObject item, String field) {
        if (!item.has(field) || item.isNull(field)) return "";
        var value = item.opt(field);
        if (value instanceof String string) return string;
        throw new IllegalStateException("assistant process step field is invalid: " + field);
    }

    @Nullable
    private static Long optionalNonNegativeLong(JSONObject item, String field) {
        if (!item.has(field) || item.isNull(field)) return null;
        var value = item.opt(field);
        if (!(value instanceof Number number) || !Double.isFinite(number.doubleValue())
                || number.doubleValue() != number.longValue() || number.longValue() < 0) {
            throw new IllegalStateException("assistant process step field is invalid: " + field);
        }
        return number.longValue();
    }

    @Nullable
    private static Instant optionalInstant(JSONObject item, String field) {
        if (!item.has(field) || item.isNull(field)) return null;
        var value = item.opt(field);
        if (!(value instanceof String string)) {
            throw new IllegalStateException("assistant process step field is invalid: " + field);
        }
        try {
            return Instant.parse(string);
        } catch (RuntimeException error) {
            throw new IllegalStateException("assistant process step field is invalid: " + field, error);
        }
    }
}
