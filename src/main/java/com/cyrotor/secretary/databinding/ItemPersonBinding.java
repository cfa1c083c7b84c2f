/*
 * Gives typed access to the four TextViews of the item_person layout, which sit under a
 * LinearLayout root. Both inflate overloads create the layout and pass it to bind, or a caller
 * gives bind an existing view. bind finds each child by id and builds the binding only when all
 * four exist. Otherwise it throws a NullPointerException naming the first missing id.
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

public final class ItemPersonBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView avatarText;

  @NonNull
  public final TextView badgeText;

  @NonNull
  public final TextView metaText;

  @NonNull
  public final TextView nameText;

  /**
   * Stores views that bind has already found and null-checked; the constructor itself checks
   * nothing.
   */
  private ItemPersonBinding(@NonNull LinearLayout rootView, @NonNull TextView avatarText,
      @NonNull TextView badgeText, @NonNull TextView metaText, @NonNull TextView nameText) {
    this.rootView = rootView;
    this.avatarText = avatarText;
    this.badgeText = badgeText;
    this.metaText = metaText;
    this.nameText = nameText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPersonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPersonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent only for layout parameters; attaching is done separately below, and
    // a true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.item_person, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPersonBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first child view that is missing.
    int id;
    missingId: {
      // Checked in alphabetical order: if badgeText and nameText are both missing, the message
      // names badgeText because it is looked up second.
      id = R.id.avatarText;
      TextView avatarText = ViewBindings.findChildViewById(rootView, id);
      if (avatarText == null) {
        break missingId;
      }

      id = R.id.badgeText;
      TextView badgeText = ViewBindings.findChildViewById(rootView, id);
      if (badgeText == null) {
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

      // The root must be a LinearLayout; any other root type throws a ClassCastException here even
      // when all four children were found.
      return new ItemPersonBinding((LinearLayout) rootView, avatarText, badgeText, metaText,
          nameText);
    }
    // Resource name for the message, for example com.cyrotor.secretary:id/badgeText.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
