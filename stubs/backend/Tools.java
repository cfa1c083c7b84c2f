/*
 * Part of the app's server stand-in (see SecretaryBackend): the app's tools and records read over
 * REST. Notes and folders (with the protected folder opened by a device-key signature that is
 * checked for real), lists and their items, people and what is remembered of them, matters and
 * their inbox, schedules, preferences, calendars, materials, file conversions (done by javax.imageio
 * and PDFBox), notices and private cycles. What would need a model or a recogniser (an inbox
 * extraction, profile questions, a material review, a Word conversion) is a plain stand-in computed
 * from the request.
 */
package backend;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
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
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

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
        api.on("GET", "/api/v1/notes", r -> {
            java.util.Set<String> closed = protectedFolders(r.user);
            return api.views.filtered(r.user, "NOTE", n -> !closed.contains(Http.str(n, "folderId", "")));
        });
        api.on("GET", "/api/v1/notes/{id}", r -> api.out("NOTE", store.get(r.user, "NOTE", r.p("id"))));
        api.on("PUT", "/api/v1/notes/{id}/folder", r -> moveNote(r.user, r.p("id"), r.text("folderId")));
        api.on("GET", "/api/v1/note-folders", r -> {
            protectedFolders(r.user);
            return api.array(r.user, "NOTE_FOLDER");
        });
        api.on("PUT", "/api/v1/note-folders/{id}", r -> saveFolder(r.user, r.p("id"), r.required("name")));
        api.on("DELETE", "/api/v1/note-folders/{id}", r -> {
            deleteFolder(r.user, r.p("id"));
            return null;
        });
        api.on("POST", "/api/v1/notes/protected/{folder}/challenge", r -> challenge(r.user, folder(r), r.required("publicKey")));
        api.on("POST", "/api/v1/notes/protected/{folder}/unlock", r ->
                unlock(r.user, folder(r), r.required("challengeId"), r.required("signature")));
        api.on("POST", "/api/v1/notes/protected/{folder}/lock", r -> {
            lock(r.user, folder(r), r.header("X-Note-Access"));
            return null;
        });
        api.on("GET", "/api/v1/notes/protected/{folder}", r -> protectedNotes(r.user, access(r, folder(r))));
        api.on("POST", "/api/v1/notes/protected/{folder}", r -> api.out("NOTE", store.create(r.user, "NOTE",
                Http.obj("title", r.text("title"), "content", r.required("content"), "folderId", access(r, folder(r))))));
        api.on("PUT", "/api/v1/notes/protected/{folder}/{id}", r -> {
            String folder = access(r, folder(r));
            // A new protected note comes with the id the app chose for it.
            if (store.find(r.user, "NOTE", r.p("id")) == null) return api.out("NOTE", store.create(r.user, "NOTE", Http.obj("id", r.p("id"),
                    "title", r.text("title"), "content", r.required("content"), "folderId", folder)));
            if (!folder.equals(Http.str(store.get(r.user, "NOTE", r.p("id")), "folderId"))) throw new Http.Fail(404, "NOT_FOUND", "找不到这条便签");
            return api.out("NOTE", store.update(r.user, "NOTE", r.p("id"), Http.obj("title", r.text("title"), "content", r.required("content"))));
        });
        api.on("DELETE", "/api/v1/notes/protected/{folder}/{id}", r -> {
            String folder = access(r, folder(r));
            if (!folder.equals(Http.str(store.get(r.user, "NOTE", r.p("id")), "folderId"))) throw new Http.Fail(404, "NOT_FOUND", "找不到这条便签");
            store.remove(r.user, "NOTE", r.p("id"));
            return null;
        });
        api.on("GET", "/api/v1/lists/overview", r -> overviews(r.user));
        api.on("GET", "/api/v1/lists/{id}", r -> api.out("LIST", store.get(r.user, "LIST", r.p("id"))));
        api.on("GET", "/api/v1/lists/{id}/items", r -> items(r.user, r.p("id")));
        api.on("PUT", "/api/v1/lists/items/{id}/done", r -> itemDone(r.user, r.p("id"), r.json().optBoolean("done"),
                r.json().optLong("expectedVersion")));
        api.on("GET", "/api/v1/people/{id}/profile-questions", r -> profileQuestions(r.user, r.p("id")));
        api.on("POST", "/api/v1/inbox/{id}/extract", r -> extract(r.user, r.p("id")));
        api.on("GET", "/api/v1/matters/{id}/plan", r -> plan(r.user, r.p("id")));
        api.on("GET", "/api/v1/calendars", r -> {
            if (store.all(r.user, "CALENDAR").isEmpty()) {
                store.create(r.user, "CALENDAR", Http.obj("name", "我的日程", "primary", true, "provider", "SECRETARY"));
            }
            return api.array(r.user, "CALENDAR");
        });
        api.on("GET", "/api/v1/calendars/export.ics", r -> ics(r.user));
        api.on("GET", "/api/v1/calendars/device-links", r -> {
            JSONArray rows = new JSONArray();
            for (JSONObject link : store.all(r.user, "DEVICE_LINK")) {
                rows.put(Http.obj("scheduleId", Http.str(link, "id"), "calendarExternalId", Http.str(link, "calendarExternalId"),
                        "eventId", Http.str(link, "eventId"), "writable", link.optBoolean("writable", true)));
            }
            return rows;
        });
        api.on("PUT", "/api/v1/calendars/device-links/{id}", r -> {
            store.get(r.user, "SCHEDULE", r.p("id"));
            JSONObject link = store.find(r.user, "DEVICE_LINK", r.p("id"));
            String previous = r.text("previousEventId");
            if (link != null && previous != null && !previous.equals(Http.str(link, "eventId"))) {
                throw new Http.Fail(409, "DEVICE_LINK_CHANGED", "日历关联已变化");
            }
            store.col(r.user, "DEVICE_LINK").put(r.p("id"), Http.obj("id", r.p("id"),
                    "calendarExternalId", r.required("calendarExternalId"), "eventId", r.required("eventId"), "writable", true));
            return null;
        });
        api.on("GET", "/api/v1/materials", r -> api.views.filtered(r.user, "MATERIAL", m ->
                (r.q("q") == null || Http.str(m, "sourceName", "").contains(r.q("q")))
                        && (r.q("relatedType") == null || r.q("relatedType").equals(Http.str(m, "relatedType")))
                        && (r.q("relatedId") == null || r.q("relatedId").equals(Http.str(m, "relatedId")))));
        api.on("GET", "/api/v1/materials/{id}", r -> api.out("MATERIAL", store.get(r.user, "MATERIAL", r.p("id"))));
        api.on("GET", "/api/v1/materials/{id}/read", r -> read(r.user, r.p("id"), number(r.q("version"))));
        api.on("GET", "/api/v1/materials/{id}/versions", r -> versions(r.user, r.p("id")));
        api.on("GET", "/api/v1/materials/{id}/file", r -> download(r.user, r.p("id"), number(r.q("version"))));
        api.on("POST", "/api/v1/materials/{id}/review", r -> {
            review(r.user, r.p("id"));
            return null;
        });
        api.on("DELETE", "/api/v1/materials/{id}", r -> {
            store.get(r.user, "MATERIAL", r.p("id"));
            store.remove(r.user, "MATERIAL", r.p("id"));
            for (JSONObject task : store.all(r.user, "MATERIAL_TASK")) {
                if (r.p("id").equals(Http.str(task, "materialId"))) store.remove(r.user, "MATERIAL_TASK", Http.str(task, "id"));
            }
            return null;
        });
        api.on("GET", "/api/v1/material-tasks", r -> api.views.filtered(r.user, "MATERIAL_TASK", t ->
                (r.q("relatedType") == null || r.q("relatedType").equals(Http.str(t, "relatedType")))
                        && (r.q("relatedId") == null || r.q("relatedId").equals(Http.str(t, "relatedId")))));
        api.on("GET", "/api/v1/material-tasks/{id}", r -> api.out("MATERIAL_TASK", store.get(r.user, "MATERIAL_TASK", r.p("id"))));
        api.on("DELETE", "/api/v1/material-tasks/{id}", r -> {
            store.get(r.user, "MATERIAL_TASK", r.p("id"));
            store.remove(r.user, "MATERIAL_TASK", r.p("id"));
            return null;
        });
        api.on("POST", "/api/v1/material-tasks/file", r -> {
            Http.Form form = r.form();
            if (form.files().isEmpty()) throw new Http.Fail(400, "FILE_REQUIRED", "请选择文件");
            Http.Part file = form.files().get(0);
            String name = form.field("title") == null ? file.filename() : form.field("title");
            return createMaterial(r.user, "FILE", name, format(file.filename()), file.data(), file.type(),
                    form.field("relatedType"), form.field("relatedId"));
        });
        api.on("POST", "/api/v1/material-tasks/text", r -> {
            String body = r.required("body");
            return createMaterial(r.user, "TEXT", Http.str(r.json(), "title", "文本资料"), r.text("format"),
                    body.getBytes(StandardCharsets.UTF_8), "text/plain", r.text("relatedType"), r.text("relatedId"));
        });
        api.on("POST", "/api/v1/material-tasks/url", r -> {
            String url = r.required("url");
            return createMaterial(r.user, "URL", Http.str(r.json(), "title", url), "TXT",
                    url.getBytes(StandardCharsets.UTF_8), "text/uri-list", r.text("relatedType"), r.text("relatedId"));
        });
        api.on("GET", "/api/v1/conversions", r -> api.array(r.user, "CONVERSION"));
        api.on("POST", "/api/v1/conversions", r -> {
            Http.Form form = r.form();
            List<byte[]> files = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (Http.Part part : form.files()) {
                files.add(part.data());
                names.add(part.filename());
            }
            return convert(r.user, files, names, form.field("format") == null ? "txt" : form.field("format"), form.field("requestId"));
        });
        api.on("GET", "/api/v1/conversions/{id}/file", r -> {
            JSONObject conversion = store.get(r.user, "CONVERSION", r.p("id"));
            if (!"READY".equals(Http.str(conversion, "status"))) throw new Http.Fail(409, "CONVERSION_NOT_READY", "转换结果不可下载");
            return new Http.Bytes("application/octet-stream", Http.str(conversion, "downloadName"),
                    Base64.getDecoder().decode(Http.str(conversion, "data")));
        });
        noticeRoutes();
        cycleRoutes();
    }

    private static Integer number(String value) {
        return value == null ? null : Integer.valueOf(value);
    }

    private static String folder(Http.Req r) {
        return r.p("folder");
    }

    /** The account's protected folder ids; every account has one, made on first use. */
    java.util.Set<String> protectedFolders(String user) {
        java.util.Set<String> ids = new java.util.HashSet<>();
        for (JSONObject folder : store.all(user, "NOTE_FOLDER")) if (folder.optBoolean("protectedFolder")) ids.add(Http.str(folder, "id"));
        if (ids.isEmpty()) {
            ids.add(Http.str(store.create(user, "NOTE_FOLDER", Http.obj("id", "protected", "name", "重要资料",
                    "protectedFolder", true)), "id"));
        }
        return ids;
    }

    private Http.Bytes ics(String user) {
        StringBuilder out = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//secretary//stand-in//ZH\r\n");
        java.time.format.DateTimeFormatter stamp = java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'")
                .withZone(java.time.ZoneOffset.UTC);
        for (JSONObject schedule : store.all(user, "SCHEDULE")) {
            Instant start = Acts.instant(Http.str(schedule, "startAt"));
            if (start == null || "CANCELLED".equals(Http.str(schedule, "status"))) continue;
            out.append("BEGIN:VEVENT\r\nUID:").append(Http.str(schedule, "id")).append("\r\nDTSTART:")
                    .append(stamp.format(start)).append("\r\nDTEND:").append(stamp.format(start.plus(1, ChronoUnit.HOURS)))
                    .append("\r\nSUMMARY:").append(Acts.title("SCHEDULE", schedule).replace("\n", " ")).append("\r\n");
            if (Http.str(schedule, "location") != null) out.append("LOCATION:").append(Http.str(schedule, "location")).append("\r\n");
            out.append("END:VEVENT\r\n");
        }
        out.append("END:VCALENDAR\r\n");
        return new Http.Bytes("text/calendar; charset=utf-8", "export.ics", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void noticeRoutes() {
        api.on("GET", "/api/v1/notices", r -> {
            JSONArray rows = new JSONArray();
            for (JSONObject notice : store.all(r.user, "NOTICE")) rows.put(notice(notice));
            return rows;
        });
        api.on("GET", "/api/v1/notices/portal", r -> {
            JSONObject account = api.account(r.user);
            if (Http.str(account, "portalToken") == null) Http.put(account, "portalToken", api.token(16));
            return Http.obj("url", "http://" + r.header("Host") + "/notices/portal/" + Http.str(account, "portalToken"));
        });
        api.on("GET", "/api/v1/notices/{id}", r -> notice(store.get(r.user, "NOTICE", r.p("id"))));
        api.on("GET", "/api/v1/notices/{id}/image", r -> media(r.user, r.p("id"), "image", "image/jpeg"));
        api.on("GET", "/api/v1/notices/{id}/voice", r -> media(r.user, r.p("id"), "voice", "audio/wav"));
        api.on("GET", "/api/v1/notices/{id}/preview", r -> {
            JSONObject notice = store.get(r.user, "NOTICE", r.p("id"));
            return new Http.Bytes("image/png", null, preview(Http.str(notice, "title", ""), Http.str(notice, "body", "")));
        });
        api.on("POST", "/api/v1/notices", r -> {
            Http.Form form = r.form();
            return submitNotice(r.user, null, form.field("requestId"), form.field("title"), form.field("body"),
                    form.files().isEmpty() ? null : form.files().get(0).data(), null, 0);
        });
        api.on("POST", "/api/v1/notices/voice", r -> {
            Http.Form form = r.form();
            if (form.files().isEmpty()) throw new Http.Fail(400, "VOICE_REQUIRED", "请先录音");
            byte[] voice = form.files().get(0).data();
            return submitNotice(r.user, null, form.field("requestId"), form.field("title"), "",
                    null, voice, Math.max(1, (voice.length - 44) * 1000L / 32000));
        });
        api.on("POST", "/api/v1/notices/{id}", r -> {
            Http.Form form = r.form();
            JSONObject notice = store.get(r.user, "NOTICE", r.p("id"));
            String expected = form.field("expectedRequestId");
            if (expected != null && !expected.equals(Http.str(notice, "requestId"))) {
                throw new Http.Fail(409, "NOTICE_CHANGED", "通知已被修改，请刷新后再试");
            }
            return submitNotice(r.user, r.p("id"), form.field("requestId"), form.field("title"), form.field("body"),
                    form.files().isEmpty() ? null : form.files().get(0).data(), null, 0);
        });
        api.on("POST", "/api/v1/notices/{id}/send", r -> {
            JSONObject notice = store.get(r.user, "NOTICE", r.p("id"));
            if (!"PUBLISHED".equals(Http.str(notice, "status"))) throw new Http.Fail(409, "NOTICE_NOT_PUBLISHED", "通知还没有通过审核");
            String now = Http.now();
            return notice(store.update(r.user, "NOTICE", r.p("id"), Http.obj("displayStartedAt", now, "displayEndedAt", null,
                    "displayEndReason", "", "expiresAt", Instant.now().plus(1, ChronoUnit.DAYS).toString())));
        });
        api.on("POST", "/api/v1/notices/{id}/end", r -> notice(store.update(r.user, "NOTICE", r.p("id"),
                Http.obj("displayEndedAt", Http.now(), "displayEndReason", "ENDED"))));
        api.on("POST", "/api/v1/notices/{id}/close", r -> {
            store.update(r.user, "NOTICE", r.p("id"), Http.obj("status", "CLOSED"));
            return null;
        });
        api.on("DELETE", "/api/v1/notices/{id}", r -> {
            store.get(r.user, "NOTICE", r.p("id"));
            store.remove(r.user, "NOTICE", r.p("id"));
            return null;
        });
        api.on("POST", "/api/v1/notices/portal/logins/{challenge}/code", r -> {
            JSONObject login = store.find(r.user, "PORTAL_LOGIN", r.p("challenge"));
            if (login == null) {
                String code = String.format("%06d", Math.abs(r.p("challenge").hashCode() ^ api.token(4).hashCode()) % 1_000_000);
                login = Http.obj("id", r.p("challenge"), "code", code, "approved", false);
                store.col(r.user, "PORTAL_LOGIN").put(r.p("challenge"), login);
            }
            return Http.obj("code", Http.str(login, "code"));
        });
        api.on("POST", "/api/v1/notices/portal/logins/{challenge}/approve", r -> {
            Http.put(store.get(r.user, "PORTAL_LOGIN", r.p("challenge")), "approved", true);
            return null;
        });
        api.open("GET", "/notices/portal/{token}", r -> {
            String user = null;
            for (JSONObject account : store.accountsById.values()) {
                if (r.p("token").equals(Http.str(account, "portalToken"))) user = Http.str(account, "id");
            }
            if (user == null) throw new Http.Fail(404, "NOT_FOUND", "没有这个通知页");
            StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>");
            // A sent notice that has not ended is shown here, and the first showing starts its display.
            for (JSONObject notice : store.all(user, "NOTICE")) {
                JSONObject shown = notice(notice);
                if (!"PUBLISHED".equals(Http.str(shown, "status")) || Http.str(shown, "displayEndedAt") != null) continue;
                if (Http.str(notice, "displayStartedAt") == null) Http.put(notice, "displayStartedAt", Http.now());
                html.append("<h1>").append(escape(Http.str(shown, "title", ""))).append("</h1><p>")
                        .append(escape(Http.str(shown, "body", ""))).append("</p>");
            }
            return new Http.Bytes("text/html; charset=utf-8", null, html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
        });
    }

    private Http.Bytes media(String user, String id, String key, String type) {
        String data = Http.str(store.get(user, "NOTICE", id), key);
        if (data == null) throw new Http.Fail(404, "NOT_FOUND", "没有附件");
        return new Http.Bytes(type, null, Base64.getDecoder().decode(data));
    }

    /** The notice as the display page shows it, drawn as a PNG (the app shows the preview as an image). */
    static byte[] preview(String title, String body) {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(1280, 720, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, 1280, 720);
        g.setColor(java.awt.Color.BLACK);
        g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.BOLD, 48));
        g.drawString(title, 64, 120);
        g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 32));
        int y = 200;
        for (String line : body.split("\n")) {
            g.drawString(line, 64, y);
            y += 48;
        }
        g.dispose();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "png", out);
        } catch (java.io.IOException error) {
            throw new java.io.UncheckedIOException(error);
        }
        return out.toByteArray();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void cycleRoutes() {
        api.on("GET", "/api/v1/private-cycles/displays", r -> cycleDisplays(r.user));
        api.on("POST", "/api/v1/private-cycles/{id}/displays/ignore", r -> {
            Http.put(store.get(r.user, "CYCLE", r.p("id")), "ignoredUntil",
                    LocalDate.parse(r.required("cycleStart")).plusDays(7).toString());
            return null;
        });
        api.on("GET", "/api/v1/private-cycles/{id}", r -> cycle(r.user, cycleRecord(r.user, r.p("id")), true));
        api.on("GET", "/api/v1/people/{id}/private-cycle", r -> {
            for (JSONObject cycle : store.all(r.user, "CYCLE")) {
                if (r.p("id").equals(Http.str(cycle, "personId"))) return cycle(r.user, cycle, true);
            }
            throw new Http.Fail(404, "PRIVATE_CYCLE_NOT_FOUND", "还没有周期记录");
        });
        api.on("POST", "/api/v1/private-cycles", r -> {
            String subject = Http.str(r.json(), "subjectType", "SELF");
            String personId = subject.equals("PERSON") ? r.required("personId") : null;
            if (personId != null) store.get(r.user, "PERSON", personId);
            for (JSONObject cycle : store.all(r.user, "CYCLE")) {
                if (subject.equals(Http.str(cycle, "subjectType")) && java.util.Objects.equals(personId, Http.str(cycle, "personId"))) {
                    throw new Http.Fail(409, "PRIVATE_CYCLE_EXISTS", "已经有周期记录");
                }
            }
            JSONArray records = new JSONArray().put(Http.obj("id", store.id(), "startDate", r.required("startDate"),
                    "endDate", r.text("endDate"), "status", "VALID", "supersedesRecordId", null, "createdAt", Http.now()));
            return cycle(r.user, store.create(r.user, "CYCLE", Http.obj("subjectType", subject, "personId", personId,
                    "enabled", true, "displayEnabled", true, "typicalCycleDays", r.json().opt("typicalCycleDays"),
                    "records", records)), true);
        });
        api.on("POST", "/api/v1/private-cycles/{id}/records", r -> {
            JSONObject cycle = store.get(r.user, "CYCLE", r.p("id"));
            addRecord(cycle, r.required("startDate"), r.text("endDate"), r.text("supersedesRecordId"));
            return cycle(r.user, cycle, true);
        });
        api.on("DELETE", "/api/v1/private-cycles/{id}/records/{record}", r -> {
            JSONObject cycle = store.get(r.user, "CYCLE", r.p("id"));
            for (JSONObject record : Http.objects(cycle.optJSONArray("records"))) {
                if (record.optString("id").equals(r.p("record"))) Http.put(record, "status", "RETRACTED");
            }
            Http.put(cycle, "updatedAt", Http.now());
            return null;
        });
        api.on("PUT", "/api/v1/private-cycles/{id}", r -> {
            JSONObject changes = new JSONObject();
            if (r.json().has("typicalCycleDays")) Http.put(changes, "typicalCycleDays", r.json().opt("typicalCycleDays"));
            if (r.json().has("enabled")) Http.put(changes, "enabled", r.json().optBoolean("enabled"));
            return cycle(r.user, store.update(r.user, "CYCLE", r.p("id"), changes), true);
        });
        api.on("PUT", "/api/v1/private-cycles/{id}/display", r -> cycle(r.user,
                store.update(r.user, "CYCLE", r.p("id"), Http.obj("displayEnabled", r.json().optBoolean("display"))), true));
        api.on("DELETE", "/api/v1/private-cycles/{id}", r -> {
            cycleRecord(r.user, r.p("id"));
            store.remove(r.user, "CYCLE", r.p("id"));
            return null;
        });
    }

    /** A private cycle profile, or the 404 the app reads as "there is none". */
    private JSONObject cycleRecord(String user, String id) {
        JSONObject cycle = store.find(user, "CYCLE", id);
        if (cycle == null) throw new Http.Fail(404, "PRIVATE_CYCLE_NOT_FOUND", "还没有周期记录");
        return cycle;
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
            throw new Http.Fail(403, "PROTECTED_NOTES_LOCKED", "需要先验证身份");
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

    /**
     * Plain stand-in for the model that drafts a matter's plan: a step toward its goal, one for the
     * matter itself and a review, spread over the time left before it is due (a week when it has no
     * due time). Each draft is the plan's next version.
     */
    JSONObject draftPlan(String user, JSONObject matter) {
        JSONObject previous = matter.optJSONObject("plan");
        Instant start = Instant.now().truncatedTo(ChronoUnit.HOURS).plus(1, ChronoUnit.HOURS);
        Instant due = Acts.instant(Http.str(matter, "dueAt"));
        long hours = due == null || !due.isAfter(start) ? 7 * 24 : ChronoUnit.HOURS.between(start, due);
        String title = Acts.title("MATTER", matter);
        String[] steps = {"明确目标：" + Http.str(matter, "goal", title), "推进：" + title, "复盘：" + title};
        JSONArray rows = new JSONArray();
        for (int i = 0; i < steps.length; i++) {
            rows.put(Http.obj("number", i + 1, "id", store.id(), "title", steps[i],
                    "startAt", start.plus(hours * i / steps.length, ChronoUnit.HOURS).toString(), "itemType", "TODO",
                    "dependsOn", i == 0 ? "" : steps[i - 1], "reason", "", "status", "PENDING", "scheduleId", ""));
        }
        return Http.obj("id", store.id(), "matterId", Http.str(matter, "id"), "title", title,
                "version", previous == null ? 1 : previous.optInt("version") + 1, "status", "DRAFT", "editable", true,
                "steps", rows, "createdAt", Http.now());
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
                "versions", new JSONArray().put(Http.obj("id", store.id(), "version", 0, "kind", "ORIGINAL",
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
        versions.put(Http.obj("id", store.id(), "version", next, "kind", "GENERATED", "createdAt", Http.now(),
                "data", Base64.getEncoder().encodeToString(summary.getBytes(StandardCharsets.UTF_8))));
        Http.put(material, "latestVersion", next);
        Http.put(material, "updatedAt", Http.now());
        store.create(user, "OPERATION", Http.obj("kind", "MATERIAL_REVIEW", "materialId", materialId));
        return task(user, "REVIEW", Http.str(material, "sourceName"), materialId, Http.str(material, "relatedType"),
                Http.str(material, "relatedId"));
    }

    /**
     * Plain stand-in for a model's revision, as the fields an act merges into the material: the next
     * version holds the latest text with the request's "把A改成B" applied, and the request as its note.
     */
    JSONObject revision(String user, JSONObject material, String request) {
        String text = Http.str(read(user, Http.str(material, "id"), null), "text", "");
        String changed = Acts.replaced(text, request);
        JSONArray versions = Http.copy(material).optJSONArray("versions");
        versions.put(Http.obj("id", store.id(), "version", versions.length(), "kind", "GENERATED", "createdAt", Http.now(),
                "note", request, "data", Base64.getEncoder().encodeToString((changed == null ? text : changed).getBytes(StandardCharsets.UTF_8))));
        return Http.obj("versions", versions, "latestVersion", versions.length() - 1);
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
     * The converter hands the work on: images to images with javax.imageio, images to one PDF (a page
     * each) and PDF pages to PNG/JPG with PDFBox; a PDF of several pages gives a zip of its page images.
     * Word has no converter here, so Word to or from PDF is answered as failed, saying so.
     */
    JSONObject convert(String user, List<byte[]> files, List<String> names, String target, String requestId) {
        for (JSONObject existing : store.all(user, "CONVERSION")) {
            if (requestId != null && requestId.equals(Http.str(existing, "requestId"))) return api.out("CONVERSION", existing);
        }
        String ext = target.toLowerCase(Locale.ROOT);
        String base = names.isEmpty() ? "文件" : names.get(0).replaceAll("\\.[A-Za-z0-9]+$", "");
        String source = names.size() > 1 ? "images" : names.isEmpty() ? "" : names.get(0).replaceAll(".*\\.", "").toLowerCase(Locale.ROOT);
        java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
        String error = null, name = base + "." + ext;
        if (Set.of("doc", "docx").contains(source) || ext.equals("docx")) error = "本机服务替身没有 Word 转换器，Word 与 PDF 不能互转";
        else try {
            if (!convert(files, source, ext, base, output)) name = base + ".zip";
        } catch (IOException | RuntimeException failure) {
            error = "文件无法读取或不能转为 " + ext.toUpperCase(Locale.ROOT);
        }
        return api.out("CONVERSION", store.create(user, "CONVERSION", Http.obj("requestId", requestId,
                "sourceName", names.isEmpty() ? "文件" : String.join("、", names), "sourceFormat", source.isBlank() ? "file" : source,
                "targetFormat", ext, "status", error == null ? "READY" : "FAILED", "errorMessage", error,
                "outputName", error == null ? name : null, "downloadName", error == null ? name : null,
                "expiresAt", Instant.now().plus(1, ChronoUnit.DAYS).toString(),
                "data", Base64.getEncoder().encodeToString(output.toByteArray()))));
    }

    /** Writes the converted file to output; false when it wrote a zip of page images instead. */
    private static boolean convert(List<byte[]> files, String source, String target, String base, OutputStream output) throws IOException {
        if (source.equals("pdf")) {
            try (PDDocument pdf = Loader.loadPDF(files.get(0))) {
                PDFRenderer renderer = new PDFRenderer(pdf);
                if (pdf.getNumberOfPages() == 1) return write(renderer.renderImageWithDPI(0, 150, ImageType.RGB), target, output);
                try (ZipOutputStream zip = new ZipOutputStream(output)) {
                    for (int page = 0; page < pdf.getNumberOfPages(); page++) {
                        zip.putNextEntry(new ZipEntry(base + "-" + (page + 1) + "." + target));
                        write(renderer.renderImageWithDPI(page, 150, ImageType.RGB), target, zip);
                    }
                }
                return false;
            }
        }
        if (!target.equals("pdf")) return write(ImageIO.read(new java.io.ByteArrayInputStream(files.get(0))), target, output);
        try (PDDocument pdf = new PDDocument()) {
            for (byte[] file : files) {
                PDImageXObject image = PDImageXObject.createFromByteArray(pdf, file, null);
                PDPage page = new PDPage(new PDRectangle(image.getWidth(), image.getHeight()));
                pdf.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    content.drawImage(image, 0, 0);
                }
            }
            pdf.save(output);
            return true;
        }
    }

    /** JPEG has no alpha, so the image is drawn on white first. */
    private static boolean write(BufferedImage image, String format, OutputStream output) throws IOException {
        BufferedImage opaque = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        opaque.createGraphics().drawImage(image, 0, 0, java.awt.Color.WHITE, null);
        if (!ImageIO.write(format.equals("png") ? image : opaque, format, output)) throw new IOException("no writer for " + format);
        return true;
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
        JSONObject fields = Http.obj("requestId", requestId == null ? store.id() : requestId,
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

    /** A new valid record of a cycle; the record it supersedes, if any, is marked so. */
    void addRecord(JSONObject cycle, String startDate, String endDate, String supersedes) {
        for (JSONObject record : Http.objects(cycle.optJSONArray("records"))) {
            if (record.optString("id").equals(supersedes)) Http.put(record, "status", "SUPERSEDED");
        }
        cycle.optJSONArray("records").put(Http.obj("id", store.id(), "startDate", startDate,
                "endDate", endDate, "status", "VALID", "supersedesRecordId", supersedes, "createdAt", Http.now()));
        Http.put(cycle, "updatedAt", Http.now());
    }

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
