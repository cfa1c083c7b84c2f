/*
 * Declares an empty final class in the notes UI package, with no members.
 */
package com.cyrotor.secretary.ui.notes;

public final class NoteEditorActivity$$ExternalSyntheticBackport0 {
}
