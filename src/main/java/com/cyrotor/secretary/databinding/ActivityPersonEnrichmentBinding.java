/*
 * Wraps the inflated activity_person_enrichment layout in one object whose public final fields
 * hold its views, so callers reach them without repeated lookups. Callers can inflate a fresh tree
 * or bind one they already have. Both paths end in bind, which resolves each id under the root,
 * builds the instance through the private constructor, and throws as soon as an id is absent. The
 * root LinearLayout is reachable both through getRoot and through enrichRoot.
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

public final class ActivityPersonEnrichmentBinding implements ViewBinding {
  /**
   * Holds the same object as enrichRoot, because bind passes the root view into both constructor
   * slots.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton cancelButton;

  @NonNull
  public final LinearLayout enrichRoot;

  @NonNull
  public final TextView enrichStatus;

  @NonNull
  public final LinearLayout enrichVoiceBar;

  @NonNull
  public final TextView enrichVoiceButton;

  @NonNull
  public final ImageButton headerSave;

  @NonNull
  public final TextView introText;

  @NonNull
  public final TextView personName;

  @NonNull
  public final LinearLayout questionList;

  @NonNull
  public final ProgressBar saveProgress;

  /**
   * Private, so the only way to get an instance is through bind after all lookups have succeeded.
   * That is what lets every field be final and NonNull.
   */
  private ActivityPersonEnrichmentBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton cancelButton, @NonNull LinearLayout enrichRoot,
      @NonNull TextView enrichStatus, @NonNull LinearLayout enrichVoiceBar,
      @NonNull TextView enrichVoiceButton, @NonNull ImageButton headerSave,
      @NonNull TextView introText, @NonNull TextView personName,
      @NonNull LinearLayout questionList, @NonNull ProgressBar saveProgress) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.enrichRoot = enrichRoot;
    this.enrichStatus = enrichStatus;
    this.enrichVoiceBar = enrichVoiceBar;
    this.enrichVoiceButton = enrichVoiceButton;
    this.headerSave = headerSave;
    this.introText = introText;
    this.personName = personName;
    this.questionList = questionList;
    this.saveProgress = saveProgress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent. The root gets no layout params from a container until the caller
   * attaches it somewhere.
   */
  @NonNull
  public static ActivityPersonEnrichmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPersonEnrichmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is still passed so the inflater can build layout params for the root. Attaching
    // is always left false here and done by addView below instead, so parent must be non-null
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_person_enrichment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPersonEnrichmentBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.cancelButton;
      // The generic result is cast to ImageButton at this assignment. A view with this id but an
      // unrelated class therefore throws ClassCastException rather than counting as missing.
      ImageButton cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      // enrichRoot takes the root itself with no lookup, so bind needs a LinearLayout root. This
      // cast runs only after cancelButton was found, so a missing cancelButton is reported before
      // a wrong root class.
      LinearLayout enrichRoot = (LinearLayout) rootView;

      id = R.id.enrichStatus;
      TextView enrichStatus = ViewBindings.findChildViewById(rootView, id);
      if (enrichStatus == null) {
        break missingId;
      }

      id = R.id.enrichVoiceBar;
      LinearLayout enrichVoiceBar = ViewBindings.findChildViewById(rootView, id);
      if (enrichVoiceBar == null) {
        break missingId;
      }

      id = R.id.enrichVoiceButton;
      TextView enrichVoiceButton = ViewBindings.findChildViewById(rootView, id);
      if (enrichVoiceButton == null) {
        break missingId;
      }

      id = R.id.headerSave;
      ImageButton headerSave = ViewBindings.findChildViewById(rootView, id);
      if (headerSave == null) {
        break missingId;
      }

      id = R.id.introText;
      TextView introText = ViewBindings.findChildViewById(rootView, id);
      if (introText == null) {
        break missingId;
      }

      id = R.id.personName;
      TextView personName = ViewBindings.findChildViewById(rootView, id);
      if (personName == null) {
        break missingId;
      }

      id = R.id.questionList;
      LinearLayout questionList = ViewBindings.findChildViewById(rootView, id);
      if (questionList == null) {
        break missingId;
      }

      id = R.id.saveProgress;
      ProgressBar saveProgress = ViewBindings.findChildViewById(rootView, id);
      if (saveProgress == null) {
        break missingId;
      }

      // The root is cast again for the rootView slot. getRoot and enrichRoot therefore return the
      // identical view.
      return new ActivityPersonEnrichmentBinding((LinearLayout) rootView, cancelButton, enrichRoot,
          enrichStatus, enrichVoiceBar, enrichVoiceButton, headerSave, introText, personName,
          questionList, saveProgress);
    }
    // Turns the int id into a readable name of the form package:id/entry. If enrichStatus and
    // questionList are both absent, only enrichStatus is named, because it is checked first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
