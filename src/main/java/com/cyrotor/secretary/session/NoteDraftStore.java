/*
 * Keeps a note editor's unsaved draft, and a history of saved versions, in SessionStore's secure
 * values, keyed by account and an owner string. write persists the working draft, and read returns
 * it or a fallback. saved adds the submitted version to the history and clears the draft only if
 * it still equals what was submitted. History entries are JSON objects with title, content and an
 * ISO-8601 savedAt, deduplicated by title and content.
 */
package com.cyrotor.secretary.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 便签编辑草稿的安全存储: 按账号和目标分开保存当前草稿及已保存版本的历史. */
public final class NoteDraftStore {
    private final SessionStore session;
    private final String prefix;

    public NoteDraftStore(SessionStore session, String owner) {
        this.session = session;
        if (session.accountId().isBlank() || owner.isBlank()) {
            throw new IllegalArgumentException("draft owner required");
        }
        // The draft key is note-editor:<account>:<owner>; the history is stored under the same key
        // plus ":history".
        prefix = "note-editor:" + session.accountId() + ":" + owner;
    }

    @Nullable
    public Draft read(@Nullable Draft fallback) {
        String text = session.readSecureValue(prefix);
        // A blank stored value returns the fallback; stored text that isn't valid JSON or lacks a
        // field throws.
        if (text.isBlank()) return fallback;
        try {
            JSONObject object = new JSONObject(text);
            return new Draft(object.getString("title"), object.getString("content"));
        } catch (JSONException error) {
            throw new IllegalStateException("invalid note draft", error);
        }
    }

    private JSONObject encode(Draft draft) {
        try {
            return new JSONObject().put("title", draft.title()).put("content", draft.content());
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    public void write(@NonNull Draft draft) {
        session.persistSecureValue(prefix, encode(draft).toString());
    }

    /** 保存成功后记入历史; 当前草稿与提交内容一致时清除草稿, 否则保留之后的修改 */
    public void saved(@NonNull Draft attempted) {
        remember(attempted);
        // Example: "A" is saved while the editor has since written "AB", so the "AB" draft stays;
        // if the draft is still "A", it is removed. Drafts compare by title and content.
        if (attempted.equals(read(null))) {
            session.removeSecureValue(prefix);
        }
    }

    @NonNull
    public JSONArray history() {
        String text = session.readSecureValue(prefix + ":history");
        try {
            return text.isBlank() ? new JSONArray() : new JSONArray(text);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    public void remember(@Nullable Draft draft) {
        if (draft == null || draft.content().isBlank()) {
            return;
        }
        JSONArray history = history();
        // Linear scan: if an entry with the same title and content exists, nothing is added, so
        // the first savedAt is kept.
        for (int index = 0; index < history.length(); index++) {
            JSONObject saved = history.optJSONObject(index);
            if (saved != null && draft.title().equals(saved.optString("title"))
                    && draft.content().equals(saved.optString("content"))) {
                return;
            }
        }
        try {
            // Entries are appended, so the array is ordered oldest first.
            history.put(encode(draft).put("savedAt", Instant.now().toString()));
            session.persistSecureValue(prefix + ":history", history.toString());
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    public record Draft(String title, String content) {}
}
