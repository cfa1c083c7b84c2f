/*
 * Binds the views of the activity_essay_photo_editor layout, a crop container plus back, more,
 * reset, rotate and save controls, to typed final fields. inflate inflates the layout, attaches it
 * to a parent only on request, and passes the root to bind. bind looks up six child ids in order
 * and throws naming the first one that is absent; otherwise it builds the binding through the
 * private constructor. The root must be a LinearLayout and is also exposed as
 * essayPhotoEditorRoot.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

public final class ActivityEssayPhotoEditorBinding implements ViewBinding {
  /**
   * Returned by getRoot; it refers to the same view as essayPhotoEditorRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout essayCropContainer;

  @NonNull
  public final TextView essayPhotoCropSave;

  @NonNull
  public final ImageButton essayPhotoEditorBack;

  /**
   * Set from the root by a cast, not found by id, so it always equals rootView.
   */
  @NonNull
  public final LinearLayout essayPhotoEditorRoot;

  @NonNull
  public final ImageButton essayPhotoMore;

  @NonNull
  public final TextView essayPhotoReset;

  @NonNull
  public final TextView essayPhotoRotate;

  /**
   * Reached only from bind after every lookup has succeeded, so each field holds a real view.
   */
  private ActivityEssayPhotoEditorBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout essayCropContainer, @NonNull TextView essayPhotoCropSave,
      @NonNull ImageButton essayPhotoEditorBack, @NonNull LinearLayout essayPhotoEditorRoot,
      @NonNull ImageButton essayPhotoMore, @NonNull TextView essayPhotoReset,
      @NonNull TextView essayPhotoRotate) {
    this.rootView = rootView;
    this.essayCropContainer = essayCropContainer;
    this.essayPhotoCropSave = essayPhotoCropSave;
    this.essayPhotoEditorBack = essayPhotoEditorBack;
    this.essayPhotoEditorRoot = essayPhotoEditorRoot;
    this.essayPhotoMore = essayPhotoMore;
    this.essayPhotoReset = essayPhotoReset;
    this.essayPhotoRotate = essayPhotoRotate;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEssayPhotoEditorBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the inflater has no container from which to build the root's layout
    // parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEssayPhotoEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never delegated to the inflater; the add below does it only when the flag is
    // true.
    View root = inflater.inflate(R.layout.activity_essay_photo_editor, parent, false);
    // A true flag requires a non-null parent, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEssayPhotoEditorBinding bind(@NonNull View rootView) {
    // Remembers the id being looked up, so after a break the throw below can name the missing
    // view.
    int id;
    missingId: {
      id = R.id.essayCropContainer;
      // findChildViewById searches only the root's descendants, which is why the root itself is
      // handled by a cast.
      FrameLayout essayCropContainer = ViewBindings.findChildViewById(rootView, id);
      if (essayCropContainer == null) {
        break missingId;
      }

      id = R.id.essayPhotoCropSave;
      TextView essayPhotoCropSave = ViewBindings.findChildViewById(rootView, id);
      if (essayPhotoCropSave == null) {
        break missingId;
      }

      id = R.id.essayPhotoEditorBack;
      ImageButton essayPhotoEditorBack = ViewBindings.findChildViewById(rootView, id);
      if (essayPhotoEditorBack == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a LinearLayout.
      LinearLayout essayPhotoEditorRoot = (LinearLayout) rootView;

      id = R.id.essayPhotoMore;
      ImageButton essayPhotoMore = ViewBindings.findChildViewById(rootView, id);
      if (essayPhotoMore == null) {
        break missingId;
      }

      id = R.id.essayPhotoReset;
      TextView essayPhotoReset = ViewBindings.findChildViewById(rootView, id);
      if (essayPhotoReset == null) {
        break missingId;
      }

      id = R.id.essayPhotoRotate;
      TextView essayPhotoRotate = ViewBindings.findChildViewById(rootView, id);
      if (essayPhotoRotate == null) {
        break missingId;
      }

      // Only reached when all six child lookups returned a view.
      return new ActivityEssayPhotoEditorBinding((LinearLayout) rootView, essayCropContainer,
          essayPhotoCropSave, essayPhotoEditorBack, essayPhotoEditorRoot, essayPhotoMore,
          essayPhotoReset, essayPhotoRotate);
    }
    // Example: with essayPhotoMore and essayPhotoRotate both missing, the search stops at
    // essayPhotoMore, so only that id is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
