/*
 * Part of the app's server stand-in (see SecretaryBackend): essay reviews, their pages and daily
 * batches. There is no recogniser or grading model here. This plain stand-in answers a submitted
 * review at once from what was uploaded: each page is "recognised" as one line that tells the
 * page's image size, carries no marks, and the overall comment counts the pages and bytes.
 */
package backend;

import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Essays {
    static final int MAX_PAGES = 8;
    private final Store store;
    private final Api api;

    Essays(Store store, Api api) {
        this.store = store;
        this.api = api;
    }

    void routes() {
        api.on("GET", "/api/v1/essay-reviews/config", r -> config());
        api.on("GET", "/api/v1/essay-reviews/batches", r -> batches(r.user));
        api.on("POST", "/api/v1/essay-reviews/batches", r -> batch(r.user, openBatch(r.user)));
        api.on("GET", "/api/v1/essay-reviews/batches/{id}", r -> batch(r.user, store.get(r.user, "ESSAY_BATCH", r.p("id"))));
        api.on("POST", "/api/v1/essay-reviews/batches/{id}/close", r -> {
            JSONObject batch = store.get(r.user, "ESSAY_BATCH", r.p("id"));
            if (Http.str(batch, "closedAt") == null) Http.put(batch, "closedAt", Http.now());
            return null;
        });
        api.on("GET", "/api/v1/essay-reviews", r -> {
            JSONArray rows = new JSONArray();
            for (JSONObject review : store.all(r.user, "ESSAY")) rows.put(review(r.user, review));
            return rows;
        });
        api.on("POST", "/api/v1/essay-reviews", r -> create(r.user, r.text("requestId"), r.text("batchId")));
        api.on("GET", "/api/v1/essay-reviews/{id}", r -> review(r.user, store.get(r.user, "ESSAY", r.p("id"))));
        api.on("GET", "/api/v1/essay-reviews/{id}/batch", r -> batch(r.user,
                store.get(r.user, "ESSAY_BATCH", Http.str(store.get(r.user, "ESSAY", r.p("id")), "batchId"))));
        api.on("PUT", "/api/v1/essay-reviews/{id}/title", r -> review(r.user,
                store.update(r.user, "ESSAY", r.p("id"), Http.obj("title", r.required("title")))));
        api.on("PUT", "/api/v1/essay-reviews/{id}/grade", r -> {
            int grade = r.json().optInt("grade");
            if (grade < 1 || grade > 6) throw new Http.Fail(400, "ESSAY_GRADE_INVALID", "年级无效");
            return review(r.user, store.update(r.user, "ESSAY", r.p("id"), Http.obj("grade", grade)));
        });
        api.on("POST", "/api/v1/essay-reviews/{id}/pages", r -> {
            Http.Form form = r.form();
            if (form.files().isEmpty()) throw new Http.Fail(400, "ESSAY_IMAGE_INVALID", "请上传图片");
            for (JSONObject page : pages(r.user, r.p("id"))) {
                if (form.field("requestId") != null && form.field("requestId").equals(Http.str(page, "requestId"))) {
                    return Http.obj("id", Http.str(page, "id"), "pageNo", page.optInt("pageNo"), "width", page.optInt("width"),
                            "height", page.optInt("height"), "status", "UPLOADED");
                }
            }
            JSONObject page = page(r.user, r.p("id"), null, form.files().get(0).data(), null);
            Http.put(store.get(r.user, "ESSAY_PAGE", Http.str(page, "id")), "requestId", form.field("requestId"));
            return page;
        });
        api.on("POST", "/api/v1/essay-reviews/{id}/pages/{page}/replace", r -> {
            Http.Form form = r.form();
            if (form.files().isEmpty()) throw new Http.Fail(400, "ESSAY_IMAGE_INVALID", "请上传图片");
            store.get(r.user, "ESSAY_PAGE", r.p("page"));
            JSONObject page = page(r.user, r.p("id"), r.p("page"), form.files().get(0).data(), null);
            JSONObject review = store.get(r.user, "ESSAY", r.p("id"));
            if (!"DRAFT".equals(Http.str(review, "status"))) submit(r.user, r.p("id"));
            return page;
        });
        api.on("DELETE", "/api/v1/essay-reviews/{id}/pages/{page}", r -> {
            store.get(r.user, "ESSAY_PAGE", r.p("page"));
            store.remove(r.user, "ESSAY_PAGE", r.p("page"));
            int number = 1;
            for (JSONObject page : pages(r.user, r.p("id"))) Http.put(page, "pageNo", number++);
            return null;
        });
        api.on("PUT", "/api/v1/essay-reviews/{id}/pages/order", r -> {
            JSONArray ids = r.json().optJSONArray("pageIds");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                Http.put(store.get(r.user, "ESSAY_PAGE", ids.optString(i)), "pageNo", i + 1);
            }
            return null;
        });
        api.on("GET", "/api/v1/essay-reviews/{id}/pages/{page}/image", r -> new Http.Bytes("image/jpeg", null,
                Base64.getDecoder().decode(Http.str(store.get(r.user, "ESSAY_PAGE", r.p("page")), "image"))));
        api.on("POST", "/api/v1/essay-reviews/{id}/submit", r -> submit(r.user, r.p("id")));
        for (String again : new String[]{"reanalyze", "retry"}) {
            api.on("POST", "/api/v1/essay-reviews/{id}/" + again, r -> {
                if (r.json().has("grade")) store.update(r.user, "ESSAY", r.p("id"), Http.obj("grade", r.json().optInt("grade")));
                submit(r.user, r.p("id"));
                return null;
            });
        }
        api.on("PUT", "/api/v1/essay-reviews/{id}", r -> {
            JSONObject review = store.get(r.user, "ESSAY", r.p("id"));
            if (r.json().optInt("expectedRevision", -1) != review.optInt("revision")) {
                throw new Http.Fail(409, "ESSAY_REVISION_CONFLICT", "批改结果已被修改，请刷新后再试");
            }
            JSONObject manual = r.json().optJSONObject("manualResult");
            if (manual == null) manual = new JSONObject(r.json().optString("manualResult", "{}"));
            if (Http.str(manual, "overall") != null) Http.put(review, "result", Http.obj("overall", Http.str(manual, "overall")).toString());
            for (JSONObject edit : Http.objects(r.json().optJSONArray("pageReviews"))) {
                Http.put(store.get(r.user, "ESSAY_PAGE", Http.str(edit, "pageId")), "reviewJson", Http.str(edit, "reviewJson"));
            }
            Http.put(review, "revision", review.optInt("revision") + 1);
            Http.put(review, "updatedAt", Http.now());
            return review(r.user, review);
        });
        api.on("POST", "/api/v1/essay-reviews/{id}/approve", r -> {
            JSONObject review = store.get(r.user, "ESSAY", r.p("id"));
            if (!"REVIEW_READY".equals(Http.str(review, "status"))) throw new Http.Fail(409, "ESSAY_NOT_READY", "批改还没有完成");
            store.update(r.user, "ESSAY", r.p("id"), Http.obj("status", "APPROVED"));
            return null;
        });
        api.on("DELETE", "/api/v1/essay-reviews/{id}", r -> {
            store.get(r.user, "ESSAY", r.p("id"));
            for (JSONObject page : pages(r.user, r.p("id"))) store.remove(r.user, "ESSAY_PAGE", Http.str(page, "id"));
            store.remove(r.user, "ESSAY", r.p("id"));
            return Http.obj("deleted", true, "cancellationPending", false);
        });
    }

    static JSONObject config() {
        return Http.obj("maxPages", MAX_PAGES, "maxImageBytes", 10_000_000L, "maxImagePixels", 40_000_000L,
                "maxImageDimension", 8000, "maxNormalizedImageBytes", 4_000_000, "draftRetentionHours", 72,
                "completedRetentionDays", 30, "modelAvailable", true);
    }

    /** Today's open batch, opened on first use. */
    JSONObject openBatch(String user) {
        String today = LocalDate.now(api.zone(user)).toString();
        for (JSONObject batch : store.all(user, "ESSAY_BATCH")) {
            if (today.equals(Http.str(batch, "recordDay")) && Http.str(batch, "closedAt") == null) return batch;
        }
        return store.create(user, "ESSAY_BATCH", Http.obj("recordDay", today, "closedAt", null));
    }

    JSONObject batch(String user, JSONObject batch) {
        JSONArray records = new JSONArray();
        for (JSONObject review : store.all(user, "ESSAY")) {
            if (!Http.str(batch, "id").equals(Http.str(review, "batchId"))) continue;
            records.put(Http.obj("id", Http.str(review, "id"), "title", Http.str(review, "title"),
                    "grade", review.opt("grade"), "status", Http.str(review, "status"),
                    "pageCount", pages(user, Http.str(review, "id")).size(), "createdAt", Http.str(review, "createdAt")));
        }
        return Http.obj("id", Http.str(batch, "id"), "recordDay", Http.str(batch, "recordDay"),
                "createdAt", Http.str(batch, "createdAt"), "closedAt", batch.opt("closedAt"), "records", records);
    }

    JSONArray batches(String user) {
        JSONArray result = new JSONArray();
        List<JSONObject> all = store.all(user, "ESSAY_BATCH");
        all.sort(Comparator.comparing((JSONObject b) -> Http.str(b, "createdAt")).reversed());
        for (JSONObject batch : all) result.put(batch(user, batch));
        return result;
    }

    JSONObject create(String user, String requestId, String batchId) {
        for (JSONObject review : store.all(user, "ESSAY")) {
            if (requestId != null && requestId.equals(Http.str(review, "requestId"))) return review(user, review);
        }
        JSONObject batch = batchId == null ? openBatch(user) : store.get(user, "ESSAY_BATCH", batchId);
        int number = 1;
        for (JSONObject review : store.all(user, "ESSAY")) {
            if (Http.str(batch, "recordDay").equals(Http.str(review, "recordDay"))) number++;
        }
        JSONObject review = store.create(user, "ESSAY", Http.obj("requestId", requestId, "batchId", Http.str(batch, "id"),
                "title", "作文 " + number, "recordDay", Http.str(batch, "recordDay"), "dailyNumber", number,
                "grade", null, "status", "DRAFT", "revision", 0, "result", null));
        return review(user, review);
    }

    List<JSONObject> pages(String user, String reviewId) {
        List<JSONObject> pages = new java.util.ArrayList<>();
        for (JSONObject page : store.all(user, "ESSAY_PAGE")) if (reviewId.equals(Http.str(page, "reviewId"))) pages.add(page);
        pages.sort(Comparator.comparingInt(page -> page.optInt("pageNo")));
        return pages;
    }

    JSONObject review(String user, JSONObject review) {
        String status = Http.str(review, "status", "DRAFT");
        List<JSONObject> pages = pages(user, Http.str(review, "id"));
        JSONArray pageRows = new JSONArray();
        for (JSONObject page : pages) {
            JSONObject row = Http.obj("id", Http.str(page, "id"), "pageNo", page.optInt("pageNo"),
                    "width", page.optInt("width"), "height", page.optInt("height"), "status", Http.str(page, "status"));
            if (page.has("recognitionJson")) Http.put(row, "recognitionJson", Http.str(page, "recognitionJson"));
            if (page.has("reviewJson")) Http.put(row, "reviewJson", Http.str(page, "reviewJson"));
            pageRows.put(row);
        }
        boolean done = status.equals("REVIEW_READY") || status.equals("APPROVED");
        JSONObject result = Http.obj("id", Http.str(review, "id"), "title", Http.str(review, "title"),
                "recordDay", Http.str(review, "recordDay"), "dailyNumber", review.optInt("dailyNumber", 1),
                "grade", review.opt("grade"), "status", status, "progressStage", done ? "REVIEW_READY" : status,
                "progressCompleted", done ? pages.size() : 0, "progressTotal", pages.size(),
                "revision", review.optInt("revision"), "analysisGenerationId", review.opt("analysisGenerationId"),
                "createdAt", Http.str(review, "createdAt"), "updatedAt", Http.str(review, "updatedAt"),
                "expiresAt", Instant.parse(Http.str(review, "createdAt")).plus(done ? 30 : 3, ChronoUnit.DAYS).toString(),
                "pages", pageRows);
        if (done) {
            Http.put(result, "result", Http.str(review, "result"));
            Http.put(result, "modelName", "本机替身");
            Http.put(result, "completedAt", Http.str(review, "completedAt"));
        }
        return result;
    }

    JSONObject page(String user, String reviewId, String pageId, byte[] image, Integer pageNo) {
        JSONObject review = store.get(user, "ESSAY", reviewId);
        if (!"DRAFT".equals(Http.str(review, "status")) && pageId == null) {
            throw new Http.Fail(409, "ESSAY_NOT_DRAFT", "作文已提交，不能再加页");
        }
        int[] size = size(image);
        JSONObject fields = Http.obj("reviewId", reviewId, "width", size[0], "height", size[1], "status", "UPLOADED",
                "image", Base64.getEncoder().encodeToString(image), "bytes", image.length);
        JSONObject page;
        if (pageId != null) {
            page = store.update(user, "ESSAY_PAGE", pageId, fields);
            page.remove("recognitionJson");
            page.remove("reviewJson");
        } else {
            if (pages(user, reviewId).size() >= MAX_PAGES) throw new Http.Fail(400, "ESSAY_TOO_MANY_PAGES", "页数已达上限");
            Http.put(fields, "pageNo", pageNo != null ? pageNo : pages(user, reviewId).size() + 1);
            page = store.create(user, "ESSAY_PAGE", fields);
        }
        return Http.obj("id", Http.str(page, "id"), "pageNo", page.optInt("pageNo"), "width", size[0],
                "height", size[1], "status", "UPLOADED");
    }

    /** Answers the review from its pages at once (see the top of this file). */
    JSONObject submit(String user, String reviewId) {
        JSONObject review = store.get(user, "ESSAY", reviewId);
        List<JSONObject> pages = pages(user, reviewId);
        if (pages.isEmpty()) throw new Http.Fail(400, "ESSAY_NO_PAGES", "请先拍摄作文");
        api.billing.requireQuota(user);
        long bytes = 0;
        for (JSONObject page : pages) {
            bytes += page.optLong("bytes");
            String text = "第" + page.optInt("pageNo") + "页 图片 " + page.optInt("width") + "×" + page.optInt("height");
            JSONArray box = Http.array(List.of(0.05, 0.05, 0.95, 0.12));
            JSONObject segment = Http.obj("segmentId", "p" + page.optInt("pageNo") + "s1", "text", text, "startChar", 0,
                    "endChar", text.codePointCount(0, text.length()), "uncertain", false, "bbox", box);
            JSONObject line = Http.obj("lineNo", 1, "text", text, "uncertain", false, "bbox", box,
                    "segments", new JSONArray().put(segment));
            Http.put(page, "recognitionJson", Http.obj("readability", "READABLE", "lines", new JSONArray().put(line)).toString());
            Http.put(page, "reviewJson", Http.obj("marks", new JSONArray(), "comments", new JSONArray()).toString());
            Http.put(page, "status", "COMPLETE");
        }
        Object grade = review.opt("grade");
        String overall = "收到 " + pages.size() + " 页作文图片，共 " + (bytes + 1023) / 1024 + " KB"
                + (grade instanceof Number ? "，年级 " + grade : "") + "。本机服务替身没有文字识别和批改模型，未给出批改意见。";
        Http.put(review, "result", Http.obj("overall", overall).toString());
        Http.put(review, "status", "REVIEW_READY");
        Http.put(review, "completedAt", Http.now());
        Http.put(review, "analysisGenerationId", store.id());
        Http.put(review, "updatedAt", Http.now());
        store.create(user, "OPERATION", Http.obj("kind", "ESSAY_REVIEW", "reviewId", reviewId));
        return review(user, review);
    }

    /** The width and height in a PNG or JPEG header; 1000×1000 when neither can be read. */
    static int[] size(byte[] image) {
        try {
            if (image.length > 24 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G') {
                ByteBuffer buffer = ByteBuffer.wrap(image);
                return new int[]{buffer.getInt(16), buffer.getInt(20)};
            }
            for (int i = 2; i + 9 < image.length; ) {
                if ((image[i] & 0xFF) != 0xFF) break;
                int marker = image[i + 1] & 0xFF;
                int length = ((image[i + 2] & 0xFF) << 8) | (image[i + 3] & 0xFF);
                if (marker >= 0xC0 && marker <= 0xC3) {
                    int height = ((image[i + 5] & 0xFF) << 8) | (image[i + 6] & 0xFF);
                    int width = ((image[i + 7] & 0xFF) << 8) | (image[i + 8] & 0xFF);
                    if (width > 0 && height > 0) return new int[]{width, height};
                }
                i += 2 + length;
            }
        } catch (RuntimeException unreadable) {
            // falls through
        }
        return new int[]{1000, 1000};
    }
}
