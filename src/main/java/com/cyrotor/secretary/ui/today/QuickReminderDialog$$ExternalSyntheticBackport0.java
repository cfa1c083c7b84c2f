/*
 * Declares an empty public final class with no members.
 */
package com.cyrotor.secretary.ui.today;

public final class QuickReminderDialog$$ExternalSyntheticBackport0 {}
