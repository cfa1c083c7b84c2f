/*
 * Declares an empty final class with no fields or methods, so it holds no state.
 */
package com.cyrotor.secretary.ui.matter;

public final class InboxReviewActivity$$ExternalSyntheticBackport0 {
}
