/*
 * Wraps an inflated dialog_membership_rules view tree so callers reach its root LinearLayout and
 * three TextViews through typed final fields instead of repeated lookups. Both inflate overloads
 * funnel into bind. bind looks each child up by resource ID in a fixed order. It either builds the
 * holder or throws an exception naming the first ID it could not find.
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

/**
 * This is the backing binding class for the dialog_membership_rules
 * layout resource file.
 */
public final class DialogMembershipRulesBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which narrows the ViewBinding return type to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView membershipRulesClose;

  @NonNull
  public final TextView membershipSubscriptionRulesBody;

  @NonNull
  public final TextView membershipUsageRulesBody;

  private DialogMembershipRulesBinding(@NonNull LinearLayout rootView,
      @NonNull TextView membershipRulesClose, @NonNull TextView membershipSubscriptionRulesBody,
      @NonNull TextView membershipUsageRulesBody) {
    this.rootView = rootView;
    this.membershipRulesClose = membershipRulesClose;
    this.membershipSubscriptionRulesBody = membershipSubscriptionRulesBody;
    this.membershipUsageRulesBody = membershipUsageRulesBody;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMembershipRulesBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is left
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMembershipRulesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while forcing attachToParent false lets the inflater build the root's layout
    // params from parent but defers attaching to the step below. A true attachToParent with a null
    // parent fails at addView.
    View root = inflater.inflate(R.layout.dialog_membership_rules, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMembershipRulesBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this block with id still holding the ID just tried, so the
    // code after the block reports exactly that view. For example, if only
    // membershipUsageRulesBody is absent, id equals R.id.membershipUsageRulesBody there.
    missingId: {
      id = R.id.membershipRulesClose;
      TextView membershipRulesClose = ViewBindings.findChildViewById(rootView, id);
      if (membershipRulesClose == null) {
        break missingId;
      }

      id = R.id.membershipSubscriptionRulesBody;
      TextView membershipSubscriptionRulesBody = ViewBindings.findChildViewById(rootView, id);
      if (membershipSubscriptionRulesBody == null) {
        break missingId;
      }

      id = R.id.membershipUsageRulesBody;
      TextView membershipUsageRulesBody = ViewBindings.findChildViewById(rootView, id);
      if (membershipUsageRulesBody == null) {
        break missingId;
      }

      return new DialogMembershipRulesBinding((LinearLayout) rootView, membershipRulesClose,
          membershipSubscriptionRulesBody, membershipUsageRulesBody);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
