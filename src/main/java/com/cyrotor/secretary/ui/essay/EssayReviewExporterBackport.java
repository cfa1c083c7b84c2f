/*
 * Declares an empty final class with no members in this package.
 */
package com.cyrotor.secretary.ui.essay;

public final class EssayReviewExporterBackport {}
