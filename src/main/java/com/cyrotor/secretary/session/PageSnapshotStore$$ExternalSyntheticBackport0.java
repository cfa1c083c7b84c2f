/*
 * Declares an empty final class with no members or behavior.
 */
package com.cyrotor.secretary.session;

public final class PageSnapshotStore$$ExternalSyntheticBackport0 {}
