/*
 * Gives typed access to the views of the activity_memory_review layout. Both inflate overloads
 * create the view tree and delegate to bind. bind finds each required child by ID and then calls
 * the private constructor, so each binding it returns has every field set. A layout missing any
 * required ID makes bind throw instead.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

public final class ActivityMemoryReviewBinding implements ViewBinding {
  /**
   * Private and returned by getRoot. It is the same object as reviewRoot, because bind passes the
   * cast root for both.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton cancelButton;

  @NonNull
  public final ImageButton confirmButton;

  @NonNull
  public final EditText memoryInput;

  /**
   * Set from the root view itself rather than found as a child.
   */
  @NonNull
  public final LinearLayout reviewRoot;

  @NonNull
  public final ProgressBar saveProgress;

  @NonNull
  public final TextView targetName;

  @NonNull
  public final LinearLayout voiceBar;

  @NonNull
  public final TextView voiceButton;

  /**
   * Private, so bind is the only route to an instance, and it calls this only after every lookup
   * succeeds.
   */
  private ActivityMemoryReviewBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton cancelButton, @NonNull ImageButton confirmButton,
      @NonNull EditText memoryInput, @NonNull LinearLayout reviewRoot,
      @NonNull ProgressBar saveProgress, @NonNull TextView targetName,
      @NonNull LinearLayout voiceBar, @NonNull TextView voiceButton) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.confirmButton = confirmButton;
    this.memoryInput = memoryInput;
    this.reviewRoot = reviewRoot;
    this.saveProgress = saveProgress;
    this.targetName = targetName;
    this.voiceBar = voiceBar;
    this.voiceButton = voiceButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Uses no parent and no attach, leaving the caller to place the returned root.
   */
  @NonNull
  public static ActivityMemoryReviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * If attachToParent is true, parent must be non-null, because it receives addView.
   */
  @NonNull
  public static ActivityMemoryReviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // inflate is told not to attach, so it returns the layout root and not parent. parent, when
    // present, still gives the root its layout parameters.
    View root = inflater.inflate(R.layout.activity_memory_review, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Runs the lookups in a fixed order and stops at the first failure. If memoryInput and
   * targetName were both missing, only memoryInput would be named. The root must be a
   * LinearLayout, or the casts throw ClassCastException.
   */
  @NonNull
  public static ActivityMemoryReviewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each break jumps past the return to the error path after this labeled block.
    missingId: {
      // id is updated before every lookup so that after a break it still identifies the missing
      // view.
      id = R.id.cancelButton;
      ImageButton cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.confirmButton;
      ImageButton confirmButton = ViewBindings.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      id = R.id.memoryInput;
      EditText memoryInput = ViewBindings.findChildViewById(rootView, id);
      if (memoryInput == null) {
        break missingId;
      }

      // findChildViewById does not match rootView itself, so the root's own view is taken by a
      // cast.
      LinearLayout reviewRoot = (LinearLayout) rootView;

      id = R.id.saveProgress;
      ProgressBar saveProgress = ViewBindings.findChildViewById(rootView, id);
      if (saveProgress == null) {
        break missingId;
      }

      id = R.id.targetName;
      TextView targetName = ViewBindings.findChildViewById(rootView, id);
      if (targetName == null) {
        break missingId;
      }

      id = R.id.voiceBar;
      LinearLayout voiceBar = ViewBindings.findChildViewById(rootView, id);
      if (voiceBar == null) {
        break missingId;
      }

      id = R.id.voiceButton;
      TextView voiceButton = ViewBindings.findChildViewById(rootView, id);
      if (voiceButton == null) {
        break missingId;
      }

      return new ActivityMemoryReviewBinding((LinearLayout) rootView, cancelButton, confirmButton,
          memoryInput, reviewRoot, saveProgress, targetName, voiceBar, voiceButton);
    }
    // Reports the failed ID by resource name. For example, a missing targetName gives "Missing
    // required view with ID: com.cyrotor.secretary:id/targetName".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
