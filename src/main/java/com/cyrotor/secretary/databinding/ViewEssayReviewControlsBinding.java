/*
 * Binds the review controls: previous and next page image buttons around a position button, plus a
 * view-options row, original and rendered buttons and a thumb view. inflate adds the layout's
 * views straight into an existing container and binds that container, so the binding's root is the
 * caller's parent. bind looks up all seven views by id in a fixed order and throws on the first
 * one missing. A binding therefore exists only when every field refers to a found view.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

public final class ViewEssayReviewControlsBinding implements ViewBinding {
  /**
   * Holds whatever view bind received; after inflate that is the parent container, so its type is
   * not fixed by this layout.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageButton essayPageNext;

  @NonNull
  public final Button essayPagePosition;

  @NonNull
  public final ImageButton essayPagePrevious;

  @NonNull
  public final LinearLayout essayViewOptions;

  @NonNull
  public final Button essayViewOriginal;

  @NonNull
  public final Button essayViewRendered;

  /**
   * Typed only as View, so callers get no widget-specific methods from this field.
   */
  @NonNull
  public final View essayViewThumb;

  private ViewEssayReviewControlsBinding(@NonNull View rootView,
      @NonNull ImageButton essayPageNext, @NonNull Button essayPagePosition,
      @NonNull ImageButton essayPagePrevious, @NonNull LinearLayout essayViewOptions,
      @NonNull Button essayViewOriginal, @NonNull Button essayViewRendered,
      @NonNull View essayViewThumb) {
    this.rootView = rootView;
    this.essayPageNext = essayPageNext;
    this.essayPagePosition = essayPagePosition;
    this.essayPagePrevious = essayPagePrevious;
    this.essayViewOptions = essayViewOptions;
    this.essayViewOriginal = essayViewOriginal;
    this.essayViewRendered = essayViewRendered;
    this.essayViewThumb = essayViewThumb;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewEssayReviewControlsBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Rejects a null parent with a NullPointerException naming it, before anything is inflated.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the layout's views to parent; its return value is ignored
    // and parent is bound directly.
    inflater.inflate(R.layout.view_essay_review_controls, parent);
    return bind(parent);
  }

  @NonNull
  public static ViewEssayReviewControlsBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before every lookup so the code after the block knows which view failed; e.g.
    // if essayViewOptions is absent, the three page controls were found, id equals
    // R.id.essayViewOptions and the last three lookups are skipped.
    missingId: {
      id = R.id.essayPageNext;
      ImageButton essayPageNext = ViewBindings.findChildViewById(rootView, id);
      if (essayPageNext == null) {
        break missingId;
      }

      id = R.id.essayPagePosition;
      Button essayPagePosition = ViewBindings.findChildViewById(rootView, id);
      if (essayPagePosition == null) {
        break missingId;
      }

      id = R.id.essayPagePrevious;
      ImageButton essayPagePrevious = ViewBindings.findChildViewById(rootView, id);
      if (essayPagePrevious == null) {
        break missingId;
      }

      id = R.id.essayViewOptions;
      LinearLayout essayViewOptions = ViewBindings.findChildViewById(rootView, id);
      if (essayViewOptions == null) {
        break missingId;
      }

      id = R.id.essayViewOriginal;
      Button essayViewOriginal = ViewBindings.findChildViewById(rootView, id);
      if (essayViewOriginal == null) {
        break missingId;
      }

      id = R.id.essayViewRendered;
      Button essayViewRendered = ViewBindings.findChildViewById(rootView, id);
      if (essayViewRendered == null) {
        break missingId;
      }

      id = R.id.essayViewThumb;
      View essayViewThumb = ViewBindings.findChildViewById(rootView, id);
      if (essayViewThumb == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeed; rootView is passed through unchanged, with no
      // cast.
      return new ViewEssayReviewControlsBinding(rootView, essayPageNext, essayPagePosition,
          essayPagePrevious, essayViewOptions, essayViewOriginal, essayViewRendered,
          essayViewThumb);
    }
    // The failing id's full resource name completes the exception message, so the error points at
    // the exact view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
