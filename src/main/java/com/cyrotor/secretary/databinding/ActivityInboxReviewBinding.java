/*
 * Gives typed access to the views of the inbox review layout, which has a LinearLayout at its
 * root. The inflate methods inflate R.layout.activity_inbox_review and pass the root to bind. bind
 * checks each required child by id in a fixed order and builds the instance only if all of them
 * are found. If one is absent, bind throws a NullPointerException naming the first missing id.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

public final class ActivityInboxReviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The accept, cancel and process controls are typed as TextView, so the layout must declare a
   * TextView or a subclass at these ids for bind's assignments to succeed.
   */
  @NonNull
  public final TextView acceptButton;

  @NonNull
  public final TextView cancelButton;

  @NonNull
  public final TextView fieldsHead;

  @NonNull
  public final LinearLayout inboxActions;

  @NonNull
  public final LinearLayout inboxDetail;

  @NonNull
  public final TextView inboxState;

  @NonNull
  public final TextView metaText;

  @NonNull
  public final ImageButton moreButton;

  @NonNull
  public final TextView processButton;

  @NonNull
  public final TextView rawHead;

  @NonNull
  public final TextView rawText;

  /**
   * Not found by lookup: bind casts the root itself, so this field and getRoot() refer to the same
   * view.
   */
  @NonNull
  public final LinearLayout reviewRoot;

  @NonNull
  public final TextView reviewTitle;

  @NonNull
  public final LinearLayout stepList;

  @NonNull
  public final TextView titleText;

  /**
   * Private, so instances come only from bind after every child lookup has succeeded.
   */
  private ActivityInboxReviewBinding(@NonNull LinearLayout rootView,
      @NonNull TextView acceptButton, @NonNull TextView cancelButton, @NonNull TextView fieldsHead,
      @NonNull LinearLayout inboxActions, @NonNull LinearLayout inboxDetail,
      @NonNull TextView inboxState, @NonNull TextView metaText, @NonNull ImageButton moreButton,
      @NonNull TextView processButton, @NonNull TextView rawHead, @NonNull TextView rawText,
      @NonNull LinearLayout reviewRoot, @NonNull TextView reviewTitle,
      @NonNull LinearLayout stepList, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.acceptButton = acceptButton;
    this.cancelButton = cancelButton;
    this.fieldsHead = fieldsHead;
    this.inboxActions = inboxActions;
    this.inboxDetail = inboxDetail;
    this.inboxState = inboxState;
    this.metaText = metaText;
    this.moreButton = moreButton;
    this.processButton = processButton;
    this.rawHead = rawHead;
    this.rawText = rawText;
    this.reviewRoot = reviewRoot;
    this.reviewTitle = reviewTitle;
    this.stepList = stepList;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInboxReviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * If attachToParent is true, parent must be non-null, or addView throws. Inflation never
   * attaches, so root is always the layout's own LinearLayout.
   */
  @NonNull
  public static ActivityInboxReviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_inbox_review, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a LinearLayout inflated from activity_inbox_review, or the casts below throw
   * ClassCastException. The first missing id in alphabetical order is the one reported: with both
   * rawText and titleText absent, the message names rawText.
   */
  @NonNull
  public static ActivityInboxReviewBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id set, for the error below.
    int id;
    missingId: {
      id = R.id.acceptButton;
      TextView acceptButton = ViewBindings.findChildViewById(rootView, id);
      if (acceptButton == null) {
        break missingId;
      }

      id = R.id.cancelButton;
      TextView cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.fieldsHead;
      TextView fieldsHead = ViewBindings.findChildViewById(rootView, id);
      if (fieldsHead == null) {
        break missingId;
      }

      id = R.id.inboxActions;
      LinearLayout inboxActions = ViewBindings.findChildViewById(rootView, id);
      if (inboxActions == null) {
        break missingId;
      }

      id = R.id.inboxDetail;
      LinearLayout inboxDetail = ViewBindings.findChildViewById(rootView, id);
      if (inboxDetail == null) {
        break missingId;
      }

      id = R.id.inboxState;
      TextView inboxState = ViewBindings.findChildViewById(rootView, id);
      if (inboxState == null) {
        break missingId;
      }

      id = R.id.metaText;
      TextView metaText = ViewBindings.findChildViewById(rootView, id);
      if (metaText == null) {
        break missingId;
      }

      id = R.id.moreButton;
      ImageButton moreButton = ViewBindings.findChildViewById(rootView, id);
      if (moreButton == null) {
        break missingId;
      }

      id = R.id.processButton;
      TextView processButton = ViewBindings.findChildViewById(rootView, id);
      if (processButton == null) {
        break missingId;
      }

      id = R.id.rawHead;
      TextView rawHead = ViewBindings.findChildViewById(rootView, id);
      if (rawHead == null) {
        break missingId;
      }

      id = R.id.rawText;
      TextView rawText = ViewBindings.findChildViewById(rootView, id);
      if (rawText == null) {
        break missingId;
      }

      // findChildViewById skips the view it is given, so the root's own id has to be taken by
      // casting here.
      LinearLayout reviewRoot = (LinearLayout) rootView;

      id = R.id.reviewTitle;
      TextView reviewTitle = ViewBindings.findChildViewById(rootView, id);
      if (reviewTitle == null) {
        break missingId;
      }

      id = R.id.stepList;
      LinearLayout stepList = ViewBindings.findChildViewById(rootView, id);
      if (stepList == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // Only reached after all lookups above have found a view.
      return new ActivityInboxReviewBinding((LinearLayout) rootView, acceptButton, cancelButton,
          fieldsHead, inboxActions, inboxDetail, inboxState, metaText, moreButton, processButton,
          rawHead, rawText, reviewRoot, reviewTitle, stepList, titleText);
    }
    // Builds the error message from the id that the failed lookup left behind, in
    // package:type/name form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
