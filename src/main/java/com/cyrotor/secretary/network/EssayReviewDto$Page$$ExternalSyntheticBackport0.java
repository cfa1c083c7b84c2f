/*
 * Declares an empty final class with no fields, methods or state.
 */
package com.cyrotor.secretary.network;

public final class EssayReviewDto$Page$$ExternalSyntheticBackport0 {}
