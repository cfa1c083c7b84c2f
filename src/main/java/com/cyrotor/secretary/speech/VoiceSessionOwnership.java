package com.cyrotor.secretary.speech;

import java.util.HashMap;
import java.util.Map;

/**
 * Which voice session each account currently owns. A new session takes over from the previous one,
 * whose id is sent to the server so that it can drop the older stream.
 */
final class VoiceSessionOwnership {
    private final Map<String, String> owners = new HashMap<>();

    /** Records sessionId as the account's session and returns the one it replaces, or "". */
    synchronized String replace(String accountId, String sessionId) {
        String account = accountId == null ? "" : accountId;
        String previous = owners.put(account, sessionId);
        return previous == null ? "" : previous;
    }
}
