/*
 * Wraps the item_detail_action layout, whose root is a DetailActionButton with no bound children,
 * so the root is the only view held. Both inflate overloads end in bind, which casts the given
 * view to that button type.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.ui.DetailActionButton;

public final class ItemDetailActionBinding implements ViewBinding {
  @NonNull
  private final DetailActionButton rootView;

  private ItemDetailActionBinding(@NonNull DetailActionButton rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public DetailActionButton getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDetailActionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDetailActionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the layout root rather than parent, so bind can
    // cast it. Parent still supplies layout params for the root, and attaching is done separately
    // below.
    View root = inflater.inflate(R.layout.item_detail_action, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDetailActionBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ItemDetailActionBinding((DetailActionButton) rootView);
  }
}
