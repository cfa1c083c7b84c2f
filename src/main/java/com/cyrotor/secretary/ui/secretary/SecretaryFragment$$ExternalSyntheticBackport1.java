/*
 * Declares an empty final class that holds no state or behaviour.
 */
package com.cyrotor.secretary.ui.secretary;

public final class SecretaryFragment$$ExternalSyntheticBackport1 {
}
