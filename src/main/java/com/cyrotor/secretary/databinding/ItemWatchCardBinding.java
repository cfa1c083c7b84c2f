/*
 * Wraps item_watch_card, exposing five typed children: two images, moreAction and watchChevron,
 * and three texts, titleText, watchDetail and watchTiming. The LinearLayout root is available only
 * through getRoot. Both inflate overloads funnel into bind, which resolves the children in a fixed
 * order and builds the binding through the private constructor. Once built, the binding holds
 * plain references and performs no further lookups.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

public final class ItemWatchCardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView moreAction;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final ImageView watchChevron;

  @NonNull
  public final TextView watchDetail;

  @NonNull
  public final TextView watchTiming;

  /**
   * The constructor does no checks of its own and relies on bind having rejected any missing
   * child.
   */
  private ItemWatchCardBinding(@NonNull LinearLayout rootView, @NonNull ImageView moreAction,
      @NonNull TextView titleText, @NonNull ImageView watchChevron, @NonNull TextView watchDetail,
      @NonNull TextView watchTiming) {
    this.rootView = rootView;
    this.moreAction = moreAction;
    this.titleText = titleText;
    this.watchChevron = watchChevron;
    this.watchDetail = watchDetail;
    this.watchTiming = watchTiming;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemWatchCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemWatchCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the card root itself. Adding it afterwards keeps
    // that root for bind. parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_watch_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The ids moreAction and titleText are also used by other bindings in this package. Each search
   * is limited to this rootView's descendants, so a view of the same id elsewhere in the window is
   * never picked up.
   */
  @NonNull
  public static ItemWatchCardBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.moreAction;
      ImageView moreAction = ViewBindings.findChildViewById(rootView, id);
      if (moreAction == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.watchChevron;
      ImageView watchChevron = ViewBindings.findChildViewById(rootView, id);
      if (watchChevron == null) {
        break missingId;
      }

      id = R.id.watchDetail;
      TextView watchDetail = ViewBindings.findChildViewById(rootView, id);
      if (watchDetail == null) {
        break missingId;
      }

      id = R.id.watchTiming;
      TextView watchTiming = ViewBindings.findChildViewById(rootView, id);
      if (watchTiming == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless the card's root is a LinearLayout.
      return new ItemWatchCardBinding((LinearLayout) rootView, moreAction, titleText, watchChevron,
          watchDetail, watchTiming);
    }
    // Reached after any break. The message carries the full resource name of the first missing id,
    // in lookup order.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
