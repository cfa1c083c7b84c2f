/*
 * Declares an empty final class with no fields or methods.
 */
package com.cyrotor.secretary.notification;

public final class NotificationChannels$$ExternalSyntheticBackport0 {}
