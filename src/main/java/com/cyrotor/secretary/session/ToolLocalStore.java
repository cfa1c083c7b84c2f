/*
 * Keeps a per-account offline copy of API responses and an outbox of queued note, note-folder and
 * list writes, all stored as JSON text in the session's secure values under keys built by key().
 * Reads first resolve local aliases and look up the cached value, with a period-range fallback for
 * ledger dashboards. They then prune expired parts and apply the active outbox writes on top, so
 * callers see their queued changes before the server confirms them. Queued writes move through
 * enqueue, failed, retryRejected, cancel and settled; settled folds a confirmed write into every
 * cached path, maps local ids to server ids in the "ids" map and drops the write from the outbox.
 * A single static lock guards these read-modify-write cycles across instances, and a static
 * per-domain removal counter lets rememberAndRead and forgetIfCurrent discard server responses
 * that raced with a local removal.
 */
package com.cyrotor.secretary.session;

import android.net.Uri;

import com.cyrotor.secretary.SecretaryApp;
import com.cyrotor.secretary.assistant.AssistantTurnResultDto;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.dto.ChecklistDto;
import com.cyrotor.secretary.network.dto.ChecklistItemDto;
import com.cyrotor.secretary.network.dto.LedgerDashboardDto;
import com.cyrotor.secretary.network.dto.StickyNoteDto;
import com.cyrotor.secretary.shared.ProductDefaults;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ToolLocalStore {
    /**
     * Static, so every instance shares it; most public methods hold it around each load, change
     * and persist of the secure JSON values, and it also guards the plain HashMap of removal
     * revisions, which is not thread-safe by itself.
     */
    private static final Object LOCK = new Object();
    /**
     * Counts local removals per read domain, such as "/api/v1/notes" or "/api/v1/ledgers". It
     * lives only in memory, so every domain starts at 0 when the process starts; a reader captures
     * the count before a request and compares it afterwards.
     */
    private static final Map<String, Long> REMOVAL_REVISIONS = new HashMap<>();
    /**
     * Cache key for the ledger book catalog; it is also passed to invalidateReads, where
     * readDomain reduces it to "/api/v1/ledgers", so book and entry removals invalidate every
     * ledger read.
     */
    private static final String LEDGER_BOOKS = "/api/v1/ledgers/books";

    private final SessionStore session;
    /**
     * Fixed at construction; key() compares it with the session's current account on every access,
     * so after an account switch this instance never reads or writes the other account's values.
     */
    private final String account;

    public ToolLocalStore(SessionStore session) {
        this.session = session;
        account = session.accountId();
    }

    public boolean offline() { return !session.networkConnected(); }

    /**
     * Creates a new file store for the same session on each call; nothing is cached here.
     */
    public ToolFileStore files() { return new ToolFileStore(session); }

    /**
     * Takes the third and fourth segments as resource root and id, so
     * "/api/v1/conversions/abc/file" splits into six parts with root "conversions" and id "abc";
     * shorter paths and other roots give null.
     */
    public Instant binaryExpiry(String path) {
        var parts = path.split("/");
        if (parts.length < 6) return null;
        var root = parts[3];
        var id = parts[4];
        if (!Set.of("essay-reviews", "conversions", "materials").contains(root)) return null;
        // The detail cache is tried first; when it holds no object, the row with the same id in
        // the cached collection array is used instead.
        var value = read("/api/v1/" + root + "/" + id);
        if (!(value instanceof JSONObject) && read("/api/v1/" + root) instanceof JSONArray rows)
            for (var i = 0; i < rows.length(); i++) {
                var row = rows.optJSONObject(i);
                if (row != null && id.equals(row.optString("id"))) { value = row; break; }
            }
        if (!(value instanceof JSONObject row)) return null;
        // A versioned URL of a READY or READ_ONLY material gets the largest representable instant,
        // so it does not expire, and any other material gets null. Other roots use expiresAt: a
        // missing or JSON null value gives null, and a malformed one makes Instant.parse throw.
        if (root.equals("materials")) return path.contains("?version=")
                && Set.of("READY", "READ_ONLY").contains(row.optString("status"))
                ? Instant.ofEpochMilli(Long.MAX_VALUE) : null;
        return row.isNull("expiresAt") ? null : Instant.parse(row.optString("expiresAt"));
    }

    /**
     * Only these errors count as transient: API errors that the server flags as retryable or that
     * have status 5xx, 408, 429 or 3xx, plus I/O and JSON parse failures. Any other throwable,
     * including a 4xx API error without the flag, returns false.
     */
    public static boolean canRetry(Throwable error) {
        if (error instanceof ApiClient.ApiErrorException api)
            return Boolean.TRUE.equals(api.retryable()) || api.httpStatus() >= 500
                    || api.httpStatus() == 408 || api.httpStatus() == 429
                    || api.httpStatus() >= 300 && api.httpStatus() < 400;
        return error instanceof IOException || error instanceof JSONException;
    }

    /**
     * Every secure-value key passes through here, so a blank account, or a session now signed into
     * another account, throws instead of touching storage. Example: suffix "outbox" for account
     * "a1" gives "tool-local:a1:outbox".
     */
    private String key(String suffix) {
        if (account.isBlank() || !account.equals(session.accountId()))
            throw new IllegalStateException("tool account changed");
        return "tool-local:" + account + ":" + suffix;
    }

    /**
     * A root matches only as the whole path, a subpath or a query, so "/api/v1/notes",
     * "/api/v1/notes/x" and "/api/v1/notes?q=1" are retained while "/api/v1/notesx" is not. Any
     * path containing "/protected/" and all ledger share paths are refused, even inside retained
     * roots.
     */
    public static boolean retains(String path) {
        if (path.contains("/protected/")) return false;
        if (path.startsWith("/api/v1/ledgers/shares")) return false;
        return List.of("notes", "note-folders", "lists", "ledgers", "materials", "essay-reviews",
                "conversions", "desk", "self-memories", "event-memories", "decisions", "people",
                "expiries", "waits", "notices").stream().anyMatch(root ->
                path.equals("/api/v1/" + root)
                        || path.startsWith("/api/v1/" + root + "/")
                        || path.startsWith("/api/v1/" + root + "?"));
    }

    /**
     * Month and year dashboards are keyed by the first day of their period, so every anchor inside
     * a period maps to one key. For MONTH, an anchor on day 17 of a month becomes day 1 of that
     * month; for YEAR, it becomes day 1 of January of that year. Other periods, other paths and a
     * missing anchor keep the path unchanged, and an anchor that is not an ISO date makes
     * LocalDate.parse throw.
     */
    private String pathKey(String path) {
        if (!path.startsWith("/api/v1/ledgers/dashboard?")) return path;
        var uri = Uri.parse(path);
        var anchor = uri.getQueryParameter("anchor");
        var period = uri.getQueryParameter("periodType");
        if (anchor == null || !"MONTH".equals(period) && !"YEAR".equals(period)) return path;
        var dated = LocalDate.parse(anchor).withDayOfMonth(1);
        if ("YEAR".equals(period)) dated = dated.withMonth(1);
        return path.replace("anchor=" + anchor, "anchor=" + dated);
    }

    /**
     * Parses a fresh copy of the cache on each call, so a caller's edits last only if persisted;
     * the callers shown here hold LOCK. Each one-time step sets its flag and persists at once, so
     * a later failure does not rerun an earlier step.
     */
    private JSONObject data() {
        var data = object("data");
        try {
            // First migration: removes vault keys from the cache and passes every page snapshot
            // that holds valueText and secret, directly or in its item, to moveObjects.
            if (!data.optBoolean("_protectedNotesMigrated")) {
                var stale = new ArrayList<String>();
                var keys = data.keys();
                while (keys.hasNext()) {
                    var key = keys.next();
                    if (key.equals("/api/v1/vault") || key.startsWith("/api/v1/vault/")) stale.add(key);
                }
                stale.forEach(data::remove);
                session.pageSnapshots().moveObjects(value -> {
                    var item = value.optJSONObject("item");
                    return value.has("valueText") && value.has("secret")
                            || item != null && item.has("valueText") && item.has("secret");
                });
                data.put("_protectedNotesMigrated", true);
                persist("data", data);
            }
            // Second migration: strips the "sharing" field from every cached ledger dashboard
            // object.
            if (!data.optBoolean("_groupSettlementMigrated")) {
                var keys = data.keys();
                while (keys.hasNext()) {
                    var key = keys.next();
                    if (key.startsWith("/api/v1/ledgers/dashboard?") && data.optJSONObject(key) != null)
                        data.getJSONObject(key).remove("sharing");
                }
                data.put("_groupSettlementMigrated", true);
                persist("data", data);
            }
            if (data.optBoolean("_snapshotImported")) return data;
            // Notes and list overviews are seeded from page snapshots only when the cache lacks
            // them, and each snapshot note is also stored under its own detail path; a snapshot
            // book catalog always replaces the cached one.
            if (!data.has("/api/v1/notes")) {
                var notes = session.pageSnapshots().readArray("home.notes", "all");
                if (notes != null) {
                    data.put("/api/v1/notes", notes);
                    for (var i = 0; i < notes.length(); i++) {
                        var note = notes.getJSONObject(i);
                        data.put("/api/v1/notes/" + note.getString("id"), note);
                    }
                }
            }
            if (!data.has("/api/v1/lists/overview")) {
                var lists = session.pageSnapshots().readArray("life.lists", "all");
                if (lists != null) data.put("/api/v1/lists/overview", lists);
            }
            var books = session.pageSnapshots().readArray("ledger.books", "catalog");
            if (books != null) data.put(LEDGER_BOOKS, books);
            // The snapshots are removed only after the import flag is persisted, so an
            // interruption before the persist leaves them for the next attempt.
            data.put("_snapshotImported", true);
            persist("data", data);
            session.pageSnapshots().remove("home.notes", "all");
            session.pageSnapshots().remove("life.lists", "all");
            session.pageSnapshots().remove("ledger.books", "catalog");
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
        return data;
    }

    /**
     * A blank stored value, as for a fresh account, yields an empty object; malformed JSON becomes
     * an IllegalStateException.
     */
    private JSONObject object(String suffix) {
        try {
            var value = session.readSecureValue(key(suffix));
            return value.isBlank() ? new JSONObject() : new JSONObject(value);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    private void persist(String suffix, Object value) {
        session.persistSecureValue(key(suffix), value.toString());
    }

    /**
     * Returns false without work once the import flag is set. The snapshot scan runs outside LOCK
     * because remember(), called inside the predicate, takes LOCK itself; the predicate returns
     * true only for snapshots it decoded and cached.
     */
    public boolean importHistorySnapshots() {
        synchronized (LOCK) {
            if (data().optBoolean("_historyImported")) return false;
        }
        session.pageSnapshots().moveObjects(value -> {
            if (value.optJSONObject("item") != null && value.optJSONArray("items") != null) {
                var item = value.optJSONObject("item");
                try {
                    // An item with content and an OPEN or ARCHIVED status is treated as a note; an
                    // item whose reusable field is a Boolean is treated as a list, and its items
                    // are decoded too. Decoding before caching rejects malformed snapshots, and
                    // any RuntimeException leaves the snapshot unclaimed.
                    if (item.has("content")
                            && Set.of("OPEN", "ARCHIVED").contains(item.optString("status"))) {
                        var note = StickyNoteDto.decode(item);
                        remember("/api/v1/notes/" + note.id(), item);
                        return true;
                    }
                    if (item.opt("reusable") instanceof Boolean) {
                        var list = ChecklistDto.decode(item);
                        ChecklistItemDto.decodeList(value.optJSONArray("items"));
                        remember("/api/v1/lists/" + list.id(), item);
                        remember("/api/v1/lists/" + list.id() + "/items", value.optJSONArray("items"));
                        return true;
                    }
                } catch (RuntimeException ignored) {
                    return false;
                }
            }
            // Dashboard snapshots are cached under the same period, anchor and book key that
            // storeResponse derives. A default-book dashboard is also stored under the book-less
            // key, which is the key an unfiltered read looks up first.
            if (value.has("books") && value.has("periodType") && value.has("periodFrom")) {
                value.remove("sharing");
                final LedgerDashboardDto dashboard;
                try { dashboard = LedgerDashboardDto.decode(value); }
                catch (RuntimeException ignored) { return false; }
                var base = "/api/v1/ledgers/dashboard?periodType=" + dashboard.periodType().name()
                        + "&anchor=" + dashboard.from();
                remember(base + "&bookId=" + dashboard.bookId(), value);
                if (dashboard.defaultBook()) remember(base, value);
                return true;
            }
            return false;
        });
        synchronized (LOCK) {
            var data = data();
            try { data.put("_historyImported", true); }
            catch (JSONException error) { throw new IllegalStateException(error); }
            persist("data", data);
        }
        return true;
    }

    /**
     * Persists only when storeResponse reports a change, so repeating an identical response costs
     * no secure write.
     */
    public void remember(String path, Object value) {
        synchronized (LOCK) {
            try {
                var data = data();
                if (storeResponse(data, path, value)) persist("data", data);
            } catch (JSONException error) {
                throw new IllegalStateException(error);
            }
        }
    }

    /**
     * Returns 0 for a domain that has had no removal since the process started; callers pass the
     * value back to rememberAndRead or forgetIfCurrent.
     */
    public long readRevision(String path) {
        synchronized (LOCK) { return REMOVAL_REVISIONS.getOrDefault(readDomain(path), 0L); }
    }

    /**
     * Cuts the path at the first slash or question mark after "/api/v1/":
     * "/api/v1/notes/abc/items" and "/api/v1/notes?folder=1" both give "/api/v1/notes", and
     * "/api/v1/desk" stays whole. So a removal under one resource invalidates every read of its
     * collection.
     */
    private static String readDomain(String path) {
        var root = "/api/v1/".length();
        var slash = path.indexOf('/', root);
        var query = path.indexOf('?');
        if (query >= 0 && (slash < 0 || query < slash)) slash = query;
        return slash < 0 ? path : path.substring(0, slash);
    }

    /**
     * Not synchronized itself; each caller shown here already holds LOCK.
     */
    private static void invalidateReads(String path) {
        REMOVAL_REVISIONS.merge(readDomain(path), 1L, Long::sum);
    }

    /** Stores a server read only when no user removal settled while the request was in flight. */
    public Object rememberAndRead(String path, Object value, long removalRevision) {
        synchronized (LOCK) {
            try {
                var data = data();
                // A different count means a removal settled after the caller captured it, so the
                // response could still contain the removed row; the response is discarded and the
                // current cache is returned instead.
                if (removalRevision != readRevision(path)) return read(data, path, false);
                var changed = storeResponse(data, path, value);
                // The change flag is handed to read(), which persists once after it has also
                // pruned expired data, instead of persisting twice.
                return read(data, path, changed);
            } catch (JSONException error) {
                throw new IllegalStateException(error);
            }
        }
    }

    /**
     * DELETE removes the book from the active catalog and the ledger caches but leaves it in
     * trash, RESTORE only removes it from trash, and PURGE does both. A blank id or any other
     * operation returns without change. The final invalidation makes rememberAndRead discard
     * ledger responses requested before this change.
     */
    public void settleLedgerBook(String bookId, String operation) {
        if (bookId.isBlank() || !Set.of("DELETE", "RESTORE", "PURGE").contains(operation)) return;
        synchronized (LOCK) {
            var data = data();
            if (!"DELETE".equals(operation))
                removeRowsById(data, "/api/v1/ledgers/books/trash", bookId);
            if (!"RESTORE".equals(operation)) {
                removeRowsById(data, LEDGER_BOOKS, bookId);
                // Drop every cached ledger resource of the removed book and take it out of dashboards.
                var keys = new ArrayList<String>();
                data.keys().forEachRemaining(keys::add);
                for (var key : keys) {
                    // The trash list is skipped here so a deleted book stays listed there. Only
                    // object values are examined, so cached arrays under other ledger keys are
                    // left alone.
                    if (key.startsWith("/api/v1/ledgers/") && !key.equals("/api/v1/ledgers/books/trash")) {
                        var value = data.optJSONObject(key);
                        if (value == null) continue;
                        if (bookId.equals(value.optString("bookId")) || bookId.equals(value.optString("id")))
                            data.remove(key);
                        else if (key.startsWith("/api/v1/ledgers/dashboard?")) removeRowsById(value, "books", bookId);
                    }
                }
            }
            persist("data", data);
            invalidateReads(LEDGER_BOOKS);
        }
    }

    /** Removes a deleted ledger entry from every cached view that lists it. */
    public void settleLedgerEntryDeletion(String entryId) {
        if (entryId.isBlank()) return;
        synchronized (LOCK) {
            try {
                var data = data();
                // The entry's book comes from its cached detail or, failing that, from the first
                // cached dashboard whose entries list it. If neither has it, bookId stays blank,
                // and below only dashboards whose bookId is blank or missing are pruned.
                var detail = data.optJSONObject("/api/v1/ledgers/" + entryId);
                var bookId = detail == null ? "" : detail.optString("bookId");
                var keys = new ArrayList<String>();
                data.keys().forEachRemaining(keys::add);
                if (bookId.isBlank()) {
                    for (var key : keys) {
                        if (!key.startsWith("/api/v1/ledgers/dashboard?")) continue;
                        var dashboard = data.optJSONObject(key);
                        if (dashboard != null && containsRow(dashboard.optJSONArray("entries"), entryId)) {
                            // getString throws when that dashboard has no bookId; the exception
                            // surfaces as the IllegalStateException below.
                            bookId = dashboard.getString("bookId");
                            break;
                        }
                    }
                }
                data.remove("/api/v1/ledgers/" + entryId);
                // Dashboards of the book lose the entry from entries and large and are flagged
                // statisticsStale; review and ledger query lists lose the row, and stats queries
                // are dropped whole.
                for (var key : keys) {
                    if (key.startsWith("/api/v1/ledgers/dashboard?")) {
                        var value = data.optJSONObject(key);
                        if (value != null && bookId.equals(value.optString("bookId"))) {
                            removeRowsById(value, "entries", entryId);
                            removeRowsById(value, "large", entryId);
                            value.put("statisticsStale", true);
                        }
                    } else if (key.equals("/api/v1/ledgers/reviews") || key.startsWith("/api/v1/ledgers?")) {
                        removeRowsById(data, key, entryId);
                    } else if (key.startsWith("/api/v1/ledgers/stats?")) {
                        data.remove(key);
                    }
                }
                var desk = data.optJSONObject("/api/v1/desk");
                // Only desk rows of kind LEDGER with this id are removed from the four sections;
                // rows are walked from the end so a removal does not shift an unvisited index.
                if (desk != null) for (var section : List.of("todaySchedule", "pendingReplies", "tomorrowPreview", "recentFocus")) {
                    var rows = desk.optJSONArray(section);
                    if (rows == null) continue;
                    for (var i = rows.length() - 1; i >= 0; i--) {
                        var row = rows.optJSONObject(i);
                        if (row != null && "LEDGER".equals(row.optString("kind")) && entryId.equals(row.optString("id")))
                            rows.remove(i);
                    }
                }
                persist("data", data);
                // Both the ledger and desk domains are bumped, so rememberAndRead discards
                // responses for either that were requested before this deletion.
                invalidateReads(LEDGER_BOOKS);
                invalidateReads("/api/v1/desk");
            } catch (JSONException error) {
                throw new IllegalStateException("could not reconcile deleted ledger entry", error);
            }
        }
    }

    /**
     * A null array never matches, and neither do rows that are not objects.
     */
    private static boolean containsRow(JSONArray rows, String id) {
        if (rows == null) return false;
        for (var i = 0; i < rows.length(); i++) {
            var row = rows.optJSONObject(i);
            if (row != null && id.equals(row.optString("id"))) return true;
        }
        return false;
    }

    /**
     * Removes every matching row, not just the first, walking backwards so a removal does not skip
     * the next element; a missing or non-array key is a no-op.
     */
    private static void removeRowsById(JSONObject data, String key, String id) {
        var books = data.optJSONArray(key);
        if (books == null) return;
        for (var i = books.length() - 1; i >= 0; i--) {
            var book = books.optJSONObject(i);
            if (book != null && id.equals(book.optString("id"))) books.remove(i);
        }
    }

    /**
     * Returns whether any key's stored text changed; callers use the result to decide whether to
     * persist.
     */
    private boolean storeResponse(JSONObject data, String path, Object value) throws JSONException {
        // Dashboards are keyed by the period and book that the response reports.
        var storedPath = pathKey(path);
        // Responses that report a bookId and periodFrom are keyed from the response itself, so a
        // request without bookId is stored under the resolved book's key. Example: a MONTH
        // response for book "b" is stored as "...periodType=MONTH&anchor=<periodFrom>&bookId=b". A
        // CYCLE response is keyed by its book plus the request's settlementId when that is not
        // blank.
        if (path.startsWith("/api/v1/ledgers/dashboard?") && value instanceof JSONObject dashboard
                && dashboard.has("bookId") && dashboard.has("periodFrom")) {
            if ("CYCLE".equals(dashboard.optString("periodType"))) {
                var settlementId = Uri.parse(path).getQueryParameter("settlementId");
                storedPath = "/api/v1/ledgers/dashboard?periodType=CYCLE&bookId="
                        + dashboard.getString("bookId")
                        + (settlementId == null || settlementId.isBlank() ? "" : "&settlementId=" + settlementId);
            } else {
                storedPath = "/api/v1/ledgers/dashboard?periodType=" + dashboard.getString("periodType")
                        + "&anchor=" + dashboard.getString("periodFrom")
                        + "&bookId=" + dashboard.getString("bookId");
            }
        }
        var changed = putIfChanged(data, storedPath, value);
        // Only the exact collection paths without a query fan out to detail keys; each row must be
        // an object with an id, otherwise getJSONObject or getString throws.
        if (Set.of("/api/v1/notes", "/api/v1/conversions", "/api/v1/essay-reviews").contains(path) && value instanceof JSONArray rows)
            for (var i = 0; i < rows.length(); i++) {
                var row = rows.getJSONObject(i);
                changed |= putIfChanged(data, path + "/" + row.getString("id"), row);
            }
        // Dashboard books and entries are also cached under their own paths.
        if (path.startsWith("/api/v1/ledgers/dashboard?") && value instanceof JSONObject dashboard) {
            var books = dashboard.optJSONArray("books");
            if (books != null) changed |= putIfChanged(data, LEDGER_BOOKS, books);
            var entries = dashboard.optJSONArray("entries");
            if (entries != null) for (var i = 0; i < entries.length(); i++) {
                var entry = entries.getJSONObject(i);
                changed |= putIfChanged(data, "/api/v1/ledgers/" + entry.getString("id"), entry);
            }
        }
        return changed;
    }

    /**
     * Compares string forms, so a missing key and a null value count as equal. A null value for a
     * present key reaches put, which in org.json removes the key; read() relies on this to drop a
     * fully expired entry.
     */
    private static boolean putIfChanged(JSONObject data, String key, Object value) throws JSONException {
        if (Objects.equals(String.valueOf(data.opt(key)), String.valueOf(value))) return false;
        data.put(key, value);
        return true;
    }

    /**
     * Resolves a local alias in the path before the lookup, so "/api/v1/lists/local-x/items" is
     * read under the server id once the list has settled.
     */
    public Object read(String path) {
        synchronized (LOCK) {
            try { return read(data(), canonicalReadPath(path), false); }
            catch (JSONException error) { throw new IllegalStateException(error); }
        }
    }

    private Object read(JSONObject data, String path, boolean changed) throws JSONException {
        var key = pathKey(path);
        var value = data.opt(key);
        // When there is no exact key for a dated dashboard request other than CYCLE, the book is
        // the requested one or else the catalog's default book. The first cached dashboard of that
        // book and period type whose periodFrom-to-periodTo range contains the anchor, both ends
        // inclusive, is used. With no default book the id stays null, never equals optString's
        // result, and nothing matches.
        if (value == null && path.startsWith("/api/v1/ledgers/dashboard?")) {
            var query = Uri.parse(path);
            var period = query.getQueryParameter("periodType");
            var requestedBook = query.getQueryParameter("bookId");
            var anchorText = query.getQueryParameter("anchor");
            if (anchorText != null && !anchorText.isBlank() && !"CYCLE".equals(period)) {
                var bookId = requestedBook;
                if (bookId == null || bookId.isBlank()) {
                    var books = data.optJSONArray(LEDGER_BOOKS);
                    if (books != null) for (var i = 0; i < books.length(); i++) {
                        var book = books.getJSONObject(i);
                        if (book.optBoolean("defaultBook")) { bookId = book.getString("id"); break; }
                    }
                }
                var anchor = LocalDate.parse(anchorText);
                var keys = data.keys();
                while (keys.hasNext()) {
                    var candidateKey = keys.next();
                    var candidate = data.opt(candidateKey);
                    if (!candidateKey.startsWith("/api/v1/ledgers/dashboard?") || !(candidate instanceof JSONObject object)) continue;
                    if (!object.has("periodFrom") || !object.has("periodTo")
                            || !Objects.equals(bookId, object.optString("bookId"))
                            || !Objects.equals(period, object.optString("periodType"))) continue;
                    var from = LocalDate.parse(object.getString("periodFrom"));
                    var to = LocalDate.parse(object.getString("periodTo"));
                    if (!anchor.isBefore(from) && !anchor.isAfter(to)) { key = candidateKey; value = candidate; break; }
                }
            }
        }
        // Essay batch paths are pruned by record age, and every other value drops each nested
        // object whose expiresAt has passed. The pruned form is stored back under the matched key,
        // so a persist happens only when something expired or the caller passed changed; a fully
        // expired value becomes null and its key is removed.
        if (value != null) {
            value = path.equals("/api/v1/essay-reviews/batches")
                    || path.startsWith("/api/v1/essay-reviews/batches/")
                    || path.startsWith("/api/v1/essay-reviews/") && path.endsWith("/batch")
                    ? unexpiredEssayBatches(value) : unexpired(value);
            changed |= putIfChanged(data, key, value);
        }
        if (changed) persist("data", data);
        // These collections read as an empty array when nothing is cached, so queued creates can
        // still be applied to them.
        if (value == null && (path.equals("/api/v1/notes") || path.equals("/api/v1/lists")
                || path.equals("/api/v1/lists/overview"))) value = new JSONArray();
        // The overview gets queued list writes applied, then each list's counts are recomputed
        // from its projected items. Example: three items with one done give totalCount 3,
        // doneCount 1, openCount 2 and completed false, and zero items always give completed
        // false. A list whose items are neither cached nor created by a queued write keeps its
        // stored counts.
        if (path.equals("/api/v1/lists/overview")) {
            var writes = activeWrites();
            var lists = (JSONArray) projectNotesAndLists(path, value, writes);
            for (var i = 0; i < lists.length(); i++) {
                var list = lists.getJSONObject(i);
                // Items are cached under the resolved list id, so a locally created list finds them by alias.
                var itemPath = "/api/v1/lists/" + resolve(list.getString("id")) + "/items";
                var items = projectNotesAndLists(itemPath,
                        unexpired(data.opt(itemPath)), writes);
                if (items instanceof JSONArray rows) {
                    long done = 0;
                    // getBoolean throws when an item lacks done, which the public callers turn
                    // into an IllegalStateException.
                    for (var j = 0; j < rows.length(); j++) if (rows.getJSONObject(j).getBoolean("done")) done += 1;
                    list.put("totalCount", rows.length()).put("doneCount", done)
                            .put("openCount", rows.length() - done)
                            .put("completed", rows.length() > 0 && done == rows.length());
                }
            }
            return lists;
        }
        return project(path, value);
    }

    /**
     * Records created at or before now minus the retention period are removed. A single batch only
     * has its records pruned, while an array also loses closed batches left empty; values of any
     * other type pass through unchanged.
     */
    private static Object unexpiredEssayBatches(Object raw) throws JSONException {
        var expiresBefore = Instant.now().minus(ProductDefaults.ESSAY_RECORD_RETENTION);
        if (raw instanceof JSONObject value) return unexpiredEssayBatch(value, expiresBefore);
        if (!(raw instanceof JSONArray values)) return raw;
        var result = new JSONArray();
        for (var i = 0; i < values.length(); i++) {
            var batch = unexpiredEssayBatch(values.getJSONObject(i), expiresBefore);
            // Closed batches left without records are dropped; open ones stay even when empty.
            if (batch.isNull("closedAt") || batch.getJSONArray("records").length() != 0) result.put(batch);
        }
        return result;
    }

    /**
     * Every record needs a parseable createdAt, or getString or Instant.parse throws. The batch is
     * rebuilt from its text, so swapping the records does not touch the caller's object.
     */
    private static JSONObject unexpiredEssayBatch(JSONObject batch, Instant expiresBefore) throws JSONException {
        var records = batch.getJSONArray("records");
        var retained = new JSONArray();
        for (var i = 0; i < records.length(); i++) {
            var record = records.getJSONObject(i);
            if (Instant.parse(record.getString("createdAt")).isAfter(expiresBefore)) retained.put(record);
        }
        return new JSONObject(batch.toString()).put("records", retained);
    }

    /**
     * Follows the alias chain in the "ids" map until an id has no entry: "local-x" mapped to
     * "local-y" mapped to "42" resolves to "42", and an unmapped id returns itself. The seen set
     * ends cycles; for a to b to a, it stops on the second visit to "a" and returns "a".
     */
    public String resolve(String id) {
        synchronized (LOCK) {
            var ids = object("ids");
            var seen = new HashSet<String>();
            var current = id;
            while (ids.has(current) && seen.add(current)) current = ids.optString(current, current);
            return current;
        }
    }

    // Replaces a local alias segment in the path with the id it resolves to.
    public String canonicalReadPath(String path) {
        // Only the first "/local-" segment after the prefix is replaced:
        // "/api/v1/lists/local-u/items" becomes "/api/v1/lists/42/items" when "local-u" resolves
        // to "42".
        var start = path.indexOf("/local-", "/api/v1/".length());
        if (start < 0) return path;
        start += 1;
        var end = path.indexOf('/', start);
        if (end < 0) end = path.length();
        return path.substring(0, start) + resolve(path.substring(start, end)) + path.substring(end);
    }

    // The last saved items, by sort order, are the ones this append created.
    public void mapCreatedItems(Write write, List<AssistantTurnResultDto.SavedListItem> saved)
            throws JSONException {
        // An append without titles has nothing to map. The aliases written here,
        // "local-item-<writeId>-<index>", are the ids apply() gave the placeholder items, so those
        // placeholders resolve to server ids afterwards. Example: with two titles and five saved
        // items sorted by sortOrder, title 0 pairs with the fourth item and title 1 with the
        // fifth.
        var titles = write.arguments().optJSONArray("items");
        if (titles == null || titles.length() == 0) return;
        var created = saved.stream().sorted(Comparator.comparingInt(
                AssistantTurnResultDto.SavedListItem::sortOrder)).toList();
        if (created.size() < titles.length())
            throw new IllegalStateException("list write receipt is missing newly saved items");
        synchronized (LOCK) {
            var ids = object("ids");
            for (var i = 0; i < titles.length(); i++) {
                var item = created.get(created.size() - titles.length() + i);
                // Titles are compared after trimming the submitted one; a mismatch throws before
                // the ids map is persisted, so no partial mapping is stored.
                if (!item.title().equals(titles.getString(i).trim()))
                    throw new IllegalStateException("saved list items do not match the submitted append");
                ids.put("local-item-" + write.id() + "-" + i, item.id());
            }
            persist("ids", ids);
        }
    }

    /**
     * Deep-copies the value, dropping every object whose expiresAt is at or before now, together
     * with its contents, and every array element dropped this way. A missing, JSON null or blank
     * expiresAt keeps the object, and scalars are returned as they are.
     */
    private Object unexpired(Object value) throws JSONException {
        if (value instanceof JSONObject object) {
            var expires = object.isNull("expiresAt") ? "" : object.optString("expiresAt", "");
            if (!expires.isBlank() && !Instant.parse(expires).isAfter(Instant.now())) return null;
            var copy = new JSONObject();
            var keys = object.keys();
            while (keys.hasNext()) {
                var key = keys.next();
                var item = unexpired(object.opt(key));
                if (item != null) copy.put(key, item);
            }
            return copy;
        }
        if (value instanceof JSONArray array) {
            var copy = new JSONArray();
            for (var i = 0; i < array.length(); i++) {
                var item = unexpired(array.opt(i));
                if (item != null) copy.put(item);
            }
            return copy;
        }
        return value;
    }

    /**
     * Skips the removal when another removal in the same domain settled after the caller captured
     * the count; forget itself bumps the count.
     */
    public void forgetIfCurrent(String path, long removalRevision) {
        synchronized (LOCK) { if (removalRevision == readRevision(path)) forget(path); }
    }

    /**
     * For a path with an id segment, such as "/api/v1/notes/abc", the root is "/api/v1/notes" and
     * the id "abc". Its own key and every key under "/api/v1/notes/abc/" are dropped, and rows
     * with id "abc" are filtered out of the collection, overview and query caches. Paths with
     * fewer than five parts lose only their own key. The domain is bumped last, so reads requested
     * earlier are discarded.
     */
    public void forget(String path) {
        synchronized (LOCK) {
            var data = data();
            data.remove(pathKey(path));
            var parts = path.split("/");
            var root = parts.length >= 5 ? "/api/v1/" + parts[3] : "";
            if (!root.isBlank()) {
                var id = path.substring(root.length() + 1).split("/")[0];
                var keys = new java.util.ArrayList<String>();
                data.keys().forEachRemaining(keys::add);
                for (var key : keys) {
                    if (key.startsWith(root + "/" + id + "/")) { data.remove(key); continue; }
                    // Essays also appear as records inside cached batches.
                    if (root.equals("/api/v1/essay-reviews") && !id.equals("batches"))
                        try {
                            if (key.equals(root + "/batches") && data.opt(key) instanceof JSONArray rows) {
                                for (var i = 0; i < rows.length(); i++) removeEssay(rows.getJSONObject(i), id);
                            } else if (key.startsWith(root + "/") && (key.startsWith(root + "/batches/")
                                    || key.endsWith("/batch")) && data.opt(key) instanceof JSONObject batch) {
                                removeEssay(batch, id);
                            }
                        } catch (JSONException error) {
                            throw new IllegalStateException(error);
                        }
                    // Only the collection array, its overview and its query variants are filtered;
                    // other keys are passed over.
                    if (!key.equals(root) && !key.equals(root + "/overview") && !key.startsWith(root + "?")) continue;
                    var cached = data.optJSONArray(key);
                    if (cached == null) continue;
                    var next = new JSONArray();
                    for (var i = 0; i < cached.length(); i++)
                        if (!id.equals(cached.optJSONObject(i).optString("id"))) next.put(cached.opt(i));
                    try { data.put(key, next); } catch (JSONException error) { throw new IllegalStateException(error); }
                }
            }
            persist("data", data);
            invalidateReads(path);
        }
    }

    /**
     * Removes each matching record, walking backwards; a batch without records is left alone.
     */
    private static void removeEssay(JSONObject batch, String id) throws JSONException {
        var records = batch.optJSONArray("records");
        if (records == null) return;
        for (var i = records.length() - 1; i >= 0; i--) {
            if (id.equals(records.getJSONObject(i).optString("id"))) records.remove(i);
        }
    }

    /**
     * Returns the outbox in queue order as an immutable list. A blank stored value gives an empty
     * list, and an entry missing any field makes getString or getJSONObject throw. An empty error
     * string marks a write that has not failed.
     */
    public List<Write> pending() {
        synchronized (LOCK) {
            try {
                var raw = session.readSecureValue(key("outbox"));
                var array = raw.isBlank() ? new JSONArray() : new JSONArray(raw);
                var writes = new java.util.ArrayList<Write>();
                for (var i = 0; i < array.length(); i++) {
                    var value = array.getJSONObject(i);
                    writes.add(new Write(value.getString("id"), value.getString("kind"),
                            value.getString("target"), value.getString("operation"),
                            value.getJSONObject("arguments"), value.getString("error")));
                }
                return List.copyOf(writes);
            } catch (JSONException error) { throw new IllegalStateException(error); }
        }
    }

    /**
     * Replaces the whole stored outbox with the given list, keeping its order, which is the order
     * reads apply the writes in.
     */
    private void write(List<Write> writes) {
        try {
            var array = new JSONArray();
            for (var write : writes) array.put(new JSONObject().put("id", write.id())
                    .put("kind", write.kind()).put("target", write.target())
                    .put("operation", write.operation()).put("arguments", write.arguments())
                    .put("error", write.error()));
            persist("outbox", array);
        } catch (JSONException error) { throw new IllegalStateException(error); }
    }

    /**
     * Queues a write with no follow-up folder move.
     */
    public String enqueue(String kind, String target, String operation, JSONObject arguments) {
        return enqueue(kind, target, operation, arguments, null);
    }

    /** Queues a note create or update; a new note may also be moved into the given folder. */
    public String enqueueNote(String noteId, JSONObject arguments, String sourceFolderId) {
        // A null noteId means a create with target "NEW"; the folder is passed on only for creates
        // and is ignored for updates.
        return enqueue("NOTE", noteId == null ? "NEW" : noteId,
                noteId == null ? "CREATE" : "UPDATE", arguments,
                noteId == null ? sourceFolderId : null);
    }

    private String enqueue(String kind, String target, String operation, JSONObject arguments,
                           String sourceFolderId) {
        synchronized (LOCK) {
            try {
                // Folder writes allow only CREATE, UPDATE and DELETE, and MOVE is accepted only
                // for notes; notes and lists accept every other listed operation.
                if (!Set.of("NOTE", "NOTE_FOLDER", "LIST").contains(kind))
                    throw new IllegalArgumentException("unsupported local tool write");
                if (!Set.of("CREATE", "UPDATE", "DELETE", "RESTORE", "PURGE",
                        "ADD_ITEMS", "UPDATE_ITEM", "DELETE_ITEM", "COMPLETE", "MOVE")
                        .contains(operation)) throw new IllegalArgumentException("unsupported local operation");
                if (kind.equals("NOTE_FOLDER")
                        && !Set.of("CREATE", "UPDATE", "DELETE").contains(operation)
                        || operation.equals("MOVE") && !kind.equals("NOTE"))
                    throw new IllegalArgumentException("unsupported folder operation");
                // The arguments are copied, so adding clientOpId does not change the caller's
                // object. A caller-supplied clientOpId is reused, so enqueuing the same operation
                // twice leaves the outbox and cache unchanged and returns the same local id.
                var stored = arguments == null ? new JSONObject() : new JSONObject(arguments.toString());
                var id = stored.optString("clientOpId");
                if (id.isBlank()) id = UUID.randomUUID().toString();
                stored.put("clientOpId", id);
                // The returned id is the raw operation id for a new folder, "local-<id>" for a new
                // note or list (the form canonicalReadPath resolves), and the given target
                // otherwise. Example: creating a list with operation id "u" yields "local-u".
                var local = "CREATE".equals(operation)
                        ? kind.equals("NOTE_FOLDER") ? id : "local-" + id : target;
                var writes = new java.util.ArrayList<>(pending());
                boolean duplicate = false;
                for (var write : writes) if (write.id().equals(id)) {
                    duplicate = true;
                    break;
                }
                if (!duplicate) {
                    // A create also seeds the cache: an empty collection if none exists, a
                    // placeholder detail under root/local and, for a list, an empty overview and
                    // an empty items array, so reads of the new resource find something before the
                    // server answers.
                    if ("CREATE".equals(operation)) {
                        var data = data();
                        var root = kind.equals("NOTE") ? "/api/v1/notes"
                                : kind.equals("NOTE_FOLDER") ? "/api/v1/note-folders" : "/api/v1/lists";
                        if (!data.has(root)) data.put(root, new JSONArray());
                        data.put(root + "/" + local, changed(null, new Write(id, kind, local, operation, stored, ""), false));
                        if (kind.equals("LIST")) {
                            if (!data.has(root + "/overview")) data.put(root + "/overview", new JSONArray());
                            data.put(root + "/" + local + "/items", new JSONArray());
                        }
                        persist("data", data);
                    }
                    // A new folder write or note move replaces earlier failed ones for the same target.
                    if (kind.equals("NOTE_FOLDER") && !operation.equals("CREATE")
                            || kind.equals("NOTE") && operation.equals("MOVE"))
                        writes.removeIf(write -> write.kind().equals(kind)
                                && resolve(write.target()).equals(resolve(target))
                                && !write.error().isBlank()
                                && (kind.equals("NOTE_FOLDER") || write.operation().equals("MOVE")));
                    writes.add(new Write(id, kind, local, operation, stored, ""));
                    // A new note with a folder is followed by a move into that folder.
                    if (sourceFolderId != null && !sourceFolderId.isBlank()) {
                        // The move gets its own operation id and targets the new note's local id,
                        // which resolves to the server id once the create settles.
                        var moveId = UUID.randomUUID().toString();
                        writes.add(new Write(moveId, "NOTE", local, "MOVE", new JSONObject()
                                .put("clientOpId", moveId).put("folderId", sourceFolderId), ""));
                    }
                    write(writes);
                }
                return local;
            } catch (JSONException error) { throw new IllegalStateException(error); }
        }
    }

    /**
     * Stores the error text on the matching write; a blank text makes the write count as not
     * failed again. An unknown id leaves every write unchanged.
     */
    public void failed(String id, String error) {
        synchronized (LOCK) {
            write(pending().stream().map(write -> write.id().equals(id)
                    ? new Write(write.id(), write.kind(), write.target(), write.operation(), write.arguments(), error)
                    : write).toList());
        }
    }

    /**
     * Requeues rejected writes for a target, and the writes queued after them, with
     * fresh client operation ids for the rejected ones and current item versions.
     */
    public void retryRejected(String kind, String noteId, ApiClient api) throws Exception {
        // Planning runs without LOCK because it may call the API. The rewrite under LOCK below
        // starts from a fresh outbox, so writes queued meanwhile are kept and writes settled
        // meanwhile are not restored.
        var originals = pending();
        var replacements = new HashMap<String, Write>();
        var itemAliases = new HashMap<String, String>();
        var versions = new HashMap<String, Long>();
        var failedTargets = new HashSet<String>();
        for (var original : originals) {
            // A write belongs to the target when its own target or its listId argument resolves to
            // the given id; cancelled writes are skipped.
            var related = original.kind().equals(kind)
                    && (resolve(original.target()).equals(noteId)
                    || noteId.equals(resolve(original.arguments().optString("listId"))));
            if (!related || cancelled(original.id())) continue;
            var failedOperation = !original.error().isBlank();
            // Once a target has a failed write, every later write to the same raw target is
            // rebuilt too, in queue order; writes before the first failure stay as they are.
            if (failedOperation) failedTargets.add(original.target());
            if (failedOperation || failedTargets.contains(original.target())) {
                var arguments = new JSONObject(original.arguments().toString());
                var itemId = resolve(original.target());
                // The item's current version is fetched once per item, and each rebuilt write then
                // expects one more than the previous one. Example: with server version 7, two
                // rebuilt writes expect 7 and 8. If the list no longer has the item, orElseThrow
                // throws and nothing is rewritten.
                if (arguments.has("expectedVersion")) {
                    if (!versions.containsKey(itemId)) {
                        var listId = resolve(arguments.getString("listId"));
                        versions.put(itemId, api.withLocalTools(null).listItems(listId).stream()
                                .filter(item -> item.id().equals(itemId)).findFirst().orElseThrow().version());
                    }
                    // Each replayed write expects the version left by the one before it.
                    arguments.put("expectedVersion", versions.get(itemId));
                    versions.put(itemId, versions.get(itemId) + 1);
                }
                // Failed writes get a new UUID while the others keep their id; every rebuilt write
                // has its error cleared.
                var operationId = failedOperation ? UUID.randomUUID().toString() : original.id();
                arguments.put("clientOpId", operationId);
                // Items appended by a failed write get aliases under the new id. With old id "a",
                // new id "b" and two items, "local-item-a-0" maps to "local-item-b-0" and
                // "local-item-a-1" to "local-item-b-1". The aliases go into the ids map and also
                // replace matching write targets.
                if (failedOperation && arguments.optJSONArray("items") != null)
                    for (var item = 0; item < arguments.getJSONArray("items").length(); item++)
                        itemAliases.put("local-item-" + original.id() + "-" + item,
                                "local-item-" + operationId + "-" + item);
                replacements.put(original.id(), new Write(operationId, original.kind(),
                        original.target(), original.operation(), arguments, ""));
            }
        }
        synchronized (LOCK) {
            var next = new java.util.ArrayList<Write>();
            for (var original : pending()) {
                var write = replacements.getOrDefault(original.id(), original);
                next.add(new Write(write.id(), write.kind(), itemAliases.getOrDefault(write.target(),
                        write.target()), write.operation(), write.arguments(), write.error()));
            }
            var ids = object("ids");
            for (var alias : itemAliases.entrySet()) ids.put(alias.getKey(), alias.getValue());
            persist("ids", ids);
            write(next);
        }
    }

    /**
     * True only when cancel() flagged the id while the write was still queued.
     */
    public boolean cancelled(String id) {
        synchronized (LOCK) { return object("cancelled").optBoolean(id); }
    }

    /**
     * Drops the write from the outbox and clears its cancellation flag in the same locked step.
     */
    public void removeWrite(String id) {
        synchronized (LOCK) {
            write(pending().stream().filter(write -> !write.id().equals(id)).toList());
            var cancelled = object("cancelled");
            cancelled.remove(id);
            persist("cancelled", cancelled);
        }
    }

    public void cancel(String id) {
        synchronized (LOCK) {
            try {
                // The last acknowledged write is undone by queuing an UNDO for its operation.
                var ack = object("last-ack");
                // Matches only the single most recent acknowledgement, because settled()
                // overwrites last-ack each time. The UNDO write is built directly, outside
                // enqueue's checks, and last-ack is cleared so a second cancel of the same id
                // cannot queue another undo.
                if (id.equals(ack.optString("id")) && !ack.optString("operationId").isBlank()) {
                    var writes = new java.util.ArrayList<Write>(pending());
                    var operationId = UUID.randomUUID().toString();
                    writes.add(new Write(operationId, ack.getString("kind"), ack.getString("target"),
                            "UNDO", new JSONObject().put("operationId", ack.getString("operationId"))
                            .put("listId", ack.optString("listId")), ""));
                    write(writes);
                    persist("last-ack", new JSONObject());
                    return;
                }
                // An id that is neither the last acknowledged write nor still queued throws with
                // the localized undo failure text.
                if (pending().stream().noneMatch(write -> write.id().equals(id)))
                    throw new IllegalStateException(SecretaryApp.copy("undo_failed"));
                // A still-queued write is marked cancelled so it is skipped.
                var cancelled = object("cancelled");
                // The flagged write stays in the outbox; activeWrites hides it from reads and
                // settled() refuses it.
                cancelled.put(id, true);
                persist("cancelled", cancelled);
            } catch (JSONException error) { throw new IllegalStateException(error); }
        }
    }

    /**
     * Failed and cancelled writes count too; a write matches when its target or its listId
     * argument resolves to the id.
     */
    public boolean hasPending(String kind, String targetId) {
        return pending().stream().anyMatch(write -> write.kind().equals(kind)
                && (resolve(write.target()).equals(targetId)
                    || targetId.equals(resolve(write.arguments().optString("listId")))));
    }

    /**
     * Maps the fourth path segment to a write kind. Example: "/api/v1/lists/42/items" gives LIST
     * and checks writes for "42", while "/api/v1/lists" or ".../overview" checks for any LIST
     * write. A query path such as "/api/v1/notes?x" leaves the kind blank and returns false.
     */
    public boolean hasLocalChanges(String path) {
        var parts = path.split("/");
        if (parts.length < 4) return false;
        var kind = parts[3].equals("notes") ? "NOTE"
                : parts[3].equals("note-folders") ? "NOTE_FOLDER"
                : parts[3].equals("lists") ? "LIST" : "";
        // A pending folder deletion changes the folder of notes.
        if (kind.equals("NOTE") && pending().stream().anyMatch(write ->
                write.kind().equals("NOTE_FOLDER") && write.operation().equals("DELETE")))
            return true;
        if (!kind.isBlank()) return parts.length == 4 || parts[4].equals("overview")
                ? pending().stream().anyMatch(write -> write.kind().equals(kind))
                : hasPending(kind, parts[4]);
        // A ledger entry path, exactly "/api/v1/ledgers/<id>", has local changes only while
        // LedgerLocalStore queues an UPDATE for that id.
        return parts[3].equals("ledgers") && parts.length == 5
                && new LedgerLocalStore(session).pending().stream().anyMatch(write ->
                write.operation().equals("UPDATE") && write.targetId().equals(parts[4]));
    }

    /**
     * Returns the first non-blank error among matching writes in queue order, or an empty string
     * when none has failed.
     */
    public String failure(String kind, String targetId) {
        return pending().stream().filter(write -> write.kind().equals(kind)
                && (resolve(write.target()).equals(targetId)
                    || targetId.equals(resolve(write.arguments().optString("listId")))))
                .map(Write::error).filter(error -> !error.isBlank()).findFirst().orElse("");
    }

    /**
     * Returns false and changes nothing for a cancelled write. Otherwise the write is folded into
     * every cached value, so its effect outlives its removal from the outbox, and the note's rows
     * are relabelled as settled.
     */
    public boolean settled(Write write, String remoteId, String operationId) {
        synchronized (LOCK) {
            try {
                if (cancelled(write.id())) return false;
                var data = data();
                var keys = new java.util.ArrayList<String>();
                data.keys().forEachRemaining(keys::add);
                for (var key : keys) {
                    // Apply the acknowledged write to every cached path.
                    var value = apply(key, data.opt(key), write);
                    if (write.kind().equals("NOTE")) markAcknowledged(value, resolve(write.target()));
                    // Putting a null result, such as a purged detail, removes that key.
                    data.put(key, value);
                }
                // A create needs the server id: the local alias is mapped to it in the ids map,
                // then every key containing the alias and every string value equal to it is
                // rewritten. Example: "/api/v1/lists/local-u/items" becomes
                // "/api/v1/lists/42/items".
                if ("CREATE".equals(write.operation())) {
                    if (remoteId == null || remoteId.isBlank())
                        throw new IllegalStateException("created tool receipt has no resource id");
                    if (!write.target().equals(remoteId)) {
                        var ids = object("ids");
                        ids.put(write.target(), remoteId);
                        persist("ids", ids);
                    }
                    var rewritten = new JSONObject();
                    for (var key : keys) rewritten.put(key.replace(write.target(), remoteId),
                            replaceIds(data.opt(key), write.target(), remoteId));
                    data = rewritten;
                }
                persist("data", data);
                // Deletions invalidate reads of the collection; a folder deletion also affects notes.
                if (Set.of("DELETE", "DELETE_ITEM", "PURGE").contains(write.operation())) {
                    invalidateReads(collectionPath(write.kind()));
                    if ("NOTE_FOLDER".equals(write.kind())) invalidateReads(collectionPath("NOTE"));
                }
                // Only the latest acknowledgement is kept; cancel() can turn it into an UNDO of
                // operationId.
                persist("last-ack", new JSONObject().put("id", write.id())
                        .put("kind", write.kind()).put("target", resolve(write.target()))
                        .put("operationId", operationId)
                        .put("listId", write.arguments().optString("listId")));
                write(pending().stream().filter(next -> !next.id().equals(write.id())).toList());
                return true;
            } catch (JSONException error) { throw new IllegalStateException(error); }
        }
    }

    /**
     * Deep copy that swaps every string value equal to oldId. Arrays also drop later objects that
     * repeat an id, so a placeholder row and a server row that now share an id collapse to the
     * first one; elements without an id are always kept.
     */
    private Object replaceIds(Object value, String oldId, String newId) throws JSONException {
        if (value instanceof JSONObject object) {
            var copy = new JSONObject();
            var keys = object.keys();
            while (keys.hasNext()) {
                var key = keys.next();
                copy.put(key, replaceIds(object.opt(key), oldId, newId));
            }
            return copy;
        }
        if (value instanceof JSONArray array) {
            var copy = new JSONArray();
            var seen = new HashSet<String>();
            for (var i = 0; i < array.length(); i++) {
                var item = replaceIds(array.opt(i), oldId, newId);
                if (!(item instanceof JSONObject object) || !object.has("id")
                        || seen.add(object.optString("id"))) copy.put(item);
            }
            return copy;
        }
        return oldId.equals(value) ? newId : value;
    }

    /** Replaces the status label of an acknowledged row with its settled label. */
    private void markAcknowledged(Object value, String id) throws JSONException {
        // Walks the whole value; any object with the id and a statusLabel gets the archived label
        // when its status is ARCHIVED and the synced label otherwise.
        if (value instanceof JSONObject object) {
            if (id.equals(object.optString("id")) && object.has("statusLabel")) object.put("statusLabel",
                    SecretaryApp.copy(object.optString("status").equals("ARCHIVED")
                            ? "life_status_archived" : "synced"));
            var keys = object.keys();
            while (keys.hasNext()) markAcknowledged(object.opt(keys.next()), id);
        } else if (value instanceof JSONArray array) {
            for (var i = 0; i < array.length(); i++) markAcknowledged(array.opt(i), id);
        }
    }

    private Object project(String path, Object value) throws JSONException {
        // Note, folder and list paths get every active outbox write applied in queue order.
        if (usesNoteOrListOutbox(path)) return projectNotesAndLists(path, value, activeWrites());
        // A ledger detail, recognised by amountCents, takes the fields present in each queued
        // UPDATE for its id, with later writes winning. occurredDate becomes the start of that day
        // in the account's zone, and the row is labelled as pending sync.
        if (path.startsWith("/api/v1/ledgers/") && value instanceof JSONObject detail
                && detail.has("amountCents"))
            for (var write : new LedgerLocalStore(session).pending()) if (write.operation().equals("UPDATE")
                    && write.targetId().equals(detail.optString("id"))) {
                detail = new JSONObject(detail.toString());
                var args = write.arguments();
                for (var field : List.of("entryType", "amountCents", "category", "note",
                        "bookId", "relatedId", "occurredAt"))
                    if (args.has(field)) detail.put(field, args.opt(field));
                if (args.has("occurredDate")) detail.put("occurredAt", LocalDate.parse(
                        args.getString("occurredDate")).atStartOfDay(AccountZones.of(session)).toInstant().toString());
                detail.put("statusLabel", SecretaryApp.copy("tool_sync_pending"));
                value = detail;
            }
        return value;
    }

    private static boolean usesNoteOrListOutbox(String path) {
        return path.startsWith("/api/v1/notes") || path.startsWith("/api/v1/note-folders")
                || path.startsWith("/api/v1/lists");
    }

    /**
     * Queued writes minus those flagged as cancelled; the cancelled map is not read when the
     * outbox is empty.
     */
    private List<Write> activeWrites() {
        var writes = pending();
        if (writes.isEmpty()) return writes;
        var cancelled = object("cancelled");
        return writes.stream().filter(write -> !cancelled.optBoolean(write.id())).toList();
    }

    /**
     * Folds the writes over the value in queue order, so each sees the result of the one before.
     */
    private Object projectNotesAndLists(String path, Object value, List<Write> writes) throws JSONException {
        for (var write : writes) value = apply(path, value, write);
        return value;
    }

    /**
     * Any kind other than NOTE and NOTE_FOLDER, including LIST, maps to the lists collection.
     */
    private static String collectionPath(String kind) {
        return switch (kind) {
            case "NOTE" -> "/api/v1/notes";
            case "NOTE_FOLDER" -> "/api/v1/note-folders";
            default -> "/api/v1/lists";
        };
    }

    /**
     * Applies one queued write to one cached path and returns the new value, or null when the path
     * should hold nothing. A folder deletion clears that folder from every notes path; the
     * remaining cases are item arrays, details and collections.
     */
    private Object apply(String path, Object value, Write write) throws JSONException {
        var root = collectionPath(write.kind());
        var targetId = resolve(write.target());
        if (write.kind().equals("NOTE_FOLDER") && write.operation().equals("DELETE")
                && path.startsWith("/api/v1/notes")) return clearFolder(value, targetId);
        // Item arrays are "/api/v1/lists/<x>/items" for LIST writes. Item writes target an item
        // id, so whichever array holds that item changes; list writes target the list id and
        // affect only that list's own array.
        var itemPath = write.kind().equals("LIST") && path.startsWith(root + "/")
                && path.endsWith("/items");
        if (itemPath) {
            var source = value instanceof JSONArray array ? array : new JSONArray();
            var items = new JSONArray();
            // Only the target list's own items receive resets and appended items.
            var createsListProjection = path.equals(root + "/" + targetId + "/items");
            // An uncached item array of another list stays absent rather than becoming an empty
            // array.
            if (value == null && !createsListProjection) return null;
            for (var i = 0; i < source.length(); i++) {
                var item = new JSONObject(source.getJSONObject(i).toString());
                if (item.getString("id").equals(targetId)) {
                    if (write.operation().equals("DELETE_ITEM")) continue;
                    if (write.operation().equals("COMPLETE")) item.put("done", write.arguments().getBoolean("done"));
                    if (write.operation().equals("UPDATE_ITEM")) item.put("title", write.arguments().getString("title"));
                    // Each local COMPLETE or UPDATE_ITEM raises the item's version by one and
                    // marks it pending.
                    if (Set.of("COMPLETE", "UPDATE_ITEM").contains(write.operation()))
                        item.put("version", item.getLong("version") + 1)
                                .put("statusLabel", SecretaryApp.copy("tool_sync_pending"));
                }
                // resetItems on a list write clears done on every item of that list.
                if (createsListProjection && write.arguments().optBoolean("resetItems"))
                    item.put("done", false);
                items.put(item);
            }
            // Appended titles become placeholder items whose id is the resolved
            // "local-item-<writeId>-<index>", so they take the server id once mapCreatedItems has
            // run; sortOrder continues from the current count. Example: two existing items and one
            // title give a new item with sortOrder 2.
            if (createsListProjection && (write.operation().equals("ADD_ITEMS")
                    || write.operation().equals("CREATE"))) {
                var added = write.arguments().optJSONArray("items");
                if (added != null) for (var i = 0; i < added.length(); i++)
                    items.put(new JSONObject().put("id", resolve("local-item-" + write.id() + "-" + i))
                            .put("title", added.getString(i)).put("done", false)
                            .put("version", 0).put("sortOrder", items.length())
                            .put("statusLabel", "待同步"));
            }
            return items;
        }
        // On any non-collection path, only the target's own detail changes: a purge or folder
        // deletion empties it, and every other operation goes through changed().
        if (!path.equals(root) && !path.equals(root + "/overview")) {
            if (!path.equals(root + "/" + targetId)) return value;
            if (write.operation().equals("PURGE")
                    || write.kind().equals("NOTE_FOLDER") && write.operation().equals("DELETE"))
                return null;
            return changed(value instanceof JSONObject object ? object : null, write, false);
        }
        // Collections and overviews are rebuilt. The target row is replaced by its changed copy,
        // or dropped for a purge and for list or folder deletions, while a note deletion keeps the
        // row as archived. A create or folder update adds the row when it is missing.
        var source = value instanceof JSONArray array ? array : new JSONArray();
        var items = new JSONArray();
        var found = false;
        for (var i = 0; i < source.length(); i++) {
            var item = source.getJSONObject(i);
            if (!item.optString("id").equals(targetId)) { items.put(item); continue; }
            found = true;
            if (write.operation().equals("PURGE")
                    || Set.of("LIST", "NOTE_FOLDER").contains(write.kind()) && write.operation().equals("DELETE")) continue;
            items.put(changed(item, write, path.endsWith("/overview")));
        }
        if (!found && (write.operation().equals("CREATE")
                || write.kind().equals("NOTE_FOLDER") && write.operation().equals("UPDATE")))
            items.put(changed(null, write, path.endsWith("/overview")));
        return items;
    }

    /**
     * Checks only a top-level object or the direct elements of an array, setting folderId to JSON
     * null when it names the folder; nested fields are not searched.
     */
    private Object clearFolder(Object value, String folderId) throws JSONException {
        if (value instanceof JSONObject object) {
            var copy = new JSONObject(object.toString());
            if (folderId.equals(copy.optString("folderId"))) copy.put("folderId", JSONObject.NULL);
            return copy;
        }
        if (!(value instanceof JSONArray array)) return value;
        var result = new JSONArray();
        for (var i = 0; i < array.length(); i++) result.put(clearFolder(array.opt(i), folderId));
        return result;
    }

    /**
     * Returns null when there is no row and the write cannot create one, that is, for anything
     * except CREATE and folder UPDATE.
     */
    private JSONObject changed(JSONObject value, Write write, boolean overview) throws JSONException {
        if (value == null && !write.operation().equals("CREATE")
                && !(write.kind().equals("NOTE_FOLDER") && write.operation().equals("UPDATE")))
            return null;
        var item = value == null ? new JSONObject() : new JSONObject(value.toString());
        var arguments = write.arguments();
        var now = Instant.now().toString();
        // A new row gets the resolved target id and defaults for its kind; list rows in an
        // overview carry zero counts instead of status fields.
        if (value == null) {
            item.put("id", resolve(write.target())).put("updatedAt", now);
            if (write.kind().equals("NOTE")) item.put("title", JSONObject.NULL).put("content", "")
                    .put("matterId", JSONObject.NULL).put("folderId", JSONObject.NULL).put("sourceText", JSONObject.NULL)
                    .put("status", "OPEN").put("statusLabel", "待同步").put("createdAt", now);
            else if (write.kind().equals("NOTE_FOLDER")) item.put("name", "").put("createdAt", now);
            else if (overview) item.put("title", "").put("reusable", false)
                    .put("totalCount", 0).put("doneCount", 0).put("openCount", 0).put("completed", false);
            else item.put("title", "").put("reusable", false)
                    .put("matterId", JSONObject.NULL).put("status", "ACTIVE")
                    .put("statusLabel", "待同步").put("completed", false).put("createdAt", now);
        }
        // Item-level operations skip these fields, so an item's title never overwrites the list's
        // title.
        if (!Set.of("UPDATE_ITEM", "DELETE_ITEM", "COMPLETE", "ADD_ITEMS").contains(write.operation()))
            for (var key : List.of("title", "content", "reusable", "name"))
                if (arguments.has(key)) item.put(key, arguments.opt(key));
        if (write.kind().equals("NOTE")) {
            // A note move stores the resolved folder id, or JSON null when folderId is missing,
            // null or blank. DELETE archives the note and RESTORE reopens it, and the label shows
            // failure when the write has an error.
            if (write.operation().equals("MOVE"))
                item.put("folderId", arguments.isNull("folderId") || arguments.optString("folderId").isBlank()
                        ? JSONObject.NULL : resolve(arguments.getString("folderId")));
            if (write.operation().equals("DELETE")) item.put("status", "ARCHIVED");
            if (write.operation().equals("RESTORE")) item.put("status", "OPEN");
            item.put("statusLabel", SecretaryApp.copy(write.error().isBlank()
                    ? "tool_sync_pending" : "tool_sync_failed"));
        }
        return item.put("updatedAt", now);
    }

    /**
     * One outbox entry: id is the clientOpId, target is a local alias or a server id that reads
     * resolve, and an empty error means the write has not failed.
     */
    public record Write(String id, String kind, String target, String operation,
                        JSONObject arguments, String error) {}
}
