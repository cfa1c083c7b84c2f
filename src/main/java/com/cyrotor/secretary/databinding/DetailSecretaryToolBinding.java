/*
 * Binds the detail_secretary_tool layout, whose top view is itself a SecretaryMicrophone, so the
 * binding exposes that single view both as getRoot and as detailSecretaryTool. inflate builds the
 * view and passes it to bind, which checks for null and casts without any id lookups.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.ui.SecretaryMicrophone;

public final class DetailSecretaryToolBinding implements ViewBinding {
  @NonNull
  private final SecretaryMicrophone rootView;

  /**
   * Same object as rootView; the layout binds no child views.
   */
  @NonNull
  public final SecretaryMicrophone detailSecretaryTool;

  private DetailSecretaryToolBinding(@NonNull SecretaryMicrophone rootView,
      @NonNull SecretaryMicrophone detailSecretaryTool) {
    this.rootView = rootView;
    this.detailSecretaryTool = detailSecretaryTool;
  }

  @Override
  @NonNull
  public SecretaryMicrophone getRoot() {
    return rootView;
  }

  @NonNull
  public static DetailSecretaryToolBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DetailSecretaryToolBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout params come from parent if one is given; the root is attached only when
    // attachToParent is true, and then parent must be non-null.
    View root = inflater.inflate(R.layout.detail_secretary_tool, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DetailSecretaryToolBinding bind(@NonNull View rootView) {
    // A null cast would pass silently, so null is rejected here with the message "rootView".
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException when the view is not a SecretaryMicrophone.
    SecretaryMicrophone detailSecretaryTool = (SecretaryMicrophone) rootView;

    return new DetailSecretaryToolBinding((SecretaryMicrophone) rootView, detailSecretaryTool);
  }
}
