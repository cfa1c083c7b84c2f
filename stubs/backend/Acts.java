/*
 * Part of the app's server stand-in (see SecretaryBackend): the assistant. There is no language
 * model here. An act the app names (type, target, operation, arguments) is applied to the stored
 * records for real; free text sent to the assistant is filed by a plain rule: text with a day or
 * clock time becomes a schedule, an amount of money a ledger entry, anything else a note, and the
 * turn reports what was filed; text said of a material or a rule revises it instead (a "把A改成B"
 * in it is applied), text said in the recurring schedules makes a recurring rule, a private cycle
 * takes the record the text names, and a wait's request for a message or an occasion's for a
 * matter makes a message draft or a matter for that day; text asking to delete (删除/删掉) a record
 * it names waits for the user's confirmation. Every applied change is kept as an operation that
 * can be undone.
 */
package backend;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class Acts {
    private static final Set<String> CONTROL = Set.of("clientOpId", "expectedValues", "expectedVersion",
            "values", "items", "item", "listId", "applyPending", "cancelLinkedTasks", "deleteFacts", "fieldKeys",
            "reminderOffsetsMinutes", "delayMinutes", "stepNumbers", "planVersion", "events", "calendars", "ics", "answers");
    private final Store store;
    private final Api api;

    Acts(Store store, Api api) {
        this.store = store;
        this.api = api;
    }

    void routes() {
        for (String step : new String[]{"prepare", "commit"}) {
            api.on("POST", "/api/v1/assistant/acts/" + step, r -> {
                JSONObject body = r.json();
                String clientOpId = Http.str(body, "clientOpId");
                JSONObject done = clientOpId == null ? null : byClientOp(r.user, clientOpId);
                if (done != null) return done.optJSONObject("turn");
                JSONObject turn = act(r.user, r.required("kind"), Http.str(body, "targetId", "NEW"), r.required("operation"),
                        body.optJSONObject("arguments"), null, null);
                if (clientOpId != null) Http.put(store.get(r.user, "OPERATION", Http.str(turn, "operationId")), "clientOpId", clientOpId);
                return turn;
            });
        }
        api.on("POST", "/api/v1/assistant/jobs", r -> {
            String clientOpId = r.text("clientOpId");
            JSONObject done = clientOpId == null ? null : byClientOp(r.user, clientOpId);
            if (done != null) return job(done);
            String conversation = r.json().optBoolean("startNewConversation") ? null : r.text("conversationId");
            if (conversation == null || conversation.isBlank()) conversation = store.id();
            api.billing.requireQuota(r.user);
            JSONObject turn = say(r.user, r.required("text"), r.text("contextType"), r.text("contextId"), conversation);
            JSONObject operation = store.get(r.user, "OPERATION", Http.str(turn, "operationId"));
            if (clientOpId != null) Http.put(operation, "clientOpId", clientOpId);
            return job(operation);
        });
        api.on("GET", "/api/v1/assistant/jobs/{id}", r -> job(operation(r.user, r.p("id"))));
        api.on("POST", "/api/v1/assistant/jobs/{id}/retry", r -> job(operation(r.user, r.p("id"))));
        api.on("POST", "/api/v1/assistant/jobs/{id}/cancel", r -> {
            operation(r.user, r.p("id"));
            return null;
        });
        api.on("POST", "/api/v1/assistant/jobs/{id}/read", r -> {
            Http.put(operation(r.user, r.p("id")), "read", true);
            return null;
        });
        api.on("GET", "/api/v1/assistant/jobs/{id}/events", r -> {
            operation(r.user, r.p("id"));
            String event = "data: " + Http.obj("id", 1, "round", 0, "kind", "complete", "text", "") + "\n\n";
            return new Http.Bytes("text/event-stream; charset=utf-8", null, event.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        });
        api.on("GET", "/api/v1/assistant/conversations/{id}/jobs", r -> conversation(r.user, r.p("id")));
        api.on("GET", "/api/v1/assistant/conversations/{id}/resume", r ->
                Http.obj("expired", false, "items", conversation(r.user, r.p("id"))));
        api.on("GET", "/api/v1/assistant/follow-ups", r -> Http.obj("quiet", api.quietMode(r.user).optBoolean("quiet"),
                "items", followUps(r.user), "refreshAfterSeconds", 300));
        api.on("GET", "/api/v1/assistant/operations/{id}", r -> operation(r.user, r.p("id")).optJSONObject("turn"));
        api.on("GET", "/api/v1/assistant/contexts/{type}/{id}", r -> context(r.user, r.p("type"), r.p("id")));
        api.on("POST", "/api/v1/assistant/operations/{id}/confirm", r -> job(confirm(r.user, r.p("id"))));
        for (String control : new String[]{"clarify", "note-authorization"}) {
            api.on("POST", "/api/v1/assistant/operations/{id}/" + control, r -> job(operation(r.user, r.p("id"))));
        }
        api.on("POST", "/api/v1/assistant/operations/{id}/reject", r -> settle(r.user, r.p("id"), "已取消"));
        api.on("POST", "/api/v1/assistant/operations/{id}/undo", r -> settle(r.user, r.p("id"), "已撤销"));
        api.on("POST", "/api/v1/assistant/operations/{id}/archive", r -> {
            Http.put(operation(r.user, r.p("id")), "archived", true);
            return null;
        });
        api.on("POST", "/api/v1/assistant/operations/{id}/restore", r -> {
            Http.put(operation(r.user, r.p("id")), "archived", false);
            return null;
        });
        api.on("DELETE", "/api/v1/assistant/operations/{id}", r -> {
            operation(r.user, r.p("id"));
            store.remove(r.user, "OPERATION", r.p("id"));
            return null;
        });
        api.on("POST", "/api/v1/assistant/operations/delete", r -> {
            JSONArray ids = r.json().optJSONArray("operationIds");
            for (int i = 0; ids != null && i < ids.length(); i++) store.remove(r.user, "OPERATION", ids.optString(i));
            return null;
        });
        api.on("GET", "/api/v1/assistant/operations", r -> history(r.user, r.q("page"), "true".equals(r.q("archived")), r.q("filter")));
        api.on("POST", "/api/v1/checklist-drafts/{id}/analysis", r -> {
            JSONArray items = new JSONArray();
            java.util.Set<String> seen = new java.util.LinkedHashSet<>();
            JSONArray raw = r.json().optJSONArray("items");
            for (int i = 0; raw != null && i < raw.length(); i++) {
                for (String part : raw.optString(i).split("[\\n、,，;；]")) if (!part.isBlank()) seen.add(part.trim());
            }
            seen.forEach(items::put);
            String title = Http.str(r.json(), "title", seen.isEmpty() ? "清单" : "清单：" + seen.iterator().next());
            if (items.length() == 0) items.put(title);
            store.col(r.user, "CHECKLIST_DRAFT").put(r.p("id"), Http.obj("id", r.p("id"), "title", title, "items", items));
            JSONObject turn = Http.obj("status", "TALK", "operationId", store.id(), "version", 1,
                    "message", "已整理清单「" + title + "」，共 " + items.length() + " 项", "needConfirm", false, "action", "DRAFT");
            return job(keep(r.user, turn, "整理清单", "整理", new JSONArray(), null, null));
        });
        api.on("GET", "/api/v1/checklist-drafts/{id}", r -> {
            JSONObject draft = store.get(r.user, "CHECKLIST_DRAFT", r.p("id"));
            return Http.obj("title", Http.str(draft, "title"), "items", draft.optJSONArray("items"));
        });
    }

    private JSONObject byClientOp(String user, String clientOpId) {
        for (JSONObject operation : store.all(user, "OPERATION")) {
            if (clientOpId.equals(Http.str(operation, "clientOpId"))) return operation;
        }
        return null;
    }

    private JSONObject operation(String user, String id) {
        JSONObject found = store.find(user, "OPERATION", id);
        if (found == null) found = store.find(user, "CONTEXT", id);
        if (found == null) throw new Http.Fail(404, "OPERATION_NOT_FOUND", "找不到这项操作");
        return found;
    }

    private JSONArray conversation(String user, String conversationId) {
        JSONArray jobs = new JSONArray();
        for (JSONObject operation : store.all(user, "OPERATION")) {
            if (conversationId.equals(Http.str(operation, "conversationId"))) jobs.put(job(operation));
        }
        return jobs;
    }

    /** The operations that wait on the user's answer, unread until the app marks them read (jobs/{id}/read). */
    private JSONArray followUps(String user) {
        JSONArray items = new JSONArray();
        for (JSONObject operation : store.all(user, "OPERATION")) {
            JSONObject turn = operation.optJSONObject("turn");
            if (!Set.of("NEEDS_CONFIRMATION", "NEEDS_CLARIFICATION").contains(Http.str(turn, "status", ""))) continue;
            items.put(Http.obj("operationId", Http.str(operation, "id"), "title", Http.str(operation.optJSONObject("job"), "displayTitle"),
                    "question", Http.str(turn, "message"), "unread", !operation.optBoolean("read")));
        }
        return items;
    }

    /** A context with nothing pending answers a talk turn of its own, kept so its id stays stable. */
    private JSONObject context(String user, String type, String id) {
        String key = type + ":" + id;
        for (JSONObject context : store.all(user, "CONTEXT")) {
            if (key.equals(Http.str(context, "key"))) return context.optJSONObject("turn");
        }
        String operationId = store.id();
        JSONObject turn = Http.obj("status", "TALK", "operationId", operationId, "version", 1, "needConfirm", false,
                "action", "", "message", "有需要可以直接告诉我", "targetType", type, "targetId", id,
                "arguments", Http.obj("contextType", type, "contextId", id));
        store.col(user, "CONTEXT").put(operationId, Http.obj("id", operationId, "key", key, "turn", turn,
                "job", Http.obj("id", operationId, "jobId", operationId, "status", "COMPLETED", "operationId", operationId,
                        "operationStatus", "TALK", "version", 1, "result", turn.toString(), "archived", false,
                        "createdAt", Http.now(), "displayTitle", type, "actionLabel", "对话"),
                "createdAt", Http.now()));
        return turn;
    }

    /** Undo or reject of a kept operation: its changes are undone and it is kept as cancelled. */
    private JSONObject settle(String user, String id, String label) {
        JSONObject operation = operation(user, id);
        if (!operation.optBoolean("undone") && operation.has("changes")) undo(user, operation);
        JSONObject turn = Http.copy(operation.optJSONObject("turn"));
        Http.put(turn, "status", "CANCELLED");
        Http.put(turn, "message", label + "这项操作");
        Http.put(turn, "needConfirm", false);
        operation.remove("pending");
        JSONObject arguments = turn.optJSONObject("arguments");
        for (JSONObject receipt : Http.objects(arguments == null ? null : arguments.optJSONArray("items"))) {
            Http.put(receipt, "status", "UNDONE");
            Http.put(receipt, "statusLabel", "已撤销");
        }
        turn.remove("cards");
        Http.put(operation, "turn", turn);
        JSONObject job = operation.optJSONObject("job");
        Http.put(job, "operationStatus", "CANCELLED");
        Http.put(job, "statusLabel", label);
        Http.put(job, "result", turn.toString());
        return turn;
    }

    /** Confirms a pending act: it is applied now and the operation keeps its id. */
    private JSONObject confirm(String user, String id) {
        JSONObject operation = operation(user, id);
        JSONObject pending = operation.optJSONObject("pending");
        if (pending == null) return operation;
        act(user, Http.str(pending, "kind"), Http.str(pending, "targetId"), Http.str(pending, "operation"),
                new JSONObject(), Http.str(pending, "text"), Http.str(operation, "conversationId"), id);
        return operation(user, id);
    }

    /** One page of kept operations, newest first; filter 1 keeps those still in progress, 2 failed ones. */
    private JSONObject history(String user, String page, boolean archived, String filter) {
        java.util.List<JSONObject> rows = new ArrayList<>();
        for (JSONObject operation : store.all(user, "OPERATION")) {
            if (!operation.has("job") || operation.optBoolean("archived") != archived) continue;
            JSONObject job = operation.optJSONObject("job");
            String status = "FAILED".equals(Http.str(job, "status")) ? "FAILED" : Http.str(job, "operationStatus", Http.str(job, "status"));
            boolean ended = Set.of("TALK", "COMPLETED", "FAILED", "CANCELLED").contains(status);
            if ("2".equals(filter) && !"FAILED".equals(status) || "1".equals(filter) && ended) continue;
            rows.add(operation);
        }
        java.util.Collections.reverse(rows);
        int number = page == null ? 0 : Integer.parseInt(page);
        int size = 20;
        JSONArray items = new JSONArray();
        JSONArray ids = new JSONArray();
        for (int i = 0; i < rows.size(); i++) {
            ids.put(Http.str(rows.get(i), "id"));
            if (i >= number * size && i < (number + 1) * size) items.put(job(rows.get(i)));
        }
        return Http.obj("items", items, "matchingIds", ids, "page", number, "hasMore", (number + 1) * size < rows.size());
    }

    /** One change applied to one record; before is null for a record the change created. */
    record Change(String kind, String id, JSONObject before) {
    }

    /** What an applied act touched, for the turn, the receipt and undo. */
    static final class Applied {
        final List<Change> changes = new ArrayList<>();
        final List<JSONObject> refs = new ArrayList<>();
        JSONObject main;
        String mainKind;
    }

    static String kind(String type) {
        return switch (type) {
            case "EVENT_RESULT" -> "EVENT";
            case "NOTICE" -> "NOTICE";
            default -> type;
        };
    }

    // ---- acts ----

    /** Applies an act and answers the settled turn; the change is kept as an undoable operation. */
    JSONObject act(String user, String type, String target, String op, JSONObject args, String text,
                   String conversationId) {
        return act(user, type, target, op, args, text, conversationId, store.id());
    }

    private JSONObject act(String user, String type, String target, String op, JSONObject args, String text,
                           String conversationId, String operationId) {
        String kind = type == null ? "" : type.trim().toUpperCase();
        String operation = op == null || op.isBlank() ? "UPDATE" : op.trim().toUpperCase();
        JSONObject expected = args == null ? null : args.optJSONObject("expectedValues");
        JSONObject current = expected == null ? null : store.find(user, kind(kind), target);
        if (current != null && !matches(kind, current, expected)) {
            return Http.obj("status", "FAILED", "code", kind + "_CHANGED", "error", "内容已在别处修改，请刷新后再试",
                    "message", "内容已在别处修改，请刷新后再试", "needConfirm", false, "action", operation,
                    "targetType", kind, "targetId", target);
        }
        Applied applied = apply(user, kind, target, operation, args == null ? new JSONObject() : args);
        String message = message(kind, operation, applied, api.zone(user));
        return operation(operationId, user, kind, operation, applied, message, text, conversationId);
    }

    /** Whether a record still holds the values the caller last saw (a schedule's detail is "content"). */
    private static boolean matches(String kind, JSONObject record, JSONObject expected) {
        for (Iterator<String> keys = expected.keys(); keys.hasNext(); ) {
            String key = keys.next();
            String field = kind.equals("SCHEDULE") && key.equals("content") ? "detail" : key;
            String want = Http.str(expected, key, "");
            String have = Http.str(record, field, field.equals("status") ? "PENDING" : "");
            Instant wantAt = instant(want), haveAt = instant(have);
            if (wantAt != null && haveAt != null ? !wantAt.equals(haveAt) : !want.equals(have)) return false;
        }
        return true;
    }

    Applied apply(String user, String type, String target, String op, JSONObject args) {
        Applied applied = new Applied();
        String kind = kind(type);
        // A person's memories are written through the person: an act naming a memoryId acts on
        // that memory, and content sent without one adds a memory.
        if (kind.equals("PERSON") && Http.str(args, "memoryId") != null) {
            return apply(user, "MEMORY", Http.str(args, "memoryId"), op, args.has("content") ? Http.obj("content", Http.str(args, "content")) : new JSONObject());
        }
        if (kind.equals("PERSON") && op.equals("UPDATE") && args.has("content")) {
            store.get(user, "PERSON", target);
            return apply(user, "MEMORY", "NEW", "CREATE", Http.obj("personId", target, "content", Http.str(args, "content"), "sourceType", "USER"));
        }
        if (type.equals("ACCOUNT")) {
            JSONObject account = api.account(user);
            JSONObject prefs = account.optJSONObject("preferences");
            if (prefs == null) Http.put(account, "preferences", prefs = new JSONObject());
            applied.changes.add(new Change("ACCOUNT", "ME", Http.copy(prefs)));
            merge(prefs, fields(args));
            applied.main = Http.obj("id", "ME", "title", "账号设置");
            applied.mainKind = "ACCOUNT";
            applied.refs.add(ref("ACCOUNT", "ME", "账号设置"));
            return applied;
        }
        if (type.equals("CALENDAR") && op.equals("IMPORT")) {
            for (JSONObject calendar : Http.objects(args.optJSONArray("calendars"))) {
                String external = Http.str(calendar, "externalId");
                if (external == null || deviceCalendar(user, external) != null) continue;
                created(user, applied, "CALENDAR", Http.obj("name", Http.str(calendar, "name", "设备日历"), "externalId", external,
                        "writable", calendar.optBoolean("writable", true), "provider", Http.str(calendar, "provider", "ANDROID")));
            }
            for (JSONObject event : importedEvents(user, args)) {
                String eventId = Http.str(event, "eventId");
                String external = Http.str(event, "calendarExternalId");
                JSONObject calendar = external == null ? null : deviceCalendar(user, external);
                if (calendar != null) {
                    Http.put(event, "calendarId", Http.str(calendar, "id"));
                    Http.put(event, "calendarName", Http.str(calendar, "name"));
                }
                JSONObject linked = null;
                for (JSONObject link : store.all(user, "DEVICE_LINK")) {
                    if (eventId != null && external != null && eventId.equals(Http.str(link, "eventId")) && external.equals(Http.str(link, "calendarExternalId"))) {
                        linked = store.find(user, "SCHEDULE", Http.str(link, "id"));
                    }
                }
                if (linked != null) {
                    applied.changes.add(new Change("SCHEDULE", Http.str(linked, "id"), Http.copy(linked)));
                    merge(linked, event);
                    applied.refs.add(ref("SCHEDULE", Http.str(linked, "id"), title("SCHEDULE", linked)));
                    continue;
                }
                JSONObject schedule = created(user, applied, "SCHEDULE", event);
                if (eventId != null && external != null) {
                    store.col(user, "DEVICE_LINK").put(Http.str(schedule, "id"), Http.obj("id", Http.str(schedule, "id"),
                            "calendarExternalId", external, "eventId", eventId,
                            "writable", calendar == null || calendar.optBoolean("writable", true)));
                    applied.changes.add(new Change("DEVICE_LINK", Http.str(schedule, "id"), null));
                }
            }
            return applied;
        }
        if (kind.equals("PRIVATE_CYCLE")) {
            // A private cycle takes a record (Tools.addRecord); it is answered as the profile the app opens.
            JSONObject cycle = store.get(user, "CYCLE", target);
            applied.changes.add(new Change("CYCLE", target, Http.copy(cycle)));
            api.tools.addRecord(cycle, Http.str(args, "startDate"), Http.str(args, "endDate"), Http.str(args, "supersedesRecordId"));
            applied.main = Http.obj("id", target, "title", Http.str(api.tools.cycle(user, cycle, false), "subjectName") + "的周期");
            applied.mainKind = kind;
            applied.refs.add(ref(kind, target, Http.str(applied.main, "title")));
            return applied;
        }
        if (!Shapes.TEMPLATES.containsKey(kind)) {
            throw new Http.Fail(400, "UNSUPPORTED_ACT", "不支持的操作对象: " + type);
        }
        if (kind.equals("OCCASION") && target != null && target.contains("|")) target = target.substring(0, target.lastIndexOf('|'));
        if (kind.equals("OCCASION") && target != null && target.startsWith("birthday:")) {
            kind = "PERSON";
            target = target.substring("birthday:".length());
            if (op.equals("DELETE")) op = "FORGET_BIRTHDAY";
        }
        boolean fresh = target == null || target.isBlank() || target.equalsIgnoreCase("NEW");
        if (op.equals("CREATE") || fresh) {
            JSONObject fields = defaults(user, kind, fields(args));
            JSONObject record = created(user, applied, kind, fields);
            if (kind.equals("LIST")) addItems(user, applied, Http.str(record, "id"), args.optJSONArray("items"));
            // A matter made for an occasion takes it in, as the occasion's ATTACH does.
            if (kind.equals("MATTER") && args.has("occasionId")) attach(user, applied, kind, Http.str(record, "id"), args, true);
            // A new inbox item is read at once, as the server's extraction would.
            if (kind.equals("INBOX")) api.tools.extract(user, Http.str(record, "id"));
            return applied;
        }
        if (kind.equals("LIST") && op.endsWith("_ITEM")) {
            JSONObject item = store.get(user, "LIST_ITEM", target);
            long expected = args.optLong("expectedVersion", 0);
            if (expected > 0 && expected != item.optLong("version", 1)) {
                throw new Http.Fail(409, "VERSION_CONFLICT", "清单已被修改，请刷新后再试");
            }
            applied.changes.add(new Change("LIST_ITEM", target, Http.copy(item)));
            JSONObject list = store.get(user, "LIST", Http.str(item, "listId"));
            applied.changes.add(new Change("LIST", Http.str(list, "id"), Http.copy(list)));
            if (op.equals("DELETE_ITEM")) store.remove(user, "LIST_ITEM", target);
            else {
                merge(item, fields(args));
                Http.put(item, "version", item.optLong("version", 1) + 1);
            }
            Http.put(list, "updatedAt", Http.now());
            applied.main = list;
            applied.mainKind = "LIST";
            applied.refs.add(ref("LIST", Http.str(list, "id"), title("LIST", list)));
            return applied;
        }
        JSONObject record = store.get(user, kind, target);
        applied.changes.add(new Change(kind, target, Http.copy(record)));
        applied.main = record;
        applied.mainKind = kind;
        JSONObject given = fields(args);
        if (kind.equals("SCHEDULE") && given.has("content") && !given.has("detail")) Http.put(given, "detail", given.remove("content"));
        if (kind.equals("LEDGER") && Http.str(given, "occurredDate") != null) {
            LocalDate day = LocalDate.parse(Http.str(given, "occurredDate"));
            Http.put(given, "occurredAt", ZonedDateTime.of(day, LocalTime.now(api.zone(user)), api.zone(user)).toInstant().toString());
        }
        if (kind.equals("LEDGER_BOOK") && op.equals("DELETE")) op = "TRASH";
        // A note's delete archives it (as its cancel does); PURGE removes it for good.
        if (kind.equals("NOTE") && op.equals("DELETE")) op = "CANCEL";
        if ((kind.equals("LEDGER_BOOK") || kind.equals("PERSON")) && given.has("title")) Http.put(given, "name", given.remove("title"));
        if (kind.equals("OCCASION") && given.has("title")) Http.put(given, "label", given.remove("title"));
        if (kind.equals("EXPIRY") && given.has("content")) Http.put(given, "sourceText", given.remove("content"));
        if (kind.equals("LEDGER_BOOK") && given.optBoolean("clearBudget")) Http.put(given, "budgetCents", null);
        switch (op) {
            case "FORGET_BIRTHDAY" -> Http.put(record, "birthday", null);
            case "TRASH" -> {
                Http.put(record, "deletedAt", Http.now());
                Http.put(record, "defaultBook", false);
            }
            case "DELETE", "PURGE" -> {
                store.remove(user, kind, target);
                if (kind.equals("LIST")) {
                    for (JSONObject item : store.all(user, "LIST_ITEM")) {
                        if (target.equals(Http.str(item, "listId"))) removed(user, applied, "LIST_ITEM", item);
                    }
                }
            }
            case "CANCEL" -> {
                switch (kind) {
                    case "EVENT" -> status(record, "NEVER");
                    case "LEDGER" -> status(record, "VOID");
                    case "NOTE" -> status(record, "ARCHIVED");
                    case "LIST", "INBOX" -> status(record, "DELETED");
                    case "RECURRING" -> status(record, "COMPLETED");
                    case "SELF", "RULE" -> Http.put(record, "enabled", false);
                    case "PERSON" -> Http.put(record, "archived", true);
                    default -> status(record, "CANCELLED");
                }
            }
            case "COMPLETE" -> status(record, kind.equals("WAIT") ? "RESOLVED" : kind.equals("EVENT") ? "CONFIRMED" : "COMPLETED");
            case "PAUSE" -> status(record, "PAUSED");
            case "REPLY" -> status(record, "REPLIED");
            case "CONFIRM" -> {
                if (kind.equals("LEDGER")) status(record, "POSTED");
                else Http.put(record, "confirmed", true);
            }
            case "RESTORE" -> {
                if (record.has("enabled")) Http.put(record, "enabled", true);
                if (record.has("status")) status(record, Http.str(Shapes.out(kind, new JSONObject()), "status"));
                if (record.has("archived")) Http.put(record, "archived", false);
                if (record.has("deletedAt")) Http.put(record, "deletedAt", null);
            }
            case "ARCHIVE" -> {
                Http.put(record, "archived", true);
                if (args.optBoolean("cancelLinkedTasks")) {
                    for (JSONObject schedule : store.all(user, "SCHEDULE")) {
                        if (target.equals(Http.str(schedule, "matterId"))) {
                            applied.changes.add(new Change("SCHEDULE", Http.str(schedule, "id"), Http.copy(schedule)));
                            status(schedule, "CANCELLED");
                        }
                    }
                }
            }
            case "RESCHEDULE" -> {
                String startAt = Http.str(args, "startAt", Http.str(args, "dueAt"));
                Http.put(record, "startAt", startAt);
                Http.put(record, "reminders", reminders(record, List.of(0L)));
                status(record, "PENDING");
            }
            case "SNOOZE" -> {
                Instant start = instant(Http.str(record, "startAt"));
                Instant from = start == null || start.isBefore(Instant.now()) ? Instant.now() : start;
                Http.put(record, "startAt", from.plus(args.optLong("delayMinutes", 10), ChronoUnit.MINUTES)
                        .truncatedTo(ChronoUnit.SECONDS).toString());
                Http.put(record, "reminders", reminders(record, List.of(0L)));
            }
            case "SET_REMINDER" -> {
                List<Long> offsets = new ArrayList<>();
                JSONArray raw = args.optJSONArray("reminderOffsetsMinutes");
                for (int i = 0; raw != null && i < raw.length(); i++) offsets.add(raw.optLong(i));
                merge(record, fields(args));
                Http.put(record, "reminders", reminders(record, offsets));
            }
            case "ATTACH", "DETACH" -> attach(user, applied, kind, target, args, op.equals("ATTACH"));
            case "ACCEPT" -> accept(user, applied, kind, record, args);
            case "ADD_ITEMS" -> addItems(user, applied, target, args.optJSONArray("items"));
            case "RENEW" -> {
                merge(record, fields(args));
                status(record, "ACTIVE");
            }
            case "ACT" -> {
                String action = Http.str(args, "action", "").toLowerCase();
                if (action.equals("ignore")) Http.put(record, "ignoreCount", record.optInt("ignoreCount") + 1);
                else status(record, action.equals("snooze") ? "SNOOZED" : action.equals("open") ? "OPEN" : "CLOSED");
                Http.put(record, "lastSeenAt", Http.now());
            }
            default -> {
                if (kind.equals("PERSON")) answers(record, args.optJSONArray("answers"));
                if (kind.equals("CALENDAR") && given.length() == 0) {
                    for (JSONObject calendar : store.all(user, "CALENDAR")) {
                        if (calendar != record && calendar.optBoolean("primary")) {
                            applied.changes.add(new Change("CALENDAR", Http.str(calendar, "id"), Http.copy(calendar)));
                            Http.put(calendar, "primary", false);
                        }
                    }
                    Http.put(record, "primary", true);
                }
                // A recurring rule is paused or resumed by its "enabled" flag; it shows as its status.
                if (kind.equals("RECURRING") && given.has("enabled")) Http.put(given, "status", given.optBoolean("enabled") ? "ACTIVE" : "PAUSED");
                merge(record, given);
            }
        }
        if (kind.equals("LEDGER_BOOK") && record.optBoolean("defaultBook")) {
            for (JSONObject book : store.all(user, "LEDGER_BOOK")) {
                if (book != record && book.optBoolean("defaultBook")) {
                    applied.changes.add(new Change("LEDGER_BOOK", Http.str(book, "id"), Http.copy(book)));
                    Http.put(book, "defaultBook", false);
                }
            }
        }
        if (kind.equals("MATTER")) timeline(record, applied.changes.get(0).before());
        Http.put(record, "updatedAt", Http.now());
        applied.refs.add(ref(kind, target, title(kind, record)));
        return applied;
    }

    /** An edit or a status change of a matter, kept on it for its timeline (Views adds its creation and tasks). */
    private void timeline(JSONObject matter, JSONObject before) {
        String status = matter.optBoolean("archived") ? "ARCHIVED" : Http.str(matter, "status", "ACTIVE");
        boolean moved = !status.equals(before.optBoolean("archived") ? "ARCHIVED" : Http.str(before, "status", "ACTIVE"));
        boolean edited = false;
        for (String field : new String[]{"title", "goal", "dueAt", "dueDate", "proactivity"}) {
            edited |= !java.util.Objects.equals(Http.str(matter, field), Http.str(before, field));
        }
        if (!moved && !edited) return;
        JSONArray entries = matter.optJSONArray("timeline");
        if (entries == null) Http.put(matter, "timeline", entries = new JSONArray());
        entries.put(Http.obj("id", store.id(), "kind", moved ? "STATUS" : "EDITED",
                "summary", moved ? "状态改为" + Shapes.label(status) : "编辑了事项", "createdAt", Http.now()));
    }

    private JSONObject created(String user, Applied applied, String kind, JSONObject fields) {
        JSONObject record = store.create(user, kind, fields);
        if (kind.equals("SCHEDULE") && !record.has("reminders")) {
            Http.put(record, "reminders", reminders(record, List.of(0L)));
        }
        String id = Http.str(record, "id");
        applied.changes.add(new Change(kind, id, null));
        applied.refs.add(ref(kind, id, title(kind, record)));
        if (applied.main == null) {
            applied.main = record;
            applied.mainKind = kind;
        }
        return record;
    }

    private void removed(String user, Applied applied, String kind, JSONObject record) {
        applied.changes.add(new Change(kind, Http.str(record, "id"), Http.copy(record)));
        store.remove(user, kind, Http.str(record, "id"));
    }

    /** Answers to the profile questions Tools.profileQuestions asks, written into the person. */
    private static void answers(JSONObject person, JSONArray answers) {
        for (JSONObject answer : Http.objects(answers)) {
            String question = Http.str(answer, "question", "");
            JSONArray values = answer.optJSONArray("values");
            String value = values == null || values.length() == 0 ? "" : values.optString(0);
            if (value.isBlank()) continue;
            if (question.contains("关系")) Http.put(person, "relationshipType", value);
            else if (question.contains("重要")) {
                Http.put(person, "importance", value.contains("非常") ? 5 : value.contains("不太") ? 1 : 3);
                Http.put(person, "importanceAnswered", true);
            } else if (question.contains("联系")) Http.put(person, "preferences", value);
            else {
                String notes = Http.str(person, "notes", "");
                Http.put(person, "notes", (notes.isBlank() ? "" : notes + "\n") + question + "：" + value);
            }
        }
    }

    private void addItems(String user, Applied applied, String listId, JSONArray items) {
        int order = 0;
        for (JSONObject item : store.all(user, "LIST_ITEM")) {
            if (listId.equals(Http.str(item, "listId"))) order = Math.max(order, item.optInt("sortOrder") + 1);
        }
        for (int i = 0; items != null && i < items.length(); i++) {
            Object raw = items.opt(i);
            String title = raw instanceof JSONObject row ? Http.str(row, "title", "") : String.valueOf(raw);
            if (title.isBlank()) continue;
            JSONObject item = store.create(user, "LIST_ITEM", Http.obj("listId", listId, "title", title.trim(),
                    "done", raw instanceof JSONObject row && row.optBoolean("done"), "version", 1, "sortOrder", order++));
            applied.changes.add(new Change("LIST_ITEM", Http.str(item, "id"), null));
        }
    }

    private void attach(String user, Applied applied, String kind, String target, JSONObject args, boolean attach) {
        String matterId = kind.equals("MATTER") ? target : Http.str(args, "matterId");
        for (String[] link : new String[][]{{"scheduleId", "SCHEDULE"}, {"occasionId", "OCCASION"},
                {"noteId", "NOTE"}, {"listId", "LIST"}, {"personId", "PERSON"}}) {
            String id = kind.equals(link[1]) ? target : Http.str(args, link[0]);
            if (id == null || kind.equals("MATTER") && link[1].equals("PERSON")) continue;
            JSONObject linked = store.find(user, link[1], id);
            if (linked == null) continue;
            if (linked != applied.main) applied.changes.add(new Change(link[1], id, Http.copy(linked)));
            Http.put(linked, "matterId", attach ? matterId : null);
            Http.put(linked, "updatedAt", Http.now());
        }
        String personId = Http.str(args, "personId");
        if (kind.equals("MATTER") && personId != null) {
            JSONObject matter = store.get(user, "MATTER", target);
            JSONArray people = matter.optJSONArray("personIds") == null ? new JSONArray() : matter.optJSONArray("personIds");
            JSONArray next = new JSONArray();
            for (int i = 0; i < people.length(); i++) if (!personId.equals(people.optString(i))) next.put(people.optString(i));
            if (attach) next.put(personId);
            Http.put(matter, "personIds", next);
        }
    }

    private void accept(String user, Applied applied, String kind, JSONObject record, JSONObject args) {
        if (kind.equals("INBOX")) {
            status(record, "ACCEPTED");
            String text = Http.str(record, "rawText", "收集");
            String startAt = when(text, api.zone(user));
            if (startAt != null) {
                created(user, applied, "SCHEDULE", Http.obj("title", text, "sourceText", text,
                        "startAt", startAt, "matterId", Http.str(record, "matterId"), "timezone", api.zone(user).getId()));
            } else {
                created(user, applied, "NOTE", Http.obj("content", text, "sourceText", text, "matterId", Http.str(record, "matterId")));
            }
            return;
        }
        if (kind.equals("MATTER")) {
            JSONObject plan = record.optJSONObject("plan");
            if (plan == null) return;
            JSONArray numbers = args.optJSONArray("stepNumbers");
            for (JSONObject step : Http.objects(plan.optJSONArray("steps"))) {
                boolean chosen = numbers == null;
                for (int i = 0; numbers != null && i < numbers.length(); i++) chosen |= numbers.optInt(i) == step.optInt("number");
                if (!chosen || !"PENDING".equals(Http.str(step, "status"))) continue;
                JSONObject schedule = created(user, applied, "SCHEDULE", Http.obj("title", Http.str(step, "title"),
                        "startAt", Http.str(step, "startAt"), "itemType", Http.str(step, "itemType", "TODO"),
                        "matterId", Http.str(record, "id"), "timezone", api.zone(user).getId()));
                Http.put(step, "status", "ACCEPTED");
                Http.put(step, "scheduleId", Http.str(schedule, "id"));
            }
            Http.put(plan, "status", "ACCEPTED");
            return;
        }
        status(record, "ACCEPTED");
    }

    /** Undoes an operation: every record it touched goes back to how it was before. */
    void undo(String user, JSONObject operation) {
        List<JSONObject> changes = Http.objects(operation.optJSONArray("changes"));
        for (int i = changes.size() - 1; i >= 0; i--) {
            JSONObject change = changes.get(i);
            String kind = Http.str(change, "kind");
            String id = Http.str(change, "id");
            JSONObject before = change.optJSONObject("before");
            if (kind.equals("ACCOUNT")) {
                Http.put(api.account(user), "preferences", before == null ? new JSONObject() : before);
            } else if (before == null) {
                store.remove(user, kind, id);
            } else {
                store.col(user, kind).put(id, Http.copy(before));
            }
        }
        Http.put(operation, "undone", true);
    }

    // ---- operations and turns ----

    private JSONObject operation(String operationId, String user, String type, String op, Applied applied,
                                 String message, String text, String conversationId) {
        String now = Http.now();
        JSONArray changes = new JSONArray();
        for (Change change : applied.changes) {
            changes.put(Http.obj("kind", change.kind(), "id", change.id(), "before", change.before()));
        }
        String mainKind = applied.mainKind == null ? kind(type) : applied.mainKind;
        String mainId = applied.main == null ? "" : Http.str(applied.main, "id", "");
        String title = applied.main == null ? "" : title(mainKind, applied.main);
        JSONObject receipt = Http.obj("actionId", operationId + "-1", "status", "APPLIED", "statusLabel", "已完成",
                "code", code(type, op), "message", message, "committedAt", now, "resultRefs", Http.array(applied.refs));
        JSONObject arguments = Http.obj("items", new JSONArray().put(receipt));
        JSONObject result = result(user, mainKind, applied.main);
        // The app names a message draft MESSAGE (its draft card reads it so).
        String resultType = mainKind.equals("MESSAGE_DRAFT") ? "MESSAGE" : mainKind;
        JSONObject card = Http.obj("kind", "RESULT", "actionId", operationId + "-1", "type", type, "operation", op,
                "title", title, "resultType", resultType, "resultId", mainId, "resultTitle", title, "canUndo", true);
        JSONObject turn = Http.obj("status", "COMPLETED", "operationId", operationId, "version", 1, "code", "OK",
                "message", message, "needConfirm", false, "action", op, "kind", type, "targetType", mainKind,
                "targetId", mainId, "sourceText", text == null ? "" : text, "cards", new JSONArray().put(card),
                "arguments", arguments, "result", result);
        keep(user, turn, title.isBlank() ? message : title, actionLabel(op), changes, conversationId, text);
        return turn;
    }

    /** Keeps a settled turn as an operation with its job view; changes are what undo restores. */
    private JSONObject keep(String user, JSONObject turn, String title, String actionLabel, JSONArray changes,
                            String conversationId, String text) {
        String operationId = Http.str(turn, "operationId");
        String now = Http.now();
        JSONObject arguments = turn.optJSONObject("arguments");
        if (arguments == null) Http.put(turn, "arguments", arguments = new JSONObject());
        if (conversationId != null) Http.put(arguments, "conversationId", conversationId);
        String status = Http.str(turn, "status");
        JSONObject job = Http.obj("id", operationId, "jobId", operationId, "status", "COMPLETED",
                "operationId", operationId, "operationStatus", status, "version", 1, "result", turn.toString(),
                "text", text == null ? Http.str(turn, "message", "") : text, "archived", false, "createdAt", now,
                "statusLabel", "已完成", "displayTitle", title, "actionLabel", actionLabel,
                "targetType", Http.str(turn, "targetType", ""), "targetId", Http.str(turn, "targetId", ""), "code", "OK");
        JSONObject operation = Http.obj("id", operationId, "job", job, "turn", turn, "changes", changes,
                "conversationId", conversationId, "createdAt", now, "archived", false);
        store.col(user, "OPERATION").put(operationId, operation);
        return operation;
    }

    /** The job view of a kept operation (AssistantJobDto and OperationDto read it). */
    JSONObject job(JSONObject operation) {
        JSONObject job = Http.copy(operation.optJSONObject("job"));
        Http.put(job, "archived", operation.optBoolean("archived"));
        return job;
    }

    private JSONObject result(String user, String kind, JSONObject record) {
        if (record == null) return null;
        JSONObject shaped = Shapes.TEMPLATES.containsKey(kind) ? api.out(kind, record) : record;
        JSONObject result = Http.obj("kind", kind, "id", Http.str(shaped, "id", ""), "title", title(kind, shaped),
                "status", Http.str(shaped, "status", ""), "startAt", Http.str(shaped, "startAt", ""),
                "content", Http.str(shaped, "content", Http.str(shaped, "note", "")),
                "category", Http.str(shaped, "category", ""), "entryType", Http.str(shaped, "entryType", ""));
        if (shaped.has("amountCents")) Http.put(result, "amountCents", shaped.optLong("amountCents"));
        if (shaped.has("reminders") && kind.equals("SCHEDULE")) {
            JSONArray reminders = new JSONArray();
            for (JSONObject reminder : Http.objects(shaped.optJSONArray("reminders"))) {
                reminders.put(Http.obj("id", Http.str(reminder, "id"), "status", Http.str(reminder, "status"),
                        "fireAt", Http.str(reminder, "fireAt")));
            }
            Http.put(result, "reminders", reminders);
        }
        if (kind.equals("LIST")) {
            JSONArray entries = new JSONArray();
            for (JSONObject item : store.all(user, "LIST_ITEM")) {
                if (!Http.str(record, "id").equals(Http.str(item, "listId"))) continue;
                entries.put(Http.obj("id", Http.str(item, "id"), "title", Http.str(item, "title"),
                        "done", item.optBoolean("done"), "version", item.optLong("version", 1),
                        "sortOrder", item.optInt("sortOrder")));
            }
            Http.put(result, "reusable", shaped.optBoolean("reusable"));
            Http.put(result, "entries", entries);
        }
        return result;
    }

    // ---- free text ----

    private static final Pattern CLOCK = Pattern.compile("(\\d{1,2})(?:[:：点](\\d{1,2})?|时)(半)?");
    private static final Pattern MONTH_DAY = Pattern.compile("(\\d{1,2})月(\\d{1,2})[日号]");
    private static final Pattern MONEY = Pattern.compile("(\\d+(?:\\.\\d{1,2})?)\\s*(?:元|块|rmb|RMB|¥)");
    private static final Pattern REMOVE = Pattern.compile("(?:删除|删掉)(.+)");
    private static final Pattern CHANGE = Pattern.compile("把(.+?)改成([^。！!，,；;\\n]+)");
    private static final Pattern MONTHLY = Pattern.compile("每月(\\d{1,2})[日号]");
    private static final Pattern EVERY_DAYS = Pattern.compile("每隔?(\\d+)天");
    private static final Pattern WEEKDAYS = Pattern.compile("(?:周|星期)([一二三四五六日天、和]+)");
    private static final Pattern DAY = Pattern.compile("(\\d{4}-\\d{2}-\\d{2})|(\\d{1,2})月(\\d{1,2})[日号]|今天|昨天|前天");

    /** The text with the "把A改成B" replacement the request names applied; null when it names none. */
    static String replaced(String text, String request) {
        Matcher change = CHANGE.matcher(request);
        return change.find() ? text.replace(change.group(1), change.group(2).trim()) : null;
    }

    /** Files free text by a plain rule and answers the turn that reports it. */
    JSONObject say(String user, String text, String contextType, String contextId, String conversationId) {
        String spoken = text == null ? "" : text.trim();
        if (spoken.isEmpty()) throw new Http.Fail(400, "VALIDATION_FAILED", "请输入内容");
        JSONObject asked = askToDelete(user, spoken, conversationId);
        if (asked != null) return asked;
        ZoneId zone = api.zone(user);
        String startAt = when(spoken, zone);
        Matcher money = MONEY.matcher(spoken);
        JSONObject args;
        String type;
        boolean person = "PERSON".equalsIgnoreCase(contextType) && contextId != null && store.find(user, "PERSON", contextId) != null;
        JSONObject matter = "MATTER".equalsIgnoreCase(contextType) && contextId != null ? store.find(user, "MATTER", contextId) : null;
        JSONObject material = "MATERIAL".equalsIgnoreCase(contextType) && contextId != null ? store.find(user, "MATERIAL", contextId) : null;
        JSONObject rule = "RULE".equalsIgnoreCase(contextType) && contextId != null ? store.find(user, "RULE", contextId) : null;
        JSONObject occasion = "OCCASION".equalsIgnoreCase(contextType) && contextId != null && spoken.contains("事项")
                ? api.views.occasion(user, contextId) : null;
        JSONObject wait = "WAIT".equalsIgnoreCase(contextType) && contextId != null && spoken.contains("消息")
                ? store.find(user, "WAIT", contextId) : null;
        JSONObject cycle = "PRIVATE_CYCLE".equalsIgnoreCase(contextType) && contextId != null ? store.find(user, "CYCLE", contextId) : null;
        String target = "NEW", op = "CREATE";
        if (person) {
            type = "MEMORY";
            args = Http.obj("personId", contextId, "content", spoken, "sourceType", "USER", "sourceRef", null);
        } else if ("RULE".equalsIgnoreCase(contextType) && "COLLECTION".equals(contextId)) {
            // Said in the rule collection: the text becomes a new rule.
            type = "RULE";
            args = Http.obj("title", spoken);
        } else if (material != null || rule != null) {
            // Said of a material or a rule: the material gets its next version (see Tools.revision), the
            // rule a new title (its title with the replacement applied, else the text).
            type = material != null ? "MATERIAL" : "RULE";
            target = contextId;
            op = "UPDATE";
            String title = rule == null ? null : replaced(Http.str(rule, "title", ""), spoken);
            args = material != null ? api.tools.revision(user, material, spoken) : Http.obj("title", title == null ? spoken : title);
        } else if (occasion != null) {
            // Asked for a matter of an occasion (its 关联到跟进, 新建事项): a matter due that day, the occasion linked to it.
            type = "MATTER";
            String name = Http.str(occasion, "personName");
            args = Http.obj("title", (name == null ? "" : name + "的") + Http.str(occasion, "label"),
                    "dueDate", Http.str(occasion, "date"), "occasionId", contextId.replaceFirst("\\|[^|]*$", ""));
        } else if (wait != null) {
            // Asked for a message to the party waited on (its 催一下, 写消息): a plain draft from the wait.
            type = "MESSAGE_DRAFT";
            String party = Http.str(wait, "party", "对方");
            args = Http.obj("party", party, "purpose", spoken, "body", party + "，你好！关于「" + Http.str(wait, "content", "")
                    + "」，想问一下现在进展如何？方便时请回复我，谢谢。");
        } else if (cycle != null) {
            // Said of a private cycle (its record's voice entry): the cycle takes the record the text names.
            type = "PRIVATE_CYCLE";
            target = contextId;
            op = "UPDATE";
            args = cycleRecord(spoken, cycle, LocalDate.now(zone));
        } else if ("RECURRING".equalsIgnoreCase(contextType) && "COLLECTION".equals(contextId)) {
            // Said in the recurring schedules: the text becomes a new recurring rule.
            type = "RECURRING";
            args = recurrence(spoken);
            Http.put(args, "timezone", zone.getId());
        } else if (matter != null && spoken.contains("计划")) {
            // Asked for a matter's plan: a plain one is drafted from what the matter holds.
            type = "MATTER";
            target = contextId;
            op = "UPDATE";
            args = Http.obj("plan", api.tools.draftPlan(user, matter));
        } else if (spoken.startsWith("事项") || spoken.startsWith("新建事项")) {
            // Asked for a matter: what follows the word becomes a new matter's title.
            type = "MATTER";
            args = Http.obj("title", spoken.replaceFirst("^(新建)?事项[：:\\s]*", ""));
        } else if (startAt != null) {
            type = "SCHEDULE";
            args = Http.obj("title", spoken, "sourceText", spoken, "startAt", startAt, "timezone", zone.getId());
        } else if (money.find()) {
            type = "LEDGER";
            long cents = Math.round(Double.parseDouble(money.group(1)) * 100);
            args = Http.obj("amountCents", cents, "note", spoken, "sourceText", spoken,
                    "entryType", spoken.contains("收入") || spoken.contains("工资") ? "INCOME" : "EXPENSE",
                    "occurredAt", Http.now());
        } else {
            type = "NOTE";
            args = Http.obj("content", spoken, "sourceText", spoken);
        }
        if ("MATTER".equalsIgnoreCase(contextType) && contextId != null && store.find(user, "MATTER", contextId) != null) {
            Http.put(args, "matterId", contextId);
        }
        JSONObject turn = act(user, type, target, op, args, spoken, conversationId);
        JSONObject arguments = turn.optJSONObject("arguments");
        if (contextType != null) Http.put(arguments, "contextType", contextType);
        if (contextId != null) Http.put(arguments, "contextId", contextId);
        Http.put(store.get(user, "OPERATION", Http.str(turn, "operationId")).optJSONObject("job"), "result", turn.toString());
        return turn;
    }

    /**
     * Text asking to delete a schedule, note or ledger entry whose title holds the rest of the text:
     * nothing changes until the user confirms (see confirm). Null when it names no record.
     */
    private JSONObject askToDelete(String user, String text, String conversationId) {
        Matcher remove = REMOVE.matcher(text);
        if (!remove.matches()) return null;
        String name = remove.group(1).trim();
        for (String kind : new String[]{"SCHEDULE", "NOTE", "LEDGER"}) {
            List<JSONObject> records = store.all(user, kind);
            for (int i = records.size() - 1; i >= 0; i--) {
                String title = title(kind, records.get(i));
                if (!title.contains(name)) continue;
                String operationId = store.id();
                String id = Http.str(records.get(i), "id");
                JSONObject card = Http.obj("kind", "CONFIRM", "actionId", operationId + "-1", "type", kind,
                        "operation", "DELETE", "title", title, "resultType", kind, "resultId", id, "requiresConfirmation", true);
                JSONObject turn = Http.obj("status", "NEEDS_CONFIRMATION", "operationId", operationId, "version", 1,
                        "message", "确定删除「" + title + "」吗？", "needConfirm", true, "action", "DELETE", "kind", kind,
                        "targetType", kind, "targetId", id, "sourceText", text, "cards", new JSONArray().put(card));
                JSONObject operation = keep(user, turn, title, "删除", new JSONArray(), conversationId, text);
                Http.put(operation, "pending", Http.obj("kind", kind, "targetId", id, "operation", "DELETE", "text", text));
                Http.put(operation.optJSONObject("job"), "statusLabel", "待确认");
                return turn;
            }
        }
        return null;
    }

    /** A day word (今天/明天/后天) and/or a clock time in the text, as an instant; null when none. */
    static String when(String text, ZoneId zone) {
        LocalDate today = LocalDate.now(zone);
        LocalDate day = text.contains("后天") ? today.plusDays(2) : text.contains("明天") ? today.plusDays(1)
                : text.contains("今天") ? today : null;
        Matcher date = MONTH_DAY.matcher(text);
        if (day == null && date.find()) {
            try {
                day = LocalDate.of(today.getYear(), Integer.parseInt(date.group(1)), Integer.parseInt(date.group(2)));
                if (day.isBefore(today)) day = day.plusYears(1);
            } catch (RuntimeException notADate) {
                day = null;
            }
        }
        LocalTime time = clock(text);
        if (day == null && time == null) return null;
        if (day == null) day = LocalDateTime.of(today, time).atZone(zone).toInstant().isBefore(Instant.now()) ? today.plusDays(1) : today;
        if (time == null) time = LocalTime.of(9, 0);
        return ZonedDateTime.of(day, time, zone).toInstant().toString();
    }

    /** The clock time in the text (下午 or 晚上 put it after noon); null when none. */
    static LocalTime clock(String text) {
        Matcher clock = CLOCK.matcher(text);
        if (!clock.find()) return null;
        int hour = Integer.parseInt(clock.group(1));
        int minute = clock.group(2) != null ? Integer.parseInt(clock.group(2)) : clock.group(3) != null ? 30 : 0;
        if ((text.contains("下午") || text.contains("晚上")) && hour < 12) hour += 12;
        return hour < 24 && minute < 60 ? LocalTime.of(hour, minute) : null;
    }

    /**
     * A recurring rule as the text says it repeats (工作日, 每月N号, 每N天, 每周 and its weekdays, else every day), at
     * its clock time or 9:00, titled with the text.
     */
    private static JSONObject recurrence(String text) {
        LocalTime time = clock(text);
        Matcher monthly = MONTHLY.matcher(text), every = EVERY_DAYS.matcher(text), weekly = WEEKDAYS.matcher(text);
        String type = text.contains("工作日") ? "WORKDAY" : monthly.find() ? "MONTHLY" : every.find() ? "INTERVAL_DAYS"
                : weekly.find() ? "WEEKLY" : "DAILY";
        List<String> days = new ArrayList<>();
        for (char day : type.equals("WEEKLY") ? weekly.group(1).replace('天', '日').toCharArray() : new char[0]) {
            if ("一二三四五六日".indexOf(day) >= 0) days.add(String.valueOf("一二三四五六日".indexOf(day) + 1));
        }
        return Http.obj("title", text, "timeOfDay", (time == null ? LocalTime.of(9, 0) : time).toString(), "ruleType", type,
                "dayOfMonth", type.equals("MONTHLY") ? Integer.valueOf(monthly.group(1)) : null,
                "intervalValue", type.equals("INTERVAL_DAYS") ? Integer.valueOf(every.group(1)) : null,
                "daysOfWeek", days.isEmpty() ? null : String.join(",", days));
    }

    /**
     * The cycle record a request names: the days in it (今天, 昨天, 前天, M月D日 or a date, never after today)
     * give its start, else today, and its end; a correction (更正 and the start of the record it corrects)
     * supersedes that record and keeps its start unless the text names another.
     */
    private static JSONObject cycleRecord(String text, JSONObject cycle, LocalDate today) {
        List<LocalDate> days = new ArrayList<>();
        for (Matcher day = DAY.matcher(text); day.find(); ) {
            try {
                LocalDate date = switch (day.group()) {
                    case "今天" -> today;
                    case "昨天" -> today.minusDays(1);
                    case "前天" -> today.minusDays(2);
                    default -> day.group(1) != null ? LocalDate.parse(day.group(1))
                            : LocalDate.of(today.getYear(), Integer.parseInt(day.group(2)), Integer.parseInt(day.group(3)));
                };
                days.add(date.isAfter(today) ? date.minusYears(1) : date);
            } catch (RuntimeException notADate) {
                // not a day of the calendar: left out
            }
        }
        String supersedes = null;
        LocalDate start = today;
        if (text.startsWith("更正") && !days.isEmpty()) {
            start = days.remove(0);
            for (JSONObject record : Http.objects(cycle.optJSONArray("records"))) {
                if (start.toString().equals(Http.str(record, "startDate")) && "VALID".equals(Http.str(record, "status"))) {
                    supersedes = Http.str(record, "id");
                }
            }
        }
        return Http.obj("startDate", (days.isEmpty() ? start : days.get(0)).toString(),
                "endDate", days.size() > 1 ? days.get(1).toString() : null, "supersedesRecordId", supersedes);
    }

    // ---- helpers ----

    private JSONObject defaults(String user, String kind, JSONObject fields) {
        String text = Http.str(fields, "title", Http.str(fields, "content", Http.str(fields, "sourceText",
                Http.str(fields, "note", Http.str(fields, "name", "")))));
        switch (kind) {
            case "SCHEDULE" -> {
                putIfBlank(fields, "title", text);
                putIfBlank(fields, "timezone", api.zone(user).getId());
                if (Http.str(fields, "itemType") == null) {
                    Http.put(fields, "itemType", Http.str(fields, "startAt") == null ? "TODO" : "EVENT");
                }
            }
            case "NOTE" -> putIfBlank(fields, "content", text);
            case "LEDGER" -> {
                if (Http.str(fields, "occurredDate") != null) {
                    ZoneId zone = api.zone(user);
                    Http.put(fields, "occurredAt", ZonedDateTime.of(LocalDate.parse(Http.str(fields, "occurredDate")),
                            LocalTime.now(zone), zone).toInstant().toString());
                }
                putIfBlank(fields, "occurredAt", Http.now());
                if (Http.str(fields, "bookId") == null) Http.put(fields, "bookId", api.views.defaultBook(user));
                Http.put(fields, "authorId", user);
            }
            case "EXPIRY" -> {
                putIfBlank(fields, "dueAt", Http.str(fields, "date", Http.now()));
                if (fields.has("content")) Http.put(fields, "sourceText", fields.remove("content"));
            }
            case "INBOX" -> {
                if (fields.has("content")) Http.put(fields, "rawText", fields.remove("content"));
            }
            case "OCCASION" -> {
                putIfBlank(fields, "date", LocalDate.now(api.zone(user)).toString());
                if (fields.has("title")) Http.put(fields, "label", fields.remove("title"));
            }
            case "LEDGER_BOOK" -> {
                if (store.all(user, "LEDGER_BOOK").isEmpty()) Http.put(fields, "defaultBook", true);
                if (fields.has("title")) Http.put(fields, "name", fields.remove("title"));
            }
            case "PERSON" -> {
                if (fields.has("title")) Http.put(fields, "name", fields.remove("title"));
            }
            default -> putIfBlank(fields, "title", text);
        }
        if (fields.optBoolean("defaultBook") && kind.equals("LEDGER_BOOK")) {
            for (JSONObject book : store.all(user, "LEDGER_BOOK")) Http.put(book, "defaultBook", false);
        }
        return fields;
    }

    private JSONObject deviceCalendar(String user, String externalId) {
        for (JSONObject calendar : store.all(user, "CALENDAR")) {
            if (externalId.equals(Http.str(calendar, "externalId"))) return calendar;
        }
        return null;
    }

    private List<JSONObject> importedEvents(String user, JSONObject args) {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject event : Http.objects(args.optJSONArray("events"))) {
            events.add(Http.obj("title", Http.str(event, "title", "日程"), "startAt", Http.str(event, "startAt"),
                    "dueAt", Http.str(event, "dueAt"), "allDay", event.optBoolean("allDay"),
                    "location", Http.str(event, "location", Http.str(event, "eventLocation")),
                    "detail", Http.str(event, "detail", Http.str(event, "description")),
                    "eventId", Http.str(event, "eventId"), "calendarExternalId", Http.str(event, "calendarExternalId"),
                    "timezone", api.zone(user).getId()));
        }
        String ics = Http.str(args, "ics");
        if (ics != null) {
            JSONObject current = null;
            for (String line : ics.replace("\r", "").split("\n")) {
                if (line.startsWith("BEGIN:VEVENT")) current = Http.obj("timezone", api.zone(user).getId());
                else if (current != null && line.startsWith("SUMMARY")) Http.put(current, "title", line.substring(line.indexOf(':') + 1));
                else if (current != null && line.startsWith("LOCATION")) Http.put(current, "location", line.substring(line.indexOf(':') + 1));
                else if (current != null && line.startsWith("DTSTART")) Http.put(current, "startAt", icsTime(line, api.zone(user)));
                else if (current != null && line.startsWith("END:VEVENT")) {
                    putIfBlank(current, "title", "日程");
                    events.add(current);
                    current = null;
                }
            }
        }
        return events;
    }

    private static String icsTime(String line, ZoneId zone) {
        String value = line.substring(line.indexOf(':') + 1).trim();
        try {
            if (value.length() == 8) return LocalDate.parse(value, java.time.format.DateTimeFormatter.BASIC_ISO_DATE).atStartOfDay(zone).toInstant().toString();
            LocalDateTime time = LocalDateTime.parse(value.replace("Z", ""), java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss"));
            return (value.endsWith("Z") ? time.atZone(ZoneId.of("UTC")) : time.atZone(zone)).toInstant().toString();
        } catch (RuntimeException unreadable) {
            return null;
        }
    }

    /** A schedule's reminders: one per offset (minutes before the start) while it has a start. */
    JSONArray reminders(JSONObject schedule, List<Long> offsets) {
        JSONArray result = new JSONArray();
        Instant start = instant(Http.str(schedule, "startAt"));
        if (start == null) return result;
        for (long offset : offsets) {
            result.put(Http.obj("id", store.id(), "fireAt", start.minus(offset, ChronoUnit.MINUTES).toString(),
                    "message", Http.str(schedule, "title", "日程提醒"), "status", "PENDING"));
        }
        return result;
    }

    static JSONObject fields(JSONObject args) {
        JSONObject fields = new JSONObject();
        for (Iterator<String> keys = args.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!CONTROL.contains(key)) Http.put(fields, key, args.opt(key));
        }
        JSONObject values = args.optJSONObject("values");
        if (values != null) merge(fields, values);
        return fields;
    }

    static void merge(JSONObject target, JSONObject fields) {
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("id")) Http.put(target, key, fields.opt(key));
        }
    }

    static void status(JSONObject record, String status) {
        Http.put(record, "status", status);
    }

    private static void putIfBlank(JSONObject fields, String key, String value) {
        String current = Http.str(fields, key);
        if ((current == null || current.isBlank()) && value != null && !value.isBlank()) Http.put(fields, key, value);
    }

    static Instant instant(String value) {
        try {
            return value == null || value.isBlank() ? null : Instant.parse(value);
        } catch (RuntimeException unreadable) {
            return null;
        }
    }

    static JSONObject ref(String type, String id, String title) {
        return Http.obj("type", type, "id", id, "title", title == null ? "" : title, "route", "");
    }

    static String title(String kind, JSONObject record) {
        for (String key : new String[]{"title", "name", "label", "content", "party", "rawText", "note", "sourceName"}) {
            String value = Http.str(record, key);
            if (value != null && !value.isBlank()) return value.length() > 40 ? value.substring(0, 40) : value;
        }
        if (kind.equals("LEDGER")) return "记账 " + record.optLong("amountCents") / 100.0 + " 元";
        return kind;
    }

    private static String code(String type, String op) {
        String subject = type.equals("RECURRING") ? "RECURRING_SCHEDULE" : type;
        String done = switch (op) {
            case "CREATE", "IMPORT" -> "CREATED";
            case "DELETE", "PURGE" -> "DELETED";
            case "CANCEL" -> "CANCELLED";
            case "COMPLETE" -> "COMPLETED";
            case "RESTORE" -> "RESTORED";
            case "RESCHEDULE", "SNOOZE" -> "RESCHEDULED";
            default -> "UPDATED";
        };
        return subject + "_" + done;
    }

    private static String actionLabel(String op) {
        return switch (op == null ? "" : op) {
            case "CREATE", "IMPORT" -> "新建";
            case "DELETE", "PURGE" -> "删除";
            case "CANCEL" -> "取消";
            case "COMPLETE" -> "完成";
            case "RESTORE" -> "恢复";
            case "RESCHEDULE", "SNOOZE" -> "改期";
            case "ARCHIVE" -> "归档";
            case "ACCEPT" -> "采纳";
            case "ATTACH" -> "关联";
            case "DETACH" -> "取消关联";
            default -> "修改";
        };
    }

    private String message(String type, String op, Applied applied, ZoneId zone) {
        String title = applied.main == null ? "" : title(applied.mainKind, applied.main);
        String what = switch (kind(type == null ? "" : type)) {
            case "SCHEDULE" -> "日程";
            case "NOTE" -> "便签";
            case "LIST" -> "清单";
            case "LEDGER" -> "账目";
            case "MATTER" -> "事项";
            case "PERSON" -> "联系人";
            case "MEMORY" -> "记忆";
            case "MESSAGE_DRAFT" -> "消息草稿";
            case "INBOX" -> "收集";
            case "CALENDAR" -> "日程";
            default -> "记录";
        };
        Instant time = applied.main == null ? null : instant(Http.str(applied.main, "startAt"));
        return "已" + actionLabel(op) + what + (title.isBlank() ? "" : "「" + title + "」")
                + (time != null && "SCHEDULE".equals(applied.mainKind) ? "，时间 "
                + java.time.format.DateTimeFormatter.ofPattern("M月d日 HH:mm").format(time.atZone(zone)) : "")
                + (applied.refs.size() > 1 ? "，共 " + applied.refs.size() + " 条" : "");
    }
}
