/*
 * Binds the action-choices dialog layout: a LinearLayout root holding an ImageButton, two
 * TextViews and a LinearLayout container. inflate builds the tree from
 * R.layout.dialog_action_choices and calls bind, which looks up the four child ids in order and
 * throws naming the first one absent. A binding that is returned therefore has all four fields
 * non-null.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

public final class DialogActionChoicesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton actionChoicesClose;

  @NonNull
  public final TextView actionChoicesDescription;

  /**
   * A LinearLayout container; bind only finds it and adds no children to it.
   */
  @NonNull
  public final LinearLayout actionChoicesItems;

  @NonNull
  public final TextView actionChoicesTitle;

  /**
   * Private, so instances come only from bind after every lookup has succeeded.
   */
  private DialogActionChoicesBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton actionChoicesClose, @NonNull TextView actionChoicesDescription,
      @NonNull LinearLayout actionChoicesItems, @NonNull TextView actionChoicesTitle) {
    this.rootView = rootView;
    this.actionChoicesClose = actionChoicesClose;
    this.actionChoicesDescription = actionChoicesDescription;
    this.actionChoicesItems = actionChoicesItems;
    this.actionChoicesTitle = actionChoicesTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogActionChoicesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogActionChoicesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if given, only shapes the root's layout params here; the root is added to it
    // below only when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_action_choices, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogActionChoicesBinding bind(@NonNull View rootView) {
    // Set before each lookup so that, after a break, it still holds the id that was not found.
    int id;
    // Any failed lookup breaks to the error path below; success returns from inside the block.
    missingId: {
      id = R.id.actionChoicesClose;
      ImageButton actionChoicesClose = ViewBindings.findChildViewById(rootView, id);
      if (actionChoicesClose == null) {
        break missingId;
      }

      id = R.id.actionChoicesDescription;
      TextView actionChoicesDescription = ViewBindings.findChildViewById(rootView, id);
      if (actionChoicesDescription == null) {
        break missingId;
      }

      id = R.id.actionChoicesItems;
      LinearLayout actionChoicesItems = ViewBindings.findChildViewById(rootView, id);
      if (actionChoicesItems == null) {
        break missingId;
      }

      id = R.id.actionChoicesTitle;
      TextView actionChoicesTitle = ViewBindings.findChildViewById(rootView, id);
      if (actionChoicesTitle == null) {
        break missingId;
      }

      // The root is cast, not looked up, so a root that is not a LinearLayout throws
      // ClassCastException here.
      return new DialogActionChoicesBinding((LinearLayout) rootView, actionChoicesClose,
          actionChoicesDescription, actionChoicesItems, actionChoicesTitle);
    }
    // For example, if actionChoicesItems were missing, the message would end with
    // "<package>:id/actionChoicesItems" and actionChoicesTitle would not be checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
