/*
 * Holds the identity of a pending backend clarification turn and persists it in SharedPreferences
 * under "clarify.*" keys. fromTurn validates and normalizes a backend response, and save writes
 * every field. load reads the fields back with empty and zero defaults, so absent data gives a
 * session whose active() is false. clear removes the saved keys plus "clarify.actionId" and
 * "clarify.draft", which this class never writes.
 */
package com.cyrotor.secretary.assistant;

import android.content.SharedPreferences;

/** Persistent continuity for a backend clarification turn. */
public final class ClarifySession {
  public String jobId = "";
  public String operationId = "";
  /**
   * Zero means no turn; active() requires a positive version.
   */
  public int version;
  public String question = "";
  public String code = "";

  /** A durable turn requires backend-owned operation identity and version. */
  public boolean active() { return operationId != null && !operationId.isBlank() && version > 0; }

  /** Builds client state only from a complete backend clarification response. */
  public static ClarifySession fromTurn(
      String jobId, String operationId, int version, String question, String code) {
    // The operation id and the job id are trimmed, and the job id may stay blank; question and
    // code are kept as given, with null becoming "".
    String id = operationId == null ? "" : operationId.trim();
    if (id.isBlank()) throw new IllegalArgumentException("clarification response is missing operationId");
    if (version <= 0) throw new IllegalArgumentException("clarification response version is invalid");
    ClarifySession session = new ClarifySession();
    session.operationId = id;
    session.jobId = jobId == null ? "" : jobId.trim();
    session.version = version;
    session.question = question == null ? "" : question;
    session.code = code == null ? "" : code;
    return session;
  }

  public static ClarifySession fromTurn(String jobId, AssistantTurnDto turn) {
    // The null check on version comes before the comparison, because comparing a null Integer
    // would fail on unboxing; the turn's message becomes the stored question.
    if (turn == null || turn.version() == null || turn.version() <= 0 || turn.operationId().isBlank()) {
      throw new IllegalArgumentException("clarification response identity is invalid");
    }
    return fromTurn(jobId, turn.operationId(), turn.version(), turn.message(), turn.code());
  }

  public void save(SharedPreferences prefs) {
    // apply() updates the in-memory preferences at once and writes them to disk asynchronously.
    prefs.edit().putString("clarify.jobId", jobId == null ? "" : jobId)
        .putString("clarify.operationId", operationId == null ? "" : operationId)
        .putInt("clarify.version", version)
        .putString("clarify.question", question == null ? "" : question)
        .putString("clarify.code", code == null ? "" : code).apply();
  }

  public static ClarifySession load(SharedPreferences prefs) {
    ClarifySession session = new ClarifySession();
    session.jobId = prefs.getString("clarify.jobId", "");
    session.operationId = prefs.getString("clarify.operationId", "");
    // A missing version reads as 0, which makes the loaded session inactive.
    session.version = prefs.getInt("clarify.version", 0);
    session.question = prefs.getString("clarify.question", "");
    session.code = prefs.getString("clarify.code", "");
    return session;
  }

  public static void clear(SharedPreferences prefs) {
    prefs.edit().remove("clarify.jobId").remove("clarify.operationId")
        .remove("clarify.version").remove("clarify.question").remove("clarify.actionId")
        .remove("clarify.draft").remove("clarify.code").apply();
  }
}
