/*
 * Binds the views of the activity_material_detail layout to typed final fields. The two inflate
 * overloads create the tree and delegate to bind. bind resolves each required child by ID in
 * alphabetical order of the names, treats the root itself as materialDetailRoot, and passes
 * everything to the private constructor. If any required child is absent, no binding is created
 * and a NullPointerException reports the first missing ID. A binding object always refers to
 * exactly one tree.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

public final class ActivityMaterialDetailBinding implements ViewBinding {
  /**
   * The tree's root. materialDetailRoot points to this same LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView backButton;

  @NonNull
  public final TextView contentText;

  @NonNull
  public final LinearLayout detailError;

  @NonNull
  public final ProgressBar detailProgress;

  @NonNull
  public final ScrollView detailScroll;

  @NonNull
  public final TextView editButton;

  @NonNull
  public final TextView headerTitle;

  @NonNull
  public final LinearLayout materialActionBar;

  /**
   * Filled by casting the root view, not by a lookup, so it is identical to getRoot().
   */
  @NonNull
  public final LinearLayout materialDetailRoot;

  @NonNull
  public final TextView metaText;

  @NonNull
  public final ImageButton moreButton;

  @NonNull
  public final TextView retryButton;

  @NonNull
  public final LinearLayout summaryCard;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final LinearLayout versionList;

  @NonNull
  public final TextView versionsHead;

  /**
   * Only bind calls this, after confirming that every view exists, so none of the stored fields
   * can be null.
   */
  private ActivityMaterialDetailBinding(@NonNull LinearLayout rootView, @NonNull TextView backButton,
      @NonNull TextView contentText, @NonNull LinearLayout detailError,
      @NonNull ProgressBar detailProgress, @NonNull ScrollView detailScroll,
      @NonNull TextView editButton, @NonNull TextView headerTitle,
      @NonNull LinearLayout materialActionBar, @NonNull LinearLayout materialDetailRoot,
      @NonNull TextView metaText, @NonNull ImageButton moreButton, @NonNull TextView retryButton,
      @NonNull LinearLayout summaryCard, @NonNull TextView titleText,
      @NonNull LinearLayout versionList, @NonNull TextView versionsHead) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.contentText = contentText;
    this.detailError = detailError;
    this.detailProgress = detailProgress;
    this.detailScroll = detailScroll;
    this.editButton = editButton;
    this.headerTitle = headerTitle;
    this.materialActionBar = materialActionBar;
    this.materialDetailRoot = materialDetailRoot;
    this.metaText = metaText;
    this.moreButton = moreButton;
    this.retryButton = retryButton;
    this.summaryCard = summaryCard;
    this.titleText = titleText;
    this.versionList = versionList;
    this.versionsHead = versionsHead;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // The same root that bind received. Show or attach this view so the bound children are on
    // screen.
    return rootView;
  }

  @NonNull
  public static ActivityMaterialDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates a detached tree with no parent for LayoutParams. Call the three-argument form to
    // give the root a container's LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMaterialDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is passed as false so the inflater returns the layout root itself, which bind
    // requires. Attaching, when asked, is done separately below.
    View root = inflater.inflate(R.layout.activity_material_detail, parent, false);
    // A null parent together with attachToParent true cannot work, because addView is invoked on
    // parent with no check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMaterialDetailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labelled block lets any failed lookup jump straight to the error code, with id still
    // holding the ID that failed. For example, if detailProgress is missing, backButton,
    // contentText and detailError have been found, the break fires with id = R.id.detailProgress,
    // and the eleven lookups after it are skipped.
    missingId: {
      id = R.id.backButton;
      TextView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.contentText;
      TextView contentText = ViewBindings.findChildViewById(rootView, id);
      if (contentText == null) {
        break missingId;
      }

      id = R.id.detailError;
      LinearLayout detailError = ViewBindings.findChildViewById(rootView, id);
      if (detailError == null) {
        break missingId;
      }

      id = R.id.detailProgress;
      ProgressBar detailProgress = ViewBindings.findChildViewById(rootView, id);
      if (detailProgress == null) {
        break missingId;
      }

      id = R.id.detailScroll;
      ScrollView detailScroll = ViewBindings.findChildViewById(rootView, id);
      if (detailScroll == null) {
        break missingId;
      }

      id = R.id.editButton;
      TextView editButton = ViewBindings.findChildViewById(rootView, id);
      if (editButton == null) {
        break missingId;
      }

      id = R.id.headerTitle;
      TextView headerTitle = ViewBindings.findChildViewById(rootView, id);
      if (headerTitle == null) {
        break missingId;
      }

      id = R.id.materialActionBar;
      LinearLayout materialActionBar = ViewBindings.findChildViewById(rootView, id);
      if (materialActionBar == null) {
        break missingId;
      }

      // Placed where its name falls alphabetically. A non-LinearLayout root throws
      // ClassCastException here if the eight lookups before it all succeeded, and a
      // NullPointerException earlier otherwise.
      LinearLayout materialDetailRoot = (LinearLayout) rootView;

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

      id = R.id.retryButton;
      TextView retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      id = R.id.summaryCard;
      LinearLayout summaryCard = ViewBindings.findChildViewById(rootView, id);
      if (summaryCard == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.versionList;
      LinearLayout versionList = ViewBindings.findChildViewById(rootView, id);
      if (versionList == null) {
        break missingId;
      }

      id = R.id.versionsHead;
      TextView versionsHead = ViewBindings.findChildViewById(rootView, id);
      if (versionsHead == null) {
        break missingId;
      }

      // All fifteen lookups passed. The root is cast once more to fill the private rootView field.
      return new ActivityMaterialDetailBinding((LinearLayout) rootView, backButton, contentText,
          detailError, detailProgress, detailScroll, editButton, headerTitle, materialActionBar,
          materialDetailRoot, metaText, moreButton, retryButton, summaryCard, titleText, versionList,
          versionsHead);
    }
    // Converts the failing ID into a name like "com.cyrotor.secretary:id/versionsHead" for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    // Any missing view makes the whole bind call fail. There is no partial binding with some
    // fields left null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
