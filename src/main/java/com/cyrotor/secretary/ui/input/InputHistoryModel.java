/*
 * Keeps an undo/redo list of editor states (text, selection, scroll) with a cursor on the current
 * one. record() appends a new entry, overwrites the current one when only selection or scroll
 * changed, or merges quick consecutive typing into it, while undo() and redo() move the cursor.
 * Undo, redo, restore, reset and boundary() all clear the merge memory, so the next text change
 * starts its own entry. The list never becomes empty and the cursor always stays inside it.
 */
package com.cyrotor.secretary.ui.input;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Editor edit history model without Android view dependencies.
 */
public final class InputHistoryModel {
    /**
     * Typing merges only if the later timestamp is at most 750 ms after the last edit, e.g. 1000
     * and 1750 merge but 1000 and 1751 do not.
     */
    public static final long COALESCE_WINDOW_MILLIS = 750L;
    /**
     * record() trims the list to MAX_EDITS + 1 states, the extra one being the oldest state undo
     * can return to.
     */
    public static final int MAX_EDITS = 20;

    public enum EditKind {
        TYPING,
        PASTE,
        CUT,
        DELETE,
        VOICE,
        AI,
        FORMAT,
        CLEAR,
        OTHER
    }

    public record State(
            String text,
            int selectionStart,
            int selectionEnd,
            int scrollX,
            int scrollY
    ) {
        /**
         * Null text becomes "" so later equals and length calls need no null check; selection is
         * not clamped here but in normalize().
         */
        public State {
            text = text == null ? "" : text;
        }
    }

    public record BindingSnapshot(List<State> states, int position) {
        /**
         * Copying keeps later changes to the caller's list out of the snapshot; List.copyOf
         * rejects null elements, and position is not checked.
         */
        public BindingSnapshot {
            states = states == null ? Collections.emptyList() : List.copyOf(states);
        }
    }

    private final ArrayList<State> states = new ArrayList<>();
    /**
     * Index of the current entry; undoCount equals it and redoCount counts the entries after it.
     */
    private int cursor;
    /**
     * Long.MIN_VALUE together with a null lastKind means nothing may merge into the current entry.
     */
    private long lastEditAt = Long.MIN_VALUE;
    private EditKind lastKind;

    public InputHistoryModel(State initialState) {
        states.add(normalize(initialState));
    }

    public InputHistoryModel(String initialText) {
        // Places the caret at the end of the text, e.g. "abc" gives selection 3..3.
        this(new State(initialText, length(initialText), length(initialText), 0, 0));
    }

    public State current() {
        return states.get(cursor);
    }

    public boolean canUndo() {
        return cursor > 0;
    }

    public boolean canRedo() {
        return cursor + 1 < states.size();
    }

    public int undoCount() {
        return cursor;
    }

    public int redoCount() {
        return states.size() - cursor - 1;
    }

    public int position() {
        return cursor;
    }

    /**
     * Returns a copy, so callers cannot change the history through it.
     */
    public List<State> snapshot() {
        return Collections.unmodifiableList(new ArrayList<>(states));
    }

    public State record(State nextState, EditKind kind, long timestampMillis) {
        State next = normalize(nextState);
        State previous = current();
        // An identical state records nothing and leaves the merge memory unchanged.
        if (sameState(previous, next)) {
            return previous;
        }

        // Selection or scroll changes alone overwrite the current entry, so caret moves never
        // become undo steps and typing can still merge afterwards.
        if (previous.text().equals(next.text())) {
            states.set(cursor, next);
            return next;
        }

        // Merging needs typing after typing, the cursor on the newest entry, and a timestamp not
        // earlier than the last edit and within the window; a null kind never merges.
        boolean coalesce = kind == EditKind.TYPING
                && lastKind == EditKind.TYPING
                && cursor == states.size() - 1
                && timestampMillis >= lastEditAt
                && timestampMillis - lastEditAt <= COALESCE_WINDOW_MILLIS;

        if (coalesce) {
            states.set(cursor, next);
        } else {
            // A new entry drops every redo entry after the cursor.
            while (states.size() > cursor + 1) {
                states.remove(states.size() - 1);
            }
            states.add(next);
            cursor = states.size() - 1;
            // Dropping from the front keeps the newest entries and shifts the cursor with them,
            // e.g. 22 states with cursor 21 become 21 states with cursor 20.
            while (states.size() > MAX_EDITS + 1) {
                states.remove(0);
                cursor--;
            }
        }

        lastEditAt = timestampMillis;
        // A null kind is stored as OTHER, which never merges with later typing.
        lastKind = kind == null ? EditKind.OTHER : kind;
        return next;
    }

    public void reset(State baseline) {
        states.clear();
        states.add(normalize(baseline));
        cursor = 0;
        lastEditAt = Long.MIN_VALUE;
        lastKind = null;
    }

    /**
     * Null entries are skipped, an empty result gets one blank state, and the cursor is clamped,
     * e.g. 7 with 3 states becomes 2; the list is not trimmed to MAX_EDITS here.
     */
    public void restore(List<State> restoredStates, int restoredCursor) {
        states.clear();
        if (restoredStates != null) {
            for (State state : restoredStates) {
                if (state != null) {
                    states.add(normalize(state));
                }
            }
        }
        if (states.isEmpty()) {
            states.add(new State("", 0, 0, 0, 0));
        }
        cursor = clamp(restoredCursor, 0, states.size() - 1);
        boundary();
    }

    public void boundary() {
        lastEditAt = Long.MIN_VALUE;
        lastKind = null;
    }

    /**
     * At the oldest entry this returns the current state and leaves the merge memory as it was.
     */
    public State undo() {
        if (!canUndo()) {
            return current();
        }
        cursor--;
        boundary();
        return current();
    }

    public State redo() {
        if (!canRedo()) {
            return current();
        }
        cursor++;
        boundary();
        return current();
    }

    /**
     * Clamps both selection ends to 0..text length and swaps them if reversed, e.g. on "abc" the
     * selection 5..-1 becomes 0..3; scroll values pass through unchanged.
     */
    private State normalize(State source) {
        State state = source == null ? new State("", 0, 0, 0, 0) : source;
        int length = state.text().length();
        int start = clamp(state.selectionStart(), 0, length);
        int end = clamp(state.selectionEnd(), 0, length);
        if (start > end) {
            int temp = start;
            start = end;
            end = temp;
        }
        return new State(state.text(), start, end, state.scrollX(), state.scrollY());
    }

    private boolean sameState(State first, State second) {
        return first.text().equals(second.text())
                && first.selectionStart() == second.selectionStart()
                && first.selectionEnd() == second.selectionEnd()
                && first.scrollX() == second.scrollX()
                && first.scrollY() == second.scrollY();
    }

    private static int length(String text) {
        return text == null ? 0 : text.length();
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
