/*
 * Part of the app's server stand-in (see SecretaryBackend): the app's tools and records read over
 * REST. Notes and folders (with the protected folder opened by a device-key signature that is
 * checked for real), lists and their items, people and what is remembered of them, matters and
 * their inbox, schedules, preferences, calendars, materials, file conversions, notices and private
 * cycles. What would need a model or a recogniser (an inbox extraction, profile questions, a
 * material review, a conversion) is a plain stand-in computed from the request.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class Tools {
    private final Store store;
    private final Api api;

    Tools(Store store, Api api) {
        this.store = store;
        this.api = api;
    }

    void routes() {
    }

    // ---- lists ----

    JSONObject overview(String user, JSONObject list) {
        List<JSONObject> items = api.views.items(user, Http.str(list, "id"));
        long done = items.stream().filter(i -> i.optBoolean("done")).count();
        return Http.obj("id", Http.str(list, "id"), "title", Acts.title("LIST", list), "reusable", list.optBoolean("reusable"),
                "totalCount", items.size(), "doneCount", done, "completed", !items.isEmpty() && done == items.size(),
                "openCount", items.size() - done, "updatedAt", Http.str(list, "updatedAt"));
    }

    JSONArray overviews(String user) {
        JSONArray result = new JSONArray();
        for (JSONObject list : store.all(user, "LIST")) {
            if (!"DELETED".equals(Http.str(list, "status"))) result.put(overview(user, list));
        }
        return result;
    }

    JSONArray items(String user, String listId) {
        store.get(user, "LIST", listId);
        JSONArray result = new JSONArray();
        for (JSONObject item : api.views.items(user, listId)) result.put(api.out("LIST_ITEM", item));
        return result;
    }

    /** Sets an item done; a stale expected version is a conflict. */
    JSONObject itemDone(String user, String itemId, boolean done, long expectedVersion) {
        JSONObject item = store.get(user, "LIST_ITEM", itemId);
        if (expectedVersion > 0 && item.optLong("version", 1) != expectedVersion) {
            throw new Http.Fail(409, "VERSION_CONFLICT", "清单已被修改，请刷新后再试");
        }
        if (item.optBoolean("done") != done) {
            Http.put(item, "done", done);
            Http.put(item, "version", item.optLong("version", 1) + 1);
            Http.put(item, "updatedAt", Http.now());
            JSONObject list = store.find(user, "LIST", Http.str(item, "listId"));
            if (list != null) Http.put(list, "updatedAt", Http.now());
        }
        return api.out("LIST_ITEM", item);
    }

    // ---- note folders and the protected folder ----

    JSONObject saveFolder(String user, String id, String name) {
        JSONObject folder = store.find(user, "NOTE_FOLDER", id);
        if (folder == null) folder = store.create(user, "NOTE_FOLDER", Http.obj("id", id, "name", name));
        else store.update(user, "NOTE_FOLDER", id, Http.obj("name", name));
        return api.out("NOTE_FOLDER", folder);
    }

    void deleteFolder(String user, String id) {
        store.get(user, "NOTE_FOLDER", id);
        store.remove(user, "NOTE_FOLDER", id);
        for (JSONObject note : store.all(user, "NOTE")) {
            if (id.equals(Http.str(note, "folderId"))) Http.put(note, "folderId", null);
        }
    }

    JSONObject moveNote(String user, String noteId, String folderId) {
        if (folderId != null) store.get(user, "NOTE_FOLDER", folderId);
        return api.out("NOTE", store.update(user, "NOTE", noteId, Http.obj("folderId", folderId)));
    }

    /** Registers the device key for a protected folder and hands out a challenge to sign. */
    JSONObject challenge(String user, String folder, String publicKey) {
        JSONObject challenge = store.create(user, "NOTE_CHALLENGE", Http.obj("folder", folder, "publicKey", publicKey,
                "payload", api.token(24), "expiresAt", System.currentTimeMillis() + 120_000));
        return Http.obj("id", Http.str(challenge, "id"), "payload", Http.str(challenge, "payload"));
    }

    /** Checks the signature of the challenge with the registered key; a good one opens the folder. */
    JSONObject unlock(String user, String folder, String challengeId, String signature) {
        JSONObject challenge = store.remove(user, "NOTE_CHALLENGE", challengeId);
        if (challenge == null || !folder.equals(Http.str(challenge, "folder"))
                || challenge.optLong("expiresAt") < System.currentTimeMillis()) {
            throw new Http.Fail(403, "NOTE_CHALLENGE_INVALID", "验证已失效，请重试");
        }
        try {
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(Http.str(challenge, "publicKey"))));
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(Http.str(challenge, "payload").getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(Base64.getDecoder().decode(signature.trim()))) throw new IllegalStateException();
        } catch (Exception bad) {
            throw new Http.Fail(403, "NOTE_SIGNATURE_INVALID", "设备验证未通过");
        }
        String token = api.token(24);
        String expiresAt = Instant.now().plus(10, ChronoUnit.MINUTES).toString();
        store.col(user, "NOTE_ACCESS").put(token, Http.obj("id", token, "folder", folder, "expiresAt", expiresAt));
        return Http.obj("token", token, "expiresAt", expiresAt);
    }

    /** The open folder a note-access token stands for, or a refusal. */
    String access(Http.Req r, String folder) {
        String token = r.header("X-Note-Access");
        JSONObject access = store.find(r.user, "NOTE_ACCESS", token);
        if (access == null || !folder.equals(Http.str(access, "folder"))
                || Instant.parse(Http.str(access, "expiresAt")).isBefore(Instant.now())) {
            throw new Http.Fail(403, "NOTE_ACCESS_REQUIRED", "需要先验证身份");
        }
        return folder;
    }

    void lock(String user, String folder, String token) {
        if (token != null && !token.isBlank()) store.remove(user, "NOTE_ACCESS", token);
        else store.col(user, "NOTE_ACCESS").values().removeIf(a -> folder.equals(Http.str(a, "folder")));
    }

    JSONArray protectedNotes(String user, String folder) {
        JSONArray result = new JSONArray();
        for (JSONObject note : store.all(user, "NOTE")) {
            if (folder.equals(Http.str(note, "folderId"))) result.put(api.out("NOTE", note));
        }
        return result;
    }

    // ---- people ----

    /** Plain stand-in for the model that asks about a person: one question per blank field. */
    JSONObject profileQuestions(String user, String personId) {
        JSONObject person = store.get(user, "PERSON", personId);
        JSONArray questions = new JSONArray();
        if (Http.str(person, "relationshipType") == null) {
            questions.put(Http.obj("id", "relationshipType", "prompt", "TA 和你是什么关系？",
                    "options", Http.array(List.of("家人", "朋友", "同事", "其他"))));
        }
        if (person.optInt("importance", 3) == 3 && !person.has("importanceAnswered")) {
            questions.put(Http.obj("id", "importance", "prompt", "TA 对你有多重要？",
                    "options", Http.array(List.of("非常重要", "一般", "不太重要"))));
        }
        if (Http.str(person, "preferences") == null) {
            questions.put(Http.obj("id", "preferences", "prompt", "TA 更喜欢哪种联系方式？",
                    "options", Http.array(List.of("电话", "消息", "见面"))));
        }
        return Http.obj("questions", questions);
    }

    // ---- matters ----

    private static final Pattern DATE = Pattern.compile("(\\d{4}[-/年]\\d{1,2}[-/月]\\d{1,2}日?|\\d{1,2}月\\d{1,2}[日号])");
    private static final Pattern TIME = Pattern.compile("(\\d{1,2}[:：]\\d{2}|\\d{1,2}点(?:半|\\d{1,2}分)?)");
    private static final Pattern AMOUNT = Pattern.compile("(\\d+(?:\\.\\d{1,2})?\\s*(?:元|块))");
    private static final Pattern ORDER = Pattern.compile("((?:订单|单号)[:：]?\\s*[A-Za-z0-9-]{6,})");

    /** Plain stand-in for extraction: dates, times, amounts and order numbers found in the text. */
    JSONObject extract(String user, String inboxId) {
        JSONObject item = store.get(user, "INBOX", inboxId);
        String text = Http.str(item, "rawText", "");
        JSONArray fields = new JSONArray();
        Object[][] patterns = {{"date", DATE}, {"time", TIME}, {"amount", AMOUNT}, {"order", ORDER}};
        for (Object[] pattern : patterns) {
            Matcher matcher = ((Pattern) pattern[1]).matcher(text);
            while (matcher.find()) {
                fields.put(Http.obj("key", pattern[0], "value", matcher.group(1).trim(), "quote", matcher.group(1),
                        "start", matcher.start(1), "confidence", 1, "needsConfirm", false));
            }
        }
        if (fields.length() == 0) {
            fields.put(Http.obj("key", "raw", "value", text.isBlank() ? "空" : text, "quote", text, "start", 0,
                    "confidence", 1, "needsConfirm", true));
        }
        Http.put(item, "extractJson", Http.obj("fields", fields).toString());
        Http.put(item, "status", "EXTRACTED");
        return api.out("INBOX", item);
    }

    /** A matter's plan: the one kept on the matter, else an empty one. */
    JSONObject plan(String user, String matterId) {
        JSONObject matter = store.get(user, "MATTER", matterId);
        JSONObject plan = matter.optJSONObject("plan");
        if (plan == null) {
            return Http.obj("id", null, "matterId", matterId, "title", Acts.title("MATTER", matter), "version", 0,
                    "status", "NONE", "editable", true, "steps", new JSONArray(), "createdAt", Http.str(matter, "createdAt"));
        }
        return plan;
    }

    // ---- materials ----

    JSONObject createMaterial(String user, String sourceType, String name, String format, byte[] data,
                              String mime, String relatedType, String relatedId) {
        String now = Http.now();
        String upper = format == null || format.isBlank() ? format(name) : format.toUpperCase(Locale.ROOT);
        JSONObject material = store.create(user, "MATERIAL", Http.obj("sourceType", sourceType, "sourceName", name,
                "originalFilename", sourceType.equals("FILE") ? name : null, "mimeType", mime,
                "sizeBytes", data.length, "format", upper, "status", "READY", "latestVersion", 0,
                "statusReason", "已导入", "relatedType", relatedType, "relatedId", relatedId,
                "versions", new JSONArray().put(Http.obj("id", store.id("version"), "version", 0, "kind", "ORIGINAL",
                        "createdAt", now, "data", Base64.getEncoder().encodeToString(data)))));
        String type = sourceType.equals("FILE") ? "IMPORT_FILE" : sourceType.equals("URL") ? "IMPORT_URL" : "IMPORT_TEXT";
        return task(user, type, name, Http.str(material, "id"), relatedType, relatedId);
    }

    JSONObject task(String user, String type, String name, String materialId, String relatedType, String relatedId) {
        String now = Http.now();
        return api.out("MATERIAL_TASK", store.create(user, "MATERIAL_TASK", Http.obj("taskType", type,
                "status", "DOWNLOADABLE", "progress", 100, "displayName", name, "materialId", materialId,
                "startedAt", now, "finishedAt", now, "relatedType", relatedType, "relatedId", relatedId)));
    }

    static String format(String name) {
        String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".md") || lower.endsWith(".markdown")) return "MARKDOWN";
        if (lower.endsWith(".html") || lower.endsWith(".htm")) return "HTML";
        for (String format : new String[]{"docx", "xlsx", "xls", "pdf", "pptx"}) {
            if (lower.endsWith("." + format)) return format.toUpperCase(Locale.ROOT);
        }
        if (lower.matches(".*\\.(png|jpe?g|gif|webp|bmp)$")) return "IMAGE";
        return "TXT";
    }

    JSONObject version(JSONObject material, Integer version) {
        List<JSONObject> versions = Http.objects(material.optJSONArray("versions"));
        JSONObject chosen = versions.get(versions.size() - 1);
        for (JSONObject row : versions) if (version != null && row.optInt("version") == version) chosen = row;
        return chosen;
    }

    JSONObject read(String user, String materialId, Integer version) {
        JSONObject material = store.get(user, "MATERIAL", materialId);
        JSONObject chosen = version(material, version);
        String format = chosen.optInt("version") == 0 ? Http.str(material, "format") : "MARKDOWN";
        boolean text = List.of("TXT", "MARKDOWN", "HTML").contains(format);
        return Http.obj("materialId", materialId, "versionId", Http.str(chosen, "id"), "version", chosen.optInt("version"),
                "format", format, "status", Http.str(material, "status"),
                "text", text ? new String(Base64.getDecoder().decode(Http.str(chosen, "data")), StandardCharsets.UTF_8) : "",
                "filename", Http.str(material, "sourceName"));
    }

    JSONArray versions(String user, String materialId) {
        JSONArray result = new JSONArray();
        for (JSONObject row : Http.objects(store.get(user, "MATERIAL", materialId).optJSONArray("versions"))) {
            result.put(Http.obj("id", Http.str(row, "id"), "version", row.optInt("version"), "kind", Http.str(row, "kind"),
                    "createdAt", Http.str(row, "createdAt")));
        }
        return result;
    }

    /** Plain stand-in for a model's review: a generated version that counts what the original holds. */
    JSONObject review(String user, String materialId) {
        api.billing.requireQuota(user);
        JSONObject material = store.get(user, "MATERIAL", materialId);
        String text = Http.str(read(user, materialId, 0), "text", "");
        String[] lines = text.isEmpty() ? new String[0] : text.split("\n");
        String summary = "# " + Http.str(material, "sourceName") + "\n\n- 格式：" + Http.str(material, "format")
                + "\n- 大小：" + material.optLong("sizeBytes") + " 字节\n- 字数：" + text.codePointCount(0, text.length())
                + "\n- 行数：" + lines.length + (lines.length > 0 ? "\n\n首行：" + lines[0] : "") + "\n";
        JSONArray versions = material.optJSONArray("versions");
        int next = versions.length();
        versions.put(Http.obj("id", store.id("version"), "version", next, "kind", "GENERATED", "createdAt", Http.now(),
                "data", Base64.getEncoder().encodeToString(summary.getBytes(StandardCharsets.UTF_8))));
        Http.put(material, "latestVersion", next);
        Http.put(material, "updatedAt", Http.now());
        store.create(user, "OPERATION", Http.obj("kind", "MATERIAL_REVIEW", "materialId", materialId));
        return task(user, "REVIEW", Http.str(material, "sourceName"), materialId, Http.str(material, "relatedType"),
                Http.str(material, "relatedId"));
    }

    Http.Bytes download(String user, String materialId, Integer version) {
        JSONObject material = store.get(user, "MATERIAL", materialId);
        JSONObject chosen = version(material, version);
        String name = Http.str(material, "sourceName", "material");
        if (chosen.optInt("version") > 0) name = name.replaceAll("\\.[A-Za-z0-9]+$", "") + ".md";
        return new Http.Bytes(chosen.optInt("version") == 0 ? Http.str(material, "mimeType", "application/octet-stream")
                : "text/markdown; charset=utf-8", name, Base64.getDecoder().decode(Http.str(chosen, "data")));
    }

    // ---- file conversions ----

    /**
     * Plain stand-in for a converter: there is none here. Files that already have the target
     * format are joined into the output; any other conversion is answered as failed, saying so.
     */
    JSONObject convert(String user, List<byte[]> files, List<String> names, String target, String requestId) {
        for (JSONObject existing : store.all(user, "CONVERSION")) {
            if (requestId != null && requestId.equals(Http.str(existing, "requestId"))) return api.out("CONVERSION", existing);
        }
        String ext = target.toLowerCase(Locale.ROOT);
        boolean same = names.stream().allMatch(n -> n.toLowerCase(Locale.ROOT).endsWith("." + ext)
                || ext.equals("jpg") && n.toLowerCase(Locale.ROOT).endsWith(".jpeg"));
        String base = names.isEmpty() ? "文件" : names.get(0).replaceAll("\\.[A-Za-z0-9]+$", "");
        java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
        if (same) files.forEach(output::writeBytes);
        String source = names.isEmpty() ? "" : names.get(0).replaceAll(".*\\.", "").toUpperCase(Locale.ROOT);
        return api.out("CONVERSION", store.create(user, "CONVERSION", Http.obj("requestId", requestId,
                "sourceName", names.isEmpty() ? "文件" : String.join("、", names), "sourceFormat", source.isBlank() ? "FILE" : source,
                "targetFormat", target.toUpperCase(Locale.ROOT), "status", same ? "READY" : "FAILED",
                "errorMessage", same ? null : "本机服务替身没有格式转换器，只能合并同格式文件",
                "outputName", same ? base + "." + ext : null, "downloadName", same ? base + "." + ext : null,
                "expiresAt", Instant.now().plus(1, ChronoUnit.DAYS).toString(),
                "data", Base64.getEncoder().encodeToString(output.toByteArray()))));
    }

    // ---- notices ----

    JSONObject notice(JSONObject record) {
        JSONObject result = new JSONObject();
        for (String key : new String[]{"id", "requestId", "title", "body", "hasImage", "status", "reason", "createdAt",
                "submittedAt", "startedAt", "completedAt", "expiresAt", "displayStartedAt", "displayEndedAt",
                "displayEndReason", "hasVoice", "voiceDurationMillis"}) {
            Http.put(result, key, record.opt(key));
        }
        if ("PUBLISHED".equals(Http.str(record, "status")) && Http.str(record, "displayEndedAt") == null
                && Instant.parse(Http.str(record, "expiresAt")).isBefore(Instant.now())) {
            Http.put(result, "displayEndedAt", Http.str(record, "expiresAt"));
            Http.put(result, "displayEndReason", "TIMEOUT");
        }
        return result;
    }

    /** Plain stand-in for moderation: a notice with a title and body passes at once. */
    JSONObject submitNotice(String user, String id, String requestId, String title, String body, byte[] image,
                            byte[] voice, long voiceMillis) {
        String now = Http.now();
        JSONObject fields = Http.obj("requestId", requestId == null ? store.id("request") : requestId,
                "title", title == null ? "" : title, "body", body == null ? "" : body,
                "submittedAt", now, "startedAt", now, "completedAt", now,
                "expiresAt", Instant.now().plus(1, ChronoUnit.DAYS).toString(), "displayStartedAt", null,
                "displayEndedAt", null, "displayEndReason", "");
        boolean empty = (title == null || title.isBlank()) && (body == null || body.isBlank());
        Http.put(fields, "status", empty ? "REJECTED" : "PUBLISHED");
        Http.put(fields, "reason", empty ? "通知没有内容" : "");
        if (image != null) {
            Http.put(fields, "hasImage", true);
            Http.put(fields, "image", Base64.getEncoder().encodeToString(image));
        }
        if (voice != null) {
            Http.put(fields, "hasVoice", true);
            Http.put(fields, "voiceDurationMillis", voiceMillis);
            Http.put(fields, "voice", Base64.getEncoder().encodeToString(voice));
        }
        JSONObject record;
        if (id == null) {
            if (!fields.has("hasImage")) Http.put(fields, "hasImage", false);
            if (!fields.has("hasVoice")) {
                Http.put(fields, "hasVoice", false);
                Http.put(fields, "voiceDurationMillis", 0);
            }
            record = store.create(user, "NOTICE", fields);
        } else {
            record = store.update(user, "NOTICE", id, fields);
        }
        return notice(record);
    }

    // ---- private cycles ----

    JSONObject cycle(String user, JSONObject record, boolean detail) {
        List<JSONObject> records = Http.objects(record.optJSONArray("records"));
        List<JSONObject> valid = new ArrayList<>();
        for (JSONObject row : records) if ("VALID".equals(Http.str(row, "status"))) valid.add(row);
        valid.sort(Comparator.comparing(row -> Http.str(row, "startDate")));
        JSONObject recent = valid.isEmpty() ? null : Shapes.out("CYCLE_RECORD", valid.get(valid.size() - 1));
        Integer typical = record.has("typicalCycleDays") && !record.isNull("typicalCycleDays")
                ? record.optInt("typicalCycleDays") : null;
        JSONObject prediction = Http.obj("status", "INSUFFICIENT", "from", null, "to", null, "dataCount", valid.size(),
                "typicalCycleDays", typical, "stability", null, "note", "记录不足，暂时无法推算");
        if (valid.size() >= 2 || valid.size() == 1 && typical != null) {
            long total = 0, min = Long.MAX_VALUE, max = 0;
            for (int i = 1; i < valid.size(); i++) {
                long gap = ChronoUnit.DAYS.between(LocalDate.parse(Http.str(valid.get(i - 1), "startDate")),
                        LocalDate.parse(Http.str(valid.get(i), "startDate")));
                total += gap;
                min = Math.min(min, gap);
                max = Math.max(max, gap);
            }
            int average = valid.size() >= 2 ? (int) (total / (valid.size() - 1)) : typical;
            int days = typical != null ? typical : Math.max(15, Math.min(90, average));
            LocalDate next = LocalDate.parse(Http.str(recent, "startDate")).plusDays(days);
            prediction = Http.obj("status", valid.size() >= 4 ? "ESTIMATED" : "TENTATIVE", "from", next.minusDays(2).toString(),
                    "to", next.plusDays(2).toString(), "dataCount", valid.size(),
                    "typicalCycleDays", average >= 15 && average <= 90 ? average : typical,
                    "stability", valid.size() < 3 ? null : max - min <= 3 ? "HIGH" : max - min <= 7 ? "MEDIUM" : "LOW",
                    "note", "按 " + valid.size() + " 次记录推算");
        }
        JSONObject person = Http.str(record, "personId") == null ? null : store.find(user, "PERSON", Http.str(record, "personId"));
        JSONObject result = Http.obj("id", Http.str(record, "id"), "subjectType", Http.str(record, "subjectType", "SELF"),
                "personId", Http.str(record, "personId"),
                "subjectName", person != null ? Http.str(person, "name") : Http.str(api.account(user), "displayName", "我"),
                "enabled", record.optBoolean("enabled", true), "displayEnabled", record.optBoolean("displayEnabled", true),
                "typicalCycleDays", typical, "recentRecord", recent, "prediction", prediction,
                "updatedAt", Http.str(record, "updatedAt"));
        if (detail) {
            JSONArray rows = new JSONArray();
            for (JSONObject row : records) rows.put(Shapes.out("CYCLE_RECORD", row));
            Http.put(result, "records", rows);
            Http.put(result, "createdAt", Http.str(record, "createdAt"));
        }
        return result;
    }

    JSONArray cycleDisplays(String user) {
        JSONArray result = new JSONArray();
        LocalDate today = LocalDate.now(api.zone(user));
        for (JSONObject record : store.all(user, "CYCLE")) {
            JSONObject view = cycle(user, record, false);
            JSONObject prediction = view.optJSONObject("prediction");
            if (!view.optBoolean("enabled") || !view.optBoolean("displayEnabled") || Http.str(prediction, "from") == null) continue;
            if (record.has("ignoredUntil") && !LocalDate.parse(Http.str(record, "ignoredUntil")).isBefore(today)) continue;
            LocalDate from = LocalDate.parse(Http.str(prediction, "from"));
            if (!from.isAfter(today.plusDays(7))) {
                result.put(Http.obj("id", Http.str(view, "id"), "subjectName", Http.str(view, "subjectName"), "cycleStart", from.toString()));
            }
        }
        return result;
    }
}
