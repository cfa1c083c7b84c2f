/*
 * Tracks one voice-recognition attempt per conversation and pushes an immutable Snapshot to at
 * most one listener after each change. begin cancels any earlier attempt and returns a generation
 * token. complete and fail must carry that token, and results with an older token are dropped.
 * After a failure that supplied a retry action, retry restarts recognition under the same token.
 */
package com.cyrotor.secretary.assistant;

import java.util.function.Consumer;

public final class ConversationVoiceState {
    public record Snapshot(String conversationId, boolean recognizing, String error) {
    }

    private Object owner;
    private Consumer<Snapshot> listener;
    private Snapshot snapshot = new Snapshot("", false, "");
    private Runnable cancellation;
    private Runnable retry;
    /**
     * Only cancel increases this, so begin returns the value after its own cancel: from 0 the
     * first begin returns 1 and a second begin returns 2, after which complete(1, ...) is ignored.
     */
    private long generation;

    public boolean canRetry() {
        return retry != null && !snapshot.recognizing();
    }

    public void retry() {
        if (!canRetry()) return;
        Runnable action = retry;
        retry = null;
        snapshot = new Snapshot(snapshot.conversationId(), true, "");
        emit();
        action.run();
    }

    public long begin(String conversationId, Runnable cancel) {
        if (conversationId == null || conversationId.isBlank()) {
            throw new IllegalArgumentException("conversation is empty");
        }
        cancel();
        cancellation = cancel;
        snapshot = new Snapshot(conversationId, true, "");
        emit();
        return generation;
    }

    public void complete(long token, Runnable deliver) {
        if (token != generation || !snapshot.recognizing()) return;
        cancellation = null;
        retry = null;
        snapshot = new Snapshot(snapshot.conversationId(), false, "");
        emit();
        deliver.run();
    }

    public void fail(long token, String error) {
        fail(token, error, null);
    }

    public void fail(long token, String error, Runnable retryAction) {
        if (token != generation || !snapshot.recognizing()) return;
        retry = retryAction;
        snapshot = new Snapshot(snapshot.conversationId(), false, error == null ? "" : error);
        emit();
    }

    public void cancel() {
        retry = null;
        generation++;
        Runnable previous = cancellation;
        // The field is cleared before the callback runs, so a callback that re-enters cancel does
        // not run it a second time.
        cancellation = null;
        snapshot = new Snapshot("", false, "");
        if (previous != null) previous.run();
        emit();
    }

    public void attach(Object owner, Consumer<Snapshot> listener) {
        this.owner = owner;
        this.listener = listener;
        emit();
    }

    public void detach(Object owner) {
        // Compares by identity, so an old owner detaching late does not remove a listener attached
        // by a newer owner.
        if (this.owner != owner) return;
        this.owner = null;
        listener = null;
    }

    private void emit() {
        if (listener != null) listener.accept(snapshot);
    }
}
