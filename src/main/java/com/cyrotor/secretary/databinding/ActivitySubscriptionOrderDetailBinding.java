/*
 * Holds typed, non-null references to the views of the activity_subscription_order_detail layout,
 * so callers can reach them without looking each one up. Inflation through either inflate overload
 * ends in bind, which can also wrap a root a caller inflated itself. bind searches under the root
 * for nineteen IDs in a fixed order and treats the root itself as the twentieth view,
 * orderDetailRoot. An instance exists only when every lookup succeeds. Otherwise the first ID not
 * found is turned into its resource name and thrown in a NullPointerException. The root must be a
 * LinearLayout, because bind casts it without checking.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

public final class ActivitySubscriptionOrderDetailBinding implements ViewBinding {
  /**
   * Same object as orderDetailRoot; getRoot returns this field.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView orderDetailAmount;

  @NonNull
  public final ImageButton orderDetailBack;

  @NonNull
  public final TextView orderDetailChannel;

  @NonNull
  public final LinearLayout orderDetailContent;

  @NonNull
  public final ImageButton orderDetailCopy;

  @NonNull
  public final TextView orderDetailDate;

  @NonNull
  public final TextView orderDetailError;

  @NonNull
  public final ImageButton orderDetailMerchantCopy;

  @NonNull
  public final TextView orderDetailMerchantNumber;

  @NonNull
  public final LinearLayout orderDetailMerchantRow;

  @NonNull
  public final ImageButton orderDetailMore;

  @NonNull
  public final TextView orderDetailNumber;

  @NonNull
  public final TextView orderDetailPassword;

  @NonNull
  public final TextView orderDetailPayment;

  @NonNull
  public final TextView orderDetailPlan;

  @NonNull
  public final ProgressBar orderDetailProgress;

  @NonNull
  public final TextView orderDetailQuery;

  @NonNull
  public final TextView orderDetailRetry;

  /**
   * Not found by ID: bind fills it with the root view itself, so changes made through it affect
   * the whole layout.
   */
  @NonNull
  public final LinearLayout orderDetailRoot;

  @NonNull
  public final TextView orderDetailState;

  /**
   * Private, so bind is the only way to obtain an instance, and it calls this only once all
   * nineteen lookups have returned views.
   */
  private ActivitySubscriptionOrderDetailBinding(@NonNull LinearLayout rootView,
      @NonNull TextView orderDetailAmount, @NonNull ImageButton orderDetailBack,
      @NonNull TextView orderDetailChannel, @NonNull LinearLayout orderDetailContent,
      @NonNull ImageButton orderDetailCopy, @NonNull TextView orderDetailDate,
      @NonNull TextView orderDetailError, @NonNull ImageButton orderDetailMerchantCopy,
      @NonNull TextView orderDetailMerchantNumber, @NonNull LinearLayout orderDetailMerchantRow,
      @NonNull ImageButton orderDetailMore, @NonNull TextView orderDetailNumber,
      @NonNull TextView orderDetailPassword, @NonNull TextView orderDetailPayment,
      @NonNull TextView orderDetailPlan, @NonNull ProgressBar orderDetailProgress,
      @NonNull TextView orderDetailQuery, @NonNull TextView orderDetailRetry,
      @NonNull LinearLayout orderDetailRoot, @NonNull TextView orderDetailState) {
    this.rootView = rootView;
    this.orderDetailAmount = orderDetailAmount;
    this.orderDetailBack = orderDetailBack;
    this.orderDetailChannel = orderDetailChannel;
    this.orderDetailContent = orderDetailContent;
    this.orderDetailCopy = orderDetailCopy;
    this.orderDetailDate = orderDetailDate;
    this.orderDetailError = orderDetailError;
    this.orderDetailMerchantCopy = orderDetailMerchantCopy;
    this.orderDetailMerchantNumber = orderDetailMerchantNumber;
    this.orderDetailMerchantRow = orderDetailMerchantRow;
    this.orderDetailMore = orderDetailMore;
    this.orderDetailNumber = orderDetailNumber;
    this.orderDetailPassword = orderDetailPassword;
    this.orderDetailPayment = orderDetailPayment;
    this.orderDetailPlan = orderDetailPlan;
    this.orderDetailProgress = orderDetailProgress;
    this.orderDetailQuery = orderDetailQuery;
    this.orderDetailRetry = orderDetailRetry;
    this.orderDetailRoot = orderDetailRoot;
    this.orderDetailState = orderDetailState;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating with no parent and no attaching, so the root gets no container layout
   * parameters.
   */
  @NonNull
  public static ActivitySubscriptionOrderDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySubscriptionOrderDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is always false during inflation, so a given parent only shapes the root's layout
    // parameters, and addView below does any attaching. Passing attachToParent true with a null
    // parent makes addView throw a NullPointerException.
    View root = inflater.inflate(R.layout.activity_subscription_order_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySubscriptionOrderDetailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is updated before every lookup, so after a break it holds the ID of the first view that
    // was not found. The error therefore names the earliest gap in this order, not every gap.
    missingId: {
      id = R.id.orderDetailAmount;
      // The search covers the root's whole subtree, so a view nested at any depth is found. A view
      // with the right ID but a type other than TextView fails at this assignment with a
      // ClassCastException instead of the missing-view error.
      TextView orderDetailAmount = ViewBindings.findChildViewById(rootView, id);
      if (orderDetailAmount == null) {
        break missingId;
      }

      id = R.id.orderDetailBack;
      ImageButton orderDetailBack = ViewBindings.findChildViewById(rootView, id);
      if (orderDetailBack == null) {
        break missingId;
      }

      id = R.id.orderDetailChannel;
      TextView orderDetailChannel = ViewBindings.findChildViewById(rootView, id);
      if (orderDetailChannel == null) {
        break missingId;
      }

      id = R.id.orderDetailContent;
      LinearLayout orderDetailContent = ViewBindings.findChildViewById(rootView, id);
      if (orderDetailContent == null) {
        break missingId;
      }

      id = R.id.orderDetailCopy;
      ImageButton orderDetailCopy = ViewBindings.findChildViewById(rootView, id);
      if (orderDetailCopy == null) {
        break missingId;
      }

      id = R.id.orderDetailDate;
      TextView orderDetailDate = ViewBindings.findChildViewById(rootView, id);
      if (orderDetailDate == null) {
        break missingId;
      }

      id = R.id.orderDetailError;
      TextView orderDetailError = ViewBindings.findChildViewById(rootView, id);
      if (orderDetailError == null) {
        break missingId;
      }

      id = R.id.orderDetailMerchantCopy;
      ImageButton orderDetailMerchantCopy = ViewBindings.findChildViewById(rootView, id);
      if (orderDetailMerchantCopy == null) {
        break missingId;
      }

      id = R.id.orderDetailMerchantNumber;
      TextView orderDetailMerchantNumber = ViewBindings.findChildViewById(rootView, id);
      if (orderDetailMerchantNumber == null) {
        break missingId;
      }

      id = R.id.orderDetailMerchantRow;
      LinearLayout orderDetailMerchantRow = ViewBindings.findChildViewById(rootView, id);
      if (orderDetailMerchantRow == null) {
        break missingId;
      }

      id = R.id.orderDetailMore;
      ImageButton orderDetailMore = ViewBindings.findChildViewById(rootView, id);
      if (orderDetailMore == null) {
        break missingId;
      }

      id = R.id.orderDetailNumber;
      TextView orderDetailNumber = ViewBindings.findChildViewById(rootView, id);
      if (orderDetailNumber == null) {
        break missingId;
      }

      id = R.id.orderDetailPassword;
      TextView orderDetailPassword = ViewBindings.findChildViewById(rootView, id);
      if (orderDetailPassword == null) {
        break missingId;
      }

      id = R.id.orderDetailPayment;
      TextView orderDetailPayment = ViewBindings.findChildViewById(rootView, id);
      if (orderDetailPayment == null) {
        break missingId;
      }

      id = R.id.orderDetailPlan;
      TextView orderDetailPlan = ViewBindings.findChildViewById(rootView, id);
      if (orderDetailPlan == null) {
        break missingId;
      }

      id = R.id.orderDetailProgress;
      ProgressBar orderDetailProgress = ViewBindings.findChildViewById(rootView, id);
      if (orderDetailProgress == null) {
        break missingId;
      }

      id = R.id.orderDetailQuery;
      TextView orderDetailQuery = ViewBindings.findChildViewById(rootView, id);
      if (orderDetailQuery == null) {
        break missingId;
      }

      id = R.id.orderDetailRetry;
      TextView orderDetailRetry = ViewBindings.findChildViewById(rootView, id);
      if (orderDetailRetry == null) {
        break missingId;
      }

      // No lookup here, so id keeps the previous ID; a root that is not a LinearLayout throws
      // ClassCastException at this cast.
      LinearLayout orderDetailRoot = (LinearLayout) rootView;

      // Checked after the root cast, so it is the last view whose absence can be reported.
      id = R.id.orderDetailState;
      TextView orderDetailState = ViewBindings.findChildViewById(rootView, id);
      if (orderDetailState == null) {
        break missingId;
      }

      // The root is passed twice, once as rootView and once as orderDetailRoot, so getRoot() and
      // orderDetailRoot are the same view.
      return new ActivitySubscriptionOrderDetailBinding((LinearLayout) rootView, orderDetailAmount,
          orderDetailBack, orderDetailChannel, orderDetailContent, orderDetailCopy, orderDetailDate,
          orderDetailError, orderDetailMerchantCopy, orderDetailMerchantNumber,
          orderDetailMerchantRow, orderDetailMore, orderDetailNumber, orderDetailPassword,
          orderDetailPayment, orderDetailPlan, orderDetailProgress, orderDetailQuery,
          orderDetailRetry, orderDetailRoot, orderDetailState);
    }
    // Reached only by a break. For example, a missing orderDetailState gives "Missing required
    // view with ID: com.cyrotor.secretary:id/orderDetailState".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
