/*
 * Gives typed access to the views of the activity_essay_review layout. Both inflate overloads
 * build the view tree and pass its root to bind. bind finds each required child by id, wraps the
 * loading-line child in its own ViewPageLoadingLineBinding, and passes everything to the private
 * constructor. A missing child makes bind throw rather than return, so every field of a returned
 * instance is non-null.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.ui.CenteredHeaderLayout;

public final class ActivityEssayReviewBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind passes the same root object both here and as essayReviewRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton essayBatchBack;

  @NonNull
  public final CenteredHeaderLayout essayBatchHeader;

  @NonNull
  public final TextView essayReviewDay;

  @NonNull
  public final TextView essayReviewEmpty;

  /**
   * A nested binding rather than a view, so the loading line's own children are reached through
   * its fields.
   */
  @NonNull
  public final ViewPageLoadingLineBinding essayReviewLoading;

  @NonNull
  public final LinearLayout essayReviewRoot;

  @NonNull
  public final LinearLayout essayReviewRows;

  @NonNull
  public final ImageButton essayReviewSort;

  private ActivityEssayReviewBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton essayBatchBack, @NonNull CenteredHeaderLayout essayBatchHeader,
      @NonNull TextView essayReviewDay, @NonNull TextView essayReviewEmpty,
      @NonNull ViewPageLoadingLineBinding essayReviewLoading, @NonNull LinearLayout essayReviewRoot,
      @NonNull LinearLayout essayReviewRows, @NonNull ImageButton essayReviewSort) {
    this.rootView = rootView;
    this.essayBatchBack = essayBatchBack;
    this.essayBatchHeader = essayBatchHeader;
    this.essayReviewDay = essayReviewDay;
    this.essayReviewEmpty = essayReviewEmpty;
    this.essayReviewLoading = essayReviewLoading;
    this.essayReviewRoot = essayReviewRoot;
    this.essayReviewRows = essayReviewRows;
    this.essayReviewSort = essayReviewSort;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  @CheckResult
  public static ActivityEssayReviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  @CheckResult
  public static ActivityEssayReviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToParent false lets the inflater build the root's layout
    // parameters from parent, while leaving attachment to the check below.
    View root = inflater.inflate(R.layout.activity_essay_review, parent, false);
    if (attachToParent) {
      // Only reached when attachToParent is true; a null parent then throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  @CheckResult
  public static ActivityEssayReviewBinding bind(@NonNull View rootView) {
    @SuppressWarnings("ResourceType")
    int id;
    // Every failed lookup breaks out of this labeled block to the throw below. Because id always
    // holds the id that was just searched, the message names the first missing view in lookup
    // order.
    missingId: {
      id = R.id.essayBatchBack;
      ImageButton essayBatchBack = ViewBindings.findChildViewById(rootView, id);
      if (essayBatchBack == null) {
        break missingId;
      }

      id = R.id.essayBatchHeader;
      CenteredHeaderLayout essayBatchHeader = ViewBindings.findChildViewById(rootView, id);
      if (essayBatchHeader == null) {
        break missingId;
      }

      id = R.id.essayReviewDay;
      TextView essayReviewDay = ViewBindings.findChildViewById(rootView, id);
      if (essayReviewDay == null) {
        break missingId;
      }

      id = R.id.essayReviewEmpty;
      TextView essayReviewEmpty = ViewBindings.findChildViewById(rootView, id);
      if (essayReviewEmpty == null) {
        break missingId;
      }

      id = R.id.essayReviewLoading;
      View essayReviewLoading = ViewBindings.findChildViewById(rootView, id);
      if (essayReviewLoading == null) {
        break missingId;
      }
      // Runs only after the null check above, so the nested bind is never handed null.
      ViewPageLoadingLineBinding binding_essayReviewLoading = ViewPageLoadingLineBinding.bind(essayReviewLoading);

      // Taken from the root itself rather than searched for, since findChildViewById looks only
      // below the given view; a root that is not a LinearLayout throws ClassCastException here.
      LinearLayout essayReviewRoot = (LinearLayout) rootView;

      id = R.id.essayReviewRows;
      LinearLayout essayReviewRows = ViewBindings.findChildViewById(rootView, id);
      if (essayReviewRows == null) {
        break missingId;
      }

      id = R.id.essayReviewSort;
      ImageButton essayReviewSort = ViewBindings.findChildViewById(rootView, id);
      if (essayReviewSort == null) {
        break missingId;
      }

      return new ActivityEssayReviewBinding((LinearLayout) rootView, essayBatchBack,
          essayBatchHeader, essayReviewDay, essayReviewEmpty, binding_essayReviewLoading,
          essayReviewRoot, essayReviewRows, essayReviewSort);
    }
    // getResourceName turns the int id into its package:type/entry name so the message is
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
