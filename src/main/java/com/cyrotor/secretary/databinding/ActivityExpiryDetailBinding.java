/*
 * Gives the expiry detail screen typed, final references to its header, scroll content, text
 * cells, dividers, action buttons and loading and error containers. Both inflate methods inflate
 * the layout and pass its root to bind, which also serves callers that hold an already inflated
 * root. bind looks up every required view in alphabetical id order. It names the first absent view
 * in a NullPointerException; otherwise it hands all the views to the private constructor, so a
 * returned binding has each field filled.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.ui.DetailActionButton;
import com.cyrotor.secretary.ui.DetailSecretaryActionBar;

/**
 * Each field is final and assigned once, so one binding belongs to one inflated tree; inflating
 * the layout again needs a new binding.
 */
public final class ActivityExpiryDetailBinding implements ViewBinding {
  /**
   * Returned by getRoot. It holds the same object as detailRoot, because bind fills both from the
   * view it was given.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout actionBlock;

  @NonNull
  public final DetailSecretaryActionBar actionRow;

  @NonNull
  public final TextView backButton;

  @NonNull
  public final TextView cancelCell;

  @NonNull
  public final LinearLayout contentCard;

  @NonNull
  public final LinearLayout detailError;

  @NonNull
  public final LinearLayout detailLoading;

  @NonNull
  public final TextView detailRetry;

  @NonNull
  public final LinearLayout detailRoot;

  @NonNull
  public final ScrollView detailScroll;

  @NonNull
  public final TextView detailText;

  @NonNull
  public final TextView draftCell;

  /**
   * Typed as a plain View, so callers get only View methods on it. bind still requires it to
   * exist, as it does extraDivider.
   */
  @NonNull
  public final View draftDivider;

  @NonNull
  public final TextView evidenceHead;

  /**
   * Typed as the app's DetailActionButton. The assignment in bind checks that type, so the layout
   * must declare that class under this id; the same holds for expiryRenewAction and actionRow.
   */
  @NonNull
  public final DetailActionButton expiryEditAction;

  @NonNull
  public final DetailActionButton expiryRenewAction;

  @NonNull
  public final TextView extraCell;

  @NonNull
  public final View extraDivider;

  @NonNull
  public final LinearLayout headerActions;

  @NonNull
  public final ImageView headerEdit;

  @NonNull
  public final TextView headerTitle;

  @NonNull
  public final LinearLayout itemHost;

  @NonNull
  public final ImageView moreButton;

  @NonNull
  public final TextView nextHead;

  @NonNull
  public final TextView nextText;

  @NonNull
  public final TextView timeText;

  @NonNull
  public final TextView titleText;

  /**
   * Parameter order must match the call at the end of bind exactly. Many neighbouring parameters
   * share a type, such as TextView or LinearLayout, so two swapped arguments would still compile
   * while wiring fields to the wrong views.
   */
  private ActivityExpiryDetailBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout actionBlock, @NonNull DetailSecretaryActionBar actionRow,
      @NonNull TextView backButton, @NonNull TextView cancelCell, @NonNull LinearLayout contentCard,
      @NonNull LinearLayout detailError, @NonNull LinearLayout detailLoading,
      @NonNull TextView detailRetry, @NonNull LinearLayout detailRoot,
      @NonNull ScrollView detailScroll, @NonNull TextView detailText, @NonNull TextView draftCell,
      @NonNull View draftDivider, @NonNull TextView evidenceHead,
      @NonNull DetailActionButton expiryEditAction,
      @NonNull DetailActionButton expiryRenewAction, @NonNull TextView extraCell,
      @NonNull View extraDivider, @NonNull LinearLayout headerActions,
      @NonNull ImageView headerEdit, @NonNull TextView headerTitle, @NonNull LinearLayout itemHost,
      @NonNull ImageView moreButton, @NonNull TextView nextHead, @NonNull TextView nextText,
      @NonNull TextView timeText, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.actionBlock = actionBlock;
    this.actionRow = actionRow;
    this.backButton = backButton;
    this.cancelCell = cancelCell;
    this.contentCard = contentCard;
    this.detailError = detailError;
    this.detailLoading = detailLoading;
    this.detailRetry = detailRetry;
    this.detailRoot = detailRoot;
    this.detailScroll = detailScroll;
    this.detailText = detailText;
    this.draftCell = draftCell;
    this.draftDivider = draftDivider;
    this.evidenceHead = evidenceHead;
    this.expiryEditAction = expiryEditAction;
    this.expiryRenewAction = expiryRenewAction;
    this.extraCell = extraCell;
    this.extraDivider = extraDivider;
    this.headerActions = headerActions;
    this.headerEdit = headerEdit;
    this.headerTitle = headerTitle;
    this.itemHost = itemHost;
    this.moreButton = moreButton;
    this.nextHead = nextHead;
    this.nextText = nextText;
    this.timeText = timeText;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityExpiryDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityExpiryDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false, so the parent, when given, only supplies layout params.
    // Attaching is done by addView below, which needs a non-null parent whenever attachToParent is
    // true. The root is bound the same way in both cases.
    View root = inflater.inflate(R.layout.activity_expiry_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityExpiryDetailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores the next id before its lookup and breaks out of this labelled block when
    // the view is null, so id then names the missing view. Because the ids run alphabetically, a
    // layout missing both backButton and titleText reports backButton.
    missingId: {
      id = R.id.actionBlock;
      LinearLayout actionBlock = ViewBindings.findChildViewById(rootView, id);
      if (actionBlock == null) {
        break missingId;
      }

      id = R.id.actionRow;
      // findChildViewById returns whatever view carries the id, and assigning it to
      // DetailSecretaryActionBar casts it. A layout that declares a different class under
      // actionRow fails here with ClassCastException, not with the missing-view error.
      DetailSecretaryActionBar actionRow = ViewBindings.findChildViewById(rootView, id);
      if (actionRow == null) {
        break missingId;
      }

      id = R.id.backButton;
      TextView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.cancelCell;
      TextView cancelCell = ViewBindings.findChildViewById(rootView, id);
      if (cancelCell == null) {
        break missingId;
      }

      id = R.id.contentCard;
      LinearLayout contentCard = ViewBindings.findChildViewById(rootView, id);
      if (contentCard == null) {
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

      // The root is cast, not looked up, because findChildViewById searches only the root's
      // descendants. detailRoot therefore equals rootView, and a root of another class throws
      // ClassCastException before the remaining ids are checked.
      LinearLayout detailRoot = (LinearLayout) rootView;

      id = R.id.detailScroll;
      ScrollView detailScroll = ViewBindings.findChildViewById(rootView, id);
      if (detailScroll == null) {
        break missingId;
      }

      id = R.id.detailText;
      TextView detailText = ViewBindings.findChildViewById(rootView, id);
      if (detailText == null) {
        break missingId;
      }

      id = R.id.draftCell;
      TextView draftCell = ViewBindings.findChildViewById(rootView, id);
      if (draftCell == null) {
        break missingId;
      }

      id = R.id.draftDivider;
      // Looked up as a plain View, so any view class under this id is accepted, unlike the typed
      // lookups around it.
      View draftDivider = ViewBindings.findChildViewById(rootView, id);
      if (draftDivider == null) {
        break missingId;
      }

      id = R.id.evidenceHead;
      TextView evidenceHead = ViewBindings.findChildViewById(rootView, id);
      if (evidenceHead == null) {
        break missingId;
      }

      id = R.id.expiryEditAction;
      DetailActionButton expiryEditAction = ViewBindings.findChildViewById(rootView, id);
      if (expiryEditAction == null) {
        break missingId;
      }

      id = R.id.expiryRenewAction;
      DetailActionButton expiryRenewAction = ViewBindings.findChildViewById(rootView, id);
      if (expiryRenewAction == null) {
        break missingId;
      }

      id = R.id.extraCell;
      TextView extraCell = ViewBindings.findChildViewById(rootView, id);
      if (extraCell == null) {
        break missingId;
      }

      id = R.id.extraDivider;
      View extraDivider = ViewBindings.findChildViewById(rootView, id);
      if (extraDivider == null) {
        break missingId;
      }

      id = R.id.headerActions;
      LinearLayout headerActions = ViewBindings.findChildViewById(rootView, id);
      if (headerActions == null) {
        break missingId;
      }

      id = R.id.headerEdit;
      ImageView headerEdit = ViewBindings.findChildViewById(rootView, id);
      if (headerEdit == null) {
        break missingId;
      }

      id = R.id.headerTitle;
      TextView headerTitle = ViewBindings.findChildViewById(rootView, id);
      if (headerTitle == null) {
        break missingId;
      }

      id = R.id.itemHost;
      LinearLayout itemHost = ViewBindings.findChildViewById(rootView, id);
      if (itemHost == null) {
        break missingId;
      }

      id = R.id.moreButton;
      ImageView moreButton = ViewBindings.findChildViewById(rootView, id);
      if (moreButton == null) {
        break missingId;
      }

      id = R.id.nextHead;
      TextView nextHead = ViewBindings.findChildViewById(rootView, id);
      if (nextHead == null) {
        break missingId;
      }

      id = R.id.nextText;
      TextView nextText = ViewBindings.findChildViewById(rootView, id);
      if (nextText == null) {
        break missingId;
      }

      id = R.id.timeText;
      TextView timeText = ViewBindings.findChildViewById(rootView, id);
      if (timeText == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // Reached only if every lookup found a view. rootView is cast a second time to fill the
      // private root field.
      return new ActivityExpiryDetailBinding((LinearLayout) rootView, actionBlock, actionRow,
          backButton, cancelCell, contentCard, detailError, detailLoading, detailRetry, detailRoot,
          detailScroll, detailText, draftCell, draftDivider, evidenceHead, expiryEditAction,
          expiryRenewAction, extraCell, extraDivider, headerActions, headerEdit, headerTitle,
          itemHost, moreButton, nextHead, nextText, timeText, titleText);
    }
    // Runs only after a break, with id left at the failed lookup. getResourceName expands it to a
    // full name such as com.cyrotor.secretary:id/moreButton, which the message carries so the
    // missing view can be located in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
