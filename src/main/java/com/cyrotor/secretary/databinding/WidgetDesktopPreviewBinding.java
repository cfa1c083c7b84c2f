/*
 * Wraps the widget_desktop_preview layout so callers get its LinearLayout root and the FrameLayout
 * with ID widgetPreviewHost as typed fields. Both inflate overloads end in bind, which does the
 * single lookup and builds the instance through the private constructor.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

public final class WidgetDesktopPreviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout widgetPreviewHost;

  private WidgetDesktopPreviewBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout widgetPreviewHost) {
    this.rootView = rootView;
    this.widgetPreviewHost = widgetPreviewHost;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetDesktopPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetDesktopPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so the parent only supplies layout params; attaching is
    // done by hand below, so a true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.widget_desktop_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetDesktopPreviewBinding bind(@NonNull View rootView) {
    int id;
    // Breaking out of this labeled block skips the return and lands on the error path, with id
    // still naming the view that was not found.
    missingId: {
      id = R.id.widgetPreviewHost;
      FrameLayout widgetPreviewHost = ViewBindings.findChildViewById(rootView, id);
      if (widgetPreviewHost == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout.
      return new WidgetDesktopPreviewBinding((LinearLayout) rootView, widgetPreviewHost);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
