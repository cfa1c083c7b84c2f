/*
 * Declares an empty public final class with no members or behaviour.
 */
package com.cyrotor.secretary.ui.life;

public final class LedgerAmount$$ExternalSyntheticBackportWithForwarding0 {
}
