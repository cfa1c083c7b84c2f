/*
 * Binds the invitation-rules dialog layout, a LinearLayout root with two TextViews. inflate builds
 * it from R.layout.dialog_invitation_rules and calls bind, which finds both ids in order and
 * throws on the first one absent, so a returned binding holds two non-null views.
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

public final class DialogInvitationRulesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView invitationRulesBody;

  /**
   * Typed as a TextView, not a Button; bind attaches no click handling to it.
   */
  @NonNull
  public final TextView invitationRulesClose;

  private DialogInvitationRulesBinding(@NonNull LinearLayout rootView,
      @NonNull TextView invitationRulesBody, @NonNull TextView invitationRulesClose) {
    this.rootView = rootView;
    this.invitationRulesBody = invitationRulesBody;
    this.invitationRulesClose = invitationRulesClose;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogInvitationRulesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogInvitationRulesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, only supplies layout params here; the root is added below only when
    // attachToParent is true, and then parent must be non-null.
    View root = inflater.inflate(R.layout.dialog_invitation_rules, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogInvitationRulesBinding bind(@NonNull View rootView) {
    // Set before each lookup so that, after a break, it names the missing view.
    int id;
    // A failed lookup breaks to the error path; the return inside runs only when both views were
    // found.
    missingId: {
      id = R.id.invitationRulesBody;
      TextView invitationRulesBody = ViewBindings.findChildViewById(rootView, id);
      if (invitationRulesBody == null) {
        break missingId;
      }

      id = R.id.invitationRulesClose;
      TextView invitationRulesClose = ViewBindings.findChildViewById(rootView, id);
      if (invitationRulesClose == null) {
        break missingId;
      }

      // The root is cast, so a root that is not a LinearLayout throws ClassCastException rather
      // than the missing-id error.
      return new DialogInvitationRulesBinding((LinearLayout) rootView, invitationRulesBody,
          invitationRulesClose);
    }
    // If invitationRulesBody is missing, the message ends with "<package>:id/invitationRulesBody"
    // and invitationRulesClose is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
