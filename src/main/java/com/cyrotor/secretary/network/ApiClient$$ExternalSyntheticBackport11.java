/*
 * Empty final class: declares no fields, methods or explicit constructors.
 */
package com.cyrotor.secretary.network;

public final class ApiClient$$ExternalSyntheticBackport11 {
}
