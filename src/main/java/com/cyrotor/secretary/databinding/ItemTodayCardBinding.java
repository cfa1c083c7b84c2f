/*
 * Holds typed references into item_today_card: three children found by id, and the LinearLayout
 * root, which is also exposed as todayCard. Both inflate overloads build the view tree and
 * delegate to bind. bind is the only path to the private constructor, so a binding exists only
 * once every child has been found.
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

public final class ItemTodayCardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView metaText;

  @NonNull
  public final ImageView moreAction;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final LinearLayout todayCard;

  private ItemTodayCardBinding(@NonNull LinearLayout rootView, @NonNull TextView metaText,
      @NonNull ImageView moreAction, @NonNull TextView titleText,
      @NonNull LinearLayout todayCard) {
    this.rootView = rootView;
    this.metaText = metaText;
    this.moreAction = moreAction;
    this.titleText = titleText;
    this.todayCard = todayCard;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTodayCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTodayCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is deferred to addView so that inflate returns the new root and not the parent.
    // parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_today_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up metaText, moreAction and titleText in that order. The first one absent decides which
   * id the exception names.
   */
  @NonNull
  public static ItemTodayCardBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.metaText;
      TextView metaText = ViewBindings.findChildViewById(rootView, id);
      if (metaText == null) {
        break missingId;
      }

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

      // todayCard is the root itself rather than a descendant, so it is taken by a cast instead of
      // a child search. todayCard and getRoot return the same object.
      LinearLayout todayCard = (LinearLayout) rootView;

      return new ItemTodayCardBinding((LinearLayout) rootView, metaText, moreAction, titleText,
          todayCard);
    }
    // Only a break reaches this line. The resource name gives the message a readable id instead of
    // a raw int.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
