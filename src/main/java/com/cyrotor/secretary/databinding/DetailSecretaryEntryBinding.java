/*
 * Binds the detail_secretary_entry layout, whose top view is itself a DetailSecretaryActionBar, so
 * the binding exposes that one view under two names. inflate builds the layout and passes it to
 * bind, which only checks for null and casts; there are no child ids to find.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.ui.DetailSecretaryActionBar;

public final class DetailSecretaryEntryBinding implements ViewBinding {
  @NonNull
  private final DetailSecretaryActionBar rootView;

  /**
   * Same object as rootView, since the layout's only bound view is its root.
   */
  @NonNull
  public final DetailSecretaryActionBar detailSecretaryEntry;

  private DetailSecretaryEntryBinding(@NonNull DetailSecretaryActionBar rootView,
      @NonNull DetailSecretaryActionBar detailSecretaryEntry) {
    this.rootView = rootView;
    this.detailSecretaryEntry = detailSecretaryEntry;
  }

  @Override
  @NonNull
  public DetailSecretaryActionBar getRoot() {
    return rootView;
  }

  @NonNull
  public static DetailSecretaryEntryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DetailSecretaryEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only so the root gets matching layout params; it is added below when
    // attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.detail_secretary_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DetailSecretaryEntryBinding bind(@NonNull View rootView) {
    // Casting null would succeed, so this check is what keeps a null root out of the @NonNull
    // fields.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the view is not a DetailSecretaryActionBar, such as the root of
    // a different layout.
    DetailSecretaryActionBar detailSecretaryEntry = (DetailSecretaryActionBar) rootView;

    return new DetailSecretaryEntryBinding((DetailSecretaryActionBar) rootView,
        detailSecretaryEntry);
  }
}
