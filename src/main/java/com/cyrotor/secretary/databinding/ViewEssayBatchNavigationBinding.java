/*
 * Holds typed references to the previous and next buttons and the position text of the essay batch
 * navigation layout. Its inflate adds the layout's views straight into an existing container and
 * binds that container, while bind alone can wrap a container that already holds them. Both paths
 * end in one id lookup per view, which fails fast on the first view not found.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

public final class ViewEssayBatchNavigationBinding implements ViewBinding {
  /**
   * The view bind received; after inflate this is the caller's parent, so getRoot returns that
   * container rather than a newly created view.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final Button essayBatchNext;

  @NonNull
  public final TextView essayBatchPosition;

  @NonNull
  public final Button essayBatchPrevious;

  private ViewEssayBatchNavigationBinding(@NonNull View rootView, @NonNull Button essayBatchNext,
      @NonNull TextView essayBatchPosition, @NonNull Button essayBatchPrevious) {
    this.rootView = rootView;
    this.essayBatchNext = essayBatchNext;
    this.essayBatchPosition = essayBatchPosition;
    this.essayBatchPrevious = essayBatchPrevious;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewEssayBatchNavigationBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Rejects a null parent with a NullPointerException naming it, before anything is inflated.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the inflated views to parent, so binding parent finds them
    // among its children.
    inflater.inflate(R.layout.view_essay_batch_navigation, parent);
    return bind(parent);
  }

  @NonNull
  public static ViewEssayBatchNavigationBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break leaves it at the first view not found; e.g. with
    // essayBatchPosition absent, id holds R.id.essayBatchPosition and essayBatchPrevious is never
    // searched.
    missingId: {
      id = R.id.essayBatchNext;
      Button essayBatchNext = ViewBindings.findChildViewById(rootView, id);
      if (essayBatchNext == null) {
        break missingId;
      }

      id = R.id.essayBatchPosition;
      TextView essayBatchPosition = ViewBindings.findChildViewById(rootView, id);
      if (essayBatchPosition == null) {
        break missingId;
      }

      id = R.id.essayBatchPrevious;
      Button essayBatchPrevious = ViewBindings.findChildViewById(rootView, id);
      if (essayBatchPrevious == null) {
        break missingId;
      }

      return new ViewEssayBatchNavigationBinding(rootView, essayBatchNext, essayBatchPosition,
          essayBatchPrevious);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
