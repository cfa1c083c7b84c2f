/*
 * Binds the views of the activity_decide_detail layout to typed final fields, giving one object
 * through which a screen reaches its header, loading and error panels, summary, ledger detail
 * sections, result editor and action controls. inflate inflates the layout, optionally adds it to
 * a parent, and hands the root to bind; bind can also be called on a view inflated elsewhere. bind
 * checks twenty-seven child ids in alphabetical order, breaks out at the first absent one and
 * throws an exception naming it. Only a complete set of views reaches the private constructor,
 * which copies each one into its field.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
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

/**
 * A holder of view references with no behaviour of its own; its only entry points are the static
 * inflate and bind methods.
 */
public final class ActivityDecideDetailBinding implements ViewBinding {
  /**
   * The LinearLayout at the top of the layout, returned by getRoot; it is the same object stored
   * in detailRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout actionColumn;

  /**
   * Typed as TextView, so the layout may use a TextView or any subclass such as Button under this
   * id; another view type fails the cast in bind.
   */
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
   * Filled by casting the root rather than by an id search, so it always equals rootView.
   */
  @NonNull
  public final LinearLayout detailRoot;

  @NonNull
  public final ScrollView detailScroll;

  @NonNull
  public final LinearLayout detailSummary;

  @NonNull
  public final TextView detailText;

  @NonNull
  public final TextView headerTitle;

  @NonNull
  public final LinearLayout ledgerDetailActions;

  @NonNull
  public final TextView ledgerDetailDate;

  @NonNull
  public final LinearLayout ledgerDetailFields;

  @NonNull
  public final LinearLayout ledgerDetailNote;

  @NonNull
  public final TextView ledgerDetailNoteText;

  @NonNull
  public final LinearLayout ledgerDetailRelated;

  @NonNull
  public final TextView metaText;

  @NonNull
  public final ImageButton moreButton;

  @NonNull
  public final TextView nextHead;

  @NonNull
  public final TextView nextText;

  @NonNull
  public final ProgressBar operationProgress;

  /**
   * Like backButton, only TextView is required here, so a plain TextView styled as a button
   * satisfies the lookup.
   */
  @NonNull
  public final TextView primaryButton;

  @NonNull
  public final LinearLayout resultEditor;

  /**
   * The layout must declare this id as an EditText or a subclass; the typed assignment in bind
   * enforces it.
   */
  @NonNull
  public final EditText resultInput;

  @NonNull
  public final ImageButton resultVoiceButton;

  @NonNull
  public final TextView sourceText;

  @NonNull
  public final TextView titleText;

  /**
   * Private so that a binding exists only after bind has found all its views; no field can start
   * out null.
   */
  private ActivityDecideDetailBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout actionColumn, @NonNull TextView backButton,
      @NonNull FrameLayout detailContentHost, @NonNull LinearLayout detailError,
      @NonNull LinearLayout detailLoading, @NonNull TextView detailRetry,
      @NonNull LinearLayout detailRoot, @NonNull ScrollView detailScroll,
      @NonNull LinearLayout detailSummary, @NonNull TextView detailText,
      @NonNull TextView headerTitle, @NonNull LinearLayout ledgerDetailActions,
      @NonNull TextView ledgerDetailDate, @NonNull LinearLayout ledgerDetailFields,
      @NonNull LinearLayout ledgerDetailNote, @NonNull TextView ledgerDetailNoteText,
      @NonNull LinearLayout ledgerDetailRelated, @NonNull TextView metaText,
      @NonNull ImageButton moreButton, @NonNull TextView nextHead, @NonNull TextView nextText,
      @NonNull ProgressBar operationProgress, @NonNull TextView primaryButton,
      @NonNull LinearLayout resultEditor, @NonNull EditText resultInput,
      @NonNull ImageButton resultVoiceButton, @NonNull TextView sourceText,
      @NonNull TextView titleText) {
    this.rootView = rootView;
    this.actionColumn = actionColumn;
    this.backButton = backButton;
    this.detailContentHost = detailContentHost;
    this.detailError = detailError;
    this.detailLoading = detailLoading;
    this.detailRetry = detailRetry;
    this.detailRoot = detailRoot;
    this.detailScroll = detailScroll;
    this.detailSummary = detailSummary;
    this.detailText = detailText;
    this.headerTitle = headerTitle;
    this.ledgerDetailActions = ledgerDetailActions;
    this.ledgerDetailDate = ledgerDetailDate;
    this.ledgerDetailFields = ledgerDetailFields;
    this.ledgerDetailNote = ledgerDetailNote;
    this.ledgerDetailNoteText = ledgerDetailNoteText;
    this.ledgerDetailRelated = ledgerDetailRelated;
    this.metaText = metaText;
    this.moreButton = moreButton;
    this.nextHead = nextHead;
    this.nextText = nextText;
    this.operationProgress = operationProgress;
    this.primaryButton = primaryButton;
    this.resultEditor = resultEditor;
    this.resultInput = resultInput;
    this.resultVoiceButton = resultVoiceButton;
    this.sourceText = sourceText;
    this.titleText = titleText;
  }

  /**
   * Returns the view bind received, which callers attach to a window or a parent.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so no layout parameters from a container are applied and the
   * root is left unattached.
   */
  @NonNull
  public static ActivityDecideDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDecideDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given to the inflater only so the root's layout_* attributes resolve against
    // it; attaching stays false, and the explicit add below does it instead.
    View root = inflater.inflate(R.layout.activity_decide_detail, parent, false);
    // When this flag is true the parent must not be null, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    // Inflation and binding share one path, so a missing view is reported the same way whichever
    // entry point was used.
    return bind(root);
  }

  @NonNull
  public static ActivityDecideDetailBinding bind(@NonNull View rootView) {
    // Keeps the id of the lookup in progress so that, after a break, the throw below knows which
    // view was absent.
    int id;
    // Each lookup that returns null breaks out of this labeled block; falling through every check
    // reaches the return at its end.
    missingId: {
      id = R.id.actionColumn;
      // findChildViewById looks only among the root's descendants, never at the root itself.
      LinearLayout actionColumn = ViewBindings.findChildViewById(rootView, id);
      if (actionColumn == null) {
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

      // The root is cast rather than searched for, because a descendant search would not find it;
      // a non-LinearLayout root throws ClassCastException here, in the middle of the sequence.
      LinearLayout detailRoot = (LinearLayout) rootView;

      id = R.id.detailScroll;
      ScrollView detailScroll = ViewBindings.findChildViewById(rootView, id);
      if (detailScroll == null) {
        break missingId;
      }

      id = R.id.detailSummary;
      LinearLayout detailSummary = ViewBindings.findChildViewById(rootView, id);
      if (detailSummary == null) {
        break missingId;
      }

      id = R.id.detailText;
      TextView detailText = ViewBindings.findChildViewById(rootView, id);
      if (detailText == null) {
        break missingId;
      }

      id = R.id.headerTitle;
      TextView headerTitle = ViewBindings.findChildViewById(rootView, id);
      if (headerTitle == null) {
        break missingId;
      }

      id = R.id.ledgerDetailActions;
      LinearLayout ledgerDetailActions = ViewBindings.findChildViewById(rootView, id);
      if (ledgerDetailActions == null) {
        break missingId;
      }

      id = R.id.ledgerDetailDate;
      TextView ledgerDetailDate = ViewBindings.findChildViewById(rootView, id);
      if (ledgerDetailDate == null) {
        break missingId;
      }

      id = R.id.ledgerDetailFields;
      LinearLayout ledgerDetailFields = ViewBindings.findChildViewById(rootView, id);
      if (ledgerDetailFields == null) {
        break missingId;
      }

      id = R.id.ledgerDetailNote;
      LinearLayout ledgerDetailNote = ViewBindings.findChildViewById(rootView, id);
      if (ledgerDetailNote == null) {
        break missingId;
      }

      id = R.id.ledgerDetailNoteText;
      TextView ledgerDetailNoteText = ViewBindings.findChildViewById(rootView, id);
      if (ledgerDetailNoteText == null) {
        break missingId;
      }

      id = R.id.ledgerDetailRelated;
      LinearLayout ledgerDetailRelated = ViewBindings.findChildViewById(rootView, id);
      if (ledgerDetailRelated == null) {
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

      id = R.id.operationProgress;
      ProgressBar operationProgress = ViewBindings.findChildViewById(rootView, id);
      if (operationProgress == null) {
        break missingId;
      }

      id = R.id.primaryButton;
      TextView primaryButton = ViewBindings.findChildViewById(rootView, id);
      if (primaryButton == null) {
        break missingId;
      }

      id = R.id.resultEditor;
      LinearLayout resultEditor = ViewBindings.findChildViewById(rootView, id);
      if (resultEditor == null) {
        break missingId;
      }

      id = R.id.resultInput;
      // A view with this id that is not an EditText makes this assignment throw
      // ClassCastException, not the missing-view exception.
      EditText resultInput = ViewBindings.findChildViewById(rootView, id);
      if (resultInput == null) {
        break missingId;
      }

      id = R.id.resultVoiceButton;
      ImageButton resultVoiceButton = ViewBindings.findChildViewById(rootView, id);
      if (resultVoiceButton == null) {
        break missingId;
      }

      id = R.id.sourceText;
      TextView sourceText = ViewBindings.findChildViewById(rootView, id);
      if (sourceText == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // Runs only once all twenty-seven lookups have produced a view; the root is passed twice, as
      // rootView and as detailRoot.
      return new ActivityDecideDetailBinding((LinearLayout) rootView, actionColumn, backButton,
          detailContentHost, detailError, detailLoading, detailRetry, detailRoot, detailScroll,
          detailSummary, detailText, headerTitle, ledgerDetailActions, ledgerDetailDate,
          ledgerDetailFields, ledgerDetailNote, ledgerDetailNoteText, ledgerDetailRelated, metaText,
          moreButton, nextHead, nextText, operationProgress, primaryButton, resultEditor,
          resultInput, resultVoiceButton, sourceText, titleText);
    }
    // Example: if detailRetry and titleText were both missing, lookups stop at detailRetry because
    // it comes first in the order, so only that name is reported.
    String missingId = rootView.getResources().getResourceName(id);
    // Raising an exception that carries the id name means no caller receives a binding with null
    // fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
