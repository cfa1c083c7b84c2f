/*
 * Declares an empty final class with no fields or methods.
 */
package com.cyrotor.secretary.data;

public final class LedgerSyncWorker$$ExternalSyntheticBackport0 {}
