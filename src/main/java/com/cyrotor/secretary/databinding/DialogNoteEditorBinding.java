/*
 * Binds the dialog_note_editor tree to one holder of typed references: the root LinearLayout, two
 * EditTexts, an ImageButton and a TextView. Callers either inflate the layout here or pass an
 * existing root to bind. bind checks the four children in declaration order and stops at the first
 * that is absent. The resulting object keeps the same view instances for its whole life.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

/**
 * This is the backing binding class for the dialog_note_editor
 * layout resource file.
 */
public final class DialogNoteEditorBinding implements ViewBinding {
  /**
   * The root view, returned by getRoot; the other fields are descendants of it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText noteInput;

  @NonNull
  public final ImageButton noteKeyboard;

  @NonNull
  public final EditText noteTitleInput;

  @NonNull
  public final TextView noteVoice;

  private DialogNoteEditorBinding(@NonNull LinearLayout rootView, @NonNull EditText noteInput,
      @NonNull ImageButton noteKeyboard, @NonNull EditText noteTitleInput,
      @NonNull TextView noteVoice) {
    this.rootView = rootView;
    this.noteInput = noteInput;
    this.noteKeyboard = noteKeyboard;
    this.noteTitleInput = noteTitleInput;
    this.noteVoice = noteVoice;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogNoteEditorBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating detached with no parent, so the caller decides later where the root
    // goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogNoteEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here. When attachToParent is true, addView does it instead,
    // using the layout params derived from parent, and parent must then be non-null.
    View root = inflater.inflate(R.layout.dialog_note_editor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogNoteEditorBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block replaces nested ifs: any null result jumps past the constructor call to
    // the throw, carrying the last ID tried. If noteKeyboard is absent, noteInput was found, and
    // the message names R.id.noteKeyboard.
    missingId: {
      id = R.id.noteInput;
      EditText noteInput = ViewBindings.findChildViewById(rootView, id);
      if (noteInput == null) {
        break missingId;
      }

      id = R.id.noteKeyboard;
      ImageButton noteKeyboard = ViewBindings.findChildViewById(rootView, id);
      if (noteKeyboard == null) {
        break missingId;
      }

      id = R.id.noteTitleInput;
      EditText noteTitleInput = ViewBindings.findChildViewById(rootView, id);
      if (noteTitleInput == null) {
        break missingId;
      }

      id = R.id.noteVoice;
      TextView noteVoice = ViewBindings.findChildViewById(rootView, id);
      if (noteVoice == null) {
        break missingId;
      }

      // The root is cast only after all four lookups succeed. A root that is not a LinearLayout
      // therefore throws ClassCastException rather than the missing-view exception.
      return new DialogNoteEditorBinding((LinearLayout) rootView, noteInput, noteKeyboard,
          noteTitleInput, noteVoice);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
