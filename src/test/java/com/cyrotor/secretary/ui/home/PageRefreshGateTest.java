/*
 * Tests a gate that decides whether a page may start a refresh at a given time in milliseconds.
 * The gate allows one load at a time, backs off after a failed load, keeps a successful snapshot
 * fresh for a while, and holds an action until the current load ends. Each test calls begin with
 * rising times and checks the boolean it returns.
 */
package com.cyrotor.secretary.ui.home;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PageRefreshGateTest {
    @Test
    public void failedAttemptBacksOffAndForceNeverRunsTwoLoads() {
        PageRefreshGate gate = new PageRefreshGate();
        assertTrue(gate.begin(0, false));
        // The load begun at 0 is still running, so even a forced begin is refused here.
        assertFalse(gate.begin(1, true));
        gate.failed();
        // The failure backs off from the attempt begun at 0, so 7999 is refused and 8000 is the
        // first time allowed.
        assertFalse(gate.begin(7_999, false));
        assertTrue(gate.begin(8_000, false));
    }

    @Test
    public void successStaysFreshUnlessForced() {
        PageRefreshGate gate = new PageRefreshGate();
        gate.begin(10_000, false);
        gate.succeeded(10_000);
        assertTrue(gate.hasSnapshot());
        // The success at 10000 stays fresh through 39999, so 30000 later would be the first
        // unforced refresh, yet a forced begin at 20000 still starts.
        assertFalse(gate.begin(39_999, false));
        assertTrue(gate.begin(20_000, true));
        gate.succeeded(20_000);
        // Freshness now counts from the success at 20000, so 50000 is exactly at the end of the
        // window and passes.
        assertTrue(gate.begin(50_000, false));
    }

    @Test
    public void restoredSnapshotIsNotFresh() {
        PageRefreshGate gate = new PageRefreshGate();
        gate.restored(0);
        assertTrue(gate.hasSnapshot());
        // A restored snapshot counts as present but not fresh, so the next unforced begin still
        // loads.
        assertTrue(gate.begin(1, false));
        assertThrows(IllegalArgumentException.class, () -> gate.restored(-1));
    }

    @Test
    public void onlyLatestQueuedRefreshRunsAfterLoad() {
        PageRefreshGate gate = new PageRefreshGate();
        List<String> ran = new ArrayList<>();
        // No load is running yet, so this action runs at once.
        gate.afterCurrentRefresh(() -> ran.add("idle"));
        gate.begin(0, false);
        gate.afterCurrentRefresh(() -> ran.add("old"));
        // Queuing during a load replaces the earlier action, so "old" never runs.
        gate.afterCurrentRefresh(() -> ran.add("new"));
        assertEquals(List.of("idle"), ran);
        gate.succeeded(1);
        assertEquals(List.of("idle", "new"), ran);
        // cancel drops the queued one and ends the load
        gate.begin(0, true);
        gate.afterCurrentRefresh(() -> ran.add("dropped"));
        gate.cancel();
        assertFalse(gate.isLoading());
        // After cancel no load is in progress, so reporting a failure is a state error.
        assertThrows(IllegalStateException.class, gate::failed);
        assertEquals(2, ran.size());
    }
}
