/*
 * Wraps tool_text_fields, a LinearLayout holding two EditText inputs, a body input and a title
 * input, along with an ImageButton and a TextView. Both inflate overloads create the tree and call
 * bind. bind finds each child by id before the private constructor stores them, so a binding is
 * returned only when all four views exist. The fields are plain references, so text typed into the
 * inputs is read directly from these views.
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

public final class ToolTextFieldsBinding implements ViewBinding {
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

  /**
   * Performs no checks, because bind passes only views it has already found.
   */
  private ToolTextFieldsBinding(@NonNull LinearLayout rootView, @NonNull EditText noteInput,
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
  public static ToolTextFieldsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToolTextFieldsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. The add happens below so that bind searches this
    // layout's root. parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.tool_text_fields, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The search order is noteInput, noteKeyboard, noteTitleInput, noteVoice. If both inputs are
   * missing, the exception names noteInput.
   */
  @NonNull
  public static ToolTextFieldsBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id for the error below.
    int id;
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

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new ToolTextFieldsBinding((LinearLayout) rootView, noteInput, noteKeyboard,
          noteTitleInput, noteVoice);
    }
    // The break leaves the failing id set. getResourceName converts it to a readable name for the
    // error text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
