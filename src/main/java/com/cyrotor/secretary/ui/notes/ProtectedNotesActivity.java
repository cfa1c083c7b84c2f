/*
 * Shows a protected folder's notes in a secure window that starts locked. The verify button runs
 * NoteVerification on a shared pool; on success it creates a ProtectedNoteAccess that calls locked
 * when it closes, then loads notes through it. Background work goes through work, which records
 * the generation counter; locked increments that counter, so results or errors that arrive after a
 * lock are dropped. Child pages are opened with intents carried by the access so they can join the
 * same session. Locking from the menu, from a server locked error, from a stop with no session, or
 * from destroy all end in locked, which resets state and redraws the locked view.
 */
package com.cyrotor.secretary.ui.notes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SecretaryApp;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.dto.StickyNoteDto;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.ConfirmAction;
import com.cyrotor.secretary.ui.input.InputHistoryController;
import com.cyrotor.secretary.ui.life.LifeItemDetailActivity;
import com.cyrotor.secretary.ui.tools.ToolActionBar;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 受保护文件夹的 FLAG_SECURE 页面；默认锁定，验证后才显示笔记。 */
public final class ProtectedNotesActivity extends LockedActivity {
  /**
   * Static, so one pool serves every instance; the generation check keeps late results from
   * touching a locked page.
   */
  private static final ExecutorService io = Executors.newCachedThreadPool();
  private SessionStore session;
  private ApiClient api;
  private String folder;
  /**
   * Lock epoch: work captures it before a task, and the result is only applied if it has not
   * changed.
   */
  private volatile int generation;
  /**
   * Keeps a second tap from starting another verification while one is running.
   */
  private boolean verifying;
  private AlertDialog activeDialog;
  private NoteVerification verification;
  private View progress;
  private View toolbar;
  private LinearLayout rows;
  private EditText search;
  /**
   * The last snapshot copied from the access; paint filters it by the search text.
   */
  private List<StickyNoteDto> notes = Collections.emptyList();
  private ProtectedNoteAccess access;

  public static Intent intent(Context c, String folderId) {
    return new Intent(c, ProtectedNotesActivity.class).putExtra("folderId", folderId);
  }
  public static void open(Context c, String folderId) { c.startActivity(intent(c, folderId)); }

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    // Set before any content is inflated, so no frame of this page can be captured.
    getWindow().addFlags(
        android.view.WindowManager.LayoutParams.FLAG_SECURE);
    session = new SessionStore(this);
    if (!session.isLoggedIn()) { finish(); return; }
    folder = getIntent().getStringExtra("folderId");
    if (folder == null || folder.isBlank()) { finish(); return; }
    // Starts as the plain session client; after verification it is replaced by the access-bound
    // client.
    api = session.api();
    setContentView(R.layout.activity_life_page);
    LinearLayout root = findViewById(R.id.pageRoot);
    // Keeps the page's view subtree out of the parent's saved state, so no entered text comes back
    // after recreation.
    root.setSaveFromParentEnabled(false);
    root.setFocusableInTouchMode(true);
    root.requestFocus();
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
      Insets bars = ActionUi.safeInsets(insets);
      v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      return WindowInsetsCompat.CONSUMED;
    });
    ((TextView) findViewById(R.id.pageTitle)).setText(R.string.protected_note_title);
    ActionUi.icon(findViewById(R.id.backButton));
    findViewById(R.id.backButton).setOnClickListener(v -> finish());
    progress = findViewById(R.id.pageLoading);
    rows = findViewById(R.id.pageList);
    int gutter = getResources().getDimensionPixelSize(R.dimen.page_gutter);
    rows.setPadding(gutter, dp(4), gutter, dp(8));
    search = findViewById(R.id.searchInput);
    // The search query is kept out of input history, view state saving and autofill.
    InputHistoryController.markSensitive(search);
    search.setSaveEnabled(false);
    search.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    findViewById(R.id.searchBar).setVisibility(View.GONE);
    search.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
      @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
        // Only repaints while unlocked, because paint reveals the toolbar and the notes.
        if (access != null && access.valid()) paint();
      }
      @Override public void afterTextChanged(Editable s) {}
    });
    ImageButton create = ToolActionBar.icon(this, R.drawable.ic_add,
        getString(R.string.new_note), () -> {
      // carry adds the session handle so the editor can attach to this unlock.
      if (access != null && access.valid()) startActivity(access.carry(NoteEditorActivity.create(this, folder)));
    });
    ImageButton searchButton = ToolActionBar.icon(this, R.drawable.ic_notes_search,
        "搜索笔记", () -> {
      View bar = findViewById(R.id.searchBar);
      boolean opening = bar.getVisibility() != View.VISIBLE;
      bar.setVisibility(opening ? View.VISIBLE : View.GONE);
      search.setVisibility(opening ? View.VISIBLE : View.GONE);
      // Clearing the query on close fires the watcher, which repaints the full list.
      if (opening) search.requestFocus(); else search.setText("");
    });
    ImageButton management = ToolActionBar.icon(this, R.drawable.ic_tool_settings,
        getString(R.string.more), this::showMenu);
    LinearLayout tools = new LinearLayout(this);
    tools.setOrientation(LinearLayout.VERTICAL);
    root.addView(tools);
    ToolActionBar.append(tools, create, List.of(searchButton, management));
    toolbar = tools;
    lockedView();
  }

  private void lockedView() {
    rows.removeAllViews();
    toolbar.setVisibility(View.GONE);
    findViewById(R.id.searchBar).setVisibility(View.GONE);
    // The watcher fires here too, but access is null or invalid by then, so it does not repaint.
    search.setText("");
    TextView message = text(getString(R.string.protected_note_locked_title), 18);
    message.setPadding(0, dp(32), 0, dp(20));
    message.setGravity(Gravity.CENTER);
    rows.addView(message);
    rows.addView(button(getString(R.string.protected_note_verify), this::verify),
        new LinearLayout.LayoutParams(-1, dp(48)));
  }

  private void verify() {
    if (verifying) return;
    verifying = true;
    progress.setVisibility(View.VISIBLE);
    verification = new NoteVerification(this, session, io);
    verification.start(folder, new NoteVerification.Callback() {
      @Override public void verified(String token, long expires) {
        verifying = false;
        progress.setVisibility(View.INVISIBLE);
        // create also closes any other page's session; passing locked means this session's close
        // comes back into this page's reset.
        access = ProtectedNoteAccess.create(ProtectedNotesActivity.this,
            session, folder, token, expires, ProtectedNotesActivity.this::locked);
        api = access.api();
        load();
      }
      @Override public void failed(String message) {
        verifying = false;
        progress.setVisibility(View.INVISIBLE);
        // A blank message fails silently.
        if (!message.isBlank()) AppNotice.show(ProtectedNotesActivity.this, message, true);
      }
    });
  }

  @Override protected void onResume() {
    super.onResume();
    // Shows the cached snapshot right away, then refreshes it in the background.
    if (access != null && access.valid()) {
      notes = access.notes();
      paint();
      load();
    }
  }

  private void load() {
    // A local copy keeps the background task on this session even if the field is replaced
    // meanwhile.
    ProtectedNoteAccess session = access;
    if (session == null || !session.valid()) return;
    // refresh runs on the pool; the returned Runnable is applied on the UI thread by work.
    work(() -> { session.refresh(); return () -> { notes = session.notes(); paint(); }; }, null);
  }

  private void paint() {
    rows.removeAllViews();
    toolbar.setVisibility(View.VISIBLE);
    List<StickyNoteDto> visible = notes.stream()
        .filter(n -> NotesFragment.matches(n, search.getText().toString())).toList();
    if (visible.isEmpty()) {
      TextView empty = text(getString(R.string.protected_note_empty), 16);
      empty.setGravity(Gravity.CENTER);
      empty.setPadding(0, dp(32), 0, dp(32));
      empty.setTextColor(getColor(R.color.muted));
      rows.addView(empty);
    }
    for (StickyNoteDto note : visible) {
      rows.addView(NoteRow.create(rows, note, () -> {
        Intent i = new Intent(this, LifeItemDetailActivity.class)
            .putExtra("kind", "NOTE").putExtra("id", note.id());
        // Checks again at tap time, because the session may have lapsed since this row was
        // painted.
        if (access != null && access.valid()) startActivity(access.carry(i));
      }));
    }
  }

  private void showMenu() {
    ConfirmAction.menu(findViewById(R.id.toolActionBar),
        ConfirmAction.Action.of(getString(R.string.protected_note_info), ConfirmAction.Role.SECONDARY,
            () -> activeDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.protected_note_title)
                .setMessage(R.string.protected_note_info_body)
                .setPositiveButton("知道了", null).show()),
        ConfirmAction.Action.of("锁定", ConfirmAction.Role.SECONDARY, this::lock));
  }

  @FunctionalInterface private interface Task { Runnable run() throws Exception; }

  private void work(Task task, AlertDialog dialog) {
    // Captured on the UI thread before dispatch; a lock in the meantime makes both result paths
    // below return without touching the UI.
    int expected = generation;
    progress.setVisibility(View.VISIBLE);
    io.execute(() -> {
      try {
        Runnable update = task.run();
        runOnUiThread(() -> { if (expected != generation) return;
          progress.setVisibility(View.INVISIBLE); update.run(); });
      } catch (Exception error) {
        runOnUiThread(() -> {
          if (expected != generation) return;
          progress.setVisibility(View.INVISIBLE);
          // Re-enables the dialog's positive button so the user can retry after the failure.
          if (dialog != null) dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
          // This server code means the unlock is gone on the server side, so the page locks
          // locally and dismisses the dialog; the failure notice is shown in every case.
          if (error instanceof ApiClient.ApiErrorException stale
              && stale.code().equals("PROTECTED_NOTES_LOCKED")) {
            lock();
            if (dialog != null) dialog.dismiss();
          }
          AppNotice.show(this, SecretaryApp.failureCopy(error), true);
        });
      }
    });
  }

  private void lock() {
    // With a session, close reaches locked through its callback; without one, the reset runs
    // directly.
    if (access != null) access.close();
    else locked();
  }
  private void locked() {
    access = null;
    verifying = false;
    if (verification != null) verification.close();
    // Invalidates every task still in flight in work.
    generation++;
    notes = Collections.emptyList();
    api = session.api();
    if (activeDialog != null) { activeDialog.dismiss(); activeDialog = null; }
    // rows is null when onCreate finished early, so view updates are skipped.
    if (rows != null) {
      progress.setVisibility(View.INVISIBLE);
      lockedView();
    }
  }
  @Override protected void onStop() {
    // With a session, the access handles stops through its lifecycle listener. Without one, the
    // page resets unless verification reports that it is prompting, because its prompt can stop
    // this page.
    if (access == null && (verification == null || !verification.prompting())) locked();
    super.onStop();
  }
  /**
   * Locks before destruction, so the session and any pending verification are released.
   */
  @Override protected void onDestroy() { lock(); super.onDestroy(); }
  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // Every activity result is forwarded to the current verification.
    if (verification != null) verification.activityResult(request, result);
  }

  private TextView text(String value, int sp) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(sp);
    view.setTextColor(getColor(R.color.ink));
    return view;
  }
  private TextView button(String label, Runnable action) {
    TextView view = text(label, 16);
    view.setGravity(Gravity.CENTER);
    ActionUi.primary(view);
    view.setOnClickListener(v -> action.run());
    return view;
  }
  private int dp(int value) {
    // Converts dp to pixels with rounding; at density 2.5, dp(4) is 10.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
