/*
 * Binds the secretary widget layout: a LinearLayout root holding a body frame, a card, a bottom
 * corner row, header and footer dividers, date, empty and complete-selection texts, a ListView of
 * items and six image views. inflate builds the root detached, optionally adds it to parent and
 * calls bind. bind finds fifteen children by id in alphabetical field order and takes widgetRoot
 * from the root itself. Any missing child stops the search and throws with that id's resource
 * name. Otherwise all seventeen references are stored once and never reassigned.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

public final class ViewWidgetSecretaryBinding implements ViewBinding {
  /**
   * Ends up as the same LinearLayout instance as widgetRoot; getRoot returns it through this
   * field.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout widgetBody;

  @NonNull
  public final LinearLayout widgetBottomCornerRow;

  @NonNull
  public final LinearLayout widgetCard;

  @NonNull
  public final TextView widgetCompleteSelection;

  @NonNull
  public final TextView widgetDate;

  @NonNull
  public final TextView widgetEmpty;

  @NonNull
  public final TextView widgetFooterDivider;

  @NonNull
  public final TextView widgetHeaderDivider;

  @NonNull
  public final ListView widgetItems;

  @NonNull
  public final ImageView widgetLedgerEntry;

  @NonNull
  public final ImageView widgetNoteEntry;

  @NonNull
  public final ImageView widgetQuietMode;

  @NonNull
  public final ImageView widgetRinging;

  /**
   * Not found by id; bind fills it by casting the root, so it is always the same object as
   * getRoot().
   */
  @NonNull
  public final LinearLayout widgetRoot;

  @NonNull
  public final ImageView widgetTextEntry;

  @NonNull
  public final ImageView widgetVoiceEntry;

  /**
   * Private, so instances come only from bind, and only after every looked-up view has been found
   * non-null.
   */
  private ViewWidgetSecretaryBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout widgetBody, @NonNull LinearLayout widgetBottomCornerRow,
      @NonNull LinearLayout widgetCard, @NonNull TextView widgetCompleteSelection,
      @NonNull TextView widgetDate, @NonNull TextView widgetEmpty,
      @NonNull TextView widgetFooterDivider, @NonNull TextView widgetHeaderDivider,
      @NonNull ListView widgetItems, @NonNull ImageView widgetLedgerEntry,
      @NonNull ImageView widgetNoteEntry, @NonNull ImageView widgetQuietMode,
      @NonNull ImageView widgetRinging, @NonNull LinearLayout widgetRoot,
      @NonNull ImageView widgetTextEntry, @NonNull ImageView widgetVoiceEntry) {
    this.rootView = rootView;
    this.widgetBody = widgetBody;
    this.widgetBottomCornerRow = widgetBottomCornerRow;
    this.widgetCard = widgetCard;
    this.widgetCompleteSelection = widgetCompleteSelection;
    this.widgetDate = widgetDate;
    this.widgetEmpty = widgetEmpty;
    this.widgetFooterDivider = widgetFooterDivider;
    this.widgetHeaderDivider = widgetHeaderDivider;
    this.widgetItems = widgetItems;
    this.widgetLedgerEntry = widgetLedgerEntry;
    this.widgetNoteEntry = widgetNoteEntry;
    this.widgetQuietMode = widgetQuietMode;
    this.widgetRinging = widgetRinging;
    this.widgetRoot = widgetRoot;
    this.widgetTextEntry = widgetTextEntry;
    this.widgetVoiceEntry = widgetVoiceEntry;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewWidgetSecretaryBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attachment, so the root gets no parent LayoutParams and the caller
    // must place it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewWidgetSecretaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater returns the layout's own root; with attachToParent
    // true, parent must be non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.view_widget_secretary, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewWidgetSecretaryBinding bind(@NonNull View rootView) {
    int id;
    // Each step records its id before searching, so a break leaves id at the first missing view;
    // e.g. if widgetItems is missing, the eight views before it were found, id equals
    // R.id.widgetItems and the remaining lookups never run.
    missingId: {
      id = R.id.widgetBody;
      FrameLayout widgetBody = ViewBindings.findChildViewById(rootView, id);
      if (widgetBody == null) {
        break missingId;
      }

      id = R.id.widgetBottomCornerRow;
      LinearLayout widgetBottomCornerRow = ViewBindings.findChildViewById(rootView, id);
      if (widgetBottomCornerRow == null) {
        break missingId;
      }

      id = R.id.widgetCard;
      LinearLayout widgetCard = ViewBindings.findChildViewById(rootView, id);
      if (widgetCard == null) {
        break missingId;
      }

      id = R.id.widgetCompleteSelection;
      TextView widgetCompleteSelection = ViewBindings.findChildViewById(rootView, id);
      if (widgetCompleteSelection == null) {
        break missingId;
      }

      id = R.id.widgetDate;
      TextView widgetDate = ViewBindings.findChildViewById(rootView, id);
      if (widgetDate == null) {
        break missingId;
      }

      id = R.id.widgetEmpty;
      TextView widgetEmpty = ViewBindings.findChildViewById(rootView, id);
      if (widgetEmpty == null) {
        break missingId;
      }

      id = R.id.widgetFooterDivider;
      TextView widgetFooterDivider = ViewBindings.findChildViewById(rootView, id);
      if (widgetFooterDivider == null) {
        break missingId;
      }

      id = R.id.widgetHeaderDivider;
      TextView widgetHeaderDivider = ViewBindings.findChildViewById(rootView, id);
      if (widgetHeaderDivider == null) {
        break missingId;
      }

      id = R.id.widgetItems;
      ListView widgetItems = ViewBindings.findChildViewById(rootView, id);
      if (widgetItems == null) {
        break missingId;
      }

      id = R.id.widgetLedgerEntry;
      ImageView widgetLedgerEntry = ViewBindings.findChildViewById(rootView, id);
      if (widgetLedgerEntry == null) {
        break missingId;
      }

      id = R.id.widgetNoteEntry;
      ImageView widgetNoteEntry = ViewBindings.findChildViewById(rootView, id);
      if (widgetNoteEntry == null) {
        break missingId;
      }

      id = R.id.widgetQuietMode;
      ImageView widgetQuietMode = ViewBindings.findChildViewById(rootView, id);
      if (widgetQuietMode == null) {
        break missingId;
      }

      id = R.id.widgetRinging;
      ImageView widgetRinging = ViewBindings.findChildViewById(rootView, id);
      if (widgetRinging == null) {
        break missingId;
      }

      // Filled by cast, not lookup, in its alphabetical slot between widgetRinging and
      // widgetTextEntry; a root that is not a LinearLayout throws ClassCastException here, after
      // thirteen lookups and before the last two.
      LinearLayout widgetRoot = (LinearLayout) rootView;

      id = R.id.widgetTextEntry;
      ImageView widgetTextEntry = ViewBindings.findChildViewById(rootView, id);
      if (widgetTextEntry == null) {
        break missingId;
      }

      id = R.id.widgetVoiceEntry;
      ImageView widgetVoiceEntry = ViewBindings.findChildViewById(rootView, id);
      if (widgetVoiceEntry == null) {
        break missingId;
      }

      // Casting rootView again repeats the cast made for widgetRoot and cannot fail once that one
      // has passed.
      return new ViewWidgetSecretaryBinding((LinearLayout) rootView, widgetBody,
          widgetBottomCornerRow, widgetCard, widgetCompleteSelection, widgetDate, widgetEmpty,
          widgetFooterDivider, widgetHeaderDivider, widgetItems, widgetLedgerEntry,
          widgetNoteEntry, widgetQuietMode, widgetRinging, widgetRoot, widgetTextEntry,
          widgetVoiceEntry);
    }
    // The failing id's full package:type/entry name ends the message, naming the exact view the
    // layout lacked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
