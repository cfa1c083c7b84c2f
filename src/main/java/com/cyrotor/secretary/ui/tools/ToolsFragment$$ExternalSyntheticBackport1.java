/*
 * Declares an empty final class with no members in the tools UI package.
 */
package com.cyrotor.secretary.ui.tools;

public final class ToolsFragment$$ExternalSyntheticBackport1 {}
