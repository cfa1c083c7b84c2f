/*
 * Binds the activity_reminder_ringing layout, whose root is a ScrollView, to typed fields for that
 * root and its two buttons. inflate builds the tree and passes its root to bind, which returns a
 * binding only when both buttons are found. rootView and ringingRoot are the same object.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

public final class ActivityReminderRingingBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ScrollView ringingRoot;

  @NonNull
  public final Button snoozeRinging;

  @NonNull
  public final Button stopRinging;

  private ActivityReminderRingingBinding(@NonNull ScrollView rootView,
      @NonNull ScrollView ringingRoot, @NonNull Button snoozeRinging,
      @NonNull Button stopRinging) {
    this.rootView = rootView;
    this.ringingRoot = ringingRoot;
    this.snoozeRinging = snoozeRinging;
    this.stopRinging = stopRinging;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityReminderRingingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityReminderRingingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so that bind receives the layout's root rather than the parent.
    // With attachToParent true, parent must be non-null.
    View root = inflater.inflate(R.layout.activity_reminder_ringing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityReminderRingingBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // The root is cast before any id is set. A non-ScrollView root therefore fails with
      // ClassCastException, never with the missing-view error.
      ScrollView ringingRoot = (ScrollView) rootView;

      id = R.id.snoozeRinging;
      Button snoozeRinging = ViewBindings.findChildViewById(rootView, id);
      if (snoozeRinging == null) {
        break missingId;
      }

      id = R.id.stopRinging;
      Button stopRinging = ViewBindings.findChildViewById(rootView, id);
      if (stopRinging == null) {
        break missingId;
      }

      return new ActivityReminderRingingBinding((ScrollView) rootView, ringingRoot, snoozeRinging,
          stopRinging);
    }
    // Reached only by a break. If snoozeRinging is absent, it is named even when stopRinging is
    // also absent, because snoozeRinging is checked first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
