/*
 * Checks AppLockPolicy's two decisions as truth tables.
 */
package com.cyrotor.secretary.session;

import static org.junit.Assert.*;

import org.junit.Test;

public class AppLockPolicyTest {
    @Test
    public void unlockOnlyForSignedInEnabledUnpassedLock() {
        // Unlock is needed only when the first two arguments are true and the third is false. Per
        // the test name, these are signed in, lock enabled and lock not yet passed.
        assertTrue(AppLockPolicy.needsUnlock(true, true, false));
        assertFalse(AppLockPolicy.needsUnlock(false, true, false));
        assertFalse(AppLockPolicy.needsUnlock(true, false, false));
        assertFalse(AppLockPolicy.needsUnlock(true, true, true));
    }

    @Test
    public void gateBlocksWhenAuthenticationCannotStart() {
        // If the first argument is false the gate allows. Otherwise the second decides:
        // AUTHENTICATING when it is true, BLOCKED when it is false, so a lock that cannot start
        // authenticating keeps the app closed.
        assertEquals(AppLockPolicy.GateDecision.ALLOW, AppLockPolicy.gateDecision(false, false));
        assertEquals(AppLockPolicy.GateDecision.AUTHENTICATING, AppLockPolicy.gateDecision(true, true));
        assertEquals(AppLockPolicy.GateDecision.BLOCKED, AppLockPolicy.gateDecision(true, false));
    }
}
