/*
 * Gives typed, non-null references to the views of the activity_private_cycle_detail layout.
 * inflate builds the view tree from the layout resource and passes its root to bind. bind looks up
 * sixteen descendant views by id, takes the root itself as privateCycleDetailRoot, and hands
 * everything to the private constructor. A binding is returned only when every lookup succeeded,
 * so none of its final fields is ever null. rootView and privateCycleDetailRoot are the same
 * LinearLayout.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

public final class ActivityPrivateCycleDetailBinding implements ViewBinding {
  /**
   * Same object as privateCycleDetailRoot, returned by getRoot typed as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView backButton;

  /**
   * The view with this id must be an AppCompatCheckBox or a subclass at runtime, or bind fails
   * with ClassCastException.
   */
  @NonNull
  public final AppCompatCheckBox cycleDisplay;

  @NonNull
  public final TextView cycleNote;

  @NonNull
  public final FrameLayout detailContentHost;

  @NonNull
  public final LinearLayout detailError;

  @NonNull
  public final LinearLayout detailLoading;

  @NonNull
  public final TextView detailRetry;

  @NonNull
  public final ScrollView detailScroll;

  @NonNull
  public final TextView firstCycleRecord;

  @NonNull
  public final LinearLayout historyList;

  @NonNull
  public final TextView historyTitle;

  @NonNull
  public final ImageButton moreButton;

  @NonNull
  public final TextView pageTitle;

  @NonNull
  public final TextView privateCycleDetailErrorText;

  @NonNull
  public final LinearLayout privateCycleDetailRoot;

  @NonNull
  public final LinearLayout privateCycleEmpty;

  @NonNull
  public final ImageButton recordButton;

  /**
   * Private so that instances come only from bind, after all sixteen lookups and the root cast
   * have succeeded.
   */
  private ActivityPrivateCycleDetailBinding(@NonNull LinearLayout rootView,
      @NonNull TextView backButton, @NonNull AppCompatCheckBox cycleDisplay,
      @NonNull TextView cycleNote, @NonNull FrameLayout detailContentHost,
      @NonNull LinearLayout detailError, @NonNull LinearLayout detailLoading,
      @NonNull TextView detailRetry, @NonNull ScrollView detailScroll,
      @NonNull TextView firstCycleRecord, @NonNull LinearLayout historyList,
      @NonNull TextView historyTitle, @NonNull ImageButton moreButton,
      @NonNull TextView pageTitle, @NonNull TextView privateCycleDetailErrorText,
      @NonNull LinearLayout privateCycleDetailRoot, @NonNull LinearLayout privateCycleEmpty,
      @NonNull ImageButton recordButton) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.cycleDisplay = cycleDisplay;
    this.cycleNote = cycleNote;
    this.detailContentHost = detailContentHost;
    this.detailError = detailError;
    this.detailLoading = detailLoading;
    this.detailRetry = detailRetry;
    this.detailScroll = detailScroll;
    this.firstCycleRecord = firstCycleRecord;
    this.historyList = historyList;
    this.historyTitle = historyTitle;
    this.moreButton = moreButton;
    this.pageTitle = pageTitle;
    this.privateCycleDetailErrorText = privateCycleDetailErrorText;
    this.privateCycleDetailRoot = privateCycleDetailRoot;
    this.privateCycleEmpty = privateCycleEmpty;
    this.recordButton = recordButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPrivateCycleDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached: the root gets no parent layout params, and the caller must add getRoot()
    // to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPrivateCycleDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never delegated to the inflater, since it would then return the parent and bind
    // would receive the wrong root. Passing parent still lets the root's layout_ attributes become
    // layout params.
    View root = inflater.inflate(R.layout.activity_private_cycle_detail, parent, false);
    // A true flag with a null parent throws a NullPointerException from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPrivateCycleDetailBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Lookups follow alphabetical order of id name. Because of this, the reported id is the
    // alphabetically first missing one, not the first in the layout.
    missingId: {
      id = R.id.backButton;
      TextView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.cycleDisplay;
      // findChildViewById is generic, so this assignment casts. A view that exists under this id
      // but has another class causes ClassCastException rather than the missing-view error below.
      AppCompatCheckBox cycleDisplay = ViewBindings.findChildViewById(rootView, id);
      if (cycleDisplay == null) {
        break missingId;
      }

      id = R.id.cycleNote;
      TextView cycleNote = ViewBindings.findChildViewById(rootView, id);
      if (cycleNote == null) {
        break missingId;
      }

      id = R.id.detailContentHost;
      FrameLayout detailContentHost = ViewBindings.findChildViewById(rootView, id);
      if (detailContentHost == null) {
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
      ScrollView detailScroll = ViewBindings.findChildViewById(rootView, id);
      if (detailScroll == null) {
        break missingId;
      }

      id = R.id.firstCycleRecord;
      TextView firstCycleRecord = ViewBindings.findChildViewById(rootView, id);
      if (firstCycleRecord == null) {
        break missingId;
      }

      id = R.id.historyList;
      LinearLayout historyList = ViewBindings.findChildViewById(rootView, id);
      if (historyList == null) {
        break missingId;
      }

      id = R.id.historyTitle;
      TextView historyTitle = ViewBindings.findChildViewById(rootView, id);
      if (historyTitle == null) {
        break missingId;
      }

      id = R.id.moreButton;
      // moreButton and recordButton are looked up as ImageButton while backButton is a TextView.
      // Swapping these view kinds in the layout breaks the cast here.
      ImageButton moreButton = ViewBindings.findChildViewById(rootView, id);
      if (moreButton == null) {
        break missingId;
      }

      id = R.id.pageTitle;
      TextView pageTitle = ViewBindings.findChildViewById(rootView, id);
      if (pageTitle == null) {
        break missingId;
      }

      id = R.id.privateCycleDetailErrorText;
      TextView privateCycleDetailErrorText = ViewBindings.findChildViewById(rootView, id);
      if (privateCycleDetailErrorText == null) {
        break missingId;
      }

      // The root cannot be found by findChildViewById, which only searches below it, so it is cast
      // directly. A root that is not a LinearLayout throws ClassCastException at this point.
      LinearLayout privateCycleDetailRoot = (LinearLayout) rootView;

      id = R.id.privateCycleEmpty;
      LinearLayout privateCycleEmpty = ViewBindings.findChildViewById(rootView, id);
      if (privateCycleEmpty == null) {
        break missingId;
      }

      id = R.id.recordButton;
      ImageButton recordButton = ViewBindings.findChildViewById(rootView, id);
      if (recordButton == null) {
        break missingId;
      }

      return new ActivityPrivateCycleDetailBinding((LinearLayout) rootView, backButton, cycleDisplay,
          cycleNote, detailContentHost, detailError, detailLoading, detailRetry, detailScroll,
          firstCycleRecord, historyList, historyTitle, moreButton, pageTitle,
          privateCycleDetailErrorText, privateCycleDetailRoot, privateCycleEmpty, recordButton);
    }
    // Only a break reaches here. For example, if detailLoading and recordButton are both absent,
    // detailLoading is checked first, so its resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
