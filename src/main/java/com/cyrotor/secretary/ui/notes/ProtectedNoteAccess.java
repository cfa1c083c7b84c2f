/*
 * Holds one in-process unlock of a protected folder. After verification, create closes any earlier
 * session, stores the new one in a static slot and tags intents with a random handle, so pages
 * opened with that handle can join through attach. Members share a cached note list and an API
 * client bound to the access token, and every read goes through valid(). The session watches every
 * activity's lifecycle and closes when a non-member starts, when no member is still started, when
 * the root is destroyed, or when the expiry timer fires. Closing empties the cache, runs each
 * member's locked callback and asks the server to lock the folder on a background thread.
 */
package com.cyrotor.secretary.ui.notes;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.dto.StickyNoteDto;
import com.cyrotor.secretary.session.SessionStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** 受保护笔记的进程内解锁会话，关闭时通知仍存活的页面并锁定文件夹。 */
public final class ProtectedNoteAccess implements Application.ActivityLifecycleCallbacks {
  /**
   * Intent extra whose value is the session handle; requested only checks that the key is present,
   * while attach also compares the value.
   */
  private static final String EXTRA = "verifiedNoteAccess";
  /**
   * The single live session; close clears it only while it still points at that instance.
   */
  private static ProtectedNoteAccess current;

  /**
   * Random per session, so intents carried by an earlier session fail the handle check in attach.
   */
  private final String handle = UUID.randomUUID().toString();
  private final Application app;
  private final Activity root;
  private final SessionStore session;
  private final String owner;
  private final String folder;
  private final ApiClient api;
  private final long expiresAt;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Identity-keyed, so each activity instance maps to the callback run when the session closes.
   */
  private final Map<Activity, Runnable> members = new IdentityHashMap<>();
  /**
   * Members that are currently between onStart and onStop; once this empties, the session closes.
   */
  private final Set<Activity> started = Collections.newSetFromMap(new IdentityHashMap<>());
  /**
   * An immutable snapshot that is replaced whole under the instance lock; volatile lets readers on
   * other threads see the latest list.
   */
  private volatile List<StickyNoteDto> notes = Collections.emptyList();
  private volatile boolean closed;

  private ProtectedNoteAccess(Activity root, SessionStore session, String folder,
      String token, long expiresAt, Runnable locked) {
    this.root = root;
    this.session = session;
    owner = session.accountId();
    this.folder = folder;
    api = session.api().withNoteAccess(token);
    this.expiresAt = expiresAt;
    app = root.getApplication();
    carry(root.getIntent());
    members.put(root, locked);
    // The root is already on screen when verification finishes, so it counts as started, and its
    // own onStop can later empty the set.
    started.add(root);
    app.registerActivityLifecycleCallbacks(this);
    // Schedules close for the expiry time; Math.max turns an expiry already in the past into a
    // zero delay. For example, an expiry 5000 ms away posts close 5000 ms from now.
    main.postDelayed(this::close, Math.max(0, expiresAt - System.currentTimeMillis()));
  }

  static ProtectedNoteAccess create(Activity root, SessionStore session, String folder,
      String token, long expiresAt, Runnable locked) {
    // Closing first locks the old session's pages and removes its timer and lifecycle listener
    // before the new session registers.
    if (current != null) current.close();
    current = new ProtectedNoteAccess(root, session, folder, token, expiresAt, locked);
    return current;
  }

  public static boolean requested(Intent intent) { return intent.hasExtra(EXTRA); }

  /** 仅绑定 Intent 携带的同一账户、同一处理器的未过期访问。 */
  public static ProtectedNoteAccess attach(Activity activity, Runnable locked) {
    // Reads the static slot once so the checks and the registration below act on the same
    // instance; the activity only enters started later, in onActivityStarted.
    ProtectedNoteAccess access = current;
    if (access == null || !access.valid()
        || !access.handle.equals(activity.getIntent().getStringExtra(EXTRA))) {
      return null;
    }
    access.members.put(activity, locked);
    activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
    return access;
  }

  public Intent carry(Intent intent) { return intent.putExtra(EXTRA, handle); }

  public boolean valid() {
    // Logging out or switching accounts makes this false without any call to close.
    return !closed && System.currentTimeMillis() < expiresAt
        && owner.equals(session.accountId());
  }

  public String folder() { return folder; }

  public ApiClient api() {
    // Throws instead of returning the token-bound client, so network work fails at once after the
    // session lapses.
    if (!valid()) throw new IllegalStateException("请重新验证设备");
    return api;
  }

  public List<StickyNoteDto> notes() { return valid() ? notes : Collections.emptyList(); }

  /**
   * Searches notes(), which is empty once the session is invalid; get() then throws
   * NoSuchElementException for any id.
   */
  public StickyNoteDto note(String id) { return notes().stream().filter(n -> n.id().equals(id)).findFirst().get(); }

  public void refresh() throws Exception {
    // The fetch runs outside the lock; rechecking valid() under the lock keeps a close that
    // happened mid-request from being undone.
    List<StickyNoteDto> result = api().protectedNotes(folder);
    synchronized (this) {
      if (valid()) notes = List.copyOf(result);
    }
  }

  public void save(String id, String title, String body) throws Exception {
    StickyNoteDto saved = api().saveProtectedNote(folder, id, title, body);
    synchronized (this) {
      if (!valid()) return;
      // The saved note goes first and the rest keep their order without the old copy; saving b in
      // [a, b, c] gives [b, a, c].
      List<StickyNoteDto> next = new ArrayList<>();
      next.add(saved);
      notes.stream().filter(n -> !n.id().equals(saved.id())).forEach(next::add);
      notes = List.copyOf(next);
    }
  }

  /**
   * Goes through notes(), so on a lapsed session this writes an empty list.
   */
  public synchronized void forget(String id) { notes = notes().stream().filter(n -> !n.id().equals(id)).toList(); }

  public void close() {
    synchronized (this) {
      // The flag is set under the lock, so only the first caller runs the teardown.
      if (closed) return;
      closed = true;
      notes = Collections.emptyList();
    }
    main.removeCallbacksAndMessages(null);
    app.unregisterActivityLifecycleCallbacks(this);
    if (current == this) current = null;
    // Callbacks are copied and both sets are cleared before they run, so lifecycle events or a
    // second close triggered by a callback find nothing left.
    List<Runnable> callbacks = new ArrayList<>(members.values());
    members.clear();
    started.clear();
    callbacks.forEach(Runnable::run);
    // The server lock runs on a common-pool thread, and its failures are dropped.
    CompletableFuture.runAsync(() -> {
      try {
        api.lockNotes(folder);
      } catch (Exception ignored) {
      } finally {
        api.withNoteAccess("");
      }
    });
  }

  @Override public void onActivityStarted(Activity activity) {
    // Starting any activity that is not a member, or starting one after the session lapsed, locks
    // the folder.
    if (valid() && members.containsKey(activity)) started.add(activity);
    else close();
  }
  @Override public void onActivityStopped(Activity activity) {
    started.remove(activity);
    // When the last started member stops, for example when the app goes to the background, the
    // session closes.
    if (started.isEmpty()) close();
  }
  @Override public void onActivityDestroyed(Activity activity) {
    members.remove(activity);
    started.remove(activity);
    // Destroying the root ends the session even if other members are still alive.
    if (activity == root) close();
  }
  @Override public void onActivityCreated(Activity activity, Bundle bundle) {}
  @Override public void onActivityResumed(Activity activity) {}
  @Override public void onActivityPaused(Activity activity) {}
  @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
}
