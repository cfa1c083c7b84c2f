/*
 * Gives the essay review result screen typed, final references to its buttons, annotation canvas,
 * review controls, text views and horizontal scroll view, so callers look each view up only once.
 * Both inflate methods build the layout and pass its root to bind. bind is also the entry point
 * for a root inflated elsewhere. It resolves every required view, stops at the first one absent,
 * and only then calls the private constructor, so a returned binding has every field filled.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.ui.essay.EssayAnnotationView;
import com.cyrotor.secretary.ui.essay.EssayReviewControls;

/**
 * Every field is final and set once in the constructor, so a binding stays tied to the one view
 * tree it was built from; a new inflation needs a new binding.
 */
public final class ActivityEssayReviewResultBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind fills this field and essayResultRoot with the same object, cast from
   * the view it was given.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton essayResultAddIssue;

  @NonNull
  public final ImageButton essayResultBack;

  @NonNull
  public final EssayAnnotationView essayResultCanvas;

  @NonNull
  public final EssayReviewControls essayResultControls;

  /**
   * Holds a nested binding for the included loading layout, not a view: bind finds the include's
   * root by id and wraps it with ViewPageLoadingLineBinding.bind.
   */
  @NonNull
  public final ViewPageLoadingLineBinding essayResultLoading;

  @NonNull
  public final TextView essayResultLocationHint;

  @NonNull
  public final Button essayResultOverallEdit;

  @NonNull
  public final LinearLayout essayResultRoot;

  @NonNull
  public final Button essayResultSave;

  @NonNull
  public final TextView essayResultTitle;

  @NonNull
  public final LinearLayout essayResultUnplaced;

  @NonNull
  public final HorizontalScrollView essayResultUnplacedScroll;

  private ActivityEssayReviewResultBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton essayResultAddIssue, @NonNull ImageButton essayResultBack,
      @NonNull EssayAnnotationView essayResultCanvas,
      @NonNull EssayReviewControls essayResultControls,
      @NonNull ViewPageLoadingLineBinding essayResultLoading,
      @NonNull TextView essayResultLocationHint, @NonNull Button essayResultOverallEdit,
      @NonNull LinearLayout essayResultRoot, @NonNull Button essayResultSave,
      @NonNull TextView essayResultTitle, @NonNull LinearLayout essayResultUnplaced,
      @NonNull HorizontalScrollView essayResultUnplacedScroll) {
    this.rootView = rootView;
    this.essayResultAddIssue = essayResultAddIssue;
    this.essayResultBack = essayResultBack;
    this.essayResultCanvas = essayResultCanvas;
    this.essayResultControls = essayResultControls;
    this.essayResultLoading = essayResultLoading;
    this.essayResultLocationHint = essayResultLocationHint;
    this.essayResultOverallEdit = essayResultOverallEdit;
    this.essayResultRoot = essayResultRoot;
    this.essayResultSave = essayResultSave;
    this.essayResultTitle = essayResultTitle;
    this.essayResultUnplaced = essayResultUnplaced;
    this.essayResultUnplacedScroll = essayResultUnplacedScroll;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEssayReviewResultBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and stays detached until the
    // caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEssayReviewResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can create layout params for the root; attaching
    // happens in the next step. When attachToParent is true, parent must be non-null, since
    // addView is called on it.
    View root = inflater.inflate(R.layout.activity_essay_review_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEssayReviewResultBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup's id is stored in id before the lookup runs, and a null result breaks out of
    // this labelled block. The code after the block can then report the id of the first view that
    // could not be found, in the order written here.
    missingId: {
      id = R.id.essayResultAddIssue;
      ImageButton essayResultAddIssue = ViewBindings.findChildViewById(rootView, id);
      if (essayResultAddIssue == null) {
        break missingId;
      }

      id = R.id.essayResultBack;
      ImageButton essayResultBack = ViewBindings.findChildViewById(rootView, id);
      if (essayResultBack == null) {
        break missingId;
      }

      id = R.id.essayResultCanvas;
      EssayAnnotationView essayResultCanvas = ViewBindings.findChildViewById(rootView, id);
      if (essayResultCanvas == null) {
        break missingId;
      }

      id = R.id.essayResultControls;
      EssayReviewControls essayResultControls = ViewBindings.findChildViewById(rootView, id);
      if (essayResultControls == null) {
        break missingId;
      }

      id = R.id.essayResultLoading;
      // Looked up as a plain View because the field keeps the nested binding built from it on the
      // next line, not the view itself.
      View essayResultLoading = ViewBindings.findChildViewById(rootView, id);
      if (essayResultLoading == null) {
        break missingId;
      }
      ViewPageLoadingLineBinding binding_essayResultLoading = ViewPageLoadingLineBinding.bind(essayResultLoading);

      id = R.id.essayResultLocationHint;
      TextView essayResultLocationHint = ViewBindings.findChildViewById(rootView, id);
      if (essayResultLocationHint == null) {
        break missingId;
      }

      id = R.id.essayResultOverallEdit;
      Button essayResultOverallEdit = ViewBindings.findChildViewById(rootView, id);
      if (essayResultOverallEdit == null) {
        break missingId;
      }

      // The root is cast instead of looked up, because findChildViewById searches only the root's
      // descendants. A root that is not a LinearLayout throws ClassCastException here, before the
      // later views are checked.
      LinearLayout essayResultRoot = (LinearLayout) rootView;

      id = R.id.essayResultSave;
      Button essayResultSave = ViewBindings.findChildViewById(rootView, id);
      if (essayResultSave == null) {
        break missingId;
      }

      id = R.id.essayResultTitle;
      TextView essayResultTitle = ViewBindings.findChildViewById(rootView, id);
      if (essayResultTitle == null) {
        break missingId;
      }

      id = R.id.essayResultUnplaced;
      LinearLayout essayResultUnplaced = ViewBindings.findChildViewById(rootView, id);
      if (essayResultUnplaced == null) {
        break missingId;
      }

      id = R.id.essayResultUnplacedScroll;
      HorizontalScrollView essayResultUnplacedScroll = ViewBindings.findChildViewById(rootView, id);
      if (essayResultUnplacedScroll == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. rootView is cast again, so the rootView and
      // essayResultRoot fields hold one object.
      return new ActivityEssayReviewResultBinding((LinearLayout) rootView, essayResultAddIssue,
          essayResultBack, essayResultCanvas, essayResultControls, binding_essayResultLoading,
          essayResultLocationHint, essayResultOverallEdit, essayResultRoot, essayResultSave,
          essayResultTitle, essayResultUnplaced, essayResultUnplacedScroll);
    }
    // Runs only after a break, with id still holding the failed lookup. getResourceName gives the
    // full name, for example com.cyrotor.secretary:id/essayResultSave when the save button is
    // absent, so the message points at the exact view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
