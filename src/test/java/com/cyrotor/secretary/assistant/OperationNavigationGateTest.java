/*
 * Checks the static OperationNavigationGate. A key is held by whoever first calls tryAcquire until
 * release frees it, a loading mark moves only a held key, and operation and detail keys are built
 * so they never collide. The gate's state outlives each test, so clear resets it after every one.
 */
package com.cyrotor.secretary.assistant;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class OperationNavigationGateTest {
    @After
    public void clear() {
        // The gate is static, so without this a key acquired in one test would still be held in
        // the next.
        OperationNavigationGate.clearForTests();
    }

    @Test
    public void onlyFirstCallerHoldsAnExactKeyUntilReleased() {
        assertTrue(OperationNavigationGate.tryAcquire("a"));
        assertFalse(OperationNavigationGate.tryAcquire("a"));
        // Keys match exactly: a leading space makes a different key that is free, while a blank
        // key is refused.
        assertTrue(OperationNavigationGate.tryAcquire(" a"));
        assertFalse(OperationNavigationGate.tryAcquire(" "));
        OperationNavigationGate.release("a");
        assertTrue(OperationNavigationGate.tryAcquire("a"));
    }

    @Test
    public void loadingOnlyMovesAHeldKey() {
        OperationNavigationGate.markLoading("free");
        assertFalse(OperationNavigationGate.isHeld("free"));
        assertNull(OperationNavigationGate.state("free"));
        assertTrue(OperationNavigationGate.tryAcquireOperation("7"));
        assertEquals(OperationNavigationGate.State.OPENING, OperationNavigationGate.state("operation:7"));
        OperationNavigationGate.markOperationLoading("7");
        assertEquals(OperationNavigationGate.State.LOADING, OperationNavigationGate.state("operation:7"));
    }

    @Test
    public void operationAndDetailKeysStayApart() {
        assertEquals("detail:task:7", OperationNavigationGate.detailKey("task", "7"));
        assertEquals("", OperationNavigationGate.detailKey("task", " "));
        assertEquals("", OperationNavigationGate.operationKey(null));
        // The keys operation:7 and detail:task:7 differ, so holding the operation does not block
        // the detail for the same id.
        assertTrue(OperationNavigationGate.tryAcquireOperation("7"));
        assertTrue(OperationNavigationGate.tryAcquire(OperationNavigationGate.detailKey("task", "7")));
    }
}
