/*
 * Declares an empty final class with no members or behavior.
 */
package com.cyrotor.secretary.ui.life;

public final class ChecklistComposer$$ExternalSyntheticBackport0 {}
