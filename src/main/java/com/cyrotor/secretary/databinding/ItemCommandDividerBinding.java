/*
 * Binds the item_command_divider layout, a LinearLayout root with one TextView,
 * commandDividerLabel. Either inflate call inflates without attaching, optionally adds the root to
 * parent, and passes it to bind. bind requires that single id and throws a NullPointerException
 * naming it when it is absent.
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

public final class ItemCommandDividerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The only reference besides the root; it is set once in the constructor and never reassigned.
   */
  @NonNull
  public final TextView commandDividerLabel;

  private ItemCommandDividerBinding(@NonNull LinearLayout rootView,
      @NonNull TextView commandDividerLabel) {
    this.rootView = rootView;
    this.commandDividerLabel = commandDividerLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCommandDividerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCommandDividerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so the inflated LinearLayout, not parent, is returned and bound.
    View root = inflater.inflate(R.layout.item_command_divider, parent, false);
    // Adding the root here makes the new LinearLayout a child of parent, so parent must be
    // non-null in this case.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCommandDividerBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; its id is reported below.
    int id;
    missingId: {
      id = R.id.commandDividerLabel;
      TextView commandDividerLabel = ViewBindings.findChildViewById(rootView, id);
      if (commandDividerLabel == null) {
        break missingId;
      }

      return new ItemCommandDividerBinding((LinearLayout) rootView, commandDividerLabel);
    }
    // getResourceName yields the full name ending in id/commandDividerLabel, the only id this
    // binding can report.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
