/*
 * Binds the item_matter_card layout: a LinearLayout root with progress, meta, status and title
 * TextViews and a chevron ImageView. inflate creates the view tree and hands its root to bind.
 * bind resolves the five children in a fixed order and fails on the first one absent, so callers
 * receive either a complete binding or an exception naming the missing view.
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

public final class ItemMatterCardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView matterProgressText;

  @NonNull
  public final TextView metaText;

  @NonNull
  public final ImageView rowChevron;

  @NonNull
  public final TextView statusTag;

  @NonNull
  public final TextView titleText;

  private ItemMatterCardBinding(@NonNull LinearLayout rootView,
      @NonNull TextView matterProgressText, @NonNull TextView metaText,
      @NonNull ImageView rowChevron, @NonNull TextView statusTag, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.matterProgressText = matterProgressText;
    this.metaText = metaText;
    this.rowChevron = rowChevron;
    this.statusTag = statusTag;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMatterCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMatterCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the call returns the card root and bind can cast it. Parent,
    // when given, still supplies layout params.
    View root = inflater.inflate(R.layout.item_matter_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMatterCardBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its ID.
    int id;
    missingId: {
      // Lookups run in alphabetical field order. If both statusTag and titleText are absent, only
      // statusTag is reported, because the block exits on the first null.
      id = R.id.matterProgressText;
      TextView matterProgressText = ViewBindings.findChildViewById(rootView, id);
      if (matterProgressText == null) {
        break missingId;
      }

      id = R.id.metaText;
      TextView metaText = ViewBindings.findChildViewById(rootView, id);
      if (metaText == null) {
        break missingId;
      }

      id = R.id.rowChevron;
      ImageView rowChevron = ViewBindings.findChildViewById(rootView, id);
      if (rowChevron == null) {
        break missingId;
      }

      id = R.id.statusTag;
      TextView statusTag = ViewBindings.findChildViewById(rootView, id);
      if (statusTag == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all children are found. A different root type
      // throws ClassCastException rather than the missing-ID exception.
      return new ItemMatterCardBinding((LinearLayout) rootView, matterProgressText, metaText,
          rowChevron, statusTag, titleText);
    }
    // The message uses the resource name, not the raw int, so the missing view can be identified
    // from the log.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
