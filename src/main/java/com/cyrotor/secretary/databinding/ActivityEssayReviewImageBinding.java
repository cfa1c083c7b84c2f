/*
 * Gives typed access to the views of the activity_essay_review_image layout, including three
 * app-specific view classes and a nested loading-line binding. Either inflate overload builds the
 * tree and calls bind. bind looks up nineteen children by id, wraps the loading-line view in
 * ViewPageLoadingLineBinding, takes the root itself as essayImageRoot, and passes the results to
 * the private constructor. The first missing id aborts binding with an exception that names it, so
 * a returned instance never holds a null field.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.ui.essay.EssayAnnotationView;
import com.cyrotor.secretary.ui.essay.EssayBatchNavigation;
import com.cyrotor.secretary.ui.essay.EssayReviewControls;

public final class ActivityEssayReviewImageBinding implements ViewBinding {
  /**
   * Private so the root is reached through getRoot; it is the same view as essayImageRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed with the app's own view class, so the layout must use that class under this id or the
   * assignment in bind fails with ClassCastException.
   */
  @NonNull
  public final EssayBatchNavigation essayBatchNavigation;

  @NonNull
  public final LinearLayout essayImageActions;

  @NonNull
  public final Button essayImageAdjust;

  @NonNull
  public final Button essayImageApprove;

  @NonNull
  public final ImageButton essayImageBack;

  @NonNull
  public final FrameLayout essayImageBody;

  @NonNull
  public final EssayReviewControls essayImageControls;

  /**
   * Built by ViewPageLoadingLineBinding.bind from a plain view rather than assigned the found view
   * directly, so callers reach the loading line's parts through this binding.
   */
  @NonNull
  public final ViewPageLoadingLineBinding essayImageLoading;

  @NonNull
  public final ImageButton essayImageMore;

  @NonNull
  public final EssayAnnotationView essayImagePreview;

  @NonNull
  public final LinearLayout essayImageRecovery;

  @NonNull
  public final Button essayImageRecoveryAction;

  @NonNull
  public final TextView essayImageRecoveryStatus;

  @NonNull
  public final Button essayImageRetry;

  @NonNull
  public final LinearLayout essayImageRoot;

  @NonNull
  public final Button essayImageSave;

  @NonNull
  public final Button essayImageShare;

  @NonNull
  public final LinearLayout essayImageState;

  @NonNull
  public final TextView essayImageStateText;

  @NonNull
  public final TextView essayImageTitle;

  /**
   * Called once from bind with rootView plus twenty values, one of them the nested binding, in
   * declaration order. Several parameters share Button, LinearLayout or TextView, so a swapped
   * argument would compile and bind the wrong view.
   */
  private ActivityEssayReviewImageBinding(@NonNull LinearLayout rootView,
      @NonNull EssayBatchNavigation essayBatchNavigation, @NonNull LinearLayout essayImageActions,
      @NonNull Button essayImageAdjust, @NonNull Button essayImageApprove,
      @NonNull ImageButton essayImageBack, @NonNull FrameLayout essayImageBody,
      @NonNull EssayReviewControls essayImageControls,
      @NonNull ViewPageLoadingLineBinding essayImageLoading, @NonNull ImageButton essayImageMore,
      @NonNull EssayAnnotationView essayImagePreview, @NonNull LinearLayout essayImageRecovery,
      @NonNull Button essayImageRecoveryAction, @NonNull TextView essayImageRecoveryStatus,
      @NonNull Button essayImageRetry, @NonNull LinearLayout essayImageRoot,
      @NonNull Button essayImageSave, @NonNull Button essayImageShare,
      @NonNull LinearLayout essayImageState, @NonNull TextView essayImageStateText,
      @NonNull TextView essayImageTitle) {
    this.rootView = rootView;
    this.essayBatchNavigation = essayBatchNavigation;
    this.essayImageActions = essayImageActions;
    this.essayImageAdjust = essayImageAdjust;
    this.essayImageApprove = essayImageApprove;
    this.essayImageBack = essayImageBack;
    this.essayImageBody = essayImageBody;
    this.essayImageControls = essayImageControls;
    this.essayImageLoading = essayImageLoading;
    this.essayImageMore = essayImageMore;
    this.essayImagePreview = essayImagePreview;
    this.essayImageRecovery = essayImageRecovery;
    this.essayImageRecoveryAction = essayImageRecoveryAction;
    this.essayImageRecoveryStatus = essayImageRecoveryStatus;
    this.essayImageRetry = essayImageRetry;
    this.essayImageRoot = essayImageRoot;
    this.essayImageSave = essayImageSave;
    this.essayImageShare = essayImageShare;
    this.essayImageState = essayImageState;
    this.essayImageStateText = essayImageStateText;
    this.essayImageTitle = essayImageTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the LinearLayout root, narrowing ViewBinding's View return type.
    return rootView;
  }

  @NonNull
  @CheckResult
  public static ActivityEssayReviewImageBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment, for callers that add the root to a container
    // themselves.
    return inflate(inflater, null, false);
  }

  @NonNull
  @CheckResult
  public static ActivityEssayReviewImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets parent only as a source of layout parameters. Attachment is false so that
    // the returned view is the layout root that bind expects, not parent.
    View root = inflater.inflate(R.layout.activity_essay_review_image, parent, false);
    if (attachToParent) {
      // Attaches after inflation; with attachToParent true and a null parent, addView is called on
      // null and throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  @CheckResult
  public static ActivityEssayReviewImageBinding bind(@NonNull View rootView) {
    @SuppressWarnings("ResourceType")
    int id;
    // Lookups run in field order inside this labeled block; any null result breaks to the throw
    // with id still set to the failed lookup.
    missingId: {
      id = R.id.essayBatchNavigation;
      EssayBatchNavigation essayBatchNavigation = ViewBindings.findChildViewById(rootView, id);
      if (essayBatchNavigation == null) {
        break missingId;
      }

      id = R.id.essayImageActions;
      LinearLayout essayImageActions = ViewBindings.findChildViewById(rootView, id);
      if (essayImageActions == null) {
        break missingId;
      }

      id = R.id.essayImageAdjust;
      Button essayImageAdjust = ViewBindings.findChildViewById(rootView, id);
      if (essayImageAdjust == null) {
        break missingId;
      }

      id = R.id.essayImageApprove;
      Button essayImageApprove = ViewBindings.findChildViewById(rootView, id);
      if (essayImageApprove == null) {
        break missingId;
      }

      id = R.id.essayImageBack;
      ImageButton essayImageBack = ViewBindings.findChildViewById(rootView, id);
      if (essayImageBack == null) {
        break missingId;
      }

      id = R.id.essayImageBody;
      FrameLayout essayImageBody = ViewBindings.findChildViewById(rootView, id);
      if (essayImageBody == null) {
        break missingId;
      }

      id = R.id.essayImageControls;
      EssayReviewControls essayImageControls = ViewBindings.findChildViewById(rootView, id);
      if (essayImageControls == null) {
        break missingId;
      }

      id = R.id.essayImageLoading;
      // Found as a plain View and wrapped only after the null check, so
      // ViewPageLoadingLineBinding.bind is never handed null.
      View essayImageLoading = ViewBindings.findChildViewById(rootView, id);
      if (essayImageLoading == null) {
        break missingId;
      }
      ViewPageLoadingLineBinding binding_essayImageLoading = ViewPageLoadingLineBinding.bind(essayImageLoading);

      id = R.id.essayImageMore;
      ImageButton essayImageMore = ViewBindings.findChildViewById(rootView, id);
      if (essayImageMore == null) {
        break missingId;
      }

      id = R.id.essayImagePreview;
      EssayAnnotationView essayImagePreview = ViewBindings.findChildViewById(rootView, id);
      if (essayImagePreview == null) {
        break missingId;
      }

      id = R.id.essayImageRecovery;
      LinearLayout essayImageRecovery = ViewBindings.findChildViewById(rootView, id);
      if (essayImageRecovery == null) {
        break missingId;
      }

      id = R.id.essayImageRecoveryAction;
      Button essayImageRecoveryAction = ViewBindings.findChildViewById(rootView, id);
      if (essayImageRecoveryAction == null) {
        break missingId;
      }

      id = R.id.essayImageRecoveryStatus;
      TextView essayImageRecoveryStatus = ViewBindings.findChildViewById(rootView, id);
      if (essayImageRecoveryStatus == null) {
        break missingId;
      }

      id = R.id.essayImageRetry;
      Button essayImageRetry = ViewBindings.findChildViewById(rootView, id);
      if (essayImageRetry == null) {
        break missingId;
      }

      // Not searched for, because findChildViewById starts below rootView and the root's own id
      // would never match. The cast fails if the layout root is not a LinearLayout.
      LinearLayout essayImageRoot = (LinearLayout) rootView;

      id = R.id.essayImageSave;
      Button essayImageSave = ViewBindings.findChildViewById(rootView, id);
      if (essayImageSave == null) {
        break missingId;
      }

      id = R.id.essayImageShare;
      Button essayImageShare = ViewBindings.findChildViewById(rootView, id);
      if (essayImageShare == null) {
        break missingId;
      }

      id = R.id.essayImageState;
      LinearLayout essayImageState = ViewBindings.findChildViewById(rootView, id);
      if (essayImageState == null) {
        break missingId;
      }

      id = R.id.essayImageStateText;
      TextView essayImageStateText = ViewBindings.findChildViewById(rootView, id);
      if (essayImageStateText == null) {
        break missingId;
      }

      // Last lookup; if only this view is absent, all earlier lookups have already run and the
      // message names essayImageTitle.
      id = R.id.essayImageTitle;
      TextView essayImageTitle = ViewBindings.findChildViewById(rootView, id);
      if (essayImageTitle == null) {
        break missingId;
      }

      return new ActivityEssayReviewImageBinding((LinearLayout) rootView, essayBatchNavigation,
          essayImageActions, essayImageAdjust, essayImageApprove, essayImageBack, essayImageBody,
          essayImageControls, binding_essayImageLoading, essayImageMore, essayImagePreview,
          essayImageRecovery, essayImageRecoveryAction, essayImageRecoveryStatus, essayImageRetry,
          essayImageRoot, essayImageSave, essayImageShare, essayImageState, essayImageStateText,
          essayImageTitle);
    }
    // Reached only after a break. The int id becomes its resource name, so a missing
    // essayImageRetry, for example, is reported by name rather than as a number.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException with the name appended, so the failure occurs at bind time
    // rather than on first use of a field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
