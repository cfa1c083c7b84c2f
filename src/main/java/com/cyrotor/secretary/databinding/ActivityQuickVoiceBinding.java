/*
 * Gives typed, non-null references to the views of the activity_quick_voice layout, whose root is
 * a FrameLayout. inflate builds the tree from the layout resource and passes the root to bind.
 * bind looks up eleven descendant views by id, including the custom VoiceWaveView, and takes the
 * root itself as quickVoiceScrim. A binding is returned only when all lookups succeed, so rootView
 * and quickVoiceScrim are the same FrameLayout and no field is null.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.ui.secretary.VoiceWaveView;

public final class ActivityQuickVoiceBinding implements ViewBinding {
  /**
   * Same object as quickVoiceScrim, returned by getRoot typed as FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout quickVoiceCancel;

  @NonNull
  public final EditText quickVoiceInput;

  @NonNull
  public final LinearLayout quickVoiceListeningGroup;

  @NonNull
  public final ImageView quickVoiceModeIcon;

  @NonNull
  public final TextView quickVoiceModeLabel;

  @NonNull
  public final LinearLayout quickVoiceModeToggle;

  @NonNull
  public final FrameLayout quickVoiceScrim;

  @NonNull
  public final LinearLayout quickVoiceSend;

  @NonNull
  public final LinearLayout quickVoiceSheet;

  @NonNull
  public final TextView quickVoiceStatus;

  @NonNull
  public final TextView quickVoiceTranscript;

  /**
   * Typed as the custom VoiceWaveView, so the layout must create that class or a subclass under
   * this id.
   */
  @NonNull
  public final VoiceWaveView quickVoiceWave;

  /**
   * Private so that callers must go through bind, which guarantees every argument is non-null.
   */
  private ActivityQuickVoiceBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout quickVoiceCancel, @NonNull EditText quickVoiceInput,
      @NonNull LinearLayout quickVoiceListeningGroup, @NonNull ImageView quickVoiceModeIcon,
      @NonNull TextView quickVoiceModeLabel, @NonNull LinearLayout quickVoiceModeToggle,
      @NonNull FrameLayout quickVoiceScrim, @NonNull LinearLayout quickVoiceSend,
      @NonNull LinearLayout quickVoiceSheet, @NonNull TextView quickVoiceStatus,
      @NonNull TextView quickVoiceTranscript, @NonNull VoiceWaveView quickVoiceWave) {
    this.rootView = rootView;
    this.quickVoiceCancel = quickVoiceCancel;
    this.quickVoiceInput = quickVoiceInput;
    this.quickVoiceListeningGroup = quickVoiceListeningGroup;
    this.quickVoiceModeIcon = quickVoiceModeIcon;
    this.quickVoiceModeLabel = quickVoiceModeLabel;
    this.quickVoiceModeToggle = quickVoiceModeToggle;
    this.quickVoiceScrim = quickVoiceScrim;
    this.quickVoiceSend = quickVoiceSend;
    this.quickVoiceSheet = quickVoiceSheet;
    this.quickVoiceStatus = quickVoiceStatus;
    this.quickVoiceTranscript = quickVoiceTranscript;
    this.quickVoiceWave = quickVoiceWave;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityQuickVoiceBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attach, so the root keeps no parent layout params and the caller
    // must add getRoot() to a hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityQuickVoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, because it would then return the parent and bind
    // would cast the parent as the scrim. The parent is passed only to build layout params.
    View root = inflater.inflate(R.layout.activity_quick_voice, parent, false);
    // A true flag with a null parent throws a NullPointerException from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityQuickVoiceBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Checks follow alphabetical order of id name. This order decides which id the error names
    // when several are missing.
    missingId: {
      id = R.id.quickVoiceCancel;
      LinearLayout quickVoiceCancel = ViewBindings.findChildViewById(rootView, id);
      if (quickVoiceCancel == null) {
        break missingId;
      }

      id = R.id.quickVoiceInput;
      EditText quickVoiceInput = ViewBindings.findChildViewById(rootView, id);
      if (quickVoiceInput == null) {
        break missingId;
      }

      id = R.id.quickVoiceListeningGroup;
      LinearLayout quickVoiceListeningGroup = ViewBindings.findChildViewById(rootView, id);
      if (quickVoiceListeningGroup == null) {
        break missingId;
      }

      id = R.id.quickVoiceModeIcon;
      ImageView quickVoiceModeIcon = ViewBindings.findChildViewById(rootView, id);
      if (quickVoiceModeIcon == null) {
        break missingId;
      }

      id = R.id.quickVoiceModeLabel;
      TextView quickVoiceModeLabel = ViewBindings.findChildViewById(rootView, id);
      if (quickVoiceModeLabel == null) {
        break missingId;
      }

      id = R.id.quickVoiceModeToggle;
      LinearLayout quickVoiceModeToggle = ViewBindings.findChildViewById(rootView, id);
      if (quickVoiceModeToggle == null) {
        break missingId;
      }

      // Sits at its alphabetical place but does no lookup, since findChildViewById only searches
      // below the root. id keeps quickVoiceModeToggle's value here, which is harmless because the
      // next step assigns id before any break. A non-FrameLayout root throws ClassCastException.
      FrameLayout quickVoiceScrim = (FrameLayout) rootView;

      id = R.id.quickVoiceSend;
      LinearLayout quickVoiceSend = ViewBindings.findChildViewById(rootView, id);
      if (quickVoiceSend == null) {
        break missingId;
      }

      id = R.id.quickVoiceSheet;
      LinearLayout quickVoiceSheet = ViewBindings.findChildViewById(rootView, id);
      if (quickVoiceSheet == null) {
        break missingId;
      }

      id = R.id.quickVoiceStatus;
      TextView quickVoiceStatus = ViewBindings.findChildViewById(rootView, id);
      if (quickVoiceStatus == null) {
        break missingId;
      }

      id = R.id.quickVoiceTranscript;
      TextView quickVoiceTranscript = ViewBindings.findChildViewById(rootView, id);
      if (quickVoiceTranscript == null) {
        break missingId;
      }

      id = R.id.quickVoiceWave;
      // The generic lookup casts to VoiceWaveView. A different view class under this id throws
      // ClassCastException instead of reaching the missing-view error.
      VoiceWaveView quickVoiceWave = ViewBindings.findChildViewById(rootView, id);
      if (quickVoiceWave == null) {
        break missingId;
      }

      return new ActivityQuickVoiceBinding((FrameLayout) rootView, quickVoiceCancel, quickVoiceInput,
          quickVoiceListeningGroup, quickVoiceModeIcon, quickVoiceModeLabel, quickVoiceModeToggle,
          quickVoiceScrim, quickVoiceSend, quickVoiceSheet, quickVoiceStatus, quickVoiceTranscript,
          quickVoiceWave);
    }
    // Only a break reaches here. For example, if quickVoiceSheet and quickVoiceWave are both
    // absent, quickVoiceSheet is checked earlier and is the name reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
