/*
 * Gives the file conversion create screen typed, final references to its cancel and submit views,
 * help button, input rows and summary, file picker button, target label and list, and upload
 * failure text. The inflate methods inflate the layout and pass its root to bind, which finds
 * every required view by id and builds the binding only when none is absent.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

/**
 * Fields are final and set once, which ties each binding to one inflated tree.
 */
public final class ActivityFileConversionCreateBinding implements ViewBinding {
  /**
   * Returned by getRoot. Unlike the other layouts here, no public field also exposes the root
   * under a layout id.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView conversionCreateCancel;

  @NonNull
  public final ImageButton conversionCreateHelp;

  @NonNull
  public final LinearLayout conversionInputRows;

  @NonNull
  public final TextView conversionInputSummary;

  @NonNull
  public final Button conversionPickFiles;

  @NonNull
  public final TextView conversionSubmit;

  @NonNull
  public final TextView conversionTargetLabel;

  @NonNull
  public final LinearLayout conversionTargets;

  @NonNull
  public final TextView conversionUploadFailure;

  /**
   * Argument order must match the call at the end of bind. Several parameters share TextView or
   * LinearLayout, so a swap would still compile.
   */
  private ActivityFileConversionCreateBinding(@NonNull LinearLayout rootView,
      @NonNull TextView conversionCreateCancel, @NonNull ImageButton conversionCreateHelp,
      @NonNull LinearLayout conversionInputRows, @NonNull TextView conversionInputSummary,
      @NonNull Button conversionPickFiles, @NonNull TextView conversionSubmit,
      @NonNull TextView conversionTargetLabel, @NonNull LinearLayout conversionTargets,
      @NonNull TextView conversionUploadFailure) {
    this.rootView = rootView;
    this.conversionCreateCancel = conversionCreateCancel;
    this.conversionCreateHelp = conversionCreateHelp;
    this.conversionInputRows = conversionInputRows;
    this.conversionInputSummary = conversionInputSummary;
    this.conversionPickFiles = conversionPickFiles;
    this.conversionSubmit = conversionSubmit;
    this.conversionTargetLabel = conversionTargetLabel;
    this.conversionTargets = conversionTargets;
    this.conversionUploadFailure = conversionUploadFailure;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFileConversionCreateBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no container layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFileConversionCreateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching is done by addView below, which
    // requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_file_conversion_create, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFileConversionCreateBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup, and a null result breaks out of this labelled block. That
    // leaves id on the missing view for the message built after the block.
    missingId: {
      id = R.id.conversionCreateCancel;
      TextView conversionCreateCancel = ViewBindings.findChildViewById(rootView, id);
      if (conversionCreateCancel == null) {
        break missingId;
      }

      id = R.id.conversionCreateHelp;
      ImageButton conversionCreateHelp = ViewBindings.findChildViewById(rootView, id);
      if (conversionCreateHelp == null) {
        break missingId;
      }

      id = R.id.conversionInputRows;
      LinearLayout conversionInputRows = ViewBindings.findChildViewById(rootView, id);
      if (conversionInputRows == null) {
        break missingId;
      }

      id = R.id.conversionInputSummary;
      TextView conversionInputSummary = ViewBindings.findChildViewById(rootView, id);
      if (conversionInputSummary == null) {
        break missingId;
      }

      id = R.id.conversionPickFiles;
      // Assigning to Button casts the found view, so a view of another class under this id throws
      // ClassCastException rather than the missing-view error.
      Button conversionPickFiles = ViewBindings.findChildViewById(rootView, id);
      if (conversionPickFiles == null) {
        break missingId;
      }

      id = R.id.conversionSubmit;
      TextView conversionSubmit = ViewBindings.findChildViewById(rootView, id);
      if (conversionSubmit == null) {
        break missingId;
      }

      id = R.id.conversionTargetLabel;
      TextView conversionTargetLabel = ViewBindings.findChildViewById(rootView, id);
      if (conversionTargetLabel == null) {
        break missingId;
      }

      id = R.id.conversionTargets;
      LinearLayout conversionTargets = ViewBindings.findChildViewById(rootView, id);
      if (conversionTargets == null) {
        break missingId;
      }

      id = R.id.conversionUploadFailure;
      TextView conversionUploadFailure = ViewBindings.findChildViewById(rootView, id);
      if (conversionUploadFailure == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeeded. The root is cast to LinearLayout here, so a
      // root of another class throws ClassCastException only after every child has been found.
      return new ActivityFileConversionCreateBinding((LinearLayout) rootView,
          conversionCreateCancel, conversionCreateHelp, conversionInputRows, conversionInputSummary,
          conversionPickFiles, conversionSubmit, conversionTargetLabel, conversionTargets,
          conversionUploadFailure);
    }
    // Turns the failed id into its full resource name, such as
    // com.cyrotor.secretary:id/conversionSubmit, for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
