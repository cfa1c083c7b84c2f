/*
 * Declares an empty final class with no members or behaviour.
 */
package com.cyrotor.secretary.ui.today;

public final class PendingOperationCoordinator$$ExternalSyntheticBackport1 {}
