/*
 * Binds the activity_person_profile layout to an object that holds each of its views in a public
 * final field, so callers look each one up only once. inflate builds the view tree and hands it to
 * bind, and bind can also be called on a tree inflated elsewhere. bind checks the ids one by one
 * in field-name order and builds the binding through the private constructor only when all are
 * present; otherwise it throws a NullPointerException naming the first absent id. The root is not
 * looked up but cast, and it serves as both getRoot and profileRoot.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

public final class ActivityPersonProfileBinding implements ViewBinding {
  /**
   * Same reference as profileRoot, since bind hands the root view to both parameters.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView avatarText;

  @NonNull
  public final TextView backButton;

  @NonNull
  public final ImageView dateCell;

  @NonNull
  public final LinearLayout detailError;

  @NonNull
  public final LinearLayout detailLoading;

  @NonNull
  public final TextView detailRetry;

  @NonNull
  public final ScrollView detailScroll;

  @NonNull
  public final TextView headerTitle;

  @NonNull
  public final ImageButton memoryCell;

  @NonNull
  public final LinearLayout memoryList;

  @NonNull
  public final LinearLayout memorySectionHead;

  @NonNull
  public final TextView metaText;

  @NonNull
  public final ImageView moreButton;

  @NonNull
  public final TextView nameText;

  @NonNull
  public final TextView pendingBadge;

  @NonNull
  public final TextView pendingHead;

  @NonNull
  public final LinearLayout pendingList;

  @NonNull
  public final LinearLayout personCycle;

  @NonNull
  public final TextView personCyclePrediction;

  @NonNull
  public final TextView primaryCell;

  @NonNull
  public final FrameLayout profileContentHost;

  @NonNull
  public final LinearLayout profileFields;

  @NonNull
  public final LinearLayout profileRoot;

  @NonNull
  public final TextView profileSectionHead;

  @NonNull
  public final TextView relatedHead;

  @NonNull
  public final LinearLayout specialDateList;

  /**
   * Reachable only from bind, which calls it after every lookup returned a view. No field of a
   * constructed binding can hold null.
   */
  private ActivityPersonProfileBinding(@NonNull LinearLayout rootView,
      @NonNull TextView avatarText, @NonNull TextView backButton, @NonNull ImageView dateCell,
      @NonNull LinearLayout detailError, @NonNull LinearLayout detailLoading,
      @NonNull TextView detailRetry, @NonNull ScrollView detailScroll,
      @NonNull TextView headerTitle, @NonNull ImageButton memoryCell,
      @NonNull LinearLayout memoryList, @NonNull LinearLayout memorySectionHead,
      @NonNull TextView metaText, @NonNull ImageView moreButton, @NonNull TextView nameText,
      @NonNull TextView pendingBadge, @NonNull TextView pendingHead,
      @NonNull LinearLayout pendingList, @NonNull LinearLayout personCycle,
      @NonNull TextView personCyclePrediction, @NonNull TextView primaryCell,
      @NonNull FrameLayout profileContentHost, @NonNull LinearLayout profileFields,
      @NonNull LinearLayout profileRoot, @NonNull TextView profileSectionHead,
      @NonNull TextView relatedHead, @NonNull LinearLayout specialDateList) {
    this.rootView = rootView;
    this.avatarText = avatarText;
    this.backButton = backButton;
    this.dateCell = dateCell;
    this.detailError = detailError;
    this.detailLoading = detailLoading;
    this.detailRetry = detailRetry;
    this.detailScroll = detailScroll;
    this.headerTitle = headerTitle;
    this.memoryCell = memoryCell;
    this.memoryList = memoryList;
    this.memorySectionHead = memorySectionHead;
    this.metaText = metaText;
    this.moreButton = moreButton;
    this.nameText = nameText;
    this.pendingBadge = pendingBadge;
    this.pendingHead = pendingHead;
    this.pendingList = pendingList;
    this.personCycle = personCycle;
    this.personCyclePrediction = personCyclePrediction;
    this.primaryCell = primaryCell;
    this.profileContentHost = profileContentHost;
    this.profileFields = profileFields;
    this.profileRoot = profileRoot;
    this.profileSectionHead = profileSectionHead;
    this.relatedHead = relatedHead;
    this.specialDateList = specialDateList;
  }

  /**
   * Returns the root that bind received, cast to LinearLayout.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPersonProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for inflating with no parent and no attachment. The caller decides where the
    // returned root goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPersonProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater derive layout params from it
    // without adding the view. The addView call below does the attaching, and it needs a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_person_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Whether freshly inflated or supplied by the caller, the tree goes through the same checks in
    // bind.
    return bind(root);
  }

  @NonNull
  public static ActivityPersonProfileBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.avatarText;
      // The declared type is applied at this assignment. The layout's avatarText view must be a
      // TextView or a subclass of it, or this line throws ClassCastException.
      TextView avatarText = ViewBindings.findChildViewById(rootView, id);
      if (avatarText == null) {
        break missingId;
      }

      id = R.id.backButton;
      // Typed as TextView despite the name, so the layout's element must be a TextView subclass; a
      // Button, which extends TextView, would also pass.
      TextView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.dateCell;
      // dateCell is declared as ImageView, while memoryCell below is an ImageButton. An
      // ImageButton element in the layout would satisfy either field, since ImageButton extends
      // ImageView.
      ImageView dateCell = ViewBindings.findChildViewById(rootView, id);
      if (dateCell == null) {
        break missingId;
      }

      id = R.id.detailError;
      LinearLayout detailError = ViewBindings.findChildViewById(rootView, id);
      if (detailError == null) {
        break missingId;
      }

      id = R.id.detailLoading;
      LinearLayout detailLoading = ViewBindings.findChildViewById(rootView, id);
      if (detailLoading == null) {
        break missingId;
      }

      id = R.id.detailRetry;
      TextView detailRetry = ViewBindings.findChildViewById(rootView, id);
      if (detailRetry == null) {
        break missingId;
      }

      id = R.id.detailScroll;
      // A missing detailScroll stops the block here. Later ids such as headerTitle are not
      // examined, so only this id appears in the exception.
      ScrollView detailScroll = ViewBindings.findChildViewById(rootView, id);
      if (detailScroll == null) {
        break missingId;
      }

      id = R.id.headerTitle;
      TextView headerTitle = ViewBindings.findChildViewById(rootView, id);
      if (headerTitle == null) {
        break missingId;
      }

      id = R.id.memoryCell;
      ImageButton memoryCell = ViewBindings.findChildViewById(rootView, id);
      if (memoryCell == null) {
        break missingId;
      }

      id = R.id.memoryList;
      LinearLayout memoryList = ViewBindings.findChildViewById(rootView, id);
      if (memoryList == null) {
        break missingId;
      }

      id = R.id.memorySectionHead;
      LinearLayout memorySectionHead = ViewBindings.findChildViewById(rootView, id);
      if (memorySectionHead == null) {
        break missingId;
      }

      id = R.id.metaText;
      TextView metaText = ViewBindings.findChildViewById(rootView, id);
      if (metaText == null) {
        break missingId;
      }

      id = R.id.moreButton;
      ImageView moreButton = ViewBindings.findChildViewById(rootView, id);
      if (moreButton == null) {
        break missingId;
      }

      id = R.id.nameText;
      TextView nameText = ViewBindings.findChildViewById(rootView, id);
      if (nameText == null) {
        break missingId;
      }

      id = R.id.pendingBadge;
      TextView pendingBadge = ViewBindings.findChildViewById(rootView, id);
      if (pendingBadge == null) {
        break missingId;
      }

      id = R.id.pendingHead;
      TextView pendingHead = ViewBindings.findChildViewById(rootView, id);
      if (pendingHead == null) {
        break missingId;
      }

      id = R.id.pendingList;
      LinearLayout pendingList = ViewBindings.findChildViewById(rootView, id);
      if (pendingList == null) {
        break missingId;
      }

      id = R.id.personCycle;
      LinearLayout personCycle = ViewBindings.findChildViewById(rootView, id);
      if (personCycle == null) {
        break missingId;
      }

      id = R.id.personCyclePrediction;
      // The lookup searches under the root, so a view with this id placed in another layout does
      // not count.
      TextView personCyclePrediction = ViewBindings.findChildViewById(rootView, id);
      if (personCyclePrediction == null) {
        break missingId;
      }

      id = R.id.primaryCell;
      TextView primaryCell = ViewBindings.findChildViewById(rootView, id);
      if (primaryCell == null) {
        break missingId;
      }

      id = R.id.profileContentHost;
      // Typed FrameLayout. Any FrameLayout subclass in the layout, ScrollView among them, would
      // also pass the cast.
      FrameLayout profileContentHost = ViewBindings.findChildViewById(rootView, id);
      if (profileContentHost == null) {
        break missingId;
      }

      id = R.id.profileFields;
      LinearLayout profileFields = ViewBindings.findChildViewById(rootView, id);
      if (profileFields == null) {
        break missingId;
      }

      // profileRoot needs no id lookup because it is the root itself. The cast is reached only
      // after all earlier lookups succeed, so a non-LinearLayout root with a missing avatarText
      // reports the missing view rather than a ClassCastException.
      LinearLayout profileRoot = (LinearLayout) rootView;

      id = R.id.profileSectionHead;
      TextView profileSectionHead = ViewBindings.findChildViewById(rootView, id);
      if (profileSectionHead == null) {
        break missingId;
      }

      id = R.id.relatedHead;
      TextView relatedHead = ViewBindings.findChildViewById(rootView, id);
      if (relatedHead == null) {
        break missingId;
      }

      id = R.id.specialDateList;
      // Last lookup in the block. Reaching the return below proves that all ids resolved.
      LinearLayout specialDateList = ViewBindings.findChildViewById(rootView, id);
      if (specialDateList == null) {
        break missingId;
      }

      // The first argument casts rootView again; it and profileRoot are the same object.
      return new ActivityPersonProfileBinding((LinearLayout) rootView, avatarText, backButton,
          dateCell, detailError, detailLoading, detailRetry, detailScroll, headerTitle, memoryCell,
          memoryList, memorySectionHead, metaText, moreButton, nameText, pendingBadge, pendingHead,
          pendingList, personCycle, personCyclePrediction, primaryCell, profileContentHost,
          profileFields, profileRoot, profileSectionHead, relatedHead, specialDateList);
    }
    // Converts the int id into a qualified resource name such as package:id/pendingBadge. That
    // gives the exception message a readable id.
    String missingId = rootView.getResources().getResourceName(id);
    // Uses NullPointerException for a missing view, so callers that catch other exception types
    // will not intercept it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
