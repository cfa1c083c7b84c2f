/*
 * Passes a note between screens through an in-memory cache, so the intent carries only a random
 * token. attach stores the note together with the current account id, and take removes the token
 * from both the intent and the cache. The cache keeps at most 8 entries, so an evicted token, or
 * one read after the process restarts, yields null.
 */
package com.cyrotor.secretary.ui.notes;

import android.content.Intent;
import android.util.LruCache;

import com.cyrotor.secretary.network.dto.StickyNoteDto;
import com.cyrotor.secretary.session.SessionStore;

import java.util.UUID;

public final class NoteReadHandoff {
    private NoteReadHandoff() {}

    private static final record Snapshot(String account, StickyNoteDto note) {}
    private static final String EXTRA = "noteReadHandoff";
    private static final LruCache<String, Snapshot> NOTES = new LruCache<>(8);

    public static Intent attach(Intent intent, SessionStore store, StickyNoteDto note) {
        var token = UUID.randomUUID().toString();
        NOTES.put(token, new Snapshot(store.accountId(), note));
        return intent.putExtra(EXTRA, token);
    }

    /** Consumes the token; returns the note only for the current, unlocked account. */
    public static StickyNoteDto take(Intent intent, SessionStore store) {
        var token = intent.getStringExtra(EXTRA);
        if (token == null) return null;
        intent.removeExtra(EXTRA);
        // Removing the entry makes each token usable once; a second take with the same token
        // returns null.
        var snapshot = NOTES.remove(token);
        return snapshot == null || !store.isLoggedIn() || store.needsUnlock()
                || !snapshot.account().equals(store.accountId()) ? null : snapshot.note();
    }
}
