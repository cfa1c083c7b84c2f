/*
 * Static helpers for the clarification flow: the waiting checks delegate to OperationUi.waiting,
 * applyFailed looks for the APPLY_FAILED marker anywhere in a raw string, and receiptMessage pulls
 * a readable message out of a raw receipt.
 */
package com.cyrotor.secretary.assistant;

public final class ClarifyRouter {
  private ClarifyRouter() {}

  /** Delegates to OperationUi.waiting with no operation status. */
  public static boolean isWaitingJob(String status) { return OperationUi.waiting(status, ""); }

  public static boolean isWaitingJob(String jobStatus, String operationStatus) {
    return OperationUi.waiting(jobStatus, operationStatus);
  }

  public static boolean applyFailed(String raw) { return raw != null && raw.contains("APPLY_FAILED"); }

  public static String receiptMessage(String raw) {
    if (raw == null || raw.isBlank()) return "";
    // Extracts the "message" string value without a JSON parser.
    int field = raw.indexOf("\"message\"");
    if (field >= 0) {
      // The offset 9 skips the quoted key "message". The text between the next two quotes becomes
      // the value, so {"message": " Saved "} gives "Saved". A missing key, a missing quote or an
      // empty value falls back to the whole trimmed input.
      int colon = raw.indexOf(':', field + 9);
      int firstQuote = colon < 0 ? -1 : raw.indexOf('"', colon + 1);
      int lastQuote = firstQuote < 0 ? -1 : raw.indexOf('"', firstQuote + 1);
      if (firstQuote >= 0 && lastQuote > firstQuote) {
        String value = raw.substring(firstQuote + 1, lastQuote).trim();
        if (!value.isBlank()) return value;
      }
    }
    return raw.trim();
  }
}
