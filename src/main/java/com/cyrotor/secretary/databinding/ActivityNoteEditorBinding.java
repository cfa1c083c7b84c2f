/*
 * Gives typed access to the views of the activity_note_editor layout, including the noteTitleInput
 * and noteInput fields. The inflate overloads create the view tree and delegate to bind. bind
 * resolves each required child by ID and only then calls the private constructor, so every field
 * of a returned binding is set. If any required view is absent, bind throws a NullPointerException
 * naming its ID.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

public final class ActivityNoteEditorBinding implements ViewBinding {
  /**
   * Private and returned by getRoot. bind hands the same cast root to noteEditorPage, so these two
   * fields are one object.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final TextView headerTitle;

  @NonNull
  public final FrameLayout noteEditorContent;

  @NonNull
  public final ScrollView noteEditorFields;

  /**
   * Bound by casting the root, not by searching its children.
   */
  @NonNull
  public final LinearLayout noteEditorPage;

  @NonNull
  public final EditText noteInput;

  @NonNull
  public final TextView noteSave;

  @NonNull
  public final EditText noteTitleInput;

  /**
   * Private, so only bind creates instances, and only after every lookup has returned a view.
   */
  private ActivityNoteEditorBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton backButton, @NonNull TextView headerTitle,
      @NonNull FrameLayout noteEditorContent, @NonNull ScrollView noteEditorFields,
      @NonNull LinearLayout noteEditorPage, @NonNull EditText noteInput,
      @NonNull TextView noteSave, @NonNull EditText noteTitleInput) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.headerTitle = headerTitle;
    this.noteEditorContent = noteEditorContent;
    this.noteEditorFields = noteEditorFields;
    this.noteEditorPage = noteEditorPage;
    this.noteInput = noteInput;
    this.noteSave = noteSave;
    this.noteTitleInput = noteTitleInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attach, so the caller must place the returned root.
   */
  @NonNull
  public static ActivityNoteEditorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must not be null, because addView is called on it.
   */
  @NonNull
  public static ActivityNoteEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attaching during inflation makes the call return the layout root instead of parent. A
    // non-null parent still provides that root's layout parameters.
    View root = inflater.inflate(R.layout.activity_note_editor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Resolves the children in a fixed order and stops at the first that is missing. If noteInput
   * and noteTitleInput were both absent, only noteInput would be reported. rootView must be a
   * LinearLayout, or the casts throw ClassCastException.
   */
  @NonNull
  public static ActivityNoteEditorBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A break here skips the return and falls to the single error path below.
    missingId: {
      // id is assigned ahead of each lookup so that, after a break, it holds the ID that could not
      // be found.
      id = R.id.backButton;
      ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.headerTitle;
      TextView headerTitle = ViewBindings.findChildViewById(rootView, id);
      if (headerTitle == null) {
        break missingId;
      }

      id = R.id.noteEditorContent;
      FrameLayout noteEditorContent = ViewBindings.findChildViewById(rootView, id);
      if (noteEditorContent == null) {
        break missingId;
      }

      id = R.id.noteEditorFields;
      ScrollView noteEditorFields = ViewBindings.findChildViewById(rootView, id);
      if (noteEditorFields == null) {
        break missingId;
      }

      // findChildViewById does not consider rootView itself, so the root's view is cast instead.
      LinearLayout noteEditorPage = (LinearLayout) rootView;

      id = R.id.noteInput;
      EditText noteInput = ViewBindings.findChildViewById(rootView, id);
      if (noteInput == null) {
        break missingId;
      }

      id = R.id.noteSave;
      TextView noteSave = ViewBindings.findChildViewById(rootView, id);
      if (noteSave == null) {
        break missingId;
      }

      id = R.id.noteTitleInput;
      EditText noteTitleInput = ViewBindings.findChildViewById(rootView, id);
      if (noteTitleInput == null) {
        break missingId;
      }

      return new ActivityNoteEditorBinding((LinearLayout) rootView, backButton, headerTitle,
          noteEditorContent, noteEditorFields, noteEditorPage, noteInput, noteSave, noteTitleInput);
    }
    // Turns the integer ID into its resource name for the message. For example, a missing
    // noteTitleInput gives "Missing required view with ID:
    // com.cyrotor.secretary:id/noteTitleInput".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
