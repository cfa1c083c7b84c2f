/*
 * Declares an empty final class with no fields or methods.
 */
package com.cyrotor.secretary.assistant;

public final class AssistantResultNotifications$$ExternalSyntheticBackport0 {
}
