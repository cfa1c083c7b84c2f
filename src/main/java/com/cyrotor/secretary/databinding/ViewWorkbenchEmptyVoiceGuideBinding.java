/*
 * Binds a layout that consists of a single FrameLayout, exposing it both as the root and as
 * todayEmptyVoiceGuide. inflate creates it detached, optionally adds it to parent, and bind checks
 * for null and casts; no child lookups happen.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.cyrotor.secretary.R;

public final class ViewWorkbenchEmptyVoiceGuideBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Same instance as rootView, taken by casting the root in bind.
   */
  @NonNull
  public final FrameLayout todayEmptyVoiceGuide;

  private ViewWorkbenchEmptyVoiceGuideBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout todayEmptyVoiceGuide) {
    this.rootView = rootView;
    this.todayEmptyVoiceGuide = todayEmptyVoiceGuide;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewWorkbenchEmptyVoiceGuideBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewWorkbenchEmptyVoiceGuideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false returns the frame itself; with attachToParent true a null parent makes
    // addView throw NullPointerException.
    View root = inflater.inflate(R.layout.view_workbench_empty_voice_guide, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewWorkbenchEmptyVoiceGuideBinding bind(@NonNull View rootView) {
    // Needed because casting null never fails; without this check both fields would be null
    // despite their @NonNull marks.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a FrameLayout throws ClassCastException here, before any binding is
    // created.
    FrameLayout todayEmptyVoiceGuide = (FrameLayout) rootView;

    return new ViewWorkbenchEmptyVoiceGuideBinding((FrameLayout) rootView, todayEmptyVoiceGuide);
  }
}
