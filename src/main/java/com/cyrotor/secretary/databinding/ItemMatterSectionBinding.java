/*
 * Binds the item_matter_section layout: a LinearLayout root with a dot view, an expand ImageView
 * and a label TextView. inflate creates the view tree and hands its root to bind, which looks up
 * each child by ID. bind throws with the first missing ID, so the three public fields are always
 * set in any binding returned.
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

public final class ItemMatterSectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View sectionDot;

  @NonNull
  public final ImageView sectionExpand;

  @NonNull
  public final TextView sectionText;

  private ItemMatterSectionBinding(@NonNull LinearLayout rootView, @NonNull View sectionDot,
      @NonNull ImageView sectionExpand, @NonNull TextView sectionText) {
    this.rootView = rootView;
    this.sectionDot = sectionDot;
    this.sectionExpand = sectionExpand;
    this.sectionText = sectionText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMatterSectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMatterSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_matter_section, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMatterSectionBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.sectionDot;
      // sectionDot is typed as plain View, so any widget carrying this ID satisfies the lookup.
      // Only its presence is checked.
      View sectionDot = ViewBindings.findChildViewById(rootView, id);
      if (sectionDot == null) {
        break missingId;
      }

      id = R.id.sectionExpand;
      // As with the other lookups, a view that has this ID but is not an ImageView is returned
      // with a mismatched type, which surfaces as ClassCastException at this assignment.
      ImageView sectionExpand = ViewBindings.findChildViewById(rootView, id);
      if (sectionExpand == null) {
        break missingId;
      }

      id = R.id.sectionText;
      TextView sectionText = ViewBindings.findChildViewById(rootView, id);
      if (sectionText == null) {
        break missingId;
      }

      return new ItemMatterSectionBinding((LinearLayout) rootView, sectionDot, sectionExpand,
          sectionText);
    }
    // id still holds the ID of whichever of the three lookups broke out of the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
