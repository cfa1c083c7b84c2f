/*
 * Wraps a layout whose only view is a ProgressBar, so the binding exposes just its root. inflate
 * creates the bar detached, optionally adds it to parent, and passes it to bind, which checks for
 * null and casts.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.cyrotor.secretary.R;

public final class ViewPageLoadingLineBinding implements ViewBinding {
  @NonNull
  private final ProgressBar rootView;

  private ViewPageLoadingLineBinding(@NonNull ProgressBar rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ProgressBar getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPageLoadingLineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewPageLoadingLineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false returns the bar itself; with attachToParent true a null parent makes
    // addView throw NullPointerException.
    View root = inflater.inflate(R.layout.view_page_loading_line, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewPageLoadingLineBinding bind(@NonNull View rootView) {
    // Needed because casting null never fails, so without this check the binding would hold a null
    // root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No id lookups are needed; a root that is not a ProgressBar fails here with
    // ClassCastException.
    return new ViewPageLoadingLineBinding((ProgressBar) rootView);
  }
}
