/*
 * Binds the schedule conflict layout's root and three of its child views to typed fields. inflate
 * loads the layout and hands its root to bind. bind looks up conflictBack, conflictContent and
 * conflictProgress in that order and throws at the first one missing, so a returned binding never
 * holds a null view.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

public final class ActivityScheduleConflictBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView conflictBack;

  @NonNull
  public final LinearLayout conflictContent;

  @NonNull
  public final ProgressBar conflictProgress;

  /**
   * Holds the same object as rootView, because bind casts the root instead of looking it up.
   */
  @NonNull
  public final LinearLayout conflictRoot;

  private ActivityScheduleConflictBinding(@NonNull LinearLayout rootView,
      @NonNull TextView conflictBack, @NonNull LinearLayout conflictContent,
      @NonNull ProgressBar conflictProgress, @NonNull LinearLayout conflictRoot) {
    this.rootView = rootView;
    this.conflictBack = conflictBack;
    this.conflictContent = conflictContent;
    this.conflictProgress = conflictProgress;
    this.conflictRoot = conflictRoot;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScheduleConflictBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root is neither attached nor given layout params by a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityScheduleConflictBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here, and the view is added afterwards. A true
    // attachToParent with a null parent makes addView throw NullPointerException.
    View root = inflater.inflate(R.layout.activity_schedule_conflict, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityScheduleConflictBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    // Only the three child lookups can leave this block early; the root cast below cannot.
    missingId: {
      id = R.id.conflictBack;
      TextView conflictBack = ViewBindings.findChildViewById(rootView, id);
      if (conflictBack == null) {
        break missingId;
      }

      id = R.id.conflictContent;
      LinearLayout conflictContent = ViewBindings.findChildViewById(rootView, id);
      if (conflictContent == null) {
        break missingId;
      }

      id = R.id.conflictProgress;
      ProgressBar conflictProgress = ViewBindings.findChildViewById(rootView, id);
      if (conflictProgress == null) {
        break missingId;
      }

      // Throws ClassCastException rather than NullPointerException if the layout's root is not a
      // LinearLayout.
      LinearLayout conflictRoot = (LinearLayout) rootView;

      return new ActivityScheduleConflictBinding((LinearLayout) rootView, conflictBack,
          conflictContent, conflictProgress, conflictRoot);
    }
    // For a missing progress bar, this yields a name such as
    // "com.cyrotor.secretary:id/conflictProgress" for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
