/*
 * Gives typed access to the views of the activity_matter_review layout. Both inflate overloads
 * build the view tree and pass it to bind. bind looks up every required child by ID and only then
 * calls the private constructor, so each instance has every field set. If the layout lacks any
 * required ID, bind throws rather than returning a partial binding.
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

public final class ActivityMatterReviewBinding implements ViewBinding {
  /**
   * Stays private and is exposed through getRoot. bind passes the same cast root here and to
   * reviewRoot, so both fields refer to one object.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton cancelButton;

  @NonNull
  public final ImageButton confirmButton;

  @NonNull
  public final EditText goalInput;

  /**
   * This is not a child lookup: bind fills it with the root view itself.
   */
  @NonNull
  public final LinearLayout reviewRoot;

  @NonNull
  public final TextView reviewTitle;

  @NonNull
  public final ProgressBar saveProgress;

  @NonNull
  public final EditText titleInput;

  @NonNull
  public final LinearLayout voiceBar;

  @NonNull
  public final TextView voiceButton;

  /**
   * Private, so instances come only from bind, after every argument has been found.
   */
  private ActivityMatterReviewBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton cancelButton, @NonNull ImageButton confirmButton,
      @NonNull EditText goalInput, @NonNull LinearLayout reviewRoot,
      @NonNull TextView reviewTitle, @NonNull ProgressBar saveProgress,
      @NonNull EditText titleInput, @NonNull LinearLayout voiceBar,
      @NonNull TextView voiceButton) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.confirmButton = confirmButton;
    this.goalInput = goalInput;
    this.reviewRoot = reviewRoot;
    this.reviewTitle = reviewTitle;
    this.saveProgress = saveProgress;
    this.titleInput = titleInput;
    this.voiceBar = voiceBar;
    this.voiceButton = voiceButton;
  }

  /**
   * The return type is LinearLayout because bind has already cast the root to that type.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and does not attach. The caller must place the root, for example with
   * setContentView.
   */
  @NonNull
  public static ActivityMatterReviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false, because the attach step calls addView on
   * it.
   */
  @NonNull
  public static ActivityMatterReviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here still lets parent supply layout parameters for the root. It also keeps
    // the returned view the layout's own root rather than the parent, while attaching is left to
    // the step below.
    View root = inflater.inflate(R.layout.activity_matter_review, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks the required children in a fixed order and stops at the first one missing. If
   * saveProgress and voiceBar were both absent, only saveProgress would be reported. rootView must
   * be a LinearLayout, or the casts throw ClassCastException.
   */
  @NonNull
  public static ActivityMatterReviewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A break leaves this labeled block before the return, so every failed lookup reaches one
    // shared error path.
    missingId: {
      // id is set before each lookup so that, after a break, it still holds the ID that was not
      // found.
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

      id = R.id.goalInput;
      EditText goalInput = ViewBindings.findChildViewById(rootView, id);
      if (goalInput == null) {
        break missingId;
      }

      // findChildViewById searches only below rootView, so the root's own view is obtained by
      // casting rather than by lookup.
      LinearLayout reviewRoot = (LinearLayout) rootView;

      id = R.id.reviewTitle;
      TextView reviewTitle = ViewBindings.findChildViewById(rootView, id);
      if (reviewTitle == null) {
        break missingId;
      }

      id = R.id.saveProgress;
      ProgressBar saveProgress = ViewBindings.findChildViewById(rootView, id);
      if (saveProgress == null) {
        break missingId;
      }

      id = R.id.titleInput;
      EditText titleInput = ViewBindings.findChildViewById(rootView, id);
      if (titleInput == null) {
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

      return new ActivityMatterReviewBinding((LinearLayout) rootView, cancelButton, confirmButton,
          goalInput, reviewRoot, reviewTitle, saveProgress, titleInput, voiceBar, voiceButton);
    }
    // Converts the failed integer ID into its resource name. For example, when the voiceBar lookup
    // breaks, the message reads "Missing required view with ID:
    // com.cyrotor.secretary:id/voiceBar".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
