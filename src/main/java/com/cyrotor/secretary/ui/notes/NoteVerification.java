/*
 * Runs device verification for a note folder. Without a usable device lock, it shows a dialog that
 * links to security settings and reports failure when the dialog is dismissed. Otherwise it
 * fetches a challenge on the io executor, has the user sign its payload with a per-account device
 * key, and then sends the signature on io to unlock notes. Results reach the Callback on the UI
 * thread. The closed flag set by close() silences every later delivery.
 */
package com.cyrotor.secretary.ui.notes;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.cyrotor.secretary.SecretaryApp;
import com.cyrotor.secretary.session.AppLock;
import com.cyrotor.secretary.session.NoteDeviceKey;
import com.cyrotor.secretary.session.SessionStore;

import java.time.Instant;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/** Signs a server challenge with the device key after the user verifies, then exchanges it for a note token. */
public final class NoteVerification {

  public interface Callback {
    void verified(String token, long expiresAtMillis);

    void failed(String message);
  }

  private final Activity activity;
  private final SessionStore session;
  private final Executor io;
  private NoteDeviceKey key;
  private AlertDialog setup;
  /**
   * True while the key's prompt is outstanding; set just before authenticate and cleared in either
   * key callback.
   */
  private boolean prompting;
  private boolean closed;

  public NoteVerification(Activity activity, SessionStore session, Executor io) {
    this.activity = activity;
    this.session = session;
    this.io = io;
  }

  /**
   * Each call replaces the key, so activityResult and close act only on the latest one.
   */
  public void start(String folder, Callback callback) {
    if (!AppLock.available(activity)) {
      setup =
          new AlertDialog.Builder(activity)
              .setTitle("设置设备验证")
              .setMessage("请先设置手机锁屏密码，再验证身份。")
              .setNegativeButton("取消", null)
              .setPositiveButton(
                  "去设置",
                  (dialog, which) ->
                      activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS)))
              .create();
      // Cancel, back and the settings button all end here as a failure with an empty message;
      // close() sets closed first, so its own dismiss reports nothing.
      setup.setOnDismissListener(dialog -> { if (!closed) callback.failed(""); });
      setup.show();
      return;
    }
    key = new NoteDeviceKey(session.accountId());
    io.execute(
        () -> {
          try {
            // The key's prepare() result goes with the request; the challenge's payload is signed
            // and its id is sent back when unlocking.
            JSONObject challenge = session.api().noteDeviceChallenge(folder, key.prepare());
            activity.runOnUiThread(
                () -> {
                  // The challenge may arrive after close(); no prompt is shown then.
                  if (closed) return;
                  prompting = true;
                  key.authenticate(
                      activity,
                      challenge.optString("payload"),
                      new NoteDeviceKey.Callback() {
                        @Override
                        public void verified(String signature) {
                          prompting = false;
                          // The session is marked unlocked once a signature exists, before the
                          // server has accepted it.
                          session.markUnlocked();
                          io.execute(
                              () -> {
                                try {
                                  JSONObject unlock =
                                      session.api()
                                          .unlockNotes(
                                              folder, challenge.optString("id"), signature);
                                  String token = unlock.getString("token");
                                  // A missing expiresAt gives an empty string, which Instant.parse
                                  // rejects, so the flow fails like a network error.
                                  long expiresAt =
                                      Instant.parse(unlock.optString("expiresAt")).toEpochMilli();
                                  activity.runOnUiThread(
                                      () -> {
                                        // A token granted after close() has no receiver, so it is
                                        // locked again.
                                        if (closed) {
                                          revoke(folder, token);
                                          return;
                                        }
                                        callback.verified(token, expiresAt);
                                      });
                                } catch (Exception error) {
                                  fail(callback, error);
                                }
                              });
                        }

                        @Override
                        public void failed(String message) {
                          prompting = false;
                          if (!closed) callback.failed(message);
                        }
                      });
                });
          } catch (Exception error) {
            fail(callback, error);
          }
        });
  }

  /**
   * Called from io threads; it hops to the UI thread and turns the exception into user-facing
   * text.
   */
  private void fail(Callback callback, Exception error) {
    activity.runOnUiThread(
        () -> { if (!closed) callback.failed(SecretaryApp.failureCopy(error)); });
  }

  private void revoke(String folder, String token) {
    io.execute(
        () -> {
          try {
            session.api().withNoteAccess(token).lockNotes(folder);
          } catch (Exception ignored) {
            // Best-effort revoke; failures are ignored.
          }
        });
  }

  public boolean prompting() {
    return prompting;
  }

  /**
   * Before start() creates a key, results are dropped.
   */
  public void activityResult(int request, int result) {
    if (key != null) key.activityResult(request, result);
  }

  /**
   * closed is set first so the dismiss listener and pending UI-thread posts see it.
   */
  public void close() {
    closed = true;
    if (key != null) key.cancel();
    if (setup != null) setup.dismiss();
  }
}
