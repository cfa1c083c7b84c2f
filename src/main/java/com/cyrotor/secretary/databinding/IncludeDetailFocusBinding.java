/*
 * Binds the four TextViews of the include_detail_focus layout, whose root is a LinearLayout, to
 * final fields. Both inflate overloads inflate the layout without attaching it and pass the root
 * to bind. bind looks up focusMeta, focusNext, focusNextHead and focusTitle in that order, and
 * throws a NullPointerException naming the first one that is absent.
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

public final class IncludeDetailFocusBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView focusMeta;

  @NonNull
  public final TextView focusNext;

  @NonNull
  public final TextView focusNextHead;

  @NonNull
  public final TextView focusTitle;

  /**
   * Called only from bind, after all four lookups have succeeded.
   */
  private IncludeDetailFocusBinding(@NonNull LinearLayout rootView, @NonNull TextView focusMeta,
      @NonNull TextView focusNext, @NonNull TextView focusNextHead, @NonNull TextView focusTitle) {
    this.rootView = rootView;
    this.focusMeta = focusMeta;
    this.focusNext = focusNext;
    this.focusNextHead = focusNextHead;
    this.focusTitle = focusTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeDetailFocusBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeDetailFocusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so the call returns the inflated LinearLayout rather than parent; the explicit
    // addView below does the attaching and needs a non-null parent.
    View root = inflater.inflate(R.layout.include_detail_focus, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeDetailFocusBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; its id is reported below.
    int id;
    // Example: if only focusNextHead is missing, the first two lookups pass and id is left at
    // R.id.focusNextHead when the break occurs.
    missingId: {
      id = R.id.focusMeta;
      TextView focusMeta = ViewBindings.findChildViewById(rootView, id);
      if (focusMeta == null) {
        break missingId;
      }

      id = R.id.focusNext;
      TextView focusNext = ViewBindings.findChildViewById(rootView, id);
      if (focusNext == null) {
        break missingId;
      }

      id = R.id.focusNextHead;
      TextView focusNextHead = ViewBindings.findChildViewById(rootView, id);
      if (focusNextHead == null) {
        break missingId;
      }

      id = R.id.focusTitle;
      TextView focusTitle = ViewBindings.findChildViewById(rootView, id);
      if (focusTitle == null) {
        break missingId;
      }

      // This cast throws ClassCastException when the root is not a LinearLayout, even if all four
      // children were found.
      return new IncludeDetailFocusBinding((LinearLayout) rootView, focusMeta, focusNext, focusNextHead, focusTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
