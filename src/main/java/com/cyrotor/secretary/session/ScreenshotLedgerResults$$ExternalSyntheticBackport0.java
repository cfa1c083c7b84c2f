/*
 * Declares an empty final class with no fields, methods or constructors.
 */
package com.cyrotor.secretary.session;

public final class ScreenshotLedgerResults$$ExternalSyntheticBackport0 {
}
