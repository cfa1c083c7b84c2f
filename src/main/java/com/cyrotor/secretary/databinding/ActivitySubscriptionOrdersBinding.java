/*
 * Gives typed references to the three views found by ID in the activity_subscription_orders
 * layout, plus the root. Both inflate overloads end in bind, which finds the views under the root
 * in a fixed order and throws a NullPointerException naming the first ID it does not find. The
 * root must be a LinearLayout and is exposed both by getRoot and by ordersRoot.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

public final class ActivitySubscriptionOrdersBinding implements ViewBinding {
  /**
   * The same object that bind passes as ordersRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton ordersBack;

  @NonNull
  public final LinearLayout ordersList;

  @NonNull
  public final ImageButton ordersRefresh;

  @NonNull
  public final LinearLayout ordersRoot;

  /**
   * Called only from bind, once every lookup has succeeded, so no argument is null.
   */
  private ActivitySubscriptionOrdersBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton ordersBack, @NonNull LinearLayout ordersList,
      @NonNull ImageButton ordersRefresh, @NonNull LinearLayout ordersRoot) {
    this.rootView = rootView;
    this.ordersBack = ordersBack;
    this.ordersList = ordersList;
    this.ordersRefresh = ordersRefresh;
    this.ordersRoot = ordersRoot;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySubscriptionOrdersBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySubscriptionOrdersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, only supplies layout parameters during inflation; addView attaches
    // afterward, and a null parent with attachToParent true throws a NullPointerException there.
    View root = inflater.inflate(R.layout.activity_subscription_orders, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySubscriptionOrdersBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup, so after a break it names the first missing view in the order
    // ordersBack, ordersList, ordersRefresh.
    missingId: {
      id = R.id.ordersBack;
      ImageButton ordersBack = ViewBindings.findChildViewById(rootView, id);
      if (ordersBack == null) {
        break missingId;
      }

      id = R.id.ordersList;
      LinearLayout ordersList = ViewBindings.findChildViewById(rootView, id);
      if (ordersList == null) {
        break missingId;
      }

      id = R.id.ordersRefresh;
      ImageButton ordersRefresh = ViewBindings.findChildViewById(rootView, id);
      if (ordersRefresh == null) {
        break missingId;
      }

      // The root is used as ordersRoot without a lookup; a root of any other type than
      // LinearLayout throws ClassCastException here.
      LinearLayout ordersRoot = (LinearLayout) rootView;

      return new ActivitySubscriptionOrdersBinding((LinearLayout) rootView, ordersBack, ordersList,
          ordersRefresh, ordersRoot);
    }
    // For example, a missing ordersList gives "Missing required view with ID:
    // com.cyrotor.secretary:id/ordersList".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
