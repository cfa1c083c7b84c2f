/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.cyrotor.secretary.ui.essay;

public final class EssayAnnotation$$ExternalSyntheticBackport1 {}
