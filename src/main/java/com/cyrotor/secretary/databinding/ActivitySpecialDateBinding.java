/*
 * Gives typed references to the views of the activity_special_date layout. Both inflate overloads
 * inflate that layout and hand the root to bind, or a caller can pass an already inflated root to
 * bind directly. bind finds each required view by ID in a fixed order and builds the instance
 * through the private constructor only when every lookup succeeds. If a view is absent, the first
 * one missing ends the lookup with a NullPointerException that names it. The root must be a
 * LinearLayout, and it is reachable both through getRoot and through the reviewRoot field.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

public final class ActivitySpecialDateBinding implements ViewBinding {
  /**
   * Root of the inflated layout; bind passes the same object as reviewRoot, so both fields refer
   * to one view.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout calendarButton;

  @NonNull
  public final TextView calendarValue;

  @NonNull
  public final ImageButton cancelButton;

  @NonNull
  public final ImageButton confirmButton;

  @NonNull
  public final EditText customLabelInput;

  @NonNull
  public final LinearLayout customLabelVoiceBar;

  @NonNull
  public final TextView customLabelVoiceButton;

  @NonNull
  public final LinearLayout dateButton;

  @NonNull
  public final TextView dateValue;

  @NonNull
  public final GridLayout labelGrid;

  @NonNull
  public final LinearLayout reviewRoot;

  @NonNull
  public final TextView reviewStatus;

  @NonNull
  public final TextView targetName;

  /**
   * Only bind calls this, and only after every lookup has returned a view, so each argument is
   * non-null; the references are stored as given, without further checks.
   */
  private ActivitySpecialDateBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout calendarButton, @NonNull TextView calendarValue,
      @NonNull ImageButton cancelButton, @NonNull ImageButton confirmButton,
      @NonNull EditText customLabelInput, @NonNull LinearLayout customLabelVoiceBar,
      @NonNull TextView customLabelVoiceButton, @NonNull LinearLayout dateButton,
      @NonNull TextView dateValue, @NonNull GridLayout labelGrid, @NonNull LinearLayout reviewRoot,
      @NonNull TextView reviewStatus, @NonNull TextView targetName) {
    this.rootView = rootView;
    this.calendarButton = calendarButton;
    this.calendarValue = calendarValue;
    this.cancelButton = cancelButton;
    this.confirmButton = confirmButton;
    this.customLabelInput = customLabelInput;
    this.customLabelVoiceBar = customLabelVoiceBar;
    this.customLabelVoiceButton = customLabelVoiceButton;
    this.dateButton = dateButton;
    this.dateValue = dateValue;
    this.labelGrid = labelGrid;
    this.reviewRoot = reviewRoot;
    this.reviewStatus = reviewStatus;
    this.targetName = targetName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so no container supplies layout parameters for the root and the root
   * is left unattached.
   */
  @NonNull
  public static ActivitySpecialDateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySpecialDateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here means the parent, when given, only supplies layout parameters for the
    // root; attaching is done separately below. With attachToParent true and a null parent,
    // addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.activity_special_date, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySpecialDateBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step writes the ID into id before its lookup, so when a break leaves this block, id
    // holds the first absent view in this order, even if several are missing.
    missingId: {
      id = R.id.calendarButton;
      // The type is inferred from the variable, so a view that has this ID but is not a
      // LinearLayout fails here with a ClassCastException rather than the missing-view error.
      LinearLayout calendarButton = ViewBindings.findChildViewById(rootView, id);
      if (calendarButton == null) {
        break missingId;
      }

      id = R.id.calendarValue;
      TextView calendarValue = ViewBindings.findChildViewById(rootView, id);
      if (calendarValue == null) {
        break missingId;
      }

      id = R.id.cancelButton;
      ImageButton cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.confirmButton;
      ImageButton confirmButton = ViewBindings.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      id = R.id.customLabelInput;
      EditText customLabelInput = ViewBindings.findChildViewById(rootView, id);
      if (customLabelInput == null) {
        break missingId;
      }

      id = R.id.customLabelVoiceBar;
      LinearLayout customLabelVoiceBar = ViewBindings.findChildViewById(rootView, id);
      if (customLabelVoiceBar == null) {
        break missingId;
      }

      id = R.id.customLabelVoiceButton;
      TextView customLabelVoiceButton = ViewBindings.findChildViewById(rootView, id);
      if (customLabelVoiceButton == null) {
        break missingId;
      }

      id = R.id.dateButton;
      LinearLayout dateButton = ViewBindings.findChildViewById(rootView, id);
      if (dateButton == null) {
        break missingId;
      }

      id = R.id.dateValue;
      TextView dateValue = ViewBindings.findChildViewById(rootView, id);
      if (dateValue == null) {
        break missingId;
      }

      id = R.id.labelGrid;
      GridLayout labelGrid = ViewBindings.findChildViewById(rootView, id);
      if (labelGrid == null) {
        break missingId;
      }

      // The root itself serves as reviewRoot, so there is no lookup and id is unchanged; a root
      // that is not a LinearLayout throws ClassCastException.
      LinearLayout reviewRoot = (LinearLayout) rootView;

      id = R.id.reviewStatus;
      TextView reviewStatus = ViewBindings.findChildViewById(rootView, id);
      if (reviewStatus == null) {
        break missingId;
      }

      id = R.id.targetName;
      TextView targetName = ViewBindings.findChildViewById(rootView, id);
      if (targetName == null) {
        break missingId;
      }

      return new ActivitySpecialDateBinding((LinearLayout) rootView, calendarButton, calendarValue,
          cancelButton, confirmButton, customLabelInput, customLabelVoiceBar,
          customLabelVoiceButton, dateButton, dateValue, labelGrid, reviewRoot, reviewStatus,
          targetName);
    }
    // Reached only through a break. The resource name has the form package:type/entry, so a
    // missing targetName gives "Missing required view with ID:
    // com.cyrotor.secretary:id/targetName".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
