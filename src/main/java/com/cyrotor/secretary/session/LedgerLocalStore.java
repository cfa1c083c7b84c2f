/*
 * Keeps one account's ledger state in the session's secure key-value storage as JSON strings: the
 * last bookshelf and book opened, a screenshot book preference, a cached category list,
 * category-order intents not yet accepted by the server, and a queue of pending ledger writes.
 * Every storage key passes through key(), so a store whose captured account no longer matches the
 * session throws instead of touching another account's values. Read-modify-write sequences run
 * under one static lock. Local category edits replace a random revision token, which lets
 * categoriesIfUnchanged and categoryOrderSynced drop snapshots captured before those edits.
 */
package com.cyrotor.secretary.session;

import android.util.Log;

import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.dto.LedgerBookDto;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Local account ledger catalog and unsynced-write queue. */
public final class LedgerLocalStore {
    /**
     * Static, so every instance in the process shares it and two stores for the same account
     * cannot interleave their read-modify-write steps.
     */
    private static final Object LOCK = new Object();
    private final SessionStore session;
    /**
     * Captured once at construction; key() compares it with the session's current account on every
     * access.
     */
    private final String account;
    public LedgerLocalStore(SessionStore session) {
        this.session = session; account = session.accountId();
    }
    /** Persists which bookshelf opened the ledger and that shelf's last selected book. */
    public void rememberLedgerView(boolean shared, String bookId) {
        synchronized (LOCK) {
            try {
                JSONObject state = navigation();
                // A null or blank bookId only records the shelf and leaves that shelf's remembered
                // book unchanged.
                String field = shared ? "sharedBook" : "personalBook"; boolean hasBook = bookId != null && !bookId.isBlank();
                // Skips the write when nothing would change. With shared=true and sharedBook="b1"
                // stored, calls with (true, null) or (true, "b1") return early, while (true, "b2")
                // or (false, null) persist.
                if (state.has("shared") && state.optBoolean("shared") == shared
                        && (!hasBook || bookId.equals(state.optString(field)))) return;
                // Any stored "last" field is dropped on every write.
                state.put("shared", shared); if (hasBook) state.put(field, bookId); state.remove("last");
                session.persistSecureValue(key("navigation"), state.toString());
            } catch (JSONException error) { throw new IllegalStateException(error); }
        }
    }
    private JSONObject navigation() {
        try {
            String raw = session.readSecureValue(key("navigation"));
            // A blank value reads as an empty object, so optBoolean("shared") is false and
            // lastBookWasShared reports the personal shelf until something is remembered.
            return raw.isBlank() ? new JSONObject() : new JSONObject(raw);
        } catch (JSONException error) {
            throw new IllegalStateException("invalid ledger navigation", error);
        }
    }
    /** Returns whether the ledger was last opened on the shared bookshelf. */
    public boolean lastBookWasShared() { synchronized (LOCK) { return navigation().optBoolean("shared"); } }
    /**
     * These screenshot preference accessors do not take LOCK, although key() still enforces the
     * account check.
     */
    public String screenshotBookPreference() {
        return session.readSecureValue(key("screenshot-book"));
    }
    public void setScreenshotBookPreference(String bookId) {
        session.persistSecureValue(key("screenshot-book"), bookId);
    }
    public String screenshotTarget() {
        return screenshotBookPreference();
    }
    /**
     * Keeps only books on the requested shelf and, when writable is true, drops books whose
     * sharing has ended. It then tries the requested id, then the shelf's remembered book, then
     * the first default book, then the first candidate. It returns null when no candidate is left.
     */
    public LedgerBookDto preferredBook(List<LedgerBookDto> books, boolean shared, String requested, boolean writable) {
        synchronized (LOCK) {
            List<LedgerBookDto> candidates = books.stream().filter(book -> book.shared() == shared && (!writable || book.sharingEndedAt() == null)).toList();
            // A null requested id becomes an empty string, so the lookup simply moves on to the
            // remembered id.
            for (String id : java.util.List.of(requested==null?"":requested, navigation().optString(shared?"sharedBook":"personalBook")))
                for (LedgerBookDto book:candidates) if (book.id().equals(id)) return book;
            return candidates.stream().filter(LedgerBookDto::defaultBook).findFirst().orElse(candidates.isEmpty()?null:candidates.get(0));
        }
    }

    private String key(String suffix) {
        // Fails for a blank account as well as a switched one, so no value is read or written
        // under another account's prefix.
        if (account.isBlank() || !account.equals(session.accountId())) throw new IllegalStateException("ledger account changed");
        return "ledger-local:" + account + ":" + suffix;
    }

    public List<ApiClient.LedgerCategory> categories() {
        synchronized (LOCK) {
            try {
                String raw = session.readSecureValue(key("categories"));
                if (raw.isBlank()) return List.of();
                JSONArray rows = new JSONArray(raw); List<ApiClient.LedgerCategory> result = new ArrayList<>();
                // Each row must carry id, entryType and name. A missing field throws JSONException
                // and lands in the catch below.
                for (int i = 0; i < rows.length(); i++) { JSONObject r=rows.getJSONObject(i); result.add(new ApiClient.LedgerCategory(r.getString("id"),r.getString("entryType"),r.getString("name"))); }
                // Overlay the local order intents onto the cached snapshot.
                for (CategoryOrder order : categoryOrders()) result = ordered(result, order.entryType(), order.categoryIds());
                return java.util.List.copyOf(result);
            } catch (JSONException error) { Log.w("LedgerCatalog", "Invalid cached categories", error); return List.of(); }
        }
    }

    /**
     * Setter overload: it persists a whole snapshot, replacing the cached list.
     */
    public void categories(List<ApiClient.LedgerCategory> categories) {
        synchronized (LOCK) {
            try {
                // Local order intents take precedence over the order of the given snapshot.
                for (CategoryOrder order : categoryOrders())
                    categories = ordered(categories, order.entryType(), order.categoryIds());
                JSONArray rows=new JSONArray();
                for (ApiClient.LedgerCategory r:categories) rows.put(new JSONObject().put("id",r.id()).put("entryType",r.entryType()).put("name",r.name()));
                session.persistSecureValue(key("categories"), rows.toString());
            } catch (JSONException error) { throw new IllegalStateException(error); }
        }
    }

    /** Token that changes with every local category edit. */
    public String categoryRevision() { synchronized (LOCK) { return session.readSecureValue(key("category-revision")); } }
    /** Cache write that cannot resurrect a snapshot fetched before local category edits. */
    public void categoriesIfUnchanged(List<ApiClient.LedgerCategory> loaded, String revision) {
        // The caller captures categoryRevision() before fetching. If a local edit replaced the
        // token in between (A to B), the comparison fails and the fetched list is discarded.
        synchronized (LOCK) { if (categoryRevision().equals(revision)) categories(loaded); }
    }
    /**
     * A random UUID, so each edit yields a token that differs from every earlier one.
     */
    private void categoryEdited() { session.persistSecureValue(key("category-revision"), java.util.UUID.randomUUID().toString()); }
    public void categoryChanged(String id, ApiClient.LedgerCategory saved) {
        synchronized (LOCK) {
            // The getter already applies the pending order intents, so the index search runs over
            // the locally ordered list.
            ArrayList<ApiClient.LedgerCategory> rows = new ArrayList<>(categories());
            int index = -1; for (int i=0; i<rows.size(); i++) if (rows.get(i).id().equals(id)) { index=i; break; }
            if (index >= 0) {
                // A null saved category removes the cached row.
                if (saved == null) rows.remove(index); else rows.set(index, saved);
            } else if (saved != null) rows.add(saved);
            // The token is replaced before the write, which invalidates any fetch that started
            // earlier.
            categoryEdited(); categories(rows);
        }
    }

    /** Locally durable category-order intent. A newer vector replaces the same entry type. */
    public List<CategoryOrder> categoryOrders() {
        synchronized (LOCK) {
            try {
                String raw = session.readSecureValue(key("category-orders"));
                if (raw.isBlank()) return List.of();
                JSONArray values = new JSONArray(raw); ArrayList<CategoryOrder> result=new ArrayList<>();
                for (int i=0; i<values.length(); i++) {
                    // Every entry needs entryType, revision and categoryIds. Any malformed entry
                    // makes the whole read throw.
                    JSONObject row=values.getJSONObject(i); JSONArray ids=row.getJSONArray("categoryIds");
                    ArrayList<String> orderedIds=new ArrayList<>(); for (int id=0; id<ids.length(); id++) orderedIds.add(ids.getString(id));
                    result.add(new CategoryOrder(row.getString("entryType"), row.getString("revision"), List.copyOf(orderedIds)));
                }
                return List.copyOf(result);
            } catch (JSONException error) { throw new IllegalStateException("invalid category order", error); }
        }
    }

    /**
     * Rejects types other than EXPENSE and INCOME, duplicate ids, and ids that belong to a cached
     * category of the other type. Ids absent from the cache are tolerated, because ordered skips
     * them.
     */
    public boolean reorderCategories(String type, List<String> ids) {
        synchronized (LOCK) {
            List<ApiClient.LedgerCategory> rows=categories(); if (!Set.of("EXPENSE","INCOME").contains(type)
                    || new HashSet<>(ids).size()!=ids.size() || rows.stream().anyMatch(row -> ids.contains(row.id())
                    && !type.equals(row.entryType()))) return false;
            List<ApiClient.LedgerCategory> ordered=ordered(rows,type,ids);
            List<String> requested=ordered.stream().filter(row->type.equals(row.entryType())).map(ApiClient.LedgerCategory::id).toList();
            // Returns false when the resulting order of that type equals the current one, so no
            // intent or token change is recorded for a no-op.
            if (requested.equals(rows.stream().filter(row->type.equals(row.entryType())).map(ApiClient.LedgerCategory::id).toList())) return false;
            // Keeps at most one intent per entry type. The new one receives a fresh revision,
            // which the server acknowledgement must echo back.
            ArrayList<CategoryOrder> orders=new ArrayList<>(categoryOrders()); orders.removeIf(order -> type.equals(order.entryType()));
            orders.add(new CategoryOrder(type, java.util.UUID.randomUUID().toString(), requested));
            writeCategoryOrders(orders); categoryEdited(); categories(ordered); return true;
        }
    }
    /**
     * The revision argument is the category token the caller captured when it submitted the order.
     */
    public void categoryOrderSynced(CategoryOrder submitted, List<ApiClient.LedgerCategory> saved, String revision) {
        synchronized (LOCK) {
            ArrayList<CategoryOrder> orders=new ArrayList<>(categoryOrders());
            // Removes only the intent matching both type and revision. A newer reordering of the
            // same type has a different revision and stays queued.
            orders.removeIf(order -> order.entryType().equals(submitted.entryType()) && order.revision().equals(submitted.revision()));
            writeCategoryOrders(orders);
            // Never let an older acknowledgement erase a newer local reordering.
            if (categoryRevision().equals(revision)) { categories(saved); categoryEdited(); }
        }
    }
    private void writeCategoryOrders(List<CategoryOrder> orders) {
        try { JSONArray values=new JSONArray(); for (CategoryOrder order:orders) values.put(new JSONObject()
                .put("entryType", order.entryType()).put("revision", order.revision()).put("categoryIds", new JSONArray(order.categoryIds())));
            session.persistSecureValue(key("category-orders"), values.toString()); }
        catch (JSONException error) { throw new IllegalStateException(error); }
    }

    /**
     * Rows of the given type follow ids, then any unlisted rows of that type in their old order.
     * Example: rows [E1, I1, E2, E3] (E = EXPENSE, I = INCOME) with ids [E3, X, E1] give [I1, E3,
     * E1, E2]. The stable sort by entry type then yields [E3, E1, E2, I1].
     */
    private static List<ApiClient.LedgerCategory> ordered(List<ApiClient.LedgerCategory> rows, String type, List<String> ids) {
        LinkedHashMap<String, ApiClient.LedgerCategory> remaining=new LinkedHashMap<>(); ArrayList<ApiClient.LedgerCategory> result=new ArrayList<>();
        for (ApiClient.LedgerCategory row:rows) if (type.equals(row.entryType())) remaining.put(row.id(), row); else result.add(row);
        for (String id:ids) { ApiClient.LedgerCategory row=remaining.remove(id); if (row != null) result.add(row); }
        result.addAll(remaining.values()); result.sort(Comparator.comparing(ApiClient.LedgerCategory::entryType)); return result;
    }

    public List<Pending> pending() {
        synchronized (LOCK) {
            try {
                String raw = session.readSecureValue(key("pending"));
                if (raw.isBlank()) return List.of();
                // Rows stored without the newer fields are upgraded in memory, and the queue is
                // rewritten once at the end only if at least one row changed.
                JSONArray rows = new JSONArray(raw); ArrayList<Pending> result = new ArrayList<>(); boolean migrate=false;
                for (int i = 0; i < rows.length(); i++) {
                    // A row lacking targetId is read as a CREATE with target "NEW".
                    JSONObject r=rows.getJSONObject(i); if (!r.has("targetId")) { r.put("targetId","NEW").put("operation","CREATE"); migrate=true; }
                    // A row lacking retryable counts as retryable exactly when it already has an
                    // error message.
                    if (!r.has("retryable")) { r.put("retryable", !r.getString("error").isBlank()); migrate=true; }
                    result.add(new Pending(r.getString("id"), r.getString("bookName"), r.getString("targetId"), r.getString("operation"),
                            r.getJSONObject("arguments"), Instant.parse(r.getString("createdAt")), r.getString("error"), r.getBoolean("retryable")));
                }
                if (migrate) write(result);
                return java.util.List.copyOf(result);
            } catch (JSONException error) { throw new IllegalStateException("invalid pending ledger entries", error); }
        }
    }

    /** Queues a local ledger write; a repeated clientOpId must carry the same request. */
    public void enqueue(JSONObject arguments, String bookName, String targetId, String operation) throws JSONException {
        synchronized (LOCK) {
            String id = arguments.getString("clientOpId");
            // Requires entry type INCOME, EXPENSE or REFUND, a non-blank bookId, clientOpId and
            // target, a positive amountCents, and operation CREATE or UPDATE. A missing argument
            // field throws JSONException.
            if (!Set.of("INCOME","EXPENSE","REFUND").contains(arguments.getString("entryType")) || arguments.getString("bookId").isBlank()
                    || arguments.getLong("amountCents") <= 0 || id.isBlank() || !Set.of("CREATE","UPDATE").contains(operation)
                    || targetId == null || targetId.isBlank()) throw new IllegalArgumentException("invalid local ledger entry");
            List<Pending> list = pending(); ArrayList<Pending> rows = new ArrayList<>(list);
            // Enqueuing the same clientOpId again with an identical request is a no-op. Any
            // difference in arguments, target or operation throws instead of overwriting the
            // queued row.
            for (Pending row : rows) if (row.id().equals(id)) {
                if (!row.arguments().toString().equals(arguments.toString()) || !row.targetId().equals(targetId) || !row.operation().equals(operation)) throw new IllegalStateException("ledger request identity reused");
                return;
            }
            // A new update replaces permanently failed updates of the same target.
            if (operation.equals("UPDATE")) rows.removeIf(row -> row.operation().equals(operation) && row.targetId().equals(targetId) && !row.error().isBlank() && !row.retryable());
            // The arguments are copied through their string form, so later changes to the caller's
            // object do not alter the queued row. A new row starts with no error and retryable
            // false.
            rows.add(new Pending(id, bookName, targetId, operation, new JSONObject(arguments.toString()), Instant.now(), "", false)); write(rows);
        }
    }

    /**
     * Removes the row with that id. An unknown id rewrites the queue unchanged.
     */
    public void completed(String id) {
        synchronized (LOCK) {
            write(pending().stream().filter(r -> !id.equals(r.id())).toList());
        }
    }

    /**
     * Records the message and marks the row non-retryable. A later UPDATE of the same target can
     * then replace it in enqueue.
     */
    public void error(String id, String message) {
        synchronized (LOCK) {
            write(pending().stream().map(r -> id.equals(r.id())
                    ? new Pending(r.id(), r.bookName(), r.targetId(), r.operation(), r.arguments(), r.createdAt(), message, false) : r).toList());
        }
    }


    /**
     * An empty error means the write has not failed yet. targetId is "NEW" for rows upgraded from
     * entries stored without a target.
     */
    public record Pending(String id, String bookName, String targetId, String operation, JSONObject arguments, Instant createdAt, String error, boolean retryable) {}
    /** Local order intention kept until the server accepts it. */
    public record CategoryOrder(String entryType, String revision, List<String> categoryIds) {}

    /**
     * Rewrites the whole queue in one value. Callers hold LOCK, so the rewrite does not interleave
     * with other queue updates.
     */
    private void write(List<Pending> pending) {
        try {
            JSONArray rows = new JSONArray();
            for (Pending r : pending) rows.put(new JSONObject().put("id", r.id()).put("bookName", r.bookName())
                    .put("targetId", r.targetId()).put("operation", r.operation())
                    .put("arguments", r.arguments()).put("createdAt", r.createdAt().toString())
                    .put("error", r.error()).put("retryable", r.retryable()));
            session.persistSecureValue(key("pending"), rows.toString());
        } catch (JSONException error) { throw new IllegalStateException(error); }
    }
}
