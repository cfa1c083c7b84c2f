/*
 * Inflates or wraps the activity_invitation layout and exposes its root plus eleven child views as
 * final fields. Both inflate overloads end in bind. Bind looks up every required id under the root
 * in a fixed order, then either builds the object through the private constructor or throws on the
 * first absent id. The root is cast to LinearLayout without a type check, so the layout's top view
 * must be one. Once constructed, the fields never change, so a holder can keep them for as long as
 * that view tree lives.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

public final class ActivityInvitationBinding implements ViewBinding {
  /**
   * Same object as invitationRoot; kept private and handed out through getRoot to satisfy
   * ViewBinding.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView accountPlanInvitationCode;

  @NonNull
  public final TextView accountPlanInvitationCopy;

  @NonNull
  public final TextView accountPlanInvitationHint;

  @NonNull
  public final EditText accountPlanInvitationInput;

  @NonNull
  public final TextView accountPlanInvitationRedeem;

  @NonNull
  public final ImageButton accountPlanInvitationRotate;

  @NonNull
  public final TextView accountPlanInvitationStatus;

  @NonNull
  public final TextView invitationBack;

  @NonNull
  public final TextView invitationRecordsHead;

  @NonNull
  public final TextView invitationRewardTitle;

  /**
   * Not found by id: bind fills this with the cast root, so it is identical to what getRoot
   * returns.
   */
  @NonNull
  public final LinearLayout invitationRoot;

  @NonNull
  public final ImageButton invitationRulesHead;

  /**
   * Private, so bind is the only way to get an instance; it stores arguments unchecked and relies
   * on bind having rejected every null.
   */
  private ActivityInvitationBinding(@NonNull LinearLayout rootView,
      @NonNull TextView accountPlanInvitationCode, @NonNull TextView accountPlanInvitationCopy,
      @NonNull TextView accountPlanInvitationHint, @NonNull EditText accountPlanInvitationInput,
      @NonNull TextView accountPlanInvitationRedeem,
      @NonNull ImageButton accountPlanInvitationRotate,
      @NonNull TextView accountPlanInvitationStatus, @NonNull TextView invitationBack,
      @NonNull TextView invitationRecordsHead, @NonNull TextView invitationRewardTitle,
      @NonNull LinearLayout invitationRoot, @NonNull ImageButton invitationRulesHead) {
    this.rootView = rootView;
    this.accountPlanInvitationCode = accountPlanInvitationCode;
    this.accountPlanInvitationCopy = accountPlanInvitationCopy;
    this.accountPlanInvitationHint = accountPlanInvitationHint;
    this.accountPlanInvitationInput = accountPlanInvitationInput;
    this.accountPlanInvitationRedeem = accountPlanInvitationRedeem;
    this.accountPlanInvitationRotate = accountPlanInvitationRotate;
    this.accountPlanInvitationStatus = accountPlanInvitationStatus;
    this.invitationBack = invitationBack;
    this.invitationRecordsHead = invitationRecordsHead;
    this.invitationRewardTitle = invitationRewardTitle;
    this.invitationRoot = invitationRoot;
    this.invitationRulesHead = invitationRulesHead;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand with no parent; with a null parent the inflater builds no layout params for the
   * root, so the root's XML width and height take effect only once a container adds it.
   */
  @NonNull
  public static ActivityInvitationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInvitationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here because inflating with attach true returns the parent, not the
    // new root that bind needs; the parent is passed only so matching layout params are built.
    View root = inflater.inflate(R.layout.activity_invitation, parent, false);
    // attachToParent true requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // The same bind used for an existing view, so freshly inflated and pre-existing trees go
    // through identical checks.
    return bind(root);
  }

  @NonNull
  public static ActivityInvitationBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step sets id before its lookup, so when a lookup returns null and breaks out, id still
    // names that view for the code after the block; every later lookup is skipped, so only the
    // first missing id in this order is reported.
    missingId: {
      id = R.id.accountPlanInvitationCode;
      TextView accountPlanInvitationCode = ViewBindings.findChildViewById(rootView, id);
      if (accountPlanInvitationCode == null) {
        break missingId;
      }

      id = R.id.accountPlanInvitationCopy;
      TextView accountPlanInvitationCopy = ViewBindings.findChildViewById(rootView, id);
      if (accountPlanInvitationCopy == null) {
        break missingId;
      }

      id = R.id.accountPlanInvitationHint;
      TextView accountPlanInvitationHint = ViewBindings.findChildViewById(rootView, id);
      if (accountPlanInvitationHint == null) {
        break missingId;
      }

      id = R.id.accountPlanInvitationInput;
      EditText accountPlanInvitationInput = ViewBindings.findChildViewById(rootView, id);
      if (accountPlanInvitationInput == null) {
        break missingId;
      }

      id = R.id.accountPlanInvitationRedeem;
      TextView accountPlanInvitationRedeem = ViewBindings.findChildViewById(rootView, id);
      if (accountPlanInvitationRedeem == null) {
        break missingId;
      }

      id = R.id.accountPlanInvitationRotate;
      ImageButton accountPlanInvitationRotate = ViewBindings.findChildViewById(rootView, id);
      if (accountPlanInvitationRotate == null) {
        break missingId;
      }

      id = R.id.accountPlanInvitationStatus;
      TextView accountPlanInvitationStatus = ViewBindings.findChildViewById(rootView, id);
      if (accountPlanInvitationStatus == null) {
        break missingId;
      }

      id = R.id.invitationBack;
      TextView invitationBack = ViewBindings.findChildViewById(rootView, id);
      if (invitationBack == null) {
        break missingId;
      }

      id = R.id.invitationRecordsHead;
      TextView invitationRecordsHead = ViewBindings.findChildViewById(rootView, id);
      if (invitationRecordsHead == null) {
        break missingId;
      }

      id = R.id.invitationRewardTitle;
      TextView invitationRewardTitle = ViewBindings.findChildViewById(rootView, id);
      if (invitationRewardTitle == null) {
        break missingId;
      }

      // The root is cast, not looked up; a root of another type throws ClassCastException here
      // rather than the NullPointerException below, and only after the ten earlier lookups have
      // passed.
      LinearLayout invitationRoot = (LinearLayout) rootView;

      id = R.id.invitationRulesHead;
      ImageButton invitationRulesHead = ViewBindings.findChildViewById(rootView, id);
      if (invitationRulesHead == null) {
        break missingId;
      }

      return new ActivityInvitationBinding((LinearLayout) rootView, accountPlanInvitationCode,
          accountPlanInvitationCopy, accountPlanInvitationHint, accountPlanInvitationInput,
          accountPlanInvitationRedeem, accountPlanInvitationRotate, accountPlanInvitationStatus,
          invitationBack, invitationRecordsHead, invitationRewardTitle, invitationRoot,
          invitationRulesHead);
    }
    // getResourceName turns the int left by the break into its full resource name, for example one
    // ending in id/invitationBack, so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view ends bind with an unchecked exception instead of returning null, so callers
    // never receive a half-filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
