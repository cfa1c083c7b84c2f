/*
 * Keeps one process-wide runtime for the signed-in account, holding the coordinator, the message
 * queue and the voice state. forAccount is synchronized and replaces the runtime whenever the
 * account changes, cancelling the old voice and closing the old queue first. The runtime also
 * records which operation versions already got a reply, so a pending clarification reply can be
 * suppressed while one was submitted or a message is in flight for its conversation.
 */
package com.cyrotor.secretary.assistant;

import android.content.Context;

import com.cyrotor.secretary.session.SessionStore;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Account-scoped process owner for the singleton conversation voice and queue. */
public final class ConversationRuntime {
  private static ConversationRuntime current;
  private final String account;
  /**
   * Keys look like "op1:3" (operation id, then version); they live only in memory and are lost
   * when the runtime is replaced.
   */
  private final Set<String> repliedOperationVersions = ConcurrentHashMap.newKeySet();
  public final AssistantCoordinator coordinator;
  public final ConversationMessageQueue queue;
  public final ConversationVoiceState voice = new ConversationVoiceState();

  private ConversationRuntime(Context context, SessionStore session) {
    account = session.accountId();
    coordinator = new AssistantCoordinator(context.getApplicationContext());
    // The queue uses scope "main" and starts with no listener; screens bind one later through
    // attach.
    queue = new ConversationMessageQueue(
        session, coordinator, session.api(), "main", null);
  }

  public static synchronized ConversationRuntime forAccount(Context context, SessionStore session) {
    if (current == null || !current.account.equals(session.accountId())) {
      if (current != null) {
        current.voice.cancel();
        current.queue.close();
      }
      current = new ConversationRuntime(context.getApplicationContext(), session);
    }
    return current;
  }

  /** Remembers that a reply was submitted for this operation version. */
  public void markPendingReplySubmitted(String operationId, Integer version) {
    String key = versionKey(operationId, version);
    if (!key.isBlank()) repliedOperationVersions.add(key);
  }

  public void unmarkPendingReplySubmitted(String operationId, Integer version) {
    String key = versionKey(operationId, version);
    if (!key.isBlank()) repliedOperationVersions.remove(key);
  }

  public boolean isPendingReplySuppressed(
      String operationId, Integer version, String conversationId) {
    String key = versionKey(operationId, version);
    // Suppression applies when a reply was already recorded for this exact version, or when the
    // queue still runs or holds a message for the conversation.
    if (!key.isBlank() && repliedOperationVersions.contains(key)) return true;
    return queue.hasInFlightForConversation(conversationId);
  }

  private static String versionKey(String operationId, Integer version) {
    // A blank id or a missing or non-positive version gives an empty key, which mark, unmark and
    // the check all ignore.
    if (operationId == null || operationId.isBlank() || version == null || version <= 0) {
      return "";
    }
    return operationId.trim() + ":" + version;
  }
}
