/*
 * Gives typed access to the views of the activity_memory_detail layout, including the
 * detailLoading, detailError and detailContentHost containers and the text and button views inside
 * them. Either inflate overload produces the view tree and hands it to bind. bind resolves every
 * required child by ID before calling the private constructor, so a returned binding never has an
 * empty field. If any required ID is absent, bind throws a NullPointerException naming that ID.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

public final class ActivityMemoryDetailBinding implements ViewBinding {
  /**
   * Instances are immutable: every field is final and is assigned once in the constructor.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView backButton;

  @NonNull
  public final TextView contentText;

  @NonNull
  public final FrameLayout detailContentHost;

  @NonNull
  public final LinearLayout detailError;

  @NonNull
  public final LinearLayout detailLoading;

  @NonNull
  public final TextView detailRetry;

  /**
   * Filled by casting the root, not by a child lookup.
   */
  @NonNull
  public final LinearLayout detailRoot;

  @NonNull
  public final ScrollView detailScroll;

  @NonNull
  public final TextView metaText;

  @NonNull
  public final ImageButton moreButton;

  @NonNull
  public final TextView nextText;

  /**
   * Private, so only bind creates instances, and only after all eleven views have been found.
   */
  private ActivityMemoryDetailBinding(@NonNull LinearLayout rootView, @NonNull TextView backButton,
      @NonNull TextView contentText, @NonNull FrameLayout detailContentHost,
      @NonNull LinearLayout detailError, @NonNull LinearLayout detailLoading,
      @NonNull TextView detailRetry, @NonNull LinearLayout detailRoot,
      @NonNull ScrollView detailScroll, @NonNull TextView metaText, @NonNull ImageButton moreButton,
      @NonNull TextView nextText) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.contentText = contentText;
    this.detailContentHost = detailContentHost;
    this.detailError = detailError;
    this.detailLoading = detailLoading;
    this.detailRetry = detailRetry;
    this.detailRoot = detailRoot;
    this.detailScroll = detailScroll;
    this.metaText = metaText;
    this.moreButton = moreButton;
    this.nextText = nextText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with a null parent and without attaching, so the caller decides where the root goes.
   */
  @NonNull
  public static ActivityMemoryDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, since the attach step calls addView on
   * it.
   */
  @NonNull
  public static ActivityMemoryDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so inflate returns the layout root itself. parent, if
    // given, still provides layout parameters, and attaching happens separately below.
    View root = inflater.inflate(R.layout.activity_memory_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Resolves the children in a fixed order and returns only when all are found. When several are
   * missing, the error names only the first in this order. For example, with metaText and nextText
   * both absent, the message reports metaText.
   */
  @NonNull
  public static ActivityMemoryDetailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Breaking out of this labeled block skips the constructor call and falls through to the
    // single throw below.
    missingId: {
      // Assigning id before each lookup lets the error path know which lookup failed.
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

      // findChildViewById looks only at descendants of rootView, so the root's own ID cannot be
      // found that way and the root is cast instead. This cast throws ClassCastException if the
      // root is not a LinearLayout.
      LinearLayout detailRoot = (LinearLayout) rootView;

      id = R.id.detailScroll;
      ScrollView detailScroll = ViewBindings.findChildViewById(rootView, id);
      if (detailScroll == null) {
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

      id = R.id.nextText;
      TextView nextText = ViewBindings.findChildViewById(rootView, id);
      if (nextText == null) {
        break missingId;
      }

      return new ActivityMemoryDetailBinding((LinearLayout) rootView, backButton, contentText,
          detailContentHost, detailError, detailLoading, detailRetry, detailRoot, detailScroll,
          metaText, moreButton, nextText);
    }
    // Builds a readable name from the failed ID. If only detailScroll is missing, the message
    // becomes "Missing required view with ID: com.cyrotor.secretary:id/detailScroll".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
