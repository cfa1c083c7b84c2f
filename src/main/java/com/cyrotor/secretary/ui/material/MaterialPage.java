/*
 * Shows the account's materials and material tasks, optionally narrowed by a related type and id
 * from the launching intent, and lets the user search them, import new ones from files, text or
 * links, and delete them singly or in bulk. Network and file work runs on one background executor.
 * Results come back through runOnUiThread, where they are dropped if the page is finishing or a
 * newer load has started. A cached snapshot is drawn first, then replaced by fresh API results.
 * File uploads run one at a time from a queue, failed ones persist as retryable rows, and
 * unfinished tasks are polled until they end.
 */
package com.cyrotor.secretary.ui.material;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.dto.MaterialDto;
import com.cyrotor.secretary.network.dto.MaterialTaskDto;
import com.cyrotor.secretary.session.PendingToolInputStore;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.session.ToolLocalStore;
import com.cyrotor.secretary.speech.RealtimeVoiceController;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.ConfirmAction;
import com.cyrotor.secretary.ui.DisplayText;
import com.cyrotor.secretary.ui.ExternalActivity;
import com.cyrotor.secretary.ui.FailureRow;
import com.cyrotor.secretary.ui.home.PageRefreshGate;
import com.cyrotor.secretary.ui.home.PageSnapshotKeys;
import com.cyrotor.secretary.ui.input.InputHistoryController;
import com.cyrotor.secretary.ui.settings.QuotaUpgradePrompt;
import com.cyrotor.secretary.ui.tools.ToolActionBar;
import com.cyrotor.secretary.ui.tools.ToolFormSheet;
import com.cyrotor.secretary.ui.tools.ToolHelp;
import com.cyrotor.secretary.ui.tools.ToolPage;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MaterialPage extends ToolPage {
  /**
   * Request codes let onActivityResult tell a document-picker result apart from the detail
   * screen's result, which can report a deleted material.
   */
  private static final int PICK_FILE = 91;
  private static final int MATERIAL_DETAIL = 92;
  /**
   * A single thread runs loads, uploads, deletes and task polls strictly one after another, so a
   * slow upload delays the next list refresh. onDestroy shuts it down.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * Runs the 300 ms search debounce and the 700 ms task-poll delays on the UI thread. onDestroy
   * clears everything posted here.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * load asks this gate through begin before each refresh and returns early when begin refuses.
   * The gate is also told about successes, failures, restored snapshots and cancellations.
   */
  private final PageRefreshGate refreshGate = new PageRefreshGate();
  /**
   * Every load and every task-record removal increments this counter. A background result is
   * applied only if its captured value still equals the current one, so older responses are
   * discarded.
   */
  private final AtomicInteger loadGeneration = new AtomicInteger();
  private SessionStore session;
  private PendingToolInputStore pendingInputs;
  /**
   * The materials and tasks last drawn. They are always replaced with new lists, either fetched
   * ones or filtered copies after deletions, and never changed in place.
   */
  private List<MaterialDto> materialValues = List.of();
  private List<MaterialTaskDto> taskValues = List.of();
  /**
   * renderedQuery is the trimmed search text that materialValues belongs to. relatedType and
   * relatedId come from the intent, are passed to every list and create call, and form part of the
   * snapshot and pending-import keys.
   */
  private String renderedQuery = "", relatedType, relatedId;
  private InputHistoryController inputHistory;
  private RealtimeVoiceController searchVoice;
  /**
   * The debounced load for the latest search text. It is kept so the next keystroke can cancel it.
   */
  private Runnable pendingSearch;
  /**
   * taskTargetHandled stops a materialTaskId extra from being opened twice. hasRenderedContent
   * means the list currently shows real data for renderedQuery, either restored or fetched.
   */
  private boolean searchOpen, taskTargetHandled, hasRenderedContent;
  private ImageButton searchAction;
  /**
   * Ids of tasks being polled. add returns false for an id already present, so each task has at
   * most one poll chain.
   */
  private final Set<String> pendingTasks = ConcurrentHashMap.newKeySet();
  /**
   * URIs waiting to be uploaded. startNextSharedFile takes one at a time and only when no upload
   * is in flight.
   */
  private final ArrayDeque<Uri> pendingSharedFiles = new ArrayDeque<>();
  /**
   * resumedOnce skips the first onResume, because onCreate has already started a load.
   */
  private boolean sharedUploadInFlight, resumedOnce;
  private Uri activeUploadUri;
  /**
   * Request id of the upload in progress or about to start. A retry or a saved instance state
   * presets it so the same id is sent again. Otherwise a new UUID is generated.
   */
  private String activeUploadRequestId = "";
  /**
   * Failed or interrupted uploads keyed by request id, in insertion order. They are persisted
   * through pendingInputs so they survive restarts and show as retryable rows.
   */
  private final Map<String, PendingImport> unfinishedImports = new LinkedHashMap<>();
  /**
   * bulkDeleting acts as a busy lock for both material deletion and task-record removal. While it
   * is set, loads are skipped and row and selection controls are disabled.
   */
  private boolean selectionMode, bulkDeleting;
  private final Set<String> selectedMaterialIds = new LinkedHashSet<>();
  /**
   * Ids reported deleted, from bulk deletes or from the detail screen. They are kept across
   * recreation through the saved instance state.
   */
  private final Set<String> deletedMaterialIds = new LinkedHashSet<>();
  /**
   * Enabled only during selection mode or a delete, so system back leaves selection mode. During a
   * delete, back does nothing because exitSelectionMode returns early.
   */
  private OnBackPressedCallback selectionBackCallback;

  public MaterialPage(AppCompatActivity activity, Fragment fragment, Intent intent) { super(activity, fragment, intent); }

  public static void open(Context context) {
    context.startActivity(new Intent(context, MaterialActivity.class));
  }

  /**
   * The extras added here are read back in onCreate to limit listing and imports to one related
   * record.
   */
  public static void openRelated(Context context, String relatedType, String relatedId) {
    context.startActivity(new Intent(context, MaterialActivity.class)
        .putExtra("relatedType", relatedType)
        .putExtra("relatedId", relatedId));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    session = new SessionStore(activity);
    // The related fields must be set before restoreUnfinishedImports, because its storage key is
    // built by snapshotKey from them.
    relatedType = getIntent().getStringExtra("relatedType");
    relatedId = getIntent().getStringExtra("relatedId");
    // A logged-out session closes the page before any layout or network work.
    if (!session.isLoggedIn()) { finish(); return; }
    pendingInputs = new PendingToolInputStore(session);
    restoreUnfinishedImports();
    // Restores per-instance state: whether the task target was already opened, the upload request
    // id, queued file URIs (the interrupted upload first) and deleted ids.
    if (savedInstanceState != null) {
      taskTargetHandled = savedInstanceState.getBoolean("materialTaskTargetHandled");
      activeUploadRequestId = savedInstanceState.getString("activeMaterialUploadRequestId", "");
      ArrayList<Uri> queued = savedInstanceState.getParcelableArrayList("queuedMaterialFiles");
      if (queued != null) pendingSharedFiles.addAll(queued);
      ArrayList<String> deleted = savedInstanceState.getStringArrayList("deletedMaterialIds");
      if (deleted != null) deletedMaterialIds.addAll(deleted);
    }
    setContentView(R.layout.activity_material);
    // Any business write reported by the session triggers a reload for the current search text,
    // deferred until the refresh in progress finishes.
    session.observeBusinessWrites(this, () -> refreshGate.afterCurrentRefresh(() -> load(currentQuery())));
    applyPageInsets(findViewById(R.id.materialRoot));
    inputHistory = InputHistoryController.attach(activity);
    ActionUi.icon(findViewById(R.id.backButton));
    ActionUi.headerIcon(findViewById(R.id.importButton), R.drawable.ic_add, R.string.material_import_action);
    ActionUi.text(findViewById(R.id.materialSelectAll));
    ActionUi.danger(findViewById(R.id.materialDeleteSelected));
    // The header back button first leaves selection mode and only closes the page when no
    // selection is active.
    findViewById(R.id.backButton).setOnClickListener(view -> {
      if (selectionMode) exitSelectionMode();
      else finish();
    });
    findViewById(R.id.importButton).setOnClickListener(view -> showImportForm(ImportMode.FILE, ""));
    findViewById(R.id.materialSelectAll).setOnClickListener(view -> toggleSelectAll());
    findViewById(R.id.materialDeleteSelected).setOnClickListener(view -> confirmDeleteSelected());
    // The callback starts disabled. updateSelectionControls enables it whenever selection mode or
    // a delete is active.
    selectionBackCallback = new OnBackPressedCallback(false) {
      @Override public void handleOnBackPressed() { exitSelectionMode(); }
    };
    getOnBackPressedDispatcher().addCallback(this, selectionBackCallback);
    // Selection is restored only when it was saved as active. onSaveInstanceState never saves it
    // as active during a delete.
    selectionMode = savedInstanceState != null
            && savedInstanceState.getBoolean("materialSelectionMode");
    if (selectionMode) {
      ArrayList<String> saved = savedInstanceState.getStringArrayList("selectedMaterialIds");
      if (saved != null) selectedMaterialIds.addAll(saved);
    }
    EditText search = findViewById(R.id.materialSearch);
    // On a fresh start the query is empty and the search bar is hidden. After recreation, a
    // missing materialSearchOpen flag falls back to whether the saved query is non-blank.
    String initialQuery = savedInstanceState == null
        ? "" : savedInstanceState.getString("materialQuery", "");
    searchOpen = savedInstanceState != null
        && savedInstanceState.getBoolean("materialSearchOpen", !initialQuery.isBlank());
    findViewById(R.id.materialSearchBar).setVisibility(searchOpen ? View.VISIBLE : View.GONE);
    // The text is set before the watcher is attached, so restoring the query does not schedule a
    // debounced load on top of the one at the end of onCreate.
    search.setText(initialQuery);
    inputHistory.bind(search);
    search.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) { }
      @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
        // Each keystroke cancels the previous pending load and schedules a new one 300 ms later.
        // Typing three letters quickly produces a single load of the final trimmed text.
        if (pendingSearch != null) main.removeCallbacks(pendingSearch);
        String query = value == null ? "" : value.toString().trim();
        // A selection made for a different result set is dropped as soon as the text stops
        // matching what is on screen.
        if (!query.equals(renderedQuery)) selectedMaterialIds.clear();
        updateSelectionControls();
        pendingSearch = () -> load(query);
        main.postDelayed(pendingSearch, 300);
      }
      @Override public void afterTextChanged(Editable value) { }
    });
    ImageButton searchVoice = findViewById(R.id.materialSearchVoice);
    this.searchVoice = new RealtimeVoiceController(activity, session);
    this.searchVoice.bind(searchVoice, search, inputHistory,
        "MATERIAL_SEARCH", "QUERY", new RealtimeVoiceController.Callback() {
          @Override public void onComplete(String transcript) {
            // An empty or blank transcript puts an error on the search field. Voice errors are
            // shown as notices instead.
            if (transcript == null || transcript.isBlank()) search.setError(getString(R.string.not_heard));
          }
          @Override public void onError(String message) {
            AppNotice.show(MaterialPage.this.activity,
                message, true);
          }
        });
    // The voice controller is released when the root view leaves the window.
    findViewById(R.id.materialRoot).addOnAttachStateChangeListener(
        new View.OnAttachStateChangeListener() {
          @Override public void onViewAttachedToWindow(View value) { }
          @Override
          public void onViewDetachedFromWindow(View value) {
            MaterialPage.this.searchVoice.destroy();
          }
        });
    searchAction = ToolActionBar.icon(activity,
        R.drawable.ic_notes_search, getString(R.string.material_search_hint),
        this::toggleSearch);
    installToolbar(findViewById(R.id.importButton), List.of(searchAction));
    updateSelectionControls();
    // The cached snapshot for this query is drawn first, then load fetches fresh data.
    // openTaskTarget and startNextSharedFile then handle any task id in the intent and any uploads
    // restored from the saved state.
    restoreSnapshot(initialQuery);
    load(initialQuery);
    openTaskTarget();
    startNextSharedFile();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    taskTargetHandled = false;
    openTaskTarget();
  }

  /**
   * Fetches the task named by the intent. If it already produced a material, this opens that
   * material's detail and finishes the page. Otherwise it shows the search bar filled with the
   * task's name, which schedules a debounced load, and starts polling the task. The account id
   * captured up front makes a response for a different account do nothing. The handled flag is set
   * only on success, so a failure does not mark the target as done.
   */
  private void openTaskTarget() {
    String targetTaskId = getIntent().getStringExtra("materialTaskId");
    if (taskTargetHandled || targetTaskId == null || targetTaskId.isBlank()) return;
    ApiClient api = session.api();
    String owner = session.accountId();
    io.execute(() -> {
      try {
        MaterialTaskDto task = api.materialTask(targetTaskId);
        runOnUiThread(() -> {
          if (isFinishing() || isDestroyed() || !owner.equals(session.accountId())) return;
          taskTargetHandled = true;
          if (task.materialId() != null && !task.materialId().isBlank()) {
            startActivity(MaterialDetailActivity.intent(activity, task.materialId()));
            finish();
            return;
          }
          searchOpen = true;
          findViewById(R.id.materialSearchBar).setVisibility(View.VISIBLE);
          ((EditText) findViewById(R.id.materialSearch)).setText(task.displayName());
          watchTask(task.id());
        });
      } catch (Exception error) {
        runOnUiThread(() -> {
          if (!isFinishing() && !isDestroyed() && owner.equals(session.accountId()))
            AppNotice.show(
                activity, getString(R.string.material_task_open_failed),
                true);
        });
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (isFinishing() || session == null || !session.isLoggedIn()) return;
    if (!resumedOnce) {
      resumedOnce = true;
      return;
    }
    load(currentQuery(), false);
  }

  @Override
  protected void onRefreshIfStale() {
    if (isFinishing() || session == null || !session.isLoggedIn()) return;
    load(currentQuery(), false);
  }

  @Override
  protected void onDestroy() {
    main.removeCallbacksAndMessages(null);
    pendingTasks.clear();
    io.shutdownNow();
    super.onDestroy();
  }

  /**
   * User-driven and post-mutation loads force the blocking loading state.
   */
  private void load(String query) { load(query, true); }

  /**
   * Starts a background fetch of materials and tasks for query and applies the result only if the
   * request is still the newest. Snapshot and gate state decide whether the screen switches to
   * "loading" or keeps showing the current list.
   */
  private void load(String query, boolean forceRemote) {
    // Delete paths call load themselves once they finish, so loads requested during a delete are
    // dropped, not queued.
    if (isFinishing() || isDestroyed() || bulkDeleting) return;
    // Existing content is reused only if a snapshot exists and the drawn content belongs to this
    // same query. For example, a resume with unchanged search text and a snapshot gives reuseFresh
    // true and, with forceRemote false, no blocking loading state.
    boolean showVisibleContent = hasRenderedContent
            && query.equals(renderedQuery);
    boolean reuseFresh = refreshGate.hasSnapshot() && showVisibleContent;
    boolean showBlockingLoading = !reuseFresh || forceRemote;
    if (!refreshGate.begin(SystemClock.elapsedRealtime(), showBlockingLoading)) return;
    // When content cannot be reused, the list is cleared and "loading" is shown. Rows for
    // unfinished imports are redrawn instead of cleared so they stay visible. materialValues is
    // kept only when the query is unchanged.
    if (!reuseFresh) {
      hasRenderedContent = false;
      if (!query.equals(renderedQuery)) materialValues = List.of();
      TextView state = findViewById(R.id.materialState);
      state.setText(R.string.loading);
      state.setTextColor(getColor(R.color.muted));
      state.setVisibility(View.VISIBLE);
      LinearLayout list = findViewById(R.id.materialList);
      if (unfinishedImports.isEmpty()) list.removeAllViews();
      else render(materialValues, taskValues, query);
      updateSelectionControls();
    }
    int generation = loadGeneration.incrementAndGet();
    io.execute(() -> {
      try {
        // Materials and tasks are fetched one after the other, and a failure in either takes the
        // error path for the whole load.
        List<MaterialDto> values = session.api()
            .materials(query, relatedType, relatedId);
        List<MaterialTaskDto> tasks = session.api().materialTasks(relatedType, relatedId);
        // Only runtime failures from the cache write are caught here and logged, so they do not
        // stop the fetched data from being drawn.
        try {
          session.pageSnapshots().writeObject("material.list", snapshotKey(query),
                  new JSONObject()
                          .put("materials", MaterialDto.encodeList(values))
                          .put("tasks", MaterialTaskDto.encodeList(tasks)));
        } catch (RuntimeException error) {
          Log.w("MaterialActivity", "Could not cache material snapshot", error);
        }
        runOnUiThread(() -> {
          // A newer load or a task-record removal changes the generation, and then this result is
          // ignored.
          if (isFinishing() || isDestroyed()
                  || generation != loadGeneration.get()) return;
          refreshGate.succeeded(SystemClock.elapsedRealtime());
          // If the search text changed during the fetch, the result is thrown away and the current
          // text is loaded instead, so the list never shows results for an old query.
          if (!query.equals(currentQuery())) {
            load(currentQuery());
            return;
          }
          materialValues = values;
          taskValues = tasks;
          renderedQuery = query;
          hasRenderedContent = true;
          render(materialValues, taskValues, query);
        });
      } catch (Exception error) {
        runOnUiThread(() -> {
          if (isFinishing() || isDestroyed()
                  || generation != loadGeneration.get()) return;
          refreshGate.failed();
          if (!query.equals(currentQuery())) {
            load(currentQuery());
            return;
          }
          // With content on screen, a retryable error stays silent and the old list remains. A
          // notice is shown only when nothing is drawn or the error cannot be retried.
          if (!hasRenderedContent || !ToolLocalStore.canRetry(error))
            AppNotice.show(
                activity, getString(R.string.material_load_failed),
                true);
          // With nothing drawn, the loading text is replaced by a single failure row whose retry
          // reloads the current search text.
          if (!hasRenderedContent) {
            findViewById(R.id.materialState).setVisibility(View.GONE);
            LinearLayout list = findViewById(R.id.materialList);
            list.setVisibility(View.VISIBLE);
            FailureRow.clear(list);
            list.addView(FailureRow.make(activity, () -> load(currentQuery())));
          }
        });
      }
    });
  }

  /**
   * Draws the cached list for query before any network call. Both lists are decoded before any
   * field is assigned, so a bad snapshot only logs a warning and leaves current state unchanged.
   */
  private void restoreSnapshot(String query) {
    try {
      JSONObject snapshot = session.pageSnapshots()
              .readObject("material.list", snapshotKey(query));
      if (snapshot == null) return;
      List<MaterialDto> restoredMaterials = MaterialDto.decodeList(
              snapshot.optJSONArray("materials"));
      List<MaterialTaskDto> restoredTasks = MaterialTaskDto.decodeList(
              snapshot.optJSONArray("tasks"));
      materialValues = restoredMaterials;
      taskValues = restoredTasks;
      renderedQuery = query;
      hasRenderedContent = true;
      refreshGate.restored(SystemClock.elapsedRealtime());
      render(materialValues, taskValues, query);
    } catch (Exception error) {
      Log.w("MaterialActivity", "Ignoring invalid cached material snapshot", error);
    }
  }

  /**
   * Builds the cache key from a JSON array of the trimmed query, relatedType and relatedId, with
   * empty strings for nulls. A query of " notes " with no related record gives ["notes","",""], so
   * each query and related scope gets its own snapshot.
   */
  private String snapshotKey(String query) {
    return PageSnapshotKeys.forQuery(
            new JSONArray()
                    .put(query == null ? "" : query.trim())
                    .put(relatedType == null ? "" : relatedType)
                    .put(relatedId == null ? "" : relatedId)
                    .toString());
  }

  /**
   * Rebuilds the whole list in this order: unfinished imports, then visible tasks under their
   * section headers, then material rows. It also prunes the selection to ids that are present in
   * values.
   */
  private void render(List<MaterialDto> values, List<MaterialTaskDto> tasks, String query) {
    if (isFinishing() || isDestroyed()) return;
    Set<String> visibleIds = new HashSet<>();
    for (MaterialDto value : values) visibleIds.add(value.id());
    // Selected ids that are no longer in the list are dropped, so the selected count and the
    // select-all comparison only count visible materials.
    selectedMaterialIds.retainAll(visibleIds);
    updateSelectionControls();
    LinearLayout list = findViewById(R.id.materialList);
    list.removeAllViews();
    TextView state = findViewById(R.id.materialState);
    boolean headerProcessing = false, headerFailed = false;
    int taskRows = 0;
    // Unfinished imports are matched against the query by case-insensitive substring of their file
    // name. They count toward taskRows so that a list holding only failed uploads is not reported
    // as empty.
    for (Map.Entry<String, PendingImport> pending : unfinishedImports.entrySet()) {
      if (!query.isBlank() && !pending.getValue().name().toLowerCase(Locale.ROOT)
          .contains(query.toLowerCase(Locale.ROOT))) continue;
      list.addView(unfinishedImportRow(pending.getKey(), pending.getValue()));
      taskRows++;
    }
    for (MaterialTaskDto task : tasks) {
      MaterialTaskDto.Status status = task.status();
      String title = task.displayName();
      if (!status.visibleInList()) continue;
      // A task whose material is already listed is not drawn, because the material row represents
      // it. It is still polled while in progress, except during selection mode.
      if (task.materialId() != null && values.stream()
          .anyMatch(value -> value.id().equals(task.materialId()))) {
        if (status.inProgress() && !selectionMode) watchTask(task.id());
        continue;
      }
      if (query != null && !query.isBlank() && !title.toLowerCase(Locale.ROOT)
          .contains(query.toLowerCase(Locale.ROOT))) continue;
      // Each section header is added at most once, just before the first drawn task of its kind:
      // failed tasks, or any other visible status.
      if (status == MaterialTaskDto.Status.FAILED) {
        if (!headerFailed) {
          list.addView(sectionLabel(getString(R.string.material_tasks_failed)));
          headerFailed = true;
        }
      } else if (!headerProcessing) {
        list.addView(sectionLabel(getString(R.string.material_tasks_processing)));
        headerProcessing = true;
      }
      list.addView(taskRow(task));
      taskRows++;
    }
    // Empty state appears only when there are no materials and no task or import rows after
    // filtering.
    if (values.isEmpty() && taskRows == 0) {
      state.setVisibility(View.VISIBLE);
      state.setText(R.string.no_materials);
      state.setTextColor(getColor(R.color.muted));
      return;
    }
    state.setVisibility(View.GONE);
    for (MaterialDto value : values) {
      View row = getLayoutInflater().inflate(R.layout.item_material, list, false);
      String id = value.id();
      String title = value.sourceName();
      String format = value.format().name();
      MaterialDto.Status status = value.status();
      int version = value.latestVersion();
      ((TextView) row.findViewById(R.id.materialTitle)).setText(DisplayText.cleanTechnical(title));
      ((TextView) row.findViewById(R.id.materialMeta)).setText(
          meta(format, status, version));
      row.findViewById(R.id.materialSnippet).setVisibility(View.GONE);
      ActionUi.recordCard(row, 0);
      // A selected row gets the highlighted background and a checked box. Checkboxes are visible
      // only in selection mode, and the overflow menu only outside it.
      boolean selected = selectedMaterialIds.contains(id);
      if (selected) {
        row.setBackgroundResource(R.drawable.bg_material_selected);
      }
      CheckBox checkBox = row.findViewById(R.id.materialSelectionCheck);
      checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
      checkBox.setChecked(selected);
      checkBox.setEnabled(!bulkDeleting);
      checkBox.setContentDescription(getString(R.string.material_select_item, title));
      checkBox.setOnClickListener(view -> toggleSelected(id));
      View menu = row.findViewById(R.id.materialMore);
      menu.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
      menu.setEnabled(!bulkDeleting);
      menu.setOnClickListener(view -> showMaterialMenu(view, value));
      // Outside selection mode a tap opens the detail for a result, so a deletion made there can
      // be removed from this list in onActivityResult.
      row.setOnClickListener(view -> {
        if (bulkDeleting) return;
        if (selectionMode) toggleSelected(id);
        else startActivityForResult(MaterialDetailActivity.intent(activity, id), MATERIAL_DETAIL);
      });
      // Long press enters selection mode with this row preselected. The event is always consumed,
      // so no plain click follows.
      row.setOnLongClickListener(view -> {
        if (bulkDeleting) return true;
        if (selectionMode) toggleSelected(id);
        else enterSelectionMode(id);
        return true;
      });
      list.addView(row);
    }
  }

  /**
   * Bold, muted header text used above the processing and failed task groups.
   */
  private TextView sectionLabel(String text) {
    TextView view = new TextView(activity);
    view.setText(text);
    view.setTextColor(getColor(R.color.muted));
    view.setTextSize(14);
    view.setTypeface(view.getTypeface(), Typeface.BOLD);
    view.setPadding(dp(4), dp(16), dp(4), dp(2));
    return view;
  }

  /**
   * Builds a row for a task that has no listed material. Failed rows show the error text and open
   * the remove menu on click or long press. Other rows start polling on tap, and watchTask ignores
   * a task that is already being polled.
   */
  private View taskRow(MaterialTaskDto task) {
    View row = getLayoutInflater().inflate(R.layout.item_material, findViewById(R.id.materialList),
        false);
    String taskId = task.id();
    String title = task.displayName();
    MaterialTaskDto.Status status = task.status();
    int progress = task.progress();
    ((TextView) row.findViewById(R.id.materialTitle)).setText(DisplayText.cleanTechnical(title));
    ((TextView) row.findViewById(R.id.materialMeta)).setText(taskMeta(status, progress));
    TextView snippet = row.findViewById(R.id.materialSnippet);
    // A null error message is treated as empty, so a failed task without text shows no snippet.
    String error = task.errorMessage() == null ? "" : task.errorMessage().trim();
    if (status == MaterialTaskDto.Status.FAILED && !error.isBlank()) {
      snippet.setText(error);
      snippet.setVisibility(View.VISIBLE);
    } else snippet.setVisibility(View.GONE);
    ActionUi.recordCard(row, 0);
    View menu = row.findViewById(R.id.materialMore);
    menu.setVisibility(status == MaterialTaskDto.Status.FAILED && !selectionMode
        ? View.VISIBLE : View.GONE);
    menu.setEnabled(!bulkDeleting);
    menu.setOnClickListener(view -> showTaskMenu(view, task));
    if (status == MaterialTaskDto.Status.FAILED) {
      row.setOnClickListener(view -> showTaskMenu(view, task));
      row.setOnLongClickListener(view -> {
        showTaskMenu(view, task);
        return true;
      });
    }
    if (status != MaterialTaskDto.Status.FAILED) {
      row.setOnClickListener(view -> {
        if (!selectionMode) watchTask(taskId);
      });
    }
    return row;
  }

  /**
   * Row for a persisted upload. It reads "uploading" only while this request id is the one in
   * flight. Otherwise it shows the stored error in the danger colour and offers retry or removal.
   */
  private View unfinishedImportRow(String requestId, PendingImport pending) {
    LinearLayout list = findViewById(R.id.materialList);
    View row = getLayoutInflater().inflate(R.layout.item_material, list, false);
    ActionUi.recordCard(row, 0);
    ((TextView) row.findViewById(R.id.materialTitle)).setText(pending.name());
    boolean uploading = sharedUploadInFlight && requestId.equals(activeUploadRequestId);
    TextView meta = row.findViewById(R.id.materialMeta);
    meta.setText(uploading ? getString(R.string.material_uploading) : pending.error());
    if (!uploading) meta.setTextColor(getColor(R.color.danger));
    row.findViewById(R.id.materialSnippet).setVisibility(View.GONE);
    View menu = row.findViewById(R.id.materialMore);
    menu.setVisibility(uploading || selectionMode ? View.GONE : View.VISIBLE);
    menu.setOnClickListener(view -> ConfirmAction.menu(view,
            ConfirmAction.Action.of(getString(R.string.retry),
                    ConfirmAction.Role.SECONDARY,
                    () -> retryUpload(requestId, pending.uri())),
            ConfirmAction.Action.of(
                    getString(R.string.material_remove_record),
                    ConfirmAction.Role.DESTRUCTIVE, () -> {
              // Removing the record also updates persistent storage before redrawing, so it does
              // not come back after a restart.
              unfinishedImports.remove(requestId);
              saveUnfinishedImports();
              render(materialValues, taskValues, renderedQuery);
            })));
    if (!uploading && !selectionMode)
      row.setOnClickListener(view -> menu.performClick());
    return row;
  }

  /**
   * Ignored while any upload runs. Presetting activeUploadRequestId makes startNextSharedFile
   * reuse this record's id, not create a new one, and addFirst puts the file ahead of any queued
   * ones.
   */
  private void retryUpload(String requestId, Uri uri) {
    if (sharedUploadInFlight) return;
    activeUploadRequestId = requestId;
    pendingSharedFiles.addFirst(uri);
    startNextSharedFile();
  }

  /**
   * Loads the persisted imports stored under "materials/" plus the key for an empty query, so
   * imports are scoped to the related record but shared across searches. A malformed entry stops
   * the loop, and entries read before it stay loaded.
   */
  private void restoreUnfinishedImports() {
    try {
      JSONObject saved = pendingInputs.read("materials/" + snapshotKey(""));
      if (saved == null) return;
      Iterator<String> keys = saved.keys();
      while (keys.hasNext()) {
        String id = keys.next();
        JSONObject item = saved.getJSONObject(id);
        unfinishedImports.put(id, new PendingImport(Uri.parse(item.getString("uri")),
                item.getString("name"), item.getString("error")));
      }
    } catch (Exception error) {
      Log.w("MaterialPage", "Could not restore file imports", error);
    }
  }

  /**
   * Writes all unfinished imports as one JSON object keyed by request id, and deletes the stored
   * entry entirely once none remain.
   */
  private void saveUnfinishedImports() {
    try {
      JSONObject saved = new JSONObject();
      for (Map.Entry<String, PendingImport> entry : unfinishedImports.entrySet()) {
        PendingImport item = entry.getValue();
        saved.put(entry.getKey(), new JSONObject().put("uri", item.uri().toString())
                .put("name", item.name()).put("error", item.error()));
      }
      String key = "materials/" + snapshotKey("");
      if (unfinishedImports.isEmpty()) pendingInputs.remove(key);
      else pendingInputs.write(key, saved);
    } catch (Exception error) {
      Log.w("MaterialPage", "Could not save file imports", error);
    }
  }

  /**
   * The only action is a confirmed removal of the task record, and it is unavailable during
   * selection mode or a delete.
   */
  private void showTaskMenu(View anchor, MaterialTaskDto task) {
    if (bulkDeleting || selectionMode) return;
    ConfirmAction.menu(anchor,
            ConfirmAction.Action.of(getString(R.string.material_remove_record),
                    ConfirmAction.Role.DESTRUCTIVE,
                    getString(R.string.material_remove_record_confirm),
                    () -> removeTaskRecord(task.id())));
  }

  /**
   * Uses bulkDeleting as a busy lock. It bumps the load generation and cancels the gate so a load
   * already running cannot redraw the removed task. On success the task is dropped locally, its
   * polling is forgotten and the list reloads. On failure the rows are only re-enabled and a
   * notice is shown.
   */
  private void removeTaskRecord(String taskId) {
    if (bulkDeleting) return;
    bulkDeleting = true;
    loadGeneration.incrementAndGet();
    refreshGate.cancel();
    render(materialValues, taskValues, renderedQuery);
    io.execute(() -> {
      try {
        session.api().deleteMaterialTask(taskId);
        try {
          // Cached snapshots that reference the removed task are invalidated. A failure here is
          // only logged, because the server-side removal already succeeded.
          session.pageSnapshots().removeReferences(List.of(taskId));
        } catch (Exception error) {
          Log.w("MaterialActivity", "Could not invalidate removed task snapshot", error);
        }
        runOnUiThread(() -> {
          if (isFinishing() || isDestroyed()) return;
          bulkDeleting = false;
          pendingTasks.remove(taskId);
          taskValues = taskValues.stream().filter(task -> !taskId.equals(task.id())).toList();
          render(materialValues, taskValues, renderedQuery);
          load(currentQuery());
        });
      } catch (Exception error) {
        runOnUiThread(() -> {
          if (isFinishing() || isDestroyed()) return;
          bulkDeleting = false;
          render(materialValues, taskValues, renderedQuery);
          AppNotice.show(activity,
              getString(R.string.material_remove_record_failed), true);
        });
      }
    });
  }

  /**
   * Offers view, process or review-status, multi-select, and a confirmed delete. For a usable
   * material the second action opens the detail with the editMaterial extra. Otherwise it opens
   * the detail plainly.
   */
  private void showMaterialMenu(View anchor, MaterialDto material) {
    if (bulkDeleting) return;
    ConfirmAction.menu(anchor,
            ConfirmAction.Action.of(getString(R.string.material_view),
                    ConfirmAction.Role.SECONDARY, () -> startActivityForResult(
                            MaterialDetailActivity.intent(
                                    activity, material.id()),
                            MATERIAL_DETAIL)),
            ConfirmAction.Action.of(getString(material.status().usable()
                    ? R.string.material_process : R.string.material_review_status),
                    ConfirmAction.Role.SECONDARY, () -> {
              Intent detail = MaterialDetailActivity.intent(activity, material.id());
              if (material.status().usable()) detail.putExtra("editMaterial", true);
              startActivityForResult(detail, MATERIAL_DETAIL);
            }),
            ConfirmAction.Action.of(
                    getString(R.string.material_multi_select),
                    ConfirmAction.Role.SECONDARY,
                    () -> enterSelectionMode(material.id())),
            ConfirmAction.Action.of(getString(R.string.material_delete),
                    ConfirmAction.Role.DESTRUCTIVE,
                    getString(R.string.material_delete_q, material.sourceName()),
                    () -> deleteSelected(List.of(material.id()))));
  }

  /**
   * Selection actions are allowed only when the drawn list matches the search field. While a
   * debounced search is pending, the shown ids may not belong to the typed query.
   */
  private boolean selectionReady() {
    return hasRenderedContent && renderedQuery.equals(currentQuery());
  }

  /**
   * Requires a ready, non-empty list. Any earlier selection is replaced by firstId alone.
   */
  private void enterSelectionMode(String firstId) {
    if (bulkDeleting || !selectionReady() || materialValues.isEmpty()) return;
    selectionMode = true;
    selectedMaterialIds.clear();
    if (firstId != null) selectedMaterialIds.add(firstId);
    render(materialValues, taskValues, renderedQuery);
  }

  private void exitSelectionMode() {
    if (bulkDeleting) return;
    selectionMode = false;
    selectedMaterialIds.clear();
    render(materialValues, taskValues, renderedQuery);
  }

  private void toggleSelected(String materialId) {
    if (!selectionMode || bulkDeleting || !selectionReady()) return;
    // remove returns false when the id was absent, and then the id is added, so one call toggles
    // membership.
    if (!selectedMaterialIds.remove(materialId)) selectedMaterialIds.add(materialId);
    render(materialValues, taskValues, renderedQuery);
  }

  /**
   * Because render keeps the selection to visible ids, equal sizes mean every listed material is
   * selected. That case clears the selection, and any other case selects them all.
   */
  private void toggleSelectAll() {
    if (!selectionMode || bulkDeleting || !selectionReady()) return;
    if (!materialValues.isEmpty()
            && selectedMaterialIds.size() == materialValues.size()) {
      selectedMaterialIds.clear();
    } else {
      for (MaterialDto value : materialValues) selectedMaterialIds.add(value.id());
    }
    render(materialValues, taskValues, renderedQuery);
  }

  /**
   * Syncs the header, selection bar and search controls with selectionMode and bulkDeleting. It is
   * called after every selection or render change.
   */
  private void updateSelectionControls() {
    View importButton = findViewById(R.id.importButton);
    // INVISIBLE rather than GONE keeps the import button's space, so the header does not shift
    // when selection mode toggles.
    importButton.setVisibility(selectionMode ? View.INVISIBLE : View.VISIBLE);
    importButton.setEnabled(!bulkDeleting);
    findViewById(R.id.materialSelectionBar).setVisibility(
            selectionMode ? View.VISIBLE : View.GONE);
    ((TextView) findViewById(R.id.materialSelectionCount)).setText(bulkDeleting
        ? getString(R.string.material_deleting)
        : getString(R.string.material_selected_count,
                selectedMaterialIds.size()));
    TextView selectAll = findViewById(R.id.materialSelectAll);
    selectAll.setText(!materialValues.isEmpty()
            && selectedMaterialIds.size() == materialValues.size()
            ? R.string.material_clear_selection : R.string.material_select_all);
    selectAll.setEnabled(!bulkDeleting && selectionReady() && !materialValues.isEmpty());
    View delete = findViewById(R.id.materialDeleteSelected);
    delete.setEnabled(!bulkDeleting && selectionReady() && !selectedMaterialIds.isEmpty());
    // The delete action is dimmed to 40% opacity whenever it is disabled.
    delete.setAlpha(delete.isEnabled() ? 1f : .4f);
    findViewById(R.id.materialSearch).setEnabled(!bulkDeleting);
    findViewById(R.id.materialSearchVoice).setEnabled(!bulkDeleting);
    if (searchAction != null) searchAction.setEnabled(!bulkDeleting);
    findViewById(R.id.backButton).setEnabled(!bulkDeleting);
    if (selectionBackCallback != null)
      selectionBackCallback.setEnabled(selectionMode || bulkDeleting);
  }

  /**
   * Opening focuses the field and shows the keyboard after the view is laid out. Closing cancels
   * voice capture and clears the text, which through the watcher schedules a reload with an empty
   * query.
   */
  private void toggleSearch() {
    searchOpen = !searchOpen;
    EditText search = findViewById(R.id.materialSearch);
    findViewById(R.id.materialSearchBar).setVisibility(
            searchOpen ? View.VISIBLE : View.GONE);
    InputMethodManager input = (InputMethodManager) activity
            .getSystemService(Context.INPUT_METHOD_SERVICE);
    if (searchOpen) {
      search.requestFocus();
      search.post(() -> {
        if (searchOpen && !isDestroyed()) input.showSoftInput(search, 0);
      });
    } else {
      searchVoice.cancelRecording();
      search.setText("");
      search.clearFocus();
      input.hideSoftInputFromWindow(search.getWindowToken(), 0);
    }
  }

  private void confirmDeleteSelected() {
    if (bulkDeleting || selectedMaterialIds.isEmpty() || !selectionReady()) return;
    // The ids are copied when the dialog opens, so selection changes made before confirming do not
    // change what gets deleted.
    List<String> ids = List.copyOf(selectedMaterialIds);
    ConfirmAction.ask(activity,
            getString(R.string.material_delete_selected_q, ids.size()),
            getString(R.string.delete), ConfirmAction.Role.DESTRUCTIVE,
            () -> deleteSelected(ids));
  }

  /**
   * deleteMaterials reports deleted and remaining ids rather than failing outright. Remaining ids
   * stay selected and keep selection mode on. For example, with 5 ids of which 3 are deleted, the
   * selection becomes the 2 left, the incomplete notice shows 3 and 2 as an error, and a reload
   * follows.
   */
  private void deleteSelected(List<String> ids) {
    if (bulkDeleting || ids.isEmpty()) return;
    bulkDeleting = true;
    render(materialValues, taskValues, renderedQuery);
    io.execute(() -> {
      ApiClient.MaterialDeletionResult result = session.api().deleteMaterials(ids);
      if (result.failure() != null)
        Log.w("MaterialActivity", "Material batch delete stopped", result.failure());
      runOnUiThread(() -> {
        if (isFinishing() || isDestroyed()) return;
        bulkDeleting = false;
        selectedMaterialIds.clear();
        selectedMaterialIds.addAll(result.remainingIds());
        deletedMaterialIds.addAll(result.deletedIds());
        selectionMode = !result.remainingIds().isEmpty();
        materialValues = materialValues.stream().filter(material ->
                !result.deletedIds().contains(material.id())).toList();
        // Tasks whose material was deleted are removed as well, while tasks with no material are
        // kept.
        taskValues = taskValues.stream().filter(task -> task.materialId() == null
                || !result.deletedIds().contains(task.materialId())).toList();
        render(materialValues, taskValues, renderedQuery);
        AppNotice.show(activity, result.remainingIds().isEmpty()
            ? getString(R.string.material_deleted_count, result.deletedIds().size())
            : getString(R.string.material_delete_incomplete,
                result.deletedIds().size(), result.remainingIds().size()),
            !result.remainingIds().isEmpty());
        load(currentQuery());
      });
    });
  }

  /**
   * Appends progress for in-progress statuses, so a processing task at 40 reads "label · 40%". The
   * switch covers every status, so adding a status means adding a case here.
   */
  private String taskMeta(MaterialTaskDto.Status status, int progress) {
    String label = switch (status) {
      case WAITING -> getString(R.string.material_task_status_waiting);
      case PROCESSING -> getString(R.string.material_task_status_processing);
      case DOWNLOADABLE -> getString(R.string.material_imported);
      case FAILED -> getString(R.string.material_task_status_failed);
      case CANCELLED -> status.name();
    };
    return DisplayText.oneLine(label + (status.inProgress() ? " · " + progress + "%" : ""));
  }

  /**
   * Builds the import dialog in code, with tabs for file, text and link. The tabs and
   * labelResources follow ImportMode.values() order (FILE, TEXT, LINK), so the enum and this array
   * must stay in step. initialText prefills the text or link field for the matching mode.
   */
  private void showImportForm(ImportMode initialMode, String initialText) {
    LinearLayout form = new LinearLayout(activity);
    form.setOrientation(LinearLayout.VERTICAL);
    form.setPadding(dp(20), dp(8), dp(20), dp(8));

    LinearLayout tabs = new LinearLayout(activity);
    form.addView(tabs);
    ImportMode[] modes = ImportMode.values();
    int[] labelResources = {
      R.string.material_source_file, R.string.material_source_text,
      R.string.material_source_link
    };
    TextView[] tabButtons = new TextView[modes.length];
    for (int index = 0; index < modes.length; index++) {
      TextView button = new TextView(activity);
      button.setText(labelResources[index]);
      button.setGravity(Gravity.CENTER);
      ActionUi.primary(button);
      tabButtons[index] = button;
      LinearLayout.LayoutParams buttonParams =
              new LinearLayout.LayoutParams(
                      0, dp(48), 1);
      if (index > 0) buttonParams.setMarginStart(dp(8));
      tabs.addView(button, buttonParams);
    }

    LinearLayout textFields = new LinearLayout(activity);
    textFields.setOrientation(LinearLayout.VERTICAL);
    EditText title = field(getString(R.string.material_name_hint), false);
    EditText content = field(getString(R.string.material_text_hint), true);
    content.setText(initialMode == ImportMode.TEXT ? initialText : "");
    textFields.addView(title);
    textFields.addView(content, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, dp(136)));
    CheckBox markdown = new CheckBox(activity);
    markdown.setText(R.string.material_format_markdown);
    CheckBox docx = new CheckBox(activity);
    docx.setText(R.string.material_format_docx);
    // The two format boxes exclude each other. With neither checked the text is sent as TXT.
    markdown.setOnCheckedChangeListener((view, checked) -> {
      if (checked) docx.setChecked(false);
    });
    docx.setOnCheckedChangeListener((view, checked) -> {
      if (checked) markdown.setChecked(false);
    });
    textFields.addView(markdown);
    textFields.addView(docx);
    ImageButton voiceInput = new ImageButton(activity);
    voiceInput.setImageResource(R.drawable.ic_mic);
    voiceInput.setContentDescription(getString(R.string.voice_input));
    ActionUi.icon(voiceInput);
    textFields.addView(voiceInput, new LinearLayout.LayoutParams(dp(48), dp(48)));
    form.addView(textFields);

    EditText urlInput = field(getString(R.string.material_url_hint), false);
    urlInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    urlInput.setText(initialMode == ImportMode.LINK ? initialText : "");
    form.addView(urlInput);
    TextView urlDomain = new TextView(activity);
    urlDomain.setTextSize(14);
    urlDomain.setTextColor(getColor(R.color.muted));
    urlDomain.setPadding(0, dp(8), 0, 0);
    form.addView(urlDomain);
    // Shows the link's host only for http or https links with a host, and only while the link
    // field is on screen.
    Runnable updateUrlDomain = () -> {
      String host = httpHost(urlInput.getText().toString());
      urlDomain.setText(host.isBlank() ? "" : getString(R.string.material_url_domain, host));
      urlDomain.setVisibility(urlInput.isShown() && !host.isBlank()
              ? View.VISIBLE : View.GONE);
    };
    urlInput.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence value, int unusedStart, int unusedCount,
                                    int unusedAfter) { }
      public void onTextChanged(CharSequence value, int unusedStart, int unusedBefore,
                                int unusedCount) { updateUrlDomain.run(); }
      public void afterTextChanged(Editable value) { }
    });
    ScrollView scrollView = new ScrollView(activity);
    scrollView.addView(form);
    LinearLayout dialogTitle = new LinearLayout(activity);
    dialogTitle.setGravity(Gravity.CENTER_VERTICAL);
    dialogTitle.setPaddingRelative(dp(24), dp(12), dp(12), 0);
    TextView titleText = new TextView(activity);
    titleText.setText(R.string.material_import_action);
    titleText.setTextSize(18);
    titleText.setTextColor(getColor(R.color.ink));
    dialogTitle.addView(titleText, new LinearLayout.LayoutParams(
        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    dialogTitle.addView(ToolHelp.icon(activity, R.string.material_import_help,
            () -> getString(R.string.material_review_charge_hint) + "。\n\n"
                    + getString(R.string.material_source_file_hint) + "。"),
        new LinearLayout.LayoutParams(dp(48), dp(48)));
    // Both buttons get null listeners. The positive button's real handler is attached after the
    // dialog is shown, so a failed validation leaves the dialog open.
    AlertDialog dialog = new AlertDialog.Builder(activity)
        .setCustomTitle(dialogTitle)
        .setView(scrollView)
        .setNegativeButton(R.string.cancel_sheet, null)
        .setPositiveButton(R.string.material_import, null)
        .create();
    // The form has its own input history and voice controller, and both are released in the
    // dismiss listener.
    InputHistoryController inputHistory = InputHistoryController.attach(form);
    RealtimeVoiceController materialVoice = new RealtimeVoiceController(activity, session);
    materialVoice.bind(voiceInput, () -> content, inputHistory, "MATERIAL_TEXT", "CONTENT",
            new RealtimeVoiceController.Callback() {
              @Override
              public void onError(String message) {
                AppNotice.show(dialog, message, true);
              }
            });
    // Mutable holder for the active tab, readable from the click lambdas.
    AtomicReference<ImportMode> selectedMode = new AtomicReference<>(initialMode);
    // Switches the tab styling and accessibility state, shows the fields for the chosen mode and
    // relabels the submit button. getButton returns a button only once the dialog is shown, so
    // this first runs from onShow.
    Consumer<ImportMode> updateImportForm = next -> {
      selectedMode.set(next);
      for (int index = 0; index < modes.length; index++) {
        boolean selected = modes[index] == next;
        TextView button = tabButtons[index];
        button.setSelected(selected);
        button.setBackgroundResource(selected
                ? R.drawable.bg_ledger_choice : R.drawable.bg_action_primary);
        ViewCompat.setStateDescription(
                button,
                selected ? getString(
                        R.string.action_selected)
                        : null);
      }
      textFields.setVisibility(next == ImportMode.TEXT ? View.VISIBLE : View.GONE);
      urlInput.setVisibility(next == ImportMode.LINK ? View.VISIBLE : View.GONE);
      updateUrlDomain.run();
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(next == ImportMode.FILE
              ? R.string.material_import_file : R.string.material_import);
    };
    dialog.setOnShowListener(value -> {
      updateImportForm.accept(initialMode);
      for (int index = 0; index < modes.length; index++) {
        ImportMode next = modes[index];
        tabButtons[index].setOnClickListener(view -> {
          // Switching tabs is ignored while voice input is recording, and the keyboard is hidden
          // before fields change visibility.
          if (selectedMode.get() == next || materialVoice.isRecording()) return;
          View focused = dialog.getCurrentFocus();
          if (focused instanceof EditText) {
            InputMethodManager input = activity.getSystemService(InputMethodManager.class);
            if (input != null) input.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            focused.clearFocus();
          }
          updateImportForm.accept(next);
        });
      }
      Button submit = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
      submit.setOnClickListener(view -> {
        if (materialVoice.isRecording()) return;
        // File mode closes the form and opens the document picker. The upload then continues
        // through onActivityResult.
        if (selectedMode.get() == ImportMode.FILE) {
          dialog.dismiss();
          pickFile();
          return;
        }
        Callable<MaterialTaskDto> request;
        int failureMessage;
        if (selectedMode.get() == ImportMode.LINK) {
          String link = urlInput.getText().toString().trim();
          // A link without an http or https host is rejected on the field itself, and no request
          // is sent.
          if (httpHost(link).isBlank()) {
            urlInput.setError(getString(R.string.material_url_invalid));
            return;
          }
          request = () -> session.api().createUrlMaterial(link, "", relatedType, relatedId);
          failureMessage = R.string.material_url_failed;
        } else {
          String name = title.getText().toString().trim();
          String body = content.getText().toString();
          if (body.isBlank()) {
            content.setError(getString(R.string.please_fill));
            return;
          }
          String format = docx.isChecked() ? "DOCX"
                  : markdown.isChecked() ? "MARKDOWN" : "TXT";
          request = () -> session.api().createTextMaterial(name, body, format, relatedType, relatedId);
          failureMessage = R.string.material_import_failed;
        }
        // The submit button and all tabs are disabled while the quota check and create request
        // run, so a second tap cannot send twice.
        submit.setEnabled(false);
        submit.setText(R.string.tool_checking_quota);
        for (TextView button : tabButtons) button.setEnabled(false);
        // The quota is checked first and the material request is sent only if the check does not
        // throw. On success the form closes and beginTask shows the outcome.
        io.execute(() -> {
          try {
            session.api().checkModelQuota();
            MaterialTaskDto task = request.call();
            runOnUiThread(() -> {
              dialog.dismiss();
              beginTask(task);
            });
          } catch (Exception error) {
            runOnUiThread(() -> {
              // A failure arriving after the dialog closed is ignored. Otherwise controls are
              // re-enabled and either the upgrade prompt or the mode's failure message appears.
              if (!dialog.isShowing()) return;
              submit.setEnabled(true);
              submit.setText(R.string.material_import);
              for (TextView button : tabButtons) button.setEnabled(true);
              if (!QuotaUpgradePrompt.showIfNeeded(activity, error))
                AppNotice.show(dialog, getString(failureMessage), true);
            });
          }
        });
      });
    });
    dialog.setOnDismissListener(value -> {
      materialVoice.destroy();
      inputHistory.destroy();
    });
    ToolFormSheet.show(dialog);
  }

  /**
   * Shared styling for form inputs. Multiline fields are top-aligned with up to 8 lines, and
   * others are single-line.
   */
  private EditText field(String hint, boolean multiline) {
    EditText field = new EditText(activity);
    field.setHint(hint);
    field.setTextColor(getColor(R.color.ink));
    field.setHintTextColor(getColor(R.color.muted));
    field.setTextSize(16);
    field.setBackgroundResource(R.drawable.bg_field);
    field.setPadding(dp(16), dp(10), dp(16), dp(10));
    field.setInputType(multiline
        ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
        : InputType.TYPE_CLASS_TEXT);
    if (multiline) {
      field.setGravity(Gravity.TOP);
      field.setMaxLines(8);
    } else field.setSingleLine(true);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    params.topMargin = dp(8);
    field.setLayoutParams(params);
    return field;
  }

  /**
   * Asks the system document picker for any file type, allowing several at once.
   * ExternalActivity.launch is given a message to use when no picker is available.
   */
  private void pickFile() {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("*/*");
    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    ExternalActivity.launch(activity, R.string.document_picker_unavailable,
            () -> startActivityForResult(intent, PICK_FILE));
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A material deleted from the detail screen is removed from the list, its tasks and the
    // selection without a reload.
    if (requestCode == MATERIAL_DETAIL && resultCode == Activity.RESULT_OK && data != null) {
      String deletedId = data.getStringExtra("deletedMaterialId");
      if (deletedId != null && !deletedId.isBlank()) {
        deletedMaterialIds.add(deletedId);
        selectedMaterialIds.remove(deletedId);
        materialValues = materialValues.stream()
                .filter(value -> !deletedId.equals(value.id()))
                .toList();
        taskValues = taskValues.stream()
                .filter(value -> !deletedId.equals(value.materialId()))
                .toList();
        render(materialValues, taskValues, renderedQuery);
      }
      return;
    }
    if (requestCode != PICK_FILE || resultCode != Activity.RESULT_OK || data == null) return;
    // Files come from clip data for multi-select and from getData for a single pick. The ordered
    // set drops a URI listed in both while keeping pick order.
    Set<Uri> selectedUris = new LinkedHashSet<>();
    if (data.getClipData() != null) {
      for (int index = 0; index < data.getClipData().getItemCount(); index++) {
        Uri uri = data.getClipData().getItemAt(index).getUri();
        if (uri != null) selectedUris.add(uri);
      }
    }
    if (data.getData() != null) selectedUris.add(data.getData());
    for (Uri uri : selectedUris) {
      try {
        // Tries to keep access to each file across restarts using the read and write flags that
        // were granted. Providers that refuse throw SecurityException, and the upload then relies
        // on the current grant.
        int permissions = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        getContentResolver().takePersistableUriPermission(uri, permissions);
      } catch (SecurityException ignored) {
        Log.d("MaterialActivity", "Provider keeps only the current URI grant");
      }
      queueSharedFile(uri);
    }
  }

  /**
   * Copies the file into a temp file under the cache so it can be uploaded as a file. More than 10
   * MiB (10,485,760 bytes) aborts the copy. Any failure deletes the partial file and rethrows.
   */
  private File copyUri(Uri uri) throws Exception {
    File directory = new File(getCacheDir(), "material-import");
    if (!directory.isDirectory() && !directory.mkdirs())
      throw new IllegalStateException("material staging unavailable");
    File destination = File.createTempFile("material-", ".upload", directory);
    try (var input = getContentResolver().openInputStream(uri);
         var output = Files.newOutputStream(destination.toPath())) {
      if (input == null) throw new IllegalStateException("material is empty");
      byte[] buffer = new byte[8192];
      long total = 0;
      int read;
      while ((read = input.read(buffer)) != -1) {
        // Zero-byte reads are skipped, and only -1 ends the loop.
        if (read == 0) continue;
        total += read;
        if (total > 10L * 1024 * 1024)
          throw new IllegalStateException("material is too large");
        output.write(buffer, 0, read);
      }
    } catch (Exception error) {
      destination.delete();
      throw error;
    }
    return destination;
  }

  /**
   * Uses the provider's display name when it has a non-blank one. Otherwise, and on any query
   * error, the name "material.txt" is used.
   */
  private String filenameOf(Uri uri) {
    try (Cursor cursor = getContentResolver().query(
            uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
      if (cursor != null && cursor.moveToFirst()) {
        int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        if (column >= 0 && !cursor.isNull(column) && !cursor.getString(column).isBlank())
          return cursor.getString(column);
      }
    } catch (Exception ignored) { }
    return "material.txt";
  }

  /**
   * Returns the host of an http or https URI. Any other scheme, a missing host or a parse error
   * yields an empty string, which callers treat as an invalid link.
   */
  private String httpHost(String value) {
    try {
      Uri uri = Uri.parse(value == null ? "" : value.trim());
      String scheme = uri.getScheme();
      return uri.getHost() != null
              && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
              ? uri.getHost()
              : "";
    } catch (Exception ignored) {
      return "";
    }
  }

  /**
   * Null URIs are ignored. Others join the end of the queue, and an upload starts if none is
   * running.
   */
  private void queueSharedFile(Uri uri) {
    if (uri == null) return;
    pendingSharedFiles.add(uri);
    startNextSharedFile();
  }

  /**
   * Uploads the next queued file unless one is already in flight. The file is first recorded as an
   * unfinished import with the "incomplete" message, so it survives a crash. The background job
   * checks quota, stages the file with copyUri and creates the material under requestId. Whether
   * it succeeds or fails, the in-flight state is cleared on the UI thread and the next queued file
   * starts.
   */
  private void startNextSharedFile() {
    if (isFinishing() || isDestroyed() || sharedUploadInFlight) return;
    Uri uri = pendingSharedFiles.poll();
    if (uri == null) return;
    activeUploadUri = uri;
    // A preset id, from a retry or from the saved state, is reused. Only a fresh upload gets a new
    // UUID.
    if (activeUploadRequestId.isBlank()) activeUploadRequestId = UUID.randomUUID().toString();
    String requestId = activeUploadRequestId;
    ApiClient api = session.api();
    sharedUploadInFlight = true;
    String filename = filenameOf(uri);
    unfinishedImports.put(requestId, new PendingImport(uri, filename, getString(
            R.string.material_upload_incomplete)));
    saveUnfinishedImports();
    render(materialValues, taskValues, renderedQuery);
    io.execute(() -> {
      File temp = null;
      try {
        api.checkModelQuota();
        temp = copyUri(uri);
        MaterialTaskDto task = api.createFileMaterial(
            temp, filename, getContentResolver().getType(uri), "", relatedType, relatedId,
                requestId);
        String completedRequestId = requestId;
        runOnUiThread(() -> {
          if (isFinishing() || isDestroyed()) return;
          sharedUploadInFlight = false;
          activeUploadUri = null;
          activeUploadRequestId = "";
          // On success the persisted record is dropped and beginTask reports or polls the created
          // task.
          unfinishedImports.remove(completedRequestId);
          saveUnfinishedImports();
          render(materialValues, taskValues, renderedQuery);
          beginTask(task);
          startNextSharedFile();
        });
      } catch (Exception error) {
        String filenameCopy = filename;
        Uri uriCopy = uri;
        String failedRequestId = requestId;
        runOnUiThread(() -> {
          if (isFinishing() || isDestroyed()) return;
          sharedUploadInFlight = false;
          activeUploadUri = null;
          activeUploadRequestId = "";
          // Unreadable files (SecurityException, FileNotFoundException) get the unreadable
          // message, API errors keep the server's message, and anything else keeps the generic
          // incomplete message. The message is stored with the record and shown on its row.
          boolean access = error instanceof SecurityException
                  || error instanceof FileNotFoundException;
          String message = access ? getString(R.string.selected_file_unreadable)
                  : error instanceof ApiClient.ApiErrorException
                  ? error.getMessage()
                  : getString(R.string.material_upload_incomplete);
          unfinishedImports.put(failedRequestId, new PendingImport(
                  uriCopy, filenameCopy, message));
          saveUnfinishedImports();
          render(materialValues, taskValues, renderedQuery);
          if (!QuotaUpgradePrompt.showIfNeeded(activity, error))
            AppNotice.show(activity, access
                    ? message : getString(R.string.material_import_failed), true);
          startNextSharedFile();
        });
      } finally {
        // The staged copy is deleted whether the upload succeeded or not.
        if (temp != null) temp.delete();
      }
    });
  }

  /**
   * Builds "FORMAT · status · version" on one line. The switch must list every material status.
   */
  private String meta(String format, MaterialDto.Status status, int version) {
    String label = switch (status) {
      case READY -> getString(R.string.material_status_ready);
      case READ_ONLY -> getString(R.string.material_status_read_only);
      case PENDING_REVIEW -> getString(R.string.material_status_pending_review);
      case REVIEWING -> getString(R.string.material_status_reviewing);
      case REJECTED -> getString(R.string.material_status_rejected);
      case BLOCKED -> getString(R.string.material_status_blocked);
      case REVIEW_FAILED -> getString(R.string.material_status_review_failed);
    };
    return DisplayText.oneLine(format.toUpperCase(Locale.ROOT) + " · " + label + " · "
        + DisplayText.materialVersion(activity, version));
  }

  /**
   * Reacts to a newly created task. Failed or already downloadable tasks show a notice and reload.
   * Anything else is reported as started, reloaded and polled until it ends.
   */
  private void beginTask(MaterialTaskDto task) {
    String id = task.id();
    MaterialTaskDto.Status status = task.status();
    if (status == MaterialTaskDto.Status.FAILED) {
      String message = task.errorMessage();
      AppNotice.show(activity, message == null || message.isBlank()
          ? getString(R.string.material_import_failed) : message, true);
      load(currentQuery());
      return;
    }
    if (status == MaterialTaskDto.Status.DOWNLOADABLE) {
      AppNotice.show(activity, getString(R.string.material_imported), false);
      load(currentQuery());
      return;
    }
    AppNotice.show(activity, getString(R.string.material_processing_started), false);
    load(currentQuery());
    watchTask(id);
  }

  /**
   * Starts a poll chain only for ids not already being watched, which keeps render and row taps
   * from starting duplicate chains.
   */
  private void watchTask(String taskId) {
    if (!pendingTasks.add(taskId)) return;
    main.post(() -> pollTask(taskId));
  }

  /**
   * Fetches the task and repeats every 700 ms while it is not downloadable, failed or cancelled.
   * Those end states, a fetch error, or the page finishing remove the id, so a later watchTask can
   * start polling again.
   */
  private void pollTask(String taskId) {
    if (isFinishing() || isDestroyed()) {
      pendingTasks.remove(taskId);
      return;
    }
    io.execute(() -> {
      try {
        MaterialTaskDto task = session.api().materialTask(taskId);
        MaterialTaskDto.Status status = task.status();
        runOnUiThread(() -> {
          if (isFinishing() || isDestroyed()) {
            pendingTasks.remove(taskId);
            return;
          }
          if (status == MaterialTaskDto.Status.DOWNLOADABLE) {
            pendingTasks.remove(taskId);
            AppNotice.show(activity, getString(R.string.material_imported), false);
            load(currentQuery());
          } else if (status == MaterialTaskDto.Status.FAILED) {
            pendingTasks.remove(taskId);
            String message = task.errorMessage() == null ? "" : task.errorMessage().trim();
            AppNotice.show(activity, message.isBlank()
                    ? getString(R.string.material_import_failed)
                    : message, true);
            load(currentQuery());
          } else if (status == MaterialTaskDto.Status.CANCELLED) {
            pendingTasks.remove(taskId);
          } else {
            main.postDelayed(() -> pollTask(taskId), 700);
          }
        });
      } catch (Exception error) {
        runOnUiThread(() -> {
          if (isFinishing() || isDestroyed()) return;
          pendingTasks.remove(taskId);
          AppNotice.show(activity, getString(R.string.material_load_failed), true);
        });
      }
    });
  }

  /**
   * The trimmed search text, or empty before the layout exists.
   */
  private String currentQuery() {
    EditText search = findViewById(R.id.materialSearch);
    return search == null ? "" : search.getText().toString().trim();
  }

  /**
   * Converts density-independent pixels to pixels, rounded. At density 2.75, dp(16) gives 44.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putBoolean("materialTaskTargetHandled", taskTargetHandled);
    // Selection mode is not saved as active during a delete, because the delete's result will not
    // reach a recreated page.
    outState.putBoolean("materialSelectionMode", selectionMode && !bulkDeleting);
    outState.putStringArrayList("selectedMaterialIds",
            new ArrayList<>(selectedMaterialIds));
    outState.putStringArrayList("deletedMaterialIds",
            new ArrayList<>(deletedMaterialIds));
    outState.putString("materialQuery", currentQuery());
    outState.putBoolean("materialSearchOpen", searchOpen);
    outState.putString("activeMaterialUploadRequestId", activeUploadRequestId);
    ArrayList<Uri> queued = new ArrayList<>();
    // The interrupted upload is saved ahead of the queued files. Together with the saved request
    // id, the recreated page restarts it first under the same id.
    if (activeUploadUri != null) queued.add(activeUploadUri);
    queued.addAll(pendingSharedFiles);
    outState.putParcelableArrayList("queuedMaterialFiles", queued);
    super.onSaveInstanceState(outState);
  }

  /**
   * Order must match labelResources in showImportForm, where tab i shows label i.
   */
  private enum ImportMode { FILE, TEXT, LINK }

  /**
   * A persisted upload record. error is the text shown on its row, either the incomplete message
   * or the failure message.
   */
  private record PendingImport(Uri uri, String name, String error) { }
}
