/*
 * Holds typed references into the dialog_private_cycle tree: a subject TextView, three EditTexts,
 * a voice TextView and the root LinearLayout. The root is reachable both through getRoot and
 * through privateCycleDialogRoot. inflate produces the tree and hands it to bind. bind resolves
 * five children by ID and throws as soon as one is missing.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

/**
 * This is the backing binding class for the dialog_private_cycle
 * layout resource file.
 */
public final class DialogPrivateCycleBinding implements ViewBinding {
  /**
   * Backs getRoot; it is the same instance as privateCycleDialogRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView dialogSubject;

  @NonNull
  public final EditText endInput;

  /**
   * Not a child lookup: the root itself carries this ID, so this field and rootView always point
   * to one LinearLayout.
   */
  @NonNull
  public final LinearLayout privateCycleDialogRoot;

  @NonNull
  public final EditText startInput;

  @NonNull
  public final EditText typicalInput;

  @NonNull
  public final TextView voiceButton;

  private DialogPrivateCycleBinding(@NonNull LinearLayout rootView, @NonNull TextView dialogSubject,
      @NonNull EditText endInput, @NonNull LinearLayout privateCycleDialogRoot,
      @NonNull EditText startInput, @NonNull EditText typicalInput,
      @NonNull TextView voiceButton) {
    this.rootView = rootView;
    this.dialogSubject = dialogSubject;
    this.endInput = endInput;
    this.privateCycleDialogRoot = privateCycleDialogRoot;
    this.startInput = startInput;
    this.typicalInput = typicalInput;
    this.voiceButton = voiceButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPrivateCycleBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, leaving the caller to place the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPrivateCycleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so a parent only supplies layout params. Attaching, if
    // requested, happens explicitly and needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_private_cycle, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPrivateCycleBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in declaration order and each null breaks out with id set to the ID just
    // searched, so only the first missing view is reported.
    missingId: {
      id = R.id.dialogSubject;
      TextView dialogSubject = ViewBindings.findChildViewById(rootView, id);
      if (dialogSubject == null) {
        break missingId;
      }

      id = R.id.endInput;
      EditText endInput = ViewBindings.findChildViewById(rootView, id);
      if (endInput == null) {
        break missingId;
      }

      // No search is made because the root is this view. id is not updated, and a root of another
      // type fails here with ClassCastException, not the missing-view message.
      LinearLayout privateCycleDialogRoot = (LinearLayout) rootView;

      id = R.id.startInput;
      EditText startInput = ViewBindings.findChildViewById(rootView, id);
      if (startInput == null) {
        break missingId;
      }

      id = R.id.typicalInput;
      EditText typicalInput = ViewBindings.findChildViewById(rootView, id);
      if (typicalInput == null) {
        break missingId;
      }

      id = R.id.voiceButton;
      TextView voiceButton = ViewBindings.findChildViewById(rootView, id);
      if (voiceButton == null) {
        break missingId;
      }

      return new DialogPrivateCycleBinding((LinearLayout) rootView, dialogSubject, endInput,
          privateCycleDialogRoot, startInput, typicalInput, voiceButton);
    }
    // getResourceName turns the numeric ID into its full resource name, so the message reads like
    // the layout's own ID rather than an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
