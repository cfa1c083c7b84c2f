/*
 * Binds the activity_matter_detail layout, the largest of these layouts, exposing thirty views as
 * final fields and the root through getRoot. Inflating goes through the two inflate overloads,
 * which always end in bind. bind performs twenty-nine ID lookups in alphabetical order of the
 * names and takes the root itself as detailRoot. It either returns a fully populated binding or
 * throws a NullPointerException for the first ID it could not find. Callers that inflate elsewhere
 * can call bind directly on any root built from this layout.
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

public final class ActivityMatterDetailBinding implements ViewBinding {
  /**
   * Root of the bound hierarchy. The public detailRoot field references the same object.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView actionHead;

  @NonNull
  public final LinearLayout actionList;

  @NonNull
  public final TextView backButton;

  @NonNull
  public final FrameLayout detailContentHost;

  @NonNull
  public final LinearLayout detailError;

  @NonNull
  public final LinearLayout detailLoading;

  @NonNull
  public final TextView detailRetry;

  /**
   * Not searched for by ID. bind assigns the cast root view, so it equals getRoot() and can be
   * used wherever that root is needed as a LinearLayout.
   */
  @NonNull
  public final LinearLayout detailRoot;

  @NonNull
  public final ScrollView detailScroll;

  @NonNull
  public final TextView focusHead;

  @NonNull
  public final TextView focusText;

  @NonNull
  public final TextView goalText;

  @NonNull
  public final TextView metaText;

  @NonNull
  public final ImageButton moreButton;

  @NonNull
  public final LinearLayout nextCard;

  @NonNull
  public final ImageView nextChevron;

  @NonNull
  public final TextView nextHead;

  @NonNull
  public final TextView nextMeta;

  @NonNull
  public final LinearLayout nextRow;

  @NonNull
  public final TextView nextText;

  @NonNull
  public final LinearLayout pendingCard;

  @NonNull
  public final TextView pendingHead;

  @NonNull
  public final TextView pendingText;

  @NonNull
  public final TextView planCell;

  @NonNull
  public final TextView progressHead;

  @NonNull
  public final TextView referenceHead;

  @NonNull
  public final LinearLayout referenceList;

  @NonNull
  public final LinearLayout summaryCard;

  @NonNull
  public final LinearLayout timelineList;

  @NonNull
  public final TextView titleText;

  /**
   * Private, with thirty-one parameters in the order bind supplies them. Because the parameters
   * share few types, a reordering mistake between two views of the same type, such as two
   * TextViews, compiles silently, so bind's argument list must match this signature position by
   * position.
   */
  private ActivityMatterDetailBinding(@NonNull LinearLayout rootView, @NonNull TextView actionHead,
      @NonNull LinearLayout actionList, @NonNull TextView backButton,
      @NonNull FrameLayout detailContentHost, @NonNull LinearLayout detailError,
      @NonNull LinearLayout detailLoading, @NonNull TextView detailRetry,
      @NonNull LinearLayout detailRoot, @NonNull ScrollView detailScroll,
      @NonNull TextView focusHead, @NonNull TextView focusText, @NonNull TextView goalText,
      @NonNull TextView metaText, @NonNull ImageButton moreButton, @NonNull LinearLayout nextCard,
      @NonNull ImageView nextChevron, @NonNull TextView nextHead, @NonNull TextView nextMeta,
      @NonNull LinearLayout nextRow, @NonNull TextView nextText, @NonNull LinearLayout pendingCard,
      @NonNull TextView pendingHead, @NonNull TextView pendingText, @NonNull TextView planCell,
      @NonNull TextView progressHead, @NonNull TextView referenceHead,
      @NonNull LinearLayout referenceList, @NonNull LinearLayout summaryCard,
      @NonNull LinearLayout timelineList, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.actionHead = actionHead;
    this.actionList = actionList;
    this.backButton = backButton;
    this.detailContentHost = detailContentHost;
    this.detailError = detailError;
    this.detailLoading = detailLoading;
    this.detailRetry = detailRetry;
    this.detailRoot = detailRoot;
    this.detailScroll = detailScroll;
    this.focusHead = focusHead;
    this.focusText = focusText;
    this.goalText = goalText;
    this.metaText = metaText;
    this.moreButton = moreButton;
    this.nextCard = nextCard;
    this.nextChevron = nextChevron;
    this.nextHead = nextHead;
    this.nextMeta = nextMeta;
    this.nextRow = nextRow;
    this.nextText = nextText;
    this.pendingCard = pendingCard;
    this.pendingHead = pendingHead;
    this.pendingText = pendingText;
    this.planCell = planCell;
    this.progressHead = progressHead;
    this.referenceHead = referenceHead;
    this.referenceList = referenceList;
    this.summaryCard = summaryCard;
    this.timelineList = timelineList;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the exact view passed to bind. Every field is a descendant of it, apart from
    // detailRoot, which is this root itself.
    return rootView;
  }

  @NonNull
  public static ActivityMatterDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no container LayoutParams and stays detached until the
    // caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMatterDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates without attaching, so the return value is the layout's own root, not the
    // parent. That keeps bind operating on the right view whether or not attachToParent is set.
    View root = inflater.inflate(R.layout.activity_matter_detail, parent, false);
    // Requires a non-null parent when attachToParent is true, since addView is called on parent
    // without a null check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMatterDetailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups search below rootView at any depth, so views inside nested containers are found as
    // well. Each assignment to id comes before its lookup, so a break leaves id naming the view
    // that was missing. For example, if nextRow is absent, the eighteen views before it were
    // found, id is R.id.nextRow, and the final ten lookups are never run.
    missingId: {
      id = R.id.actionHead;
      TextView actionHead = ViewBindings.findChildViewById(rootView, id);
      if (actionHead == null) {
        break missingId;
      }

      id = R.id.actionList;
      LinearLayout actionList = ViewBindings.findChildViewById(rootView, id);
      if (actionList == null) {
        break missingId;
      }

      id = R.id.backButton;
      TextView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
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

      // Sits at its alphabetical position among the lookups. The cast needs a LinearLayout root
      // and throws ClassCastException otherwise, provided the seven lookups before it all
      // succeeded.
      LinearLayout detailRoot = (LinearLayout) rootView;

      id = R.id.detailScroll;
      ScrollView detailScroll = ViewBindings.findChildViewById(rootView, id);
      if (detailScroll == null) {
        break missingId;
      }

      id = R.id.focusHead;
      TextView focusHead = ViewBindings.findChildViewById(rootView, id);
      if (focusHead == null) {
        break missingId;
      }

      id = R.id.focusText;
      TextView focusText = ViewBindings.findChildViewById(rootView, id);
      if (focusText == null) {
        break missingId;
      }

      id = R.id.goalText;
      TextView goalText = ViewBindings.findChildViewById(rootView, id);
      if (goalText == null) {
        break missingId;
      }

      id = R.id.metaText;
      TextView metaText = ViewBindings.findChildViewById(rootView, id);
      if (metaText == null) {
        break missingId;
      }

      id = R.id.moreButton;
      ImageButton moreButton = ViewBindings.findChildViewById(rootView, id);
      if (moreButton == null) {
        break missingId;
      }

      id = R.id.nextCard;
      LinearLayout nextCard = ViewBindings.findChildViewById(rootView, id);
      if (nextCard == null) {
        break missingId;
      }

      id = R.id.nextChevron;
      ImageView nextChevron = ViewBindings.findChildViewById(rootView, id);
      if (nextChevron == null) {
        break missingId;
      }

      id = R.id.nextHead;
      TextView nextHead = ViewBindings.findChildViewById(rootView, id);
      if (nextHead == null) {
        break missingId;
      }

      id = R.id.nextMeta;
      TextView nextMeta = ViewBindings.findChildViewById(rootView, id);
      if (nextMeta == null) {
        break missingId;
      }

      id = R.id.nextRow;
      LinearLayout nextRow = ViewBindings.findChildViewById(rootView, id);
      if (nextRow == null) {
        break missingId;
      }

      id = R.id.nextText;
      TextView nextText = ViewBindings.findChildViewById(rootView, id);
      if (nextText == null) {
        break missingId;
      }

      id = R.id.pendingCard;
      LinearLayout pendingCard = ViewBindings.findChildViewById(rootView, id);
      if (pendingCard == null) {
        break missingId;
      }

      id = R.id.pendingHead;
      TextView pendingHead = ViewBindings.findChildViewById(rootView, id);
      if (pendingHead == null) {
        break missingId;
      }

      id = R.id.pendingText;
      TextView pendingText = ViewBindings.findChildViewById(rootView, id);
      if (pendingText == null) {
        break missingId;
      }

      id = R.id.planCell;
      TextView planCell = ViewBindings.findChildViewById(rootView, id);
      if (planCell == null) {
        break missingId;
      }

      id = R.id.progressHead;
      TextView progressHead = ViewBindings.findChildViewById(rootView, id);
      if (progressHead == null) {
        break missingId;
      }

      id = R.id.referenceHead;
      TextView referenceHead = ViewBindings.findChildViewById(rootView, id);
      if (referenceHead == null) {
        break missingId;
      }

      id = R.id.referenceList;
      LinearLayout referenceList = ViewBindings.findChildViewById(rootView, id);
      if (referenceList == null) {
        break missingId;
      }

      id = R.id.summaryCard;
      LinearLayout summaryCard = ViewBindings.findChildViewById(rootView, id);
      if (summaryCard == null) {
        break missingId;
      }

      id = R.id.timelineList;
      LinearLayout timelineList = ViewBindings.findChildViewById(rootView, id);
      if (timelineList == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // Only reached after all twenty-nine lookups found their views. rootView is cast again so
      // the private field has the LinearLayout type that getRoot declares.
      return new ActivityMatterDetailBinding((LinearLayout) rootView, actionHead, actionList,
          backButton, detailContentHost, detailError, detailLoading, detailRetry, detailRoot,
          detailScroll, focusHead, focusText, goalText, metaText, moreButton, nextCard, nextChevron,
          nextHead, nextMeta, nextRow, nextText, pendingCard, pendingHead, pendingText, planCell,
          progressHead, referenceHead, referenceList, summaryCard, timelineList, titleText);
    }
    // The name has the form "package:id/entry", e.g. "com.cyrotor.secretary:id/timelineList", so the
    // message says which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    // Because the lookups stop at the first miss, a layout missing several IDs reports only the
    // one earliest in alphabetical order. Fixing that one and binding again will reveal the next.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
