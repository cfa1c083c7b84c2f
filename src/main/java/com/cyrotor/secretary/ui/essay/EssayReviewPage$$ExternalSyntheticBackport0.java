/*
 * Declares an empty final class with no fields or methods.
 */
package com.cyrotor.secretary.ui.essay;

public final class EssayReviewPage$$ExternalSyntheticBackport0 {}
