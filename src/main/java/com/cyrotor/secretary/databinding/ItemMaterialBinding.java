/*
 * Binds the item_material layout, whose LinearLayout root is also exposed as materialRow,
 * alongside title, snippet and meta TextViews, a more ImageButton and a selection CheckBox.
 * inflate builds the view tree and hands its root to bind. bind looks up five children by ID in
 * field order and takes the row straight from the root. If any lookup fails, bind throws with the
 * name of the first missing ID, so every public field is non-null on success.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

public final class ItemMaterialBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView materialMeta;

  @NonNull
  public final ImageButton materialMore;

  @NonNull
  public final LinearLayout materialRow;

  @NonNull
  public final CheckBox materialSelectionCheck;

  @NonNull
  public final TextView materialSnippet;

  @NonNull
  public final TextView materialTitle;

  private ItemMaterialBinding(@NonNull LinearLayout rootView, @NonNull TextView materialMeta,
      @NonNull ImageButton materialMore, @NonNull LinearLayout materialRow,
      @NonNull CheckBox materialSelectionCheck, @NonNull TextView materialSnippet,
      @NonNull TextView materialTitle) {
    this.rootView = rootView;
    this.materialMeta = materialMeta;
    this.materialMore = materialMore;
    this.materialRow = materialRow;
    this.materialSelectionCheck = materialSelectionCheck;
    this.materialSnippet = materialSnippet;
    this.materialTitle = materialTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMaterialBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMaterialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_material, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMaterialBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.materialMeta;
      TextView materialMeta = ViewBindings.findChildViewById(rootView, id);
      if (materialMeta == null) {
        break missingId;
      }

      id = R.id.materialMore;
      ImageButton materialMore = ViewBindings.findChildViewById(rootView, id);
      if (materialMore == null) {
        break missingId;
      }

      // materialRow is the root view itself. findChildViewById searches only below the root and
      // would not match the root's own ID, so the row is obtained by cast instead. No break is
      // possible at this step.
      LinearLayout materialRow = (LinearLayout) rootView;

      // The checkbox is looked up after the row cast, so a root that is not a LinearLayout throws
      // ClassCastException before this check runs.
      id = R.id.materialSelectionCheck;
      CheckBox materialSelectionCheck = ViewBindings.findChildViewById(rootView, id);
      if (materialSelectionCheck == null) {
        break missingId;
      }

      id = R.id.materialSnippet;
      TextView materialSnippet = ViewBindings.findChildViewById(rootView, id);
      if (materialSnippet == null) {
        break missingId;
      }

      id = R.id.materialTitle;
      TextView materialTitle = ViewBindings.findChildViewById(rootView, id);
      if (materialTitle == null) {
        break missingId;
      }

      // The same root object is passed twice, once as rootView for getRoot and once as
      // materialRow.
      return new ItemMaterialBinding((LinearLayout) rootView, materialMeta, materialMore,
          materialRow, materialSelectionCheck, materialSnippet, materialTitle);
    }
    // id holds the last ID assigned before the break; the row cast never changes it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
