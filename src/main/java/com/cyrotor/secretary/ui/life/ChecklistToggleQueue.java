/*
 * Serializes checklist "done" saves per item. request records the latest wanted state and starts a
 * send only when none is running for that item. Each finished send either ends the run or chains
 * one more send carrying whatever was tapped meanwhile. Per-item State lives in a map guarded by
 * one monitor, while sender and listener calls happen outside it. The version returned by each
 * save becomes the expected version for the next one.
 */
package com.cyrotor.secretary.ui.life;

import com.cyrotor.secretary.network.dto.ChecklistItemDto;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

/** One running persisted save per checklist item; the newest desired state overwrites older UI taps. */
public final class ChecklistToggleQueue implements AutoCloseable {

    /**
     * Called on an executor thread with the version last seen for the item. A null result, or one
     * with a negative version, is handled as a failure.
     */
    public interface VersionedSender {
        ChecklistItemDto send(String itemId, boolean done, String clientOpId, long expectedVersion) throws Exception;
    }

    /**
     * onPendingChanged(true) fires when a run starts and false when it ends by success or failure.
     * onSuccess with continuing true means another send for the same item follows.
     */
    public interface Listener { void onSuccess(String itemId, boolean attemptedDone, boolean continuing); void onFailure(String itemId, boolean attemptedDone, Exception error); default void onPendingChanged(String itemId, boolean pending) {} }

    /**
     * version stays -1 until seeded by a request. running marks a send that is scheduled or in
     * flight.
     */
    private static final class State { boolean desired; boolean running; long version = -1L; }

    private final Object monitor = new Object();
    private final Executor executor;
    private final VersionedSender sender;
    private final Listener listener;
    private final Map<String, State> states = new HashMap<>();
    private boolean closed;

    public ChecklistToggleQueue(Executor executor, VersionedSender sender, Listener listener) {
        if (executor == null || sender == null) throw new IllegalArgumentException("executor and sender required");
        this.executor = executor; this.sender = sender; this.listener = listener;
    }

    public void request(String itemId, boolean done, long expectedVersion) {
        // Bad input is reported through onFailure, with a null id passed as "", and nothing is
        // queued.
        if (itemId == null || itemId.isBlank() || expectedVersion < 0L) { if (listener != null) listener.onFailure(itemId == null ? "" : itemId, done, new IllegalArgumentException("checklist item id and expectedVersion are required")); return; }
        String opToStart = null;
        boolean startedFirst = false;
        synchronized (monitor) {
            if (closed) return;
            State state = states.computeIfAbsent(itemId, ignored -> new State());
            state.desired = done;
            // Only the first request of a run seeds the version; later requests in the same run
            // reuse the version from the last save.
            if (state.version < 0L && expectedVersion >= 0L) state.version = expectedVersion;
            if (!state.running) { state.running = true; opToStart = key(itemId); startedFirst = true; }
        }
        if (startedFirst && listener != null) listener.onPendingChanged(itemId, true);
        if (opToStart != null) schedule(itemId, done, opToStart);
    }

    public boolean isPending(String itemId) { synchronized (monitor) { State state = states.get(itemId); return state != null && state.running; } }

    public boolean desiredState(String itemId, boolean fallback) { synchronized (monitor) { State state = states.get(itemId); return state == null ? fallback : state.desired; } }

    private void schedule(String itemId, boolean done, String clientOpId) {
        try { executor.execute(() -> send(itemId, done, clientOpId)); }
        catch (RuntimeException error) {
            synchronized (monitor) { states.remove(itemId); }
            if (listener != null) { listener.onPendingChanged(itemId, false); listener.onFailure(itemId, done, error); }
        }
    }

    private void send(String itemId, boolean done, String clientOpId) {
        Exception failure = null;
        ChecklistItemDto saved = null;
        long requestVersion;
        // A missing state or a closed queue means close ran, so the send is skipped without
        // callbacks.
        synchronized (monitor) { State state = states.get(itemId); if (state == null || closed) return; requestVersion = state.version; }
        try {
            saved = sender.send(itemId, done, clientOpId, requestVersion);
            if (saved == null) throw new IllegalStateException("checklist response must include done and version");
        } catch (Exception error) { failure = error; }
        boolean continuing = false; boolean nextDone = false; String nextOp = null;
        boolean terminal = false;
        synchronized (monitor) {
            State state = states.get(itemId); if (state == null || closed) return;
            if (saved != null) {
                if (saved.version() < 0L) { failure = new IllegalStateException("checklist response version is invalid"); }
                else state.version = saved.version();
            }
            boolean savedStateKnown = saved != null;
            boolean savedDone = savedStateKnown && saved.done();
            state.running = false;
            if (failure != null) { terminal = true; states.remove(itemId); }
            else if (savedStateKnown && savedDone != done || state.desired != done) {
                // Keep running and chain the newest requested state after this save finishes.
                continuing = true; state.running = true; nextDone = state.desired; nextOp = key(itemId);
            } else { terminal = true; states.remove(itemId); }
        }
        if (failure != null) {
            if (listener != null) { if (terminal) listener.onPendingChanged(itemId, false); listener.onFailure(itemId, done, failure); }
            return;
        }
        if (listener != null && terminal) { listener.onPendingChanged(itemId, false); listener.onSuccess(itemId, done, false); }
        // The item stays pending, so no onPendingChanged(false) comes between chained saves.
        if (continuing) {
            if (listener != null) listener.onSuccess(itemId, done, true);
            schedule(itemId, nextDone, nextOp);
        }
    }

    /**
     * A fresh op id is made for every send, chained ones included.
     */
    private String key(String itemId) { return "checklist-toggle:" + itemId + ":" + UUID.randomUUID(); }

    /**
     * Sends already running keep going, but their results are dropped without callbacks.
     */
    @Override public void close() { synchronized (monitor) { closed = true; states.clear(); } }
}
