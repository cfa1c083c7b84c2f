/*
 * Binds the fragment_matters layout, whose root is a ScrollView, to a holder with one LinearLayout
 * child. bind must succeed at its single lookup or it throws.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

/**
 * This is the backing binding class for the fragment_matters
 * layout resource file.
 */
public final class FragmentMattersBinding implements ViewBinding {
  /**
   * Typed as ScrollView because bind casts the root to that type.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout matterList;

  private FragmentMattersBinding(@NonNull ScrollView rootView, @NonNull LinearLayout matterList) {
    this.rootView = rootView;
    this.matterList = matterList;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMattersBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMattersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach. A non-null parent supplies layout params, and addView runs
    // only when attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_matters, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMattersBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // With one required view, the labeled block has one break. Any failure therefore reports
      // R.id.matterList.
      id = R.id.matterList;
      LinearLayout matterList = ViewBindings.findChildViewById(rootView, id);
      if (matterList == null) {
        break missingId;
      }

      // A root that is not a ScrollView throws ClassCastException here, after matterList was
      // found.
      return new FragmentMattersBinding((ScrollView) rootView, matterList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
