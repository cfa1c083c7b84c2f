/*
 * Wraps notification_ringing_banner, a LinearLayout holding three TextViews: snooze, stop and
 * title. The inflate overloads create the tree, optionally add it to a parent, and call bind. bind
 * finds the three children by id before the private constructor stores them, so callers get either
 * a complete binding or an exception.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

public final class NotificationRingingBannerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView ringingBannerSnooze;

  @NonNull
  public final TextView ringingBannerStop;

  @NonNull
  public final TextView ringingBannerTitle;

  /**
   * Private, so the only way to get an instance is through bind or inflate, which supply views
   * that have already been found.
   */
  private NotificationRingingBannerBinding(@NonNull LinearLayout rootView,
      @NonNull TextView ringingBannerSnooze, @NonNull TextView ringingBannerStop,
      @NonNull TextView ringingBannerTitle) {
    this.rootView = rootView;
    this.ringingBannerSnooze = ringingBannerSnooze;
    this.ringingBannerStop = ringingBannerStop;
    this.ringingBannerTitle = ringingBannerTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NotificationRingingBannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotificationRingingBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so that layout params are built for it. Attaching happens below so
    // that bind receives the banner root. This needs a non-null parent when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.notification_ringing_banner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up ringingBannerSnooze, ringingBannerStop and ringingBannerTitle in that order. With
   * both stop and title missing, the exception names ringingBannerStop.
   */
  @NonNull
  public static NotificationRingingBannerBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.ringingBannerSnooze;
      TextView ringingBannerSnooze = ViewBindings.findChildViewById(rootView, id);
      if (ringingBannerSnooze == null) {
        break missingId;
      }

      id = R.id.ringingBannerStop;
      TextView ringingBannerStop = ViewBindings.findChildViewById(rootView, id);
      if (ringingBannerStop == null) {
        break missingId;
      }

      id = R.id.ringingBannerTitle;
      TextView ringingBannerTitle = ViewBindings.findChildViewById(rootView, id);
      if (ringingBannerTitle == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws after the children were found.
      return new NotificationRingingBannerBinding((LinearLayout) rootView, ringingBannerSnooze,
          ringingBannerStop, ringingBannerTitle);
    }
    // The break leaves the failing id in id. getResourceName turns it into a readable name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
