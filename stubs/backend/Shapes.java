/*
 * Part of the app's server stand-in (see SecretaryBackend): the exact answer shape of each kind of
 * stored record, as the app's strict DTO decoders read it. A template lists every field with its
 * default; out() writes a stored record through its template, so an answer holds exactly those
 * fields, in their types, and a status label made from the status.
 */
package backend;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Shapes {
    private Shapes() {
    }

    static final Map<String, String> TEMPLATES = Map.ofEntries(
            Map.entry("SCHEDULE", """
                    {"id":"","personId":null,"matterId":null,"calendarId":null,"recurringRuleId":null,
                    "recurrenceDate":null,"calendarName":null,"calendarStatus":null,"itemType":"EVENT","title":"日程",
                    "detail":null,"location":null,"sourceText":null,"startAt":null,"dueAt":null,"timezone":"Asia/Shanghai",
                    "status":"PENDING","statusLabel":"","priority":0,"reminders":[],"reminderNeedsReselect":false,
                    "reminderTriggered":false,"conflicts":[],"waitingCondition":null,"followUpAt":null,
                    "occasionStage":null,"deliveryKind":"TIMED","allDay":false}"""),
            Map.entry("NOTE", """
                    {"id":"","content":"便签","title":null,"matterId":null,"folderId":null,"sourceText":null,
                    "status":"OPEN","statusLabel":"","createdAt":"","updatedAt":""}"""),
            Map.entry("NOTE_FOLDER", """
                    {"id":"","name":"文件夹","protectedFolder":false,"createdAt":"","updatedAt":""}"""),
            Map.entry("LIST", """
                    {"id":"","title":"清单","matterId":null,"reusable":false,"status":"ACTIVE","statusLabel":"",
                    "completed":false,"createdAt":"","updatedAt":""}"""),
            Map.entry("LIST_ITEM", """
                    {"id":"","title":"事项","done":false,"version":1,"statusLabel":"","sortOrder":0}"""),
            Map.entry("MATTER", """
                    {"id":"","title":"事项","goal":null,"status":"ACTIVE","statusLabel":"","startAt":null,"dueAt":null,
                    "dueDate":null,"constraints":null,"decisions":null,"nextAction":null,"sourceText":null,
                    "pendingChange":null,"proactivity":"NORMAL","archived":false,"personIds":[],"actions":[],
                    "references":[],"timeline":[],"messages":[],"updatedAt":""}"""),
            Map.entry("INBOX", """
                    {"id":"","matterId":null,"kind":"TEXT","rawText":"收集","extractJson":null,"status":"NEW",
                    "statusLabel":"","duplicateOf":null,"createdAt":""}"""),
            Map.entry("RISK", """
                    {"id":"","matterId":"","reason":"风险","level":"MEDIUM","status":"OPEN","ignoreCount":0,
                    "lastSeenAt":""}"""),
            Map.entry("PERSON", """
                    {"id":"","name":"联系人","alias":null,"relationshipType":null,"self":false,"importance":3,
                    "birthday":null,"lunarBirthday":false,"preferences":null,"taboos":null,"notes":null,
                    "noContact":false,"archived":false,"statusLabel":"","updatedAt":""}"""),
            Map.entry("OCCASION", """
                    {"id":"","personId":null,"label":"纪念日","date":"","calendarType":"SOLAR","repeatAnnually":true,
                    "advanceDays":0}"""),
            Map.entry("MEMORY", """
                    {"id":"","personId":"","content":"记忆","sourceType":"USER","sourceRef":null,"confidence":1,
                    "confirmed":true,"statusLabel":"","validUntil":null,"createdAt":""}"""),
            Map.entry("SELF", """
                    {"id":"","kind":"FACT","title":"记忆","content":"记忆","scope":"GLOBAL","confirmed":true,
                    "enabled":true,"statusLabel":"","temporary":false,"validTo":null,"sourceText":null,
                    "lastUsedAt":null,"createdAt":"","updatedAt":""}"""),
            Map.entry("EVENT", """
                    {"id":"","personId":null,"actionText":null,"resultText":null,"sourceText":null,
                    "status":"PENDING","statusLabel":""}"""),
            Map.entry("EXPIRY", """
                    {"id":"","title":"到期","kind":null,"dueAt":"","leadDays":0,"sourceText":null,
                    "reminderFireAt":null,"status":"ACTIVE","statusLabel":""}"""),
            Map.entry("DECISION", """
                    {"id":"","title":"决定","choice":"待定","reason":null,"alternatives":null,"matterId":null,
                    "nextAction":null,"createdAt":""}"""),
            Map.entry("RULE", """
                    {"id":"","title":"规则","scope":"GLOBAL","actionText":"提醒","priority":0,"enabled":true,
                    "source":"USER","updatedAt":"","enforcement":null,"constraintSummary":null}"""),
            Map.entry("WAIT", """
                    {"id":"","party":"对方","content":"等待回复","dueAt":null,"reminderAt":null,"matterId":null,
                    "status":"WAITING","statusLabel":"","nextAction":null,"sourceText":null,"createdAt":"",
                    "updatedAt":"","history":[]}"""),
            Map.entry("RECURRING", """
                    {"id":"","title":"重复日程","detail":null,"timezone":"Asia/Shanghai","timeOfDay":"09:00",
                    "ruleType":"DAILY","intervalValue":1,"daysOfWeek":"1,2,3,4,5,6,7","dayOfMonth":null,
                    "ruleLabel":"","status":"ACTIVE","statusLabel":"","nextRunAt":null,"holidayCalendarYear":null,
                    "matterId":null,"completionPolicy":"PER_OCCURRENCE"}"""),
            Map.entry("MESSAGE_DRAFT", """
                    {"id":"","party":"对方","purpose":null,"body":"草稿","createdAt":"","updatedAt":""}"""),
            Map.entry("LEDGER", """
                    {"id":"","bookId":null,"entryType":"EXPENSE","amountCents":0,"currency":"CNY","occurredAt":null,
                    "fuzzyTime":null,"category":null,"subcategory":null,"payee":null,"method":null,"personId":null,
                    "matterId":null,"note":null,"sourceText":null,"status":"POSTED","estimate":false,"relatedId":null,
                    "createdAt":"","updatedAt":"","statusLabel":"","reviewDecision":null,"reviewReason":null,
                    "reviewedAt":null,"authorId":null}"""),
            Map.entry("LEDGER_BOOK", """
                    {"id":"","name":"账本","defaultBook":false,"paydayDay":1,"openingCents":0,"balanceAsOf":null,
                    "updatedAt":"","shared":false,"sharingEndedAt":null}"""),
            Map.entry("CALENDAR", """
                    {"id":"","name":"日历","writable":true,"status":"OK","primary":false,"provider":"LOCAL",
                    "externalId":null}"""),
            Map.entry("MATERIAL", """
                    {"id":"","sourceType":"TEXT","sourceName":"资料","originalFilename":null,"mimeType":null,
                    "sizeBytes":0,"format":"TXT","status":"READY","latestVersion":0,"statusReason":"可用",
                    "createdAt":"","updatedAt":""}"""),
            Map.entry("MATERIAL_TASK", """
                    {"id":"","taskType":"IMPORT_TEXT","status":"DOWNLOADABLE","progress":100,"displayName":"资料",
                    "materialId":null,"errorCode":null,"errorMessage":null,"createdAt":"","startedAt":null,
                    "finishedAt":null,"updatedAt":""}"""),
            Map.entry("CONVERSION", """
                    {"id":"","sourceName":"文件","sourceFormat":"TXT","targetFormat":"TXT","status":"READY",
                    "errorMessage":null,"outputName":null,"downloadName":null,"expiresAt":""}"""),
            Map.entry("CYCLE_RECORD", """
                    {"id":"","startDate":"","endDate":null,"status":"VALID","supersedesRecordId":null,"createdAt":""}"""));

    private static final Map<String, String> LABELS = Map.ofEntries(
            Map.entry("PENDING", "待办"), Map.entry("COMPLETED", "已完成"), Map.entry("CANCELLED", "已取消"),
            Map.entry("WAITING", "等待中"), Map.entry("UNSCHEDULED", "未安排"), Map.entry("ACTIVE", "进行中"),
            Map.entry("OPEN", "进行中"), Map.entry("ARCHIVED", "已归档"), Map.entry("DELETED", "已删除"),
            Map.entry("NEW", "新收集"), Map.entry("ACCEPTED", "已采纳"), Map.entry("EXTRACTED", "已提取"),
            Map.entry("POSTED", "已入账"), Map.entry("DRAFT", "草稿"), Map.entry("VOID", "已作废"),
            Map.entry("AMENDED", "已修改"), Map.entry("RESOLVED", "已解决"), Map.entry("REPLIED", "已回复"),
            Map.entry("DUE_SOON", "即将到期"), Map.entry("OVERDUE", "已逾期"), Map.entry("PAUSED", "已暂停"),
            Map.entry("CONFIRMED", "已确认"), Map.entry("CANDIDATE", "待确认"), Map.entry("PLANNING", "规划中"),
            Map.entry("COLLECTING", "待安排"), Map.entry("DUPLICATE", "重复"), Map.entry("LATER", "稍后"),
            Map.entry("NEVER", "不再提醒"), Map.entry("TRUE", "已完成"), Map.entry("FALSE", "未完成"));

    static String label(String status) {
        if (status == null) return "正常";
        String found = LABELS.get(status.toUpperCase());
        return found == null ? status : found;
    }

    /** The record written through the template of its kind. */
    static JSONObject out(String kind, JSONObject record) {
        try {
            JSONObject template = new JSONObject(TEMPLATES.get(kind));
            JSONObject result = new JSONObject();
            for (Iterator<String> keys = template.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object fallback = template.get(key);
                Object value = record.has(key) ? record.get(key) : fallback;
                result.put(key, coerce(value, fallback));
            }
            if (template.has("statusLabel")) {
                Object status = result.has("status") ? result.opt("status")
                        : result.has("done") ? result.opt("done") : null;
                result.put("statusLabel", label(status == null ? null : String.valueOf(status)));
            }
            return result;
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /** Keeps a value in the type of its template default; a value that can't be read falls back. */
    static Object coerce(Object value, Object fallback) {
        if (value == null) return fallback;
        if (fallback == JSONObject.NULL) {
            if (value instanceof String text && text.isBlank()) return JSONObject.NULL;
            return value;
        }
        if (value == JSONObject.NULL) return fallback;
        try {
            if (fallback instanceof Boolean) {
                return value instanceof Boolean ? value : Boolean.parseBoolean(value.toString());
            }
            if (fallback instanceof Number) {
                if (value instanceof Number number) return number;
                return Long.parseLong(value.toString().trim());
            }
            if (fallback instanceof String fallbackText) {
                String text = value instanceof String s ? s : value.toString();
                return text.isBlank() && !fallbackText.isEmpty() ? fallbackText : text;
            }
            if (fallback instanceof JSONArray) return value instanceof JSONArray ? value : fallback;
        } catch (RuntimeException unreadable) {
            return fallback;
        }
        return value;
    }
}
