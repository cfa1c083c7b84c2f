/*
 * Decodes and encodes matter records sent as JSON, and rejects any row whose shape differs from
 * the expected one rather than filling in defaults. decode checks the top-level key set and parses
 * status, proactivity and the schedule actions. It confirms that every action belongs to this
 * matter's id, then builds the person id, reference, timeline and message lists through private
 * decoders that share the required and nullable field helpers. The constructor allows at most one
 * of dueAt and dueDate and copies every list so that instances stay immutable. encode writes the
 * same keys back, using explicit JSON nulls for absent optional values.
 */
package com.cyrotor.secretary.network.dto;

import com.cyrotor.secretary.ui.matter.MatterStatusDto;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Immutable matter data with its actions, references, timeline and messages. */
public final class MatterDto {
    /**
     * Every top-level key a matter row may carry. requireKnownFields passes this set to
     * ResponseFields.require, together with the subset of keys that may hold null.
     */
    private static final Set<String> FIELDS = Set.of("id", "title", "goal", "status",
        "statusLabel", "startAt", "dueAt", "dueDate", "constraints", "decisions",
        "nextAction", "sourceText", "pendingChange",
        "proactivity", "archived", "personIds", "actions", "references", "timeline",
        "messages", "updatedAt");

    public enum Proactivity { LOW, NORMAL, IMPORTANT }
    public enum ReferenceType { LIST, WAIT, EXPIRY, NOTE, DECISION, LEDGER, OCCASION }
    public enum MessageRole { USER, ASSISTANT }

    private final String id;
    private final String title;
    private final String statusLabel;
    private final MatterStatusDto status;
    private final String goal;
    private final Instant startAt;
    private final Instant dueAt;
    private final java.time.LocalDate dueDate;
    private final String constraints;
    private final String decisions;
    private final String nextAction;
    private final String sourceText;
    private final String pendingChange;
    private final Proactivity proactivity;
    private final boolean archived;
    private final List<String> personIds;
    private final List<ScheduleDto> actions;
    private final List<Reference> references;
    private final List<TimelineEntry> timeline;
    private final List<Message> messages;
    private final Instant updatedAt;

    private MatterDto(String id, String title, String statusLabel, MatterStatusDto status, String goal,
            Instant startAt,
            Instant dueAt, java.time.LocalDate dueDate, String constraints, String decisions,
            String nextAction, String sourceText, String pendingChange,
            Proactivity proactivity, boolean archived, List<String> personIds,
            List<ScheduleDto> actions, List<Reference> references,
            List<TimelineEntry> timeline, List<Message> messages, Instant updatedAt) {
        this.id = id;
        this.title = title;
        this.statusLabel = statusLabel;
        this.status = status;
        this.goal = goal;
        // A deadline is either an exact instant or a calendar date. Having both throws, while
        // having neither is allowed and means the matter has no deadline.
        if (dueAt != null && dueDate != null) {
            throw new IllegalStateException("matter has conflicting deadline precision");
        }
        this.startAt = startAt;
        this.dueAt = dueAt;
        this.dueDate = dueDate;
        this.constraints = constraints;
        this.decisions = decisions;
        this.nextAction = nextAction;
        this.sourceText = sourceText;
        this.pendingChange = pendingChange;
        this.proactivity = proactivity;
        this.archived = archived;
        // List.copyOf returns unmodifiable lists and throws on null elements, so the accessors can
        // hand these lists out directly.
        this.personIds = List.copyOf(personIds);
        this.actions = List.copyOf(actions);
        this.references = List.copyOf(references);
        this.timeline = List.copyOf(timeline);
        this.messages = List.copyOf(messages);
        this.updatedAt = updatedAt;
    }

    /**
     * Status, proactivity and actions are parsed before id. The parsed id is then needed to check
     * the owner of each action.
     */
    public static MatterDto decode(JSONObject value) {
        requireKnownFields(value);
        MatterStatusDto status = MatterStatusDto.require(requiredToken(value, "status"));
        Proactivity proactivity = requiredEnum(Proactivity.class,
            requiredToken(value, "proactivity"), "proactivity");
        List<ScheduleDto> actions = ScheduleDto.decodeList(value.optJSONArray("actions"));
        String id = requiredText(value, "id");
        // The trimmed id from requiredText must equal each action's matterId exactly, so a
        // schedule tied to any other matter rejects the whole row.
        if (actions.stream().anyMatch(action -> !id.equals(action.matterId()))) {
            throw new IllegalStateException("matter actions contain a schedule for another matter");
        }
        return new MatterDto(id, requiredText(value, "title"),
            requiredText(value, "statusLabel"),
            status, nullableText(value, "goal"), nullableInstant(value, "startAt"),
            nullableInstant(value, "dueAt"), nullableDate(value, "dueDate"),
            nullableText(value, "constraints"),
            nullableText(value, "decisions"), nullableText(value, "nextAction"),
            nullableText(value, "sourceText"),
            nullableText(value, "pendingChange"),
            proactivity, requiredBoolean(value, "archived"), decodeIds(value.optJSONArray("personIds")),
            actions, decodeReferences(value.optJSONArray("references")),
            decodeTimeline(value.optJSONArray("timeline")), decodeMessages(value.optJSONArray("messages")),
            requiredInstant(value, "updatedAt"));
    }

    /**
     * A null array throws, but an empty array decodes to an empty list, unlike the material
     * version decoder.
     */
    public static List<MatterDto> decodeList(JSONArray values) {
        if (values == null) {
            throw new IllegalStateException("matters response is missing");
        }
        List<MatterDto> result = new ArrayList<>(values.length());
        Set<String> seen = new HashSet<>();
        for (int index = 0; index < values.length(); index++) {
            JSONObject row = values.optJSONObject(index);
            if (row == null) {
                throw new IllegalStateException("matters response contains an invalid row at " + index);
            }
            try {
                MatterDto matter = decode(row);
                // Duplicates are compared on trimmed ids, so "m1" and " m1" count as the same
                // matter and the second row fails.
                if (!seen.add(matter.id)) {
                    throw new IllegalStateException("matters response contains duplicate ids");
                }
                result.add(matter);
            } catch (RuntimeException invalid) {
                throw new IllegalStateException("matters response row is invalid at " + index, invalid);
            }
        }
        return List.copyOf(result);
    }

    /**
     * Nulls are rejected up front with IllegalArgumentException because they are caller errors,
     * not bad response data.
     */
    public static JSONArray encodeList(List<MatterDto> values) {
        if (values == null) {
            throw new IllegalArgumentException("matters are required");
        }
        JSONArray result = new JSONArray();
        for (MatterDto value : values) {
            if (value == null) {
                throw new IllegalArgumentException("matters cannot contain null");
            }
            result.put(value.encode());
        }
        return result;
    }

    /**
     * All JSONException failures from the nested puts are rethrown as one IllegalStateException.
     */
    public JSONObject encode() {
        try {
            JSONArray people = new JSONArray();
            for (String personId : personIds) {
                people.put(personId);
            }
            JSONArray actionRows = ScheduleDto.encodeList(actions);
            JSONArray referenceRows = new JSONArray();
            for (Reference ref : references) {
                referenceRows.put(new JSONObject()
                    .put("type", ref.type().name()).put("id", ref.id()).put("title", ref.title()));
            }
            JSONArray timelineRows = new JSONArray();
            for (TimelineEntry entry : timeline) {
                timelineRows.put(new JSONObject().put("id", entry.id()).put("kind", entry.kind())
                    .put("summary", entry.summary()).put("createdAt", entry.createdAt().toString()));
            }
            JSONArray messageRows = new JSONArray();
            for (Message message : messages) {
                // Roles are written in lower case with Locale.ROOT because decodeMessages only
                // accepts the exact strings "user" and "assistant".
                messageRows.put(new JSONObject().put("id", message.id())
                    .put("role", message.role().name().toLowerCase(Locale.ROOT))
                    .put("content", message.content())
                    .put("createdAt", message.createdAt().toString()));
            }
            // In org.json, putting a Java null removes the key, so nullable() writes
            // JSONObject.NULL instead and every optional key stays present in the output.
            return new JSONObject().put("id", id).put("title", title).put("goal", nullable(goal))
                .put("status", status.name()).put("statusLabel", statusLabel)
                .put("startAt", nullable(instant(startAt))).put("dueAt", nullable(instant(dueAt)))
                .put("dueDate", nullable(dueDate == null ? null : dueDate.toString()))
                .put("constraints", nullable(constraints))
                .put("decisions", nullable(decisions)).put("nextAction", nullable(nextAction))
                .put("sourceText", nullable(sourceText)).put("pendingChange", nullable(pendingChange))
                .put("proactivity", proactivity.name()).put("archived", archived)
                .put("personIds", people).put("actions", actionRows)
                .put("references", referenceRows).put("timeline", timelineRows)
                .put("messages", messageRows).put("updatedAt", updatedAt.toString());
        } catch (JSONException failure) {
            throw new IllegalStateException("could not encode matter", failure);
        }
    }

    /**
     * Returns trimmed, non-blank and distinct ids in their original order.
     */
    private static List<String> decodeIds(JSONArray values) {
        if (values == null) {
            throw new IllegalStateException("matter personIds are missing");
        }
        List<String> result = new ArrayList<>(values.length());
        Set<String> seen = new HashSet<>();
        for (int index = 0; index < values.length(); index++) {
            Object raw = values.opt(index);
            // Duplicates are checked after trimming. For example, ["p1", " p1 "] fails on the
            // second entry because its trimmed form "p1" has already been added to seen.
            if (!(raw instanceof String id) || id.trim().isEmpty() || !seen.add(id.trim())) {
                throw new IllegalStateException("matter personIds contain an invalid id");
            }
            result.add(id.trim());
        }
        return List.copyOf(result);
    }

    private static List<Reference> decodeReferences(JSONArray values) {
        if (values == null) {
            throw new IllegalStateException("matter references are missing");
        }
        List<Reference> result = new ArrayList<>(values.length());
        for (int index = 0; index < values.length(); index++) {
            JSONObject row = values.optJSONObject(index);
            if (row == null) {
                throw new IllegalStateException("matter reference is invalid at " + index);
            }
            // References must carry exactly these three keys, with none extra and none missing.
            requireObjectFields(row, Set.of("type", "id", "title"), "matter reference");
            result.add(new Reference(requiredEnum(ReferenceType.class,
                requiredToken(row, "type"), "reference type"), requiredText(row, "id"),
                requiredText(row, "title")));
        }
        return List.copyOf(result);
    }

    private static List<TimelineEntry> decodeTimeline(JSONArray values) {
        if (values == null) {
            throw new IllegalStateException("matter timeline is missing");
        }
        List<TimelineEntry> result = new ArrayList<>(values.length());
        for (int index = 0; index < values.length(); index++) {
            JSONObject row = values.optJSONObject(index);
            if (row == null) {
                throw new IllegalStateException("matter timeline entry is invalid at " + index);
            }
            requireObjectFields(row, Set.of("id", "kind", "summary", "createdAt"),
                "matter timeline entry");
            result.add(new TimelineEntry(requiredText(row, "id"), requiredText(row, "kind"),
                requiredText(row, "summary"), requiredInstant(row, "createdAt")));
        }
        return List.copyOf(result);
    }

    private static List<Message> decodeMessages(JSONArray values) {
        if (values == null) {
            throw new IllegalStateException("matter messages are missing");
        }
        List<Message> result = new ArrayList<>(values.length());
        for (int index = 0; index < values.length(); index++) {
            JSONObject row = values.optJSONObject(index);
            if (row == null) {
                throw new IllegalStateException("matter message is invalid at " + index);
            }
            requireObjectFields(row, Set.of("id", "role", "content", "createdAt"), "matter message");
            String rawRole = requiredToken(row, "role");
            // The wire form of a role is lower case, so "USER" or "User" fails even though the
            // enum constant is USER.
            MessageRole role = switch (rawRole) {
                case "user" -> MessageRole.USER;
                case "assistant" -> MessageRole.ASSISTANT;
                default -> throw new IllegalStateException("invalid matter message role");
            };
            result.add(new Message(requiredText(row, "id"), role, requiredText(row, "content"),
                requiredInstant(row, "createdAt")));
        }
        return List.copyOf(result);
    }

    /**
     * The second set names the keys that nullableText, nullableInstant and nullableDate read and
     * that may therefore be null.
     */
    private static void requireKnownFields(JSONObject value) {
        ResponseFields.require(value, FIELDS, Set.of("goal", "startAt", "dueAt", "dueDate", "constraints",
            "decisions", "nextAction", "sourceText", "pendingChange"), "matter");
    }

    /**
     * Checks both directions: any key outside fields fails, and so does any field that is absent.
     */
    private static void requireObjectFields(JSONObject value, Set<String> fields, String label) {
        if (value == null) {
            throw new IllegalStateException(label + " response is missing");
        }
        Iterator<String> keys = value.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!fields.contains(key)) {
                throw new IllegalStateException(label + " contains an unknown field: " + key);
            }
        }
        for (String field : fields) {
            // JSONObject.has is true for a key holding JSON null, so a present null passes this
            // check and is rejected later by the typed readers, for example requiredText.
            if (!value.has(field)) {
                throw new IllegalStateException(label + " is missing " + field);
            }
        }
    }

    /**
     * Returns the trimmed text. A value that is blank or only spaces, or that is not a string,
     * throws.
     */
    private static String requiredText(JSONObject value, String field) {
        if (value.opt(field) instanceof String text && !text.trim().isEmpty()) {
            return text.trim();
        }
        throw new IllegalStateException("invalid matter " + field);
    }

    /**
     * Unlike requiredText, this does not trim, so enum and role tokens must match exactly. " LOW"
     * would fail in Enum.valueOf.
     */
    private static String requiredToken(JSONObject value, String field) {
        if (value.opt(field) instanceof String raw && !raw.isEmpty()) {
            return raw;
        }
        throw new IllegalStateException("invalid matter " + field);
    }

    /**
     * In org.json, isNull is true both for an absent key and for JSON null. The returned text is
     * neither trimmed nor checked for emptiness, so "" comes back as "".
     */
    private static String nullableText(JSONObject value, String field) {
        if (value.isNull(field)) {
            return null;
        }
        if (!(value.opt(field) instanceof String text)) {
            throw new IllegalStateException("invalid matter " + field);
        }
        return text;
    }

    /**
     * Only a JSON boolean is accepted, so the string "true" or the number 1 throws.
     */
    private static boolean requiredBoolean(JSONObject value, String field) {
        if (value.opt(field) instanceof Boolean result) {
            return result.booleanValue();
        }
        throw new IllegalStateException("invalid matter " + field);
    }

    /**
     * An empty string is not treated as null here. It reaches Instant.parse and fails as an
     * invalid field.
     */
    private static Instant nullableInstant(JSONObject value, String field) {
        String raw = nullableText(value, field);
        if (raw == null) {
            return null;
        }
        try {
            return Instant.parse(raw);
        } catch (RuntimeException invalid) {
            throw new IllegalStateException("invalid matter " + field, invalid);
        }
    }

    /**
     * Expects ISO dates such as 2024-05-01, the same form that LocalDate.toString produces in
     * encode.
     */
    private static java.time.LocalDate nullableDate(JSONObject value, String field) {
        String raw = nullableText(value, field);
        if (raw == null) {
            return null;
        }
        try {
            return java.time.LocalDate.parse(raw);
        } catch (RuntimeException invalid) {
            throw new IllegalStateException("invalid matter " + field, invalid);
        }
    }

    private static Instant requiredInstant(JSONObject value, String field) {
        try {
            return Instant.parse(requiredText(value, field));
        } catch (RuntimeException invalid) {
            throw new IllegalStateException("invalid matter " + field, invalid);
        }
    }

    /**
     * Enum.valueOf is case-sensitive, so "low" throws while "LOW" gives Proactivity.LOW.
     */
    private static <T extends Enum<T>> T requiredEnum(Class<T> type, String raw, String field) {
        try {
            return Enum.valueOf(type, raw);
        } catch (RuntimeException invalid) {
            throw new IllegalStateException("invalid matter " + field, invalid);
        }
    }

    /**
     * Maps null to JSONObject.NULL for the optional string fields in encode.
     */
    private static Object nullable(String value) {
        return value == null ? JSONObject.NULL : value;
    }

    private static String instant(Instant value) {
        return value == null ? null : value.toString();
    }

    public String id() { return id; }
    public String title() { return title; }
    public String statusLabel() { return statusLabel; }
    public MatterStatusDto status() { return status; }
    public String goal() { return goal; }
    public Instant startAt() { return startAt; }
    public Instant dueAt() { return dueAt; }
    public java.time.LocalDate dueDate() { return dueDate; }
    public String nextAction() { return nextAction; }
    public String constraints() { return constraints; }
    public String decisions() { return decisions; }
    public String sourceText() { return sourceText; }
    public String pendingChange() { return pendingChange; }
    public Proactivity proactivity() { return proactivity; }
    public boolean archived() { return archived; }
    public List<String> personIds() { return personIds; }
    public List<ScheduleDto> actions() { return actions; }
    public List<Reference> references() { return references; }
    public List<TimelineEntry> timeline() { return timeline; }
    public List<Message> messages() { return messages; }
    public Instant updatedAt() { return updatedAt; }

    /**
     * Reference, timeline and message rows are decoded with an exact key set and rebuilt in encode
     * with the same keys, except that a message role is written in lower case.
     */
    public record Reference(ReferenceType type, String id, String title) {}
    public record TimelineEntry(String id, String kind, String summary, Instant createdAt) {}
    public record Message(String id, MessageRole role, String content, Instant createdAt) {}
}
