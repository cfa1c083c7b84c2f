/*
 * Declares an empty final class in this package with no members.
 */
package com.cyrotor.secretary.ui.life;

public final class LifeItemDetailActivity$$ExternalSyntheticBackport2 {
}
