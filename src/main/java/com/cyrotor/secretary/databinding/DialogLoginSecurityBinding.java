/*
 * Binds the login-security dialog layout, a LinearLayout root with four TextViews for title, body,
 * action and cancel. inflate builds it from R.layout.dialog_login_security and hands it to bind,
 * which resolves the four ids in the order declared and throws naming the first missing one.
 * Callers get either a fully populated binding or an exception, never a partly filled one.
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

public final class DialogLoginSecurityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as a TextView, not a Button; bind attaches no listener to this or to
   * securityDialogCancel.
   */
  @NonNull
  public final TextView securityDialogAction;

  @NonNull
  public final TextView securityDialogBody;

  @NonNull
  public final TextView securityDialogCancel;

  @NonNull
  public final TextView securityDialogTitle;

  /**
   * Private, so instances come only from bind after all four lookups have succeeded.
   */
  private DialogLoginSecurityBinding(@NonNull LinearLayout rootView,
      @NonNull TextView securityDialogAction, @NonNull TextView securityDialogBody,
      @NonNull TextView securityDialogCancel, @NonNull TextView securityDialogTitle) {
    this.rootView = rootView;
    this.securityDialogAction = securityDialogAction;
    this.securityDialogBody = securityDialogBody;
    this.securityDialogCancel = securityDialogCancel;
    this.securityDialogTitle = securityDialogTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogLoginSecurityBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root gets no container layout params; the caller decides where to place
    // it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLoginSecurityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if given, only shapes layout params; the root is attached below only on request,
    // which then needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_login_security, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogLoginSecurityBinding bind(@NonNull View rootView) {
    // Set before each lookup so that, after a break, it still holds the id that failed.
    int id;
    // Each failed lookup breaks to the error path below; success returns from inside the block.
    missingId: {
      id = R.id.securityDialogAction;
      TextView securityDialogAction = ViewBindings.findChildViewById(rootView, id);
      if (securityDialogAction == null) {
        break missingId;
      }

      id = R.id.securityDialogBody;
      TextView securityDialogBody = ViewBindings.findChildViewById(rootView, id);
      if (securityDialogBody == null) {
        break missingId;
      }

      id = R.id.securityDialogCancel;
      TextView securityDialogCancel = ViewBindings.findChildViewById(rootView, id);
      if (securityDialogCancel == null) {
        break missingId;
      }

      id = R.id.securityDialogTitle;
      TextView securityDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (securityDialogTitle == null) {
        break missingId;
      }

      // The root is cast rather than looked up, so a root that is not a LinearLayout throws
      // ClassCastException here.
      return new DialogLoginSecurityBinding((LinearLayout) rootView, securityDialogAction,
          securityDialogBody, securityDialogCancel, securityDialogTitle);
    }
    // For example, if securityDialogCancel were missing, the message would end with
    // "<package>:id/securityDialogCancel", after action and body were found and before title is
    // tried.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
