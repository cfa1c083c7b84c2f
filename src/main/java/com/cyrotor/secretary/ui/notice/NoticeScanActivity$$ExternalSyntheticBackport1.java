/*
 * Empty final class with no members or behaviour.
 */
package com.cyrotor.secretary.ui.notice;

public final class NoticeScanActivity$$ExternalSyntheticBackport1 {}
