/*
 * Connects the activity_person_review layout to a class whose public final fields refer to its
 * views. That covers the text inputs, the value labels, the tappable rows and the voice controls.
 * A caller obtains an instance from inflate or bind, and all inflate variants funnel into bind.
 * bind looks up each id below the root in alphabetical field order and either returns a complete
 * binding or throws for the first id it cannot find. The root LinearLayout is stored once as
 * rootView and again as reviewRoot.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

public final class ActivityPersonReviewBinding implements ViewBinding {
  /**
   * Refers to the same view as reviewRoot, because bind passes the root into both slots.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText aliasInput;

  @NonNull
  public final LinearLayout birthdayButton;

  @NonNull
  public final TextView birthdayValue;

  @NonNull
  public final ImageButton cancelButton;

  @NonNull
  public final ImageButton confirmButton;

  /**
   * Declared as plain View, so whatever class the layout uses for contactDivider passes the cast
   * in bind. Only its absence can fail.
   */
  @NonNull
  public final View contactDivider;

  @NonNull
  public final LinearLayout extraDetailsFields;

  @NonNull
  public final TextView extraDetailsToggle;

  @NonNull
  public final LinearLayout lunarButton;

  @NonNull
  public final TextView lunarValue;

  @NonNull
  public final EditText nameInput;

  @NonNull
  public final LinearLayout noContactButton;

  @NonNull
  public final TextView noContactValue;

  @NonNull
  public final EditText personNotesInput;

  @NonNull
  public final EditText preferencesInput;

  @NonNull
  public final LinearLayout relationshipButton;

  @NonNull
  public final TextView relationshipValue;

  @NonNull
  public final TextView retrySpeechButton;

  @NonNull
  public final LinearLayout reviewRoot;

  @NonNull
  public final TextView reviewStatus;

  @NonNull
  public final TextView reviewTitle;

  @NonNull
  public final TextView spokenPreview;

  @NonNull
  public final EditText taboosInput;

  @NonNull
  public final LinearLayout voiceBar;

  @NonNull
  public final TextView voiceButton;

  /**
   * Private, so only bind creates instances, and only once all views have been found. That
   * guarantees the NonNull fields are never null.
   */
  private ActivityPersonReviewBinding(@NonNull LinearLayout rootView,
      @NonNull EditText aliasInput, @NonNull LinearLayout birthdayButton,
      @NonNull TextView birthdayValue, @NonNull ImageButton cancelButton,
      @NonNull ImageButton confirmButton, @NonNull View contactDivider,
      @NonNull LinearLayout extraDetailsFields, @NonNull TextView extraDetailsToggle,
      @NonNull LinearLayout lunarButton, @NonNull TextView lunarValue, @NonNull EditText nameInput,
      @NonNull LinearLayout noContactButton, @NonNull TextView noContactValue,
      @NonNull EditText personNotesInput, @NonNull EditText preferencesInput,
      @NonNull LinearLayout relationshipButton, @NonNull TextView relationshipValue,
      @NonNull TextView retrySpeechButton, @NonNull LinearLayout reviewRoot,
      @NonNull TextView reviewStatus, @NonNull TextView reviewTitle, @NonNull TextView spokenPreview,
      @NonNull EditText taboosInput, @NonNull LinearLayout voiceBar,
      @NonNull TextView voiceButton) {
    this.rootView = rootView;
    this.aliasInput = aliasInput;
    this.birthdayButton = birthdayButton;
    this.birthdayValue = birthdayValue;
    this.cancelButton = cancelButton;
    this.confirmButton = confirmButton;
    this.contactDivider = contactDivider;
    this.extraDetailsFields = extraDetailsFields;
    this.extraDetailsToggle = extraDetailsToggle;
    this.lunarButton = lunarButton;
    this.lunarValue = lunarValue;
    this.nameInput = nameInput;
    this.noContactButton = noContactButton;
    this.noContactValue = noContactValue;
    this.personNotesInput = personNotesInput;
    this.preferencesInput = preferencesInput;
    this.relationshipButton = relationshipButton;
    this.relationshipValue = relationshipValue;
    this.retrySpeechButton = retrySpeechButton;
    this.reviewRoot = reviewRoot;
    this.reviewStatus = reviewStatus;
    this.reviewTitle = reviewTitle;
    this.spokenPreview = spokenPreview;
    this.taboosInput = taboosInput;
    this.voiceBar = voiceBar;
    this.voiceButton = voiceButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPersonReviewBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent false. The root stays detached until the
    // caller adds it to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPersonReviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater uses parent only to compute layout params here, since attach is always false.
    // When attachToParent is true the view is added afterwards with addView, and parent must then
    // be non-null.
    View root = inflater.inflate(R.layout.activity_person_review, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // All construction goes through bind, so the missing-view check runs for freshly inflated
    // trees too.
    return bind(root);
  }

  @NonNull
  public static ActivityPersonReviewBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.aliasInput;
      // The cast to EditText happens at this assignment. A plain TextView carrying this id would
      // throw ClassCastException, while an EditText subclass would pass.
      EditText aliasInput = ViewBindings.findChildViewById(rootView, id);
      if (aliasInput == null) {
        break missingId;
      }

      id = R.id.birthdayButton;
      // Typed LinearLayout although named as a button. The layout element must be a LinearLayout
      // or a subclass for this assignment to succeed.
      LinearLayout birthdayButton = ViewBindings.findChildViewById(rootView, id);
      if (birthdayButton == null) {
        break missingId;
      }

      id = R.id.birthdayValue;
      TextView birthdayValue = ViewBindings.findChildViewById(rootView, id);
      if (birthdayValue == null) {
        break missingId;
      }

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

      id = R.id.contactDivider;
      View contactDivider = ViewBindings.findChildViewById(rootView, id);
      if (contactDivider == null) {
        break missingId;
      }

      id = R.id.extraDetailsFields;
      LinearLayout extraDetailsFields = ViewBindings.findChildViewById(rootView, id);
      if (extraDetailsFields == null) {
        break missingId;
      }

      id = R.id.extraDetailsToggle;
      TextView extraDetailsToggle = ViewBindings.findChildViewById(rootView, id);
      if (extraDetailsToggle == null) {
        break missingId;
      }

      id = R.id.lunarButton;
      LinearLayout lunarButton = ViewBindings.findChildViewById(rootView, id);
      if (lunarButton == null) {
        break missingId;
      }

      id = R.id.lunarValue;
      TextView lunarValue = ViewBindings.findChildViewById(rootView, id);
      if (lunarValue == null) {
        break missingId;
      }

      id = R.id.nameInput;
      // Lookups stop at the first null. If nameInput and taboosInput are both absent, the
      // exception names only nameInput, since it comes earlier in this sequence.
      EditText nameInput = ViewBindings.findChildViewById(rootView, id);
      if (nameInput == null) {
        break missingId;
      }

      id = R.id.noContactButton;
      LinearLayout noContactButton = ViewBindings.findChildViewById(rootView, id);
      if (noContactButton == null) {
        break missingId;
      }

      id = R.id.noContactValue;
      TextView noContactValue = ViewBindings.findChildViewById(rootView, id);
      if (noContactValue == null) {
        break missingId;
      }

      id = R.id.personNotesInput;
      EditText personNotesInput = ViewBindings.findChildViewById(rootView, id);
      if (personNotesInput == null) {
        break missingId;
      }

      id = R.id.preferencesInput;
      EditText preferencesInput = ViewBindings.findChildViewById(rootView, id);
      if (preferencesInput == null) {
        break missingId;
      }

      id = R.id.relationshipButton;
      LinearLayout relationshipButton = ViewBindings.findChildViewById(rootView, id);
      if (relationshipButton == null) {
        break missingId;
      }

      id = R.id.relationshipValue;
      TextView relationshipValue = ViewBindings.findChildViewById(rootView, id);
      if (relationshipValue == null) {
        break missingId;
      }

      id = R.id.retrySpeechButton;
      TextView retrySpeechButton = ViewBindings.findChildViewById(rootView, id);
      if (retrySpeechButton == null) {
        break missingId;
      }

      // reviewRoot is the root itself, taken by cast rather than lookup, so the root must be a
      // LinearLayout. This cast runs only after every lookup up to retrySpeechButton has
      // succeeded, so an earlier missing view is reported first.
      LinearLayout reviewRoot = (LinearLayout) rootView;

      id = R.id.reviewStatus;
      TextView reviewStatus = ViewBindings.findChildViewById(rootView, id);
      if (reviewStatus == null) {
        break missingId;
      }

      id = R.id.reviewTitle;
      TextView reviewTitle = ViewBindings.findChildViewById(rootView, id);
      if (reviewTitle == null) {
        break missingId;
      }

      id = R.id.spokenPreview;
      TextView spokenPreview = ViewBindings.findChildViewById(rootView, id);
      if (spokenPreview == null) {
        break missingId;
      }

      id = R.id.taboosInput;
      EditText taboosInput = ViewBindings.findChildViewById(rootView, id);
      if (taboosInput == null) {
        break missingId;
      }

      id = R.id.voiceBar;
      LinearLayout voiceBar = ViewBindings.findChildViewById(rootView, id);
      if (voiceBar == null) {
        break missingId;
      }

      id = R.id.voiceButton;
      // Typed TextView, so any TextView subclass in the layout, a Button for instance, satisfies
      // this field.
      TextView voiceButton = ViewBindings.findChildViewById(rootView, id);
      if (voiceButton == null) {
        break missingId;
      }

      // rootView is cast once more for the first argument, making getRoot and reviewRoot return
      // the same object.
      return new ActivityPersonReviewBinding((LinearLayout) rootView, aliasInput, birthdayButton,
          birthdayValue, cancelButton, confirmButton, contactDivider, extraDetailsFields,
          extraDetailsToggle, lunarButton, lunarValue, nameInput, noContactButton, noContactValue,
          personNotesInput, preferencesInput, relationshipButton, relationshipValue,
          retrySpeechButton, reviewRoot, reviewStatus, reviewTitle, spokenPreview, taboosInput,
          voiceBar, voiceButton);
    }
    // getResourceName maps the int id to a qualified name like package:id/voiceBar, which makes
    // the error message identify the view.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is a NullPointerException carrying the missing id's name. No partially filled
    // binding is ever returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
