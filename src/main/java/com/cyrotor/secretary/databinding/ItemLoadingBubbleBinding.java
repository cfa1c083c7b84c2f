/*
 * Binds the item_loading_bubble layout: a LinearLayout root that contains a nested LinearLayout
 * container, a ProgressBar and a TextView. inflate creates the view tree and hands it to bind,
 * which resolves the three children by ID. A layout missing any of them throws an exception naming
 * the first one missing, in the order container, progress, text.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

public final class ItemLoadingBubbleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout bubbleContainer;

  @NonNull
  public final ProgressBar bubbleProgress;

  @NonNull
  public final TextView bubbleText;

  private ItemLoadingBubbleBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout bubbleContainer, @NonNull ProgressBar bubbleProgress,
      @NonNull TextView bubbleText) {
    this.rootView = rootView;
    this.bubbleContainer = bubbleContainer;
    this.bubbleProgress = bubbleProgress;
    this.bubbleText = bubbleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLoadingBubbleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLoadingBubbleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout params for the root. attachToRoot stays false
    // so the returned view is the layout root, not parent.
    View root = inflater.inflate(R.layout.item_loading_bubble, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLoadingBubbleBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.bubbleContainer;
      // The container is a separate LinearLayout found below the root. It is not the root itself,
      // so it is looked up by ID like the other children.
      LinearLayout bubbleContainer = ViewBindings.findChildViewById(rootView, id);
      if (bubbleContainer == null) {
        break missingId;
      }

      id = R.id.bubbleProgress;
      ProgressBar bubbleProgress = ViewBindings.findChildViewById(rootView, id);
      if (bubbleProgress == null) {
        break missingId;
      }

      id = R.id.bubbleText;
      TextView bubbleText = ViewBindings.findChildViewById(rootView, id);
      if (bubbleText == null) {
        break missingId;
      }

      return new ItemLoadingBubbleBinding((LinearLayout) rootView, bubbleContainer, bubbleProgress,
          bubbleText);
    }
    // Reached only through a break, so id names the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
