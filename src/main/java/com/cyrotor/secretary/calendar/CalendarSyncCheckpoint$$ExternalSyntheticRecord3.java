/*
 * Hashes the checkpoint's four fields in the order completed, fingerprint, requestId, snapshot,
 * multiplying the running total by 31 at each step; nulls count as 0.
 */
package com.cyrotor.secretary.calendar;

public final class CalendarSyncCheckpoint$$ExternalSyntheticRecord3 {
  public static int hashFields(boolean completed, Object fingerprint, Object requestId, Object snapshot) {
    return ((((java.util.Objects.hashCode(Boolean.valueOf(completed)) * 31 + java.util.Objects.hashCode(fingerprint)) * 31 + java.util.Objects.hashCode(requestId)) * 31 + java.util.Objects.hashCode(snapshot)));
  }
}
