/*
 * Tests a queue that sends checklist done-toggles one at a time through a caller-supplied executor
 * and sender. The deque stands in for the executor, so each run() call sets the server's answer
 * and executes one queued send. The sender echoes the item with version+1, or returns null to fail
 * the send, and the listener logs each outcome with whether another send follows.
 */
package com.cyrotor.secretary.ui.life;

import static org.junit.Assert.*;

import com.cyrotor.secretary.network.dto.ChecklistItemDto;

import java.util.*;

import org.json.JSONObject;
import org.junit.Test;

public class ChecklistToggleQueueTest {
    final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    final List<String> log = new ArrayList<>();
    /**
     * Done flag the fake server stores; null makes the sender return no item.
     */
    Boolean serverDone;

    final ChecklistToggleQueue queue = new ChecklistToggleQueue(tasks::add, (id, done, op, version) -> {
        log.add("send " + done + "@" + version);
        if (serverDone == null) return null;
        return ChecklistItemDto.decode(new JSONObject().put("id", id).put("title", "t").put("done", serverDone)
                .put("version", version + 1).put("statusLabel", "s").put("sortOrder", 0));
    }, new ChecklistToggleQueue.Listener() {
        public void onSuccess(String id, boolean done, boolean more) { log.add("ok " + done + " " + more); }
        public void onFailure(String id, boolean done, Exception e) { log.add("fail " + done); }
    });

    void run(Boolean done) {
        serverDone = done;
        tasks.poll().run();
    }

    @Test
    public void tapsInFlightChainNewestStateAtServerVersion() {
        // Four taps before anything runs: the later ones only update the wanted state, so a single
        // task is queued.
        for (boolean done : new boolean[]{true, false, true, false}) queue.request("i", done, done ? 3 : 0);
        assertEquals(1, tasks.size());
        run(true);
        run(false);
        assertFalse(queue.isPending("i"));
        // The first send uses the caller's version 3. The server answers version 4 and done=true,
        // which differs from the newest tap false, so more is true. The follow-up sends false at
        // the server's 4, not at the caller's 0.
        assertEquals(List.of("send true@3", "ok true true", "send false@4", "ok false false"), log);
    }

    @Test
    public void aSaveTheServerStoredDifferentlyIsSentAgain() {
        queue.request("i", true, 0);
        // The server stores false for a requested true, so a second send follows at the returned
        // version 1.
        run(false);
        run(true);
        assertEquals(List.of("send true@0", "ok true true", "send true@1", "ok true false"), log);
    }

    @Test
    public void failuresDropTheStateAndBadInputSendsNothing() {
        // A blank id and a negative version fail at once without any send. Only the third request
        // reaches the sender, at version 2.
        queue.request(" ", true, 0);
        queue.request("i", true, -1);
        queue.request("i", true, 2);
        run(null);
        assertFalse(queue.isPending("i"));
        assertEquals(List.of("fail true", "fail true", "send true@2", "fail true"), log);
    }
}
