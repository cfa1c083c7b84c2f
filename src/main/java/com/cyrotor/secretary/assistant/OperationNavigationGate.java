/*
 * Keeps a process-wide map from destination key to navigation state, so that only one open of a
 * destination runs at a time. A caller acquires a key, which records OPENING, may then mark it
 * LOADING, and releases it afterwards. release does not check who acquired the key. Operation keys
 * and detail keys use different prefixes, so the two kinds never share an entry. All access
 * synchronizes on the map.
 */
package com.cyrotor.secretary.assistant;

import java.util.HashMap;
import java.util.Map;

/** Whole-runtime latch for exact assistant operation destinations. */
public final class OperationNavigationGate {
    public enum State { OPENING, LOADING }

    /**
     * Holds only keys that are currently held; a key absent from the map is free.
     */
    private static final Map<String, State> ACTIVE = new HashMap<>();

    private OperationNavigationGate() {
    }

    public static boolean tryAcquire(String key) {
        final String exactKey = key(key);
        if (exactKey.isBlank()) return false;
        synchronized (ACTIVE) {
            // A held key is refused whatever its state, so a LOADING destination cannot be opened
            // again until it is released.
            if (ACTIVE.containsKey(exactKey)) return false;
            ACTIVE.put(exactKey, State.OPENING);
            return true;
        }
    }

    public static boolean tryAcquireOperation(String operationId) {
        return tryAcquire(operationKey(operationId));
    }

    public static void markLoading(String key) {
        final String exactKey = key(key);
        if (exactKey.isBlank()) return;
        synchronized (ACTIVE) {
            // Only a key that is already acquired is updated; marking a free key does not acquire
            // it.
            if (ACTIVE.containsKey(exactKey)) ACTIVE.put(exactKey, State.LOADING);
        }
    }

    public static void markOperationLoading(String operationId) {
        markLoading(operationKey(operationId));
    }

    public static void release(String key) {
        final String exactKey = key(key);
        if (exactKey.isBlank()) return;
        synchronized (ACTIVE) {
            ACTIVE.remove(exactKey);
        }
    }

    public static void releaseOperation(String operationId) {
        release(operationKey(operationId));
    }

    public static boolean isHeld(String key) {
        final String exactKey = key(key);
        if (exactKey.isBlank()) return false;
        synchronized (ACTIVE) {
            return ACTIVE.containsKey(exactKey);
        }
    }

    public static boolean isOperationHeld(String operationId) {
        return isHeld(operationKey(operationId));
    }

    public static State state(String key) {
        final String exactKey = key(key);
        if (exactKey.isBlank()) return null;
        synchronized (ACTIVE) {
            return ACTIVE.get(exactKey);
        }
    }

    public static String operationKey(String operationId) {
        final String exactId = key(operationId);
        return exactId.isBlank() ? "" : "operation:" + exactId;
    }

    public static String detailKey(String type, String id) {
        final String exactType = key(type);
        final String exactId = key(id);
        return exactType.isBlank() || exactId.isBlank() ? "" : "detail:" + exactType + ":" + exactId;
    }

    public static void clearForTests() {
        synchronized (ACTIVE) {
            ACTIVE.clear();
        }
    }

    private static String key(String value) {
        // Values are not trimmed, so "a" and " a" are different keys. null maps to the empty key,
        // which every public method treats as not held.
        return value == null ? "" : value;
    }
}
