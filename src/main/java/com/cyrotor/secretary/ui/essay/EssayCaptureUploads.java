/*
 * Keeps a per-batch queue of captured essays as JSON in PendingToolInputStore and uploads them
 * from a WorkManager worker. The screen calls enqueue, update and schedule, and schedule starts
 * unique work for each account and batch. doWork walks the queued items and either creates or
 * resumes a draft review, uploads its pages, orders them and submits it, or deletes the draft when
 * the item is marked discard. Every read-modify-write of the stored state holds the static LOCK,
 * so screen calls and the worker do not interleave within one process. Once the batch is marked
 * closed and its queue is empty, the worker closes the batch on the server and drops the stored
 * state.
 */
package com.cyrotor.secretary.ui.essay;

import android.content.Context;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.EssayReviewDto;
import com.cyrotor.secretary.session.PendingToolInputStore;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.session.ToolLocalStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EssayCaptureUploads extends Worker {

    private static final String TAG = "EssayCaptureUploads";
    /**
     * Static, so it guards the stored JSON both for the screen's static calls and for every worker
     * instance.
     */
    private static final Object LOCK = new Object();

    public EssayCaptureUploads(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    /**
     * Re-enqueueing a capture whose request id is already queued does nothing, and a null capture
     * with end set only marks the batch closed.
     */
    static void enqueue(
            PendingToolInputStore store, String batchId, JSONObject capture, boolean end) throws JSONException {
        synchronized (LOCK) {
            JSONObject state = read(store, batchId);
            JSONArray items = state.getJSONArray("items");
            if (capture != null && find(items, capture.getString("request")) == null) {
                items.put(capture);
            }
            if (end) state.put("close", true);
            save(store, batchId, state);
        }
    }

    /**
     * On a JSON error it logs and returns an empty list instead of throwing.
     */
    static List<JSONObject> items(PendingToolInputStore store, String batchId) {
        synchronized (LOCK) {
            try {
                JSONArray items = read(store, batchId).getJSONArray("items");
                List<JSONObject> result = new ArrayList<>();
                for (int index = 0; index < items.length(); index++) result.add(items.getJSONObject(index));
                return result;
            } catch (JSONException error) {
                Log.w(TAG, "Cannot read queued essays", error);
                return Collections.emptyList();
            }
        }
    }

    /**
     * True only after enqueue was called with end; a read error counts as not ending.
     */
    static boolean isEnding(PendingToolInputStore store, String batchId) {
        synchronized (LOCK) {
            try {
                return read(store, batchId).optBoolean("close");
            } catch (JSONException error) {
                return false;
            }
        }
    }

    /**
     * An open batch returns true at once. A closed batch with at least one failed item is reopened
     * by clearing close and also returns true; a closed batch without failed items returns false.
     */
    static boolean resumeAfterFailure(PendingToolInputStore store, String batchId) throws JSONException {
        synchronized (LOCK) {
            JSONObject state = read(store, batchId);
            if (!state.optBoolean("close")) return true;
            JSONArray items = state.getJSONArray("items");
            for (int index = 0; index < items.length(); index++) {
                if (items.getJSONObject(index).has("error")) {
                    state.remove("close");
                    save(store, batchId, state);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Clears the item's error so doWork, which skips failed items, handles it again, either
     * retrying the upload or deleting its draft. An unknown request id changes nothing but still
     * schedules a run.
     */
    static void update(Context context, SessionStore session, String batchId, String requestId, boolean cancel)
            throws JSONException {
        PendingToolInputStore store = new PendingToolInputStore(session);
        change(store, batchId, requestId, item -> {
            item.remove("error");
            item.put("discard", cancel);
        });
        schedule(context, session, batchId);
    }

    static void schedule(Context context, SessionStore session, String batchId) {
        // The work name joins account and batch, and APPEND_OR_REPLACE chains a new run after an
        // unfinished one with that name instead of running both at once. Runs need a network
        // connection and back off linearly from 10 seconds.
        session.scheduleForLoggedInAccount(account -> WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniqueWork(
                        "essay-upload:" + account + ':' + batchId, ExistingWorkPolicy.APPEND_OR_REPLACE,
                        new OneTimeWorkRequest.Builder(EssayCaptureUploads.class)
                                .setInputData(new Data.Builder()
                                        .putString("account", account).putString("batch", batchId).build())
                                .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
                                .setConstraints(new Constraints.Builder()
                                        .setRequiredNetworkType(NetworkType.CONNECTED).build())
                                .build()));
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        SessionStore session = new SessionStore(context);
        String account = getInputData().getString("account");
        String batchId = getInputData().getString("batch");
        // A missing batch id or an account that is no longer active ends as success, so
        // WorkManager does not retry it.
        if (batchId == null || !active(session, account)) return Result.success();
        PendingToolInputStore store = new PendingToolInputStore(session);
        try {
            ApiClient api = session.api();
            boolean retry = false;
            for (JSONObject item : items(store, batchId)) {
                // Rechecked before each item, so a logout, an account switch or a stop ends the
                // run without touching the remaining items.
                if (!active(session, account)) return Result.success();
                // A failed item waits until update clears its error.
                if (item.has("error")) continue;
                String request = item.getString("request");
                try {
                    if (item.optBoolean("discard")) discard(api, item);
                    else submit(context, api, store, batchId, request, item);
                    // A null edit removes the item; its local photos are deleted only after the
                    // server step has succeeded.
                    change(store, batchId, request, null);
                    deletePhotos(context, item);
                    session.notifyBusinessChange();
                } catch (Exception error) {
                    if (!active(session, account)) return Result.success();
                    // Retryable errors are retried only while the run attempt count is 0 or 1, and
                    // a missing photo is never retried. The loop moves on to the other items and
                    // asks for the retry afterwards.
                    if (!(error instanceof MissingPhoto) && ToolLocalStore.canRetry(error)
                            && getRunAttemptCount() < 2) {
                        retry = true;
                        continue;
                    }
                    // Otherwise the item keeps the API error code, or a generic code, and stays
                    // queued until update is called.
                    String code = error instanceof ApiClient.ApiErrorException properError
                            ? properError.code() : "ESSAY_UPLOAD_FAILED";
                    change(store, batchId, request, value -> value.put("error", code));
                    session.notifyBusinessChange();
                }
            }
            if (retry) return Result.retry();
            // The server batch is closed only when it is marked ending and nothing, not even a
            // failed item, is left queued.
            if (active(session, account) && isEnding(store, batchId) && items(store, batchId).isEmpty()) {
                try {
                    api.closeEssayBatch(batchId);
                } catch (ApiClient.ApiErrorException error) {
                    // 404 and 410 count as the batch already being gone; other errors reach the
                    // outer catch and the run is retried.
                    if (error.httpStatus() != 404 && error.httpStatus() != 410) throw error;
                }
                synchronized (LOCK) {
                    store.remove(key(batchId));
                }
                session.notifyBusinessChange();
            }
            return Result.success();
        } catch (Exception error) {
            Log.w(TAG, "Cannot complete queued essays", error);
            return Result.retry();
        }
    }

    /**
     * Requires the worker not to be stopped and the account that scheduled the work to still be
     * the logged-in one.
     */
    private boolean active(SessionStore session, String account) {
        return !isStopped() && account != null && account.equals(session.accountId()) && session.isLoggedIn();
    }

    /**
     * The new review id is stored in the item right after creation, so a later run fetches that
     * review instead of creating a second one. A review that is no longer a draft returns without
     * sending anything, and doWork then drops the item.
     */
    private static void submit(
            Context context, ApiClient api, PendingToolInputStore store, String batchId, String requestId, JSONObject item)
            throws Exception {
        String id = item.optString("review");
        EssayReviewDto.Review review;
        boolean continuation = !id.isBlank();
        if (id.isBlank()) {
            api.checkModelQuota();
            review = api.createEssayReview(requestId, batchId);
            id = review.id();
            // Copied into a final local so the lambda can capture it.
            String resolved = id;
            change(store, batchId, requestId, value -> value.put("review", resolved));
        } else {
            review = api.essayReview(id);
        }
        if (review.status() != EssayReviewDto.Status.DRAFT) return;
        // A fresh review had its quota checked before creation; a resumed one is checked only once
        // it is known to still be a draft.
        if (continuation) api.checkModelQuota();
        api.selectEssayReviewGrade(id, item.getInt("grade"));
        String title = item.optString("title");
        // A fresh review skips a blank title, but a resumed one always gets the stored title, even
        // when blank.
        if (continuation || !title.isBlank()) api.renameEssayReview(id, title);
        JSONArray photos = item.getJSONArray("photos");
        List<String> order = new ArrayList<>();
        for (int index = 0; index < photos.length(); index++) {
            JSONObject photo = photos.getJSONObject(index);
            String remote = photo.optString("remote");
            // Photos with a remote id are reused; the others are uploaded from the cache.
            if (remote.isBlank()) {
                File file = localPhoto(context, photo);
                if (!file.isFile()) throw new MissingPhoto();
                remote = api.uploadEssayReviewPage(id, photo.getString("request"), file).id();
            }
            order.add(remote);
        }
        // Ordering is sent when resuming, with more than one page, or when the fetched review
        // already had pages; a single page on a fresh review skips it.
        if (continuation || order.size() > 1 || !review.pages().isEmpty()) api.orderEssayReviewPages(id, order);
        api.submitEssayReview(id);
    }

    /**
     * Without a stored review id there is nothing on the server to delete. Only drafts are
     * deleted, and 404 or 410 counts as already gone.
     */
    private static void discard(ApiClient api, JSONObject item) throws Exception {
        String id = item.optString("review");
        if (id.isBlank()) return;
        try {
            if (api.essayReview(id).status() == EssayReviewDto.Status.DRAFT) api.deleteEssayReview(id);
        } catch (ApiClient.ApiErrorException error) {
            if (error.httpStatus() != 404 && error.httpStatus() != 410) throw error;
        }
    }

    /**
     * Resolves the stored name inside cache/essay and rejects with MissingPhoto any name whose
     * canonical parent is not that directory, such as "../x" or "sub/x".
     */
    private static File localPhoto(Context context, JSONObject photo) throws IOException, JSONException {
        File directory = new File(context.getCacheDir(), "essay").getCanonicalFile();
        File file = new File(directory, photo.getString("file")).getCanonicalFile();
        if (!directory.equals(file.getParentFile())) throw new MissingPhoto();
        return file;
    }

    /**
     * Deletion results are ignored, and the first bad entry ends the loop with a log message.
     */
    private static void deletePhotos(Context context, JSONObject item) {
        try {
            JSONArray photos = item.getJSONArray("photos");
            for (int index = 0; index < photos.length(); index++) localPhoto(context, photos.getJSONObject(index)).delete();
        } catch (IOException | JSONException error) {
            Log.w(TAG, "Cannot remove queued photo", error);
        }
    }

    /**
     * Applies the edit to the first item whose request id matches, or removes that item when edit
     * is null, and saves; when nothing matches, nothing is saved.
     */
    private static void change(PendingToolInputStore store, String batchId, String requestId, Edit edit)
            throws JSONException {
        synchronized (LOCK) {
            JSONObject state = read(store, batchId);
            JSONArray items = state.getJSONArray("items");
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.getJSONObject(index);
                if (!requestId.equals(item.getString("request"))) continue;
                if (edit == null) items.remove(index);
                else edit.apply(item);
                save(store, batchId, state);
                return;
            }
        }
    }

    private static JSONObject find(JSONArray items, String requestId) throws JSONException {
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.getJSONObject(index);
            if (requestId.equals(item.getString("request"))) return item;
        }
        return null;
    }

    /**
     * A missing state reads as an empty, open queue.
     */
    private static JSONObject read(PendingToolInputStore store, String batchId) throws JSONException {
        JSONObject state = store.read(key(batchId));
        return state == null ? new JSONObject().put("items", new JSONArray()) : state;
    }

    private static void save(PendingToolInputStore store, String batchId, JSONObject state) throws JSONException {
        // An empty queue that is not closing is deleted rather than stored; a closing one is kept
        // so doWork can still close the batch.
        if (state.getJSONArray("items").length() == 0 && !state.optBoolean("close")) store.remove(key(batchId));
        else store.write(key(batchId), state);
    }

    private static String key(String batchId) {
        return "essay-captures/" + batchId;
    }

    private interface Edit {
        void apply(JSONObject item) throws JSONException;
    }

    /**
     * A distinct subclass so doWork can leave missing photos out of retries while other
     * IOExceptions stay retryable.
     */
    private static final class MissingPhoto extends IOException {
    }
}
