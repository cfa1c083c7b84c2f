/*
 * Binds the views of the essay capture screen: a camera PreviewView, back and shutter image
 * buttons and six text views, all under a LinearLayout root. inflate creates the layout detached,
 * optionally adds it to a parent, and hands the root to bind. bind finds each child by id in a
 * fixed order and builds the binding only when all nine are present. Callers reach the views
 * through public final fields that are set once in the constructor and never change.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

public final class ViewEssayCaptureBinding implements ViewBinding {
  /**
   * Typed as LinearLayout because bind casts the root to it; a root of any other type fails with
   * ClassCastException in bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton essayCaptureBack;

  @NonNull
  public final TextView essayCaptureEnd;

  @NonNull
  public final TextView essayCaptureGallery;

  @NonNull
  public final TextView essayCaptureGrade;

  @NonNull
  public final TextView essayCaptureNext;

  @NonNull
  public final PreviewView essayCapturePreview;

  @NonNull
  public final ImageButton essayCaptureShutter;

  @NonNull
  public final TextView essayCaptureStatus;

  @NonNull
  public final TextView essayCaptureTitle;

  /**
   * Private, so instances come only from bind, and only after every argument has been found
   * non-null.
   */
  private ViewEssayCaptureBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton essayCaptureBack, @NonNull TextView essayCaptureEnd,
      @NonNull TextView essayCaptureGallery, @NonNull TextView essayCaptureGrade,
      @NonNull TextView essayCaptureNext, @NonNull PreviewView essayCapturePreview,
      @NonNull ImageButton essayCaptureShutter, @NonNull TextView essayCaptureStatus,
      @NonNull TextView essayCaptureTitle) {
    this.rootView = rootView;
    this.essayCaptureBack = essayCaptureBack;
    this.essayCaptureEnd = essayCaptureEnd;
    this.essayCaptureGallery = essayCaptureGallery;
    this.essayCaptureGrade = essayCaptureGrade;
    this.essayCaptureNext = essayCaptureNext;
    this.essayCapturePreview = essayCapturePreview;
    this.essayCaptureShutter = essayCaptureShutter;
    this.essayCaptureStatus = essayCaptureStatus;
    this.essayCaptureTitle = essayCaptureTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewEssayCaptureBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attachment, so the root gets no parent LayoutParams and is left for
    // the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewEssayCaptureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater returns the layout's own root, while a non-null parent
    // still supplies LayoutParams; any attachment is done by addView below. With attachToParent
    // true, parent must be non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.view_essay_capture, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewEssayCaptureBinding bind(@NonNull View rootView) {
    int id;
    // Leaving this labeled block early skips the constructor and falls through to the throw, with
    // id holding the lookup that failed; e.g. if essayCaptureGrade is missing, the three views
    // before it were found and the five after it are never searched.
    missingId: {
      id = R.id.essayCaptureBack;
      ImageButton essayCaptureBack = ViewBindings.findChildViewById(rootView, id);
      if (essayCaptureBack == null) {
        break missingId;
      }

      id = R.id.essayCaptureEnd;
      TextView essayCaptureEnd = ViewBindings.findChildViewById(rootView, id);
      if (essayCaptureEnd == null) {
        break missingId;
      }

      id = R.id.essayCaptureGallery;
      TextView essayCaptureGallery = ViewBindings.findChildViewById(rootView, id);
      if (essayCaptureGallery == null) {
        break missingId;
      }

      id = R.id.essayCaptureGrade;
      TextView essayCaptureGrade = ViewBindings.findChildViewById(rootView, id);
      if (essayCaptureGrade == null) {
        break missingId;
      }

      id = R.id.essayCaptureNext;
      TextView essayCaptureNext = ViewBindings.findChildViewById(rootView, id);
      if (essayCaptureNext == null) {
        break missingId;
      }

      id = R.id.essayCapturePreview;
      PreviewView essayCapturePreview = ViewBindings.findChildViewById(rootView, id);
      if (essayCapturePreview == null) {
        break missingId;
      }

      id = R.id.essayCaptureShutter;
      ImageButton essayCaptureShutter = ViewBindings.findChildViewById(rootView, id);
      if (essayCaptureShutter == null) {
        break missingId;
      }

      id = R.id.essayCaptureStatus;
      TextView essayCaptureStatus = ViewBindings.findChildViewById(rootView, id);
      if (essayCaptureStatus == null) {
        break missingId;
      }

      id = R.id.essayCaptureTitle;
      TextView essayCaptureTitle = ViewBindings.findChildViewById(rootView, id);
      if (essayCaptureTitle == null) {
        break missingId;
      }

      // The root cast runs only after all nine lookups succeed, so a missing child is reported
      // before a wrong root type.
      return new ViewEssayCaptureBinding((LinearLayout) rootView, essayCaptureBack, essayCaptureEnd,
          essayCaptureGallery, essayCaptureGrade, essayCaptureNext, essayCapturePreview,
          essayCaptureShutter, essayCaptureStatus, essayCaptureTitle);
    }
    // getResourceName turns the failing id into its full package:type/entry name, which becomes
    // the end of the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
