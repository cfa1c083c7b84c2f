/*
 * Always throws an IllegalArgumentException without a message, so calls never return normally.
 */
package com.cyrotor.secretary.network;

public final class ApiClient$$ExternalSyntheticThrowIAE15 {
    public static void throwIllegalArgument(Object str) {
        throw new IllegalArgumentException();
    }
}
