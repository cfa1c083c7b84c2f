/*
 * Gives typed, non-null references to the views of the activity_plan_review layout. A caller gets
 * an instance only through inflate or bind. inflate builds the view tree from the layout resource
 * and hands its root to bind. bind looks up each required view and passes them all to the private
 * constructor. bind either returns with every view found or throws, so a returned binding never
 * holds a null view, and rootView and reviewRoot refer to the same LinearLayout.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

public final class ActivityPlanReviewBinding implements ViewBinding {
  /**
   * Same object as reviewRoot. getRoot returns it with the ViewBinding return type narrowed to
   * LinearLayout, so callers need no cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView cancelButton;

  @NonNull
  public final TextView confirmButton;

  @NonNull
  public final ScrollView detailScroll;

  @NonNull
  public final TextView draftButton;

  @NonNull
  public final TextView moreButton;

  @NonNull
  public final LinearLayout planFooter;

  @NonNull
  public final TextView planMatterTitle;

  @NonNull
  public final ProgressBar planProgress;

  @NonNull
  public final TextView retryButton;

  @NonNull
  public final LinearLayout reviewRoot;

  @NonNull
  public final TextView reviewStatus;

  @NonNull
  public final TextView reviewTitle;

  @NonNull
  public final LinearLayout stepList;

  /**
   * Private so that instances come only from bind, which has already checked every argument for
   * null.
   */
  private ActivityPlanReviewBinding(@NonNull LinearLayout rootView, @NonNull TextView cancelButton,
      @NonNull TextView confirmButton, @NonNull ScrollView detailScroll,
      @NonNull TextView draftButton, @NonNull TextView moreButton,
      @NonNull LinearLayout planFooter, @NonNull TextView planMatterTitle,
      @NonNull ProgressBar planProgress, @NonNull TextView retryButton,
      @NonNull LinearLayout reviewRoot, @NonNull TextView reviewStatus,
      @NonNull TextView reviewTitle, @NonNull LinearLayout stepList) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.confirmButton = confirmButton;
    this.detailScroll = detailScroll;
    this.draftButton = draftButton;
    this.moreButton = moreButton;
    this.planFooter = planFooter;
    this.planMatterTitle = planMatterTitle;
    this.planProgress = planProgress;
    this.retryButton = retryButton;
    this.reviewRoot = reviewRoot;
    this.reviewStatus = reviewStatus;
    this.reviewTitle = reviewTitle;
    this.stepList = stepList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlanReviewBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes are not turned into layout params and nothing
    // is attached. The caller must place getRoot() in a hierarchy, for example with
    // setContentView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlanReviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, even when attaching. Otherwise the inflater would return
    // the parent instead of the layout's root, and bind would search the wrong view. The parent
    // still supplies layout params for the root.
    View root = inflater.inflate(R.layout.activity_plan_review, parent, false);
    // With attachToParent true, a null parent makes addView throw a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlanReviewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Checks run in alphabetical order of id name, and that order decides which id is reported
    // when several views are missing.
    missingId: {
      id = R.id.cancelButton;
      TextView cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.confirmButton;
      TextView confirmButton = ViewBindings.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      id = R.id.detailScroll;
      ScrollView detailScroll = ViewBindings.findChildViewById(rootView, id);
      if (detailScroll == null) {
        break missingId;
      }

      id = R.id.draftButton;
      TextView draftButton = ViewBindings.findChildViewById(rootView, id);
      if (draftButton == null) {
        break missingId;
      }

      id = R.id.moreButton;
      TextView moreButton = ViewBindings.findChildViewById(rootView, id);
      if (moreButton == null) {
        break missingId;
      }

      id = R.id.planFooter;
      LinearLayout planFooter = ViewBindings.findChildViewById(rootView, id);
      if (planFooter == null) {
        break missingId;
      }

      id = R.id.planMatterTitle;
      TextView planMatterTitle = ViewBindings.findChildViewById(rootView, id);
      if (planMatterTitle == null) {
        break missingId;
      }

      id = R.id.planProgress;
      ProgressBar planProgress = ViewBindings.findChildViewById(rootView, id);
      if (planProgress == null) {
        break missingId;
      }

      id = R.id.retryButton;
      TextView retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      // The root is taken by cast rather than lookup, because findChildViewById searches only
      // below the root and would never match the root's own id. The cast throws ClassCastException
      // if the layout's root is not a LinearLayout.
      LinearLayout reviewRoot = (LinearLayout) rootView;

      id = R.id.reviewStatus;
      TextView reviewStatus = ViewBindings.findChildViewById(rootView, id);
      if (reviewStatus == null) {
        break missingId;
      }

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

      return new ActivityPlanReviewBinding((LinearLayout) rootView, cancelButton, confirmButton,
          detailScroll, draftButton, moreButton, planFooter, planMatterTitle, planProgress,
          retryButton, reviewRoot, reviewStatus, reviewTitle, stepList);
    }
    // Reached only through a break, with id left at the first absent view. For example, if both
    // moreButton and stepList are absent, moreButton is checked first and is the one named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
