/*
 * Wraps the input_note layout, whose root is itself an EditText with no child views to look up, so
 * the binding holds only that root.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.cyrotor.secretary.R;

public final class InputNoteBinding implements ViewBinding {
  @NonNull
  private final EditText rootView;

  private InputNoteBinding(@NonNull EditText rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public EditText getRoot() {
    return rootView;
  }

  @NonNull
  public static InputNoteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InputNoteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the EditText itself is returned; a non-null parent is required when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.input_note, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InputNoteBinding bind(@NonNull View rootView) {
    // With no child ids to check, a null root is rejected here with a NullPointerException whose
    // message is just rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any type other than EditText throws ClassCastException here.
    return new InputNoteBinding((EditText) rootView);
  }
}
