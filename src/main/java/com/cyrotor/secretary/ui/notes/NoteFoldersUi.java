/*
 * Builds the folder-grouped note list inside a caller-supplied LinearLayout, with open/closed
 * state per folder, drag-and-drop moves and a per-folder action menu. render sorts the folders,
 * buckets the notes by folder id, and calls renderFolder once per folder and then once for the
 * unfiled group. Every edit goes through ToolLocalStore on one background executor, after which
 * saved() requests a sync and runs reload on the UI thread. The touching and dragging flags let
 * deferPaint hold back repaints during a gesture; finishGesture replays a held repaint. close()
 * stops the executor, and the closed flag turns later UI-thread callbacks into no-ops.
 */
package com.cyrotor.secretary.ui.notes;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.ClipData;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SecretaryApp;
import com.cyrotor.secretary.data.ToolSyncWorker;
import com.cyrotor.secretary.network.dto.NoteFolderDto;
import com.cyrotor.secretary.network.dto.StickyNoteDto;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.session.ToolLocalStore;
import com.cyrotor.secretary.shared.ProductDefaults;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.ConfirmAction;
import com.cyrotor.secretary.ui.DisplayText;
import com.cyrotor.secretary.ui.NoteEditorDialog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Function;

import org.json.JSONObject;

final class NoteFoldersUi {
    private final AppCompatActivity activity;
    private final SessionStore session;
    private final String account;
    private final Runnable reload;
    private final Runnable repaint;
    private final Consumer<String> createNote;
    /**
     * A single thread runs queued edits one at a time, in the order they were submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Ids of open folders, loaded from preferences when the object is built. It is copied into a
     * new HashSet so that later add and remove calls do not change the set that preferences
     * returned.
     */
    private final Set<String> expanded;
    /**
     * Open state of the unfiled group, which uses the folder id null. It defaults to true.
     */
    private boolean unfiledOpen;
    /**
     * closed is set once by close(). touching and dragging track the current gesture, and
     * repaintPending records a repaint that was held back while either of them was set.
     */
    private boolean closed, touching, dragging, repaintPending;
    /**
     * The folder list from the last render. editFolder checks it for duplicate names, and it stays
     * empty until render first runs.
     */
    private List<NoteFolderDto> knownFolders = List.of();

    /**
     * Drag local-state marker. Both drag listeners return false for any drag whose local state is
     * not this type, so drags that did not start in a note row are ignored.
     */
    private record DraggedNote(String id) {}

    NoteFoldersUi(AppCompatActivity activity, SessionStore session, Runnable reload,
                  Runnable repaint, Consumer<String> createNote) {
        this.activity = activity;
        this.session = session;
        account = session.accountId();
        this.reload = reload;
        this.repaint = repaint;
        this.createNote = createNote;
        expanded = new HashSet<>(session.prefs().getStringSet(key(), Set.of()));
        unfiledOpen = session.prefs().getBoolean(key() + ":unfiled", true);
    }
    /**
     * The key includes the account, so each account keeps its own expanded set. The unfiled flag
     * is stored under the same key with ":unfiled" appended.
     */
    private String key() {
        return "note-folders-expanded:" + account;
    }

    /**
     * Tasks already queued still run after shutdown, but every UI-thread callback they post checks
     * closed and does nothing.
     */
    void close() {
        closed = true;
        io.shutdown();
    }

    /**
     * A return of true tells the caller to skip its repaint now. The repaint is remembered and run
     * by finishGesture once the touch or drag ends.
     */
    boolean deferPaint() {
        if (!touching && !dragging) return false;
        repaintPending = true;
        return true;
    }

    /**
     * The held repaint is posted to the decor view rather than run inline, so it happens after the
     * current event dispatch. It is dropped if close() has run by then.
     */
    private void finishGesture() {
        touching = dragging = false;
        if (!repaintPending) return;
        repaintPending = false;
        activity.getWindow().getDecorView().post(() -> {
            if (!closed) repaint.run();
        });
    }

    /**
     * Returning false leaves click and long-click handling to the view itself. On up or cancel,
     * finishGesture waits one animation frame plus one more post, so it runs after work the view
     * queues for the same event. While a drag is active, the drag-ended event clears the flags
     * instead.
     */
    private void guardTouch(View view) {
        view.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) touching = true;
            else if (!dragging && (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL))
                v.postOnAnimation(() -> v.post(this::finishGesture));
            return false;
        });
    }

    void createFolder() {
        editFolder(null);
    }

    /**
     * Writes preferences only when the section is closed. A null id opens the unfiled group.
     */
    void reveal(String folderId) {
        if (!isOpen(folderId)) setOpen(folderId, true);
    }

    private boolean isOpen(String folderId) {
        return folderId == null ? unfiledOpen : expanded.contains(folderId);
    }

    /**
     * A null id updates only the unfiled flag. Any other id changes the set and stores a fresh
     * copy of it.
     */
    private void setOpen(String folderId, boolean open) {
        if (folderId == null) {
            unfiledOpen = open;
            session.prefs().edit().putBoolean(key() + ":unfiled", open).apply();
            return;
        }
        if (open) expanded.add(folderId);
        else expanded.remove(folderId);
        session.prefs().edit().putStringSet(key(), new HashSet<>(expanded)).apply();
    }

    /**
     * Returns whether any section was added. Comparing the boolean field and reversing puts
     * protected folders (true) first, and the sort is stable: for example [A plain, B protected, C
     * plain] becomes [B, A, C].
     */
    boolean render(LinearLayout target, List<NoteFolderDto> folders, List<StickyNoteDto> notes,
                   String query, Function<StickyNoteDto, View> rowFactory,
                   Map<String, String> failedIds) {
        List<NoteFolderDto> ordered = folders.stream()
                .sorted(Comparator.comparing(NoteFolderDto::protectedFolder).reversed()).toList();
        // Kept so that editFolder, which opens later from a menu, checks names against the folders
        // as last drawn.
        knownFolders = List.copyOf(ordered);
        // Notes dropped outside a folder header are not consumed here.
        target.setOnDragListener((dropView, event) -> {
            // Returns true for every other event of a note drag, so the list keeps receiving it,
            // and false for the drop itself. DRAG_ENDED, which arrives however the drag finished,
            // ends the gesture here.
            if (!(event.getLocalState() instanceof DraggedNote)) return false;
            if (event.getAction() == DragEvent.ACTION_DRAG_ENDED) finishGesture();
            return event.getAction() != DragEvent.ACTION_DROP;
        });
        // Each render rebuilds the whole list from scratch.
        target.removeAllViews();
        boolean visible = false;
        // A note whose folderId matches no listed folder, including a null id, is grouped under
        // the null key, which a HashMap accepts, and so appears under unfiled.
        var known = new HashSet<String>();
        ordered.forEach(folder -> known.add(folder.id()));
        var grouped = new HashMap<String, List<StickyNoteDto>>();
        for (var note : notes)
            grouped.computeIfAbsent(known.contains(note.folderId()) ? note.folderId() : null,
                    ignored -> new ArrayList<>()).add(note);
        // A folder's error text comes from failedIds under "folder:" plus its id. The unfiled
        // group never receives one.
        for (var folder : ordered)
            visible |= renderFolder(target, folder, grouped.getOrDefault(folder.id(), List.of()),
                    notes, query, rowFactory, failedIds.getOrDefault("folder:" + folder.id(), ""));
        visible |= renderFolder(target, null, grouped.getOrDefault(null, List.of()), notes, query,
                rowFactory, "");
        return visible;
    }

    /**
     * A protected folder becomes a single row that opens ProtectedNotesActivity. It ignores the
     * query, lists no notes and always counts as visible. Other sections are kept when the title
     * contains the query, ignoring case, which shows every note in the group, or when at least one
     * note passes NotesFragment.matches. An empty query is contained in every title, so every
     * section shows, even an empty one.
     */
    private boolean renderFolder(LinearLayout target, NoteFolderDto folder, List<StickyNoteDto> grouped,
                                 List<StickyNoteDto> allNotes, String query,
                                 Function<StickyNoteDto, View> rowFactory, String failure) {
        if (folder != null && folder.protectedFolder()) {
            var protectedRow = new LinearLayout(activity);
            protectedRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
            protectedRow.setPadding(dp(4), 0, 0, 0);
            var lock = new ImageView(activity);
            lock.setImageResource(R.drawable.ic_note_lock);
            protectedRow.addView(lock, new LinearLayout.LayoutParams(dp(20), dp(20)));
            var name = text(folder.name(), 15, R.color.ink);
            name.setPaddingRelative(dp(8), 0, 0, 0);
            protectedRow.addView(name, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            var chevron = new ImageView(activity);
            chevron.setImageResource(R.drawable.ic_chevron_right);
            protectedRow.addView(chevron, new LinearLayout.LayoutParams(dp(20), dp(20)));
            target.addView(protectedRow, new LinearLayout.LayoutParams(MATCH_PARENT, dp(52)));
            ActionUi.row(protectedRow);
            protectedRow.setContentDescription(
                    activity.getString(R.string.protected_note_folder_accessibility, folder.name()));
            protectedRow.setOnClickListener(v ->
                    ProtectedNotesActivity.open(activity, folder.id()));
            return true;
        }
        var id = folder == null ? null : folder.id();
        var title = folder == null ? activity.getString(R.string.note_folder_unfiled) : folder.name();
        var titleMatch = title.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
        var visibleNotes = grouped.stream()
                .filter(note -> titleMatch || NotesFragment.matches(note, query)).toList();
        if (!titleMatch && visibleNotes.isEmpty()) return false;

        var wrapper = new LinearLayout(activity);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        target.addView(wrapper);
        var head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        wrapper.addView(head, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
        var expander = new LinearLayout(activity);
        expander.setGravity(Gravity.CENTER_VERTICAL);
        expander.setPaddingRelative(dp(4), 0, dp(8), 0);
        head.addView(expander, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        ActionUi.row(expander);
        var chevron = new ImageView(activity);
        chevron.setImageResource(R.drawable.ic_chevron_right);
        var chevronParams = new LinearLayout.LayoutParams(dp(14), dp(14));
        chevronParams.setMarginEnd(dp(8));
        expander.addView(chevron, chevronParams);
        var folderIcon = new ImageView(activity);
        folderIcon.setImageResource(R.drawable.ic_note_folder);
        expander.addView(folderIcon, new LinearLayout.LayoutParams(dp(20), dp(20)));
        var identity = new LinearLayout(activity);
        identity.setGravity(Gravity.CENTER_VERTICAL);
        expander.addView(identity, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        var name = text(title, 15, R.color.ink);
        name.setSingleLine();
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setPaddingRelative(dp(8), 0, dp(8), 0);
        identity.addView(name, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, 1));
        // The count is the size of the whole group, not how many notes the query left visible.
        identity.addView(text(String.valueOf(grouped.size()), 12, R.color.muted));

        var children = new LinearLayout(activity);
        children.setOrientation(LinearLayout.VERTICAL);
        children.setPaddingRelative(dp(28), 0, 0, 0);
        wrapper.addView(children);
        // A non-blank query forces the section open without changing the saved state, so the saved
        // state returns once the query is cleared.
        boolean open = isOpen(id) || !query.isBlank();
        children.setVisibility(open ? android.view.View.VISIBLE : android.view.View.GONE);
        chevron.setRotation(open ? 90 : 0);
        expander.setContentDescription(title + "，" + grouped.size() + "条笔记，"
                + (open ? "已展开" : "已收起"));
        // Toggling saves the new state before the repaint, so the rebuilt section reads the
        // updated value through isOpen.
        expander.setOnClickListener(v -> {
            setOpen(id, !isOpen(id));
            repaint.run();
        });
        guardTouch(expander);
        // Index 1 places the error line between the header (index 0) and the children container.
        if (!failure.isBlank()) wrapper.addView(text(failure, 12, R.color.danger), 1);
        // Note rows are built only for open sections, so a closed folder creates no row views.
        if (open) for (var note : visibleNotes)
            children.addView(draggable(rowFactory.apply(note), note));
        if (folder != null) addFolderMenu(head, expander, folder, allNotes);
        // The header accepts drops, and a drop on the unfiled header moves the note with folder id
        // null.
        dropTarget(head, folder == null ? null : folder.id());
        return true;
    }

    /**
     * Only real folders get the menu: new note in this folder, move existing notes in, rename, and
     * delete. Delete enqueues a DELETE with an empty payload and no dialog. A long press on the
     * expander opens the same menu through performClick.
     */
    private void addFolderMenu(LinearLayout head, View expander, NoteFolderDto folder,
                               List<StickyNoteDto> allNotes) {
        var more = iconButton(R.drawable.ic_more_vert,
                activity.getString(R.string.note_folder_actions, folder.name()));
        head.addView(more);
        guardTouch(more);
        more.setOnClickListener(v -> ConfirmAction.menu(v,
                ConfirmAction.Action.of(activity.getString(R.string.new_note),
                        ConfirmAction.Role.PRIMARY, () -> createNote.accept(folder.id())),
                ConfirmAction.Action.of("移入已有笔记", ConfirmAction.Role.PRIMARY,
                        () -> chooseNotes(folder, allNotes)),
                ConfirmAction.Action.of("重命名", ConfirmAction.Role.PRIMARY, () -> editFolder(folder)),
                ConfirmAction.Action.of("删除文件夹", ConfirmAction.Role.DESTRUCTIVE,
                        "笔记会移到未分类，内容保留。",
                        () -> persist("NOTE_FOLDER", folder.id(), "DELETE",
                                new JSONObject(), null))));
        expander.setOnLongClickListener(v -> more.performClick());
    }

    /**
     * dragging is set before the drag starts so that guardTouch's up handler does not end the
     * gesture mid-drag. If startDragAndDrop returns false, finishGesture resets the flags right
     * away. With flags 0, the drag stays within this app.
     */
    private View draggable(View row, StickyNoteDto note) {
        guardTouch(row);
        row.setOnLongClickListener(v -> {
            dragging = true;
            var started = v.startDragAndDrop(ClipData.newPlainText("笔记", note.id()),
                    new View.DragShadowBuilder(v), new DraggedNote(note.id()), 0);
            if (started) v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            else finishGesture();
            return started;
        });
        return row;
    }

    /**
     * Returning true for every note-drag event, including DRAG_STARTED, is what keeps this view
     * receiving the later enter, exit and drop events. The highlight set on enter is cleared on
     * exit, end and drop.
     */
    private void dropTarget(View target, String folderId) {
        target.setOnDragListener((view, event) -> {
            if (!(event.getLocalState() instanceof DraggedNote note)) return false;
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_ENTERED ->
                        view.setBackgroundResource(R.drawable.bg_action_primary);
                case DragEvent.ACTION_DRAG_EXITED, DragEvent.ACTION_DRAG_ENDED ->
                        view.setBackground(null);
                case DragEvent.ACTION_DROP -> {
                    view.setBackground(null);
                    move(List.of(note.id()), folderId);
                }
                default -> { }
            }
            return true;
        });
    }

    /**
     * A null argument means create, sent as entity "NEW" with CREATE; otherwise UPDATE with the
     * folder's id. On a rejected name the positive button is re-enabled so the user can try again.
     */
    private void editFolder(NoteFolderDto existing) {
        NoteEditorDialog.show(activity, existing == null ? "新建文件夹" : "重命名文件夹",
                existing == null ? "" : existing.name(), "文件夹名称", R.string.save, true, session,
                (dialog, value) -> {
                    var name = value.trim();
                    if (name.isBlank() || name.length() > ProductDefaults.NOTE_FOLDER_NAME_MAX_LENGTH) {
                        AppNotice.show(dialog, "文件夹名称应为1至40字", true);
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        return;
                    }
                    // The name comparison is exact and case-sensitive, and skips the folder being
                    // renamed. For example, renaming "Work" to "Work" passes, while a new folder
                    // named "Work" is rejected.
                    if (knownFolders.stream().anyMatch(folder -> folder.name().equals(name)
                            && (existing == null || !existing.id().equals(folder.id())))) {
                        AppNotice.show(dialog, "已有同名文件夹", true);
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        return;
                    }
                    try {
                        persist("NOTE_FOLDER", existing == null ? "NEW" : existing.id(),
                                existing == null ? "CREATE" : "UPDATE",
                                new JSONObject().put("name", name), dialog);
                    } catch (Exception e) { throw new IllegalStateException(e); }
                });
    }

    /**
     * The candidates are every note passed to render that is not already in this folder. The
     * checked array is filled by the picker listener, and its indices line up with candidates
     * because both come from the same list order. Confirming with nothing checked reaches move
     * with an empty list, which returns at once.
     */
    private void chooseNotes(NoteFolderDto folder, List<StickyNoteDto> allNotes) {
        List<StickyNoteDto> candidates = allNotes.stream()
                .filter(note -> !folder.id().equals(note.folderId())).toList();
        if (candidates.isEmpty()) {
            AppNotice.show(activity, "没有可移入的笔记", false);
            return;
        }
        var checked = new boolean[candidates.size()];
        String[] labels = candidates.stream()
                .map(note -> DisplayText.noteTitle(note.title(), note.content())).toArray(String[]::new);
        var dialog = new AlertDialog.Builder(activity).setTitle("移入已有笔记")
                .setMultiChoiceItems(labels, checked, (picker, index, value) -> checked[index] = value)
                .setNegativeButton(R.string.cancel_sheet, null)
                .setPositiveButton("移入", (picker, button) -> {
                    var selected = new ArrayList<String>();
                    for (int index = 0; index < checked.length; index++)
                        if (checked[index]) selected.add(candidates.get(index).id());
                    move(selected, folder.id());
                })
                .show();
        // AlertDialog buttons exist only after show(), so their colors are set afterwards.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(activity.getColor(R.color.ink));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(activity.getColor(R.color.muted));
    }

    /**
     * Enqueues one MOVE per note. JSONObject.NULL keeps the folderId key present for a move to
     * unfiled, because putting a plain null would remove the key. Any exception goes to failure
     * with no dialog, so the notice appears on the activity.
     */
    private void move(List<String> ids, String folderId) {
        if (ids.isEmpty()) return;
        // The store is built on the calling thread; only the enqueue calls run on the executor.
        var store = new ToolLocalStore(session);
        io.execute(() -> {
            try {
                for (var id : ids) {
                    store.enqueue("NOTE", id, "MOVE",
                            new JSONObject().put("folderId", folderId == null ? JSONObject.NULL : folderId));
                }
                activity.runOnUiThread(() -> {
                    if (!closed) reveal(folderId);
                });
                saved();
            } catch (Exception error) {
                failure(error, null);
            }
        });
    }

    /**
     * The dialog is dismissed only after a successful enqueue. On failure it stays open, with its
     * error shown and its positive button re-enabled.
     */
    private void persist(String entityType, String entityId, String operation, JSONObject payload,
                         AlertDialog dialog) {
        var store = new ToolLocalStore(session);
        io.execute(() -> {
            try {
                store.enqueue(entityType, entityId, operation, payload);
                saved();
                activity.runOnUiThread(() -> {
                    if (!closed && dialog != null) dialog.dismiss();
                });
            } catch (Exception error) {
                failure(error, dialog);
            }
        });
    }

    /**
     * The reload is skipped if the session's account has changed since this object was built, so a
     * late save does not reload data for a different account.
     */
    private void saved() {
        ToolSyncWorker.request(activity, false);
        session.notifyBusinessChange();
        activity.runOnUiThread(() -> {
            if (!closed && account.equals(session.accountId())) reload.run();
        });
    }

    private void failure(Exception error, AlertDialog dialog) {
        activity.runOnUiThread(() -> {
            if (closed) return;
            if (dialog != null) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                AppNotice.show(dialog, SecretaryApp.failureCopy(error), true);
            } else AppNotice.show(activity, SecretaryApp.failureCopy(error), true);
        });
    }

    /**
     * setTextSize with no unit takes the size in sp.
     */
    private TextView text(String value, int size, int colorRes) {
        var view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(activity.getColor(colorRes));
        return view;
    }

    private ImageButton iconButton(int drawable, String description) {
        var button = new ImageButton(activity);
        button.setImageResource(drawable);
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setContentDescription(description);
        button.setLayoutParams(new LinearLayout.LayoutParams(dp(48), dp(48)));
        ActionUi.icon(button);
        return button;
    }

    /**
     * Scales dp by display density and rounds: for example, 48 at density 2.75 gives 132 px.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
