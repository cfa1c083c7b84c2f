/*
 * Binds a horizontally scrolling strip and the LinearLayout inside it that holds the captured
 * photos. inflate creates the layout detached, optionally adds it to a parent, and passes the root
 * to bind. bind casts the root and looks up the single inner container by id.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

public final class ViewEssayPhotoStripBinding implements ViewBinding {
  @NonNull
  private final HorizontalScrollView rootView;

  /**
   * Same object as rootView; bind fills it by casting the root, not by an id lookup.
   */
  @NonNull
  public final HorizontalScrollView essayCapturePhotoStrip;

  @NonNull
  public final LinearLayout essayCapturePhotos;

  private ViewEssayPhotoStripBinding(@NonNull HorizontalScrollView rootView,
      @NonNull HorizontalScrollView essayCapturePhotoStrip,
      @NonNull LinearLayout essayCapturePhotos) {
    this.rootView = rootView;
    this.essayCapturePhotoStrip = essayCapturePhotoStrip;
    this.essayCapturePhotos = essayCapturePhotos;
  }

  @Override
  @NonNull
  public HorizontalScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewEssayPhotoStripBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewEssayPhotoStripBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the strip itself is returned; with attachToParent true a null
    // parent makes addView throw NullPointerException.
    View root = inflater.inflate(R.layout.view_essay_photo_strip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewEssayPhotoStripBinding bind(@NonNull View rootView) {
    // This cast runs before the child lookup, so a root that is not a HorizontalScrollView throws
    // ClassCastException even when the photos container exists.
    HorizontalScrollView essayCapturePhotoStrip = (HorizontalScrollView) rootView;

    int id = R.id.essayCapturePhotos;
    LinearLayout essayCapturePhotos = ViewBindings.findChildViewById(rootView, id);
    // With only one required child, the missing-id message is built inline instead of through a
    // labeled block.
    if (essayCapturePhotos == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new ViewEssayPhotoStripBinding((HorizontalScrollView) rootView,
        essayCapturePhotoStrip, essayCapturePhotos);
  }
}
