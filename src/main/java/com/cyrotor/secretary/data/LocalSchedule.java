/*
 * Holds one locally stored schedule row and its sync state: the operation still to send and a
 * mutation id for it. The constructor turns a null or blank operation into NONE. It makes a random
 * UUID mutation id only for an unsynced row whose operation is one of the five mutating ones; any
 * other row gets an empty id.
 */
package com.cyrotor.secretary.data;

import com.cyrotor.secretary.shared.ReminderDeliveryPolicy;

import java.util.UUID;

public class LocalSchedule {
  /**
   * Values stored in pendingOp; NONE means nothing is waiting to be sent.
   */
  public static final String OP_NONE = "NONE";
  public static final String OP_CREATE = "CREATE";
  public static final String OP_COMPLETE = "COMPLETE";
  public static final String OP_CANCEL = "CANCEL";
  public static final String OP_RESCHEDULE = "RESCHEDULE";
  public static final String OP_SNOOZE = "SNOOZE";

  public String id;
  public String accountId;
  public String title;
  public long startAtEpochMillis;
  public long reminderAtEpochMillis;
  public String status;
  public boolean synced;
  public String sourceText;
  public String pendingOp;
  public String pendingMutationId;
  public boolean allDay;
  /**
   * Starts as the TIMED kind name, since the constructor does not set it.
   */
  public String deliveryKind = ReminderDeliveryPolicy.Kind.TIMED.name();

  /** Operations that get a mutation id while they are not yet synced. */
  public static boolean hasPendingMutation(String operation) {
    return OP_CREATE.equals(operation)
        || OP_COMPLETE.equals(operation)
        || OP_CANCEL.equals(operation)
        || OP_RESCHEDULE.equals(operation)
        || OP_SNOOZE.equals(operation);
  }

  public LocalSchedule(String id, String accountId, String title, long startAtEpochMillis,
      long reminderAtEpochMillis, String status, boolean synced, String sourceText,
      String pendingOp) {
    this.id = id;
    this.accountId = accountId;
    this.title = title;
    this.startAtEpochMillis = startAtEpochMillis;
    this.reminderAtEpochMillis = reminderAtEpochMillis;
    this.status = status;
    this.synced = synced;
    this.sourceText = sourceText;
    // A null or "  " operation becomes NONE, which carries no mutation.
    this.pendingOp = pendingOp == null || pendingOp.isBlank() ? OP_NONE : pendingOp;
    // Unsynced with CREATE gets a new UUID on each construction; synced, or NONE, gets "".
    this.pendingMutationId =
        !synced && hasPendingMutation(this.pendingOp) ? UUID.randomUUID().toString() : "";
  }
}
