/*
 * Gives typed access to the views of the activity_essay_review_draft layout: seventeen looked-up
 * children plus the root. Both inflate overloads produce the view tree and route it to bind. bind
 * searches for each child by id in a fixed order and stops at the first one it cannot find;
 * otherwise it hands all of them to the private constructor in one call. Because the fields are
 * final and set only there, an instance is either complete or never created, and callers may use
 * any field without null checks.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

public final class ActivityEssayReviewDraftBinding implements ViewBinding {
  /**
   * The same object as essayDraftRoot; it is kept private and exposed through getRoot to satisfy
   * ViewBinding.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton essayDraftBack;

  @NonNull
  public final LinearLayout essayDraftBatchCard;

  @NonNull
  public final Button essayDraftBatchEnd;

  @NonNull
  public final ProgressBar essayDraftBatchProgress;

  @NonNull
  public final TextView essayDraftBatchSummary;

  /**
   * Typed as TextView, so bind accepts any TextView subclass under this id. A view of an unrelated
   * type fails with ClassCastException when the lookup result is assigned.
   */
  @NonNull
  public final TextView essayDraftCamera;

  @NonNull
  public final TextView essayDraftGallery;

  @NonNull
  public final TextView essayDraftGradeValue;

  @NonNull
  public final LinearLayout essayDraftGrades;

  @NonNull
  public final TextView essayDraftPageCount;

  @NonNull
  public final LinearLayout essayDraftPages;

  @NonNull
  public final ProgressBar essayDraftProgress;

  @NonNull
  public final LinearLayout essayDraftRoot;

  @NonNull
  public final Button essayDraftSubmit;

  @NonNull
  public final EditText essayDraftTitle;

  @NonNull
  public final LinearLayout essayDraftTitleRow;

  @NonNull
  public final ImageButton essayDraftTitleVoice;

  @NonNull
  public final TextView essayDraftUploadFailure;

  /**
   * Only bind calls this, after every lookup has succeeded. The argument order must match the
   * field order used in bind's final call, because many parameters share a type and a swap would
   * still compile.
   */
  private ActivityEssayReviewDraftBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton essayDraftBack, @NonNull LinearLayout essayDraftBatchCard,
      @NonNull Button essayDraftBatchEnd, @NonNull ProgressBar essayDraftBatchProgress,
      @NonNull TextView essayDraftBatchSummary, @NonNull TextView essayDraftCamera,
      @NonNull TextView essayDraftGallery, @NonNull TextView essayDraftGradeValue,
      @NonNull LinearLayout essayDraftGrades, @NonNull TextView essayDraftPageCount,
      @NonNull LinearLayout essayDraftPages, @NonNull ProgressBar essayDraftProgress,
      @NonNull LinearLayout essayDraftRoot, @NonNull Button essayDraftSubmit,
      @NonNull EditText essayDraftTitle, @NonNull LinearLayout essayDraftTitleRow,
      @NonNull ImageButton essayDraftTitleVoice, @NonNull TextView essayDraftUploadFailure) {
    this.rootView = rootView;
    this.essayDraftBack = essayDraftBack;
    this.essayDraftBatchCard = essayDraftBatchCard;
    this.essayDraftBatchEnd = essayDraftBatchEnd;
    this.essayDraftBatchProgress = essayDraftBatchProgress;
    this.essayDraftBatchSummary = essayDraftBatchSummary;
    this.essayDraftCamera = essayDraftCamera;
    this.essayDraftGallery = essayDraftGallery;
    this.essayDraftGradeValue = essayDraftGradeValue;
    this.essayDraftGrades = essayDraftGrades;
    this.essayDraftPageCount = essayDraftPageCount;
    this.essayDraftPages = essayDraftPages;
    this.essayDraftProgress = essayDraftProgress;
    this.essayDraftRoot = essayDraftRoot;
    this.essayDraftSubmit = essayDraftSubmit;
    this.essayDraftTitle = essayDraftTitle;
    this.essayDraftTitleRow = essayDraftTitleRow;
    this.essayDraftTitleVoice = essayDraftTitleVoice;
    this.essayDraftUploadFailure = essayDraftUploadFailure;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  @CheckResult
  public static ActivityEssayReviewDraftBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attachment; the root then gets no layout
    // parameters from a container until it is added to one.
    return inflate(inflater, null, false);
  }

  @NonNull
  @CheckResult
  public static ActivityEssayReviewDraftBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value the layout's own root. With true the inflater would
    // return parent instead, and bind would search and cast the wrong view.
    View root = inflater.inflate(R.layout.activity_essay_review_draft, parent, false);
    if (attachToParent) {
      // A caller that passes true with a null parent gets NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  @CheckResult
  public static ActivityEssayReviewDraftBinding bind(@NonNull View rootView) {
    @SuppressWarnings("ResourceType")
    int id;
    // Labeled block: a break skips the return and falls through to the throw, which reads id to
    // know which lookup failed. For example, if both essayDraftCamera and essayDraftSubmit are
    // absent, the camera lookup runs first, so the message names essayDraftCamera.
    missingId: {
      id = R.id.essayDraftBack;
      ImageButton essayDraftBack = ViewBindings.findChildViewById(rootView, id);
      if (essayDraftBack == null) {
        break missingId;
      }

      id = R.id.essayDraftBatchCard;
      LinearLayout essayDraftBatchCard = ViewBindings.findChildViewById(rootView, id);
      if (essayDraftBatchCard == null) {
        break missingId;
      }

      id = R.id.essayDraftBatchEnd;
      Button essayDraftBatchEnd = ViewBindings.findChildViewById(rootView, id);
      if (essayDraftBatchEnd == null) {
        break missingId;
      }

      id = R.id.essayDraftBatchProgress;
      ProgressBar essayDraftBatchProgress = ViewBindings.findChildViewById(rootView, id);
      if (essayDraftBatchProgress == null) {
        break missingId;
      }

      id = R.id.essayDraftBatchSummary;
      TextView essayDraftBatchSummary = ViewBindings.findChildViewById(rootView, id);
      if (essayDraftBatchSummary == null) {
        break missingId;
      }

      id = R.id.essayDraftCamera;
      TextView essayDraftCamera = ViewBindings.findChildViewById(rootView, id);
      if (essayDraftCamera == null) {
        break missingId;
      }

      id = R.id.essayDraftGallery;
      TextView essayDraftGallery = ViewBindings.findChildViewById(rootView, id);
      if (essayDraftGallery == null) {
        break missingId;
      }

      id = R.id.essayDraftGradeValue;
      TextView essayDraftGradeValue = ViewBindings.findChildViewById(rootView, id);
      if (essayDraftGradeValue == null) {
        break missingId;
      }

      id = R.id.essayDraftGrades;
      LinearLayout essayDraftGrades = ViewBindings.findChildViewById(rootView, id);
      if (essayDraftGrades == null) {
        break missingId;
      }

      id = R.id.essayDraftPageCount;
      TextView essayDraftPageCount = ViewBindings.findChildViewById(rootView, id);
      if (essayDraftPageCount == null) {
        break missingId;
      }

      id = R.id.essayDraftPages;
      LinearLayout essayDraftPages = ViewBindings.findChildViewById(rootView, id);
      if (essayDraftPages == null) {
        break missingId;
      }

      id = R.id.essayDraftProgress;
      ProgressBar essayDraftProgress = ViewBindings.findChildViewById(rootView, id);
      if (essayDraftProgress == null) {
        break missingId;
      }

      // The root doubles as essayDraftRoot. It needs no null check because rootView is non-null by
      // contract, and no search because findChildViewById does not match the view it starts from.
      LinearLayout essayDraftRoot = (LinearLayout) rootView;

      id = R.id.essayDraftSubmit;
      Button essayDraftSubmit = ViewBindings.findChildViewById(rootView, id);
      if (essayDraftSubmit == null) {
        break missingId;
      }

      id = R.id.essayDraftTitle;
      EditText essayDraftTitle = ViewBindings.findChildViewById(rootView, id);
      if (essayDraftTitle == null) {
        break missingId;
      }

      id = R.id.essayDraftTitleRow;
      LinearLayout essayDraftTitleRow = ViewBindings.findChildViewById(rootView, id);
      if (essayDraftTitleRow == null) {
        break missingId;
      }

      id = R.id.essayDraftTitleVoice;
      ImageButton essayDraftTitleVoice = ViewBindings.findChildViewById(rootView, id);
      if (essayDraftTitleVoice == null) {
        break missingId;
      }

      id = R.id.essayDraftUploadFailure;
      TextView essayDraftUploadFailure = ViewBindings.findChildViewById(rootView, id);
      if (essayDraftUploadFailure == null) {
        break missingId;
      }

      // The root arrives twice, once cast again as rootView and once as essayDraftRoot, so both
      // fields point at one view.
      return new ActivityEssayReviewDraftBinding((LinearLayout) rootView, essayDraftBack,
          essayDraftBatchCard, essayDraftBatchEnd, essayDraftBatchProgress, essayDraftBatchSummary,
          essayDraftCamera, essayDraftGallery, essayDraftGradeValue, essayDraftGrades,
          essayDraftPageCount, essayDraftPages, essayDraftProgress, essayDraftRoot, essayDraftSubmit,
          essayDraftTitle, essayDraftTitleRow, essayDraftTitleVoice, essayDraftUploadFailure);
    }
    // Only reached through a break. getResourceName maps the int in id back to its resource name,
    // and throws Resources.NotFoundException if these resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException signals that a required view was null; concat builds the message from
    // the name found above.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
