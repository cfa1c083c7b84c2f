/*
 * Wraps the widget_secretary_row layout, exposing its LinearLayout root and six child views (two
 * ImageViews, three TextViews and a LinearLayout) as typed fields. Inflation always goes through
 * bind, which looks up each child by ID and builds the instance only when every lookup succeeds;
 * otherwise it throws, so a constructed binding never holds a missing view.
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

public final class WidgetSecretaryRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView widgetItemCheck;

  @NonNull
  public final TextView widgetItemDivider;

  @NonNull
  public final ImageView widgetItemReply;

  @NonNull
  public final LinearLayout widgetItemRow;

  @NonNull
  public final TextView widgetItemState;

  @NonNull
  public final TextView widgetItemTitle;

  /**
   * Private so instances come only from bind, after each view has been found.
   */
  private WidgetSecretaryRowBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView widgetItemCheck, @NonNull TextView widgetItemDivider,
      @NonNull ImageView widgetItemReply, @NonNull LinearLayout widgetItemRow,
      @NonNull TextView widgetItemState, @NonNull TextView widgetItemTitle) {
    this.rootView = rootView;
    this.widgetItemCheck = widgetItemCheck;
    this.widgetItemDivider = widgetItemDivider;
    this.widgetItemReply = widgetItemReply;
    this.widgetItemRow = widgetItemRow;
    this.widgetItemState = widgetItemState;
    this.widgetItemTitle = widgetItemTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetSecretaryRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetSecretaryRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false as attachToRoot so the parent only provides layout params; the view is added to
    // the parent by hand below, which requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.widget_secretary_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetSecretaryRowBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id before searching, so on the first null result the break leaves id
    // holding that view's ID and later views are not searched. For example, if widgetItemReply is
    // absent, the two earlier lookups succeed and the exception names widgetItemReply's resource.
    missingId: {
      id = R.id.widgetItemCheck;
      ImageView widgetItemCheck = ViewBindings.findChildViewById(rootView, id);
      if (widgetItemCheck == null) {
        break missingId;
      }

      id = R.id.widgetItemDivider;
      TextView widgetItemDivider = ViewBindings.findChildViewById(rootView, id);
      if (widgetItemDivider == null) {
        break missingId;
      }

      id = R.id.widgetItemReply;
      ImageView widgetItemReply = ViewBindings.findChildViewById(rootView, id);
      if (widgetItemReply == null) {
        break missingId;
      }

      id = R.id.widgetItemRow;
      LinearLayout widgetItemRow = ViewBindings.findChildViewById(rootView, id);
      if (widgetItemRow == null) {
        break missingId;
      }

      id = R.id.widgetItemState;
      TextView widgetItemState = ViewBindings.findChildViewById(rootView, id);
      if (widgetItemState == null) {
        break missingId;
      }

      id = R.id.widgetItemTitle;
      TextView widgetItemTitle = ViewBindings.findChildViewById(rootView, id);
      if (widgetItemTitle == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if the layout root is not a LinearLayout.
      return new WidgetSecretaryRowBinding((LinearLayout) rootView, widgetItemCheck,
          widgetItemDivider, widgetItemReply, widgetItemRow, widgetItemState, widgetItemTitle);
    }
    // Turns the numeric ID into its resource name so the message identifies the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
