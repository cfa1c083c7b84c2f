/*
 * Decides whether a page refresh may start and queues one follow-up refresh for when the running
 * one ends; every public method is synchronized on the gate. Each begin that returns true must be
 * followed by succeeded or failed, which throw if no load is running, or by cancel. Callers pass
 * non-negative elapsed milliseconds.
 */
package com.cyrotor.secretary.ui.home;

/** Owns freshness and race rules; callers still render or explain outcomes themselves. */
public final class PageRefreshGate {
    public static final long FRESH_FOR_MILLIS = 30_000L;
    public static final long RETRY_BACKOFF_MILLIS = 8_000L;

    private Runnable pendingRefresh;
    private long lastAttemptAt = -1L;
    private long lastSuccessAt = -1L;
    private boolean loading;
    private boolean hasSnapshot;

    /**
     * Only the latest queued refresh is kept. It runs when the load succeeds or fails, while the
     * lock is still held, so it may call begin on the same thread.
     */
    public synchronized void afterCurrentRefresh(Runnable refresh) {
        if (loading) {
            pendingRefresh = refresh;
        } else {
            refresh.run();
        }
    }

    private void drainRefresh() {
        Runnable refresh = pendingRefresh;
        pendingRefresh = null;
        if (refresh != null) refresh.run();
    }

    /**
     * Example: a load started at 9,000 and succeeded at 10,000; a begin at 25,000 passes the 8 s
     * backoff but is refused as fresh until 40,000, unless force is set.
     */
    public synchronized boolean begin(long nowMillis, boolean force) {
        requireTime(nowMillis);
        if (loading) return false;
        if (!force) {
            if (lastAttemptAt >= 0L && nowMillis - lastAttemptAt < RETRY_BACKOFF_MILLIS) return false;
            if (hasSnapshot && lastSuccessAt >= 0L
                    && nowMillis - lastSuccessAt < FRESH_FOR_MILLIS) return false;
        }
        loading = true;
        lastAttemptAt = nowMillis;
        return true;
    }

    public synchronized void succeeded(long nowMillis) {
        requireTime(nowMillis);
        if (!loading) throw new IllegalStateException("page refresh was not started");
        loading = false;
        hasSnapshot = true;
        lastSuccessAt = nowMillis;
        drainRefresh();
    }

    /** Restored data counts as a snapshot but does not suppress the next refresh. */
    public synchronized void restored(long nowMillis) {
        requireTime(nowMillis);
        hasSnapshot = true;
        lastSuccessAt = -1L;
    }

    public synchronized void failed() {
        if (!loading) throw new IllegalStateException("page refresh was not started");
        loading = false;
        drainRefresh();
    }

    /**
     * lastAttemptAt is kept, so the retry backoff still applies after a cancel.
     */
    public synchronized void cancel() {
        loading = false;
        pendingRefresh = null;
    }

    public synchronized boolean hasSnapshot() {
        return hasSnapshot;
    }

    public synchronized boolean isLoading() {
        return loading;
    }

    private static void requireTime(long nowMillis) {
        if (nowMillis < 0L) throw new IllegalArgumentException("elapsed time must not be negative");
    }
}
