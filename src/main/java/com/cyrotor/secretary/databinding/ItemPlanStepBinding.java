/*
 * Gives typed access to the item_plan_step layout: four TextViews, an ImageButton and a CheckBox
 * under a LinearLayout root. inflate builds the layout and hands it to bind, or a caller gives
 * bind an existing view. bind looks up all six children by id in alphabetical order and builds the
 * binding only when each one is present. Otherwise it throws a NullPointerException naming the
 * first missing id, so the final fields are never null.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

public final class ItemPlanStepBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView metaText;

  @NonNull
  public final TextView planReason;

  /**
   * Typed as ImageButton; bind casts whatever view carries this id when it assigns it, so a layout
   * that gives the id to another view type throws a ClassCastException in bind.
   */
  @NonNull
  public final ImageButton planStepExpand;

  /**
   * Typed as CheckBox, with the same cast rule in bind as planStepExpand.
   */
  @NonNull
  public final CheckBox stepChoice;

  @NonNull
  public final TextView stepNumber;

  @NonNull
  public final TextView titleText;

  private ItemPlanStepBinding(@NonNull LinearLayout rootView, @NonNull TextView metaText,
      @NonNull TextView planReason, @NonNull ImageButton planStepExpand,
      @NonNull CheckBox stepChoice, @NonNull TextView stepNumber, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.metaText = metaText;
    this.planReason = planReason;
    this.planStepExpand = planStepExpand;
    this.stepChoice = stepChoice;
    this.stepNumber = stepNumber;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPlanStepBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPlanStepBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent only for layout parameters; attaching is done separately below, and
    // a true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.item_plan_step, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPlanStepBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first child view that is missing.
    int id;
    missingId: {
      // Order example: if planReason and titleText are both missing, the error names planReason,
      // because it is looked up second and the block is left at once.
      id = R.id.metaText;
      TextView metaText = ViewBindings.findChildViewById(rootView, id);
      if (metaText == null) {
        break missingId;
      }

      id = R.id.planReason;
      TextView planReason = ViewBindings.findChildViewById(rootView, id);
      if (planReason == null) {
        break missingId;
      }

      id = R.id.planStepExpand;
      ImageButton planStepExpand = ViewBindings.findChildViewById(rootView, id);
      if (planStepExpand == null) {
        break missingId;
      }

      id = R.id.stepChoice;
      CheckBox stepChoice = ViewBindings.findChildViewById(rootView, id);
      if (stepChoice == null) {
        break missingId;
      }

      id = R.id.stepNumber;
      TextView stepNumber = ViewBindings.findChildViewById(rootView, id);
      if (stepNumber == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // All six children were found; the root must still be a LinearLayout, or this cast throws a
      // ClassCastException.
      return new ItemPlanStepBinding((LinearLayout) rootView, metaText, planReason, planStepExpand,
          stepChoice, stepNumber, titleText);
    }
    // Resource name for the message, for example com.cyrotor.secretary:id/stepChoice.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
