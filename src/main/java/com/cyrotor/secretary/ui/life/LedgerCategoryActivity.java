/*
 * Full-page list of ledger categories for one entry type, where the user picks a category,
 * reorders, adds, renames or deletes. The list is always drawn from LedgerLocalStore. load renders
 * the cached copy first, then fetches from the server on a single background thread and hands the
 * result to the store. Saves and deletes also run on that thread and post back to the UI, where
 * active() and loadVersion discard results that arrive too late. The picked category name goes
 * back to the caller through setResult under EXTRA_CATEGORY, with "" meaning none.
 */
package com.cyrotor.secretary.ui.life;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.data.LedgerSyncWorker;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.ApiErrorMessages;
import com.cyrotor.secretary.session.LedgerLocalStore;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.ConfirmAction;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Full-page editor for ledger category order and custom categories. */
public final class LedgerCategoryActivity extends LedgerSubpageActivity {
  static final String EXTRA_CATEGORY = "category";

  /**
   * A single thread runs server calls one at a time, in the order they were submitted.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  private SessionStore session;
  private LedgerLocalStore localStore;
  private String type;
  private String selected;
  private LedgerCategoryList list;
  private LinearLayout editor;
  private EditText nameInput;
  private ImageButton save;
  private ApiClient.LedgerCategory editing;
  private boolean saving;
  /**
   * Bumped by each load and each local reorder. A background fetch renders only if the value it
   * captured still matches, so a stale fetch cannot redraw over a newer list.
   */
  private int loadVersion;
  /**
   * Records that select ran, so a recreated activity calls select again and sets its result anew.
   * Without it, the new instance would finish without a result.
   */
  private boolean selectionChanged;

  static Intent intent(Context context, String type, String selected) {
    return new Intent(context, LedgerCategoryActivity.class)
        .putExtra("type", type)
        .putExtra(EXTRA_CATEGORY, selected);
  }

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    session = new SessionStore(this);
    if (!session.isLoggedIn()) {
      finish();
      return;
    }
    localStore = new LedgerLocalStore(session);
    // Any value other than exactly "INCOME", null included, is treated as EXPENSE.
    type = "INCOME".equals(getIntent().getStringExtra("type")) ? "INCOME" : "EXPENSE";
    var initial = getIntent().getStringExtra(EXTRA_CATEGORY);
    // A saved selection wins over the intent extra. Null becomes "" so later name comparisons
    // never meet null.
    selected = state == null ? initial : state.getString(EXTRA_CATEGORY, initial);
    if (selected == null) selected = "";
    if (state != null && state.getBoolean("selectionChanged")) select(selected);
    setupPage(
        "INCOME".equals(type)
            ? R.string.ledger_category_income
            : R.string.ledger_category_spending);
    var add = findViewById(R.id.ledgerPageAction);
    add.setVisibility(View.VISIBLE);
    add.setContentDescription(getString(R.string.ledger_category_add));
    add.setOnClickListener(v -> edit(null));

    var content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(20), dp(12), dp(20), dp(12));
    var hint = new TextView(this);
    hint.setText(R.string.ledger_category_sort_hint);
    hint.setTextSize(13);
    hint.setTextColor(getColor(R.color.muted));
    hint.setPadding(0, dp(8), 0, dp(12));
    content.addView(hint);

    editor = new LinearLayout(this);
    editor.setGravity(Gravity.CENTER_VERTICAL);
    editor.setVisibility(View.GONE);
    nameInput = (EditText) getLayoutInflater().inflate(R.layout.input_note, editor, false);
    nameInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
    nameInput.setSingleLine(true);
    nameInput.setGravity(Gravity.CENTER_VERTICAL);
    nameInput.setImeOptions(EditorInfo.IME_ACTION_NONE);
    nameInput.setHint(R.string.ledger_category_name);
    nameInput.setContentDescription(getString(R.string.ledger_category_name));
    nameInput.setPadding(dp(12), 0, dp(12), 0);
    editor.addView(nameInput, new LinearLayout.LayoutParams(0, dp(48), 1));
    var cancel = new ImageButton(this);
    cancel.setImageResource(R.drawable.ic_close);
    cancel.setContentDescription(getString(R.string.cancel_sheet));
    ActionUi.icon(cancel);
    cancel.setOnClickListener(v -> {
      // Cancel is ignored while a save is in flight, because the pending result still needs the
      // editor.
      if (!saving) closeEditor();
    });
    editor.addView(cancel, new LinearLayout.LayoutParams(dp(48), dp(48)));
    save = new ImageButton(this);
    save.setImageResource(R.drawable.ic_check);
    save.setContentDescription(getString(R.string.save));
    ActionUi.icon(save);
    save.setOnClickListener(v -> saveCategory());
    editor.addView(save, new LinearLayout.LayoutParams(dp(48), dp(48)));
    content.addView(editor, new LinearLayout.LayoutParams(-1, -2));

    // The store applies the new order. loadVersion is bumped so an in-flight fetch cannot redraw
    // the old order. A sync is requested only if the order actually changed.
    list = new LedgerCategoryList(this, 1,
        ids -> {
          var changed = localStore.reorderCategories(type, ids);
          loadVersion++;
          render(localStore.categories());
          if (changed) LedgerSyncWorker.request(this);
        });
    var divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
    divider.setDrawable(getDrawable(R.drawable.row_divider));
    list.addItemDecoration(divider);
    content.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
    body().addView(content, new android.widget.FrameLayout.LayoutParams(-1, -1));
    load();
    // An empty editId means a new category was being added. If the edited category no longer
    // exists locally, the editor stays closed. The saved text is set after edit(), which would
    // otherwise fill in the stored name.
    if (state != null && state.containsKey("editName")) {
      var editingId = state.getString("editId", "");
      var restored = localStore.categories().stream()
          .filter(category -> category.id().equals(editingId)).findFirst().orElse(null);
      if (editingId.isEmpty() || restored != null) {
        edit(restored);
        nameInput.setText(state.getString("editName"));
        nameInput.setSelection(nameInput.length());
      }
    }
  }

  @Override protected void onSaveInstanceState(Bundle state) {
    state.putString(EXTRA_CATEGORY, selected);
    state.putBoolean("selectionChanged", selectionChanged);
    // editor is null when onCreate finished early for a logged-out session.
    if (editor != null && editor.getVisibility() == View.VISIBLE) {
      state.putString("editName", nameInput.getText().toString());
      state.putString("editId", editing == null ? "" : editing.id());
    }
    super.onSaveInstanceState(state);
  }

  /**
   * Shutdown lets already queued tasks finish. Their UI posts check active() before touching
   * views.
   */
  @Override protected void onDestroy() {
    io.shutdown();
    super.onDestroy();
  }

  private boolean active() {
    return !isFinishing() && !isDestroyed();
  }

  private void load() {
    // The store revision read before the request is passed with the server list to
    // categoriesIfUnchanged, pairing the fetch with the state it started from.
    var version = ++loadVersion;
    var baseline = localStore.categoryRevision();
    render(localStore.categories());
    io.execute(() -> {
      try {
        var saved = session.api().ledgerCategories();
        localStore.categoriesIfUnchanged(saved, baseline);
        runOnUiThread(() -> {
          // The result is dropped if the activity is ending or a newer load or reorder has
          // happened since.
          if (!active() || version != loadVersion) return;
          render(localStore.categories());
        });
      } catch (Exception error) {
        runOnUiThread(() -> {
          if (active() && version == loadVersion) {
            AppNotice.show(this, ApiErrorMessages.resolve(this, error), true);
          }
        });
      }
    });
  }

  /**
   * Only categories of this page's type are shown. Delete goes through a destructive confirmation
   * carrying a removal hint.
   */
  private void render(List<ApiClient.LedgerCategory> saved) {
    list.submit(saved.stream().filter(category -> type.equals(category.entryType())).toList(),
        selected, this::choose, (anchor, category) -> ConfirmAction.menu(anchor,
            ConfirmAction.Action.of(
                getString(R.string.edit), ConfirmAction.Role.SECONDARY,
                () -> edit(category)),
            ConfirmAction.Action.of(
                getString(R.string.delete), ConfirmAction.Role.DESTRUCTIVE,
                getString(R.string.ledger_category_remove_hint),
                () -> delete(category))));
  }

  /**
   * The result is set immediately, so leaving the page in any way returns the latest selection.
   */
  private void select(String category) {
    selected = category;
    selectionChanged = true;
    setResult(RESULT_OK, new Intent().putExtra(EXTRA_CATEGORY, category));
  }

  private void choose(String category) {
    // Row taps are ignored while the editor is open.
    if (editor.getVisibility() == View.VISIBLE) return;
    select(category);
    finish();
  }

  private void delete(ApiClient.LedgerCategory category) {
    io.execute(() -> {
      try {
        session.api().deleteLedgerCategory(category.id());
        localStore.categoryChanged(category.id(), null);
        runOnUiThread(() -> {
          if (!active()) return;
          // Selection is tracked by name, so it is cleared only when the deleted category's name
          // matches.
          if (category.name().equals(selected)) select("");
          load();
        });
      } catch (Exception error) {
        runOnUiThread(() -> {
          if (active()) {
            AppNotice.show(this, ApiErrorMessages.resolve(this, error), true);
          }
        });
      }
    });
  }

  private void edit(ApiClient.LedgerCategory category) {
    // If the editor is already open, this only refocuses it and keeps the current text and target.
    // Switching to another category requires cancelling first.
    if (editor.getVisibility() == View.GONE) {
      editing = category;
      nameInput.setText(category == null ? "" : category.name());
      nameInput.setSelection(nameInput.length());
      editor.setVisibility(View.VISIBLE);
    }
    nameInput.requestFocus();
    // Posted so the keyboard request runs after the editor becomes visible and focused.
    nameInput.post(() -> getSystemService(InputMethodManager.class)
        .showSoftInput(nameInput, InputMethodManager.SHOW_IMPLICIT));
  }

  private void closeEditor() {
    var imm = getSystemService(InputMethodManager.class);
    imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
    nameInput.clearFocus();
    nameInput.setError(null);
    editor.setVisibility(View.GONE);
    editing = null;
  }

  private void saveCategory() {
    if (saving) return;
    var name = nameInput.getText().toString().trim();
    // The name is trimmed; a blank one shows an error without calling the server.
    if (name.isBlank()) {
      nameInput.setError(getString(R.string.please_fill));
      return;
    }
    // Captured because closeEditor clears editing before the background result is applied.
    var original = editing;
    saving = true;
    save.setEnabled(false);
    io.execute(() -> {
      try {
        var saved = session.api()
            .saveLedgerCategory(original == null ? null : original.id(), type, name);
        localStore.categoryChanged(saved.id(), saved);
        runOnUiThread(() -> {
          if (!active()) return;
          saving = false;
          save.setEnabled(true);
          closeEditor();
          // A new category becomes the selection. Renaming the selected category moves the
          // selection to its new name, since selection is by name.
          if (original == null || original.name().equals(selected)) {
            select(saved.name());
          }
          load();
          // load renders the store synchronously, so the new row is already counted and is the one
          // scrolled to.
          if (original == null) list.scrollToPosition(list.rowCount() - 1);
        });
      } catch (Exception error) {
        runOnUiThread(() -> {
          if (!active()) return;
          saving = false;
          save.setEnabled(true);
          // On failure the editor stays open with its text, so the user can retry.
          nameInput.setError(ApiErrorMessages.resolve(this, error));
        });
      }
    });
  }
}
