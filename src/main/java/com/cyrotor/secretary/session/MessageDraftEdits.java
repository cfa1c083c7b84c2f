/*
 * Stores one message draft per account and draft id in SessionStore's secure values, as JSON
 * holding the server's saved draft and the local body. The account is fixed at construction, and
 * every key lookup throws once the session's account differs, so an instance can't reach another
 * account's drafts. All reads and writes share one static lock. acknowledge and synchronize call
 * read and write while holding that lock, which works because Java monitors are reentrant.
 */
package com.cyrotor.secretary.session;

import androidx.annotation.Nullable;

import com.cyrotor.secretary.network.dto.MessageDraftDto;

import org.json.JSONObject;

/** 按账号隔离的消息草稿编辑存储: 保存服务端草稿及本地正文. */
public final class MessageDraftEdits {
    private static final Object LOCK = new Object();
    private final SessionStore session;
    private final String account;

    public MessageDraftEdits(SessionStore session) {
        this.session = session;
        account = session.accountId();
        if (account.isBlank()) {
            throw new IllegalStateException("message draft requires an account");
        }
    }

    /**
     * Package-visible helper that produces the per-account prefix key() puts before the draft id.
     */
    static String accountPrefix(String accountId) {
        return "message-edit:" + accountId + ":";
    }

    public boolean currentAccount() {
        return account.equals(session.accountId());
    }

    private String key(@Nullable String draftId) {
        if (!currentAccount()) {
            throw new IllegalStateException("message draft account changed");
        }
        if (draftId == null || draftId.isBlank()) {
            throw new IllegalArgumentException("draft id is required");
        }
        return accountPrefix(account) + draftId;
    }

    @Nullable
    public State read(@Nullable String draftId) throws Exception {
        synchronized (LOCK) {
            // A blank stored value means no draft; malformed JSON or a missing field throws from
            // the JSON calls.
            String stored = session.readSecureValue(key(draftId));
            if (stored.isBlank()) {
                return null;
            }
            JSONObject object = new JSONObject(stored);
            return new State(
                    MessageDraftDto.decode(object.getJSONObject("saved")),
                    object.getString("body"));
        }
    }

    public void write(MessageDraftDto saved, String body, boolean pending) throws Exception {
        synchronized (LOCK) {
            String stored = new JSONObject()
                    .put("saved", saved.encode())
                    .put("body", body)
                    .toString();
            if (pending) session.persistSecureValue(key(saved.id()), stored);
            else session.writeSecureValue(key(saved.id()), stored);
        }
    }

    /** 确认保存后不清本地: 若确认期间正文又有修改则保留修改, 否则采用服务端正文 */
    public void acknowledge(MessageDraftDto saved, String submitted) throws Exception {
        synchronized (LOCK) {
            State state = read(saved.id());
            // Example: "hi" was submitted and the stored body is now "hi there", so "hi there" is
            // kept; if it is still "hi", or nothing is stored, the server body is adopted.
            String retained = state != null && !state.body.equals(submitted) ? state.body : saved.body();
            write(saved, retained, true);
        }
    }

    /** 与服务端草稿合并: 本地有改动且与服务端正文冲突时原样返回本地状态;
     * 否则保留本地改动(或采用服务端正文)写入并返回合并结果 */
    public State synchronize(MessageDraftDto serverSaved) throws Exception {
        synchronized (LOCK) {
            State state = read(serverSaved.id());
            // Conflict: local edits exist, the server body has moved away from the base they were
            // made on, and it doesn't already equal them; the local state is returned without
            // writing.
            if (state != null && state.changed() && !state.saved.body().equals(serverSaved.body())
                    && !state.body.equals(serverSaved.body())) {
                return state;
            }
            // Example with base "a" and local "b": server "b" keeps "b" with changed() false, and
            // server "a" keeps "b" on top of it. A missing or unchanged local state takes the
            // server body.
            String body = state != null && state.changed() ? state.body : serverSaved.body();
            write(serverSaved, body, true);
            return new State(serverSaved, body);
        }
    }

    public record State(MessageDraftDto saved, String body) {
        public boolean changed() {
            return !saved.body().equals(body);
        }
    }
}
