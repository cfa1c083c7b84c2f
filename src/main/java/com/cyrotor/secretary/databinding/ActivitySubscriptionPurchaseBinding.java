/*
 * Gives typed references to the views of the activity_subscription_purchase layout, including its
 * WebView. Each inflate overload inflates the layout and passes the root to bind, which can also
 * wrap a root a caller inflated some other way. bind finds six views by ID under the root in a
 * fixed order and uses the root itself as purchaseRoot. It builds the instance only when every
 * view is present, and otherwise throws a NullPointerException naming the first ID that was not
 * found. The root has to be a LinearLayout.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

public final class ActivitySubscriptionPurchaseBinding implements ViewBinding {
  /**
   * Same view as purchaseRoot; getRoot returns it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton purchaseBack;

  @NonNull
  public final ImageButton purchaseMore;

  @NonNull
  public final ProgressBar purchaseProgress;

  @NonNull
  public final LinearLayout purchaseRoot;

  @NonNull
  public final TextView purchaseStatus;

  @NonNull
  public final TextView purchaseTitle;

  @NonNull
  public final WebView purchaseWeb;

  /**
   * Reachable only through bind, which calls it after all six lookups succeed, so every field is
   * non-null.
   */
  private ActivitySubscriptionPurchaseBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton purchaseBack, @NonNull ImageButton purchaseMore,
      @NonNull ProgressBar purchaseProgress, @NonNull LinearLayout purchaseRoot,
      @NonNull TextView purchaseStatus, @NonNull TextView purchaseTitle,
      @NonNull WebView purchaseWeb) {
    this.rootView = rootView;
    this.purchaseBack = purchaseBack;
    this.purchaseMore = purchaseMore;
    this.purchaseProgress = purchaseProgress;
    this.purchaseRoot = purchaseRoot;
    this.purchaseStatus = purchaseStatus;
    this.purchaseTitle = purchaseTitle;
    this.purchaseWeb = purchaseWeb;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySubscriptionPurchaseBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no container layout parameters and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySubscriptionPurchaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is kept out of inflation, so a given parent only shapes layout parameters; addView
    // then attaches, and throws a NullPointerException if attachToParent is true but the parent is
    // null.
    View root = inflater.inflate(R.layout.activity_subscription_purchase, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySubscriptionPurchaseBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its ID in id before looking it up, so a break leaves id at the first
    // missing view. The error names one view even when several are absent.
    missingId: {
      id = R.id.purchaseBack;
      ImageButton purchaseBack = ViewBindings.findChildViewById(rootView, id);
      if (purchaseBack == null) {
        break missingId;
      }

      id = R.id.purchaseMore;
      ImageButton purchaseMore = ViewBindings.findChildViewById(rootView, id);
      if (purchaseMore == null) {
        break missingId;
      }

      id = R.id.purchaseProgress;
      ProgressBar purchaseProgress = ViewBindings.findChildViewById(rootView, id);
      if (purchaseProgress == null) {
        break missingId;
      }

      // The root is cast without a lookup, between the progress and status checks. id is not
      // touched, and a non-LinearLayout root throws ClassCastException here.
      LinearLayout purchaseRoot = (LinearLayout) rootView;

      id = R.id.purchaseStatus;
      TextView purchaseStatus = ViewBindings.findChildViewById(rootView, id);
      if (purchaseStatus == null) {
        break missingId;
      }

      id = R.id.purchaseTitle;
      TextView purchaseTitle = ViewBindings.findChildViewById(rootView, id);
      if (purchaseTitle == null) {
        break missingId;
      }

      id = R.id.purchaseWeb;
      // The variable's type makes a view with this ID that is not a WebView fail with a
      // ClassCastException at this assignment.
      WebView purchaseWeb = ViewBindings.findChildViewById(rootView, id);
      if (purchaseWeb == null) {
        break missingId;
      }

      return new ActivitySubscriptionPurchaseBinding((LinearLayout) rootView, purchaseBack,
          purchaseMore, purchaseProgress, purchaseRoot, purchaseStatus, purchaseTitle, purchaseWeb);
    }
    // Reached only by a break. For example, a missing purchaseWeb gives "Missing required view
    // with ID: com.cyrotor.secretary:id/purchaseWeb".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
