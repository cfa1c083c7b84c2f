/*
 * Gives the dialog_quick_reminder screen typed access to its root LinearLayout and five
 * descendants: a close ImageButton, a save TextView, a subject EditText, a time TextView and the
 * LinearLayout row around the time. Both inflate overloads end in bind. bind resolves those five
 * by ID in a fixed order and builds the immutable holder only when all are present.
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
 * This is the backing binding class for the dialog_quick_reminder
 * layout resource file.
 */
public final class DialogQuickReminderBinding implements ViewBinding {
  /**
   * Returned by getRoot; typed as LinearLayout because bind casts the root to that type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton quickReminderClose;

  @NonNull
  public final TextView quickReminderSave;

  @NonNull
  public final EditText quickReminderSubject;

  @NonNull
  public final TextView quickReminderTime;

  @NonNull
  public final LinearLayout quickReminderTimeRow;

  private DialogQuickReminderBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton quickReminderClose, @NonNull TextView quickReminderSave,
      @NonNull EditText quickReminderSubject, @NonNull TextView quickReminderTime,
      @NonNull LinearLayout quickReminderTimeRow) {
    this.rootView = rootView;
    this.quickReminderClose = quickReminderClose;
    this.quickReminderSave = quickReminderSave;
    this.quickReminderSubject = quickReminderSubject;
    this.quickReminderTime = quickReminderTime;
    this.quickReminderTimeRow = quickReminderTimeRow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogQuickReminderBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflation: with a null parent the root receives no container layout params and is
    // not added anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogQuickReminderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is handled by hand, after inflation, so a parent is used for layout params
    // even when it will not receive the view. Asking to attach with a null parent throws at
    // addView.
    View root = inflater.inflate(R.layout.dialog_quick_reminder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogQuickReminderBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block acts as a single exit for every failed lookup. id keeps the ID last
    // searched, so the throw below names that one view and later lookups are skipped.
    missingId: {
      id = R.id.quickReminderClose;
      ImageButton quickReminderClose = ViewBindings.findChildViewById(rootView, id);
      if (quickReminderClose == null) {
        break missingId;
      }

      id = R.id.quickReminderSave;
      TextView quickReminderSave = ViewBindings.findChildViewById(rootView, id);
      if (quickReminderSave == null) {
        break missingId;
      }

      id = R.id.quickReminderSubject;
      EditText quickReminderSubject = ViewBindings.findChildViewById(rootView, id);
      if (quickReminderSubject == null) {
        break missingId;
      }

      id = R.id.quickReminderTime;
      TextView quickReminderTime = ViewBindings.findChildViewById(rootView, id);
      if (quickReminderTime == null) {
        break missingId;
      }

      id = R.id.quickReminderTimeRow;
      // findChildViewById is generic, so the declared type decides the cast. A view with this ID
      // that is not a LinearLayout throws ClassCastException instead of returning null.
      LinearLayout quickReminderTimeRow = ViewBindings.findChildViewById(rootView, id);
      if (quickReminderTimeRow == null) {
        break missingId;
      }

      return new DialogQuickReminderBinding((LinearLayout) rootView, quickReminderClose,
          quickReminderSave, quickReminderSubject, quickReminderTime, quickReminderTimeRow);
    }
    // Reached only by a break, never after a successful return, and id then always holds a
    // looked-up ID such as R.id.quickReminderTime.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
