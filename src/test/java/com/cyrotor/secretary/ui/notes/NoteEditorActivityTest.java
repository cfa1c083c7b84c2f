/*
 * Exercises note writing across the home screen, the editor activities and the server: quick
 * notes, edits, kept drafts and notes filed into a new folder. Robolectric records started
 * activities without running them. write therefore builds the editor that home started for a
 * result and passes its result back. Server state is read through the API by polling helpers. find
 * and tap search view trees by text, and the other screen tests share them.
 */
package com.cyrotor.secretary.ui.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.network.dto.NoteFolderDto;
import com.cyrotor.secretary.network.dto.StickyNoteDto;
import com.cyrotor.secretary.ui.home.HomeActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Notes written in the editor are synced by the app's worker to the server and listed from it. */
@RunWith(RobolectricTestRunner.class)
public class NoteEditorActivityTest {
    @Test
    public void quickNoteIsSavedSyncedAndListed() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                    HomeActivity.quickNoteIntent(RuntimeEnvironment.getApplication())).setup().get();
            write(home, "周末采购", "牛奶、鸡蛋");
            // The note is found by its content and then its title is checked, so the wait covers
            // the worker's sync to the server.
            StickyNoteDto stored = onServer(app, "牛奶、鸡蛋");
            assertEquals("周末采购", stored.title());
            View list = home.findViewById(R.id.notesList);
            // isShown keeps a match in a hidden list from passing.
            SignedInApp.await("note listed", () -> list.isShown() && find(list, "周末采购") != null);
        }
    }

    @Test
    public void editedNoteReachesTheServer() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            app.session.api().commitAssistantActDto("NOTE", "NEW", "CREATE",
                    new JSONObject().put("title", "会议").put("content", "周三下午"));
            String id = onServer(app, "周三下午").id();
            NoteEditorActivity editor = Robolectric.buildActivity(NoteEditorActivity.class,
                    NoteEditorActivity.edit(RuntimeEnvironment.getApplication(), id)).setup().get();
            EditText body = editor.findViewById(R.id.noteInput);
            SignedInApp.await("note loaded", () -> body.getText().toString().equals("周三下午"));
            body.setText("周四上午");
            editor.findViewById(R.id.noteSave).performClick();
            // The same id before and after shows that saving an edit updates the note and does not
            // add a new one.
            assertEquals(id, onServer(app, "周四上午").id());
        }
    }

    @Test
    public void unsavedNewNoteIsKeptAsADraft() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            // The same blank intent builds both editors, so the second must find the text the
            // first left behind when back was pressed without saving.
            Intent blank = NoteEditorActivity.create(RuntimeEnvironment.getApplication(), null);
            NewNoteActivity first = Robolectric.buildActivity(NewNoteActivity.class, blank).setup().get();
            ((EditText) first.findViewById(R.id.noteInput)).setText("没写完的");
            first.getOnBackPressedDispatcher().onBackPressed();
            assertTrue(first.isFinishing());
            NewNoteActivity again = Robolectric.buildActivity(NewNoteActivity.class, blank).setup().get();
            assertEquals("没写完的", ((EditText) again.findViewById(R.id.noteInput)).getText().toString());
        }
    }

    @Test
    public void folderIsCreatedAndTakesANewNote() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            // Preselecting the notes tool makes the tools tab open on notes.
            app.session.saveSelectedTool("NOTES");
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            home.findViewById(R.id.navTools).performClick();
            SignedInApp.await("notes shown", () -> find(home.getWindow().getDecorView(), "新建文件夹") != null);
            find(home.getWindow().getDecorView(), "新建文件夹").performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // Idling lets the dialog finish showing before its input is found.
            shadowOf(Looper.getMainLooper()).idle();
            ((EditText) dialog.findViewById(R.id.noteInput)).setText("旅行");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            View list = home.findViewById(R.id.notesList);
            String[] folder = new String[1];
            // The one-element array carries the folder id out of the lambda. The wait also covers
            // the folder's menu button, described as 「旅行」的操作.
            SignedInApp.await("folder synced", () ->
                    (folder[0] = folderId(app, "旅行")) != null && find(list, "「旅行」的操作") != null);
            find(list, "「旅行」的操作").performClick();
            // The folder menu is the latest popup window, and its first item is taken as new note.
            ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            menu.performItemClick(null, 0, 0); // 新建笔记
            // A null title leaves the title input untouched, so only the content is written.
            write(home, null, "护照、充电器");
            SignedInApp.await("note filed on the server", () -> {
                StickyNoteDto note = onServerNow(app, "护照、充电器");
                return note != null && folder[0].equals(note.folderId());
            });
        }
    }

    /** Writes a note in the editor home opened, and hands the result back as the system would. */
    static void write(HomeActivity home, String title, String content) throws Exception {
        // The one-element array carries the started intent out of the lambda. The wait is needed
        // because home may start the editor only after it has loaded.
        ShadowActivity.IntentForResult[] opened = new ShadowActivity.IntentForResult[1];
        SignedInApp.await("note editor", () -> (opened[0] = shadowOf(home).getNextStartedActivityForResult()) != null);
        assertEquals(NewNoteActivity.class.getName(), opened[0].intent.getComponent().getClassName());
        NewNoteActivity editor = Robolectric.buildActivity(NewNoteActivity.class, opened[0].intent).setup().get();
        if (title != null) ((EditText) editor.findViewById(R.id.noteTitleInput)).setText(title);
        ((EditText) editor.findViewById(R.id.noteInput)).setText(content);
        editor.findViewById(R.id.noteSave).performClick();
        SignedInApp.await("save", editor::isFinishing);
        // The editor's result intent is delivered to home the way the system would deliver it
        // after the editor finishes.
        shadowOf(home).receiveResult(opened[0].intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
    }

    static StickyNoteDto onServer(SignedInApp app, String content) throws Exception {
        StickyNoteDto[] found = new StickyNoteDto[1];
        SignedInApp.await("note on the server", () -> (found[0] = onServerNow(app, content)) != null);
        return found[0];
    }

    /**
     * Scans the notes the API returns for one whose content matches exactly. Any exception counts
     * as not found so polling goes on, and the result is null when nothing matches.
     */
    static StickyNoteDto onServerNow(SignedInApp app, String content) {
        try {
            for (StickyNoteDto note : app.session.api().withLocalTools(null).notes())
                if (content.equals(note.content())) return note;
        } catch (Exception ignored) { }
        return null;
    }

    /**
     * Same scan as onServerNow, over note folders matched by exact name, returning the folder's id
     * or null.
     */
    static String folderId(SignedInApp app, String name) {
        try {
            for (NoteFolderDto folder : app.session.api().withLocalTools(null).noteFolders())
                if (name.equals(folder.name())) return folder.id();
        } catch (Exception ignored) { }
        return null;
    }

    /** Taps the view showing or described by the text, where a finger would: its nearest clickable holder. */
    public static void tap(View root, String text) {
        // The text must be under root: a null from find makes the climb below throw.
        View view = find(root, text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }

    /** The view showing or described by the text. */
    public static View find(View view, String text) {
        // A TextView matches when its text contains the given text anywhere, but a content
        // description matches only when it equals the text exactly. The first match in depth-first
        // order is returned.
        if (view instanceof TextView label && label.getText().toString().contains(text)
                || text.equals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
