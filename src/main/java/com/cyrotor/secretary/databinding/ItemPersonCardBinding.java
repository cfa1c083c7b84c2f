/*
 * Gives typed access to the item_person_card layout, with three TextViews found by id under a
 * LinearLayout root. Its fourth field, personCard, is the root itself rather than a child. inflate
 * builds the layout and passes it to bind. bind stops at the first missing child and throws a
 * NullPointerException naming it; otherwise it builds the binding.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

public final class ItemPersonCardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView avatarText;

  @NonNull
  public final TextView metaText;

  @NonNull
  public final TextView nameText;

  /**
   * The same object that getRoot returns, not a separate child view, so changes made through
   * either reference affect one view.
   */
  @NonNull
  public final LinearLayout personCard;

  private ItemPersonCardBinding(@NonNull LinearLayout rootView, @NonNull TextView avatarText,
      @NonNull TextView metaText, @NonNull TextView nameText, @NonNull LinearLayout personCard) {
    this.rootView = rootView;
    this.avatarText = avatarText;
    this.metaText = metaText;
    this.nameText = nameText;
    this.personCard = personCard;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPersonCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPersonCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A true attachToParent needs a non-null parent, because addView is called on it directly.
    View root = inflater.inflate(R.layout.item_person_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPersonCardBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first child view that is missing.
    int id;
    missingId: {
      // Checked in alphabetical order: with metaText and nameText both missing, the message names
      // metaText.
      id = R.id.avatarText;
      TextView avatarText = ViewBindings.findChildViewById(rootView, id);
      if (avatarText == null) {
        break missingId;
      }

      id = R.id.metaText;
      TextView metaText = ViewBindings.findChildViewById(rootView, id);
      if (metaText == null) {
        break missingId;
      }

      id = R.id.nameText;
      TextView nameText = ViewBindings.findChildViewById(rootView, id);
      if (nameText == null) {
        break missingId;
      }

      // Needs no lookup, because the root is assigned to it; a root that is not a LinearLayout
      // throws a ClassCastException here, before the constructor runs.
      LinearLayout personCard = (LinearLayout) rootView;

      return new ItemPersonCardBinding((LinearLayout) rootView, avatarText, metaText, nameText,
          personCard);
    }
    // Turns the numeric id into its resource name for the message, for example
    // com.cyrotor.secretary:id/nameText.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
