/*
 * Maps lock state to a gate outcome: unlock is needed only with an account, the lock enabled and
 * no prior authentication. No unlock gives ALLOW; otherwise a started prompt gives AUTHENTICATING
 * and a failed start gives BLOCKED.
 */
package com.cyrotor.secretary.session;

/** Decides whether the app gate allows access, waits for authentication or blocks. */
public final class AppLockPolicy {
    public enum GateDecision { ALLOW, AUTHENTICATING, BLOCKED }

    private AppLockPolicy() {}

    static boolean needsUnlock(boolean hasAccount, boolean enabled, boolean authenticated) {
        return hasAccount && enabled && !authenticated;
    }

    public static GateDecision gateDecision(boolean unlockRequired, boolean authenticationStarted) {
        if (!unlockRequired) return GateDecision.ALLOW;
        return authenticationStarted ? GateDecision.AUTHENTICATING : GateDecision.BLOCKED;
    }
}
