/*
 * Declares an empty final class in this package, with no fields or methods.
 */
package com.cyrotor.secretary.ui.life;

public final class LifeLabels$$ExternalSyntheticBackport0 {}
