/*
 * Declares an empty final class with no members.
 */
package com.cyrotor.secretary.ui.notes;

public final class ProtectedNotesActivity$$ExternalSyntheticBackport0 {}
