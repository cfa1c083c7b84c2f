/*
 * Declares an empty, final class in the notice UI package, with no fields, methods or behaviour.
 */
package com.cyrotor.secretary.ui.notice;

public final class NoticeEditorActivity$$ExternalSyntheticBackport0 {}
