/*
 * Serializes user messages kept in a PendingMessageStore and hands them one at a time to
 * AssistantCoordinator.sendPending on a single worker thread. Queue state is changed on the main
 * looper; worker callbacks post back to it before touching the store or the listener. drain takes
 * the head message, marks it attempted and running, and once sendPending returns posts a reset
 * followed by the next drain; a busy coordinator or a refusing admission guard reschedules drain
 * after 500 ms. add, sendNow and stop steer the queue through urgentId and paused, and observers
 * keyed by owner are called on each change.
 */
package com.cyrotor.secretary.assistant;

import android.os.Handler;
import android.os.Looper;

import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.SyncWorker;
import com.cyrotor.secretary.reminder.FollowUpNotificationWorker;
import com.cyrotor.secretary.session.SessionStore;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Main-thread message queue; submissions run one at a time on a single worker. */
public final class ConversationMessageQueue implements AutoCloseable {
  public enum SendMode { QUEUED, IMMEDIATE }
  /**
   * Adds the start notice and interrupt failures to the coordinator's listener events.
   */
  public interface Listener extends AssistantCoordinator.Listener {
    void onStarted(String displayText);
    void onInterruptFailed();
  }

  private final Handler main = new Handler(Looper.getMainLooper());
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final SessionStore session;
  private final AssistantCoordinator coordinator;
  private final ApiClient api;
  private final PendingMessageStore store;
  /**
   * Keyed by owner, so observing again with the same owner replaces its callback.
   */
  private final Map<Object, Runnable> observers = new LinkedHashMap<>();
  /**
   * Observers are copied before the loop, so a callback may observe or unobserve without breaking
   * the iteration.
   */
  private final Runnable changed = () -> List.copyOf(observers.values()).forEach(Runnable::run);
  private Listener listener;
  private Object owner;
  private boolean closed;
  /**
   * True from the moment drain claims a message until the main-thread reset posted after
   * sendPending returns.
   */
  private boolean running;
  /**
   * Set by stop, by a failed run and by a failed priority interrupt; cleared by add and sendNow.
   * While it is set, drain does nothing and queued rows stop counting as in flight.
   */
  private boolean paused;
  /**
   * The id of the running message, which stays in the store until accepted; it is hidden from
   * messages() and can be neither edited nor promoted.
   */
  private String activeId = "";
  // Written from the worker thread when the running message's conversation is
  // resolved and read from the main thread.
  private volatile String activeConversationId = "";
  /**
   * The message promoted by IMMEDIATE or sendNow; cleared when it starts, when its interrupt
   * fails, or on stop.
   */
  private String urgentId = "";
  /**
   * The message the queue had claimed while the coordinator had not yet reported a task when stop
   * arrived; onAccepted interrupts it once it exists.
   */
  private String stoppedBeforeAcquisition = "";
  private BooleanSupplier admissionGuard = () -> true;
  private BooleanSupplier conversationVisible = () -> false;
  /**
   * A single Runnable instance lets removeCallbacks cancel earlier scheduled retries before a new
   * one is posted.
   */
  private final Runnable retryDrain = this::drain;

  public ConversationMessageQueue(SessionStore session, AssistantCoordinator coordinator, ApiClient api,
      String scope, Listener listener) {
    this.session = session;
    this.coordinator = coordinator;
    this.api = api;
    this.store = new PendingMessageStore(session, scope);
    this.listener = listener;
  }

  public void observe(Object owner, Runnable callback) {
    observers.put(owner, callback);
    // The callback runs at once, so a new observer starts from the current state.
    callback.run();
    // Retry draining shortly after a new observer attaches.
    main.postDelayed(retryDrain, 500L);
  }

  public void unobserve(Object owner) { observers.remove(owner); }

  /** Binds an owner's listener and guards to the shared queue. */
  public void attach(
      Object owner, Listener listener, BooleanSupplier admissionGuard, BooleanSupplier conversationVisible) {
    this.owner = owner;
    this.listener = listener;
    this.admissionGuard = admissionGuard;
    this.conversationVisible = conversationVisible;
  }

  /** Detaches only the currently attached owner; queued messages are kept. */
  public void detach(Object owner) {
    if (this.owner != owner) return;
    this.owner = null;
    listener = null;
    admissionGuard = () -> true;
    conversationVisible = () -> false;
  }

  /** Notifies observers and schedules an immediate drain attempt. */
  public void kick() {
    changed.run();
    main.removeCallbacks(retryDrain);
    main.post(retryDrain);
  }

  public List<PendingMessageStore.Message> messages() {
    return store.list().stream().filter(message -> !message.id().equals(activeId)).toList();
  }

  public boolean editable(String id) {
    // Only never-attempted messages are editable; a rejected submission resets attempted to false,
    // which makes the message editable again.
    return !id.equals(activeId)
        && store.list().stream().anyMatch(message -> message.id().equals(id) && !message.attempted());
  }

  public boolean canSendNow(String id) { return !id.equals(activeId); }

  public boolean processing() { return running || coordinator.isTaskRunning(); }
  public boolean paused() { return paused; }

  /** Whether a message for the conversation is running or still queued. */
  public boolean hasInFlightForConversation(String conversationId) {
    if (closed || conversationId == null || conversationId.isBlank()) return false;
    String target = conversationId.trim();
    // && binds tighter than ||: this is true if the queue's own running message belongs to the
    // conversation, or if the coordinator is running a task for it.
    if (running && target.equals(activeConversationId)
        || target.equals(coordinator.runningConversationId())) return true;
    return !paused && store.list().stream()
        .anyMatch(row -> target.equals(row.conversationId()));
  }

  /** Pauses the queue and interrupts the current task; queued items are kept. */
  public void stop() {
    // Interrupting now would find no coordinator task, so the message id is remembered and the
    // interrupt is repeated in onAccepted.
    if (running && !coordinator.isTaskRunning()) stoppedBeforeAcquisition = activeId;
    paused = true;
    urgentId = "";
    changed.run();
    interruptStoppedTask();
  }

  private void interruptStoppedTask() {
    coordinator.interruptCurrent(api,
        () -> main.post(changed),
        error -> main.post(() -> {
          if (listener != null) listener.onInterruptFailed();
          changed.run();
        }));
  }

  public void add(String text, String mode, String context) {
    add(text, mode, context, SendMode.QUEUED);
  }

  public void add(String text, String mode, String context, SendMode sendMode) {
    add(text, mode, context, session.ensureConversationId(), sendMode);
  }

  public void add(String text, String mode, String context, String conversationId, SendMode sendMode) {
    // The message is stored first, so it stays queued even if drain cannot start it now.
    PendingMessageStore.Message message = store.add(text, mode, context, conversationId);
    // The message is moved to the head and marked urgent so that, once the interrupt ends the
    // current task, drain starts this message next.
    if (sendMode == SendMode.IMMEDIATE) {
      store.first(message.id());
      urgentId = message.id();
      interruptForPriority();
    }
    paused = false;
    drain();
    changed.run();
    session.notifyBusinessChange();
  }

  public void edit(String id, String text) {
    if (!editable(id)) return;
    store.edit(id, text);
    changed.run();
  }

  public void remove(String id) {
    if (!editable(id)) return;
    store.remove(id);
    changed.run();
  }

  /** Moves a message to the head of the queue and interrupts the current task. */
  public void sendNow(String id) {
    if (!canSendNow(id)) return;
    store.first(id);
    urgentId = id;
    paused = false;
    interruptForPriority();
    changed.run();
    drain();
  }

  private void interruptForPriority() {
    String requested = urgentId;
    // There is nothing to interrupt when no message was promoted or when the promoted message is
    // already the running one.
    if (requested.isBlank() || requested.equals(activeId)) return;
    coordinator.interruptCurrent(api,
        error -> main.post(() -> {
          // Results of a stale request are ignored. On failure the promotion is dropped and the
          // queue is paused until the next add or sendNow.
          if (closed || !requested.equals(urgentId)) return;
          urgentId = "";
          paused = true;
          if (listener != null) listener.onInterruptFailed();
          changed.run();
        }));
  }

  private void drain() {
    if (closed || running || paused || store.list().isEmpty()) return;
    // Retry later while another task is running or admission is refused.
    if (coordinator.isTaskRunning() || !admissionGuard.getAsBoolean()) {
      main.removeCallbacks(retryDrain);
      main.postDelayed(retryDrain, 500L);
      return;
    }
    // This is the store's head, which store.first may have reordered.
    PendingMessageStore.Message message = store.list().get(0);
    activeId = message.id();
    activeConversationId = message.conversationId() == null ? "" : message.conversationId();
    if (activeId.equals(urgentId)) urgentId = "";
    running = true;
    // The message is marked attempted before sending, so edit and remove refuse it from now on.
    store.attempted(activeId, true);
    changed.run();
    // Starts as the submitted conversation and is replaced once the backend resolves one;
    // visible() compares it with the session's current conversation.
    AtomicReference<String> conversation = new AtomicReference<>(message.conversationId());
    // The account is captured at submission, so business-change notices and worker requests fire
    // only if the same account is still signed in.
    String submittedAccount = session.accountId();
    // Only report the start when the message belongs to the current conversation.
    if (listener != null && session.conversationId().equals(conversation.get())) {
      listener.onStarted(message.text());
    }
    // The reset at the end is posted only after sendPending returns on this worker.
    worker.execute(() -> {
      coordinator.sendPending(api, message, new AssistantCoordinator.Listener() {
        @Override public void onConversationResolved(String submitted, String resolved) {
          if (resolved == null || resolved.isBlank()) return;
          conversation.set(resolved);
          activeConversationId = resolved;
          main.post(() -> {
            // Queued rows follow the resolved id, so hasInFlightForConversation still matches
            // them.
            store.rebindConversation(submitted, resolved);
            changed.run();
          });
        }

        private boolean visible() {
          return !closed && listener != null
              && session.conversationId().equals(conversation.get());
        }

        @Override public void onSubmissionRejected() {
          main.post(() -> {
            // A rejected message goes back to unattempted and stays queued and editable.
            store.attempted(message.id(), false);
            if (submittedAccount.equals(session.accountId())) session.notifyBusinessChange();
            changed.run();
          });
        }

        @Override public void onAccepted(String jobId) {
          main.post(() -> {
            // The accepted message leaves the store. Any stop that arrived before the task
            // existed, or any pending priority request, is then sent as an interrupt.
            store.remove(message.id());
            if (submittedAccount.equals(session.accountId())) {
              session.notifyBusinessChange();
              FollowUpNotificationWorker.request(coordinator.appContext());
            }
            if (message.id().equals(stoppedBeforeAcquisition)) {
              // A stop arrived before the task was acquired; interrupt it now.
              stoppedBeforeAcquisition = "";
              interruptStoppedTask();
            } else {
              interruptForPriority();
            }
            changed.run();
          });
        }
        @Override public void onProgress(String message) {
          main.post(() -> { if (visible()) listener.onProgress(message); });
        }
        @Override public void onProcess(List<ProcessStep> entries, boolean finished) {
          main.post(() -> { if (visible()) listener.onProcess(entries, finished); });
        }
        @Override public void onProcessDelta(int round, String field, String fragment) {
          main.post(() -> { if (visible()) listener.onProcessDelta(round, field, fragment); });
        }
        @Override public void onCompleted(String result) {
          // lastResult is read on the worker thread before posting, pairing it with this
          // completion.
          AssistantOperationResult operationResult = coordinator.lastResult();
          main.post(() -> {
            if (submittedAccount.equals(session.accountId())) {
              session.notifyBusinessChange();
              SyncWorker.enqueue(coordinator.appContext());
            }
            // A system notification is shown whenever the result is not on screen: either the
            // conversation view is hidden or the session has moved to another conversation.
            if (!closed && (!conversationVisible.getAsBoolean() || !visible())) {
              AssistantResultNotifications.show(coordinator.appContext(), submittedAccount,
                  operationResult);
            }
            if (visible()) listener.onCompleted(result);
          });
        }
        @Override public void onFailed(String message, boolean retryable) {
          onFailed(message, retryable, "");
        }
        @Override public void onFailed(String message, boolean retryable, String errorCode) {
          // Pause only when no result was produced and no message is waiting to jump ahead.
          boolean retryablePrefix = coordinator.lastResult() == null;
          AssistantOperationResult operationResult = coordinator.lastResult();
          main.post(() -> {
            paused = retryablePrefix && urgentId.isBlank();
            if (submittedAccount.equals(session.accountId())) session.notifyBusinessChange();
            if (!closed && (!conversationVisible.getAsBoolean() || !visible())) {
              AssistantResultNotifications.show(coordinator.appContext(), submittedAccount,
                  operationResult);
            }
            if (visible()) listener.onFailed(message, retryable, errorCode);
          });
        }
      });
      main.post(() -> {
        // The reset runs on the main thread, and drain then picks the next head unless the queue
        // is paused or closed.
        if (message.id().equals(stoppedBeforeAcquisition)) stoppedBeforeAcquisition = "";
        running = false;
        activeId = "";
        activeConversationId = "";
        changed.run();
        drain();
      });
    });
  }

  @Override public void close() {
    // Closing stops further drains and listener calls and interrupts the worker; stored messages
    // remain in the store.
    closed = true;
    main.removeCallbacks(retryDrain);
    observers.clear();
    worker.shutdownNow();
  }
}
