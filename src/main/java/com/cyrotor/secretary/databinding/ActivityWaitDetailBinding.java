/*
 * Wraps the wait-detail screen layout, whose top view is a LinearLayout, so callers reach its
 * views through typed final fields instead of repeated id lookups. Either inflate overload builds
 * the tree from R.layout.activity_wait_detail and hands it to bind, which resolves each required
 * id beneath the root in a fixed order. If any id is absent, bind throws and no binding is
 * returned, so a binding that exists always has every field set. The binding only holds view
 * references and keeps no other state.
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

public final class ActivityWaitDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Resolved from R.id.actionRow; like every public field here it is final and non-null once bind
   * has returned.
   */
  @NonNull
  public final DetailSecretaryActionBar actionRow;

  @NonNull
  public final TextView backButton;

  @NonNull
  public final LinearLayout detailError;

  @NonNull
  public final LinearLayout detailLoading;

  @NonNull
  public final TextView detailRetry;

  /**
   * Not looked up by id: bind fills it with the root view itself, so this field and getRoot give
   * one object.
   */
  @NonNull
  public final LinearLayout detailRoot;

  @NonNull
  public final ScrollView detailScroll;

  @NonNull
  public final DetailActionButton extraCell;

  @NonNull
  public final TextView headerTitle;

  @NonNull
  public final TextView historyHead;

  @NonNull
  public final LinearLayout historyList;

  @NonNull
  public final TextView nextHead;

  @NonNull
  public final TextView nextText;

  @NonNull
  public final TextView waitContent;

  @NonNull
  public final TextView waitDue;

  @NonNull
  public final LinearLayout waitDueRow;

  @NonNull
  public final ImageView waitDueRowChevron;

  @NonNull
  public final TextView waitParty;

  @NonNull
  public final TextView waitReminder;

  @NonNull
  public final LinearLayout waitReminderRow;

  @NonNull
  public final ImageView waitReminderRowChevron;

  @NonNull
  public final TextView waitStatus;

  /**
   * Private, so instances come only from bind, which has already checked each argument for null
   * before calling this.
   */
  private ActivityWaitDetailBinding(@NonNull LinearLayout rootView,
      @NonNull DetailSecretaryActionBar actionRow, @NonNull TextView backButton,
      @NonNull LinearLayout detailError, @NonNull LinearLayout detailLoading,
      @NonNull TextView detailRetry, @NonNull LinearLayout detailRoot,
      @NonNull ScrollView detailScroll, @NonNull DetailActionButton extraCell,
      @NonNull TextView headerTitle, @NonNull TextView historyHead,
      @NonNull LinearLayout historyList, @NonNull TextView nextHead, @NonNull TextView nextText,
      @NonNull TextView waitContent, @NonNull TextView waitDue, @NonNull LinearLayout waitDueRow,
      @NonNull ImageView waitDueRowChevron, @NonNull TextView waitParty,
      @NonNull TextView waitReminder, @NonNull LinearLayout waitReminderRow,
      @NonNull ImageView waitReminderRowChevron, @NonNull TextView waitStatus) {
    this.rootView = rootView;
    this.actionRow = actionRow;
    this.backButton = backButton;
    this.detailError = detailError;
    this.detailLoading = detailLoading;
    this.detailRetry = detailRetry;
    this.detailRoot = detailRoot;
    this.detailScroll = detailScroll;
    this.extraCell = extraCell;
    this.headerTitle = headerTitle;
    this.historyHead = historyHead;
    this.historyList = historyList;
    this.nextHead = nextHead;
    this.nextText = nextText;
    this.waitContent = waitContent;
    this.waitDue = waitDue;
    this.waitDueRow = waitDueRow;
    this.waitDueRowChevron = waitDueRowChevron;
    this.waitParty = waitParty;
    this.waitReminder = waitReminder;
    this.waitReminderRow = waitReminderRow;
    this.waitReminderRowChevron = waitReminderRowChevron;
    this.waitStatus = waitStatus;
  }

  /**
   * Returns the top LinearLayout, the view to place on screen or add to a parent.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWaitDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container until a caller
    // adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWaitDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving the inflater the parent with false lets it build the root's layout params for that
    // parent without adding the root yet; the add is done below only on request.
    View root = inflater.inflate(R.layout.activity_wait_detail, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Both overloads end here, so a freshly inflated tree goes through the same checks as a view
    // passed straight to bind.
    return bind(root);
  }

  /**
   * Accepts a view already built from this layout; every required id must be found somewhere under
   * it.
   */
  @NonNull
  public static ActivityWaitDetailBinding bind(@NonNull View rootView) {
    // Holds the id being looked up; it is set before each lookup so that, after a break, it names
    // the view that was not found.
    int id;
    // Labeled block: each failed lookup breaks out to the error path below, and only a run where
    // all lookups succeed reaches the return inside it.
    missingId: {
      id = R.id.actionRow;
      // findChildViewById searches the root's descendants for the id; a null result means the
      // layout lacks that view.
      DetailSecretaryActionBar actionRow = ViewBindings.findChildViewById(rootView, id);
      if (actionRow == null) {
        break missingId;
      }

      id = R.id.backButton;
      TextView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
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

      // The root is cast rather than looked up, so a root that is not a LinearLayout fails here
      // with a ClassCastException instead of the missing-id error.
      LinearLayout detailRoot = (LinearLayout) rootView;

      id = R.id.detailScroll;
      ScrollView detailScroll = ViewBindings.findChildViewById(rootView, id);
      if (detailScroll == null) {
        break missingId;
      }

      id = R.id.extraCell;
      DetailActionButton extraCell = ViewBindings.findChildViewById(rootView, id);
      if (extraCell == null) {
        break missingId;
      }

      id = R.id.headerTitle;
      TextView headerTitle = ViewBindings.findChildViewById(rootView, id);
      if (headerTitle == null) {
        break missingId;
      }

      id = R.id.historyHead;
      TextView historyHead = ViewBindings.findChildViewById(rootView, id);
      if (historyHead == null) {
        break missingId;
      }

      id = R.id.historyList;
      LinearLayout historyList = ViewBindings.findChildViewById(rootView, id);
      if (historyList == null) {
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

      id = R.id.waitContent;
      TextView waitContent = ViewBindings.findChildViewById(rootView, id);
      if (waitContent == null) {
        break missingId;
      }

      id = R.id.waitDue;
      TextView waitDue = ViewBindings.findChildViewById(rootView, id);
      if (waitDue == null) {
        break missingId;
      }

      id = R.id.waitDueRow;
      LinearLayout waitDueRow = ViewBindings.findChildViewById(rootView, id);
      if (waitDueRow == null) {
        break missingId;
      }

      id = R.id.waitDueRowChevron;
      ImageView waitDueRowChevron = ViewBindings.findChildViewById(rootView, id);
      if (waitDueRowChevron == null) {
        break missingId;
      }

      id = R.id.waitParty;
      TextView waitParty = ViewBindings.findChildViewById(rootView, id);
      if (waitParty == null) {
        break missingId;
      }

      id = R.id.waitReminder;
      TextView waitReminder = ViewBindings.findChildViewById(rootView, id);
      if (waitReminder == null) {
        break missingId;
      }

      id = R.id.waitReminderRow;
      LinearLayout waitReminderRow = ViewBindings.findChildViewById(rootView, id);
      if (waitReminderRow == null) {
        break missingId;
      }

      id = R.id.waitReminderRowChevron;
      ImageView waitReminderRowChevron = ViewBindings.findChildViewById(rootView, id);
      if (waitReminderRowChevron == null) {
        break missingId;
      }

      id = R.id.waitStatus;
      TextView waitStatus = ViewBindings.findChildViewById(rootView, id);
      if (waitStatus == null) {
        break missingId;
      }

      // Reached only when every lookup above returned non-null, which matches the @NonNull fields.
      return new ActivityWaitDetailBinding((LinearLayout) rootView, actionRow, backButton,
          detailError, detailLoading, detailRetry, detailRoot, detailScroll, extraCell,
          headerTitle, historyHead, historyList, nextHead, nextText, waitContent, waitDue,
          waitDueRow, waitDueRowChevron, waitParty, waitReminder, waitReminderRow,
          waitReminderRowChevron, waitStatus);
    }
    // getResourceName gives the id's full name in package:type/entry form; for example, if
    // backButton were absent, the message would end with "<package>:id/backButton", and the
    // lookups after it are never tried.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing id in lookup order is reported, even when several views are absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
