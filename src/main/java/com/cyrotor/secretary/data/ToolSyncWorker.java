/*
 * Pushes an account's queued local tool edits (lists, list items, notes and note folders) to the
 * server in queue order, then re-fetches and caches the affected server state. Input data chooses
 * the mode: a "tick" run requests ledger and tool syncs and prunes expired files, an "import" run
 * loads history snapshots, and any other run drains ToolLocalStore.pending(). Each write is
 * settled, removed or marked failed in the store. A permanent failure blocks that write's target
 * for the rest of the run, while a transient failure ends the whole run with Result.retry() so
 * that WorkManager re-runs it.
 */
package com.cyrotor.secretary.data;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cyrotor.secretary.SecretaryApp;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.dto.NoteFolderDto;
import com.cyrotor.secretary.network.dto.StickyNoteDto;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.session.ToolLocalStore;

import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** Syncs an account's pending local tool edits with the server. */
public final class ToolSyncWorker extends Worker {
    /**
     * Raised when the server's reply contradicts the requested done state; the per-write catch
     * treats it as a permanent failure, not a retry.
     */
    private static final class Conflict extends IllegalStateException {
        Conflict(String message) {
            super(message);
        }
    }

    public ToolSyncWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    /**
     * Unique work is keyed per account, and KEEP drops a new request while an import for that
     * account is already queued or running; unlike a sync request, no network constraint is set.
     */
    public static void importHistory(Context context) {
        var session = new SessionStore(context);
        session.scheduleForLoggedInAccount(account ->
                WorkManager.getInstance(context).enqueueUniqueWork(
                        "tool-history-import:" + account,
                        ExistingWorkPolicy.KEEP,
                        new OneTimeWorkRequest.Builder(ToolSyncWorker.class)
                                .setInputData(new Data.Builder().putString("accountId", account)
                                        .putBoolean("import", true).build()).build()));
    }

    /**
     * Nothing is enqueued when the store has no pending writes. When replacePending is true,
     * REPLACE cancels any queued or running sync for the account and starts fresh; otherwise
     * APPEND_OR_REPLACE chains the new run after the existing one. Linear backoff of 30 seconds
     * makes retries wait about 30, then 60, then 90 seconds.
     */
    public static void request(Context context, boolean replacePending) {
        var session = new SessionStore(context);
        session.scheduleForLoggedInAccount(account -> {
            if (new ToolLocalStore(session).pending().isEmpty()) return;
            WorkManager.getInstance(context).enqueueUniqueWork(
                    "tool-sync:" + account,
                    replacePending
                            ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.APPEND_OR_REPLACE,
                    new OneTimeWorkRequest.Builder(ToolSyncWorker.class)
                            .setInputData(new Data.Builder().putString("accountId", account).build())
                            .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                            .setConstraints(new Constraints.Builder()
                                    .setRequiredNetworkType(NetworkType.CONNECTED).build())
                            .build());
        });
    }

    @Override
    @NonNull
    public Result doWork() {
        // Tick runs carry no accountId check; they re-request both syncs with replacement and
        // prune expired files only when someone is logged in.
        if (getInputData().getBoolean("tick", false)) {
            LedgerSyncWorker.request(getApplicationContext(), true);
            request(getApplicationContext(), true);
            var session = new SessionStore(getApplicationContext());
            if (session.isLoggedIn()) new ToolLocalStore(session).files().removeExpired();
            return Result.success();
        }
        var session = new SessionStore(getApplicationContext());
        var account = getInputData().getString("accountId");
        // A job for a logged-out or different account ends with success, so WorkManager does not
        // keep retrying work that no longer applies.
        if (!session.isLoggedIn() || !session.accountId().equals(account)) return Result.success();
        var store = new ToolLocalStore(session);
        try {
            if (getInputData().getBoolean("import", false)) {
                if (store.importHistorySnapshots()) session.notifyBusinessChange();
                store.files().removeExpired();
                return Result.success();
            }
            // Targets that must not be sent again in this run, either because of a recorded error
            // or because an earlier write to them failed.
            var blocked = new HashSet<String>();
            for (var write : store.pending()) {
                // Checked before each write because a stop, logout or account switch can happen
                // mid-run; returning success leaves the remaining writes queued in the store.
                if (isStopped() || !account.equals(
                        new SessionStore(getApplicationContext()).accountId()))
                    return Result.success();
                // A write cancelled locally is dropped without ever reaching the server.
                if (store.cancelled(write.id())) {
                    store.removeWrite(write.id());
                    session.notifyBusinessChange();
                    continue;
                }
                if (!write.error().isBlank() || blocked.contains(write.target())) {
                    // Preserve same-target FIFO order while still allowing unrelated targets to drain.
                    blocked.add(write.target());
                    continue;
                }
                try {
                    if (write.operation().equals("UNDO")) {
                        // An undo write carries the server operationId in its arguments and is
                        // removed once the server accepts the undo.
                        session.api().undoOperationDto(write.arguments().getString("operationId"));
                        store.removeWrite(write.id());
                        refresh(session, store, write);
                        session.notifyBusinessChange();
                        continue;
                    }
                    // A create has no server identifier yet, so the placeholder "NEW" is sent;
                    // every other operation passes its queued target through store.resolve.
                    var target = "CREATE".equals(write.operation())
                            ? "NEW" : store.resolve(write.target());
                    // Parsing a fresh copy keeps the removal of listId from altering the arguments
                    // stored with the write.
                    var arguments = new JSONObject(write.arguments().toString());
                    arguments.remove("listId"); // Local navigation context never becomes a backend field.
                    // && binds tighter than ||, so this branch takes every NOTE_FOLDER write and
                    // only the MOVE operation of NOTE writes.
                    if (write.kind().equals("NOTE_FOLDER")
                            || write.kind().equals("NOTE") && write.operation().equals("MOVE")) {
                        // Note folder edits and note moves go through the dedicated REST endpoints.
                        var temporary = session.api().withLocalTools(null);
                        if (write.kind().equals("NOTE_FOLDER")) {
                            if (write.operation().equals("DELETE"))
                                temporary.deleteNoteFolder(store.resolve(write.target()));
                            else
                                temporary.saveNoteFolder(write.target(), arguments.getString("name"));
                        } else temporary.moveNoteToFolder(
                                target, arguments.isNull("folderId")
                                        ? null : store.resolve(arguments.optString("folderId")));
                        // These endpoints return no operation id, so an empty one is recorded;
                        // folder writes keep their own target as the settled remote target.
                        store.settled(write, write.kind().equals("NOTE_FOLDER")
                                ? write.target() : "", "");
                        refresh(session, store, write);
                        session.notifyBusinessChange();
                        continue;
                    }
                    if (write.operation().equals("COMPLETE")) {
                        var item = session.api().setListItemDone(target,
                                arguments.getBoolean("done"), write.id(),
                                arguments.getLong("expectedVersion"));
                        // The write carries the done value it asked for, plus expectedVersion; if
                        // the returned item disagrees, the change is treated as a conflict and not
                        // retried.
                        if (item.done() != arguments.getBoolean("done"))
                            throw new Conflict(getApplicationContext().getString(
                                    com.cyrotor.secretary.R.string.tool_sync_conflict));
                        store.settled(write, "", "");
                        refresh(session, store, write);
                        session.notifyBusinessChange();
                        continue;
                    }
                    // Every other kind and operation is sent as one assistant act built from the
                    // write's kind, target, operation and cleaned arguments.
                    var turn = session.api().commitAssistantActDto(
                            write.kind(), target, write.operation(), arguments);
                    if (write.kind().equals("LIST")
                            && (write.operation().equals("ADD_ITEMS")
                                    || write.operation().equals("CREATE"))
                            && arguments.optJSONArray("items") != null
                            && arguments.getJSONArray("items").length() > 0) {
                        // An IllegalStateException is not a permanent failure type in the catch
                        // below, so a missing snapshot ends the run with a retry.
                        if (turn.result() == null)
                            throw new IllegalStateException("list write has no persisted result snapshot");
                        // Map the locally created list items to their server identifiers.
                        store.mapCreatedItems(write, turn.result().listEntries());
                    }
                    // For a create, the first result reference across all receipts whose type
                    // matches the write's kind supplies the new server id; for example, a LIST
                    // create whose receipts reference the list and its items picks the LIST
                    // reference.
                    final String remoteTarget = "CREATE".equals(write.operation())
                            ? turn.actionReceipts().stream()
                                    .flatMap(receipt -> receipt.resultRefs().stream())
                                    .filter(result -> result.type().equals(write.kind()))
                                    .map(result -> result.id())
                                    .findFirst().orElseThrow(() ->
                                            new IllegalStateException("tool creation receipt has no target"))
                            : "";
                    if (!store.settled(write, remoteTarget, turn.requireOperationId())) {
                        // The write could not be settled locally: undo the committed operation and drop it.
                        session.api().undoOperationDto(turn.requireOperationId());
                        store.removeWrite(write.id());
                    }
                    refresh(session, store, write);
                    session.notifyBusinessChange();
                } catch (Exception failure) {
                    Log.w("ToolSync", "Saved edit could not be synchronized: "
                            + write.kind() + " " + write.operation(), failure);
                    if (ToolLocalStore.canRetry(failure)) return Result.retry();
                    if (failure instanceof ApiClient.ApiErrorException
                            || failure instanceof ApiClient.AssistantTaskFailureException
                            || failure instanceof Conflict) {
                        // Permanent failure: mark the write failed and block its target.
                        store.failed(write.id(), SecretaryApp.failureCopy(failure));
                        blocked.add(write.target());
                        session.notifyBusinessChange();
                        continue;
                    }
                    return Result.retry();
                }
            }
            // Success is returned even when some writes failed or were skipped; they stay in the
            // store, marked or still queued, for a later run.
            return Result.success();
        } catch (Exception failure) {
            // Reached by failures outside the per-write handling, such as the history import, and
            // keeps every queued edit for a retry.
            Log.w("ToolSync", "Local edits retained", failure);
            return Result.retry();
        }
    }

    /**
     * Re-fetches the server state a settled write touched and caches it under the matching API
     * path. Note writes refresh the notes list, with folder writes also refreshing folders; every
     * other kind is treated as a list. A failure here is only logged, so an edit the server
     * already accepted is never retried because its refresh failed.
     */
    private void refresh(SessionStore session, ToolLocalStore store, ToolLocalStore.Write write) {
        try {
            var api = session.api().withLocalTools(null);
            if (write.kind().equals("NOTE_FOLDER") || write.kind().equals("NOTE")) {
                store.remember("/api/v1/notes", StickyNoteDto.encodeList(api.notes()));
                if (write.kind().equals("NOTE_FOLDER"))
                    store.remember("/api/v1/note-folders", NoteFolderDto.encodeList(api.noteFolders()));
                return;
            }
            // The list id comes from the arguments' listId when present (an item write), falling
            // back to the write's own target.
            var listId = store.resolve(write.arguments().optString("listId", write.target()));
            var overviews = new JSONArray();
            for (var list : api.listOverview()) overviews.put(list.encode());
            store.remember("/api/v1/lists/overview", overviews);
            // A deleted list has no detail or items to fetch, so only the overview is refreshed.
            if (write.operation().equals("DELETE")) return;
            store.remember("/api/v1/lists/" + listId, api.list(listId).encode());
            var items = new JSONArray();
            for (var item : api.listItems(listId)) items.put(item.encode());
            store.remember("/api/v1/lists/" + listId + "/items", items);
        } catch (Exception refreshFailure) {
            Log.w("ToolSync", "Acknowledged edit retained locally; remote refresh deferred",
                    refreshFailure);
        }
    }
}
