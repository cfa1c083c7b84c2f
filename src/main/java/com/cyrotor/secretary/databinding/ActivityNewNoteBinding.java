/*
 * Gives typed access to the views of the activity_new_note layout. Both inflate overloads build
 * the tree and pass it to bind. bind finds each required child by ID before calling the private
 * constructor, so a returned binding is complete. If the layout lacks any required ID, bind throws
 * a NullPointerException naming it.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

public final class ActivityNewNoteBinding implements ViewBinding {
  /**
   * Private and exposed by getRoot. bind passes the same cast root as noteEditorPage, so these two
   * fields always refer to one view.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView backButton;

  @NonNull
  public final TextView headerTitle;

  @NonNull
  public final LinearLayout noteEditorActions;

  @NonNull
  public final FrameLayout noteEditorContent;

  @NonNull
  public final ScrollView noteEditorFields;

  /**
   * This is the root view, obtained by a cast rather than a child lookup.
   */
  @NonNull
  public final LinearLayout noteEditorPage;

  @NonNull
  public final TextView noteSave;

  /**
   * Private, so instances exist only through bind, after all lookups have succeeded.
   */
  private ActivityNewNoteBinding(@NonNull LinearLayout rootView, @NonNull TextView backButton,
      @NonNull TextView headerTitle, @NonNull LinearLayout noteEditorActions,
      @NonNull FrameLayout noteEditorContent, @NonNull ScrollView noteEditorFields,
      @NonNull LinearLayout noteEditorPage, @NonNull TextView noteSave) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.headerTitle = headerTitle;
    this.noteEditorActions = noteEditorActions;
    this.noteEditorContent = noteEditorContent;
    this.noteEditorFields = noteEditorFields;
    this.noteEditorPage = noteEditorPage;
    this.noteSave = noteSave;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent or attach, so attaching the root is up to the caller.
   */
  @NonNull
  public static ActivityNewNoteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent can be null only while attachToParent is false, since the attach step calls addView on
   * it.
   */
  @NonNull
  public static ActivityNewNoteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, inflate returns the layout root rather than parent, and parent, if
    // given, still supplies layout parameters.
    View root = inflater.inflate(R.layout.activity_new_note, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up the required children in a fixed order and reports only the first one missing. For
   * example, with noteEditorFields and noteSave both absent, the message names noteEditorFields.
   * The root must be a LinearLayout, or the casts throw ClassCastException.
   */
  @NonNull
  public static ActivityNewNoteBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Breaking this labeled block bypasses the constructor call and lands on the shared throw
    // below.
    missingId: {
      // id is set before each lookup so that it names the failed view once control leaves the
      // block.
      id = R.id.backButton;
      TextView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.headerTitle;
      TextView headerTitle = ViewBindings.findChildViewById(rootView, id);
      if (headerTitle == null) {
        break missingId;
      }

      id = R.id.noteEditorActions;
      LinearLayout noteEditorActions = ViewBindings.findChildViewById(rootView, id);
      if (noteEditorActions == null) {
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

      // findChildViewById searches only under rootView, so the root is cast here instead of looked
      // up.
      LinearLayout noteEditorPage = (LinearLayout) rootView;

      id = R.id.noteSave;
      TextView noteSave = ViewBindings.findChildViewById(rootView, id);
      if (noteSave == null) {
        break missingId;
      }

      return new ActivityNewNoteBinding((LinearLayout) rootView, backButton, headerTitle,
          noteEditorActions, noteEditorContent, noteEditorFields, noteEditorPage, noteSave);
    }
    // Maps the failed ID to its full name. For example, a missing noteSave yields "Missing
    // required view with ID: com.cyrotor.secretary:id/noteSave".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
