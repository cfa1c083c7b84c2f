/*
 * Declares an empty final class in the session package, without any members.
 */
package com.cyrotor.secretary.session;

public final class ToolLocalStore$$ExternalSyntheticBackport2 {}
