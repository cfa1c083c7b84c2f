/*
 * Declares an empty final class with no fields or methods.
 */
package com.cyrotor.secretary.reminder;

public final class AlarmScheduler$$ExternalSyntheticBackport0 {}
