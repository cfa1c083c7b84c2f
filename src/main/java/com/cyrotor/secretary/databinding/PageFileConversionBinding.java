/*
 * Wraps page_file_conversion: an add button, a container for rows, and a nested loading section.
 * The nested section is exposed as its own ViewPageLoadingLineBinding rather than as a raw view.
 * bind resolves the add button, then the loading view, whose binding is built immediately, then
 * the rows container, and only then calls the private constructor. A failure anywhere in this
 * chain, including inside the nested bind, leaves no binding created.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

public final class PageFileConversionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton conversionAdd;

  /**
   * Holds a binding object rather than a View, so callers reach the loading section's own children
   * through this field.
   */
  @NonNull
  public final ViewPageLoadingLineBinding conversionLoading;

  @NonNull
  public final LinearLayout conversionRows;

  private PageFileConversionBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton conversionAdd,
      @NonNull ViewPageLoadingLineBinding conversionLoading,
      @NonNull LinearLayout conversionRows) {
    this.rootView = rootView;
    this.conversionAdd = conversionAdd;
    this.conversionLoading = conversionLoading;
    this.conversionRows = conversionRows;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PageFileConversionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PageFileConversionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done afterwards with addView so that bind gets this page's root and not the
    // parent. parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.page_file_conversion, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PageFileConversionBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.conversionAdd;
      ImageButton conversionAdd = ViewBindings.findChildViewById(rootView, id);
      if (conversionAdd == null) {
        break missingId;
      }

      id = R.id.conversionLoading;
      // Typed as plain View because only the nested binding needs its concrete type.
      View conversionLoading = ViewBindings.findChildViewById(rootView, id);
      if (conversionLoading == null) {
        break missingId;
      }
      // Runs before conversionRows is looked up, so an exception from the nested bind occurs
      // before a missing rows view would be reported.
      ViewPageLoadingLineBinding binding_conversionLoading = ViewPageLoadingLineBinding.bind(conversionLoading);

      id = R.id.conversionRows;
      LinearLayout conversionRows = ViewBindings.findChildViewById(rootView, id);
      if (conversionRows == null) {
        break missingId;
      }

      // The cast requires the page root to be a LinearLayout.
      return new PageFileConversionBinding((LinearLayout) rootView, conversionAdd,
          binding_conversionLoading, conversionRows);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
