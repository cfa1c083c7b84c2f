/*
 * Part of the app's server stand-in (see SecretaryBackend): ledger categories, shared books
 * between two accounts (invitations, members, the split of what each paid, settlements) and
 * ledger screenshots. There is no recogniser here: a screenshot is kept, and this plain stand-in
 * reads rows only from the text a PNG carries in its text chunks (see rows); one without any
 * answers LEDGER_SCREENSHOT_UNCLEAR. Rows read wait for review, and those confirmed are saved.
 */
package backend;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class Ledger {
    /** Shares live in one collection for all accounts, under this owner. */
    private static final String SHARED = "";
    private static final String[][] DEFAULT_CATEGORIES = {
            {"EXPENSE", "餐饮"}, {"EXPENSE", "交通"}, {"EXPENSE", "购物"}, {"EXPENSE", "居住"},
            {"EXPENSE", "娱乐"}, {"EXPENSE", "医疗"}, {"EXPENSE", "其他"},
            {"INCOME", "工资"}, {"INCOME", "奖金"}, {"INCOME", "其他"}};
    private static final Pattern ROW = Pattern.compile(
            "(?:(\\d{4}-\\d{2}-\\d{2})\\s+)?(?:(\\d{1,2}:\\d{2})\\s+)?(.+?)\\s+([+-])¥?(\\d+(?:\\.\\d{1,2})?)");
    private final Store store;
    private final Api api;

    Ledger(Store store, Api api) {
        this.store = store;
        this.api = api;
    }

    void routes() {
        api.on("GET", "/api/v1/ledgers/categories", r -> categories(r.user));
        api.on("POST", "/api/v1/ledgers/categories", r -> category(store.create(r.user, "LEDGER_CATEGORY",
                Http.obj("entryType", r.required("entryType"), "name", r.required("name"), "sortOrder", categories(r.user).length()))));
        api.on("PUT", "/api/v1/ledgers/categories/order", r -> {
            JSONArray ids = r.json().optJSONArray("categoryIds");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                Http.put(store.get(r.user, "LEDGER_CATEGORY", ids.optString(i)), "sortOrder", i);
            }
            return categories(r.user);
        });
        api.on("PUT", "/api/v1/ledgers/categories/{id}", r -> category(store.update(r.user, "LEDGER_CATEGORY", r.p("id"),
                Http.obj("entryType", r.required("entryType"), "name", r.required("name")))));
        api.on("DELETE", "/api/v1/ledgers/categories/{id}", r -> {
            store.get(r.user, "LEDGER_CATEGORY", r.p("id"));
            store.remove(r.user, "LEDGER_CATEGORY", r.p("id"));
            return null;
        });
        api.on("GET", "/api/v1/ledgers/shares", r -> {
            JSONArray rows = new JSONArray();
            for (JSONObject share : store.all(SHARED, "SHARE")) {
                if (r.user.equals(Http.str(share, "ownerId")) || r.user.equals(Http.str(share, "inviteeId"))) rows.put(summary(r.user, share));
            }
            return rows;
        });
        api.on("POST", "/api/v1/ledgers/shares", r -> invite(r.user, r.required("phone"), r.text("name"), r.text("bookId")));
        api.on("POST", "/api/v1/ledgers/shares/{id}/accept", r -> {
            JSONObject share = share(r.user, r.p("id"), true);
            if (!"PENDING".equals(Http.str(share, "status"))) throw new Http.Fail(409, "LEDGER_SHARE_NOT_PENDING", "邀请已处理");
            Http.put(share, "status", "ACCEPTED");
            Http.put(book(share), "shared", true);
            return summary(r.user, share);
        });
        api.on("POST", "/api/v1/ledgers/shares/{id}/block", r -> {
            JSONObject share = share(r.user, r.p("id"), true);
            Http.put(share, "status", "DECLINED");
            JSONObject prefs = invitationPreferences(r.user);
            prefs.optJSONArray("blocked").put(Http.obj("userId", Http.str(share, "ownerId"), "name", Http.str(share, "ownerName")));
            return null;
        });
        api.on("DELETE", "/api/v1/ledgers/shares/{id}", r -> {
            JSONObject share = share(r.user, r.p("id"), false);
            Http.put(share, "status", "CANCELLED");
            return null;
        });
        api.on("GET", "/api/v1/ledgers/shares/preferences", r -> invitationPreferences(r.user));
        api.on("PUT", "/api/v1/ledgers/shares/preferences", r -> {
            JSONObject prefs = invitationPreferences(r.user);
            Http.put(prefs, "accepting", r.json().optBoolean("accepting", true));
            return prefs;
        });
        api.on("DELETE", "/api/v1/ledgers/shares/preferences/blocked/{id}", r -> {
            JSONObject prefs = invitationPreferences(r.user);
            JSONArray kept = new JSONArray();
            for (JSONObject row : Http.objects(prefs.optJSONArray("blocked"))) if (!r.p("id").equals(Http.str(row, "userId"))) kept.put(row);
            Http.put(prefs, "blocked", kept);
            return prefs;
        });
        api.on("GET", "/api/v1/ledgers/shares/books/{id}", r -> {
            JSONObject book = sharedBook(r.user, r.p("id"));
            return Http.obj("id", Http.str(book, "id"), "name", Http.str(book, "name"), "ownerId", Http.str(book, "owner"),
                    "endedAt", book.opt("sharingEndedAt"), "split", split(book));
        });
        api.on("DELETE", "/api/v1/ledgers/shares/books/{id}", r -> {
            JSONObject book = sharedBook(r.user, r.p("id"));
            Http.put(book, "sharingEndedAt", Http.now());
            for (JSONObject share : shares(Http.str(book, "id"))) Http.put(share, "status", "CANCELLED");
            return null;
        });
        api.on("GET", "/api/v1/ledgers/shares/books/{id}/settlements", r -> {
            JSONObject book = sharedBook(r.user, r.p("id"));
            JSONArray rows = new JSONArray();
            for (JSONObject settlement : store.all(SHARED, "SETTLEMENT")) {
                if (Http.str(book, "id").equals(Http.str(settlement, "bookId"))) rows.put(settlement);
            }
            return rows;
        });
        api.on("GET", "/api/v1/ledgers/shares/settlements/pending", r -> {
            JSONArray rows = new JSONArray();
            for (JSONObject settlement : store.all(SHARED, "SETTLEMENT")) {
                JSONArray pending = settlement.optJSONArray("pendingUserIds");
                if (!"PENDING".equals(Http.str(settlement, "status")) || !pending.toString().contains("\"" + r.user + "\"")) continue;
                JSONObject row = Http.copy(settlement);
                Http.put(row, "bookName", Http.str(book(settlement), "name"));
                row.remove("status");
                row.remove("settledAt");
                rows.put(row);
            }
            return rows;
        });
        api.on("POST", "/api/v1/ledgers/shares/books/{book}/settlements/{id}/approve", r -> {
            JSONObject settlement = settlement(r.user, r.p("book"), r.p("id"));
            JSONArray pending = new JSONArray();
            for (int i = 0; i < settlement.optJSONArray("pendingUserIds").length(); i++) {
                String id = settlement.optJSONArray("pendingUserIds").optString(i);
                if (!id.equals(r.user)) pending.put(id);
            }
            Http.put(settlement, "pendingUserIds", pending);
            settlement.optJSONArray("approvals").put(Http.obj("userId", r.user,
                    "name", Http.str(api.account(r.user), "displayName"), "approvedAt", Http.now()));
            if (pending.length() == 0) {
                Http.put(settlement, "status", "SETTLED");
                Http.put(settlement, "settledAt", Http.now());
            }
            return settlement;
        });
        api.on("POST", "/api/v1/ledgers/shares/books/{book}/settlements/{id}/cancel", r -> {
            Http.put(settlement(r.user, r.p("book"), r.p("id")), "status", "CANCELLED");
            return null;
        });
        api.on("POST", "/api/v1/ledgers/screenshots", r -> {
            Http.Form form = r.form();
            if (form.files().isEmpty()) throw new Http.Fail(400, "LEDGER_SCREENSHOT_REQUIRED", "没有收到截图");
            String requestId = form.field("requestId") == null ? store.id() : form.field("requestId");
            JSONObject kept = store.find(r.user, "SCREENSHOT", requestId);
            if (kept == null) {
                String book = form.field("bookId");
                if (book == null || api.views.book(r.user, book) == null) book = api.views.defaultBook(r.user);
                kept = store.create(r.user, "SCREENSHOT", Http.obj("id", requestId, "bookId", book,
                        "bytes", form.files().get(0).data().length, "rows", rows(form.files().get(0).data()),
                        "saved", new JSONArray(), "discarded", false));
            }
            if (kept.optJSONArray("rows").length() == 0) throw unread();
            return receipt(r.user, kept);
        });
        api.on("GET", "/api/v1/ledgers/screenshots/{id}", r -> {
            JSONObject kept = store.find(r.user, "SCREENSHOT", r.p("id"));
            if (kept == null) throw new Http.Fail(404, "LEDGER_SCREENSHOT_NOT_SAVED", "截图还没有保存");
            if (kept.optJSONArray("rows").length() == 0) throw unread();
            return receipt(r.user, kept);
        });
        api.on("GET", "/api/v1/ledgers/screenshots/{id}/review", r -> {
            JSONObject kept = store.get(r.user, "SCREENSHOT", r.p("id"));
            return Http.obj("bookId", Http.str(kept, "bookId"), "today", LocalDate.now(api.zone(r.user)).toString(),
                    "rows", reviewing(kept) ? kept.optJSONArray("rows") : new JSONArray(), "result", receipt(r.user, kept));
        });
        api.on("POST", "/api/v1/ledgers/screenshots/{id}/confirm", r -> {
            JSONObject kept = store.get(r.user, "SCREENSHOT", r.p("id"));
            JSONArray selections = r.json().optJSONArray("selections");
            String book = Http.str(r.json(), "bookId", "");
            if ((selections == null || selections.length() == 0) && book.isBlank()) Http.put(kept, "discarded", true);
            if (!reviewing(kept)) return receipt(r.user, kept);
            if (!book.isBlank()) Http.put(kept, "bookId", book);
            // Each chosen row is saved in the chosen book on the date the user settled for it.
            for (JSONObject chosen : Http.objects(selections)) {
                for (JSONObject row : Http.objects(kept.optJSONArray("rows"))) {
                    if (!Http.str(row, "id").equals(Http.str(chosen, "id"))) continue;
                    JSONObject entry = api.acts.apply(r.user, "LEDGER", "NEW", "CREATE", Http.obj("amountCents",
                            row.optLong("amountCents"), "entryType", Http.str(row, "entryType"), "note", Http.str(row, "note"),
                            "occurredDate", Http.str(chosen, "occurredDate", null), "bookId", Http.str(kept, "bookId"))).main;
                    kept.optJSONArray("saved").put(Http.str(entry, "id"));
                }
            }
            Http.put(kept, "reviewed", true);
            return receipt(r.user, kept);
        });
    }

    // ---- categories ----

    JSONArray categories(String user) {
        if (store.all(user, "LEDGER_CATEGORY").isEmpty()) {
            for (int i = 0; i < DEFAULT_CATEGORIES.length; i++) {
                store.create(user, "LEDGER_CATEGORY", Http.obj("entryType", DEFAULT_CATEGORIES[i][0],
                        "name", DEFAULT_CATEGORIES[i][1], "sortOrder", i));
            }
        }
        List<JSONObject> rows = store.all(user, "LEDGER_CATEGORY");
        rows.sort(java.util.Comparator.comparingInt(row -> row.optInt("sortOrder")));
        JSONArray result = new JSONArray();
        for (JSONObject row : rows) result.put(category(row));
        return result;
    }

    private static JSONObject category(JSONObject row) {
        return Http.obj("id", Http.str(row, "id"), "entryType", Http.str(row, "entryType"), "name", Http.str(row, "name"));
    }

    // ---- sharing ----

    private JSONObject invite(String user, String phone, String name, String bookId) {
        JSONObject invitee = store.accountsByPhone.get(Api.phone(phone));
        if (invitee == null) throw new Http.Fail(404, "LEDGER_SHARE_PHONE_NOT_REGISTERED", "对方还没有注册");
        String inviteeId = Http.str(invitee, "id");
        if (inviteeId.equals(user)) throw new Http.Fail(400, "LEDGER_SHARE_SELF", "不能邀请自己");
        JSONObject prefs = invitationPreferences(inviteeId);
        if (!prefs.optBoolean("accepting", true) || prefs.optJSONArray("blocked").toString().contains("\"" + user + "\"")) {
            throw new Http.Fail(403, "LEDGER_INVITATION_REFUSED", "对方暂不接受账本邀请");
        }
        JSONObject book = bookId == null || bookId.isBlank()
                ? store.create(user, "LEDGER_BOOK", Http.obj("name", name == null || name.isBlank() ? "共享账本" : name, "paydayDay", 1))
                : store.get(user, "LEDGER_BOOK", bookId);
        for (JSONObject existing : shares(Http.str(book, "id"))) {
            if (inviteeId.equals(Http.str(existing, "inviteeId")) && List.of("PENDING", "ACCEPTED").contains(Http.str(existing, "status"))) {
                throw new Http.Fail(409, "LEDGER_SHARE_ALREADY_MEMBER", "对方已在这个账本里");
            }
        }
        JSONObject share = store.create(SHARED, "SHARE", Http.obj("ownerId", user,
                "ownerName", Http.str(api.account(user), "displayName"), "inviteeId", inviteeId,
                "inviteeName", Http.str(invitee, "displayName"), "bookId", Http.str(book, "id"), "status", "PENDING"));
        return summary(user, share);
    }

    private JSONObject summary(String user, JSONObject share) {
        boolean incoming = user.equals(Http.str(share, "inviteeId"));
        return Http.obj("id", Http.str(share, "id"), "bookId", Http.str(share, "bookId"), "bookName", Http.str(book(share), "name"),
                "partnerName", Http.str(share, incoming ? "ownerName" : "inviteeName"), "status", Http.str(share, "status"),
                "incoming", incoming);
    }

    private JSONObject share(String user, String id, boolean invitee) {
        JSONObject share = store.get(SHARED, "SHARE", id);
        boolean allowed = invitee ? user.equals(Http.str(share, "inviteeId"))
                : user.equals(Http.str(share, "ownerId")) || user.equals(Http.str(share, "inviteeId"));
        if (!allowed) throw new Http.Fail(404, "NOT_FOUND", "找不到这条邀请");
        return share;
    }

    List<JSONObject> shares(String bookId) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject share : store.all(SHARED, "SHARE")) if (bookId.equals(Http.str(share, "bookId"))) result.add(share);
        return result;
    }

    /** The owner and the accepted members of a book. */
    List<String> members(JSONObject book) {
        List<String> members = new ArrayList<>(List.of(Http.str(book, "owner")));
        for (JSONObject share : shares(Http.str(book, "id"))) {
            if ("ACCEPTED".equals(Http.str(share, "status"))) members.add(Http.str(share, "inviteeId"));
        }
        return members;
    }

    private JSONObject book(JSONObject share) {
        for (JSONObject account : store.accountsById.values()) {
            JSONObject book = store.find(Http.str(account, "id"), "LEDGER_BOOK", Http.str(share, "bookId"));
            if (book != null) return book;
        }
        throw new Http.Fail(404, "NOT_FOUND", "账本不存在");
    }

    private JSONObject sharedBook(String user, String bookId) {
        JSONObject book = api.views.book(user, bookId);
        if (book == null) throw new Http.Fail(404, "NOT_FOUND", "账本不存在");
        return book;
    }

    JSONObject invitationPreferences(String user) {
        JSONObject prefs = api.preferences(user).optJSONObject("ledgerInvitations");
        if (prefs == null) {
            prefs = Http.obj("accepting", true, "blocked", new JSONArray());
            Http.put(api.preferences(user), "ledgerInvitations", prefs);
        }
        return prefs;
    }

    /** What each member paid of the book's expenses, an even share, and who pays whom to settle. */
    JSONObject split(JSONObject book) {
        List<String> members = members(book);
        long total = 0;
        long[] paid = new long[members.size()];
        for (int i = 0; i < members.size(); i++) {
            for (JSONObject entry : store.all(members.get(i), "LEDGER")) {
                if (!Http.str(book, "id").equals(Http.str(entry, "bookId")) || "VOID".equals(Http.str(entry, "status"))) continue;
                if (!"EXPENSE".equals(Http.str(entry, "entryType", "EXPENSE"))) continue;
                paid[i] += entry.optLong("amountCents");
                total += entry.optLong("amountCents");
            }
        }
        long share = members.isEmpty() ? 0 : total / members.size();
        JSONArray rows = new JSONArray();
        JSONArray transfers = new JSONArray();
        for (int i = 0; i < members.size(); i++) {
            rows.put(Http.obj("userId", members.get(i), "name", Http.str(api.account(members.get(i)), "displayName", "成员"),
                    "paidCents", paid[i], "shareCents", share));
        }
        for (int i = 0; i < members.size(); i++) {
            for (int j = 0; j < members.size(); j++) {
                long owe = Math.min(share - paid[i], paid[j] - share);
                if (i == j || owe <= 0) continue;
                paid[i] += owe;
                paid[j] -= owe;
                transfers.put(Http.obj("payerId", members.get(i), "payeeId", members.get(j),
                        "payer", Http.str(api.account(members.get(i)), "displayName", "成员"),
                        "payee", Http.str(api.account(members.get(j)), "displayName", "成员"), "amountCents", owe));
            }
        }
        int settlements = 0;
        for (JSONObject settlement : store.all(SHARED, "SETTLEMENT")) {
            if (Http.str(book, "id").equals(Http.str(settlement, "bookId"))) settlements++;
        }
        return Http.obj("members", rows, "totalCents", total, "transfers", transfers, "settlementCount", settlements);
    }

    private JSONObject settlement(String user, String bookId, String id) {
        sharedBook(user, bookId);
        JSONObject settlement = store.get(SHARED, "SETTLEMENT", id);
        if (!bookId.equals(Http.str(settlement, "bookId"))) throw new Http.Fail(404, "NOT_FOUND", "找不到这次结算");
        return settlement;
    }

    // ---- screenshots ----

    private static Http.Fail unread() {
        return new Http.Fail(422, "LEDGER_SCREENSHOT_UNCLEAR", "没有从截图里认出账目");
    }

    /**
     * The rows the text chunks (tEXt, iTXt) of a PNG tell of, one a line:
     * "[yyyy-MM-dd] [HH:mm] note -12.50" spends and "+12.50" is income.
     */
    private static JSONArray rows(byte[] image) {
        JSONArray rows = new JSONArray();
        for (int at = 8, length; at + 12 <= image.length; at += 12 + length) {
            length = ByteBuffer.wrap(image, at, 4).getInt();
            String type = new String(image, at + 4, 4, StandardCharsets.ISO_8859_1);
            if (length < 0 || at + 12 + length > image.length) break;
            if (!type.equals("tEXt") && !type.equals("iTXt")) continue;
            String text = new String(image, at + 8, length, StandardCharsets.UTF_8);
            for (String line : text.substring(text.lastIndexOf('\0') + 1).split("\n")) {
                Matcher row = ROW.matcher(line.trim());
                if (!row.matches()) continue;
                rows.put(Http.obj("id", "row-" + rows.length(), "amountCents", new BigDecimal(row.group(5)).movePointRight(2).longValue(),
                        "entryType", row.group(4).equals("+") ? "INCOME" : "EXPENSE", "note", row.group(3),
                        "occurredDate", row.group(1) == null ? "" : row.group(1), "time", row.group(2) == null ? "" : row.group(2),
                        "duplicate", ""));
            }
        }
        return rows;
    }

    private static boolean reviewing(JSONObject kept) {
        return !kept.optBoolean("reviewed") && !kept.optBoolean("discarded");
    }

    private JSONObject receipt(String user, JSONObject kept) {
        JSONObject book = api.views.book(user, Http.str(kept, "bookId"));
        JSONArray saved = kept.optJSONArray("saved");
        return Http.obj("discarded", kept.optBoolean("discarded"), "savedCount", saved.length(), "skippedCount", 0,
                "reviewCount", reviewing(kept) ? kept.optJSONArray("rows").length() : 0,
                "entryId", saved.length() == 0 ? "" : saved.optString(saved.length() - 1), "entry", null, "bookId", Http.str(kept, "bookId"),
                "bookName", book == null ? "" : Http.str(book, "name"), "assistantJobId", "");
    }
}
