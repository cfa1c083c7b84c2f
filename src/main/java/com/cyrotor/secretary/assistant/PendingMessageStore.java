/*
 * Keeps a per-scope queue of unsent assistant messages as a JSON array string inside SessionStore.
 * Each change reads the whole array through list(), edits a copy, and writes the full array back
 * through save(). Nothing is cached in memory, so the store always reflects the last write to the
 * session. The attempted flag marks messages already tried: edit leaves them alone, while
 * rebinding keeps the flag as it is.
 */
package com.cyrotor.secretary.assistant;

import com.cyrotor.secretary.session.SessionStore;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PendingMessageStore {
    private final SessionStore session;
    private final String scope;

    /**
     * Fills in the session's current conversation id on stored entries that lack one, and saves
     * only if something changed. This has to happen here, because decode requires conversationId
     * and list() would otherwise throw on older entries.
     */
    public PendingMessageStore(SessionStore session, String scope) {
        this.session = session;
        this.scope = scope;
        try {
            var array = new JSONArray(session.pendingMessages(scope));
            var changed = false;
            for (var index = 0; index < array.length(); index++) {
                if (!array.getJSONObject(index).has("conversationId")) {
                    array.getJSONObject(index).put("conversationId", session.ensureConversationId());
                    changed = true;
                }
            }
            if (changed) session.savePendingMessages(scope, array.toString());
        } catch (JSONException error) {
            throw new IllegalStateException("invalid pending messages", error);
        }
    }

    /**
     * Throws IllegalStateException on a malformed array or entry. The returned list is
     * unmodifiable, so callers copy it before changing it.
     */
    public List<Message> list() {
        try {
            var array = new JSONArray(session.pendingMessages(scope));
            var messages = new ArrayList<Message>();
            for (var index = 0; index < array.length(); index++) messages.add(decode(array.getJSONObject(index)));
            return List.copyOf(messages);
        } catch (JSONException error) {
            throw new IllegalStateException("invalid pending messages", error);
        }
    }

    public Message add(String text, String contextType, String contextId) {
        return add(text, contextType, contextId, session.ensureConversationId());
    }

    /**
     * The text is trimmed, null context fields are stored as "", and a fresh random id is
     * assigned. The message is appended at the end with attempted false.
     */
    public Message add(String text, String contextType, String contextId, String conversationId) {
        if (text == null || text.isBlank()) throw new IllegalArgumentException("message is empty");
        if (conversationId == null || conversationId.isBlank()) throw new IllegalArgumentException("conversation is empty");
        var message = new Message(
                UUID.randomUUID().toString(),
                text.trim(),
                contextType == null ? "" : contextType,
                contextId == null ? "" : contextId,
                conversationId,
                false);
        var messages = new ArrayList<>(list());
        messages.add(message);
        save(messages);
        return message;
    }

    /**
     * An edit replaces the id with a new random one, so callers holding the old id can no longer
     * find the message. Attempted messages and unknown ids are left as they are, but the array is
     * still written back.
     */
    public void edit(String messageId, String text) {
        if (text == null || text.isBlank()) throw new IllegalArgumentException("message is empty");
        var messages = new ArrayList<>(list());
        for (var index = 0; index < messages.size(); index++) {
            var current = messages.get(index);
            if (current.id().equals(messageId) && !current.attempted()) {
                messages.set(index, new Message(UUID.randomUUID().toString(), text.trim(),
                        current.contextType(), current.contextId(), current.conversationId(), false));
            }
        }
        save(messages);
    }

    public void remove(String messageId) {
        var messages = new ArrayList<>(list());
        messages.removeIf(item -> item.id().equals(messageId));
        save(messages);
    }

    /**
     * Moves the message to the front of the queue. An unknown id returns without writing.
     */
    public void first(String messageId) {
        var messages = new ArrayList<>(list());
        var selected = messages.stream().filter(item -> item.id().equals(messageId)).findFirst().orElse(null);
        if (selected == null) return;
        messages.remove(selected);
        messages.add(0, selected);
        save(messages);
    }

    /**
     * Keeps the id and all other fields, and only swaps the flag.
     */
    public void attempted(String messageId, boolean value) {
        var messages = new ArrayList<>(list());
        for (var index = 0; index < messages.size(); index++) {
            var item = messages.get(index);
            if (item.id().equals(messageId)) {
                messages.set(index, new Message(item.id(), item.text(), item.contextType(), item.contextId(),
                        item.conversationId(), value));
            }
        }
        save(messages);
    }

    /**
     * Moves the messages still bound to the submitted conversation id over to the resolved one.
     */
    public void rebindConversation(String submittedConversationId, String resolvedConversationId) {
        // Equal ids return without a write. Messages bound to any other conversation are left
        // unchanged.
        if (submittedConversationId.equals(resolvedConversationId)) return;
        var messages = new ArrayList<>(list());
        for (var index = 0; index < messages.size(); index++) {
            var item = messages.get(index);
            if (item.conversationId().equals(submittedConversationId)) {
                messages.set(index, new Message(item.id(), item.text(), item.contextType(), item.contextId(),
                        resolvedConversationId, item.attempted()));
            }
        }
        save(messages);
    }

    /**
     * id, text, conversationId and attempted are required. optString gives "" for a missing
     * contextType or contextId.
     */
    static Message decode(JSONObject json) {
        try {
            return new Message(json.getString("id"), json.getString("text"),
                    json.optString("contextType"), json.optString("contextId"),
                    json.getString("conversationId"), json.getBoolean("attempted"));
        } catch (JSONException error) {
            throw new IllegalStateException("invalid pending message", error);
        }
    }

    static JSONObject encode(Message message) {
        try {
            return new JSONObject()
                    .put("id", message.id())
                    .put("text", message.text())
                    .put("conversationId", message.conversationId())
                    .put("contextType", message.contextType())
                    .put("contextId", message.contextId())
                    .put("attempted", message.attempted());
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Writes messages in list order, so queue order persists across reads.
     */
    private void save(List<Message> messages) {
        var array = new JSONArray();
        for (var message : messages) array.put(encode(message));
        session.savePendingMessages(scope, array.toString());
    }

    public record Message(String id, String text, String contextType, String contextId, String conversationId, boolean attempted) {}
}
