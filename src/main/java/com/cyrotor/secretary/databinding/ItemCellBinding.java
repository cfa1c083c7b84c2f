/*
 * Binds the item_cell layout, a LinearLayout root with three TextViews, an ImageView and a
 * divider, to final fields. bind checks badgeText, cellDivider, metaText, rowChevron and titleText
 * in that order. The first absent id ends the lookup and is reported by name in a
 * NullPointerException, and only a complete set reaches the private constructor.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

public final class ItemCellBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView badgeText;

  /**
   * Typed as plain View, so bind accepts any view class under this id, and callers get only View
   * methods unless they cast.
   */
  @NonNull
  public final View cellDivider;

  @NonNull
  public final TextView metaText;

  @NonNull
  public final ImageView rowChevron;

  @NonNull
  public final TextView titleText;

  /**
   * Stores the five children and the root unchanged; bind is the only caller.
   */
  private ItemCellBinding(@NonNull LinearLayout rootView, @NonNull TextView badgeText,
      @NonNull View cellDivider, @NonNull TextView metaText, @NonNull ImageView rowChevron,
      @NonNull TextView titleText) {
    this.rootView = rootView;
    this.badgeText = badgeText;
    this.cellDivider = cellDivider;
    this.metaText = metaText;
    this.rowChevron = rowChevron;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCellBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so the LinearLayout root is returned; when attachToParent is true, parent must
    // be non-null for the addView below.
    View root = inflater.inflate(R.layout.item_cell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCellBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; its id is reported below.
    int id;
    // Example: a layout lacking rowChevron passes three lookups, leaves id at R.id.rowChevron, and
    // the message names that entry.
    missingId: {
      id = R.id.badgeText;
      TextView badgeText = ViewBindings.findChildViewById(rootView, id);
      if (badgeText == null) {
        break missingId;
      }

      id = R.id.cellDivider;
      // Unlike the TextView and ImageView lookups, this one applies no narrowing cast, so only
      // absence can stop it.
      View cellDivider = ViewBindings.findChildViewById(rootView, id);
      if (cellDivider == null) {
        break missingId;
      }

      id = R.id.metaText;
      TextView metaText = ViewBindings.findChildViewById(rootView, id);
      if (metaText == null) {
        break missingId;
      }

      id = R.id.rowChevron;
      ImageView rowChevron = ViewBindings.findChildViewById(rootView, id);
      if (rowChevron == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // Even with all five children present, this can throw ClassCastException if the root is not
      // a LinearLayout.
      return new ItemCellBinding((LinearLayout) rootView, badgeText, cellDivider, metaText,
          rowChevron, titleText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
