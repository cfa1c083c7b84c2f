/*
 * Reuses NoteEditorActivity's behavior unchanged under its own final activity class.
 */
package com.cyrotor.secretary.ui.notes;

public final class NewNoteActivity extends NoteEditorActivity {
}
