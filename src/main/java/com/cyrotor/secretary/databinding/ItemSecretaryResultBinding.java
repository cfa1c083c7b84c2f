/*
 * Wraps the layout item_secretary_result so callers get its eleven child views as typed final
 * fields, plus the LinearLayout root through getRoot. Both inflate overloads end in bind. bind
 * looks up each child by id once and passes all of them to the private constructor. After that the
 * object only holds references and does no further lookups. A layout that lacks any listed id, or
 * whose root is not a LinearLayout, fails inside bind rather than later, when a field is first
 * used.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

public final class ItemSecretaryResultBinding implements ViewBinding {
  /**
   * Kept private and typed as LinearLayout so getRoot can return the narrower type instead of a
   * plain View.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout resultActions;

  @NonNull
  public final TextView resultAnswer;

  @NonNull
  public final LinearLayout resultCard;

  @NonNull
  public final ImageView resultChevron;

  @NonNull
  public final LinearLayout resultFields;

  @NonNull
  public final LinearLayout resultHeader;

  @NonNull
  public final TextView resultMeta;

  @NonNull
  public final TextView resultPrimary;

  @NonNull
  public final LinearLayout resultReference;

  @NonNull
  public final TextView resultSecondary;

  @NonNull
  public final TextView resultTitle;

  /**
   * Private so that instances come only from bind, which has already checked that each view it
   * passes in is non-null.
   */
  private ItemSecretaryResultBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout resultActions, @NonNull TextView resultAnswer,
      @NonNull LinearLayout resultCard, @NonNull ImageView resultChevron,
      @NonNull LinearLayout resultFields, @NonNull LinearLayout resultHeader,
      @NonNull TextView resultMeta, @NonNull TextView resultPrimary,
      @NonNull LinearLayout resultReference, @NonNull TextView resultSecondary,
      @NonNull TextView resultTitle) {
    this.rootView = rootView;
    this.resultActions = resultActions;
    this.resultAnswer = resultAnswer;
    this.resultCard = resultCard;
    this.resultChevron = resultChevron;
    this.resultFields = resultFields;
    this.resultHeader = resultHeader;
    this.resultMeta = resultMeta;
    this.resultPrimary = resultPrimary;
    this.resultReference = resultReference;
    this.resultSecondary = resultSecondary;
    this.resultTitle = resultTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSecretaryResultBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container until something
    // adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSecretaryResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build matching layout params. Attaching stays
    // false because with true the inflate call returns the parent instead of the new root, and
    // bind would then search the wrong view.
    View root = inflater.inflate(R.layout.item_secretary_result, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Searches rootView's descendants for each id in the order below, so the exception names the
   * first id found missing in that order. For example, if both resultMeta and resultTitle are
   * absent, the message names resultMeta.
   */
  @NonNull
  public static ItemSecretaryResultBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.resultActions;
      LinearLayout resultActions = ViewBindings.findChildViewById(rootView, id);
      if (resultActions == null) {
        break missingId;
      }

      id = R.id.resultAnswer;
      TextView resultAnswer = ViewBindings.findChildViewById(rootView, id);
      if (resultAnswer == null) {
        break missingId;
      }

      id = R.id.resultCard;
      LinearLayout resultCard = ViewBindings.findChildViewById(rootView, id);
      if (resultCard == null) {
        break missingId;
      }

      id = R.id.resultChevron;
      ImageView resultChevron = ViewBindings.findChildViewById(rootView, id);
      if (resultChevron == null) {
        break missingId;
      }

      id = R.id.resultFields;
      LinearLayout resultFields = ViewBindings.findChildViewById(rootView, id);
      if (resultFields == null) {
        break missingId;
      }

      id = R.id.resultHeader;
      LinearLayout resultHeader = ViewBindings.findChildViewById(rootView, id);
      if (resultHeader == null) {
        break missingId;
      }

      id = R.id.resultMeta;
      TextView resultMeta = ViewBindings.findChildViewById(rootView, id);
      if (resultMeta == null) {
        break missingId;
      }

      id = R.id.resultPrimary;
      TextView resultPrimary = ViewBindings.findChildViewById(rootView, id);
      if (resultPrimary == null) {
        break missingId;
      }

      id = R.id.resultReference;
      LinearLayout resultReference = ViewBindings.findChildViewById(rootView, id);
      if (resultReference == null) {
        break missingId;
      }

      id = R.id.resultSecondary;
      TextView resultSecondary = ViewBindings.findChildViewById(rootView, id);
      if (resultSecondary == null) {
        break missingId;
      }

      id = R.id.resultTitle;
      TextView resultTitle = ViewBindings.findChildViewById(rootView, id);
      if (resultTitle == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout. Any other root throws
      // ClassCastException here, even after every child was found.
      return new ItemSecretaryResultBinding((LinearLayout) rootView, resultActions, resultAnswer,
          resultCard, resultChevron, resultFields, resultHeader, resultMeta, resultPrimary,
          resultReference, resultSecondary, resultTitle);
    }
    // Reached only through a break. getResourceName turns the int id into its full resource name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
