/*
 * Tests a controller that attaches one undo/redo history to the editable fields of an activity and
 * shows a toolbar for the focused field. Edits go through replaceSilently, which leaves no
 * history, or through applyEdit and applyEditAt, which record a step of a given kind. History is
 * saved to a Bundle and restored into a new activity, but it comes back only when the field's text
 * matches what was saved. Sensitive fields are left out entirely.
 */
package com.cyrotor.secretary.ui.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.cyrotor.secretary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Undo and redo of typed and spoken edits through the bar, and what is kept out of history. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InputHistoryControllerTest {
    @Test
    public void voiceEditIsOneStepAndPartialsAreNotRecorded() {
        AppCompatActivity activity = activity();
        EditText field = field(activity, 1001);
        // attach binds every field already in the activity, so find on a field returns this same
        // controller.
        InputHistoryController history = InputHistoryController.attach(activity);
        assertSame(history, InputHistoryController.find(field));
        field.requestFocus();
        // The field has focus, so this typed text becomes the first step in its history.
        field.setText("买菜");
        history.replaceSilently(field, "明天买菜", 2, 2);
        // The two silent replacements undo each other and leave no steps, standing in for voice
        // partials that are shown and then withdrawn.
        history.replaceSilently(field, "买菜", 0, 0);
        history.applyEditAt(field, "明天", 0, 0, InputHistoryModel.EditKind.VOICE);
        assertEquals("明天买菜", field.getText().toString());
        ViewGroup bar = activity.findViewById(R.id.input_history_toolbar);
        // Child 0 of the toolbar is undo, and it removes the whole voice insertion in one step.
        bar.getChildAt(0).performClick();
        assertEquals("买菜", field.getText().toString());
        bar.getChildAt(0).performClick();
        // The second undo reverts the typed text, which shows that the silent edits left no step
        // between them.
        assertEquals("", field.getText().toString());
        // Child 1 is redo.
        bar.getChildAt(1).performClick();
        assertEquals("买菜", field.getText().toString());
    }

    @Test
    public void sensitiveFieldsAreNeverBoundAndHistoryReturnsOnlyToTheSameText() {
        AppCompatActivity activity = activity();
        EditText secret = field(activity, 1002);
        // The field is marked before attach, so attach never binds it.
        InputHistoryController.markSensitive(secret);
        EditText note = field(activity, 1003);
        InputHistoryController history = InputHistoryController.attach(activity);
        assertNull(InputHistoryController.find(secret));
        note.setText("第一版");
        note.setSelection(note.length());
        history.applyEdit(note, "，补充", InputHistoryModel.EditKind.VOICE);
        Bundle saved = new Bundle();
        history.saveState(saved);

        AppCompatActivity again = activity();
        EditText restored = field(again, 1003);
        restored.setText("第一版，补充");
        // A new activity with a field of the same id and the same text as when saved, so the
        // restored history is accepted.
        InputHistoryController next = InputHistoryController.attach(again);
        next.restoreState(saved);
        restored.requestFocus();
        ViewGroup bar = again.findViewById(R.id.input_history_toolbar);
        bar.getChildAt(0).performClick();
        // The restored step takes the text back to what it was before the voice edit.
        assertEquals("第一版", restored.getText().toString());

        AppCompatActivity other = activity();
        EditText changed = field(other, 1003);
        // This text differs from the saved one, so the restored history is dropped for this field.
        changed.setText("别的内容");
        InputHistoryController third = InputHistoryController.attach(other);
        third.restoreState(saved);
        changed.requestFocus();
        // With no history for the focused field, no toolbar is shown.
        assertNull(other.findViewById(R.id.input_history_toolbar));
    }

    /**
     * Sets the app theme before setup so the toolbar's themed views can inflate, then gives the
     * activity a vertical column to hold the fields.
     */
    private static AppCompatActivity activity() {
        var controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.Theme_Secretary);
        AppCompatActivity activity = controller.setup().get();
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(column);
        return activity;
    }

    private static EditText field(AppCompatActivity activity, int id) {
        EditText field = new EditText(activity);
        field.setId(id);
        ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).addView(field);
        return field;
    }
}
