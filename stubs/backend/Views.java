/*
 * Part of the app's server stand-in (see SecretaryBackend): the answers computed from what is
 * stored. Record views with their derived fields (a matter's actions, references, next action and
 * timeline, a list's completion, a schedule's conflicts, a recurring rule's next run), today's
 * desk, the calendar day and month, the occasions that birthdays and special dates give, and the
 * ledger's books, dashboards and statistics.
 */
package backend;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Views {
    private final Store store;
    private final Api api;

    Views(Store store, Api api) {
        this.store = store;
        this.api = api;
    }

    void routes() {
        api.on("GET", "/api/v1/desk", r -> desk(r.user));
        api.on("GET", "/api/v1/calendar/days/{date}", r -> calendarDay(r.user, LocalDate.parse(r.p("date"))));
        api.on("GET", "/api/v1/calendar/months/{month}", r -> calendarMonth(r.user, YearMonth.parse(r.p("month"))));
        api.on("GET", "/api/v1/schedules/{id}", r -> view("SCHEDULE", store.get(r.user, "SCHEDULE", r.p("id"))));
        api.on("GET", "/api/v1/schedules/sync", r -> schedules(r.user, s -> true));
        api.on("GET", "/api/v1/schedules/open", r -> schedules(r.user, s -> "PENDING".equals(Http.str(s, "status", "PENDING"))));
        api.on("GET", "/api/v1/schedules/deferred", r -> schedules(r.user, s -> "PENDING".equals(Http.str(s, "status", "PENDING"))
                && Http.str(s, "startAt") == null && Http.str(s, "dueAt") == null));
        api.on("POST", "/api/v1/schedules/{id}/complete", r -> {
            store.update(r.user, "SCHEDULE", r.p("id"), Http.obj("status", "COMPLETED"));
            return null;
        });
        api.on("PUT", "/api/v1/schedules/{id}/start", r -> {
            JSONObject schedule = store.update(r.user, "SCHEDULE", r.p("id"), Http.obj("startAt", r.required("startAt"), "status", "PENDING"));
            Http.put(schedule, "reminders", api.acts.reminders(schedule, List.of(0L)));
            return view("SCHEDULE", schedule);
        });
        api.on("GET", "/api/v1/schedule-conflicts/{pair}", r -> conflict(r.user, r.p("pair")));
        api.on("POST", "/api/v1/schedule-conflicts/{pair}/apply", r -> {
            if (!Http.str(conflict(r.user, r.p("pair")), "revision").equals(r.text("revision"))) {
                throw new Http.Fail(409, "CONFLICT_CHANGED", "日程已变化，请重新选择");
            }
            JSONObject schedule = store.update(r.user, "SCHEDULE", r.required("scheduleId"),
                    Http.obj("startAt", r.required("startAt"), "endAt", r.text("endAt")));
            Http.put(schedule, "reminders", api.acts.reminders(schedule, List.of(0L)));
            return conflict(r.user, r.p("pair"));
        });
        api.on("GET", "/api/v1/recurring-schedules", r -> api.array(r.user, "RECURRING"));
        api.on("GET", "/api/v1/recurring-schedules/{id}", r -> view("RECURRING", store.get(r.user, "RECURRING", r.p("id"))));
        api.on("GET", "/api/v1/occasions/briefing", r -> {
            LocalDate today = LocalDate.now(api.zone(r.user));
            return Http.obj("date", today.toString(), "occasions", Http.array(occasions(r.user, today,
                    r.q("days") == null ? 30 : Integer.parseInt(r.q("days")))), "generalAttention", new JSONArray());
        });
        api.on("GET", "/api/v1/occasions/{id}", r -> {
            // Answered under the id it was asked by: a special date's own id names its next occurrence.
            JSONObject occasion = Http.copy(occasion(r.user, r.p("id")));
            Http.put(occasion, "id", r.p("id"));
            return occasion;
        });
        api.on("GET", "/api/v1/occasions/{id}/progress", r -> Http.obj("status",
                stages(r.user, r.p("id")).stream().allMatch(s -> "CANCELLED".equals(Http.str(s, "status"))) ? "SKIPPED" : "ACTIVE"));
        api.on("GET", "/api/v1/occasions/{id}/stages", r -> {
            JSONArray rows = new JSONArray();
            for (JSONObject stage : stages(r.user, r.p("id"))) rows.put(view("SCHEDULE", stage));
            return rows;
        });
        api.on("PUT", "/api/v1/occasions/{id}/reminders", r -> {
            boolean skipped = r.json().optBoolean("skipped");
            for (JSONObject stage : stages(r.user, r.p("id"))) {
                if (!"COMPLETED".equals(Http.str(stage, "status"))) Http.put(stage, "status", skipped ? "CANCELLED" : "PENDING");
            }
            return null;
        });
        api.on("GET", "/api/v1/people", r -> api.array(r.user, "PERSON"));
        api.on("GET", "/api/v1/people/{id}", r -> view("PERSON", store.get(r.user, "PERSON", r.p("id"))));
        api.on("GET", "/api/v1/people/{id}/memories", r -> {
            store.get(r.user, "PERSON", r.p("id"));
            return filtered(r.user, "MEMORY", m -> r.p("id").equals(Http.str(m, "personId")));
        });
        api.on("GET", "/api/v1/memories/{id}", r -> view("MEMORY", store.get(r.user, "MEMORY", r.p("id"))));
        api.on("GET", "/api/v1/self-memories", r -> api.array(r.user, "SELF"));
        api.on("GET", "/api/v1/event-memories", r -> api.array(r.user, "EVENT"));
        api.on("GET", "/api/v1/special-dates", r -> api.array(r.user, "OCCASION"));
        api.on("GET", "/api/v1/matters", r -> filtered(r.user, "MATTER",
                m -> "true".equals(r.q("includeArchived")) || !m.optBoolean("archived")));
        api.on("GET", "/api/v1/matters/{id}", r -> view("MATTER", store.get(r.user, "MATTER", r.p("id"))));
        api.on("GET", "/api/v1/matters/{id}/risks", r -> {
            risks(r.user, store.get(r.user, "MATTER", r.p("id")));
            return filtered(r.user, "RISK", k -> r.p("id").equals(Http.str(k, "matterId")));
        });
        api.on("GET", "/api/v1/inbox", r -> filtered(r.user, "INBOX", i -> !"DELETED".equals(Http.str(i, "status"))
                && (r.q("matterId") == null || r.q("matterId").equals(Http.str(i, "matterId")))));
        api.on("GET", "/api/v1/inbox/{id}", r -> view("INBOX", store.get(r.user, "INBOX", r.p("id"))));
        api.on("GET", "/api/v1/rules", r -> filtered(r.user, "RULE", k -> r.q("q") == null
                || (Http.str(k, "title", "") + Http.str(k, "actionText", "")).contains(r.q("q"))));
        api.on("GET", "/api/v1/rules/{id}", r -> view("RULE", store.get(r.user, "RULE", r.p("id"))));
        for (String[] pair : new String[][]{{"decisions", "DECISION"}, {"expiries", "EXPIRY"}, {"waits", "WAIT"}}) {
            api.on("GET", "/api/v1/" + pair[0], r -> api.array(r.user, pair[1]));
            api.on("GET", "/api/v1/" + pair[0] + "/{id}", r -> view(pair[1], store.get(r.user, pair[1], r.p("id"))));
        }
        api.on("GET", "/api/v1/message-drafts/{id}", r -> view("MESSAGE_DRAFT", store.get(r.user, "MESSAGE_DRAFT", r.p("id"))));
        api.on("PUT", "/api/v1/message-drafts/{id}", r -> {
            JSONObject draft = store.get(r.user, "MESSAGE_DRAFT", r.p("id"));
            String expected = r.text("expectedBody");
            if (expected != null && !expected.equals(Http.str(draft, "body"))) {
                throw new Http.Fail(409, "DRAFT_CHANGED", "草稿已被修改，请刷新后再试");
            }
            return view("MESSAGE_DRAFT", store.update(r.user, "MESSAGE_DRAFT", r.p("id"), Http.obj("body", r.required("body"))));
        });
        api.on("GET", "/api/v1/ledgers/dashboard", r -> dashboard(r.user, r.q("periodType"), r.q("anchor"), r.q("bookId")));
        api.on("GET", "/api/v1/ledgers/books", r -> books(r.user));
        api.on("GET", "/api/v1/ledgers/books/trash", r -> {
            JSONArray rows = new JSONArray();
            for (JSONObject book : store.all(r.user, "LEDGER_BOOK")) {
                String deleted = Http.str(book, "deletedAt");
                if (deleted == null) continue;
                rows.put(Http.obj("id", Http.str(book, "id"), "name", Http.str(book, "name"), "shared", book.optBoolean("shared"),
                        "deletedAt", deleted, "purgeAt", Instant.parse(deleted).plus(30, ChronoUnit.DAYS).toString()));
            }
            return rows;
        });
        api.on("GET", "/api/v1/ledgers/{id}", r -> view("LEDGER", store.get(r.user, "LEDGER", r.p("id"))));
    }

    /** A rule in place of a model: an active matter due within three days carries a deadline risk. */
    private void risks(String user, JSONObject matter) {
        ZoneId zone = api.zone(user);
        Instant due = Acts.instant(Http.str(matter, "dueAt"));
        if (due == null && Http.str(matter, "dueDate") != null) due = LocalDate.parse(Http.str(matter, "dueDate")).atStartOfDay(zone).toInstant();
        if (due == null || !"ACTIVE".equals(Http.str(matter, "status", "ACTIVE")) || matter.optBoolean("archived")
                || due.isAfter(Instant.now().plus(3, ChronoUnit.DAYS))) return;
        for (JSONObject risk : store.all(user, "RISK")) if (Http.str(matter, "id").equals(Http.str(risk, "matterId"))) return;
        store.create(user, "RISK", Http.obj("matterId", Http.str(matter, "id"), "reason",
                "截止时间 " + due.atZone(zone).toLocalDate() + " 临近", "level", due.isBefore(Instant.now()) ? "HIGH" : "MEDIUM",
                "status", "OPEN", "ignoreCount", 0, "lastSeenAt", Http.now()));
    }

    private JSONArray schedules(String user, java.util.function.Predicate<JSONObject> keep) {
        return filtered(user, "SCHEDULE", keep);
    }

    JSONArray filtered(String user, String kind, java.util.function.Predicate<JSONObject> keep) {
        JSONArray result = new JSONArray();
        for (JSONObject record : store.all(user, kind)) if (keep.test(record)) result.put(view(kind, record));
        return result;
    }

    /** The two schedules of a conflict pair and the moves that would part them. */
    private JSONObject conflict(String user, String pair) {
        String[] parts = pair.split(":", -1);
        if (parts.length != 3) throw new Http.Fail(400, "INVALID_CONFLICT", "冲突标识无效");
        JSONObject left = store.get(user, "SCHEDULE", parts[1]);
        JSONObject right = store.get(user, "SCHEDULE", parts[2]);
        JSONObject found = null;
        for (JSONObject conflict : Http.objects(conflicts(user, left))) {
            if (parts[2].equals(Http.str(conflict, "rightId"))) found = conflict;
        }
        String revision = Integer.toHexString((Http.str(left, "updatedAt") + Http.str(right, "updatedAt")).hashCode());
        JSONArray options = new JSONArray();
        if (found != null) {
            int gap = travelMinutes(user);
            for (JSONObject[] move : new JSONObject[][]{{right, left}, {left, right}}) {
                Instant start = Acts.instant(Http.str(move[0], "startAt"));
                Instant after = Acts.instant(Http.str(move[1], "startAt")).plus(1, ChronoUnit.HOURS).plus(gap, ChronoUnit.MINUTES);
                options.put(Http.obj("scheduleId", Http.str(move[0], "id"), "title", Acts.title("SCHEDULE", move[0]),
                        "originalStart", start.toString(), "originalEnd", start.plus(1, ChronoUnit.HOURS).toString(),
                        "startAt", after.toString(), "endAt", after.plus(1, ChronoUnit.HOURS).toString(),
                        "keptTitle", Acts.title("SCHEDULE", move[1])));
            }
        }
        return Http.obj("conflict", found, "revision", revision, "options", options);
    }

    /** An occasion by id ("<source>|<date>"), found among those of its year. */
    JSONObject occasion(String user, String id) {
        String date = id.contains("|") ? id.substring(id.lastIndexOf('|') + 1) : null;
        LocalDate from = date == null ? LocalDate.now(api.zone(user)) : LocalDate.parse(date);
        for (JSONObject occasion : occasions(user, from, 366)) {
            if (Http.str(occasion, "id").equals(id) || date == null && Http.str(occasion, "id").startsWith(id + "|")) return occasion;
        }
        throw new Http.Fail(404, "NOT_FOUND", "找不到这个纪念日");
    }

    /** The reminder stages of an occasion, made the first time they are asked for. */
    private List<JSONObject> stages(String user, String id) {
        JSONObject occasion = occasion(user, id);
        String key = Http.str(occasion, "id");
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject schedule : store.all(user, "SCHEDULE")) if (key.equals(Http.str(schedule, "occasionId"))) result.add(schedule);
        if (!result.isEmpty()) return result;
        ZoneId zone = api.zone(user);
        LocalDate day = LocalDate.parse(Http.str(occasion, "date"));
        String title = Http.str(occasion, "label") + (Http.str(occasion, "personName") == null ? "" : " · " + Http.str(occasion, "personName"));
        Object[][] plan = {{"PREPARATION", 7, "准备："}, {"DAY_BEFORE", 1, "明天："}, {"DAY_OF", 0, "今天："}};
        for (Object[] stage : plan) {
            Instant at = ZonedDateTime.of(day.minusDays((Integer) stage[1]), LocalTime.of(9, 0), zone).toInstant();
            if (at.isBefore(Instant.now())) continue;
            JSONObject schedule = store.create(user, "SCHEDULE", Http.obj("occasionId", key, "occasionStage", stage[0],
                    "title", stage[2] + title, "startAt", at.toString(), "itemType", "PREPARATION", "timezone", zone.getId(),
                    "deliveryKind", "TIMED", "personId", Http.str(occasion, "personId")));
            Http.put(schedule, "reminders", api.acts.reminders(schedule, List.of(0L)));
            result.add(schedule);
        }
        return result;
    }

    /** A stored record in its answer shape, with the fields that are computed from other records. */
    JSONObject view(String kind, JSONObject record) {
        String user = Http.str(record, "owner", "");
        JSONObject shaped = Shapes.out(kind, record);
        String id = Http.str(record, "id");
        switch (kind) {
            case "SCHEDULE" -> Http.put(shaped, "conflicts", conflicts(user, record));
            case "MATTER" -> {
                JSONArray actions = new JSONArray();
                JSONArray references = new JSONArray();
                // The next action is the first open task; the timeline is the matter's creation, its kept
                // edits and status changes (Acts.timeline) and the tasks added to it.
                String next = null;
                List<JSONObject> timeline = Http.objects(record.optJSONArray("timeline"));
                timeline.add(Http.obj("id", id + "-created", "kind", "CREATED", "summary", "创建事项",
                        "createdAt", Http.str(record, "createdAt")));
                for (JSONObject schedule : store.all(user, "SCHEDULE")) {
                    if (!id.equals(Http.str(schedule, "matterId"))) continue;
                    JSONObject action = view("SCHEDULE", schedule);
                    actions.put(action);
                    if (next == null && "PENDING".equals(Http.str(action, "status"))) next = Http.str(action, "title");
                    timeline.add(Http.obj("id", Http.str(action, "id") + "-added", "kind", "TASK_ADDED",
                            "summary", "添加任务：" + Http.str(action, "title"), "createdAt", Http.str(schedule, "createdAt")));
                }
                timeline.sort(Comparator.comparing(entry -> Instant.parse(Http.str(entry, "createdAt"))));
                Http.put(shaped, "nextAction", next);
                Http.put(shaped, "timeline", Http.array(timeline));
                for (String linked : new String[]{"LIST", "WAIT", "EXPIRY", "NOTE", "DECISION", "LEDGER", "OCCASION"}) {
                    for (JSONObject row : store.all(user, linked)) {
                        if (id.equals(Http.str(row, "matterId"))) {
                            references.put(Http.obj("type", linked, "id", Http.str(row, "id"), "title", Acts.title(linked, row)));
                        }
                    }
                }
                Http.put(shaped, "actions", actions);
                Http.put(shaped, "references", references);
                if (Http.str(shaped, "dueAt") != null && Http.str(shaped, "dueDate") != null) Http.put(shaped, "dueDate", null);
            }
            case "LIST" -> {
                List<JSONObject> items = items(user, id);
                Http.put(shaped, "completed", !items.isEmpty() && items.stream().allMatch(i -> i.optBoolean("done")));
            }
            case "EXPIRY" -> {
                Instant due = Acts.instant(Http.str(shaped, "dueAt"));
                if (due == null) Http.put(shaped, "dueAt", due = Instant.parse(Http.str(record, "createdAt")));
                Http.put(shaped, "reminderFireAt", due.minus(Math.max(0, shaped.optInt("leadDays")), ChronoUnit.DAYS).toString());
            }
            case "RECURRING" -> {
                Http.put(shaped, "ruleLabel", ruleLabel(shaped));
                Http.put(shaped, "nextRunAt", "ACTIVE".equals(Http.str(shaped, "status")) ? nextRun(shaped) : null);
            }
            case "PERSON" -> Http.put(shaped, "statusLabel", shaped.optBoolean("archived") ? "已归档" : "正常");
            case "LEDGER_BOOK" -> Http.put(shaped, "balanceAsOf", Http.str(shaped, "updatedAt"));
            default -> {
            }
        }
        return shaped;
    }

    List<JSONObject> items(String user, String listId) {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject item : store.all(user, "LIST_ITEM")) if (listId.equals(Http.str(item, "listId"))) items.add(item);
        items.sort(Comparator.comparingInt(item -> item.optInt("sortOrder")));
        return items;
    }

    /** Other open timed schedules that overlap this one's hour. */
    private JSONArray conflicts(String user, JSONObject schedule) {
        JSONArray result = new JSONArray();
        Instant start = Acts.instant(Http.str(schedule, "startAt"));
        if (start == null || !"PENDING".equals(Http.str(schedule, "status", "PENDING"))) return result;
        for (JSONObject other : store.all(user, "SCHEDULE")) {
            Instant otherStart = Acts.instant(Http.str(other, "startAt"));
            if (other == schedule || otherStart == null || !"PENDING".equals(Http.str(other, "status", "PENDING"))) continue;
            if (Duration.between(start, otherStart).abs().compareTo(Duration.ofHours(1)) >= 0) continue;
            result.put(Http.obj("leftId", Http.str(schedule, "id"), "leftTitle", Acts.title("SCHEDULE", schedule),
                    "rightId", Http.str(other, "id"), "rightTitle", Acts.title("SCHEDULE", other),
                    "leftAt", start.toString(), "rightAt", otherStart.toString(),
                    "leftEnd", start.plus(1, ChronoUnit.HOURS).toString(), "rightEnd", otherStart.plus(1, ChronoUnit.HOURS).toString(),
                    "calendarName", null, "conflictType", start.equals(otherStart) ? "DUPLICATE" : "OVERLAP",
                    "suggestion", "错开时间", "defaultTransitionMinutes", travelMinutes(user)));
        }
        return result;
    }

    int travelMinutes(String user) {
        JSONObject prefs = api.account(user).optJSONObject("preferences");
        return prefs == null ? 30 : prefs.optInt("travelMinutes", 30);
    }

    // ---- recurring rules ----

    private static String ruleLabel(JSONObject rule) {
        String time = Http.str(rule, "timeOfDay", "09:00");
        return switch (Http.str(rule, "ruleType", "DAILY")) {
            case "INTERVAL_DAYS" -> "每 " + rule.optInt("intervalValue", 1) + " 天 " + time;
            case "WEEKLY" -> "每周 " + Http.str(rule, "daysOfWeek", "") + " " + time;
            case "MONTHLY" -> "每月 " + rule.optInt("dayOfMonth", 1) + " 日 " + time;
            case "WORKDAY" -> "工作日 " + time;
            case "REST_DAY" -> "休息日 " + time;
            case "LEGAL_HOLIDAY" -> "法定节假日 " + time;
            default -> "每天 " + time;
        };
    }

    private static String nextRun(JSONObject rule) {
        ZoneId zone = ZoneId.of(Http.str(rule, "timezone", "Asia/Shanghai"));
        LocalTime time = LocalTime.parse(Http.str(rule, "timeOfDay", "09:00"));
        String days = Http.str(rule, "daysOfWeek", "1,2,3,4,5,6,7");
        LocalDate day = LocalDate.now(zone);
        for (int i = 0; i < 400; i++, day = day.plusDays(1)) {
            ZonedDateTime at = ZonedDateTime.of(day, time, zone);
            if (at.toInstant().isBefore(Instant.now())) continue;
            DayOfWeek weekday = day.getDayOfWeek();
            boolean fits = switch (Http.str(rule, "ruleType", "DAILY")) {
                case "WEEKLY" -> days.contains(String.valueOf(weekday.getValue()));
                case "MONTHLY" -> day.getDayOfMonth() == rule.optInt("dayOfMonth", 1);
                case "WORKDAY" -> weekday.getValue() <= 5;
                case "REST_DAY", "LEGAL_HOLIDAY" -> weekday.getValue() > 5;
                case "INTERVAL_DAYS" -> ChronoUnit.DAYS.between(LocalDate.now(zone), day) % Math.max(1, rule.optInt("intervalValue", 1)) == 0;
                default -> true;
            };
            if (fits) return at.toInstant().toString();
        }
        return null;
    }

    // ---- desk and calendar ----

    JSONObject desk(String user) {
        ZoneId zone = api.zone(user);
        LocalDate today = LocalDate.now(zone);
        JSONArray todaySchedule = new JSONArray();
        JSONArray tomorrow = new JSONArray();
        JSONArray replies = new JSONArray();
        JSONArray focus = new JSONArray();
        for (JSONObject schedule : sorted(store.all(user, "SCHEDULE"))) {
            if (!"PENDING".equals(Http.str(schedule, "status", "PENDING"))) continue;
            LocalDate day = day(schedule, zone);
            if (day == null || day.isBefore(today)) {
                if (day == null) todaySchedule.put(scheduleCard(schedule, zone));
                continue;
            }
            if (day.equals(today)) todaySchedule.put(scheduleCard(schedule, zone));
            else if (day.equals(today.plusDays(1))) tomorrow.put(scheduleCard(schedule, zone));
            for (JSONObject conflict : Http.objects(conflicts(user, schedule))) {
                if (Http.str(schedule, "id").compareTo(Http.str(conflict, "rightId")) > 0) continue;
                focus.put(Http.obj("kind", "CONFLICT", "id", "conflict:" + Http.str(schedule, "id") + ":" + Http.str(conflict, "rightId"),
                        "title", Http.str(conflict, "leftTitle") + " / " + Http.str(conflict, "rightTitle"),
                        "meta", "时间冲突", "widgetEligible", false, "conflictWith", Http.str(conflict, "rightId"),
                        "scheduleId", Http.str(schedule, "id"), "conflictType", Http.str(conflict, "conflictType"),
                        "conflictStart", Http.str(conflict, "leftAt"), "conflictEnd", Http.str(conflict, "rightEnd"),
                        "suggestion", Http.str(conflict, "suggestion"),
                        "defaultTransitionMinutes", conflict.optInt("defaultTransitionMinutes")));
            }
        }
        for (JSONObject wait : store.all(user, "WAIT")) {
            if (!List.of("WAITING", "DUE_SOON", "OVERDUE").contains(Http.str(wait, "status", "WAITING"))) continue;
            replies.put(Http.obj("kind", "WAIT", "id", Http.str(wait, "id"), "title", Acts.title("WAIT", wait),
                    "meta", Http.str(wait, "party", ""), "widgetEligible", false, "targetType", "WAIT",
                    "targetId", Http.str(wait, "id")));
        }
        for (JSONObject occasion : occasions(user, today, 30)) {
            String person = Http.str(occasion, "personName");
            focus.put(Http.obj("kind", "OCCASION", "id", Http.str(occasion, "id"),
                    "title", (person == null ? "" : person + "的") + Http.str(occasion, "label"), "meta", Http.str(occasion, "date"),
                    "widgetEligible", true, "occasionPayload", occasion));
        }
        for (JSONObject matter : store.all(user, "MATTER")) {
            if (matter.optBoolean("archived") || !"ACTIVE".equals(Http.str(matter, "status", "ACTIVE"))) continue;
            focus.put(Http.obj("kind", "MATTER", "id", Http.str(matter, "id"), "title", Acts.title("MATTER", matter),
                    "meta", Shapes.label(Http.str(matter, "status", "ACTIVE")), "widgetEligible", false,
                    "targetType", "MATTER", "targetId", Http.str(matter, "id")));
        }
        for (JSONObject expiry : store.all(user, "EXPIRY")) {
            Instant due = Acts.instant(Http.str(expiry, "dueAt"));
            if (due == null || !"ACTIVE".equals(Http.str(expiry, "status", "ACTIVE"))
                    || due.isAfter(Instant.now().plus(30, ChronoUnit.DAYS))) continue;
            focus.put(Http.obj("kind", "EXPIRY", "id", Http.str(expiry, "id"), "title", Acts.title("EXPIRY", expiry),
                    "meta", "到期 " + due.atZone(zone).toLocalDate(), "widgetEligible", true, "sortAt", due.toString()));
        }
        JSONArray empty = new JSONArray();
        JSONObject attention = Http.obj("pendingConfirmations", empty, "needsClarification", empty,
                "failedOperations", empty, "unexecutedOperations", empty, "generationFailedOperations", empty,
                "executionFailedOperations", empty, "count", 0);
        return Http.obj("date", today.toString(), "updatedAt", Http.now(), "todaySchedule", todaySchedule,
                "pendingReplies", replies, "tomorrowPreview", tomorrow, "recentFocus", focus, "needsAttention", attention);
    }

    private JSONObject scheduleCard(JSONObject schedule, ZoneId zone) {
        JSONObject shaped = Shapes.out("SCHEDULE", schedule);
        Instant start = Acts.instant(Http.str(shaped, "startAt"));
        JSONObject payload = Http.obj("id", Http.str(shaped, "id"), "personId", Http.str(shaped, "personId"),
                "matterId", Http.str(shaped, "matterId"), "itemType", Http.str(shaped, "itemType"),
                "title", Http.str(shaped, "title"), "detail", Http.str(shaped, "detail"),
                "sourceText", Http.str(shaped, "sourceText"), "startAt", Http.str(shaped, "startAt"),
                "dueAt", Http.str(shaped, "dueAt"), "timezone", Http.str(shaped, "timezone"),
                "status", Http.str(shaped, "status"), "priority", shaped.optInt("priority"));
        JSONObject card = Http.obj("kind", "SCHEDULE", "id", Http.str(shaped, "id"), "title", Http.str(shaped, "title"),
                "meta", start == null ? "待安排" : java.time.format.DateTimeFormatter.ofPattern("HH:mm").format(start.atZone(zone)), "widgetEligible", true,
                "schedulePayload", payload, "scheduleId", Http.str(shaped, "id"), "status", Http.str(shaped, "status"),
                "targetType", "SCHEDULE", "targetId", Http.str(shaped, "id"));
        if (start != null) Http.put(card, "sortAt", start.toString());
        return card;
    }

    private static List<JSONObject> sorted(List<JSONObject> schedules) {
        schedules.sort(Comparator.comparing(s -> Http.str(s, "startAt", "9999")));
        return schedules;
    }

    static LocalDate day(JSONObject schedule, ZoneId zone) {
        Instant at = Acts.instant(Http.str(schedule, "startAt", Http.str(schedule, "dueAt")));
        return at == null ? null : at.atZone(zone).toLocalDate();
    }

    JSONObject calendarDay(String user, LocalDate date) {
        ZoneId zone = api.zone(user);
        JSONArray schedules = new JSONArray();
        for (JSONObject schedule : sorted(store.all(user, "SCHEDULE"))) {
            if (Http.str(schedule, "startAt") != null && date.equals(day(schedule, zone))) schedules.put(view("SCHEDULE", schedule));
        }
        JSONArray matters = new JSONArray();
        for (JSONObject matter : store.all(user, "MATTER")) {
            String dueDate = Http.str(matter, "dueDate");
            Instant dueAt = Acts.instant(Http.str(matter, "dueAt"));
            if (dueAt != null && dueAt.atZone(zone).toLocalDate().equals(date)) {
                matters.put(Http.obj("id", Http.str(matter, "id"), "title", Acts.title("MATTER", matter), "dueAt", dueAt.toString(), "dueDate", null));
            } else if (dueAt == null && date.toString().equals(dueDate)) {
                matters.put(Http.obj("id", Http.str(matter, "id"), "title", Acts.title("MATTER", matter), "dueAt", null, "dueDate", dueDate));
            }
        }
        JSONArray expiries = new JSONArray();
        for (JSONObject expiry : store.all(user, "EXPIRY")) {
            JSONObject shaped = view("EXPIRY", expiry);
            if (Instant.parse(Http.str(shaped, "dueAt")).atZone(zone).toLocalDate().equals(date)) {
                expiries.put(Http.obj("id", Http.str(shaped, "id"), "title", Http.str(shaped, "title"),
                        "dueAt", Http.str(shaped, "dueAt"), "status", Http.str(shaped, "status")));
            }
        }
        JSONArray occasions = new JSONArray();
        for (JSONObject occasion : occasions(user, date, 0)) {
            occasions.put(Http.obj("id", Http.str(occasion, "id"), "label", Http.str(occasion, "label"),
                    "personName", Http.str(occasion, "personName"), "date", Http.str(occasion, "date"),
                    "calendarType", Http.str(occasion, "calendarType")));
        }
        return Http.obj("date", date.toString(), "schedules", schedules, "matters", matters, "expiries", expiries,
                "occasions", occasions);
    }

    JSONObject calendarMonth(String user, YearMonth month) {
        ZoneId zone = api.zone(user);
        JSONObject counts = new JSONObject();
        for (LocalDate date = month.atDay(1); !date.isAfter(month.atEndOfMonth()); date = date.plusDays(1)) {
            JSONObject day = calendarDay(user, date);
            int count = 0;
            for (String key : new String[]{"schedules", "matters", "expiries", "occasions"}) count += day.optJSONArray(key).length();
            if (count > 0) Http.put(counts, date.toString(), count);
        }
        return Http.obj("month", month.toString(), "counts", counts);
    }

    // ---- occasions ----

    /** Occasions (birthdays of people, special dates) falling from a day through the next days. */
    List<JSONObject> occasions(String user, LocalDate from, int days) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject person : store.all(user, "PERSON")) {
            String birthday = Http.str(person, "birthday", null);
            if (birthday == null || person.optBoolean("archived")) continue;
            occasion(result, from, days, "birthday:" + Http.str(person, "id"), "生日", person, LocalDate.parse(birthday),
                    true, person.optBoolean("lunarBirthday") ? "LUNAR" : "SOLAR", "BIRTHDAY");
        }
        for (JSONObject date : store.all(user, "OCCASION")) {
            JSONObject person = Http.str(date, "personId") == null ? null : store.find(user, "PERSON", Http.str(date, "personId"));
            occasion(result, from, days, Http.str(date, "id"), Http.str(date, "label", "纪念日"), person,
                    LocalDate.parse(Http.str(date, "date")), date.optBoolean("repeatAnnually", true),
                    Http.str(date, "calendarType", "SOLAR"), "SPECIAL_DATE");
        }
        result.sort(Comparator.comparing(o -> Http.str(o, "date")));
        return result;
    }

    private static void occasion(List<JSONObject> result, LocalDate from, int days, String id, String label,
                                 JSONObject person, LocalDate date, boolean yearly, String calendarType, String source) {
        LocalDate next = date;
        if (yearly) {
            next = date.withYear(from.getYear());
            if (next.isBefore(from)) next = next.plusYears(1);
        }
        if (next.isBefore(from) || next.isAfter(from.plusDays(days))) return;
        result.add(Http.obj("id", id + "|" + next, "label", label,
                "personId", person == null ? null : Http.str(person, "id"),
                "personName", person == null ? null : Http.str(person, "name"),
                "relationship", person == null ? null : Http.str(person, "relationshipType"),
                "date", next.toString(), "daysUntil", ChronoUnit.DAYS.between(from, next), "source", source,
                "calendarType", calendarType, "calendarDate", date.toString()));
    }

    // ---- ledger ----

    /** The account's default ledger book, made on first use. */
    String defaultBook(String user) {
        List<JSONObject> books = new ArrayList<>();
        for (JSONObject book : store.all(user, "LEDGER_BOOK")) if (Http.str(book, "deletedAt") == null) books.add(book);
        for (JSONObject book : books) if (book.optBoolean("defaultBook")) return Http.str(book, "id");
        if (!books.isEmpty()) return Http.str(books.get(0), "id");
        return Http.str(store.create(user, "LEDGER_BOOK", Http.obj("name", "日常账本", "defaultBook", true, "paydayDay", 1)), "id");
    }

    JSONArray books(String user) {
        defaultBook(user);
        JSONArray result = new JSONArray();
        for (JSONObject book : store.all(user, "LEDGER_BOOK")) {
            if (Http.str(book, "deletedAt") == null) result.put(view("LEDGER_BOOK", book));
        }
        for (JSONObject book : sharedWith(user)) {
            JSONObject shaped = view("LEDGER_BOOK", book);
            Http.put(shaped, "defaultBook", false);
            result.put(shaped);
        }
        return result;
    }

    /** Books of other accounts that this account has joined. */
    private List<JSONObject> sharedWith(String user) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject share : store.all("", "SHARE")) {
            if (!user.equals(Http.str(share, "inviteeId")) || !"ACCEPTED".equals(Http.str(share, "status"))) continue;
            JSONObject book = store.find(Http.str(share, "ownerId"), "LEDGER_BOOK", Http.str(share, "bookId"));
            if (book != null) result.add(book);
        }
        return result;
    }

    /** One of this account's books, or a book shared with it; null when neither. */
    JSONObject book(String user, String id) {
        if (id == null) return null;
        JSONObject own = store.find(user, "LEDGER_BOOK", id);
        if (own != null) return own;
        for (JSONObject book : sharedWith(user)) if (id.equals(Http.str(book, "id"))) return book;
        return null;
    }

    List<JSONObject> entries(String user, String bookId, LocalDate from, LocalDate to) {
        ZoneId zone = api.zone(user);
        List<JSONObject> result = new ArrayList<>();
        JSONObject book = book(user, bookId);
        List<JSONObject> all = new ArrayList<>();
        for (String member : book == null ? List.of(user) : api.ledger.members(book)) all.addAll(store.all(member, "LEDGER"));
        for (JSONObject entry : all) {
            if (bookId != null && !bookId.equals(Http.str(entry, "bookId"))) continue;
            if ("VOID".equals(Http.str(entry, "status"))) continue;
            Instant at = Acts.instant(Http.str(entry, "occurredAt", Http.str(entry, "createdAt")));
            LocalDate day = at == null ? null : at.atZone(zone).toLocalDate();
            if (day == null || from != null && day.isBefore(from) || to != null && day.isAfter(to)) continue;
            result.add(entry);
        }
        result.sort(Comparator.comparing((JSONObject e) -> Http.str(e, "occurredAt", "")).reversed());
        return result;
    }

    /** Sums of the entries in a period, in the shape LedgerStatsDto reads. */
    JSONObject stats(String user, String bookId, LocalDate from, LocalDate to, LocalDate previousFrom) {
        long income = 0, expense = 0, previous = 0, pending = 0;
        JSONObject byCategory = new JSONObject();
        JSONObject byMatter = new JSONObject();
        JSONArray large = new JSONArray();
        List<JSONObject> rows = entries(user, bookId, from, to);
        for (JSONObject entry : rows) {
            long cents = entry.optLong("amountCents");
            String type = Http.str(entry, "entryType", "EXPENSE");
            if ("PENDING".equals(Http.str(entry, "status")) || "DRAFT".equals(Http.str(entry, "status"))) pending++;
            if (type.equals("INCOME")) income += cents;
            else if (type.equals("REFUND")) expense -= cents;
            else {
                expense += cents;
                String category = Http.str(entry, "category", "其他");
                Http.put(byCategory, category, byCategory.optLong(category) + cents);
                String matter = Http.str(entry, "matterId");
                if (matter != null) Http.put(byMatter, matter, byMatter.optLong(matter) + cents);
                if (cents >= 100_000) {
                    large.put(Http.obj("kind", "LEDGER", "id", Http.str(entry, "id"), "title", Acts.title("LEDGER", entry),
                            "meta", String.format("%.2f 元", cents / 100.0), "widgetEligible", false));
                }
            }
        }
        for (JSONObject entry : entries(user, bookId, previousFrom, from.minusDays(1))) {
            if (!"INCOME".equals(Http.str(entry, "entryType")) && !"REFUND".equals(Http.str(entry, "entryType"))) previous += entry.optLong("amountCents");
        }
        return Http.obj("from", from.toString(), "to", to.toString(), "count", rows.size(), "expenseCents", expense,
                "incomeCents", income, "netCents", income - expense, "byCategory", byCategory, "byMatter", byMatter,
                "large", large, "pendingCount", pending, "previousExpenseCents", previous, "scope", "PERSONAL");
    }

    private boolean isDefault(String user, String bookId) {
        JSONObject own = store.find(user, "LEDGER_BOOK", bookId);
        return own != null && own.optBoolean("defaultBook");
    }

    JSONObject dashboard(String user, String periodType, String anchor, String bookId) {
        String book = book(user, bookId) == null ? defaultBook(user) : bookId;
        JSONObject bookRecord = view("LEDGER_BOOK", book(user, book));
        String type = periodType == null ? "MONTH" : periodType.toUpperCase();
        LocalDate at = anchor == null ? LocalDate.now(api.zone(user)) : LocalDate.parse(anchor.length() == 7 ? anchor + "-01" : anchor.substring(0, 10));
        int payday = Math.max(1, Math.min(31, bookRecord.optInt("paydayDay", 1)));
        LocalDate from, to, previousFrom;
        switch (type) {
            case "DAY" -> {
                from = to = at;
                previousFrom = at.minusDays(1);
            }
            case "YEAR" -> {
                from = at.withDayOfYear(1);
                to = from.plusYears(1).minusDays(1);
                previousFrom = from.minusYears(1);
            }
            case "PAYDAY", "CYCLE" -> {
                LocalDate start = at.withDayOfMonth(Math.min(payday, at.lengthOfMonth()));
                if (start.isAfter(at)) start = start.minusMonths(1);
                from = start;
                to = start.plusMonths(1).minusDays(1);
                previousFrom = start.minusMonths(1);
            }
            default -> {
                type = "MONTH";
                from = at.withDayOfMonth(1);
                to = from.plusMonths(1).minusDays(1);
                previousFrom = from.minusMonths(1);
            }
        }
        JSONObject result = stats(user, book, from, to, previousFrom);
        JSONArray entries = new JSONArray();
        for (JSONObject entry : entries(user, book, from, to)) entries.put(view("LEDGER", entry));
        long balance = bookRecord.optLong("openingCents");
        for (JSONObject entry : entries(user, book, null, null)) {
            long cents = entry.optLong("amountCents");
            balance += "INCOME".equals(Http.str(entry, "entryType")) || "REFUND".equals(Http.str(entry, "entryType")) ? cents : -cents;
        }
        Http.put(result, "bookId", book);
        Http.put(result, "bookName", Http.str(bookRecord, "name"));
        Http.put(result, "defaultBook", bookRecord.optBoolean("defaultBook"));
        Http.put(result, "periodType", type);
        Http.put(result, "periodFrom", from.toString());
        Http.put(result, "periodTo", to.toString());
        Http.put(result, "paydayDay", payday);
        // The budget set on the book holds for each period; the balance is known once an opening balance is set.
        JSONObject stored = book(user, book);
        Long budget = stored.isNull("budgetCents") || !stored.has("budgetCents") ? null : stored.optLong("budgetCents");
        Http.put(result, "budgetCents", budget);
        Http.put(result, "budgetRemainingCents", budget == null ? null : budget - result.optLong("expenseCents"));
        Http.put(result, "totalBalanceCents", stored.has("openingCents") ? balance : null);
        Http.put(result, "balanceAsOf", Http.now());
        Http.put(result, "entries", entries);
        Http.put(result, "books", books(user));
        Http.put(result, "defaultBook", isDefault(user, book));
        if (bookRecord.optBoolean("shared")) Http.put(result, "sharing", api.ledger.split(book(user, book)));
        return result;
    }
}
