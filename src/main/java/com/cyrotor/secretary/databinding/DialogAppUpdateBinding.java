/*
 * Binds the app-update dialog layout: a LinearLayout root with TextViews named for status, notes,
 * bytes, percent and notification permission, plus a ProgressBar and a LinearLayout panel. Callers
 * get it through either inflate overload or through bind directly. bind resolves the seven child
 * ids in the order they are declared and fails on the first one missing, so a returned binding has
 * every field set.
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

public final class DialogAppUpdateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView updateBytes;

  @NonNull
  public final TextView updateNotes;

  @NonNull
  public final TextView updateNotificationPermission;

  @NonNull
  public final TextView updatePercent;

  /**
   * Found anywhere under the root by its id; bind does not check that it sits inside
   * updateProgressPanel.
   */
  @NonNull
  public final ProgressBar updateProgress;

  /**
   * Looked up like the other views; bind leaves its visibility and contents as the layout defines
   * them.
   */
  @NonNull
  public final LinearLayout updateProgressPanel;

  @NonNull
  public final TextView updateStatus;

  /**
   * Private, so only bind builds instances, after each argument has been checked for null.
   */
  private DialogAppUpdateBinding(@NonNull LinearLayout rootView, @NonNull TextView updateBytes,
      @NonNull TextView updateNotes, @NonNull TextView updateNotificationPermission,
      @NonNull TextView updatePercent, @NonNull ProgressBar updateProgress,
      @NonNull LinearLayout updateProgressPanel, @NonNull TextView updateStatus) {
    this.rootView = rootView;
    this.updateBytes = updateBytes;
    this.updateNotes = updateNotes;
    this.updateNotificationPermission = updateNotificationPermission;
    this.updatePercent = updatePercent;
    this.updateProgress = updateProgress;
    this.updateProgressPanel = updateProgressPanel;
    this.updateStatus = updateStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAppUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent: the root keeps default layout params until a caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAppUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, supplies layout params; attaching happens only below and needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.dialog_app_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAppUpdateBinding bind(@NonNull View rootView) {
    // Updated before every lookup so that the error path can report which id was not found.
    int id;
    // A failed lookup breaks out of this block; only a run in which all seven lookups succeed
    // returns from inside it.
    missingId: {
      id = R.id.updateBytes;
      TextView updateBytes = ViewBindings.findChildViewById(rootView, id);
      if (updateBytes == null) {
        break missingId;
      }

      id = R.id.updateNotes;
      TextView updateNotes = ViewBindings.findChildViewById(rootView, id);
      if (updateNotes == null) {
        break missingId;
      }

      id = R.id.updateNotificationPermission;
      TextView updateNotificationPermission = ViewBindings.findChildViewById(rootView, id);
      if (updateNotificationPermission == null) {
        break missingId;
      }

      id = R.id.updatePercent;
      TextView updatePercent = ViewBindings.findChildViewById(rootView, id);
      if (updatePercent == null) {
        break missingId;
      }

      id = R.id.updateProgress;
      ProgressBar updateProgress = ViewBindings.findChildViewById(rootView, id);
      if (updateProgress == null) {
        break missingId;
      }

      id = R.id.updateProgressPanel;
      LinearLayout updateProgressPanel = ViewBindings.findChildViewById(rootView, id);
      if (updateProgressPanel == null) {
        break missingId;
      }

      id = R.id.updateStatus;
      TextView updateStatus = ViewBindings.findChildViewById(rootView, id);
      if (updateStatus == null) {
        break missingId;
      }

      // The root is cast rather than looked up, so a root that is not a LinearLayout throws
      // ClassCastException here.
      return new DialogAppUpdateBinding((LinearLayout) rootView, updateBytes, updateNotes,
          updateNotificationPermission, updatePercent, updateProgress, updateProgressPanel,
          updateStatus);
    }
    // The message uses the id's package:type/entry name; for example, a missing updatePercent ends
    // it with "<package>:id/updatePercent", and updateProgress and the ids after it are never
    // tried.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
