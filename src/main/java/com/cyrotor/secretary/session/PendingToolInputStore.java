/*
 * Stores JSON tool inputs as secure session values under a key built from the account that was
 * current when the store was constructed. Every read, write and remove first checks through
 * currentAccount that this account is non-blank, is still the session's account, and that the
 * session is logged in. If the check fails, read returns null and write and remove do nothing.
 */
package com.cyrotor.secretary.session;

import org.json.JSONException;
import org.json.JSONObject;

public final class PendingToolInputStore {
    private final SessionStore session;
    /**
     * Captured once, so after an account switch this store stops acting instead of touching the
     * new account's keys.
     */
    private final String account;

    public PendingToolInputStore(SessionStore session) {
        this.session = session;
        account = session.accountId();
    }

    static String accountPrefix(String accountId) {
        return "pending-tool-input:" + accountId + ":";
    }

    public JSONObject read(String key) throws JSONException {
        if (!currentAccount()) return null;
        String value = session.readSecureValue(accountPrefix(account) + key);
        // A blank stored value counts as absent, and malformed JSON throws JSONException to the
        // caller.
        return value.isBlank() ? null : new JSONObject(value);
    }

    public void write(String key, JSONObject input) {
        if (currentAccount()) session.persistSecureValue(accountPrefix(account) + key, input.toString());
    }

    public void remove(String key) {
        if (currentAccount()) session.removeSecureValue(accountPrefix(account) + key);
    }

    private boolean currentAccount() {
        return !account.isBlank() && account.equals(session.accountId()) && session.isLoggedIn();
    }
}
