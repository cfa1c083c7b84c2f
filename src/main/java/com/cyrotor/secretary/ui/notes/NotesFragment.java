/*
 * Shows the account's sticky notes as a searchable list rendered through NoteFoldersUi. A cached
 * local snapshot is shown first, then replaced by a network fetch. refresh does both steps on a
 * background pool and posts each result back to the UI thread. Each posted result is applied only
 * if refreshGeneration still holds the value captured when that refresh started, and
 * PageRefreshGate decides whether a refresh runs at all. paint rebuilds the visible rows from the
 * active, folders, query and noteSyncState fields. Results from the editor and detail screens
 * patch active in place and then call reload.
 */
package com.cyrotor.secretary.ui.notes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.network.dto.NoteFolderDto;
import com.cyrotor.secretary.network.dto.StickyNoteDto;
import com.cyrotor.secretary.session.AccountZones;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.session.ToolLocalStore;
import com.cyrotor.secretary.speech.RealtimeVoiceController;
import com.cyrotor.secretary.ui.DisplayText;
import com.cyrotor.secretary.ui.FailureRow;
import com.cyrotor.secretary.ui.home.HomeHost;
import com.cyrotor.secretary.ui.home.PageRefreshGate;
import com.cyrotor.secretary.ui.input.InputHistoryController;
import com.cyrotor.secretary.ui.life.LifeItemDetailActivity;
import com.cyrotor.secretary.ui.today.DetailResumeGate;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;

/** Simple native notes list with search and editor launch. */
public final class NotesFragment extends Fragment {
  /**
   * Background pool for snapshot reads and network fetches; it is shut down in onDestroy rather
   * than onDestroyView, so it survives view recreation.
   */
  private final ExecutorService io = Executors.newCachedThreadPool();
  private final PageRefreshGate refreshGate = new PageRefreshGate();
  /**
   * Bumped by each started refresh, a detail removal and onDestroyView; a posted callback compares
   * its captured value and drops itself when the counter has moved, e.g. a refresh captures 3, the
   * view is destroyed (4), and the late result is ignored.
   */
  private final AtomicInteger refreshGeneration = new AtomicInteger();
  private final List<StickyNoteDto> active = new ArrayList<>();
  private final List<StickyNoteDto> archived = new ArrayList<>();
  /**
   * Keyed by resolved note id, or "folder:" plus the folder target; a key's presence means a local
   * write is pending and a non-blank value is its error text.
   */
  private Map<String, String> noteSyncState = Map.of();
  private List<NoteFolderDto> folders = List.of();
  private NoteFoldersUi foldersUi;
  private InputHistoryController inputHistory;
  private RealtimeVoiceController searchVoice;
  private String query = "";
  private boolean loading;
  private boolean loadFailed;
  /**
   * Set before the editor launches and cleared when it returns, so repeated taps open at most one
   * editor.
   */
  private boolean editorOpen;
  private boolean searchOpen;
  private boolean hasRenderedContent;
  private final DetailResumeGate resumeGate = new DetailResumeGate();
  private final ActivityResultLauncher<Intent> editor =
      registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        // Cleared first so that any result, including a cancel, re-enables newInFolder.
        editorOpen = false;
        if (result.getResultCode() == android.app.Activity.RESULT_OK && result.getData() != null) {
          if (foldersUi != null) foldersUi.reveal(result.getData().getStringExtra("folderId"));
          if (getActivity() instanceof HomeHost host) {
            StickyNoteDto note = NoteReadHandoff.take(result.getData(), host.session());
            if (note != null) {
              // Any existing copy of the returned note is replaced and the note is placed first,
              // so it shows before the reload completes.
              active.removeIf(current -> current.id().equals(note.id()));
              active.add(0, note);
              hasRenderedContent = true;
              // paint hides the list while loading or failed unless the gate has a snapshot, so
              // without this call the handed-off note could stay hidden.
              if (!refreshGate.hasSnapshot()) refreshGate.restored(SystemClock.elapsedRealtime());
              paint();
            }
          }
          // Runs on every OK result, even when no note was handed off.
          reload();
        }
      });
  private final ActivityResultLauncher<Intent> noteDetails =
      registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() != android.app.Activity.RESULT_OK
            || result.getData() == null
            || getView() == null) {
          return;
        }
        String removedId = result.getData().getStringExtra("removedLifeItemId");
        if (removedId == null) return;
        active.removeIf(note -> removedId.equals(note.id()));
        // Bumping the generation and cancelling the gate stops an in-flight refresh from
        // repainting the removed note before the reload below.
        refreshGeneration.incrementAndGet();
        refreshGate.cancel();
        paint();
        reload();
      });

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A saved bundle takes precedence over the arguments; both are expected to have the shape that
    // uiState builds.
    Bundle args = savedInstanceState == null ? getArguments() : savedInstanceState.getBundle("notesUi");
    query = args == null ? "" : args.getString("query", "");
    // A non-blank restored query forces the bar open so the active filter stays visible.
    searchOpen = (args != null && args.getBoolean("searchOpen")) || !query.isBlank();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Nested under "notesUi", the same key onCreate reads back.
    outState.putBundle("notesUi", uiState());
    super.onSaveInstanceState(outState);
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_notes, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    // A local business write queues a reload behind any refresh already running, and the observer
    // is tied to the view lifecycle.
    new SessionStore(requireContext()).observeBusinessWrites(
        getViewLifecycleOwner(), () -> refreshGate.afterCurrentRefresh(this::reload));
    EditText search = view.findViewById(R.id.notesSearch);
    search.setText(query);
    view.findViewById(R.id.notesSearchBar).setVisibility(searchOpen ? View.VISIBLE : View.GONE);
    ImageButton searchButton = view.findViewById(R.id.notesSearchVoice);
    // Folders, input history and voice search exist only when the host is both an
    // AppCompatActivity and a HomeHost; otherwise foldersUi stays null and paint renders no rows.
    if (getActivity() instanceof androidx.appcompat.app.AppCompatActivity activity
        && getActivity() instanceof HomeHost homeHost) {
      foldersUi = new NoteFoldersUi(activity, homeHost.session(), this::reload, this::paint, this::newInFolder);
      inputHistory = InputHistoryController.attach(activity);
      if (inputHistory == null) throw new IllegalStateException("notes host has no content root");
      inputHistory.bindTree(view);
      searchVoice = new RealtimeVoiceController(activity, homeHost.session());
      searchVoice.bind(searchButton, search, inputHistory, "NOTES_SEARCH", "COLLECTION",
          new RealtimeVoiceController.Callback() {
            @Override public void onState(String accessibilityLabel) { searchButton.setContentDescription(accessibilityLabel); }
            @Override public void onComplete(String transcript) {
              // The transcript can arrive after the view has gone, and the window-token check
              // keeps getString and setError off a detached field.
              if (!isAdded() || getView() == null || searchButton.getWindowToken() == null) return;
              searchButton.setContentDescription(getString(R.string.voice_input));
              // A blank transcript only marks the field with an error and leaves the current query
              // unchanged.
              if (transcript == null || transcript.isBlank())
                search.setError(getString(R.string.not_heard));
            }
            @Override public void onError(String message) {
              searchButton.setContentDescription(getString(R.string.voice_input));
              if (isAdded() && getActivity() instanceof HomeHost currentHost)
                currentHost.showHomeMessage(message, true);
            }
          });
    }
    search.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
      // Every edit re-filters the in-memory lists through paint; no refresh is started.
      @Override public void afterTextChanged(Editable s) {
        query = s == null ? "" : s.toString().trim();
        paint();
      }
    });
    // The gate is a fragment field that outlives the view, so a recreated view can paint earlier
    // rows at once.
    if (refreshGate.hasSnapshot()) { paint(); hasRenderedContent = true; }
    reload();
  }

  /**
   * Runs on the io pool: it reads cached notes and folders, splits notes by ARCHIVED status, and
   * posts them to the UI. It returns true whenever anything was cached (even if the activity is
   * gone) and false if the cache is empty or fails to decode. The posted update applies only while
   * the gate is still loading, so it cannot overwrite a finished network result.
   */
  private boolean restoreSnapshot(HomeHost host, int generation) {
    try {
      JSONArray saved = (JSONArray) new ToolLocalStore(host.session()).read("/api/v1/notes");
      JSONArray savedFolders = (JSONArray) new ToolLocalStore(host.session()).read("/api/v1/note-folders");
      // Both missing means no snapshot; if only one is missing, it is treated as an empty list.
      if (saved == null && savedFolders == null) return false;
      List<StickyNoteDto> notes = StickyNoteDto.decodeList(saved == null ? new JSONArray() : saved);
      List<NoteFolderDto> cached = savedFolders == null
          ? List.of() : NoteFolderDto.decodeList(savedFolders);
      Map<String, String> pending = readNoteSyncState(host);
      List<StickyNoteDto> nextActive = new ArrayList<>();
      List<StickyNoteDto> nextArchived = new ArrayList<>();
      for (StickyNoteDto note : notes)
        (note.status() == com.cyrotor.secretary.network.dto.StickyNoteStatusDto.ARCHIVED
            ? nextArchived : nextActive).add(note);
      FragmentActivity activity = getActivity();
      if (activity == null) return true;
      activity.runOnUiThread(() -> {
        if (!isAdded() || getView() == null || generation != refreshGeneration.get()
            || !refreshGate.isLoading()) return;
        // Computed before the fields are overwritten, so a cache identical to the screen causes no
        // repaint.
        boolean changed = !hasRenderedContent || loading || loadFailed
            || !sameRows(active, nextActive) || !sameRows(archived, nextArchived)
            || !folders.equals(cached) || !noteSyncState.equals(pending);
        active.clear(); active.addAll(nextActive);
        archived.clear(); archived.addAll(nextArchived);
        noteSyncState = pending; folders = cached; loading = false; loadFailed = false;
        hasRenderedContent = true;
        refreshGate.restored(SystemClock.elapsedRealtime());
        if (changed) paint();
      });
      return true;
    } catch (Exception ignored) {
      Log.w("NotesFragment", "Ignoring invalid cached notes snapshot", ignored);
      return false;
    }
  }

  public boolean isEditorOpen() { return editorOpen; }

  public void addNew() { newInFolder(null); }

  public void addFolder() { if (foldersUi != null) foldersUi.createFolder(); }

  public boolean searchOpen() { return searchOpen; }

  public Bundle uiState() {
    Bundle state = new Bundle();
    state.putString("query", query);
    state.putBoolean("searchOpen", searchOpen);
    return state;
  }

  public boolean toggleSearch() {
    // With no view the state is left as is and returned unchanged.
    if (getView() == null) return searchOpen;
    searchOpen = !searchOpen;
    View searchBar = getView().findViewById(R.id.notesSearchBar);
    EditText search = getView().findViewById(R.id.notesSearch);
    searchBar.setVisibility(searchOpen ? View.VISIBLE : View.GONE);
    InputMethodManager input = (InputMethodManager)
        requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    if (searchOpen) {
      search.requestFocus();
      // The keyboard request is posted until after layout and rechecks searchOpen, since the bar
      // may close before the post runs.
      search.post(() -> {
        if (isAdded() && searchOpen && search.isShown() && input != null)
          input.showSoftInput(search, InputMethodManager.SHOW_IMPLICIT);
      });
    } else {
      if (searchVoice != null && searchVoice.isRecording()) searchVoice.cancelRecording();
      search.clearFocus();
      if (input != null) input.hideSoftInputFromWindow(search.getWindowToken(), 0);
      // Clearing the text fires the watcher, which resets query and repaints the full list.
      search.setText("");
    }
    return searchOpen;
  }

  /**
   * A null folderId passes through to NoteEditorActivity.create unchanged.
   */
  private void newInFolder(@Nullable String folderId) {
    if (!isAdded() || editorOpen) return;
    editorOpen = true;
    editor.launch(NoteEditorActivity.create(requireContext(), folderId));
  }

  public void reload() { refresh(true); }

  public void refreshIfStale() { refresh(false); }

  /**
   * reload passes true and always asks the gate to begin; refreshIfStale passes false and lets the
   * gate decline when rows are already on screen. When an authoritative request is declined, only
   * the snapshot is re-read under the current generation, without a bump, and it applies only if
   * the gate is still loading.
   */
  private void refresh(boolean authoritative) {
    if (!isAdded() || getView() == null) return;
    if (!(getActivity() instanceof HomeHost host)) return;
    // True when rows from an earlier snapshot are already rendered.
    boolean cached = refreshGate.hasSnapshot() && hasRenderedContent;
    if (!refreshGate.begin(SystemClock.elapsedRealtime(), authoritative || !cached)) {
      if (authoritative) {
        int generation = refreshGeneration.get();
        io.execute(() -> restoreSnapshot(host, generation));
      }
      return;
    }
    loadFailed = false;
    Context context = getContext();
    // Reporting failure here keeps the gate from staying in its loading state.
    if (context == null) { refreshGate.failed(); return; }
    int generation = refreshGeneration.incrementAndGet();
    io.execute(() -> {
      boolean restored = restoreSnapshot(host, generation);
      // The loading indicator is requested only when neither screen nor cache has rows; because
      // restoreSnapshot posted first, a successful restore sets hasRenderedContent and this post
      // then does nothing.
      if (!cached && !restored) {
        android.app.Activity cachedUi = getActivity();
        if (cachedUi != null) cachedUi.runOnUiThread(() -> {
          if (!isAdded() || getView() == null || generation != refreshGeneration.get()
              || hasRenderedContent) return;
          loading = true;
          paint();
        });
      }
      try {
        // Notes and folders are fetched one after the other, and an exception from either goes to
        // the catch below.
        List<StickyNoteDto> values = host.api().notes();
        List<NoteFolderDto> nextFolders = host.api().noteFolders();
        Map<String, String> nextPending = readNoteSyncState(host);
        List<StickyNoteDto> nextActive = new ArrayList<>();
        List<StickyNoteDto> nextArchived = new ArrayList<>();
        for (StickyNoteDto note : values) {
          (note.status() == com.cyrotor.secretary.network.dto.StickyNoteStatusDto.ARCHIVED
              ? nextArchived : nextActive).add(note);
        }
        android.app.Activity activity = getActivity();
        if (activity == null) { refreshGate.cancel(); return; }
        activity.runOnUiThread(() -> {
          if (!isAdded() || getView() == null || generation != refreshGeneration.get()) return;
          // The pending-write map is compared separately; lists are swapped and repainted only if
          // rows, folders or sync state differ.
          boolean unchanged = hasRenderedContent && sameRows(active, nextActive)
              && sameRows(archived, nextArchived) && folders.equals(nextFolders);
          // Folders are stored before paint runs, so a repaint uses the fetched folders too.
          folders = nextFolders;
          loading = false;
          loadFailed = false;
          boolean pendingChanged = !noteSyncState.equals(nextPending);
          noteSyncState = nextPending;
          if (!unchanged || pendingChanged) {
            active.clear();
            active.addAll(nextActive);
            archived.clear();
            archived.addAll(nextArchived);
            paint();
          }
          hasRenderedContent = true;
          refreshGate.succeeded(SystemClock.elapsedRealtime());
        });
      } catch (Exception error) {
        android.app.Activity activity = getActivity();
        if (activity == null) { refreshGate.cancel(); return; }
        activity.runOnUiThread(() -> {
          if (!isAdded() || getView() == null || generation != refreshGeneration.get()) return;
          // If rows are already on screen, a failed fetch keeps them quietly; otherwise the lists
          // are cleared, the inline error row is shown and the host shows a message.
          boolean retained = refreshGate.hasSnapshot() && hasRenderedContent;
          if (!retained) { active.clear(); archived.clear(); }
          loading = false; loadFailed = !retained; paint();
          if (!retained && getActivity() instanceof HomeHost currentHost)
            currentHost.showHomeMessage(getString(R.string.notes_load_failed), true);
          refreshGate.failed();
        });
      }
    });
  }

  @Override
  public void onResume() {
    super.onResume();
    // resumeGate decides whether this resume skips the staleness check; onPause reports to it
    // before the fragment pauses.
    if (resumeGate.shouldSkip()) return;
    if (getView() != null) refreshIfStale();
  }

  @Override
  public void onPause() { resumeGate.onPause(); super.onPause(); }

  /**
   * Rebuilds the error row, list and empty state from the fields on every call, and does nothing
   * while foldersUi asks to defer painting.
   */
  private void paint() {
    if (getView() == null) return;
    if (foldersUi != null && foldersUi.deferPaint()) return;
    boolean hasRenderedNotes = refreshGate.hasSnapshot();
    ((android.widget.TextView) getView().findViewById(R.id.notesLoadState))
        .setVisibility(loading && !hasRenderedNotes ? View.VISIBLE : View.GONE);
    LinearLayout error = getView().findViewById(R.id.notesError);
    boolean failed = !loading && loadFailed;
    FailureRow.clear(error);
    if (failed) error.addView(FailureRow.make(requireContext(), this::reload));
    error.setVisibility(failed ? View.VISIBLE : View.GONE);
    LinearLayout list = getView().findViewById(R.id.notesList);
    list.removeAllViews();
    // Before any snapshot exists, loading or failure hides both the list and the empty view,
    // leaving only the indicator or the error row.
    if ((loading || loadFailed) && !hasRenderedNotes) {
      list.setVisibility(View.GONE);
      getView().findViewById(R.id.notesEmpty).setVisibility(View.GONE);
      return;
    }
    // render reports whether it produced any rows; a null foldersUi counts as no rows.
    boolean hasRows = foldersUi != null && foldersUi.render(list, folders, active, query, this::noteRow, noteSyncState);
    boolean searching = !query.isBlank();
    list.setVisibility(hasRows ? View.VISIBLE : View.GONE);
    LinearLayout empty = getView().findViewById(R.id.notesEmpty);
    empty.setVisibility(loading || loadFailed || hasRows ? View.GONE : View.VISIBLE);
    // Relies on the layout placing the hint TextView as the empty view's second child.
    android.widget.TextView emptyText = (android.widget.TextView) empty.getChildAt(1);
    emptyText.setText(searching ? R.string.notes_search_empty_hint : R.string.notes_empty_hint);
  }

  /**
   * The meta line is shown only for notes with a pending write: it reads the pending label, " · "
   * and the time, or, when an error is recorded, the error text in the danger color.
   */
  private View noteRow(StickyNoteDto note) {
    View row = NoteRow.create((ViewGroup) getView().findViewById(R.id.notesList), note,
        () -> noteDetails.launch(LifeItemDetailActivity.noteIntent(requireContext(), note)));
    TextView meta = row.findViewById(R.id.metaText);
    // formatTime throws when no HomeHost is present or the timestamp cannot be formatted, which
    // aborts building this row.
    String timestamp = formatTime(note.updatedAt().toString());
    String status = noteSyncState.containsKey(note.id())
        ? getString(R.string.tool_sync_pending) + " · " + timestamp : timestamp;
    String failure = noteSyncState.getOrDefault(note.id(), "");
    if (!failure.isBlank()) {
      status = failure;
      meta.setTextColor(requireContext().getColor(R.color.danger));
    }
    meta.setText(status);
    meta.setVisibility(noteSyncState.containsKey(note.id()) ? View.VISIBLE : View.GONE);
    return row;
  }

  /**
   * Note writes are keyed by local.resolve of their target, and folder writes by a "folder:"
   * prefix so the two cannot collide. For duplicate keys the first non-blank error wins: "" then
   * "timeout" gives "timeout", while "a" then "b" keeps "a".
   */
  private Map<String, String> readNoteSyncState(HomeHost host) {
    ToolLocalStore local = new ToolLocalStore(host.session());
    HashMap<String, String> next = new HashMap<>();
    for (ToolLocalStore.Write write : local.pending())
      if ("NOTE".equals(write.kind()))
        next.merge(local.resolve(write.target()), write.error(),
            (left, right) -> left.isBlank() ? right : left);
      else if ("NOTE_FOLDER".equals(write.kind()))
        next.merge("folder:" + write.target(), write.error(),
            (left, right) -> left.isBlank() ? right : left);
    return Map.copyOf(next);
  }

  /**
   * Case-insensitive substring search over title, content and sourceText, using Locale.ROOT; a
   * null or blank query matches every note.
   */
  static boolean matches(StickyNoteDto item, String query) {
    if (item == null) return false;
    if (query == null || query.isBlank()) return true;
    String needle = query.trim().toLowerCase(Locale.ROOT);
    return (item.title() != null && item.title().toLowerCase(Locale.ROOT).contains(needle))
        || item.content().toLowerCase(Locale.ROOT).contains(needle)
        || (item.sourceText() != null && item.sourceText().toLowerCase(Locale.ROOT).contains(needle));
  }

  /**
   * Labels longer than 80 characters are cut to 80 and get an ellipsis, so a 100-character label
   * becomes 81 characters.
   */
  static String noteTitle(StickyNoteDto item) {
    if (item == null) return "";
    String label = DisplayText.noteTitle(item.title(), item.content());
    return label.length() > 80 ? label.substring(0, 80) + "…" : label;
  }

  /**
   * Order-sensitive comparison of each note's encoded JSON text, so a change in any encoded field
   * counts as a difference.
   */
  private static boolean sameRows(List<StickyNoteDto> left, List<StickyNoteDto> right) {
    if (left.size() != right.size()) return false;
    for (int i = 0; i < left.size(); i += 1)
      if (!left.get(i).encode().toString().equals(right.get(i).encode().toString()))
        return false;
    return true;
  }

  private String formatTime(String iso) {
    if (iso == null || iso.isBlank()) return "";
    try {
      if (!(getActivity() instanceof HomeHost host)) throw new IllegalStateException("note timezone context is unavailable");
      // The time is shown in the account's zone and judged against the account's current day
      // rather than the device's.
      ZoneId accountZone = AccountZones.of(host.session());
      return DisplayText.dateTime(requireContext(), iso, accountZone,
          AccountZones.today(host.session(), java.time.Clock.systemUTC()));
    } catch (Exception error) { throw new IllegalStateException("note updatedAt is invalid", error); }
  }

  @Override
  public void onDestroyView() {
    if (foldersUi != null) { foldersUi.close(); foldersUi = null; }
    // Bumping the generation and cancelling the gate drop any callbacks still in flight;
    // hasRenderedContent is reset so the next view starts empty until a snapshot or fetch paints
    // it.
    refreshGeneration.incrementAndGet();
    refreshGate.cancel();
    hasRenderedContent = false;
    if (searchVoice != null) { searchVoice.destroy(); searchVoice = null; }
    if (inputHistory != null) { inputHistory.unbindTree(getView()); inputHistory = null; }
    super.onDestroyView();
  }

  /**
   * The pool lives as long as the fragment, and shutdownNow interrupts any fetch that is still
   * running.
   */
  @Override
  public void onDestroy() { io.shutdownNow(); super.onDestroy(); }
}
