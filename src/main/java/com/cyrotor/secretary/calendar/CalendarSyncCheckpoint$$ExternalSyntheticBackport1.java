/*
 * An empty final class with no fields or methods, so it holds no state.
 */
package com.cyrotor.secretary.calendar;

public final class CalendarSyncCheckpoint$$ExternalSyntheticBackport1 {
}
