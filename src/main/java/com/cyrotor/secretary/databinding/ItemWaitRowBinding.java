/*
 * Wraps item_wait_row with four typed child views, the chevron image and the content, due and
 * party texts, and exposes the LinearLayout root both through getRoot and as waitRowRoot. The
 * inflate overloads create the view tree and pass it to bind. bind resolves every child before the
 * private constructor runs, so no field of a returned binding is null.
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

public final class ItemWaitRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView waitChevron;

  @NonNull
  public final TextView waitContent;

  @NonNull
  public final TextView waitDue;

  @NonNull
  public final TextView waitParty;

  @NonNull
  public final LinearLayout waitRowRoot;

  /**
   * waitRowRoot and rootView are given the same object by bind, so changes through either field
   * affect one view.
   */
  private ItemWaitRowBinding(@NonNull LinearLayout rootView, @NonNull ImageView waitChevron,
      @NonNull TextView waitContent, @NonNull TextView waitDue, @NonNull TextView waitParty,
      @NonNull LinearLayout waitRowRoot) {
    this.rootView = rootView;
    this.waitChevron = waitChevron;
    this.waitContent = waitContent;
    this.waitDue = waitDue;
    this.waitParty = waitParty;
    this.waitRowRoot = waitRowRoot;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemWaitRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemWaitRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false keeps the returned view as the row root while still
    // producing layout params for that parent. A true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.item_wait_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Children are searched for in the order waitChevron, waitContent, waitDue, waitParty. If
   * several are missing, only the first in this order is reported.
   */
  @NonNull
  public static ItemWaitRowBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.waitChevron;
      ImageView waitChevron = ViewBindings.findChildViewById(rootView, id);
      if (waitChevron == null) {
        break missingId;
      }

      id = R.id.waitContent;
      TextView waitContent = ViewBindings.findChildViewById(rootView, id);
      if (waitContent == null) {
        break missingId;
      }

      id = R.id.waitDue;
      TextView waitDue = ViewBindings.findChildViewById(rootView, id);
      if (waitDue == null) {
        break missingId;
      }

      id = R.id.waitParty;
      TextView waitParty = ViewBindings.findChildViewById(rootView, id);
      if (waitParty == null) {
        break missingId;
      }

      // The root carries the waitRowRoot role itself, so it is cast rather than searched for among
      // the children.
      LinearLayout waitRowRoot = (LinearLayout) rootView;

      return new ItemWaitRowBinding((LinearLayout) rootView, waitChevron, waitContent, waitDue,
          waitParty, waitRowRoot);
    }
    // Converts the int id held at the break into its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
