/*
 * Tells the server that an assistant reply has been read, skipping the call when the same or a
 * newer version was already acknowledged or the same request is still pending. acknowledge filters
 * the turn by status and version, checks the in-memory acknowledged map, claims an inFlight key,
 * and then sends the request on one background thread. On success it records the version, cancels
 * both notifications for the operation and signals a business change.
 */
package com.cyrotor.secretary.assistant;

import android.content.Context;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.session.SessionStore;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acknowledges an assistant reply with the server once per operation version.
 */
public final class AssistantReplyRead {

    /**
     * One thread, so acknowledgements are sent one at a time in submission order.
     */
    private static final ExecutorService io = Executors.newSingleThreadExecutor();
    private static final Set<String> inFlight = ConcurrentHashMap.newKeySet();
    /**
     * Highest acknowledged version per account:operation key, access-ordered and capped at 256
     * entries by evicting the least recently used one; every access synchronizes on the map
     * itself.
     */
    private static final Map<String, Integer> acknowledged = new LinkedHashMap<>(64, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Integer> eldest) {
            return size() > 256;
        }
    };

    private AssistantReplyRead() {}

    public static void acknowledge(Context context, SessionStore session, AssistantTurnDto turn) {
        if (turn == null) return;
        if (!isReply(turn)
                && turn.status() != OperationStatusDto.NEEDS_CLARIFICATION
                && turn.status() != OperationStatusDto.FAILED)
            return;
        Integer version = turn.version();
        if (version == null || turn.operationId().isBlank()) return;
        String account = session.accountId();
        String id = turn.operationId();
        if (!session.isLoggedIn()) return;
        String operationKey = account + ':' + id;
        synchronized (acknowledged) {
            // A missing key counts as 0, so a version of 0 or below never leads to a request.
            if (acknowledged.getOrDefault(operationKey, 0) >= version) return;
        }
        String key = account + ':' + id + ':' + version;
        // The key includes the version, so only an identical request that is already queued or
        // running is skipped.
        if (!inFlight.add(key)) return;
        Context app = context.getApplicationContext();
        ApiClient api = session.api();
        io.execute(() -> {
            try {
                api.readAssistantReply(id, version);
                // If the user switched accounts while the request ran, nothing is recorded or
                // cancelled for the old account.
                if (!account.equals(session.accountId())) return;
                synchronized (acknowledged) {
                    // Math::max keeps the higher version if a newer one was recorded first.
                    acknowledged.merge(operationKey, version, Math::max);
                }
                NotificationManagerCompat.from(app).cancel(
                        "assistant:" + account + ':' + id, 0);
                NotificationManagerCompat.from(app).cancel(
                        "follow-up:" + account + ':' + id, 0);
                session.notifyBusinessChange();
            } catch (Exception failure) {
                // Not recorded as acknowledged, so a later call may try again.
                Log.w("AssistantReplyRead", "Read acknowledgement deferred: "
                        + failure.getClass().getSimpleName());
            } finally {
                // Runs on success and on failure, so the same key can be claimed again later.
                inFlight.remove(key);
            }
        });
    }

    public static boolean isReply(AssistantTurnDto turn) {
        return turn != null && (turn.status() == OperationStatusDto.COMPLETED
                || turn.status() == OperationStatusDto.TALK);
    }
}
